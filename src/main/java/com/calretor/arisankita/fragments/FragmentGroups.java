/*
 * Shows the user's groups as a list of cards, or a message when there are none. Data arrives
 * through setGroups, which may run before or after onCreateView, and whichever runs second
 * attaches the adapter held in mGroupAdapter to the RecyclerView. GroupAdapter pairs each Group
 * with the Bid at the same index, fills in the card's lap, status, count, prize and amount texts,
 * and picks a description and action button from the group's open flag, win count, drawing rule
 * and bid. Clicking a closed group's card or its button starts LapActivity for that group's next
 * lap.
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
import android.widget.Button;
import android.widget.TextView;

import com.calretor.arisankita.Bid;
import com.calretor.arisankita.DividerDecoration;
import com.calretor.arisankita.Group;
import com.calretor.arisankita.IArisanFragment;
import com.calretor.arisankita.LapActivity;
import com.calretor.arisankita.R;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.AsyncHttpClient;

import java.text.SimpleDateFormat;

public class FragmentGroups extends Fragment implements IArisanFragment {
	/**
	 * Argument key; onCreateView reads it as an index into the nav_items_title array, so the
	 * arguments must be set and the index must be within that array.
	 */
	public static final String EXTRA_ITEM_INDEX = "EXTRA_ITEM_INDEX";
	
	protected static final String TAG = "FragmentGroups";
	Context mContext;
	AsyncHttpClient client = new AsyncHttpClient();
	private String itemTitle;
	GroupAdapter mGroupAdapter;	
	private TextView mNoActiveGroupView;
	/**
	 * Builds a new DividerDecoration on each call; onCreateView adds one each time the view is
	 * created.
	 */
	protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerDecoration(getActivity() );
    }	
	@Override
	public void showProgress(boolean shown) {
		
	}

	/**
	 * groups must be non-null, since its length is logged and read below, and active_bids is read
	 * at the same indexes as groups for closed groups, so it must be at least as long.
	 */
	public void setGroups(Activity context, int user_id,Group[] groups, Bid[] active_bids) {
		Log.d(TAG, "setGroups() - length="+groups.length);
		// The first call builds the adapter; if the view does not exist yet, onCreateView attaches
		// it later.
		if(mGroupAdapter == null){
			mGroupAdapter = new GroupAdapter(context,user_id,groups, active_bids);			
			if(mGroupsView!=null){
				mGroupsView.setAdapter(mGroupAdapter);
			}
		}
		else{	
			// Later calls reuse the adapter, which swaps its arrays and redraws every row.
			mGroupAdapter.setGroups(user_id,groups,active_bids);
		}
		// Once the view exists, the empty message replaces the list whenever the data is empty.
		if(mGroupsView!=null){
			mGroupsView.setVisibility(groups.length==0 ? View.GONE : View.VISIBLE);
			// mNoActiveGroupView is looked up in the same onCreateView as mGroupsView, so it is
			// set whenever mGroupsView is.
			mNoActiveGroupView.setVisibility(groups.length==0 ? View.VISIBLE : View.GONE);
		}
	}

	private RecyclerView.LayoutManager mLayoutManager;
	private RecyclerView mGroupsView;

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_groups, container,
				false);	    
	    // Without the key, getInt returns 0, so the first title is used.
	    int position = getArguments().getInt(EXTRA_ITEM_INDEX);
	    itemTitle = getResources().getStringArray(R.array.nav_items_title)[position];	    
	    mGroupsView = rootView.findViewById(R.id.admin_groups);
	    mNoActiveGroupView = rootView.findViewById(R.id.no_active_group);
	    
	    // Tells RecyclerView that its own size does not change with the adapter's contents.
	    mGroupsView.setHasFixedSize(true);
	    mContext = getActivity();
	    mLayoutManager = new LinearLayoutManager(getActivity());
	    mGroupsView.setLayoutManager(mLayoutManager);
	    mGroupsView.addItemDecoration(getItemDecoration());
	    
		// This is null when setGroups has not run yet, and setGroups attaches the adapter once it
		// is built.
		mGroupsView.setAdapter(mGroupAdapter);	
		// Only the empty case is handled here; with rows, or with no adapter yet, visibility stays
		// as the layout inflates it.
		if(mGroupAdapter != null && mGroupAdapter.getItemCount()==0){
			mGroupsView.setVisibility(View.GONE);
			mNoActiveGroupView.setVisibility(View.VISIBLE);
		}
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// itemTitle is set in onCreateView, which runs before this callback, so the title is ready
		// by now.
		getActivity().setTitle(itemTitle);
	}
	

	/**
	 * Holds mDataset and mActiveBids as parallel arrays, where the bid at index i belongs to the
	 * group at index i.
	 */
	public static class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
		private Group[] mDataset;
		private Bid[] mActiveBids;
		/**
		 * Kept as an Activity because the click handlers call startActivityForResult on it.
		 */
		private Activity mContext;
		private int mUserId;
			    // Provide a reference to the views for each data item
		public class ViewHolder extends RecyclerView.ViewHolder {
	    	public TextView mGroupTitle;
	    	public View mCardLayout;
	    	public TextView mNextLap;
	    	public TextView mPaymentStatus;	    	
	    	public TextView mTotalLaps;
	    	public TextView mTotalSubscriptions;	    	
	    	public TextView mPrize;
	    	public TextView mAmount;
	    	public TextView mTextDescription;
	    	public View mRootView;
	    	public Button mActionButton;
			public ViewHolder(View root,
					View card_layout, 
					TextView group_title,
	    			TextView next_lap, 
	    			TextView payment_status,
	    			TextView payment_wait_confirm,
	    			TextView total_laps,
	    			TextView total_subscriptions,
	    			TextView prize,
	    			TextView amount,
	    			TextView text_description,
	    			Button action_button) {
	    		 super(root);
	    		 mCardLayout = card_layout;
	    		 mGroupTitle = group_title; 
	    		 mNextLap = next_lap;
	    		 mPaymentStatus = payment_status;
	    		 mRootView = root;
	    		 mTotalLaps = total_laps;
	    		 mTotalSubscriptions = total_subscriptions;
	    		 mPrize = prize;
	    		 mAmount = amount;
	    		 mTextDescription = text_description;
	    		 mActionButton = action_button;
			}		    		    			    	
	    }

	    // Provide a suitable constructor (depends on the kind of dataset)
	    public GroupAdapter(final Activity context, int user_id, Group[] myDataset, Bid[] active_bids) {
	        mContext = context;
	        mDataset = myDataset;
	        mActiveBids = active_bids;
	        mUserId = user_id;
	    }

	    // Create new views (invoked by the layout manager)
		@Override
	    public ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                   int viewType) {
	        // create a new view
	        View root = LayoutInflater.from(parent.getContext())
	                               .inflate(R.layout.card_group, parent, false);
	        // Receives the alternating background on every bind.
	        View card_layout = root.findViewById(R.id.cardLayout);
	        
	        TextView groupTitle = root
                    .findViewById(R.id.group_title);
	        TextView nextLap = root
	                .findViewById(R.id.next_lap);	        
	        TextView paymentStatus = root
	                .findViewById(R.id.payment_status);
	        TextView paymentWaitConfirm = root
	                .findViewById(R.id.payment_wait_confirm);
	        TextView totalLaps = root
	                .findViewById(R.id.total_laps);
	        TextView totalSubscriptions = root
	                .findViewById(R.id.total_subscriptions);
	        TextView prize = root
	                .findViewById(R.id.prize);
	        TextView amount = root
	        		.findViewById(R.id.amount);
	        TextView text_description = root.findViewById(R.id.txtDescription);
	        Button action_button = root.findViewById(R.id.btnAction);
	        ViewHolder vh = new ViewHolder(root,card_layout,groupTitle,nextLap,paymentStatus, paymentWaitConfirm,totalLaps,totalSubscriptions,prize,amount, text_description, action_button); 
	        
	        return vh;
	    }

	    // Replace the contents of a view (invoked by the layout manager)
	    @Override
	    public void onBindViewHolder(ViewHolder holder, final int position) {
	        // Pattern gives a two-digit day, the short month name in the default locale and a
	        // four-digit year.
	        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
	        holder.mGroupTitle.setText(mDataset[position].mName);
	        // Only closed groups get click handlers and the action button. Open groups drop the
	        // handler a recycled card may hold and hide the button instead.
	        if(!mDataset[position].mIsOpen){
	        	// Shown again here because the open branch and the won and random-drawing cases
	        	// below hide it, and a recycled card may arrive hidden.
	        	holder.mActionButton.setVisibility(View.VISIBLE);
		        holder.mRootView.setOnClickListener(
		        		new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {					
								Intent intent = new Intent();
						    	intent.setClass(mContext,LapActivity.class);
						    	// position is fixed when the row is bound; after setGroups,
						    	// notifyDataSetChanged rebinds every row and replaces these
						    	// listeners.
						    	intent.putExtra("drawing_rule",mDataset[position].mDrawingRule);
						    	intent.putExtra("group_name",mDataset[position].mName);
						    	intent.putExtra("group_prize",mDataset[position].mPrize);
						    	intent.putExtra("lap_uid",mDataset[position].mNextLap.getUid());
						    	intent.putExtra("bid_data", mActiveBids[position]);
						    	mContext.startActivityForResult(intent,0);				
								
							}
						}
		        );
	        	// Sends the same extras as a card click, plus "tab" set to 1.
	        	holder.mActionButton.setOnClickListener(
	        			new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
						    	intent.setClass(mContext,LapActivity.class);
						    	intent.putExtra("drawing_rule",mDataset[position].mDrawingRule);
						    	intent.putExtra("group_name",mDataset[position].mName);
						    	intent.putExtra("group_prize",mDataset[position].mPrize);
						    	intent.putExtra("lap_uid",mDataset[position].mNextLap.getUid());
						    	intent.putExtra("bid_data", mActiveBids[position]);
						    	intent.putExtra("tab", 1);
						    	mContext.startActivityForResult(intent,0);
								
							}
						}
	        			);        			        	
	        }
	        else {
	        	holder.mRootView.setOnClickListener(null);
	        	holder.mActionButton.setVisibility(View.GONE);
	        }
	        // Set on every bind so a recycled card never keeps the wrong shade; for example,
	        // positions 0 and 2 get the alternate background and position 1 the plain one.
	        if(position % 2 == 0)
	        	holder.mCardLayout.setBackgroundResource(R.drawable.background_group_card_alt);
	        else
	        	holder.mCardLayout.setBackgroundResource(R.drawable.background_group_card);
	                
	        // Each label resource is a format string whose placeholder takes the value, and
	        // Iconify.addIcons then turns any icon tokens in the resulting text into icon glyphs.
	        holder.mNextLap.setText(String.format(mContext.getResources().getString(R.string.label_next_lap), sdf.format(mDataset[position].mNextLap.getDueDate())));
	        Iconify.addIcons(holder.mNextLap);
	        
	        
	        holder.mPaymentStatus.setText(String.format(mContext.getResources().getString(R.string.label_status), mDataset[position].mNextLap.getPaymentStatus()));
	        Iconify.addIcons(holder.mPaymentStatus);	        
	        
	        
	        holder.mTotalLaps.setText(String.format(mContext.getResources().getString(R.string.label_total_laps), mDataset[position].mTotalLaps));
	        Iconify.addIcons(holder.mTotalLaps);
	        
	        holder.mTotalSubscriptions.setText(String.format(mContext.getResources().getString(R.string.label_total_subscriptions), mDataset[position].mTotalSubscriptions));
	        Iconify.addIcons(holder.mTotalSubscriptions);
	        
	        
	        holder.mPrize.setText(String.format(mContext.getResources().getString(R.string.label_prize), mDataset[position].mPrize));
	        Iconify.addIcons(holder.mPrize);
	        
	        holder.mAmount.setText(String.format(mContext.getResources().getString(R.string.label_amount), mDataset[position].mAmount));
	        Iconify.addIcons(holder.mAmount);

	        // The first matching case wins: open group, all subscriptions won, drawing rule below
	        // 2, a bid placed, then no bid. For example, a closed group with drawing rule 2, 3
	        // subscriptions, 1 win and bid amount 0 falls through to "You haven't put any bid"
	        // with the label "Start Bidding".
	        if(mDataset[position].mIsOpen){
	        	holder.mTextDescription.setText("The group has not started yet, still waiting for more subscription");
	        }else if(mActiveBids[position].getSubscriptionCount() == mActiveBids[position].getWinCount()){
	        	holder.mTextDescription.setText("You have won the prize.");
	        	holder.mActionButton.setVisibility(View.GONE);
	        	
	        }else if(mDataset[position].mDrawingRule < 2){
	        	holder.mTextDescription.setText("Drawing is random.");
	        	holder.mActionButton.setVisibility(View.GONE);
	        }
	        else if(mActiveBids[position].getBidAmount() > 0){
	        	// An equal bid counts as higher; a bid of 100 against a maximum of 100 shows the
	        	// first text.
	        	if(mActiveBids[position].getBidAmount() >= mActiveBids[position].getMaxBidAmount()){
	        		holder.mTextDescription.setText("Your bid is higher than highest open bid.");
	        	}
	        	else{
	        		holder.mTextDescription.setText("Your bid is lower than highest open bid.");
	        	}
	        	// The button label is set only in the two bidding branches, because the other
	        	// branches hide the button.
	        	holder.mActionButton.setText("Update Bid");
	        }
	        else{
	        	holder.mTextDescription.setText("You haven't put any bid");
	        	holder.mActionButton.setText("Start Bidding");
	        	
	        }
	    }

	    // Return the size of your dataset (invoked by the layout manager)
	    @Override
	    public int getItemCount() {
	        // mDataset must be non-null; an empty array gives zero rows.
	        return mDataset.length;
	    }
	    
	    /**
	     * Replaces both arrays by reference and redraws every row; mUserId is stored along with
	     * them.
	     */
	    public void setGroups(int user_id, Group[] groups, Bid[] active_bids) {
			mDataset = groups;
			mUserId = user_id;
			mActiveBids = active_bids;
			notifyDataSetChanged();			
	    }
}


}
