/*
 * Shows a lap's countdown to its drawing and then the lap's winners. A caller passes in the lap,
 * the admin flag and the candidate names through the public setCountDown. If the due time is still
 * ahead, the chronometer counts a seconds counter down. When it reaches zero, a Handler flashes
 * the candidate names and then requests the winners. If the due time has already passed, the
 * winners are requested at once. Replies come back to onSuccess or onError with request code 1
 * (fetch winners) or 2 (draw winners, sent only from the admin's button). They then show the
 * comma-joined winners, or an error with the button.
 */
package com.calretor.arisankita.fragments.lap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.arisankita.GlobalParameters;
import com.calretor.arisankita.IArisanFragment;
import com.calretor.arisankita.Lap;
import com.calretor.arisankita.LapActivity;
import com.calretor.arisankita.R;
import com.calretor.arisankita.Utils;
import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.preference.CommonPreference;
import com.joanzapata.android.iconify.Iconify;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDrawing extends Fragment implements IArisanFragment, ApiCallback {
    Lap             mLap;
    boolean         mIsAdmin;
    /**
     * Names shown one by one during the shuffle, indexed by each message's arg1.
     */
    String[]        mWinnerCandidates;
    /**
     * Seconds left until the drawing, set by setCountDown and decreased once per chronometer tick.
     */
    long            mCounter;
    View mCardView;
    Button          mRefreshBtn;
    Chronometer     mCountDown;
    TextView        mTitle;
    TextView        mDescription;
    TextView        mWinners;
    ProgressBar     mProgressView;
    ApiController   mApi;
    Date            mDueDate;
    String          mApiToken;
    /**
     * Runs the delayed shuffle messages; onDestroy clears everything still queued.
     */
    Handler         mHandler;
    static final String          TAG = "FragmentDrawing";

    public FragmentDrawing() {
    }

    @Override
    public void showProgress(boolean show) {
        Utils.showProgress(getActivity(), mProgressView, mCardView, show);
    }

    /**
     * The chronometer is stopped only while the activity is still attached and not finishing. The
     * shuffle's pending messages are dropped in any case.
     */
    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            mCountDown.stop();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();

    }

    private void setCountDown() {
        // Without a lap there is nothing to count; onCreateView keeps the spinner up until a lap
        // arrives.
        if (mLap == null)
            return;

        Calendar    calendar = Calendar.getInstance();
        Date    now     = calendar.getTime();
        TimeZone        localTz = calendar.getTimeZone();
        // Both offsets are taken at the current instant, so a daylight-saving shift in either zone
        // is included.
        int             localOffset = localTz.getOffset(now.getTime());
        int             tzOffset    = mLap.mTzInfo.getOffset(now.getTime());

        // mTitle is null until onCreateView has run; the lap is kept and onCreateView calls this
        // again once the views exist.
        if (mTitle != null) {
            mTitle.setText(mLap.mGroupName);
            // The due date was parsed in the local zone, so it is corrected to the lap's zone.
            boolean drawingNotYetStart = mLap.mDueDate.getTime() + localOffset - tzOffset >= now.getTime();
            // For example, with a local offset of +7h and a lap zone of +8h, the shift is -3600 s.
            // Take a due date of 10:00 and a local time of 08:00: the counter becomes -3600 + 7200
            // = 3600 s.
            if (drawingNotYetStart) {
                // remaining seconds, corrected by the difference between the local and the lap time zone
                mCounter = (localOffset - tzOffset)/1000 + (mLap.mDueDate.getTime() - now.getTime())/1000;
                mDescription.setText("Lap #" + (mLap.mLapIdx + 1) + " drawing in");
                // The displayed text is replaced by the tick listener, so the base only starts the
                // one-second ticks.
                mCountDown.setBase(SystemClock.elapsedRealtime());
                mCountDown.start();
                showProgress(false);
            } else {
                mCountDown.setVisibility(View.GONE);

                // Request code 1 only reads winners that have already been drawn; onSuccess and
                // onError handle the reply.
                mApi.doGet(
                        1,
                        GlobalParameters.SERVER_URL + GlobalParameters.API_GET_LAP_WINNERS + mLap.mUid + "/",
                        mApiToken);
            }
        }
    }

    public void setCountDown(Lap lap, boolean is_admin, String[] winner_candidates) {
        showProgress(false);
        mLap                = lap;
        mIsAdmin            = is_admin;
        mWinnerCandidates   = winner_candidates;
        setCountDown();
    }


    @Override
    public View
    onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawing, container, false);

        // The controller and the token are created once per fragment instance and reused when the
        // view is recreated.
        if (mApi == null) {
            mApi = new ApiController(getActivity());
            mApi.setOnApiCallback(this);
            mApiToken = CommonPreference.getAuthToken(getActivity());
        }

        mProgressView   = rootView.findViewById(R.id.loading_progress);
        mCardView       = rootView.findViewById(R.id.layout_count_down);
        mCountDown      = rootView.findViewById(R.id.count_down);
        mDescription    = rootView.findViewById(R.id.description);
        mRefreshBtn     = rootView.findViewById(R.id.btnRefresh);
        mTitle          = rootView.findViewById(R.id.title);

        mRefreshBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                // Only an admin asks the server to draw (code 2); everyone else just fetches again
                // (code 1).
                if (mIsAdmin) {
                    mApi.doGet(
                            2,
                            GlobalParameters.SERVER_URL + GlobalParameters.API_DRAW_LAP_WINNERS + mLap.mUid + "/",
                            mApiToken);
                }
                else {
                    mApi.doGet(
                            1,
                            GlobalParameters.SERVER_URL + GlobalParameters.API_GET_LAP_WINNERS + mLap.mUid + "/",
                            mApiToken);
                }
            }
        });

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A message with what 0 shows the candidate at arg1; any other what ends the
                // shuffle by fetching the real winners.
                if (msg.what == 0)
                    mWinners.setText(mWinnerCandidates[msg.arg1]);
                else {
                    showProgress(true);
                    mApi.doGet(
                            1,
                            GlobalParameters.SERVER_URL + GlobalParameters.API_GET_LAP_WINNERS + mLap.mUid + "/",
                            mApiToken);
                }
                return true;
            }
        });

        mCountDown.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The counter is lowered before formatting, so the first tick already shows one
                // second less than setCountDown computed.
                mCounter--;
                long        seconds         = mCounter;
                // For 90061 seconds: days is 1, the remainder is 3661, which gives 01:01:01. The
                // text becomes "1 day 01:01:01"; under a day it starts with a space.
                long        days            = seconds / (24 * 60 * 60);
                String      dueTime         = "";
                if (days > 0) {
                    dueTime += days;
                    dueTime += " day";
                    if (days > 1)
                        dueTime += "s";
                }

                seconds = seconds % (24 * 60 * 60);
                long hours              = seconds/(60 * 60);
                long minutes            = (seconds % (60 * 60)) / 60;
                seconds                 = seconds % 60;

                dueTime += " ";
                dueTime += String.format("%02d:%02d:%02d", hours, minutes, seconds);
                // Counting ends at zero or below. This path runs on the tick that crosses zero.
                if (mCounter <= 0) {
                    mCountDown.stop();
                    mCountDown.setVisibility(View.GONE);
                    mDescription.setText("Lap #" + (mLap.mLapIdx + 1) + " winners are");
                    mWinners.setVisibility(View.VISIBLE);

                    LapActivity activity = (LapActivity)getActivity();
                    if (activity != null) {
                        activity.setLapComplete();
                    }

                    // cycle through the candidates three times before fetching the real winners
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < mWinnerCandidates.length; ++j) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = j;
                            // Each name is shown 100 ms after the previous one. With 4 candidates,
                            // the 12 messages fire at 0 to 1100 ms.
                            mHandler.sendMessageDelayed(msg, 100 * (i * mWinnerCandidates.length + j));
                        }
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    // The fetch is queued 100 ms after the last name, e.g. at 1200 ms for 4
                    // candidates, or at once if there are none.
                    mHandler.sendMessageDelayed(msg, 100 * (3 * mWinnerCandidates.length));

                    if (activity != null) {
                        activity.setResultCode(GlobalParameters.LAP_CODE);
                    }
                }
                chronometer.setText(dueTime);
            }
        });
        mWinners = rootView.findViewById(R.id.winners);

        // Without a lap the spinner stays until setCountDown(Lap, ...) hides it.
        if (mLap == null) {
            showProgress(true);
        }
        else{
            setCountDown();
        }

        return rootView;
    }

    @Override
    public void onSuccess(int requestCode, JSONObject response) {
        // Code 1 fetched winners; an error reply swaps the view to the message and the button.
        if (requestCode == 1) {
            if (response.has("error")) {
                try {
                    mDescription.setText(response.getString("error"));
                }
                catch (JSONException e) {
                }

                mWinners.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
                // The button label matches what a click sends: draw for admins, refresh for
                // others.
                mRefreshBtn.setText(getResources().getString(mIsAdmin ? R.string.btn_draw_winners : R.string.btn_refresh));
                Iconify.addIcons(mRefreshBtn);

                mCountDown.setVisibility(View.GONE);

                showProgress(false);
            }
            else {
                try {
                    // Exactly count entries are read from the array. For example, ["A","B"] with a
                    // count of 2 gives "A, B".
                    int count = response.getInt("count");

                    String      winners = "";
                    JSONArray arr = response.getJSONArray("winners");
                    for (int i = 0; i < count; ++i) {
                        winners += arr.getString(i);
                        if (i < count - 1) {
                            winners += ", ";
                        }
                    }
                    // For a count of 2 this reads "Lap #n winners are"; for 1 or 0 it reads
                    // "winner is".
                    mDescription.setText("Lap #" + (mLap.mLapIdx + 1) + " winner" + pluralize(count, "", "s") + " " + pluralize(count, "is", "are"));
                    mWinners.setVisibility(View.VISIBLE);
                    mWinners.setText(winners);

                    mRefreshBtn.setVisibility(View.GONE);
                    mCountDown.setVisibility(View.GONE);

                    showProgress(false);
                }
                catch (JSONException e) {
                }
            }
        }
        else if (requestCode == 2) {
            // Code 2 is the admin's draw request; its reply is shown the same way as a fetch
            // reply.
            if (response.has("error")) {
                try {
                    mDescription.setText(response.getString("error"));
                }
                catch (JSONException e) {
                }

                mWinners.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
                mRefreshBtn.setText(getResources().getString(mIsAdmin ? R.string.btn_draw_winners : R.string.btn_refresh));
                Iconify.addIcons(mRefreshBtn);

                mCountDown.setVisibility(View.GONE);
                showProgress(false);
            }
            else {
                try {
                    int count = response.getInt("count");

                    String      winners = "";
                    JSONArray arr = response.getJSONArray("winners");
                    for (int i = 0; i < count; ++i) {
                        winners += arr.getString(i);
                        if (i < count - 1) {
                            winners += ", ";
                        }
                    }
                    mDescription.setText("Lap #" + (mLap.mLapIdx + 1)  + " winner" + pluralize(count, "", "s") + " " + pluralize(count, "is", "are"));
                    mWinners.setVisibility(View.VISIBLE);
                    mWinners.setText(winners);
                    mCountDown.setVisibility(View.GONE);

                    showProgress(false);
                    mRefreshBtn.setVisibility(View.GONE);
                }
                catch (JSONException e) {
                }
            }
        }
    }

    String pluralize(int count, String not_plural, String plural) {
        // A count of 0 also takes the singular form.
        return count <= 1 ? not_plural : plural;
    }

    /**
     * A failed request shows its message and offers the button again, as an error reply does.
     */
    @Override
    public void onError(int requestCode, int statusCode, String errorMessage) {
        mDescription.setText(errorMessage);
        mWinners.setVisibility(View.GONE);
        mRefreshBtn.setVisibility(View.VISIBLE);
        mRefreshBtn.setText(getResources().getString(mIsAdmin ? R.string.btn_draw_winners : R.string.btn_refresh));
        Iconify.addIcons(mRefreshBtn);

        mCountDown.setVisibility(View.GONE);
        showProgress(false);
    }
}
