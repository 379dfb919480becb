/*
 * Lists bills that each carry a status badge and a button that opens NotifyPaymentActivity with
 * that bill's details. A payment status of 0 gives a red badge and a "Notify" button, and any
 * other value gives a yellow badge and an "Update" button. Bills arrive through setBills, which
 * works like a two-step handshake with onCreateView. If the view does not exist yet, setBills only
 * builds the adapter, and onCreateView attaches it later. If the view already exists, setBills
 * also switches between the list and the "no record" text.
 */
package com.calretor.arisankita.fragments.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.arisankita.AdminData;
import com.calretor.arisankita.Bill;
import com.calretor.arisankita.NotifyPaymentActivity;
import com.calretor.arisankita.R;
import com.joanzapata.android.iconify.Iconify;

import java.text.SimpleDateFormat;

public class FragmentOutstanding extends Fragment {

    public AdminData mAdminData;
    BillAdapter mAdapter;

    ListView mBillView;
    TextView mNoRecord;
    View mOutstandingView;
    ProgressBar mProgressView;
    static final String TAG = "FragmentOutstanding";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_billing_outstanding, container, false);

        mBillView = rootView.findViewById(R.id.outstanding);
        mNoRecord = rootView.findViewById(R.id.no_record);
        // When setBills has not run yet, the adapter is null and the else branch shows an empty
        // list instead of the "no record" text.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            mNoRecord.setVisibility(View.VISIBLE);
            mBillView.setVisibility(View.GONE);
        } else {
            mNoRecord.setVisibility(View.GONE);
            mBillView.setVisibility(View.VISIBLE);
        }
        mOutstandingView = rootView.findViewById(R.id.outstanding_bills);
        mProgressView = rootView.findViewById(R.id.update_progress);
        // This may pass null here; setBills attaches the adapter once bills arrive.
        mBillView.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Needs an Activity, not just a Context, because the row buttons call startActivityForResult
     * on it. Reading bills.length means a null array throws before anything else runs.
     */
    public void setBills(Activity context, Bill[] bills) {
        Log.d(TAG, "bills length = "+bills.length);
        // These views exist only after onCreateView, so before that only the adapter is prepared.
        if (mNoRecord != null && mBillView != null) {
            if (bills.length == 0) {
                mNoRecord.setVisibility(View.VISIBLE);
                mBillView.setVisibility(View.GONE);
            } else {
                mNoRecord.setVisibility(View.GONE);
                mBillView.setVisibility(View.VISIBLE);
            }
        }
        // The first call builds the adapter with this activity; later calls only swap the array
        // and ignore the activity passed in.
        if (mAdapter == null) {
            mAdapter = new BillAdapter(context, bills);
            if (mBillView != null)
                mBillView.setAdapter(mAdapter);
        } else {
            mAdapter.setBills(bills);
        }
    }

    public static class BillAdapter extends ArrayAdapter<Bill> {
        Bill[] mBills;
        private Activity mContext;

        public BillAdapter(Activity context, Bill[] bills) {
            // The superclass keeps this first array as its own list, while getCount and getView
            // read mBills, which setBills replaces.
            super(context, R.layout.bill_item_outstanding, bills);
            mBills = bills;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mBills.length;
        }

        public void setBills(Bill[] bills) {
            mBills = bills;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each row gets a new view with fresh texts, badge,
            // listener and default background.
            View rootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.bill_item_outstanding, null);

            TextView date = rootView.findViewById(R.id.date);
            TextView group_name = rootView.findViewById(R.id.group_name);
            TextView lap_idx = rootView.findViewById(R.id.lap_idx);
            TextView amount = rootView.findViewById(R.id.amount);
            TextView status = rootView.findViewById(R.id.status);
            Button btn_notify = rootView.findViewById(R.id.btnNotify);

            ViewHolder holder = new ViewHolder(rootView,
                    date,
                    group_name,
                    lap_idx,
                    amount,
                    status,
                    btn_notify);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            holder.mDate.setText(sdf.format(mBills[position].mLap.mDueDate));
            holder.mGroupName.setText(mBills[position].mLap.mGroupName);
            holder.mLapIdx.setText(String.format("%d", mBills[position].mLap.mLapIdx + 1));
            // Two decimals with locale grouping, so 1500 becomes "1,500.00" under English
            // separators.
            holder.mAmount.setText(String.format("%1$,.2f", mBills[position].mAmount));
            // Only status 0 gets the Notify label and red badge; every other value, whatever it
            // is, falls into Update and yellow.
            if (mBills[position].mPaymentStatus == 0) {
                holder.mBtnNotify.setText("{fa-hand-o-right} Notify");
                holder.mStatus.setText("{fa-money}");
                holder.mStatus.setBackgroundResource(R.drawable.badge_background_red);
            } else {
                holder.mBtnNotify.setText("{fa-pencil} Update");
                holder.mStatus.setText("{fa-refresh}");
                holder.mStatus.setBackgroundResource(R.drawable.badge_background_yellow);
            }
            // The uid is also stored as the button's tag, although the listener below reads the
            // bill from mBills.
            holder.mBtnNotify.setTag(mBills[position].mUid);
            // Iconify turns the "{fa-...}" placeholders in the button and badge text into icon
            // glyphs, so it must run after setText.
            Iconify.addIcons(holder.mBtnNotify);
            Iconify.addIcons(holder.mStatus);

            // The listener indexes mBills when clicked, not when the row was bound, so it reads
            // whatever array setBills last set.
            holder.mBtnNotify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                    Intent i = new Intent();
                    i.putExtra("group_name", mBills[position].mLap.mGroupName);
                    i.putExtra("payment_info", mBills[position].mPaymentInfo);
                    i.putExtra("due_date", sdf.format(mBills[position].mLap.mDueDate));
                    // The lap index is passed zero-based, unlike the on-screen number, which adds
                    // 1.
                    i.putExtra("lap_idx", mBills[position].mLap.mLapIdx);
                    i.putExtra("uid", mBills[position].mUid);
                    // The "reference" extra is added only when the bill has a payment, so the
                    // receiving activity must handle it being absent.
                    if (mBills[position].mPayment != null)
                        i.putExtra("reference", mBills[position].mPayment.mReference);
                    i.setClass(mContext, NotifyPaymentActivity.class);
                    // Request code 0 is sent through the activity, so the result comes back to the
                    // activity's onActivityResult.
                    mContext.startActivityForResult(i, 0);
                }
            });
            // Even rows get the alternate color; odd rows keep the freshly inflated layout's
            // default background.
            if (position % 2 == 0) {
                rootView.setBackgroundColor(mContext.getResources().getColor(R.color.color_alternate));
            }

            return rootView;
        }

        public static class ViewHolder {
            public TextView mDate;
            public TextView mGroupName;
            public TextView mLapIdx;
            public TextView mAmount;
            public TextView mStatus;
            public Button mBtnNotify;
            public View mRootView;

            public ViewHolder(View rootView,
                               TextView date,
                               TextView groupName,
                               TextView lap_idx,
                               TextView amount,
                               TextView status,
                               Button btn) {
                mGroupName = groupName;
                mDate = date;
                mAmount = amount;
                mLapIdx = lap_idx;
                mBtnNotify = btn;
                mRootView = rootView;
                mStatus = status;
            }
        }

    }
}
