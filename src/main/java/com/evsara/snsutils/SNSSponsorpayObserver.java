/*
 * Wraps the SponsorPay SDK to start a session and collect offer-wall rewards for the game. A
 * single lazily created instance holds the Activity passed to startSponsorPay, and
 * onRequestFreeCoins uses it afterwards, so startSponsorPay must be called first.
 * onRequestFreeCoins asks the currency server for the coin delta: a positive delta is credited
 * through the game data listener and announced in a dialog, while a zero delta opens the offer
 * wall when loadflag is set. Errors are shown to the user only when loadflag is true.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.utils.SponsorPayLogger;

public class SNSSponsorpayObserver {

	 /**
	  * Created on the first call to getSNSSponsorpayObserver and reused afterwards.
	  */
	 private static SNSSponsorpayObserver sponsorpayObserver;
	 /**
	  * Set by startSponsorPay; used for the coin request, the offer-wall intent and log tags, and
	  * null until that call.
	  */
	 Activity context;
	
	
	/**
	 * The same currency name is used for the coin request, for the offer wall and in the reward
	 * message.
	 */
	String mCurrencyName   = "coins";
	
	 public static SNSSponsorpayObserver getSNSSponsorpayObserver()
	 {
		 if(sponsorpayObserver == null)
		 {
			 sponsorpayObserver = new SNSSponsorpayObserver();
		 }
		 return sponsorpayObserver;
	 }
	 
	 public void startSponsorPay(Activity con,String appId,String userId,String securityToken)
	 {
		 context = con;
		 // Runtime exceptions from starting the SDK are logged at debug level under the package
		 // name and not rethrown.
		 try {
			 
		        SponsorPay.start(appId, userId, securityToken, context);

		    } catch (RuntimeException e) {
		        SponsorPayLogger.d(context.getPackageName(), e.getLocalizedMessage());
		    }
	 }
	 
	 /**
	  * Shows a one-button OK dialog whose click handler does nothing.
	  */
	 public void showCancellableAlertBox(String title,String msg)
	 {
			SNSDialogListener handle = new SNSDialogListener(){

				@Override
				public void onButtonClick(int buttonIndex) {
					//Do Nothing!
				}};
			final SNSConfigManager manager = SNSConfigManager.getConfigManager();
			manager.showAlertDialog(title, msg, new String[]{"OK"}, handle);

	 }
	 
	 /**
	  * loadflag marks a user-visible request: when it is false, a zero delta does nothing and
	  * errors are not shown.
	  */
	 public void onRequestFreeCoins(final boolean loadflag)
	 {
	        // Declare a SPCurrencyServerListener to interact with the SponsorPay servlet API
	        // and request a new transaction
	        try
	        {
	        	SPCurrencyServerListener requestListener = new SPCurrencyServerListener() 
	        	{
	        	
		            /**
		             * Called when the SponsorPay servlet API has been queried successfully
		             * for new currency.
		             */
		            public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse deltaOfCoinsResponse) {
		            	// The delta is cast to int; a negative delta matches neither branch below
		            	// and is ignored.
		            	int coins = (int) deltaOfCoinsResponse.getDeltaOfCoins();
		        		if(coins == 0)
		            	{
		            		// With no new coins and loadflag set, the user is sent to the offer
		            		// wall instead.
		            		if(loadflag)
		            		{
		            			//如果无
		            			boolean mShouldStayOpen = true;  
			            		try
			            	    {

			            	        Intent intentForOfferWallActivity =
			            	            SponsorPayPublisher.getIntentForOfferWallActivity(context, mShouldStayOpen, mCurrencyName, null);

			            	        // Started with request code 255, so the result comes back to
			            	        // the Activity's onActivityResult with that code.
			            	        context.startActivityForResult(intentForOfferWallActivity, 255);
			            	    }
			            	    // check for any generic exceptions
			            	    catch (RuntimeException ex)
			            	    {
			            	        showCancellableAlertBox("Exception from SDK", ex.getMessage());
			            	        SponsorPayLogger.e(context.getPackageName(), "SponsorPay SDK Exception: ", ex);
			            	    }
		            		}
		            		
		            	}
		            	else if(coins > 0)
		            	{
		            		// Coins are credited to the game before the message is shown; e.g. a
		            		// delta of 5 yields "You have just get 5 coins!".
		            		SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
		            		data.onAddFreeCoins(coins);
		            		SNSDialogListener handle = new SNSDialogListener(){

		        				@Override
		        				public void onButtonClick(int buttonIndex) {
		        					//Do Nothing!
		        				}};
		        			final SNSConfigManager manager = SNSConfigManager.getConfigManager();
		        			manager.showAlertDialog("Congratulation", String.format("You have just get %s %s!",coins,mCurrencyName), new String[]{"OK"}, handle);

		            	}
		            }
		            /**
		             * Called when an error has occurred in the SponsorPay servlet API.
		             */
		            public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
		                // Inform the user of any errors if necessary
		            	if(loadflag)
	            		{
		                // The server error details are not shown; the user sees only a fixed
		                // message.
		                showCancellableAlertBox("System Message", "CurrencyServerError");
	            		}
		            }
	        	};
	            // Request new coins from SponsorPay for the configured currency name
	            SponsorPayPublisher.requestNewCoins(context, requestListener, mCurrencyName);
	        }
	        catch (RuntimeException ex)
	        {
	        	// When loadflag is false the exception is neither shown nor logged.
	        	if(loadflag)
        		{
	            showCancellableAlertBox("Exception from SDK", ex.getMessage());
	            SponsorPayLogger.e(context.getPackageName(), "SponsorPay SDK Exception: ", ex);
        		}
	        }
	 }

}
