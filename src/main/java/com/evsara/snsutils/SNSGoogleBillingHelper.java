/*
 * Wraps Google in-app billing: startGoogleBillingService builds the IabHelper and its three
 * listeners, then starts setup, and inventory is queried only once setup succeeds. Each owned or
 * newly bought purchase goes to startVerifyOrder, which sends it to the server with this class as
 * the SNSPaymentSendListener, and is consumed at the same time. onVerifySuccess and onVerifyFailed
 * call onBuyIAPItem on the game data listener and append the order to a pending list kept in one
 * preference string under kGooglePendingOrders. processPendingOrder runs after every inventory
 * query and every consumption, replays stored orders whose IDs the game has not yet recorded, and
 * drops the rest.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsara.googleiap.IabHelper;
import com.evsara.googleiap.IabResult;
import com.evsara.googleiap.Inventory;
import com.evsara.googleiap.Purchase;
import com.evsara.googleiap.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SNSGoogleBillingHelper implements SNSPaymentSendListener {
    /**
     * Request code handed to launchPurchaseFlow; handleActivityResult forwards activity results to
     * IabHelper, which matches them against this code.
     */
    public final static int IAP_REQUEST = 12345435;
    /**
     * Shared instance created lazily by getHelper; onDestroy clears it, so the next getHelper call
     * builds a fresh helper.
     */
    private static SNSGoogleBillingHelper helper = null;
    private Activity mainActivity = null;
    private SNSConfigManager mgr = null;
    //support for google iap
    private IabHelper mHelper = null;
    /**
     * The three listeners are assigned in startGoogleBillingService; they refer to each other only
     * inside callbacks, which run later, so assigning mConsumeFinishedListener last is fine.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = null;
    private ArrayList<String> mOrderIDList = null;

    public SNSGoogleBillingHelper() {
        mgr = SNSConfigManager.getConfigManager();
    }

    /**
     * SNSGoogleBillingHelper的外部实例入口
     *
     * @return SNSGoogleBillingHelper实例
     */
    public static SNSGoogleBillingHelper getHelper() {
        if (helper == null) {
            helper = new SNSGoogleBillingHelper();
        }
        return helper;
    }

    private void log(String mesg) {
        Log.d(SNSConfigManager.getConfigManager().getPackageID(), mesg);
    }

    //检查订单ID是否出现在已保存的交易ID列表中
    public boolean isOrderExist(String orderID) {
        // Linear scan of the game's stored transaction IDs using exact string equality (compareTo
        // == 0); a null list means the order is reported as not recorded.
        boolean isFound = false;
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        SNSGameDataListener data = mgr.getGameDataListener();
        ArrayList<String> iapItemList = data.getStoredTransactionIDList();
        if (iapItemList != null) {
            Iterator<String> iterator = iapItemList.iterator();
            while (iterator.hasNext()) {
                String itemID = iterator.next();
                if (itemID.compareTo(orderID) == 0) {
                    isFound = true;
                    break;
                }
            }
        }
        return isFound;
    }

    public void startGoogleBillingService(Activity act) {
        mainActivity = act;
        String base64EncodedPublicKey = mgr.getGameDataListener().getGoogleLicenseKey();
        mHelper = new IabHelper(mainActivity, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(SNSConfigManager.DEBUG_MODE);
        // Listener that's called when we finish querying the items and subscriptions we own
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                log("Query inventory finished.");
                // Is it a failure?
                if (result.isFailure()) {
                    log("Failed to query inventory: " + result);
                } else {
                    log("Query inventory was successful.");
                    // Verification and consumption run side by side; the item is granted from the
                    // verify callbacks, not here, and consuming it lets the same SKU be bought
                    // again.
                    List<Purchase> items = inventory.getAllPurchases();
                    for (Purchase item : items) {
                        startVerifyOrder(item);
                        mHelper.consumeAsync(item, mConsumeFinishedListener);
                    }
                    log("Initial inventory query finished; enabling main UI.");
                }
                // Runs whether or not the query failed, so stored pending orders are retried on
                // every start.
                processPendingOrder();
            }
        };
        // Callback for when a purchase is finished
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                log("Purchase finished: " + result + ", purchase: " + purchase);
                if (result.isFailure()) {
                    String[] btns = new String[]{"OK"};
                    mgr.showAlertDialog("IAP Purchase Failed", "Error Hint: " + result, btns, null);
                    // For this response code the inventory is queried again, so the already-owned
                    // purchase is verified and consumed through mGotInventoryListener.
                    if (result.getResponse() == 7) {
                        queryInventory();
                    }
                    return;
                } else {
                    log("Purchase successful.");
                    startVerifyOrder(purchase);
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        };
        // Called when consumption is complete
        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                log("Consumption finished. Purchase: " + purchase + ", result: " + result);
                if (result.isSuccess()) {
                    log("Consumption successful. Provisioning.");
                } else {
                    log("Error while consuming: " + result);
                }
                // Runs after every consumption, successful or not, to reconcile the stored pending
                // list.
                processPendingOrder();
            }
        };
        // Setup is asynchronous; if it fails, nothing is queried and buyItem shows the disabled
        // dialog.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    log("Problem setting up in-app billing: " + result);
                    return;
                } else {
                    log("Setup successful. Querying inventory.");
                    queryInventory();
                }
            }
        });
    }

    public void logTransactionToAnalytics(Purchase order) {
    }

    // Queries the inventory. This will query all items and subscriptions
    // asynchronously and will notify the listener when that is done.
    public void queryInventory() {
        if (mHelper == null) return;
        // The query is dropped, not retried, when setup failed or another asynchronous operation
        // is running.
        if (!mHelper.isSetupSuccess() || mHelper.isAsyncInProgress())
            return;
        ArrayList<String> skuList = mgr.getGameDataListener().getIAPItemIDList();
        if (skuList == null) {
            log("queryInventory:skuList is null");
        } else {
            log("queryInventory:skuList size:" + skuList.size());
        }
        // Passing true also fetches SKU details, which getItemPrice later reads from mHelper; a
        // SKU without details gives a null price.
        mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
    }

    public void buyItem(String skuID) {
        if (!mHelper.isSetupSuccess()) {
            String[] btns = new String[]{"OK"};
            mgr.showAlertDialog("IAP Purchase Disabled", "Your account can't buy IAP items now, Please try again later.", btns, null);
        } else {
            // The result arrives via the activity's onActivityResult, then handleActivityResult,
            // then mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(mainActivity, skuID, IAP_REQUEST, mPurchaseFinishedListener);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        helper = null;
    }

    public String getItemPrice(String skuID) {
        SkuDetails sku = mHelper.getSkuDetails(skuID);
        return sku == null ? null : sku.getPrice();
    }

    //把订单追加到本地保存的待处理订单列表
    public void savePendingOrder(Purchase order) {
        // Orders are joined with ";;,;;"; for example, a stored "A" plus order B becomes
        // "A;;,;;B". Duplicates are not filtered, so saving the same order twice stores it twice.
        String orderStr = order.dumpToString();
        String list = mgr.getNSDefaultValue("kGooglePendingOrders");
        if (list == null) {
            list = orderStr;
        } else {
            list = list + ";;,;;" + orderStr;
        }
        mgr.setNSDefaultValue("kGooglePendingOrders", list);
    }

    //处理保存在本地的待处理订单
    public void processPendingOrder() {
        log("processPendingOrder");
        //check pending user order
        String list = mgr.getNSDefaultValue("kGooglePendingOrders");
        if (list == null || list.length() == 0)
            return;
        // Empty pieces can come from doubled separators and are skipped. Entries that fail to
        // import are not copied into leftOrders, so they are dropped.
        String[] orders = list.split(";;,;;");
        SNSGameDataListener data = mgr.getGameDataListener();
        String leftOrders = null;
        for (int i = 0; i < orders.length; i++) {
            if (orders[i].length() == 0) {
                continue;
            }
            Purchase item = Purchase.importFromString(orders[i]);
            if (item != null) {
                String orderId = item.getOrderId();
                // Example: with the list "A;;,;;B" and only A recorded by the game, onBuyIAPItem
                // fires for B and the list is rewritten as "B".
                if (!isOrderExist(item.getOrderId())) {
                    log("process order #" + item.getOrderId());
                    if (leftOrders == null) {
                        leftOrders = orders[i];
                    } else {
                        leftOrders = leftOrders + ";;,;;" + orders[i];
                    }
                    data.onBuyIAPItem(item.getSku(), orderId);
                    logTransactionToAnalytics(item);
                } else {
                    log("order #" + item.getOrderId() + " ok");
                }
            }
        }
        if (leftOrders == null) {
            leftOrders = "";
        }
        // Writes "" rather than null when nothing is left; the early return treats both as empty.
        mgr.setNSDefaultValue("kGooglePendingOrders", leftOrders);
    }

    //开始向服务器校验订单
    public void startVerifyOrder(Purchase item) {
        SNSGameDataListener data = mgr.getGameDataListener();
        String orderInfo = item.dumpToString();
        // The integer price comes from the game's config for this SKU and is sent with the SKU and
        // order ID.
        int price = data.getIAPItemPriceInt(item.getSku());
        SNSPaymentSendRequest loader = new SNSPaymentSendRequest(this, orderInfo);
        loader.start(item.getSku(), item.getOrderId(), price);
    }

    // delegate
    @Override
    public void onVerifySuccess(boolean isValid, String transaction) {
        if (transaction != null) {
            Purchase purchase = Purchase.importFromString(transaction);
            if (isValid) {
                // Saving before onBuyIAPItem means that until the game records this order ID,
                // processPendingOrder will call onBuyIAPItem for it again. When isValid is false,
                // nothing happens.
                savePendingOrder(purchase);
                SNSConfigManager configmgr = SNSConfigManager.getConfigManager();
                SNSGameDataListener data = configmgr.getGameDataListener();
                data.onBuyIAPItem(purchase.getSku(), purchase.getOrderId());
                logTransactionToAnalytics(purchase);
            }
        }
    }

    // delegate
    @Override
    public void onVerifyFailed(String transaction) {
        if (transaction != null) {
            Purchase purchase = Purchase.importFromString(transaction);
            SNSConfigManager configmgr = SNSConfigManager.getConfigManager();
            SNSGameDataListener data = configmgr.getGameDataListener();
            // Even when verification fails, the order is granted if the game has not recorded it
            // and the text before the first "." in its ID equals config param 1; for example,
            // "ABC.123" has the prefix "ABC". An ID without a dot is never granted here.
            String googleBillingPrefix = data.getGameConfigParam(1);
            String orderId = purchase.getOrderId();
            int dotIndex = orderId.indexOf(".");
            String prefix = dotIndex < 0 ? null : orderId.substring(0, dotIndex);
            if (!isOrderExist(purchase.getOrderId()) && prefix != null && prefix.equals(googleBillingPrefix)) {
                savePendingOrder(purchase);
                data.onBuyIAPItem(purchase.getSku(), orderId);
                logTransactionToAnalytics(purchase);
            }
        }
    }
}
