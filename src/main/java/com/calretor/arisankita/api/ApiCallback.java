/*
 * Receives each finished request's outcome, tagged with the caller's request code.
 */
package com.calretor.arisankita.api;

import org.json.JSONObject;

public interface ApiCallback {
    public void onSuccess(int requestCode, JSONObject responseData);
    public void onError(int requestCode, int status_code, String error_msg);
}
