/*
 * Turns one message JSON object into a date and text; a date not in yyyy-MM-dd form is skipped
 * silently, leaving mDate null on a new Feed.
 */
package com.calretor.arisankita;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Feed 
{
	public Date mDate;
	public String mText;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException{
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			mDate = date_format.parse(json.getString("date"));
		} catch (ParseException e) {
		}
		mText = json.getString("text");
	}
}
