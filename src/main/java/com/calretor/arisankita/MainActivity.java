/*
 * Swaps fragments chosen from the drawer into one content frame and keeps a single ApiController
 * for the dashboard request. onSuccess parses the response into DashboardData and passes each list
 * to the screen that shows it. Progress is switched only on whichever screen is current. The seven
 * screens are created once with the activity and reused on every switch, so the dashboard sets
 * data on them whether or not they are on screen.
 */
package com.calretor.arisankita;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.fragments.FragmentAdmin;
import com.calretor.arisankita.fragments.FragmentAlert;
import com.calretor.arisankita.fragments.FragmentGroups;
import com.calretor.arisankita.fragments.FragmentHome;
import com.calretor.arisankita.fragments.FragmentInvitation;
import com.calretor.arisankita.fragments.billing.FragmentHistory;
import com.calretor.arisankita.fragments.billing.FragmentOutstanding;
import com.calretor.arisankita.preference.CommonPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the screens of the navigation menu, loads the dashboard and hands each part of it to its
 * screen. The dashboard is loaded again when a started activity returns LAP_CODE or
 * NOTIFY_PAYMENT_CODE.
 */
public class MainActivity extends FragmentActivity implements ApiCallback {
    static final String TAG = "MainActivity";

    FragmentHome mHome = new FragmentHome();
    FragmentGroups mGroups = new FragmentGroups();
    FragmentAdmin mAdmin = new FragmentAdmin();
    FragmentOutstanding mOutstanding = new FragmentOutstanding();
    FragmentHistory mHistory = new FragmentHistory();
    // In the order of nav_items_title.
    Fragment[] mScreens = {mHome, mGroups, mAdmin, mOutstanding, mHistory,
            new FragmentAlert(), new FragmentInvitation()};
    /**
     * The value is -1 until setCurrentMenu runs. showProgress indexes mScreens with it, so it must
     * be set before any request starts.
     */
    int mCurrentMenu = -1;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ApiController mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int i = 0; i < mScreens.length; i++) {
            Bundle args = new Bundle();
            // Each screen gets its own position under this key. For example, the admin screen gets
            // 2 and the invitation screen gets 6.
            args.putInt(FragmentHome.EXTRA_ITEM_INDEX, i);
            mScreens[i].setArguments(args);
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // The activated item layout lets setItemChecked highlight the current entry.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.nav_items_title)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCurrentMenu(position);
            }
        });
        mApi = new ApiController(this);
        mApi.setOnApiCallback(this);
        // Selecting screen 0 before loadDashboard gives showProgress a valid index when the
        // request starts.
        setCurrentMenu(0);
        loadDashboard();
    }

    public void setCurrentMenu(int position) {
        mCurrentMenu = position;
        // commitNow applies the replace synchronously, so when this method returns the frame holds
        // the screen that mCurrentMenu names.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mScreens[position])
                .commitNow();
        mDrawerList.setItemChecked(position, true);
        // The title comes from the same nav_items_title array as the drawer, by position.
        setTitle(getResources().getStringArray(R.array.nav_items_title)[position]);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    void showProgress(boolean show) {
        // Screens that don't implement IArisanFragment get no progress indicator. Switching
        // screens during a request leaves any earlier screen's indicator as it was.
        if (mScreens[mCurrentMenu] instanceof IArisanFragment) {
            ((IArisanFragment) mScreens[mCurrentMenu]).showProgress(show);
        }
    }

    void loadDashboard() {
        // Progress goes on first; onSuccess or onError turns it off.
        showProgress(true);
        mApi.doGet(GlobalParameters.SERVER_URL + GlobalParameters.API_DASHBOARD,
                CommonPreference.getAuthToken(this));
    }

    @Override
    public void onSuccess(int requestCode, JSONObject responseData) {
        DashboardData data = new DashboardData();
        try {
            data.setAttrsFromJSONObject(responseData);
        } catch (JSONException e) {
            onError(requestCode, 0, e.getMessage());
            return;
        }
        // Screens are updated only after the whole response has parsed. Outstanding and paid bills
        // go to separate screens.
        mHome.setFeeds(this, data.mFeeds);
        // The groups screen also gets the user's id along with the active groups and bids.
        mGroups.setGroups(this, data.mProfile.mUserId, data.mActiveGroups, data.mActiveBids);
        mAdmin.setGroups(this, data.mOwnGroups);
        mOutstanding.setBills(this, data.mOutstandingBills);
        mHistory.setBills(this, data.mPaidBills);
        showProgress(false);
    }

    @Override
    public void onError(int requestCode, int status_code, String error_msg) {
        // Progress is hidden on failure as well, so the current screen is not left loading.
        showProgress(false);
        Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, not requestCode, so any activity started from here that
        // returns one of these codes triggers a reload. NotifyPaymentActivity returns
        // NOTIFY_PAYMENT_CODE on success.
        if (resultCode == GlobalParameters.LAP_CODE || resultCode == GlobalParameters.NOTIFY_PAYMENT_CODE) {
            loadDashboard();
        }
    }
}
