/*
 * Builds a three-page pager over fragments that are created together with the activity, then
 * fetches the group's admin data with the stored auth token. onSuccess parses the response into
 * AdminData and pushes each part into its fragment by direct calls. A parse failure or a request
 * error shows an alert titled with the current title, which is the group_name extra.
 */
package com.calretor.arisankita;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.fragments.group.FragmentHistory;
import com.calretor.arisankita.fragments.group.FragmentNextLap;
import com.calretor.arisankita.fragments.lap.FragmentSubscription;
import com.calretor.arisankita.preference.CommonPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The admin view of one group in three tabs: the next lap's bills, the lap history and the
 * subscriptions. Takes the group's uid and group_name.
 */
public class GroupActivity extends FragmentActivity implements ApiCallback {
    static final String TAG = "GroupActivity";

    /**
     * These same instances go to the pager adapter, so onSuccess fills exactly the fragments the
     * pager shows.
     */
    FragmentNextLap mNextLap = new FragmentNextLap();
    FragmentHistory mHistory = new FragmentHistory();
    FragmentSubscription mSubscription = new FragmentSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        setTitle(getIntent().getStringExtra("group_name"));

        ViewPager pager = findViewById(R.id.pager);
        // A limit of 2 keeps all three pages alive, so swiping does not tear down the fragments
        // that onSuccess filled.
        pager.setOffscreenPageLimit(2);
        // This reuses LapActivity's adapter; group_tabs must list at least three titles, in this
        // page order.
        pager.setAdapter(new LapActivity.TabAdapter(this,
                new Fragment[]{mNextLap, mHistory, mSubscription}, R.array.group_tabs));

        ApiController api = new ApiController(this);
        api.setOnApiCallback(this);
        api.doGet(GlobalParameters.SERVER_URL + GlobalParameters.API_GET_ADMIN_DATA
                + getIntent().getStringExtra("uid") + "/", CommonPreference.getAuthToken(this));
    }

    @Override
    public void onSuccess(int requestCode, JSONObject d) {
        AdminData data = new AdminData();
        try {
            data.setAttrsFromJSONObject(d);
        } catch (JSONException e) {
            // A parse failure goes to the same alert as a server error, with status 0, and returns
            // before any fragment is touched.
            onError(requestCode, 0, e.getMessage());
            return;
        }
        mNextLap.setData(this, data.mGroupName, data.mGroupUid, data.mBills);
        mHistory.setLaps(this, data.mLaps);
        mSubscription.setSubscriptions(this, data.mSubscriptions);
        // Only the subscriptions tab has its progress indicator turned off here.
        mSubscription.showProgress(false);
    }

    @Override
    public void onError(int requestCode, int status_code, String error_msg) {
        new AlertDialog.Builder(this)
                .setTitle(getTitle())
                .setMessage(error_msg)
                .setPositiveButton("OK", null)
                .show();
    }
}
