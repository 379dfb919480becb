/*
 * Shows one lap in a three-page pager and fetches its data once. onSuccess parses the lap, the
 * candidate names, the caller's bid and the subscriptions out of one response, and hands them to
 * the drawing, bidding and subscription fragments. When a bid_data extra is present, the bidding
 * fragment is seeded before the pager is set up, and the fetched data later seeds it again.
 * setResultCode and setLapComplete are public hooks that set the activity result and the shown
 * page.
 */
package com.calretor.arisankita;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.fragments.lap.FragmentBidding;
import com.calretor.arisankita.fragments.lap.FragmentDrawing;
import com.calretor.arisankita.fragments.lap.FragmentSubscription;
import com.calretor.arisankita.preference.CommonPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lap in three tabs: 0 drawing, 1 bidding, 2 subscriptions. Takes lap_uid, and from a group
 * card also tab, group_name, group_prize and bid_data. The lap data is loaded from the server and
 * handed to the three tabs.
 */
public class LapActivity extends FragmentActivity implements ApiCallback {
    static final String TAG = "LapActivity";

    FragmentDrawing mDrawing = new FragmentDrawing();
    FragmentBidding mBidding = new FragmentBidding();
    FragmentSubscription mSubscription = new FragmentSubscription();
    /**
     * The array order is the page order; it must match lap_tabs and the indices used by the tab
     * extra.
     */
    Fragment[] mTabs = {mDrawing, mBidding, mSubscription};
    ViewPager mPager;
    /**
     * Kept because the bidding fragment is seeded with it both from the intent and after the
     * fetch.
     */
    String mLapUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        mLapUid = getIntent().getStringExtra("lap_uid");
        if (getIntent().hasExtra("group_name"))
            setTitle(getIntent().getStringExtra("group_name"));
        // Seeding from the card lets the bidding tab show a bid before the server answers. A
        // missing group_prize gives a prize of 0 until onSuccess replaces it.
        Bid bid = (Bid) getIntent().getSerializableExtra("bid_data");
        if (bid != null)
            mBidding.setInitData(mLapUid, bid, getIntent().getDoubleExtra("group_prize", 0));

        mPager = findViewById(R.id.pager);
        // Length minus one keeps every page alive, so the fragments filled later keep their views.
        mPager.setOffscreenPageLimit(mTabs.length - 1);
        mPager.setAdapter(new TabAdapter(this, mTabs, R.array.lap_tabs));
        // Without a tab extra, the pager opens on the drawing page, 0.
        mPager.setCurrentItem(getIntent().getIntExtra("tab", 0));

        ApiController api = new ApiController(this);
        api.setOnApiCallback(this);
        api.doGet(GlobalParameters.SERVER_URL + GlobalParameters.API_GET_LAP_DATA + mLapUid + "/",
                CommonPreference.getAuthToken(this));
    }

    @Override
    public void onSuccess(int requestCode, JSONObject d) {
        try {
            Lap lap = new Lap();
            lap.setAttrsFromJSONObject(d.getJSONObject("lap"));
            setTitle(lap.mGroupName);
            JSONArray jcandidates = d.getJSONArray("candidates");
            // The array is sized from the JSON array, so an empty candidates array gives an empty
            // String array.
            String[] candidates = new String[jcandidates.length()];
            for (int i = 0; i < candidates.length; i++)
                candidates[i] = jcandidates.getString(i);
            Bid bid = new Bid();
            bid.setAttrsFromJSONObject(d.getJSONObject("bid"));
            // The subscription array is sized by subscription_count rather than by the array
            // length. A count above the array length makes getJSONObject throw, which ends in
            // onError; a smaller count drops the extra entries.
            int count = d.getInt("subscription_count");
            JSONArray jsubscriptions = d.getJSONArray("subscriptions");
            Subscription[] subscriptions = new Subscription[count];
            for (int i = 0; i < count; i++) {
                subscriptions[i] = new Subscription();
                subscriptions[i].setAttrsFromJSONObject(jsubscriptions.getJSONObject(i));
            }

            // All parsing has finished before this call, so a missing key changes no tab, although
            // the title may already have changed.
            mDrawing.setCountDown(lap, d.getBoolean("is_admin"), candidates);
            mBidding.setInitData(mLapUid, bid, d.getDouble("prize"));
            mSubscription.setSubscriptions(this, subscriptions);
            mSubscription.showProgress(false);
        } catch (JSONException e) {
            // Status 0 marks a local parse failure rather than a server status.
            onError(requestCode, 0, e.getMessage());
        }
    }

    @Override
    public void onError(int requestCode, int status_code, String error_msg) {
        Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
    }

    public void setResultCode(int code) {
        // The starter sees this code when the activity finishes; MainActivity reloads its
        // dashboard for LAP_CODE.
        setResult(code);
    }

    /**
     * The countdown has ended: the drawing tab shows the winners being drawn.
     */
    public void setLapComplete() {
        // mPager is assigned in onCreate, so this must not be called before onCreate.
        mPager.setCurrentItem(0);
    }

    /**
     * Serves a fixed set of tabs, titled by a string array.
     */
    static class TabAdapter extends FragmentPagerAdapter {
        /**
         * getItem and getPageTitle index these arrays by position, so mTitles needs at least as
         * many entries as mTabs.
         */
        Fragment[] mTabs;
        String[] mTitles;

        TabAdapter(FragmentActivity activity, Fragment[] tabs, int titles) {
            // FragmentPagerAdapter keeps the fragments it creates in this activity's fragment
            // manager, so getItem is only consulted for a position not yet added.
            super(activity.getSupportFragmentManager());
            mTabs = tabs;
            mTitles = activity.getResources().getStringArray(titles);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs[position];
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }
}
