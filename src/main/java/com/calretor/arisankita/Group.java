/*
 * Reads a group's settings from server JSON (fees, amount, prize, lap count, drawing rule, dates,
 * subscription count and payment text), then its next lap through the inner Lap class. Both
 * classes are Serializable with fixed version ids. The inner Lap keeps its fields private behind
 * getters and setters and can write itself back to JSON text through toString.
 */
package com.calretor.arisankita;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable{
	private static final long serialVersionUID = 4L;
	public String mUid;
	public Date mStartDate;
	public Date mEndDate;
	public double mAmount;
	public double mPrize;
	public double mAdminFee;
	public int mTotalLaps;
	public int mDrawingRule;
	public String mName;
	public String mDescription;
	public boolean mIsOpen;
	public int mTotalSubscriptions;
	public String mPaymentInfo;
	public Lap mNextLap;
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing Group, and serializing a
	 * Lap also serializes that Group.
	 */
	public class Lap implements Serializable
	{
		
		private static final long serialVersionUID = 3L;
		
		private Date DueDate;
		private int LapIdx;
		private double PaymentStatus;
		private int WaitConfirmCount;
		private String Uid;
		
		public void setDueDate(Date due_date)
		{
			DueDate = due_date;
		}
		
		public Date getDueDate()
		{
			return DueDate;
		}
		
		public void setLapIdx(int lap_idx)
		{
			LapIdx = lap_idx;
		}
		
		public int getLapIdx()
		{
			return LapIdx;
		}
		
		public void setPaymentStatus(double payment_status)
		{
			PaymentStatus = payment_status;
		}
		
		public double getPaymentStatus()
		{
			return PaymentStatus;
		}
		
		public void setWaitConfirmCount(int wait_confirm_count)
		{
			WaitConfirmCount = wait_confirm_count;
		}
		
		public int getWaitConfirmCount()
		{
			return WaitConfirmCount;
		}
		
		public void setUid(String uid)
		{
			Uid = uid;
		}

		public String getUid()
		{
			return Uid;
		}
		
		public void setAttrsFromJSONObject(JSONObject json) throws JSONException{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			
			try {
				DueDate = sdf.parse(json.getString("due_date"));
			} catch (ParseException e) {
			}
			LapIdx = json.getInt("lap_idx");
			// status is read as a double, so an integer value such as 2 is stored as 2.0.
			PaymentStatus = json.getDouble("status");
			WaitConfirmCount = json.getInt("on_confirm_count");
			Uid = json.getString("uid");
		}
		
		public String toString()
		{
			JSONObject json = new JSONObject();
			SimpleDateFormat date_to_txt_formatter = new SimpleDateFormat("yyyy-MM-dd");
			try 
			{
				json.put("lap_idx", LapIdx);
				json.put("status", PaymentStatus);
				json.put("on_confirm_count", WaitConfirmCount);
				json.put("uid", Uid);
				// DueDate is formatted as yyyy-MM-dd, matching the parse in
				// setAttrsFromJSONObject, so the date round-trips at day precision.
				json.put("due_date", date_to_txt_formatter.format(DueDate));
			}
			catch (JSONException e) { }
			return json.toString();
		} 
		
	}
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		mAdminFee = json.getDouble("admin_fee");
		mAmount = json.getDouble("amount");
		mName = json.getString("circle_name");
		mDescription = json.getString("description");
		mPrize = json.getDouble("prize");
		mTotalLaps = json.getInt("total_laps");
		mDrawingRule = json.getInt("drawing_rule");
		// A missing is_open key counts as closed; every other key below must be present.
		mIsOpen = json.has("is_open")?
				json.getBoolean("is_open") : false;
		// Both dates share one try block: if start_date fails to parse, end_date is never read and
		// both keep their earlier values.
		try {
			mStartDate = sdf.parse(json.getString("start_date"));
			mEndDate = sdf.parse(json.getString("end_date"));
		} catch (ParseException e) {
		}
		mTotalSubscriptions= json.getInt("total_subscriptions");
		mPaymentInfo = json.getString("payment_info");
		mUid = json.getString("uid");
		
		// next_lap is read last and must be a JSON object; if it fails, every group field above is
		// already set.
		JSONObject jnext_lap = json.getJSONObject("next_lap");
		mNextLap = new Lap();
		mNextLap.setAttrsFromJSONObject(jnext_lap);
		
	}
}
