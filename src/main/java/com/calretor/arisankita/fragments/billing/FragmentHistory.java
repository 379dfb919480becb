/*
 * Shows a list of past bills, or a "no record" text in place of the list when there are none. The
 * host hands bills in through setBills, which may run before or after the view exists. Before the
 * view exists, setBills only builds the adapter, and onCreateView later attaches it and picks
 * which view to show. After the view exists, setBills also switches visibility and either attaches
 * a new adapter or swaps the array inside the current one.
 */
package com.calretor.arisankita.fragments.billing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.arisankita.AdminData;
import com.calretor.arisankita.Bill;
import com.calretor.arisankita.R;
import com.joanzapata.android.iconify.Iconify;

import java.text.SimpleDateFormat;

public class FragmentHistory extends Fragment {

    public AdminData mAdminData;
    /**
     * Created lazily by the first setBills call and kept on the fragment, so it outlives a
     * recreated view and is re-attached in onCreateView.
     */
    BillAdapter mAdapter;

    ListView mBillView;
    TextView mNoRecord;
    static final String TAG = "FragmentHistory";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_billing_history, container, false);

        mBillView = rootView.findViewById(R.id.history);
        mNoRecord = rootView.findViewById(R.id.no_record);
        // With no adapter yet, the else branch runs, so the list is shown empty rather than the
        // "no record" text.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            mNoRecord.setVisibility(View.VISIBLE);
            mBillView.setVisibility(View.GONE);
        } else {
            mNoRecord.setVisibility(View.GONE);
            mBillView.setVisibility(View.VISIBLE);
        }
        mBillView.setAdapter(mAdapter);
        return rootView;
    }

    public void setBills(Context context, Bill[] bills) {
        Log.d(TAG, "bills length = "+bills.length);
        // Both views are null until onCreateView has run; in that case visibility is decided later
        // from the adapter count.
        if (mNoRecord != null && mBillView != null) {
            if (bills.length == 0) {
                mNoRecord.setVisibility(View.VISIBLE);
                mBillView.setVisibility(View.GONE);
            } else {
                mNoRecord.setVisibility(View.GONE);
                mBillView.setVisibility(View.VISIBLE);
            }
        }
        // The context is used only when the adapter is first built; later calls ignore it.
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
        private Context mContext;

        public BillAdapter(Context context, Bill[] bills) {
            // The superclass keeps its own list of this first array; setBills replaces only
            // mBills, so the count and rows come from mBills.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each row is freshly inflated and starts from the
            // layout's default background.
            View rootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.bill_item_history, null);

            TextView date = rootView.findViewById(R.id.date);
            TextView group_name = rootView.findViewById(R.id.group_name);
            TextView lap_idx = rootView.findViewById(R.id.lap_idx);
            TextView amount = rootView.findViewById(R.id.amount);
            TextView tag = rootView.findViewById(R.id.tag);

            ViewHolder holder = new ViewHolder(rootView,
                    date,
                    group_name,
                    lap_idx,
                    amount,
                    tag);
            rootView.setTag(holder);

            // Formats as a two-digit day, a month abbreviation in the default locale and a
            // four-digit year, separated by dashes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            holder.mDate.setText(sdf.format(mBills[position].mLap.mDueDate));
            holder.mGroupName.setText(mBills[position].mLap.mGroupName);
            // Lap indexes are zero-based, so index 0 is shown as "1".
            holder.mLapIdx.setText(String.format("%d", mBills[position].mLap.mLapIdx + 1));
            // Adds grouping and two decimals in the default locale, so 1234567.5 becomes
            // "1,234,567.50" with English separators.
            holder.mAmount.setText(String.format("%1$,.2f", mBills[position].mAmount));
            holder.mTag.setText("{fa-check}");
            // Iconify replaces the "{fa-check}" placeholder text with the matching icon glyph.
            Iconify.addIcons(holder.mTag);

            // Only even rows are tinted, and odd rows need no reset because every row view is new.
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
            public TextView mTag;
            public View mRootView;

            public ViewHolder(View rootView,
                               TextView date,
                               TextView groupName,
                               TextView lap_idx,
                               TextView amount,
                               TextView tag) {
                mGroupName = groupName;
                mDate = date;
                mAmount = amount;
                mLapIdx = lap_idx;
                mTag = tag;
                mRootView = rootView;
            }
        }

    }
}
