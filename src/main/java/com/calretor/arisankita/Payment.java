/*
 * Holds one payment's reference; getString throws JSONException when the reference key is missing.
 */
package com.calretor.arisankita;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the reference field is read from the JSON object.
 */
public class Payment
{
	public String mReference;
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		mReference = json.getString("reference");
	}
}
