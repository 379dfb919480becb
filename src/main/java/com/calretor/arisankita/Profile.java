/*
 * Holds the user's numeric id, read from the id key; a missing key throws JSONException.
 */
package com.calretor.arisankita;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile
{
	public int mUserId;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		mUserId = json.getInt("id");
	}
}
