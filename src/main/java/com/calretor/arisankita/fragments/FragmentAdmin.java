/*
 * Shows the groups handed to it as a list of cards, or a not-owner-or-admin message when that list
 * is empty. setGroups may be called before or after onCreateView. The first call creates the
 * adapter, which is attached at once if the list view exists, otherwise when onCreateView builds
 * it. Later calls replace the adapter's data. Each card shows one group's name, next lap due date,
 * payment status and waiting confirmations, lap and subscription totals, prize and amount, and
 * tapping it opens GroupActivity for that group. The screen title is picked from nav_items_title
 * by the index passed in the arguments.
 */
package com.calretor.arisankita.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretor.arisankita.DividerDecoration;
import com.calretor.arisankita.Group;
import com.calretor.arisankita.GroupActivity;
import com.calretor.arisankita.IArisanFragment;
import com.calretor.arisankita.R;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.AsyncHttpClient;

import java.text.SimpleDateFormat;

public class FragmentAdmin extends Fragment implements IArisanFragment {
    /**
     * Argument key for the index into the nav_items_title array; onCreateView reads it, so the
     * fragment must be created with an arguments bundle.
     */
    public static final String EXTRA_ITEM_INDEX = "EXTRA_ITEM_INDEX";

    static final String TAG = "FragmentAdmin";

    AsyncHttpClient client = new AsyncHttpClient();
    Context mContext;
    private String itemTitle;
    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView mGroupsView;
    /**
     * Created by the first setGroups call and kept afterwards, so groups delivered before the view
     * exists are shown once onCreateView attaches it.
     */
    GroupAdapter mGroupAdapter;
    private TextView mNotOwnerOrAdminView;

