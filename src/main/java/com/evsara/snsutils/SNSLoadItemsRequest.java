/*
 * Fetches item config data from the game server and downloads remote resource files. start
 * compares the server's config version with the local version stored per device language and with
 * the kDownloadItemRequired flag. If nothing needs loading, or no config file names exist, it
 * finishes at once; otherwise it requests getItemList.php with the local version. onSuccess saves
 * each named JSON array to "<name>_new", queues remote files that are missing or out of date, and
 * stores the new version. Downloads run one at a time through downloadTask, startDownload and
 * fileLoaded, and every path ends in SNSServerHelper.loadFinished.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SNSLoadItemsRequest extends AsyncHttpResponseHandler implements AsyncFileLoader.FileLoaderCallback {
    private SNSApplicationListener appDelegate = null;
    /**
     * Set from the Sg-Hash-Info response header in onReceiveHeaders.
     */
    String respHash = null;
    /**
     * Set in start before the request is sent; onSuccess loops over these names.
     */
    private JSONArray itemFiles = null;
    /**
     * Maps file name to remote version; isLoading keeps downloads to one at a time.
     */
    private JSONObject downloadTask = null;
    private boolean isLoading = false;
    /**
     * Both roots are set by loadRemoteFiles before anything is queued, and startDownload builds
     * its URL and path from them.
     */
    private String localFileRoot = null;
    private String remoteURLRoot = null;

    private final String kItemFileVerKey = "itemVer";

    public SNSLoadItemsRequest() {
        super();
    }

    public void setAppDelegate(SNSApplicationListener app) {
        appDelegate = app;
    }

    // 开始发起请求
    public void start(SNSApplicationListener app) {
        setAppDelegate(app);
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int remoteVer = mgr.getConfigInt(kItemFileVerKey);
        // The local version key includes the device language, for example "itemVerLocal-en" when
        // the language string is "en".
        String localKey = kItemFileVerKey + "Local-" + SNSMiscUtil.getDeviceLanguage();
        int localVer = mgr.getConfigInt(localKey);
        int forceLoad = mgr.getNSDefaultInt("kDownloadItemRequired");
        // Example: flag 0, remote 5, local 5 skips the request. A local version of 0 means never
        // loaded, so a request is always made.
        if (forceLoad == 0 && remoteVer == localVer && localVer > 0) {      //如果无须立即导入配置文件，且版本相同，跳过
            loadSucceed();
        } else {
            itemFiles = mgr.getRemoteConfigFileNames();
            if(itemFiles==null||itemFiles.length()==0){
                loadSucceed();
            }else {
                if (forceLoad == 1) {//强制重新下载
                    // With flag 1 the request sends version 0 instead of the stored one; any other
                    // nonzero flag still sends the stored version.
                    localVer = 0;
                }
                String userID = mgr.getCurrentUserID();
                String server = mgr.getGameServerURL();
                String urlpath = server + "getItemList.php";
                mgr.logErrorInfo("request url:" + urlpath);
                RequestParams params = new RequestParams();
                params.put(kItemFileVerKey,String.valueOf(localVer));
                params.put("userID", userID);
                mgr.logErrorInfo(params.toString());
                SNSHttpHelper.get(urlpath, params, this);
            }
        }
    }

    private void loadSucceed() {
        SNSServerHelper.getHelper().loadFinished();
    }

    private void loadFailed() {
        SNSServerHelper.getHelper().loadFinished();
    }

    // 服务器请求加载成功
    @Override
    public void onSuccess(String content) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        try {
            JSONObject resp = new JSONObject(content);
            // A response without itemVer is treated as invalid.
            if(resp.has(kItemFileVerKey)){       //合法数据
                String itemPath = mgr.getConfigPath();
                for(int i = 0;i<itemFiles.length();i++){
                    String aKey = itemFiles.optString(i);
                    JSONArray items = resp.optJSONArray(aKey);
                    // A missing or empty array is skipped, so no new file is written for that
                    // name.
                    if(items==null||items.length()==0){//error
                        mgr.logErrorInfo(aKey+" not exists!");
                        continue;
                    }
                    String fieldsKey = aKey+"_fields";
                    JSONArray fields = resp.optJSONArray(fieldsKey);
                    // The field list is kept in preferences under "<name>_fields".
                    if(fields!=null&&fields.length()>0){
                        String strField = fields.toString();
                        mgr.setNSDefaultValue(fieldsKey,strField);
                    }
                    boolean loadImageOK = true;
                    mgr.getSystemInfoDict("kConfigFileField-"+aKey);

                    if(loadImageOK){
                        // Data is written to a "_new" file beside the config path; the existing
                        // file is not touched here.
                        String file = itemPath+"/"+aKey+"_new";
                        String text = items.toString();
                        text = mgr.addHashToSaveData(text);
                        boolean res = SNSFileUtil.writeTextToFile(file,text);
                        mgr.logErrorInfo("save to "+file+" res:"+res);
                    }
                }

                JSONArray remoteFiles = resp.optJSONArray("item_remotefiles");
                if(remoteFiles!=null&&remoteFiles.length()>0){      //需要下载的远程原子资源文件
                    // Queued downloads keep running after this method returns; the list itself is
                    // also saved and the app is told to reload config files.
                    loadRemoteFiles(remoteFiles);
                    String file = itemPath+"/item_remotefiles";
                    String text = "{\"item_remotefiles\":"+remoteFiles.toString()+"}";
                    text = mgr.addHashToSaveData(text);
                    boolean res = SNSFileUtil.writeTextToFile(file,text);
                    mgr.logErrorInfo("save to "+file+" res:"+res);
                    appDelegate.loadConfigFiles();
                }

                // The new version is stored even when some named arrays were skipped.
                mgr.setConfigInt(kItemFileVerKey + "Local-" + SNSMiscUtil.getDeviceLanguage(),resp.optInt(kItemFileVerKey));
                // When the flag is nonzero, success is not reported at this point.
                if(mgr.getNSDefaultInt("kDownloadItemRequired")==0){
                    loadSucceed();
                }
            }else {
                mgr.logErrorInfo("invalid response of getItemList.php: \n"+content);
                loadFailed();
            }
        }catch (Exception e){
            mgr.logErrorInfo("failed to parse response of getItemList: \n" + content);
            mgr.logException(e);
            loadFailed();
        }
    }

    /**
     * Filters each entry in order: a "lang" allow-list, an "exLang" deny-list, a "subID"
     * allow-list and an "excludeSubID" deny-list, with "RemoteFileAndroid" preferred over
     * "RemoteFile". Example: with lang "en,fr" and device language "de", the entry is skipped. It
     * always returns true.
     */
    public boolean loadRemoteFiles(JSONArray files) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String lang = SNSMiscUtil.getDeviceLanguage();
        String subID = mgr.getSubAppID();
        localFileRoot = mgr.getItemImagePath();
        remoteURLRoot = mgr.getImageServerURL()+"general";
        for(int i=0;i<files.length();i++){
            JSONObject info = files.optJSONObject(i);
            if(info!=null){
                String fileName = info.optString("RemoteFileAndroid");
                if(fileName==null||fileName.length()==0){
                    fileName = info.optString("RemoteFile");
                }
                if(fileName==null||fileName.length()==0){
                    continue;
                }
                String fileLang = info.optString("lang");
                boolean skip = false;
                if(fileLang!=null&&fileLang.length()>0){
                    skip = true;
                    String arr[] = fileLang.split(",");
                    if(SNSStringUtil.stringArrayExists(arr,lang)){
                        skip = false;
                    }
                }
                if(!skip){
                    fileLang = info.optString("exLang");
                    if(fileLang!=null&&fileLang.length()>0){
                        String arr[] = fileLang.split(",");
                        if(SNSStringUtil.stringArrayExists(arr,lang)){
                            skip = true;
                        }
                    }
                    if(!skip){
                        String fileSubID = info.optString("subID");
                        if(fileSubID!=null&&fileSubID.length()>0){
                            skip = true;
                            String arr[] = fileSubID.split(",");
                            if(SNSStringUtil.stringArrayExists(arr,subID)){
                                skip = false;
                            }
                        }
                        if(!skip){
                            fileSubID = info.optString("excludeSubID");
                            if(fileSubID!=null&&fileSubID.length()>0){
                                String arr[] = fileSubID.split(",");
                                if(SNSStringUtil.stringArrayExists(arr,subID)){
                                    skip = true;
                                }
                            }
                            if(skip){       //排除指定的subID
                                continue;
                            }
                            int remoteVer = info.optInt("RemoteFileVer");
                            String verKey = "remoteFileVer-"+fileName;
                            String localFile = localFileRoot+"/"+fileName;
                            File fp = new File(localFile);
                            // A file is queued when it is missing or its stored version differs; a
                            // missing RemoteFileVer reads as 0.
                            if(fp.exists()){
                                int localVer = mgr.getNSDefaultInt(verKey);
                                if(localVer==remoteVer)
                                    continue;
                                else {
                                    mgr.logErrorInfo(fileName +
                                        ": localVer="+localVer+" remoteVer:"+remoteVer);
                                }
                            }else {
                                mgr.logErrorInfo("local file "+localFile+
                                        " not exist, start loading");
                            }
                            pushToLoadingTask(fileName,remoteVer);
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        mgr.logErrorInfo("Failed to request syncSave2.php:"+errorResponse);
        // A request failure also ends loading through loadFinished.
        loadFailed();
    }

    @Override
    public void onReceiveHeaders(Header[] headers) {
        for(int i=0;i<headers.length;i++){
            Header h = headers[i];
            // The header name must match exactly, including case.
            if(h.getName().compareTo("Sg-Hash-Info")==0){
                respHash = h.getValue();
            }
        }
    }

//    需要下载的文件列表，实现为hash表
//    Key-file name Value-remote file version

    public void pushToLoadingTask(String fileName,int version) {
        if (fileName != null) {
            if (downloadTask == null) {
                downloadTask = new JSONObject();
            }
            try {
                // Queuing the same name again replaces its version; startDownload does nothing
                // while a download is running.
                downloadTask.put(fileName,version);
                startDownload();
            }catch (Exception e){
            }
        }
    }

    private void startDownload() {
        if (!isLoading && downloadTask != null) {
            if (downloadTask.length() == 0) {
                return;
            }
            isLoading = true;
            // The next download is taken from the first entry in names().
            String file = downloadTask.names().optString(0);
            String url = remoteURLRoot+"/"+file;
            String path = localFileRoot+"/"+file;
            AsyncFileLoader loader = new AsyncFileLoader(url,path,this);
            loader.setUserData(file);
            loader.load();
        }
    }

    @Override
    public void fileLoaded(AsyncFileLoader loader, boolean isSuccess) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String fileName = (String)loader.getUserData();
        if(isSuccess){
            // The version is stored only on success, so a failed file keeps its old stored version
            // and a later loadRemoteFiles pass queues it again.
            int ver = downloadTask.optInt(fileName);
            String verKey = "remoteFileVer-"+fileName;
            mgr.setNSDefaultInt(verKey,ver);
            mgr.logErrorInfo("set "+verKey+":"+ver);
        }
        downloadTask.remove(fileName);
        // isLoading is cleared before startDownload so the next queued file can begin; the chain
        // stops once the queue is empty.
        isLoading = false;
        startDownload();
    }

}
