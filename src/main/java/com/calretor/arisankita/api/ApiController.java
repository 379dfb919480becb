/*
 * Sends GET and JSON POST requests through one shared asynchronous HTTP client and reports each
 * outcome to a single registered ApiCallback. Every request carries the same fixed headers plus a
 * Token header built from the caller's api_token. The integer request code passed in is captured
 * by the response handler, so one callback can tell several pending requests apart. Handlers read
 * the callback field only when a response arrives, so whichever callback is set at that moment
 * receives the result. If none is set, the result is dropped.
 */
package com.calretor.arisankita.api;

import android.content.Context;
import android.util.Log;

import com.calretor.arisankita.GlobalParameters;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiController {
    /**
     * One client is shared by every request this controller sends, so several requests can be
     * pending at once.
     */
    private AsyncHttpClient client = new AsyncHttpClient();
    private Context mContext;
    private static final String TAG = "ApiController";

    public ApiController(Context context) {

        mContext = context;
    }

    /**
     * Single listener for all requests; it is read when a response arrives, not when the request
     * is sent.
     */
    private ApiCallback mApiCallback;

    public void setOnApiCallback(ApiCallback apiCallback){
        this.mApiCallback = apiCallback;
    }

    /**
     * Tags the request with code 0, so results from these short forms cannot be told apart by
     * code.
     */
    public void doGet(String url, String api_token) {
        doGet(0, url, api_token);
    }

    /**
     * The Host header is fixed to GlobalParameters.SERVER_NAME whatever host the url names, and
     * the Token header carries api_token.
     */
    public void doGet(final int requestCode, String url, String api_token) {
        Header[] headers = new Header[]{
                new BasicHeader("User-Agent", "curl/7.35.0"),
                new BasicHeader("Host", GlobalParameters.SERVER_NAME),
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Token", api_token)
        };

        // No request parameters are passed, so the url is requested exactly as given, query string
        // included.
        client.get(mContext, url, headers, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status_code, Header[] headers, JSONObject response) {
                if (mApiCallback != null)
                    mApiCallback.onSuccess(requestCode, response);
            }

            // A JSON error body gives its "error" field as the message. A status of 0 (no HTTP
            // response) or a missing body leaves the message empty. A body without that field also
            // leaves it empty, after the stack trace is printed.
            @Override
            public void onFailure(int status_code, Header[] headers, Throwable e, JSONObject response) {
                if (mApiCallback != null) {
                    String error = "";
                    if (status_code != 0 && response != null) {
                        try {
                            error = response.getString("error");
                        } catch (JSONException ej) {
                            ej.printStackTrace();
                        }
                    }
                    mApiCallback.onError(requestCode, status_code, error);
                }

            }

            // When the failure body is not JSON, its raw text is passed on as the message.
            @Override
            public void onFailure(int status_code, Header[] headers, String res, Throwable e) {
                if (mApiCallback != null)
                    mApiCallback.onError(requestCode, status_code, res);
            }
        });
    }

    /**
     * Delegates with request code 0.
     */
    public void doPost(String url, JSONObject post_data, String api_token) {
        doPost(0, url, post_data, api_token);
    }


    /**
     * Delegates with request code 0.
     */
    public void doPost(String url, JSONArray post_data, String api_token) {
        doPost(0, url, post_data, api_token);
    }

    /**
     * Same headers and result mapping as doGet; the difference is the JSON array sent as the body.
     */
    public void doPost(final int requestCode, String url, JSONArray post_data, String api_token) {
        Header[] headers = new Header[]{
                new BasicHeader("User-Agent", "curl/7.35.0"),
                new BasicHeader("Host", GlobalParameters.SERVER_NAME),
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Token", api_token)
        };

        StringEntity data = null;
        try {
            // The array is serialized to JSON text and encoded as UTF-8 for the request body.
            data = new StringEntity(post_data.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        // Marks the body as JSON on the entity itself, matching the content type also passed to
        // post.
        data.setContentType(new BasicHeader("Content-Type", "application/json"));

        // Logs the full request body at debug level.
        Log.d(TAG, "data="+post_data.toString());
        client.post(mContext, url, headers, data, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status_code, Header[] headers, JSONObject response) {
                if (mApiCallback != null)
                    mApiCallback.onSuccess(requestCode, response);
            }

            // Same error mapping as in doGet: the "error" field, or an empty message when the
            // status is 0 or the body is missing.
            @Override
            public void onFailure(int status_code, Header[] headers, Throwable e, JSONObject response) {
                if (mApiCallback != null) {
                    String error = "";
                    if (status_code != 0 && response != null) {
                        try {
                            error = response.getString("error");
                        } catch (JSONException ej) {
                            ej.printStackTrace();
                        }
                    }
                    mApiCallback.onError(requestCode, status_code, error);
                }

            }

            @Override
            public void onFailure(int status_code, Header[] headers, String res, Throwable e) {
                if (mApiCallback != null)
                    mApiCallback.onError(requestCode, status_code, res);
            }
        });
    }

    /**
     * Identical to the array overload except that a JSON object is serialized as the body.
     */
    public void doPost(final int requestCode, String url, JSONObject post_data, String api_token) {
        Header[] headers = new Header[]{
                new BasicHeader("User-Agent", "curl/7.35.0"),
                new BasicHeader("Host", GlobalParameters.SERVER_NAME),
                new BasicHeader("Accept", "*/*"),
                new BasicHeader("Token", api_token)
        };

        StringEntity data = null;
        try {
            data = new StringEntity(post_data.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        data.setContentType(new BasicHeader("Content-Type", "application/json"));

        Log.d(TAG, "data="+post_data.toString());
        client.post(mContext, url, headers, data, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status_code, Header[] headers, JSONObject response) {
                if (mApiCallback != null)
                    mApiCallback.onSuccess(requestCode, response);
            }

            @Override
            public void onFailure(int status_code, Header[] headers, Throwable e, JSONObject response) {
                if (mApiCallback != null) {
                    String error = "";
                    if (status_code != 0 && response != null) {
                        try {
                            error = response.getString("error");
                        } catch (JSONException ej) {
                            ej.printStackTrace();
                        }
                    }
                    mApiCallback.onError(requestCode, status_code, error);
                }

            }

            @Override
            public void onFailure(int status_code, Header[] headers, String res, Throwable e) {
                if (mApiCallback != null)
                    mApiCallback.onError(requestCode, status_code, res);
            }
        });

    }
}
