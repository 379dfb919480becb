/*
 * Shows a feed of HTML text items with their dates, and a progress indicator until the first data
 * arrives. setFeeds may run before or after onCreateView, and whichever runs second attaches the
 * FeedAdapter to the RecyclerView. The adapter parses each item's HTML and replaces every link
 * with its own click handler: lap links open LapActivity with the lap uid, circle uid links switch
 * MainActivity to menu 1, and any other link is opened with ACTION_VIEW.
 */
package com.calretor.arisankita.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.arisankita.DividerDecoration;
import com.calretor.arisankita.Feed;
import com.calretor.arisankita.IArisanFragment;
import com.calretor.arisankita.LapActivity;
import com.calretor.arisankita.MainActivity;
import com.calretor.arisankita.R;
import com.calretor.arisankita.Utils;
import com.loopj.android.http.AsyncHttpClient;

import java.text.SimpleDateFormat;

public class FragmentHome extends Fragment implements IArisanFragment {
	public static final String EXTRA_ITEM_INDEX = "EXTRA_ITEM_INDEX";
	/**
	 * Static so that the static FeedAdapter can use it for logging.
	 */
	private static String TAG = "FragmentHome";
	AsyncHttpClient client = new AsyncHttpClient();
	private String itemTitle;
	private ProgressBar mProgressView;
	protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerDecoration(getActivity() );
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container,
				false);
	    // Without the key, getInt returns 0 and the first title is used.
	    int position = getArguments().getInt(EXTRA_ITEM_INDEX);
	    itemTitle = getResources().getStringArray(R.array.nav_items_title)[position];
	    mFeedView = rootView.findViewById(R.id.feeds);
	    mFeedView.setHasFixedSize(true);
	    mLayoutManager = new LinearLayoutManager(getActivity());
	    mFeedView.setLayoutManager(mLayoutManager);
	    mFeedView.addItemDecoration(getItemDecoration());
		// This is null until setFeeds runs, and setFeeds attaches the adapter once it is built.
		mFeedView.setAdapter(mFeedAdapter);
		mProgressView = rootView.findViewById(R.id.update_progress);
		// Shows progress only while no data has arrived; setFeeds hides it.
		if(mFeedAdapter == null){
			Utils.showProgress(getActivity(), mProgressView, mFeedView,true);
		}
		return rootView;
	}

	@Override
	public void showProgress(boolean is_show) {
		Utils.showProgress(getActivity(), mProgressView, mFeedView,is_show);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(itemTitle);
	}
	private RecyclerView.LayoutManager mLayoutManager;
	private FeedAdapter mFeedAdapter;
	private RecyclerView mFeedView;
	
	/**
	 * Progress is hidden first, then the adapter is built once or given the new array.
	 */
	public void setFeeds(Activity context, Feed[] feeds) {
		showProgress(false);
		if(mFeedAdapter == null){
			mFeedAdapter = new FeedAdapter(context,feeds);
			if(mFeedView!=null){
				mFeedView.setAdapter(mFeedAdapter);
			}
		}
		else
			mFeedAdapter.setFeeds(feeds);
	}
	
	public static class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
		private Feed[] mDataset;
		private Activity mContext;
		
		
	    /**
	     * Swaps the array by reference and redraws every row.
	     */
	    public void setFeeds(Feed[] feeds) {
	    	mDataset = feeds;
	    	notifyDataSetChanged();
		}
	    public static class ViewHolder extends RecyclerView.ViewHolder {
	    	public TextView mTextView;
	    	public TextView mDateView;
	    	public View mRootView;
			public ViewHolder(View root,TextView text_view, TextView date_view) {
				super(root);
	            mTextView = text_view;
	            mDateView = date_view;
	            mRootView = root;
			}		    		    			    	
	    }

	    // Provide a suitable constructor (depends on the kind of dataset)
	    public FeedAdapter(Activity context,Feed[] myDataset) {
	    	mContext = context;
	        mDataset = myDataset;
	    }

	    // Create new views (invoked by the layout manager)
	    @Override
	    public ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                   int viewType) {
	        // create a new view
	        View root = LayoutInflater.from(parent.getContext())
	                               .inflate(R.layout.my_text_view, parent, false);
	        TextView text_view = root
	                .findViewById(R.id.text);
	        TextView date_view = root
	                .findViewById(R.id.date);
	            	        

	        
	        ViewHolder vh = new ViewHolder(root,text_view,date_view); 
	        return vh;
	    }

	    // Replace the contents of a view (invoked by the layout manager)
	    @Override
	    public void onBindViewHolder(ViewHolder holder, final int position) {
	        // - get element from your dataset at this position
	        // - replace the contents of the view with that element
	        Log.d(TAG,"onBindViewHolder()");
	        Log.d(TAG,"text=" +mDataset[position].mText);
	    
	        // Html.fromHtml turns each anchor into a URLSpan over the anchor text.
	        CharSequence sequence = Html.fromHtml(mDataset[position].mText);
	        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	        URLSpan[] underlines=  strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	        Log.d(TAG,"string length=" +sequence.length() + "number of spans="+underlines.length);
	        for(URLSpan span: underlines){ 
	            // Range and flags are read before the span is removed, so the replacement covers
	            // the same text with the same flags.
	            int start = strBuilder.getSpanStart(span); 
	            int end = strBuilder.getSpanEnd(span);
	            int flags= strBuilder.getSpanFlags(span); 	            
	            // Each span carries its own href, however the anchor quotes it.
	            final String link = span.getURL();
	            ClickableSpan myActivityLauncher = new ClickableSpan()    {   
	                public void onClick(View view) {
	                	Log.e(TAG,"on click");
	                	if(link.matches("(http://.+)?/circles/lap/(.+)/")){	                    		
		                	String uid = link.replaceFirst("(http://.+)?/circles/lap/(.+)/", "$2");
			            	Intent intent = new Intent();
					    	intent.setClass(mContext,LapActivity.class);
					    	intent.putExtra("lap_uid",uid);
					    	mContext.startActivityForResult(intent,0);
	                	}	
	                	else if(link.matches("(http://.+)?/circles/uid/(.+)/")){	                    		
		                	((MainActivity)mContext).setCurrentMenu(1);
	                	}
	                	else{	                    		
			            	// Any link matching neither pattern is handed to the system to view.
			            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));	           
			            	mContext.startActivity(intent);
			            	
	                	}
	                }
	            };
	            strBuilder.setSpan(myActivityLauncher, start, end, flags);
	            // With the original URLSpan removed, only the handler above reacts to a tap on
	            // that text.
	            strBuilder.removeSpan(span); 
	            Log.d(TAG, "link found ="+link);
	        }
	        holder.mTextView.setText(strBuilder);
	        holder.mTextView.setLinksClickable(true);
	        // LinkMovementMethod is what passes taps on to the ClickableSpan handlers.
	        holder.mTextView.setMovementMethod(LinkMovementMethod.getInstance());
	        // With a null date, the date view is cleared.
	        if(mDataset[position].mDate != null){
		        // Same day, short month and four-digit year pattern as the groups list.
		        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		        holder.mDateView.setText(df.format(mDataset[position].mDate));
	        }
	        else
		        holder.mDateView.setText("");
	    }

	    // Return the size of your dataset (invoked by the layout manager)
	    @Override
	    public int getItemCount() {
	        // mDataset must be non-null; an empty array gives zero rows.
	        return mDataset.length;
	    }
}


}
