/*
 * Sends a purchase to the game server for verification and reports verified purchases onward.
 * start builds the form parameters from the config manager, posts them with this object as the
 * response handler, and keeps them in reqParams. The results arrive through the onSuccess,
 * onFailure and header callbacks of AsyncHttpResponseHandler. A parsed reply goes to the listener
 * as onVerifySuccess with a validity flag, while an unparseable reply or a failed request goes to
 * onVerifyFailed. Only a valid verification triggers reportToStatPayment, which reuses the saved
 * parameters, so start must run before any response arrives.
 */
package com.evsara.snsutils;

import com.growmobile.GrowMobileSDK;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSPaymentSendRequest extends AsyncHttpResponseHandler{	
	/**
	 * Set by onReceiveHeaders from the Sg-Hash-Info response header.
	 */
	String respHash = null;
	private final String apiFile = "paySendAndroid.php";
	private SNSPaymentSendListener listener = null;
	private String transactionInfo = null;
	private RequestParams reqParams = null;
	private int m_price = 0;//price in cent
	
	public SNSPaymentSendRequest() {
	}
	
	public SNSPaymentSendRequest(SNSPaymentSendListener listener, String transaction) {
		this.listener = listener;
		transactionInfo = transaction;		
	}
	
	public void start(String iapID, String tid, int price) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();	
		int level = mgr.getGameDataListener().getGameResource(4);
		String userID = mgr.getCurrentUserID();
		String clientVer = mgr.getPackageVersion();		
		String debug = "0";
		if (SNSConfigManager.DEBUG_MODE) debug = "1";
		final String country = SNSMiscUtil.getDeviceCountry();
		final String subID = mgr.getSubAppID();

		final String server = mgr.getGameServerURL();
		final String urlpath = server+apiFile;
		// The price arrives in whole units and becomes cents ending in 99: a price of 5 gives
		// 5*100-1 = 499, which the stat report later turns back into 4.99.
		m_price = 100 * price - 1;
		RequestParams params = new RequestParams();
		params.put("iapID", iapID);
		params.put("tid", tid);
		params.put("priceUnit", "1");
		params.put("price", String.valueOf(100*price-1));
		params.put("userID", userID);
		params.put("ver", clientVer);
		params.put("debug", debug);
		params.put("level", String.valueOf(level));
		params.put("country", country);
		params.put("subID", subID);		
		// The order receipt goes under amazonOrder when PLATFORM_CURRENT is 1 and under
		// googleOrder otherwise.
		params.put(SNSConfigManager.PLATFORM_CURRENT==1? "amazonOrder" : "googleOrder", transactionInfo);
		// Kept so that reportToStatPayment can resend the same fields without rebuilding them.
		reqParams = params;
		mgr.logErrorInfo("request url:"+urlpath);
		mgr.logErrorInfo(params.toString());
		SNSHttpHelper.post(urlpath, params, this, 30);	
	}

	private void loadFailed() {
		if (listener != null) {
			listener.onVerifyFailed(transactionInfo);
		}
	}	
	
	private void loadSuccess(boolean isValid, JSONObject resp) {
		if (listener != null)
			listener.onVerifySuccess(isValid, transactionInfo);
		if (isValid) reportToStatPayment();
	}
		
	@Override
    public void onSuccess(String content) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
		try {
			JSONObject resp = new JSONObject(content);
			// optInt yields 0 when success is missing or is not a number, so such a reply counts
			// as an invalid purchase rather than a failed request.
			int srsSuccess = resp.optInt("success");
			if (srsSuccess == 0) {
				mgr.logErrorInfo("invalid response of paySendAndroid.php: \n"+content);
				this.loadSuccess(false, resp);
			} 
			else {
				mgr.logErrorInfo("request paySendAndroid.php ok: \n"+content);
				this.loadSuccess(true, resp);
			}
		} catch (Exception e) {
			mgr.logErrorInfo("failed to parse response of paySendAndroid.php: \n"+content);
			mgr.logException(e);	
			this.loadFailed();
		}	
	}	
	
	@Override
    public void onFailure(Throwable e, String errorResponse) {
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request paySendAndroid.php: " + errorResponse);
		this.loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header headers[]) {
        // Names are matched exactly, case included, and if several headers match, the last one
        // wins.
        for(int i=0; i<headers.length; i++){
            Header h = headers[i];
            if (h.getName().compareTo("Sg-Hash-Info") == 0) {
            	respHash = h.getValue();
            }
        }
	}

	private void reportToStatPayment() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();	
		// GrowMobile gets the price in dollars, so 499 cents is reported as 4.99.
		if (mgr.isGrowMobileEnabled()) {
			float price = ((float)m_price)/100;
			GrowMobileSDK.reportInAppPurchase("USD", price);
		}		
		
		String urlpath = mgr.getConfigValue("kTopStatLinkPayment");
		String appID = mgr.getKTopStatAppID();
		// The report is skipped unless the link has at least 10 characters and an app ID is set.
		if (urlpath == null || urlpath.length() < 10 || appID==null || appID.length()==0) {
			mgr.logErrorInfo("reportToStatPayment invalid link: "+urlpath+" appID:"+appID);
			return;
		}
		// This changes the saved parameters in place, adding appID and dropping googleOrder before
		// they go to the stat link.
		reqParams.put("appID", appID);
		reqParams.remove("googleOrder");
		
		// The stat reply is only logged, and nothing from it reaches the listener.
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(String content) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:"+content);
		    }
		    
			@Override
		    public void onFailure(Throwable e, String errorResponse) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:"+errorResponse);
			}			
			
			@Override
			public void onReceiveHeaders(Header headers[]) {
				
			}
		};
		SNSHttpHelper.post(urlpath, reqParams, handler, 15);
	}	
}
