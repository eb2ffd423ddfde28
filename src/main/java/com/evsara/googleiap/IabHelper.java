/*
 * Wraps InAppBillingService calls for setup, inventory queries, purchases and consumption, and
 * reports each outcome as an IabResult in which 0 means success. startSetup answers on the calling
 * thread. queryInventoryAsync and consumeAsync do their work on a new thread and call their
 * listener through the main looper, clearing asyncInProgress there. A successful inventory query
 * stores the Inventory that getSkuDetails and consumeAsync later read. launchPurchaseFlow keeps a
 * request code and a listener, and the activity's onActivityResult must pass the result on to
 * handleActivityResult to finish the purchase.
 */
package com.evsara.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult r);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult r, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult r, Purchase p);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase p, IabResult r);
	}

	/**
	 * Every billing call is keyed by this package name.
	 */
	private final String packageName;
	private boolean debug = false;
	private boolean setupSuccess = false;
	/**
	 * These two are written by worker threads or main-looper posts and read by callers on other
	 * threads, hence volatile.
	 */
	private volatile boolean asyncInProgress = false;
	private volatile Inventory inventory = null;
	/**
	 * requestCode and purchaseListener describe the single pending purchase, and a second
	 * launchPurchaseFlow call replaces them.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		packageName = ctx.getPackageName();
	}

	private void log(String msg) {
		if (debug) {
			Log.d("IabHelper", msg);
		}
	}

	/**
	 * A new Handler on the main looper makes the Runnable run on the UI thread, whichever thread
	 * posts it.
	 */
	private static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	public void startSetup(OnIabSetupFinishedListener l) {
		int response = InAppBillingService.isBillingSupported(packageName);
		// Only response 0 counts as supported, and any other value leaves setupSuccess false.
		setupSuccess = response == 0;
		log("Setup response: " + response);
		if (l != null) {
			l.onIabSetupFinished(new IabResult(response, setupSuccess ? "Setup successful." : "Billing unavailable."));
		}
	}

	public boolean isSetupSuccess() {
		return setupSuccess;
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener l) {
		// Set before the thread starts, so isAsyncInProgress is already true when this method
		// returns; it is cleared only inside the main-thread post.
		asyncInProgress = true;
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result = new IabResult(0, "Inventory refresh successful.");
			try {
				Bundle b = InAppBillingService.getPurchases(packageName);
				// A Bundle without RESPONSE_CODE reads as 0 and is treated as success.
				int response = b.getInt("RESPONSE_CODE", 0);
				if (response != 0) {
					result = new IabResult(response, "Error refreshing inventory.");
				} else {
					List<String> list = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					if (list != null) {
						for (String json : list) {
							inv.addPurchase(new Purchase(json));
						}
					}
					// SKU details are fetched only when asked for, and only after the purchases
					// loaded without error.
					if (querySkuDetails && moreSkus != null) {
						b = InAppBillingService.getSkuDetails(packageName, moreSkus);
						response = b.getInt("RESPONSE_CODE", 0);
						if (response != 0) {
							result = new IabResult(response, "Error refreshing inventory.");
						} else {
							list = b.getStringArrayList("DETAILS_LIST");
							if (list != null) {
								for (String json : list) {
									inv.addSkuDetails(new SkuDetails(json));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception, such as malformed purchase JSON, replaces the result with -1002
				// "Error parsing inventory.".
				result = new IabResult(-1002, "Error parsing inventory.");
			}
			// A failed query keeps the previously stored inventory, but the listener still
			// receives the partly filled inv.
			if (result.isSuccess()) {
				inventory = inv;
			}
			// Copied to an effectively final local so the lambda can capture it.
			IabResult r = result;
			log("Query inventory: " + r);
			runOnMain(() -> {
				asyncInProgress = false;
				if (l != null) {
					l.onQueryInventoryFinished(r, inv);
				}
			});
		}).start();
	}

	public SkuDetails getSkuDetails(String sku) {
		Inventory inv = inventory;
		return inv == null ? null : inv.getSkuDetails(sku);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener l) {
		this.requestCode = requestCode;
		purchaseListener = l;
		log("Launching purchase flow for " + sku);
		// The buy intent starts from the main looper, and its answer must come back through
		// handleActivityResult with this same request code.
		runOnMain(() -> act.startActivityForResult(InAppBillingService.getBuyIntent(packageName, sku), requestCode));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener l = purchaseListener;
		// Returns false for another request code or when no purchase is pending, so the caller can
		// route the result elsewhere.
		if (requestCode != this.requestCode || l == null) {
			return false;
		}
		// Cleared before the callback runs, so a repeated result with the same code returns false.
		purchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(-1002, "Null data in IAB result");
		} else {
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			// For example, RESULT_OK with RESPONSE_CODE 0 parses INAPP_PURCHASE_DATA; RESULT_OK
			// with response 7 gives IabResult(7, "Problem purchasing item."); RESULT_CANCELED
			// gives -1005 whatever the response is.
			if (resultCode == Activity.RESULT_OK && response == 0) {
				purchase = Purchase.importFromString(data.getStringExtra("INAPP_PURCHASE_DATA"));
				result = purchase == null ? new IabResult(-1002, "Failed to parse purchase data.") : new IabResult(0, "Success");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(-1005, "User canceled");
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else {
				result = new IabResult(-1006, "Unknown purchase response.");
			}
		}
		log("Purchase result: " + result);
		l.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase p, OnConsumeFinishedListener l) {
		asyncInProgress = true;
		new Thread(() -> {
			int response = InAppBillingService.consumePurchase(packageName, p.getToken());
			IabResult result = new IabResult(response, response == 0 ? "Successful consume of sku " + p.getSku() : "Error consuming sku " + p.getSku());
			Inventory inv = inventory;
			// A successful consume removes the sku from the stored inventory so getAllPurchases no
			// longer lists it, and a failed one leaves it there.
			if (response == 0 && inv != null) {
				inv.erasePurchase(p.getSku());
			}
			log("Consume: " + result);
			runOnMain(() -> {
				asyncInProgress = false;
				if (l != null) {
					l.onConsumeFinished(p, result);
				}
			});
		}).start();
	}

	/**
	 * Only the pending purchase listener is dropped, so later activity results return false.
	 */
	public void dispose() {
		purchaseListener = null;
	}
}
