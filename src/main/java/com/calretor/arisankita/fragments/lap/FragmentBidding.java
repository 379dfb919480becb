/*
 * Shows a lap's prize, the highest bid with its share of the prize, the user's own bid and bidder
 * counts, and lets the user post a new bid. Data comes in through setInitData, which may run
 * before or after onCreateView. setText fills the views only once they exist, and until data
 * arrives onCreateView shows the spinner. The update button posts the bid with request code 0, and
 * the reply updates the cached Bid and redraws through setText.
 */
package com.calretor.arisankita.fragments.lap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.arisankita.Bid;
import com.calretor.arisankita.GlobalParameters;
import com.calretor.arisankita.IArisanFragment;
import com.calretor.arisankita.LapActivity;
import com.calretor.arisankita.R;
import com.calretor.arisankita.Utils;
import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.preference.CommonPreference;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBidding extends Fragment
            implements IArisanFragment, ApiCallback {
    TextView mPrizeView;
    Bid mBidData;
    TextView mHighestBid;
    EditText mYourBid;
    TextView mTotalBidders;
    TextView mTotalHigher;
    TextView mInfoView;
    ProgressBar mProgressView;
    View mFormView;
    ApiController mApi;
    Button mUpdateBidButton;
    String mApiToken;
    String mLapUid;
    /**
     * Divisor for the highest-bid percentage in setText.
     */
    double mPrize;
    CheckBox mIsOpen;
    static final String TAG="FragmentBidding";
    public FragmentBidding() {

    }
    @Override
    public void showProgress( boolean show) {
        Utils.showProgress(getActivity(), mProgressView, mFormView, show);
    }

    /**
     * Does nothing until onCreateView has bound the views. The separators are fixed to '.' for
     * grouping and ',' for decimals, whatever the device locale.
     */
    void setText() {
        if (null != mPrizeView && null != mHighestBid
                && null != mYourBid && null != mInfoView) {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator(',');
            dfs.setGroupingSeparator('.');
            DecimalFormat currency = new DecimalFormat("#,###.##", dfs);
            // With the separator always shown, 1500000.0 formats as 1.500.000, with a trailing
            // comma, and 1234.5 formats as 1.234,5.
            currency.setDecimalSeparatorAlwaysShown(true);
            DecimalFormat percent = new DecimalFormat("#.##%", dfs);
            // Highest bid as a fraction of the prize: a bid of 300000 against a prize of 2000000
            // gives 0.15, shown as 15%.
            double value = mBidData.getMaxBidAmount() / mPrize;
            Log.d(TAG, "onCreateView()" + value);
            mPrizeView.setText("Rp. " + currency.format(mPrize));
            mHighestBid.setText("Rp. " + currency.format(mBidData.getMaxBidAmount()) +
                    " (" + percent.format(value) + ")");
            mYourBid.setText(currency.format(mBidData.getBidAmount()));

            int total_bidders = mBidData.getTotalBidders();
            mTotalBidders.setText(String.format("%d person%s", total_bidders,
                    pluralize(total_bidders, "", "s")));
            int total_higher = mBidData.getTotalHigher();
            mTotalHigher.setText(String.format("%d person%s", total_higher,
                    pluralize(total_higher, "", "s")));
            mIsOpen.setChecked(mBidData.getIsOpen());
            // A positive bill status allows bidding. A zero bid means none has been placed, and a
            // bid equal to the highest counts as the highest.
            if (mBidData.getBillStatus() > 0) {
                if (mBidData.getBidAmount() == 0.0)
                    setInfo("You haven't bid yet", 1);
                else if (mBidData.getBidAmount() >= mBidData.getMaxBidAmount()) {
                    setInfo("Your bid is higher than open bid.", 0);
                } else {
                    setInfo("Your bid is lower than open bid.", 1);
                }
            } else {
                // Your bill is still outstanding
                mYourBid.setEnabled(false);
                mIsOpen.setEnabled(false);
                setInfo("Please make payment before you can bid.", 1);
            }
            // Reached only on the full path, so when views are missing the spinner stays as
            // onCreateView left it.
            showProgress(false);
        }
    }
    /**
     * Can run before the view exists, in which case setText does nothing and onCreateView calls it
     * once the views are bound.
     */
    public void setInitData(String lap_uid, Bid bid_data, double prize) {
        Log.d(TAG, "setInitData() - prize="+prize);
        mBidData = bid_data;
        mPrize = prize;
        mLapUid = lap_uid;
        setText();
    }

    /**
     * Type 0 gives a green badge, and every other type gives yellow.
     */
    void setInfo(String message, int type) {
        mInfoView.setText(message);
        if (type == 0)
            mInfoView.setBackgroundResource(R.drawable.badge_background_green);
        else
            mInfoView.setBackgroundResource(R.drawable.badge_background_yellow);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_bidding, container, false);
        // Built once per fragment instance, so a recreated view keeps the same controller.
        if (null == mApi) {
            mApi = new ApiController(getActivity());
            mApi.setOnApiCallback(this);
        }

        mUpdateBidButton = rootView.findViewById(R.id.update_bid_button);
        mUpdateBidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                String url = GlobalParameters.SERVER_URL+GlobalParameters.API_BID_LAP;
                // Fills the <uid> placeholder of the bid URL with the lap uid from setInitData.
                url = url.replace("<uid>", mLapUid);
                JSONObject data = new JSONObject();
                try {
                    // Sends the field's current text as it stands, not a parsed number.
                    data.put("amount", mYourBid.getText());
                    data.put("is_open", mIsOpen.isChecked());
                } catch (JSONException e) {
                    // Ignore json exception
                }
                mApi.doPost(0, url, data, mApiToken);
            }
        });
        mYourBid = rootView.findViewById(R.id.your_bid);
        mHighestBid = rootView.findViewById(R.id.highest_bid);
        mTotalBidders = rootView.findViewById(R.id.total_bidders);
        mTotalHigher = rootView.findViewById(R.id.higher_bid);
        mYourBid.addTextChangedListener(new NumberTextWatcher(mYourBid));

        mPrizeView = rootView.findViewById(R.id.prize);
        mProgressView = rootView.findViewById(R.id.update_progress);
        mFormView = rootView.findViewById(R.id.bidding_scroll_view);

        mInfoView = rootView.findViewById(R.id.info);
        mIsOpen = rootView.findViewById(R.id.is_open);
        mApiToken = CommonPreference.getAuthToken(getActivity());
        // If setInitData has already run, the views are filled now; otherwise the spinner stays
        // until it does.
        if (null != mBidData) {
            setText();
        } else {
            showProgress(true);
        }
        return rootView;
    }

    @Override
    public void onSuccess(int requestCode, JSONObject d) {
        // Only the bid post uses code 0, and other codes go straight to setting the activity
        // result.
        switch(requestCode) {
            case 0:
                try {
                    // A server-side "error" key is shown in the info badge with the form shown
                    // again, and the cached bid is left unchanged.
                    if (d.has("error")) {
                        setInfo(d.getString("error"), 1);
                        showProgress(false);
                    } else {
                        JSONObject data = d.getJSONObject("data");
                        String highest_bid = data.getString("highest_bid");
                        // The value is discarded, but a missing "percentage" key still throws and
                        // lands in the catch.
                        data.getString("percentage");
                        int total_bidders = data.getInt("total_bidders");
                        int total_higher = data.getInt("total_higher");

                        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                        dfs.setDecimalSeparator(',');
                        dfs.setGroupingSeparator('.');
                        // Uses the same separators as setText, so a highest_bid of "1.500.000"
                        // parses to 1500000.0.
                        DecimalFormat df = new DecimalFormat("#,###.##", dfs);
                        if (mBidData != null) {
                            try {
                                mBidData.setMaxBidAmount(df.parse(highest_bid).doubleValue());
                                // The user's own bid is re-read from the field, not taken from the
                                // reply.
                                mBidData.setBidAmount(df.parse(mYourBid.getText().toString()).doubleValue());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Runs even when a parse above failed, so the counts and open flag can
                            // update while an amount keeps its old value.
                            mBidData.setTotalHigher(total_higher);
                            mBidData.setTotalBidders(total_bidders);
                            mBidData.setIsOpen(mIsOpen.isChecked());
                            setText();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showProgress(false);
                }
                break;
        }
        // Reached after every success, including a reply that carried an "error" key, so the
        // activity's result code is set in both cases.
        LapActivity activity = (LapActivity) getActivity();
        if (null != activity) {
            activity.setResultCode(GlobalParameters.LAP_CODE);
        }
    }

    /**
     * A failed request shows its message in the info badge with the form shown again, as an
     * "error" reply does.
     */
    @Override
    public void onError(int requestCode, int statusCode, String error) {
        setInfo(error, 1);
        showProgress(false);
    }

    /**
     * Anything up to 1, including 0 and negatives, counts as singular: 0 gives "0 person" and 2
     * gives "2 persons".
     */
    String pluralize(int quantity, String singular, String plural) {
        return quantity <= 1 ? singular : plural;
    }

}
