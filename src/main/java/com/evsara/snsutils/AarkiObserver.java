/*
 * Keeps one shared instance that registers the app with Aarki and turns the placement's Aarki
 * balance into game coins. initAarkiObserver must run first, because aarkiCheck and buyItem read
 * the stored activity and placementId. aarkiCheck reads the balance. If it is zero, it may open
 * the offer screen. Otherwise, buyItem subtracts the whole balance and, once Aarki reports zero
 * left, passes the credits to the game data listener and shows an alert.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.aarki.AarkiUserBalance;

public class AarkiObserver  {

	/**
	 * Created lazily on first getAarkiObserver call, with no locking.
	 */
	private static AarkiObserver aarkiObserver = null;
	Activity  activity;
	String placementId;
	int credits = 0;	
	public static AarkiObserver getAarkiObserver()
	{
		 if (aarkiObserver == null)
			 aarkiObserver = new AarkiObserver();
		return aarkiObserver;
	}

	/**
	 * Stores the activity for dialogs and offer launches and the placement used by every balance
	 * call.
	 */
	public void initAarkiObserver(Activity activity, String placementId, String clientSecurityKey, String appId){
		this.activity = activity;
		this.placementId = placementId;	
		AarkiContact.registerApp(activity, clientSecurityKey, appId);
	}
	
	/**
	 * needLaunch only matters when the balance is zero: true opens the offer screen, false does
	 * nothing.
	 */
	public void aarkiCheck(final boolean needLaunch) {
			
		AarkiUserBalance.check(placementId,	new AarkiUserBalance.Listener() {
					
			@Override
			public void onFinished(AarkiUserBalance.Status status, Integer balance) {
				// Any status other than OK is ignored, so a failed check gives no feedback.
				if (status == AarkiUserBalance.Status.OK) {
					credits = balance;
					if (credits == 0) {
						if (needLaunch)
						     AarkiOfferActivity.launch(activity, placementId);
					} else {
						// For example, a balance of 30 leads to buyItem(30), which tries to spend
						// all 30.
						buyItem(credits);
					}
				}
			}
		});
	}
	
	public void showCancellableAlertBox(String title, String message){
		
		SNSDialogListener dialogCallback = new SNSDialogListener(){

			@Override
			public void onButtonClick(int buttonId) {
				// Nothing to do; the dialog just closes
			}
			
		};  
		String [] buttonTitles = {"OK"};
		SNSConfigManager.getConfigManager().showAlertDialog(title, message, buttonTitles, dialogCallback);

	}

	
	/*
	 * Function to give credits based on AARKI val
	 */
	public void buyItem(final int credits) {

		
	
		// Shown before the async call and dismissed at the end of its callback, whatever the
		// status.
		final ProgressDialog dialog = ProgressDialog.show(activity, null, "Updating inventory");

		
		// Adding the negated credits empties the balance: 30 plus -30 should leave 0.
		AarkiUserBalance.add(placementId, -credits, new AarkiUserBalance.Listener() {
		
			@Override
		public void onFinished(AarkiUserBalance.Status status, Integer balance) {
				
			if (status == AarkiUserBalance.Status.OK) {
				int coins = balance;
					
				 // Zero remaining means the deduction used up the balance, so the credits are
				 // granted; any other value is only shown as server info.
				 if (coins == 0) {
					 
					 // Guards against granting when buyItem was called with zero or negative
					 // credits.
					 if (credits > 0) {
						SNSGameDataListener dataListener = SNSConfigManager.getConfigManager().getGameDataListener(); 
						dataListener.onAddFreeCoins(credits);
		 			  }
					 SNSDialogListener dialogCallback = new SNSDialogListener(){

						@Override
						public void onButtonClick(int buttonId) {
							// Nothing to do; the dialog just closes
						}
						
					};  
					
					
					String [] buttonTitles = {"OK"};

					String message = String.format("You have just get %s coins!",credits);
					SNSConfigManager.getConfigManager().showAlertDialog("Congratulation", message, buttonTitles, dialogCallback);
				} else {
					String message = String.format("server info %s",coins);
					showCancellableAlertBox("System Info", message);
				}
			
						
			} else if (status == AarkiUserBalance.Status.InsufficientFunds) {
				showCancellableAlertBox("System Info", "Please check net");
			}
			// Dismissal goes through runOnUiThread, so it lands on the UI thread whichever thread
			// delivers the callback.
			activity.runOnUiThread(new Runnable() {

			public void run() {

				// Dismiss the progress dialog on the UI thread
				dialog.dismiss();
		 		}
			});
			}
		});
	}


}
