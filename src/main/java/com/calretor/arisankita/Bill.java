/*
 * Reads one bill from server JSON: uid and user fields, a date, status, amount and payment text,
 * then a nested lap and, when present, a payment. The nested Bill.Lap shadows the package-level
 * Lap inside this file and reads a smaller set of keys.
 */
package com.calretor.arisankita;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Bill 
{
	public Lap mLap;
	public String mUid;
	public String mUser;
	public String mUserUid;
	public Date mDate;
	public double mAmount;
	public Payment mPayment;
	public int mPaymentStatus;
	public String mPaymentInfo;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		SimpleDateFormat txt_to_date_formatter = new SimpleDateFormat(
				"yyyy-MM-dd");
		mUid = json.getString("uid");
		mUser = json.getString("user");
		mUserUid = json.getString("user_uid");
		try {
			// A date not in yyyy-MM-dd form leaves mDate unchanged, null on a new Bill, and only
			// prints the stack trace.
			mDate = txt_to_date_formatter.parse(json.getString("date"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mPaymentStatus = json.getInt("status");
		mAmount = json.getDouble("amount");
		mPaymentInfo = json.getString("payment_info");
		mLap = new Lap();
		mLap.setAttrsFromJSONObject(json.getJSONObject("lap"));
		// The payment value is compared as text with "null"; on a match no Payment is built and
		// mPayment stays as it was.
		if (json.getString("payment").compareTo("null")!=0)
		{
			mPayment = new Payment();
			mPayment.setAttrsFromJSONObject(json.getJSONObject("payment"));
		}
	}
	
	public class Lap {
		public Date mDueDate;
		public int mLapIdx;
		public String mGroupName;
		public String mUid;
		public double mAmount;
		
		public void setAttrsFromJSONObject(JSONObject json) throws JSONException
		{
			SimpleDateFormat txt_to_date_formatter = new SimpleDateFormat(
					"yyyy-MM-dd");
			try {
				mDueDate = txt_to_date_formatter.parse(json.getString("due_date"));
			} catch (ParseException e) {
			}
			mUid = json.getString("uid");
			mLapIdx = json.getInt("lap_idx");
			mGroupName = json.getString("group_name");
		}
	}
}