    public FragmentAdmin() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_admin, container, false);

        // getInt yields 0 when the key is absent, which selects the first title.
        int itemIndex = getArguments().getInt(EXTRA_ITEM_INDEX);
        itemTitle = getResources().getStringArray(R.array.nav_items_title)[itemIndex];

        mGroupsView = rootView.findViewById(R.id.admin_groups);
        // Item changes do not resize the RecyclerView itself, so it can skip measuring itself
        // again on each update.
        mGroupsView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mGroupsView.setLayoutManager(mLayoutManager);

        mGroupsView.addItemDecoration(getItemDecoration());

        // Passes null when no groups have arrived yet; setGroups attaches the adapter later in
        // that case.
        mGroupsView.setAdapter(mGroupAdapter);

        mNotOwnerOrAdminView = rootView.findViewById(R.id.not_owner_or_admin);

        mContext = getActivity();

        // An empty list is swapped for the not-owner-or-admin message. setGroups checks again
        // when data arrives later.
        if (mGroupAdapter != null && mGroupAdapter.getItemCount() == 0) {
            mGroupsView.setVisibility(View.GONE);
            mNotOwnerOrAdminView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // itemTitle was read in onCreateView, which runs before onActivityCreated, so it is
        // already set here.
        getActivity().setTitle(itemTitle);
    }

    /**
     * Required by IArisanFragment; this screen has no progress indicator, so the call does
     * nothing.
     */
    @Override
    public void showProgress(boolean show) {

    }

    /**
     * Draws a divider between cards; protected so a subclass can supply another decoration.
     */
    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerDecoration(getActivity());
    }

    /**
     * groups must not be null, since its length is read first. It touches views and notifies the
     * adapter, so it belongs on the main thread.
     */
    public void setGroups(Activity context, Group[] groups) {

        Log.d(TAG, "setGroups length="+groups.length);

        if (mGroupAdapter == null) {
            // context is used only on this first call; later calls keep the Activity the adapter
            // was created with.
            mGroupAdapter = new GroupAdapter(context, groups);
            // the view already exists, so attach the newly created adapter to it
            if (mGroupsView != null) {
                mGroupsView.setAdapter(mGroupAdapter);
            }
        } else
            mGroupAdapter.setGroups(groups);
        // Once the view exists, the not-owner-or-admin message replaces an empty list.
        if (mGroupsView != null) {
            // For example, 0 groups hide the list and show the message, while 3 groups show the
            // list and hide the message.
            mGroupsView.setVisibility(groups.length == 0 ? View.GONE : View.VISIBLE);
            mNotOwnerOrAdminView.setVisibility(groups.length == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds one card per Group from a plain array, and opens that group's screen when the card is
     * tapped.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
        /**
         * Needs an Activity, not just a Context, because card taps call startActivityForResult.
         */
        private Activity mContext;
        /**
         * Shown as is and replaced whole by setGroups; its length is the item count.
         */
        private Group[] mDataset;


        /**
         * Holds each card's text views, found once per inflated card, so rebinding only sets text
         * and needs no view lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mGroupTitle;
            public TextView mNextLap;
            public TextView mPaymentStatus;
            public View mRootView;

            public TextView mPaymentWaitConfirm;
            public TextView mTotalLaps;
            public TextView mTotalSubscriptions;

            public TextView mPrize;
            public TextView mAmount;

            public ViewHolder(View root, TextView group_title, TextView next_lap, TextView payment_status, TextView payment_wait_confirm,
                              TextView total_laps, TextView total_subscriptions,
                              TextView prize, TextView amount
            ) {
                super(root);


                mGroupTitle = group_title;
                mNextLap = next_lap;
                mPaymentStatus = payment_status;
                mRootView = root;
                mPaymentWaitConfirm = payment_wait_confirm;
                mTotalLaps = total_laps;
                mTotalSubscriptions = total_subscriptions;
                mPrize = prize;
                mAmount = amount;
            }
        }

        public GroupAdapter(Activity context, Group[] myDataset) {
            mContext = context;
            mDataset = myDataset;
        }

        @Override
        public GroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // Inflated against the parent for layout parameters but not attached, because
            // RecyclerView adds the view itself.
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_group_admin, parent, false);

            TextView group_title = root.findViewById(R.id.group_title);
            TextView next_lap = root.findViewById(R.id.next_lap);
            TextView payment_status = root.findViewById(R.id.payment_status);
            TextView payment_wait_confirm = root.findViewById(R.id.payment_wait_confirm);
            TextView total_laps = root.findViewById(R.id.total_laps);
            TextView total_subscriptions = root.findViewById(R.id.total_subscriptions);

            TextView prize = root.findViewById(R.id.prize);
            TextView amount = root.findViewById(R.id.amount);
            GroupAdapter.ViewHolder vh = new GroupAdapter.ViewHolder(root, group_title, next_lap, payment_status, payment_wait_confirm,
                    total_laps, total_subscriptions,
                    prize, amount);

            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final GroupAdapter.ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

            holder.mGroupTitle.setText(mDataset[position].mName);
            // On tap, the group is read from the current array at the position this card was bound
            // with.
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent();

                    intent.setClass(mContext, GroupActivity.class);
                    intent.putExtra("uid", mDataset[position].mUid);
                    intent.putExtra("group_name", mDataset[position].mName);
                    // Request code 0; the result goes to the hosting Activity's onActivityResult,
                    // not to this fragment.
                    mContext.startActivityForResult(intent, 0);
                }
            });

            // Positions 0, 2, 4 and so on get the alternate card background, the others the plain
            // one.
            if (position % 2 == 0) {
                holder.mRootView.setBackgroundResource(R.drawable.background_group_card_alt);
            } else {
                holder.mRootView.setBackgroundResource(R.drawable.background_group_card);
            }

            // Each label resource is a format pattern filled with one value; Iconify then swaps
            // icon placeholders in the text for icon glyphs. Every group needs a non-null
            // mNextLap, because its due date is read here.
            holder.mNextLap.setText(String.format(mContext.getResources().getString(R.string.label_next_lap), sdf.format(mDataset[position].mNextLap.getDueDate())));
            Iconify.addIcons(holder.mNextLap);

            holder.mPaymentStatus.setText(String.format(mContext.getResources().getString(R.string.label_status), mDataset[position].mNextLap.getPaymentStatus()));
            Iconify.addIcons(holder.mPaymentStatus);

            // The waiting-confirmation count comes from the next lap, not from the group itself.
            holder.mPaymentWaitConfirm.setText(String.format(mContext.getResources().getString(R.string.label_wait_confirmation), mDataset[position].mNextLap.getWaitConfirmCount()));
            Iconify.addIcons(holder.mPaymentWaitConfirm);

            holder.mTotalLaps.setText(String.format(mContext.getResources().getString(R.string.label_total_laps), mDataset[position].mTotalLaps));
            Iconify.addIcons(holder.mTotalLaps);

            holder.mTotalSubscriptions.setText(String.format(mContext.getResources().getString(R.string.label_total_subscriptions), mDataset[position].mTotalSubscriptions));
            Iconify.addIcons(holder.mTotalSubscriptions);

            holder.mPrize.setText(String.format(mContext.getResources().getString(R.string.label_prize), mDataset[position].mPrize));
            Iconify.addIcons(holder.mPrize);

            holder.mAmount.setText(String.format(mContext.getResources().getString(R.string.label_amount), mDataset[position].mAmount));
            Iconify.addIcons(holder.mAmount);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.length;
        }

        /**
         * Swaps in the new array and redraws every row, since no finer-grained change information
         * is kept.
         */
        public void setGroups(Group[] groups) {
            mDataset = groups;
            notifyDataSetChanged();
        }
    }
}
