/*
 * Holds one bid entry read from server JSON, exposes it through plain getters and setters, and
 * writes part of it back as JSON text through toString; it is Serializable with a fixed version id
 * of 1.
 */
package com.calretor.arisankita;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Bid implements Serializable
{
	private static final long serialVersionUID = 1L;
	private double BidAmount;
	private double MaxBidAmount;
	private int LapId;
	private int BillStatus;
	private int SubscriptionCount;
	private int WinCount;
	
	/**
	 * These three fields have package access, unlike the private ones above, so classes in this
	 * package can reach them without the getters.
	 */
	boolean IsOpen;
	int TotalHigher;
	int TotalBidders;
	
	public void setLapId(int lap_id)
	{
		LapId = lap_id;
	}
	
	public boolean getIsOpen()
	{
		return IsOpen;
	}
	
	public void setIsOpen(boolean is_open)
	{
		IsOpen = is_open;
	}
	
	public int getTotalHigher()
	{
		return TotalHigher;
	}
	
	public void setTotalHigher(int total_higher)
	{
		TotalHigher = total_higher;
	}
	
	public int getTotalBidders()
	{
		return TotalBidders;
	}
	
	public void setTotalBidders(int total_bidders)
	{
		TotalBidders = total_bidders;
	}
	
	public int getLapId()
	{
		return LapId;
	}
	
	public void setBidAmount(double bid_amount)
	{
		BidAmount = bid_amount;
	}
	
	public double getBidAmount()
	{
		return BidAmount;
	}
	
	public void setMaxBidAmount(double max_bid_amount)
	{
		MaxBidAmount = max_bid_amount;
	}
	
	public double getMaxBidAmount()
	{
		return MaxBidAmount;
	}
	
	public void setBillStatus(int bill_status)
	{
		BillStatus = bill_status;
	}
	
	public int getBillStatus()
	{
		return BillStatus;
	}
	
	public void setSubscriptionCount(int subscriptionCount)
	{
		SubscriptionCount = subscriptionCount;
	}
	
	public int getSubscriptionCount()
	{
		return SubscriptionCount;
	}
	
	public void setWinCount(int win_count)
	{
		WinCount = win_count;
	}
	
	public int getWinCount()
	{
		return WinCount;
	}
	
	public void setAttrsFromJSONObject(JSONObject json) throws JSONException
	{
		// A JSON null or absent bid_amount gives 0 instead of an exception; max_bid below is
		// handled the same way.
		BidAmount = !json.isNull("bid_amount")?
				json.getDouble("bid_amount") : 0;
		TotalBidders = json.getInt("total_bidders");
		TotalHigher = json.getInt("total_higher");
		IsOpen = json.getBoolean("is_open");
		// A missing id gives -1 as the lap id, while every other int key here, and is_open, must
		// be present or a JSONException is thrown.
		LapId = json.has("id")?
				json.getInt("id") : -1;
		SubscriptionCount = json.getInt("subscription_count");
		WinCount = json.getInt("win_count");
		BillStatus = json.getInt("bill_status");
		MaxBidAmount = !json.isNull("max_bid")?
				json.getDouble("max_bid") : 0;
		
	}
	
	/**
	 * Only amounts, counts and bill status are written; is_open and the lap id are left out. A
	 * JSONException from put, which org.json raises for non-finite doubles, is swallowed and the
	 * text of whatever was put so far is returned.
	 */
	public String toString()
	{
		JSONObject json = new JSONObject();
		try 
		{
			json.put("bid_amount", BidAmount);
			json.put("max_bid", MaxBidAmount);
			json.put("total_higher", TotalHigher);
			json.put("total_bidders", TotalBidders);
			json.put("win_count", WinCount);
			json.put("subscription_count", SubscriptionCount);
			json.put("bill_status", BillStatus);
		}
		catch (JSONException e) { }
		return json.toString();
	} 
	
}
