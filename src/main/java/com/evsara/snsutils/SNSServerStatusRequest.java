/*
 * Posts device, user and version details with a hash-based signature to the game server's
 * getStatus3.php, checks the reply against a hash sent in a response header, stores the JSON reply
 * as remote config and then forwards it to a stats login endpoint. start builds the parameters and
 * posts with this object as the handler. onReceiveHeaders has to run before onSuccess so that
 * respHash holds the header value when the body is checked. Each failure path in the callbacks
 * goes through loadFailed, so the server helper is told that loading ended whatever the outcome.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSServerStatusRequest extends  AsyncHttpResponseHandler{

	/**
	 * Appended as the fifth part of the signed string in reportToStatLogin only; start signs
	 * without it.
	 */
	public static final String kStatusCheckSecret = "YOUR_STATUS_CHECK_SECRET";

	/**
	 * Null until onReceiveHeaders sees the Sg-Hash-Info header; if no such header arrives,
	 * onSuccess treats the reply as invalid.
	 */
	String respHash = null;
	/**
	 * Keeps the parameters of the most recent start call.
	 */
	RequestParams reqParams = null;
	
	public void start()
	{
		SNSConfigManager manager = SNSConfigManager.getConfigManager();

		
		String country = manager.getUserCountryCode();
		String lang = SNSMiscUtil.getDeviceLanguage();
 
		String osVer = SNSMiscUtil.getOSVersion();
		String devModel = SNSMiscUtil.getDeviceModel();
		String devBrand = SNSMiscUtil.getDeviceBrand();
		String time = String.valueOf(manager.getCurrentTime());
		String clientVer = manager.getPackageVersion();
		String userID = manager.getCurrentUserID();
		// The status request always sends saveID 0, and isTestUser is 1 only when debug mode is
		// on.
		String saveID = "0";
		String hmac = manager.getLocalMacAddress();
    
		// Signed string is hmac-time-userID-clientVer; e.g. "aa", "100", "5", "1.0" gives
		// "aa-100-5-1.0", which is MD5-hashed and then passed through the native hash to form sig.
		String secret =String.format("%s-%s-%s-%s", hmac,time,userID,clientVer);
		String secret_hash = MD5Util.getMD5String(secret);
		String sig = SNSJNIHelper.getHelper().getHashOfString(secret_hash);
		String subID = manager.getSubAppID();
		String isTestUser = "0";
		if(SNSConfigManager.DEBUG_MODE)
			isTestUser = "1";
        
		String server = manager.getGameServerURL();
        String urlpath = server+"getStatus3.php";
        
		RequestParams params = new RequestParams();
        
        params.put("country", country);
        params.put("lang", lang);
        params.put("hmac", hmac);
        params.put("time", time);
        // Only the device model and brand are URL-encoded before being put; the other values go in
        // as they are.
        params.put("devModel", URLEncoder.encode(devModel));
        params.put("isTestUser", isTestUser);
        params.put("userID", userID);
        params.put("saveID", saveID);
        params.put("clientVer", clientVer);
        params.put("subID", subID);
        // osType is "1" here but "0" in the stats report.
        params.put("osType", "1");
        params.put("osVer", osVer);
        params.put("brand", URLEncoder.encode(devBrand));
        params.put("sig", sig);

        reqParams = params;
        
        manager.logErrorInfo("request url:"+urlpath);
        manager.logErrorInfo(params.toString());

        // Passing this as the handler routes the header, success and failure callbacks back into
        // this object.
        SNSHttpHelper.post(urlpath, params, this);
	}
	
	/**
	 * Both success and failure end with loadFinished on the helper, so callers are released either
	 * way.
	 */
	private void loadFailed()
	{
		SNSServerHelper.getHelper().loadFinished();
	}

	@Override
	public void onSuccess(String content) {

		SNSConfigManager manager = SNSConfigManager.getConfigManager();
		
		//check response hash
		String hash = SNSJNIHelper.getHelper().getHashOfString(MD5Util.getMD5String(content));
        //hash value invalid
        if( ! hash.equals(respHash))
        {
        	// The body's MD5, run through the native hash, must equal the header value; a missing
        	// header leaves respHash null, so the check fails and the request counts as failed.
        	manager.logErrorInfo("Invalid response:"+content);
        	loadFailed();
        	return;
        }

		try
		{
			JSONObject info = new JSONObject(content);
	    	// A reply without a userID key is rejected even when its hash matched.
	    	if(!info.has("userID"))
	    	{
	    		manager.logErrorInfo("invalid response of getStatus3: \n"+content);
	    		loadFailed();
	    	}
	    	else
	    	{
	    		manager.logErrorInfo("request getStatus3 ok: \n"+content);
	    		
	    		String uid = manager.getCurrentUserID();
	    		if(uid!=null && Integer.valueOf(uid) == 0)
	    		{
	    		}
	    		
				// Config is stored before the helper is told loading finished, and the stats
				// report comes last.
				manager.setRemoteConfigInfo(info);
	    		SNSServerHelper.getHelper().loadFinished();
				
				//同步用户信息到自服务器
	    		this.reportToStatLogin(info);
	    	}
		}
		catch(Exception e)
		{
			// Any exception in parsing or handling the reply, including one from the stats report,
			// ends up here.
			manager.logErrorInfo("failed to parse response of getStatus3: \n"+content);
	        manager.logException(e);
			loadFailed();
		}
	}
    
	@Override
	public void onFailure(Throwable error, String content) 
	{
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:"+content);
		loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header[] headers) 
	{
        for(int i=0;i<headers.length;i++)
        {
            Header h = headers[i];
            // Case-sensitive exact name match; if the header appears more than once, the last
            // value wins.
            if(h.getName().compareTo("Sg-Hash-Info") == 0)
            {
            	respHash = h.getValue();
            }
       	}
	}
	
	private void reportToStatLogin(JSONObject para)
	{
		SNSConfigManager manager = SNSConfigManager.getConfigManager();
		String urlpath = manager.getConfigValue("kTopStatLinkLogin");
		String appID = manager.getKTopStatAppID();

		if(urlpath==null || urlpath.length()<10 || appID==null || appID.length()==0)
		{
    		manager.logErrorInfo("reportToStatLogin invalid link: "+urlpath+" appID:"+appID);
			return;
		}
		
		String country = SNSMiscUtil.getDeviceCountry();
		String time = Long.toString(manager.getCurrentTime());
		String clientVer = manager.getPackageVersion();
		String userID = manager.getCurrentUserID();
		String hmac = manager.getLocalMacAddress();
    
		String secret =String.format("%s-%s-%s-%s-%s", hmac,time,userID,clientVer,SNSServerStatusRequest.kStatusCheckSecret);
		String secret_hash = MD5Util.getMD5String(secret);
		String sig = SNSJNIHelper.getHelper().getHashOfString(secret_hash);

		String subID = manager.getSubAppID();
		// Unlike start, a null sub-app ID is sent as "0" here.
		if(subID==null)
			subID = "0";

		String isTestUser = "0";
		if(SNSConfigManager.DEBUG_MODE)
			isTestUser = "1";
        
		String lang = SNSMiscUtil.getDeviceLanguage();
		String devModel = SNSMiscUtil.getDeviceModel();
		String osVer = SNSMiscUtil.getOSVersion();

		// The advertising ID, UDID and token are always sent as empty strings.
		String ad_id = "";
		String udid = "";
		String token = "";

		RequestParams params = new RequestParams();
        params.put("appID", appID);
        params.put("country", country);
        params.put("lang", lang);
        params.put("tokenID", token);
        params.put("udid", udid);
        params.put("adid", ad_id);
        params.put("hmac", hmac);
        params.put("time", time);
        params.put("devModel", devModel);
        params.put("email", "");
        params.put("isTestUser", isTestUser);
        params.put("userID", userID);
        params.put("clientVer", clientVer);
        params.put("subID", subID);
        params.put("osType", "0");
        params.put("osVer", osVer);
        params.put("sig", sig);
        
        //add custom para
        Iterator<String> keys = para.keys();
        // Every key of the server's reply is copied in as a string via optString, so a reply key
        // that matches one set above, such as userID, replaces that value.
        while(keys.hasNext())
        {
        	String key = keys.next();
        	String val = para.optString(key);
        	params.put(key, val);
        }
        
        manager.logErrorInfo("request url:"+urlpath);
        manager.logErrorInfo(params.toString());
        
        // The report is fire-and-forget: its callbacks only log, and the outcome does not affect
        // loading.
        SNSHttpHelper.post(urlpath, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:"+content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:"+content);
			}

			@Override
			public void onReceiveHeaders(Header[] headers) {				
			}
        });
	}
}
