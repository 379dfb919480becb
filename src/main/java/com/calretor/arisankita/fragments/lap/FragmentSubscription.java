/*
 * Lists a group's subscriptions in a ListView. Each row is numbered, every other row is shaded,
 * and subscriptions that have won get a green check badge. The adapter and the view can be ready
 * in either order. setSubscriptions creates the adapter once and attaches it if the list already
 * exists. onCreateView attaches an existing adapter or shows the spinner until one arrives. Later
 * calls only swap the array inside the adapter and refresh the list.
 */
package com.calretor.arisankita.fragments.lap;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.arisankita.IArisanFragment;
import com.calretor.arisankita.R;
import com.calretor.arisankita.Subscription;
import com.calretor.arisankita.Utils;
import com.joanzapata.android.iconify.Iconify;

public class FragmentSubscription extends Fragment implements IArisanFragment {
    ListView            mSubscriptionView;
    ProgressBar         mProgressView;
    SubscriptionAdapter mAdapter;

    public FragmentSubscription() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View        rootView            = inflater.inflate(R.layout.fragment_subscription, container, false);

        mProgressView           = rootView.findViewById(R.id.update_progress);
        mSubscriptionView       = rootView.findViewById(R.id.subscriptions);

        // With no data yet the spinner shows; setSubscriptions attaches the adapter later.
        if (mAdapter == null) {
            showProgress(true);
        }
        else {
            mSubscriptionView.setAdapter(mAdapter);
        }
        return rootView;
    }

    public void setSubscriptions(Context context, Subscription[] subscriptions) {
        // Only the first call builds the adapter; later calls keep it and replace its array.
        if (mAdapter == null) {
            mAdapter    = new SubscriptionAdapter(context, subscriptions);
            if (mSubscriptionView != null)
                mSubscriptionView.setAdapter(mAdapter);
        }
        else {
            mAdapter.setSubscriptions(subscriptions);
        }
    }

    @Override
    public void showProgress(boolean show) {
        Utils.showProgress(getActivity(), mProgressView, mSubscriptionView, show);
    }

    public static class SubscriptionAdapter extends ArrayAdapter<Subscription> {
        /**
         * Bundles a row's views; getView builds a new one for each row and stores it as the row's
         * tag.
         */
        static public class  ViewHolder{
            public  TextView mName;
            public  TextView mStatus;
            public  TextView mNumber;
            public  View mRootView;

            public ViewHolder(View rootView, TextView number, TextView name, TextView status) {
                mName       = name;
                mNumber      = number;
                mStatus      = status;
                mRootView     = rootView;
            }
        }

        Subscription[] mSubscriptions;
        private Context mContext;

        public SubscriptionAdapter(Context context, Subscription[] subscriptions) {
            super(context, R.layout.bill_item, subscriptions);
            mSubscriptions = subscriptions;
            mContext    = context;
        }

        /**
         * Rows are counted from mSubscriptions, so a swapped-in array sets the row count.
         */
        public int getCount() {
            return mSubscriptions.length;
        }

        /**
         * Replaces the array and redraws the list with the new rows.
         */
        public void setSubscriptions(Subscription[] subscriptions) {
            mSubscriptions  = subscriptions;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View            rootView = inflater.inflate(R.layout.subscription_item, null);

            TextView            name            = rootView.findViewById(R.id.name);
            TextView            number          = rootView.findViewById(R.id.number);
            TextView            status          = rootView.findViewById(R.id.status);

            ViewHolder          holder          = new ViewHolder(rootView, number, name, status);

            rootView.setTag(holder);

            holder.mName.setText(mSubscriptions[position].mAlias);
            // The number is padded to two characters: position 0 shows " 1." and position 9 shows
            // "10.".
            holder.mNumber.setText(String.format("%2d.", position + 1));

            // The badge is styled only for winners; other rows keep the layout's default status.
            if (mSubscriptions[position].mHasWin) {
                setBackground(holder.mStatus, mContext.getResources().getDrawable(R.drawable.badge_background_green));
                holder.mStatus.setText("{fa-check}");
                Iconify.addIcons(holder.mStatus);
            }

            // Even positions get the alternate colour, which shades rows numbered 1, 3, 5 and so
            // on.
            if (position % 2 == 0) {
                rootView.setBackgroundColor(mContext.getResources().getColor(R.color.color_alternate));
            }

            return rootView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        static void setBackground(View view, Drawable badge_background) {
            // Before API 16 only setBackgroundDrawable exists; from API 16 on setBackground is
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(badge_background);
            }
            else {
                view.setBackground(badge_background);
            }
        }
    }
}
