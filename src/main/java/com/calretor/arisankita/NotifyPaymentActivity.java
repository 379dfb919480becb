/*
 * Fills read-only fields from the intent and prefills the reference box. Each Send tap posts the
 * bill's uid with the reference as typed at that moment. A success response sets the result code
 * and closes the screen; an error keeps the screen open under an alert.
 */
package com.calretor.arisankita;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.preference.CommonPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the payment reference of one bill. Takes group_name, payment_info, due_date (text),
 * lap_idx (from zero), the bill's uid and, when one was sent before, its reference. On success the
 * result is NOTIFY_PAYMENT_CODE.
 */
public class NotifyPaymentActivity extends Activity implements ApiCallback {
    static final String TAG = "NotifyPaymentActivity";
    EditText mReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_payment);
        ((TextView) findViewById(R.id.group_name)).setText(getIntent().getStringExtra("group_name"));
        ((TextView) findViewById(R.id.lap_idx)).setText("Lap #" + (getIntent().getIntExtra("lap_idx", 0) + 1));
        ((TextView) findViewById(R.id.due_date)).setText(getIntent().getStringExtra("due_date"));
        ((TextView) findViewById(R.id.payment_info)).setText(getIntent().getStringExtra("payment_info"));
        // Without a reference extra, setText receives null and the box shows empty.
        mReference = findViewById(R.id.reference);
        mReference.setText(getIntent().getStringExtra("reference"));

        // One controller serves every tap, so each tap sends another post. It is final so that the
        // listener can use it.
        final ApiController api = new ApiController(this);
        api.setOnApiCallback(this);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                try {
                    // ref_uid carries the uid extra. The reference is read when the tap happens,
                    // so edits made after opening are sent.
                    data.put("ref_uid", getIntent().getStringExtra("uid"));
                    data.put("reference", mReference.getText().toString());
                } catch (JSONException e) {
                    // Ignore json exception
                }
                // The auth token is read again on each tap.
                api.doPost(GlobalParameters.SERVER_URL + GlobalParameters.API_NOTIFY_PAYMENT, data,
                        CommonPreference.getAuthToken(NotifyPaymentActivity.this));
            }
        });
    }

    @Override
    public void onSuccess(int requestCode, JSONObject responseData) {
        // MainActivity reloads its dashboard when it receives this code.
        setResult(GlobalParameters.NOTIFY_PAYMENT_CODE);
        finish();
    }

    @Override
    public void onError(int requestCode, int status_code, String error_msg) {
        new AlertDialog.Builder(this)
                .setTitle("Notify Payment")
                .setMessage(error_msg)
                .setPositiveButton("OK", null)
                .show();
    }
}
