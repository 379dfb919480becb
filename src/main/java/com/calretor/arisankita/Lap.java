/*
 * Reads one lap from server JSON: due date with time, index, group name, time zone, uid and an
 * optional winners text.
 */
package com.calretor.arisankita;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Lap implements Serializable
{
	private static final long serialVersionUID = 2L;
	
	public Date mDueDate;
	public int mLapIdx;
	public String mGroupName;
	public TimeZone mTzInfo;
	public String mUid;
	public String mWinners = "";
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		// Parses in the device's default time zone; mTzInfo is read separately and is not applied
		// here.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		try {
			mDueDate = sdf.parse(json.getString("due_date"));
		} catch (ParseException e) {
		}
		mLapIdx = json.getInt("lap_idx");
		mGroupName = json.getString("circle_name");
		// An unknown zone id gives GMT rather than an error, as TimeZone.getTimeZone does.
		mTzInfo = TimeZone.getTimeZone(json.getString("tz_id"));
		mUid = json.getString("uid");
		// winners may be absent; keep the default then
		try
		{
			mWinners = json.getString("winners");
		}
		catch (JSONException e){}
	}
}
