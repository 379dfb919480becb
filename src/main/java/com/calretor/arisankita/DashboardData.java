/*
 * Builds the dashboard model from one server JSON object: messages become Feed entries, then
 * active bids, owned and active groups, outstanding and paid bills, and finally the profile. Each
 * section uses a count key, an array key and a loop that hands each element to its type's
 * setAttrsFromJSONObject. The reads run in this fixed order and stop at the first JSONException,
 * so the sections after it keep their previous values.
 */
package com.calretor.arisankita;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardData 
{
	public Feed[] mFeeds;
	public Bid[] mActiveBids;
	public Bill[] mOutstandingBills;
	public Bill[] mPaidBills;
	public Group[] mOwnGroups;
	public Group[] mActiveGroups;
	public Profile mProfile;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException{
		// Each count key sets the array size; a count larger than its JSON array throws at the
		// first missing index, and elements past the count are dropped.
		int count = json.getInt("message_count");
		mFeeds = new Feed[count];
		JSONObject child_object;
		JSONArray children_object = json.getJSONArray("messages");
		for (int i = 0; i < count; i++)
		{
			child_object = children_object.getJSONObject(i);
			mFeeds[i] = new Feed();
			mFeeds[i].setAttrsFromJSONObject(child_object);
		}
		
		count = json.getInt("active_bid_count");
		children_object = json.getJSONArray("active_bids");
		mActiveBids = new Bid[count];
		for (int i = 0; i < count; i++)
		{
			child_object = children_object.getJSONObject(i);
			mActiveBids[i] = new Bid();
			mActiveBids[i].setAttrsFromJSONObject(child_object);
		}
		
		count = json.getInt("own_group_count");
		mOwnGroups = new Group[count];
		children_object = json.getJSONArray("own_groups");
		for (int i = 0; i < count; i++)
		{
			child_object = children_object.getJSONObject(i);
			mOwnGroups[i] = new Group();
			mOwnGroups[i].setAttrsFromJSONObject(child_object);
		}
		
		count = json.getInt("active_group_count");
		mActiveGroups = new Group[count];
		children_object = json.getJSONArray("active_groups");
		for (int i = 0; i < count; i++)
		{
			child_object = children_object.getJSONObject(i);
			mActiveGroups[i] = new Group();
			mActiveGroups[i].setAttrsFromJSONObject(child_object);
		}
		
		count = json.getInt("outstanding_count");
		mOutstandingBills = new Bill[count];
		children_object = json.getJSONArray("outstanding_bills");
		for (int i = 0; i < count; i++)
		{
			child_object = children_object.getJSONObject(i);
			mOutstandingBills[i] = new Bill();
			mOutstandingBills[i].setAttrsFromJSONObject(child_object);
		}
		
		count = json.getInt("paid_count");
		mPaidBills = new Bill[count];
		children_object = json.getJSONArray("paid_bills");
		for (int i = 0; i < count; i++)
		{
			child_object = children_object.getJSONObject(i);
			mPaidBills[i] = new Bill();
			mPaidBills[i].setAttrsFromJSONObject(child_object);
		}
		
		// The profile is a single object rather than an array and is read last, so any earlier
		// failure leaves mProfile unset.
		child_object = json.getJSONObject("profile");
		mProfile = new Profile();
		mProfile.setAttrsFromJSONObject(child_object);
	}
}
