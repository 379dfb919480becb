/*
 * Lists laps, showing each lap's one-based number, due date and winners text, plus a check icon
 * only when the winners text is not empty. setLaps builds the adapter on its first call and
 * attaches it if the view already exists; otherwise onCreateView attaches it later. Later calls
 * swap the array inside the same adapter. There is no empty-state view, so an empty array just
 * gives an empty list.
 */
package com.calretor.arisankita.fragments.group;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.arisankita.Lap;
import com.calretor.arisankita.R;
import com.joanzapata.android.iconify.Iconify;

import java.text.SimpleDateFormat;

public class FragmentHistory extends Fragment {

    /**
     * Null until the first setLaps call; it stays on the fragment, so a recreated view picks it up
     * in onCreateView.
     */
    LapAdapter mLapAdapter = null;
    ListView mLapsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_history, container, false);

        mLapsView = rootView.findViewById(R.id.history);
        // This may be null if setLaps has not run yet; ListView then shows no rows.
        mLapsView.setAdapter(mLapAdapter);
        return rootView;
    }

    public void setLaps(Context context, Lap[] laps) {
        if (mLapAdapter == null) {
            // The context is used only for this first construction; later calls do not use it.
            mLapAdapter = new LapAdapter(context, laps);
            if (mLapsView != null)
                mLapsView.setAdapter(mLapAdapter);
        } else {
            mLapAdapter.setLaps(laps);
        }
    }

    public static class LapAdapter extends ArrayAdapter<Lap> {
        Lap[] mLaps;
        private Context mContext;

        public LapAdapter(Context context, Lap[] laps) {
            super(context, R.layout.bill_item, laps);
            mLaps = laps;
            mContext = context;
        }

        // Count follows the array set by setLaps, not the one given to the constructor
        @Override
        public int getCount() {
            return mLaps.length;
        }

        /**
         * Swaps the array and tells the ListView to redraw, so getCount and getView read the new
         * laps.
         */
        public void setLaps(Lap[] laps) {
            mLaps = laps;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            // Each call inflates a new row and ignores convertView, so no state carries over from
            // a previous row.
            View rootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.lap_item, null);

            TextView lap_idx = rootView.findViewById(R.id.lap_idx);
            TextView date = rootView.findViewById(R.id.date);
            TextView winners = rootView.findViewById(R.id.winners);
            TextView tag = rootView.findViewById(R.id.tag);
            ViewHolder holder = new ViewHolder(rootView, lap_idx, date, winners, tag);
            rootView.setTag(holder);

            // mLapIdx is zero-based, so lap 0 is shown as "1".
            holder.mLapIdx.setText(String.format("%d", mLaps[position].mLapIdx+1));
            holder.mDate.setText(dateFormat.format(mLaps[position].mDueDate));
            holder.mWinner.setText(mLaps[position].mWinners);
            // mWinners must not be null here, because isEmpty is called on it directly.
            if (!mLaps[position].mWinners.isEmpty()) {
                holder.mTag.setVisibility(View.VISIBLE);
                holder.mTag.setText("{fa-check}");
                Iconify.addIcons(holder.mTag);
            } else {
                holder.mTag.setText("");
                // INVISIBLE rather than GONE keeps the tag's space in the row, so rows with and
                // without winners keep the same layout.
                holder.mTag.setVisibility(View.INVISIBLE);
            }

            // Only even rows are tinted, and odd rows need no reset because every row view is
            // newly inflated.
            if (position % 2 == 0) {
                rootView.setBackgroundColor(mContext.getResources().getColor(R.color.color_alternate));
            }

            return rootView;
        }

        /**
         * Chooses the background setter by SDK level: below Jelly Bean it uses the older
         * setBackgroundDrawable, and from Jelly Bean on it uses setBackground. The annotations
         * keep lint quiet about the newer call and the deprecated one.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        static void setBackground(View view, Drawable background)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(background);
            }
            else {
                view.setBackground(background);
            }
        }

        public static class ViewHolder {
            public TextView mLapIdx;
            public TextView mDate;
            public TextView mWinner;
            public TextView mTag;
            public View mRootView;

            public ViewHolder(View rootView, TextView lap_idx, TextView date, TextView winner, TextView tag) {
                mLapIdx = lap_idx;
                mDate = date;
                mWinner = winner;
                mTag = tag;
                mRootView = rootView;
            }
        }
    }
}
