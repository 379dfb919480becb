/*
 * Fills an admin view of one group from a server JSON object: group name and uid, the next lap,
 * then arrays of laps, bills and subscriptions, each element built by its own
 * setAttrsFromJSONObject. Any missing key or wrong type stops the parse with a JSONException, and
 * fields assigned before that point keep their new values.
 */
package com.calretor.arisankita;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminData {
	
	public Bill[] mBills;
	public Lap[] mLaps;
	public Subscription[] mSubscriptions;
	public Lap mNextLap;
	public String mGroupName;
	public String mGroupUid;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		mGroupName = json.getString("group_name");
		mGroupUid = json.getString("group_uid");
		
		JSONObject jlap = json.getJSONObject("next_lap");
		mNextLap = new Lap();
		mNextLap.setAttrsFromJSONObject(jlap);
		
		// Array sizes come from the count keys, not the JSON arrays: a count of 3 over a
		// two-element array makes getJSONObject(2) throw, while elements past the count are
		// skipped.
		int lap_count = json.getInt("lap_count");
		JSONArray jlaps = json.getJSONArray("laps");
		mLaps = new Lap[lap_count];
		for (int i = 0; i < lap_count; i++)
		{
			jlap = jlaps.getJSONObject(i);
			mLaps[i] = new Lap();
			mLaps[i].setAttrsFromJSONObject(jlap);
		}
		
		JSONObject jbill;
		int bill_count = json.getInt("bill_count");
		mBills = new Bill[bill_count];
		JSONArray jbills = json.getJSONArray("bills");
		for (int i = 0; i < bill_count; i++)
		{
			jbill = jbills.getJSONObject(i);
			mBills[i] = new Bill();
			mBills[i].setAttrsFromJSONObject(jbill);
		}
		
		JSONObject jsubscription;
		int subscription_count = json.getInt("subscription_count");
		mSubscriptions = new Subscription[subscription_count];
		JSONArray jsubscriptions = json.getJSONArray("subscriptions");
		for (int i = 0; i < subscription_count; i++)
		{
			jsubscription = jsubscriptions.getJSONObject(i);
			mSubscriptions[i] = new Subscription();
			mSubscriptions[i].setAttrsFromJSONObject(jsubscription);
		}
	}
}
