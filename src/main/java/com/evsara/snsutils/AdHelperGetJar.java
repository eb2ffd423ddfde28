/*
 * Wraps a GetJar purchase of one consumable coin product behind a lazily created shared instance.
 * init builds the GetJar context and the product from the static product fields. buy then asks
 * GetJar to ensure a user account. When a user is picked, the auth listener requests a recommended
 * price and opens the purchase page. The price listener later replaces the product with one
 * carrying the recommended price and hands it to showConsumableDialog on the UI thread.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.getjar.sdk.ConsumableProduct;
import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.getjar.sdk.Localization;
import com.getjar.sdk.Pricing;
import com.getjar.sdk.Product;
import com.getjar.sdk.RecommendedPrices;
import com.getjar.sdk.User;
import com.getjar.sdk.UserAuth;
import com.getjar.sdk.listener.EnsureUserAuthListener;
import com.getjar.sdk.listener.RecommendedPricesListener;

import java.util.ArrayList;

public class AdHelperGetJar {

	public static final String TAG = "Consumables Sample";

	/**
	 * These fields are static and not final, so changing them before init changes the product that
	 * init builds.
	 */
	public static String CONSUMABLE_PRODUCT_ID = "50_COINS";
	public static String CONSUMABLE_PRODUCT_NAME = "50 Coins";
	public static String CONSUMABLE_PRODUCT_DESCRIPTION = "50 Coins to play the slots";
	public static int CONSUMABLE_PRODUCT_PRICE = 50;

	public static String CONSUMABLE_PRODUCT_GOOGLE_PRICE = "$0.99";

	/**
	 * Created by getAdHelperGetJar with the no-argument constructor, so its context stays null
	 * until init runs.
	 */
	private static AdHelperGetJar consumableHelper = null;

	private GetJarContext getJarContext;
	private Activity activityContext;
	
	private ConsumableProduct consumableProduct;
	
	public AdHelperGetJar()
	{
	}
	
	public AdHelperGetJar(GetJarContext getJarContext, Activity activityContext)
	{
		this.getJarContext = getJarContext;
		this.activityContext = activityContext;
	}
	
	public static AdHelperGetJar getAdHelperGetJar()
	{
		if (consumableHelper == null)
			consumableHelper = new AdHelperGetJar();
		return consumableHelper;
	}
	
	public void init(String appToken, String encryptionKey, Activity activityContext) {
		this.activityContext = activityContext;
		
		try {
			// If creation fails, the error is only logged, getJarContext keeps its previous value
			// (null on a first call), and the product below is still built.
			getJarContext = GetJarManager.createContext(appToken, encryptionKey, activityContext, new RewardsReceiver(activityContext));
		} catch (Exception e) {
			Log.e(TAG, "Error creating Getjar Context");
		}
		
		consumableProduct = new ConsumableProduct (
				CONSUMABLE_PRODUCT_ID,
				CONSUMABLE_PRODUCT_NAME,
				CONSUMABLE_PRODUCT_DESCRIPTION,
				CONSUMABLE_PRODUCT_PRICE);
	}
	
	
	/**
	 * Opens the purchase page with the current product directly, without the user check that buy
	 * performs.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			GetJarPage consumablePage = new GetJarPage(getJarContext);
			consumablePage.setProduct(consumableProduct);
			consumablePage.showPage();
		}
	};
	
	/**
	 * Holds exactly one Pricing, which the price listener reads back with get(0).
	 */
	private ArrayList<Pricing> consumablePricingList = new ArrayList<Pricing>(1);
	
	private EnsureUserAuthListener consumableUserAuthListener = new EnsureUserAuthListener() {
		
		@Override
		public void userAuthCompleted(User getJarUser) {
			
			if (getJarUser != null)
			{
				Log.i(TAG, "consumableUserAuthListener");
				
				Localization localization = new Localization(getJarContext);

				
				// The check stops repeated buy calls from adding another Pricing to the list each
				// time.
				if (consumablePricingList.isEmpty())
				{
					// The pricing uses the product amount, for example 50 for the default product.
					consumablePricingList.add(new Pricing((int) consumableProduct.getAmount()));					
				}
				// The request is asynchronous, so the page below opens with the current price and
				// the recommended price only affects the product afterwards.
				localization.getRecommendedPricesAsync(consumablePricingList, consumableRecommendedPricesListener);
				
				GetJarPage consumablePage = new GetJarPage(getJarContext);
				consumablePage.setProduct(consumableProduct);
				consumablePage.showPage();				
			}
			else {
				// A null user means no account was picked, so only a toast is shown and no page
				// opens.
				Log.w(TAG, "User not picked");
				activityContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(activityContext, "Please pick a user account to continue.", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		}
	};
	
	private RecommendedPricesListener consumableRecommendedPricesListener = new RecommendedPricesListener() {
		
		@Override
		public void recommendedPricesEvent(RecommendedPrices recommendedPrices) {
			
			Log.i(TAG, "consumableRecommendedPricesListener: prices:" + recommendedPrices.getRecommendedPrice(consumablePricingList.get(0)));

			// A new product is built with the same id, name and description and the recommended
			// price, and it replaces the field, so later pages and buy calls use that price.
			consumableProduct = new ConsumableProduct(
					consumableProduct.getProductId(),
					consumableProduct.getProductName(),
					consumableProduct.getProductDescription(),
					recommendedPrices.getRecommendedPrice(consumablePricingList.get(0)).intValue());
			
			// The dialog call is posted to the UI thread because this listener may run on another
			// thread.
			activityContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showConsumableDialog(consumableProduct);
				}
			});
		}
	};
	
	
	public void buy() {
		// The product only exists after init, so calling buy first throws here.
		if (consumableProduct == null)
			throw new IllegalArgumentException("consumableProduct cannot be null");

		UserAuth userAuth = new UserAuth(getJarContext);
		// The listener at the top of the class continues the flow once GetJar reports a user or
		// null.
		userAuth.ensureUserAsync("Pick an account for your purchase", consumableUserAuthListener);
	}

	private void showConsumableDialog(Product product)
	{
	}
	
}
