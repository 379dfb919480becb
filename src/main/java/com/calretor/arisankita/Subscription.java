/*
 * Holds a subscriber's alias and whether they have won, read from alias and has_win. Either key
 * missing throws JSONException.
 */
package com.calretor.arisankita;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription
{
	public String mAlias;
	public boolean mHasWin;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		mAlias = json.getString("alias");
		mHasWin = json.getBoolean("has_win");
	}
}
