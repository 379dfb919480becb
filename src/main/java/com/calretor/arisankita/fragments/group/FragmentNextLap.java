/*
 * Lists the members' bills for a group's next lap, lets the user tick unpaid ones, and posts the
 * ticked bills as one batch payment confirmation. Bills arrive through setData, which may run
 * before or after onCreateView, and whichever of the two runs second attaches the shared
 * BillAdapter to the list. Pressing Confirm posts with request code 0. A success for code 0 fires
 * a GET with code 1 for the group's bills, and the code 1 reply replaces the adapter's bills.
 * Checked state lives in the adapter, keyed by row position, and is cleared whenever the bills are
 * replaced.
 */
package com.calretor.arisankita.fragments.group;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.arisankita.AdminData;
import com.calretor.arisankita.Bill;
import com.calretor.arisankita.GlobalParameters;
import com.calretor.arisankita.R;
import com.calretor.arisankita.Utils;
import com.calretor.arisankita.api.ApiCallback;
import com.calretor.arisankita.api.ApiController;
import com.calretor.arisankita.preference.CommonPreference;
import com.joanzapata.android.iconify.Iconify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNextLap extends Fragment implements ApiCallback {
    static final String TAG="FragmentNextLap";
    ListView mBillView;
    View mOutstandingView;
    ApiController mApi;
    /**
     * Auth token read in onCreateView and passed with the batch post and the reload.
     */
    String mApiKey;
    String mGroupName;
    /**
     * Set by setData and appended to the next-lap bill URL when the list is reloaded.
     */
    String mGroupUid;
    /**
     * Null until the first setData call, and the Confirm button does nothing while it is null.
     */
    BillAdapter mAdapter;
    ProgressBar mProgressView;
    Button mBtnConfirm;
    public AdminData mAdminData;
    public FragmentNextLap() {

    }



    /**
     * Handles both steps of a confirmation: code 0 is the batch post's reply, which triggers the
     * reload, and code 1 is the reloaded list.
     */
    public void onSuccess(int requestCode, JSONObject d) {
        if (requestCode == 0) {
            // The URL is the server root, the next-lap bill path and the group uid with a trailing
            // slash, so setData must have set mGroupUid first.
            mApi.doGet(1, GlobalParameters.SERVER_URL +
                    GlobalParameters.API_GET_NEXT_LAP_BILL+mGroupUid+"/" , mApiKey);
        } else if (requestCode == 1) {
            try {
                // bill_count sets both the array size and the loop bound. If the bills array holds
                // fewer entries, getJSONObject throws, the catch skips setBills, and the old list
                // stays.
                int bill_count = d.getInt("bill_count");
                Bill bills[] = new Bill[bill_count];
                JSONArray jbills = d.getJSONArray("bills");
                for(int i = 0; i < bill_count; ++i) {
                    JSONObject jbill = jbills.getJSONObject(i);
                    bills[i] = new Bill();
                    bills[i].setAttrsFromJSONObject(jbill);

                }
                mAdapter.setBills(bills);
            } catch (JSONException e) {

            }
            // Placed after the catch so the spinner is turned off whether or not parsing
            // succeeded.
            Utils.showProgress(getActivity(), mProgressView, mOutstandingView, false);
        }
    }

    /**
     * Every failed request, the reload included, is reported under the "Confirm Payments" title,
     * with the bills shown again.
     */
    public void onError(int requestCode, int statusCode, String error) {
        Log.d(TAG, "Error requestCode =" + requestCode + ", statusCode=" + statusCode + ",error=" + error);
        Utils.showProgress(getActivity(), mProgressView, mOutstandingView, false);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Payments")
                .setMessage(error)
                        // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dlg.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_next_lap, container, false);
        mBillView = rootView.findViewById(R.id.bills);
        mBtnConfirm = rootView.findViewById(R.id.btnConfirm);
        mOutstandingView = rootView.findViewById(R.id.outstanding_bills);
        mProgressView = rootView.findViewById(R.id.update_progress);
        // The spinner shows only until setData has built the adapter, which may already be done.
        Utils.showProgress(getActivity(), mProgressView, mOutstandingView, null == mAdapter);
        // Read here, and the Confirm click is the only sender in this class, so no request can go
        // out before onCreateView has run.
        mApiKey = CommonPreference.getAuthToken(getActivity());
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any bills have arrived is ignored.
                if (null != mAdapter) {
                    int count = 0;
                    // Each checked row adds an object with the bill's uid and an empty reference
                    // at index count, so the array stays dense. With rows 1 and 3 of four checked,
                    // entries 0 and 1 hold those bills and count ends at 2.
                    JSONArray post_data = new JSONArray();
                    for (int i = 0; i < mAdapter.mBills.length; ++i) {
                        if (mAdapter.isChecked(i)) {
                            JSONObject bill = new JSONObject();
                            try {
                                bill.put("ref_uid", mAdapter.mBills[i].mUid);
                                bill.put("reference", "");
                                post_data.put(count, bill);
                                ++count;
                            } catch (JSONException e) {

                            }
                        }
                    }
                    // When nothing is checked, including an empty list, a prompt is shown and no
                    // request is sent.
                    if (count == 0) {
                        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                                .setTitle("No Selection")
                                .setMessage("Please select payment to be confirmed.")
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create();
                        dlg.show();
                    } else {
                        // The spinner stays on until onSuccess for code 1 or onError turns it off.
                        Utils.showProgress(getActivity(), mProgressView, mOutstandingView, true);
                        mApi.doPost(0, GlobalParameters.SERVER_URL+
                                GlobalParameters.API_BATCH_NOTIFY_PAYMENT, post_data, mApiKey);
                    }
                }
            }
        });
        Iconify.addIcons(mBtnConfirm);
        // Sets null if setData has not run yet, and setData then attaches the adapter itself.
        mBillView.setAdapter(mAdapter);
        return rootView;
    }
    /**
     * bills must not be null, since its length is logged and used to size the checked map. The
     * ApiController is built once and reused, and later calls only swap the bills, which also
     * clears every tick.
     */
    public void setData(Context context, String group_name, String group_uid, Bill[] bills) {
        Log.d(TAG, "bills length = "+bills.length);
        mGroupName = group_name;
        mGroupUid = group_uid;
        if (null == mApi) {
            mApi = new ApiController(context);
            mApi.setOnApiCallback(this);
        }

        if (null == mAdapter) {
            mAdapter = new BillAdapter(context, bills);
            Utils.showProgress(context, mProgressView, mOutstandingView, false);
            if (null != mBillView) { // Attach only if the view has already been created
                mBillView.setAdapter(mAdapter);
            }
        } else {
            mAdapter.setBills(bills);
        }
    }

    /**
     * Adapter that reads its Bill array directly through mBills, with getCount overridden to
     * match. Each row has a checkbox whose state is kept in mCheckedState by position, because
     * rows are rebuilt on every getView.
     */
    public static class BillAdapter extends ArrayAdapter<Bill> implements CompoundButton.OnCheckedChangeListener {
        Bill[] mBills;
        private Context mContext;
        public SparseBooleanArray mCheckedState;

        public BillAdapter(Context context, Bill[] bills) {
            super(context, R.layout.bill_item, bills);
            mBills = bills;
            mContext = context;
            // The size is only a capacity hint, and positions absent from the map read as
            // unchecked.
            mCheckedState = new SparseBooleanArray(mBills.length);
        }

        @Override
        public int getCount() {
            return mBills.length;
        }

        public static class ViewHolder {
            public CheckBox mCheckbox;
            public TextView mName;
            public TextView mAmount;
            public TextView mStatus;
            public View mRootView;

            public ViewHolder(View rootView, CheckBox checkBox, TextView name, TextView amount, TextView status) {
                mCheckbox = checkBox;
                mName = name;
                mAmount = amount;
                mStatus = status;
                mRootView = rootView;
            }
        }

        /**
         * Starts a fresh, empty checked map so that ticks on old positions do not land on
         * different bills in the new list.
         */
        public void setBills(Bill[] bills) {
            mBills = bills;
            mCheckedState = new SparseBooleanArray(mBills.length);
            notifyDataSetChanged();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row, so no earlier row's checkbox or background carries
            // over.
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.bill_item, null);
            CheckBox checkBox = rootView.findViewById(R.id.bill_select);
            TextView name = rootView.findViewById(R.id.name);
            TextView amount = rootView.findViewById(R.id.amount);
            TextView status = rootView.findViewById(R.id.status);
            ViewHolder holder = new ViewHolder(rootView, checkBox, name, amount, status);
            rootView.setTag(holder);
            // The position tag must be set before the listener and setChecked below. setChecked
            // fires onCheckedChanged, which reads this tag to know which entry to write.
            holder.mCheckbox.setTag(Integer.valueOf(position));
            // Status 2 hides the checkbox, and INVISIBLE, unlike GONE, keeps the space it takes in
            // the row.
            if (mBills[position].mPaymentStatus == 2) {
                holder.mCheckbox.setVisibility(View.INVISIBLE);
            } else {
                holder.mCheckbox.setVisibility(View.VISIBLE);
            }
            holder.mCheckbox.setOnCheckedChangeListener(this);
            holder.mCheckbox.setChecked(mCheckedState.get(position, false));

            holder.mName.setText(mBills[position].mUser);
            // With an English default locale, an amount of 1500000.0 shows as Rp. 1,500,000.00,
            // because the separators follow the device locale.
            holder.mAmount.setText(String.format("Rp. %1$,.2f", mBills[position].mAmount));
            String status_string[] = mContext.getResources().getStringArray(R.array.payment_statuses);
            // mPaymentStatus indexes the payment_statuses array, so it must lie within that
            // array's bounds.
            holder.mStatus.setText(status_string[mBills[position].mPaymentStatus]);

            // Statuses 0, 1 and 2 map to red, yellow and green badges, and any other value keeps
            // the layout's own background.
            switch(mBills[position].mPaymentStatus) {
                case 0:
                    setBackground(holder.mStatus,
                            mContext.getResources().getDrawable(R.drawable.badge_background_red));
                    break;
                case 1:
                    setBackground(holder.mStatus,
                            mContext.getResources().getDrawable(R.drawable.badge_background_yellow));
                    break;
                case 2:
                    setBackground(holder.mStatus,
                            mContext.getResources().getDrawable(R.drawable.badge_background_green));
                    break;
            }
            Iconify.addIcons(holder.mStatus);

            // Even positions get the alternate colour, and odd ones keep the layout default.
            if (position%2 == 0) {
                rootView.setBackgroundColor(mContext.getResources().getColor(R.color.color_alternate));
            }
            return rootView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        static void setBackground(View view, Drawable background) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(background);
            } else {
                view.setBackground(background);
            }
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Store the state of the checkbox when it is changed
            mCheckedState.put((Integer)buttonView.getTag(), isChecked);
        }

        /**
         * Positions never stored read as false.
         */
        public boolean isChecked(int position) {
            return mCheckedState.get(position, false);
        }

        public void setChecked(int position, boolean isChecked) {
            mCheckedState.put(position, isChecked);
        }

        /**
         * Flips only the stored state, so a row already on screen shows the change only after its
         * next getView.
         */
        public void toggle(int position) {
            setChecked(position, !isChecked(position));
        }
    }
}
