/*
 * Routes Cordova JavaScript calls to a channel SDK subclass and reports results back through
 * Cordova callbacks. execute queues every call except setEventListener until a subclass calls
 * OnSDKInitSuccess, which then replays the queue in arrival order. After that, actions go to
 * abstract or overridable hooks such as Login and Purchase, most of them on the UI thread. Login,
 * logout and error notices go to the one stored event listener as kept-open multipart results.
 * Each purchase gets its own PurchaseSession that answers its own callback, and pending receipts
 * go to the callback saved by init.
 */
package lantanix.plugins;

import android.os.Handler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova 通道 SDK 插件基类.
 */
public abstract class ChannelSDKBase extends CordovaPlugin {
    // 调用接口但角色尚未登录
    public static final int RPC_FAILED_REQUIRE_LOGIN = -401;
    // PurchaseSession::OnPurchaseFailed()默认返回码
    public static final int RPC_FAILED_PAY_SDK_FAILED = -220;
    // 用户取消操作返回码
    public static final int RPC_FAILED_USER_CANCELED = -210;
    // PurchaseSession::OnPurchaseCanceled()返回码
    public static final int RPC_FAILED_PAY_USER_CANCELED = RPC_FAILED_USER_CANCELED;
    // 无效调用
    public static final int RPC_FAILED_INVALID_CALL = -404;


    /**
     * Callback from setEventListener; all raiseJSEvent output goes here, and events are dropped
     * while it is null. Each later setEventListener call replaces it.
     */
    private CallbackContext m_eventCallbackContext = null;
    /**
     * Callback from the init action, kept open so NotifyPendingTransactions can send one result
     * per receipt.
     */
    private CallbackContext m_rcptCallbackContext = null;
    /**
     * Calls received before initialization, in arrival order; created on first need and set back
     * to null once replay drains it.
     */
    private Queue<ExecQueueItem> mExecQueue = null;
    /**
     * Static, so it stays true across plugin instances for the life of the process; once it is
     * set, execute never queues again.
     */
    private static boolean s_SDKInitialized = false;
    /**
     * Cleared by the base Exit; a subclass that overrides Exit without calling super leaves it
     * true, and then the exit action sends no success reply itself.
     */
    private Boolean m_sdkSupportsExit = true;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException{
        // Handled before the initialization check, so the listener is in place before the SDK is
        // ready and can receive events raised during startup.
        if (action.equals("setEventListener")) {
            m_eventCallbackContext = callbackContext;
            return true;
        }

        // Before initialization the call is stored with its own callback and true is returned, so
        // the JS side gets no reply until the item is replayed.
        if (false == s_SDKInitialized) {
            if (mExecQueue == null) {
                mExecQueue = new ArrayDeque<ExecQueueItem>();
            }

            ExecQueueItem queueItem = new ExecQueueItem();
            queueItem.action = action;
            queueItem.args = args;
            queueItem.callbackContext = callbackContext;
            mExecQueue.add(queueItem);
            return true;
        }

        switch (action) {
            case "init":
                // The init callback is kept for pending receipts, and the pending-transaction
                // query runs on the UI thread.
                m_rcptCallbackContext = callbackContext;
                cordova.getActivity().runOnUiThread(this::GetPendingTransactions);
                //NOTE: 设置 PluginResult KeepCallback 可使该回调在生命周期中保持可用
                PluginResult r = new PluginResult(PluginResult.Status.OK);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
                break;
            case "login":
                // optJSONObject yields null when the first argument is missing or not an object;
                // that null is passed to Login as is.
                JSONObject loginCfg = args.optJSONObject(0);
                cordova.getActivity().runOnUiThread(() -> Login(loginCfg));
                break;
            case "purchase":
                // The purchase callback is not answered here; the PurchaseSession built in
                // prePurchase answers it later from the subclass.
                JSONObject paymentCfg = args.optJSONObject(0);
                cordova.getActivity().runOnUiThread(() -> prePurchase(paymentCfg, callbackContext));
                break;
            case "completeTransaction":
                // Runs on the calling thread, unlike the other actions; getString throws
                // JSONException to Cordova when the first argument is missing.
                CompleteTransaction(args.getString(0));
                break;
            case "exit":
                cordova.getActivity().runOnUiThread(() -> {
                    Exit();
                    // Read on the UI thread after Exit, so it shows whether Exit reached the base
                    // implementation.
                    if (!m_sdkSupportsExit) {
                        callbackContext.success();
                    }
                });
                break;
            default:
                // Unknown actions get an error reply, and false is returned to Cordova.
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }

        return true;
    }

    private void prePurchase(JSONObject paymentCfg, CallbackContext callbackContext) {
        // A JSONException thrown by Purchase becomes a failure with code -220 and the message
        // "arguments error"; other exceptions are not caught here.
        PurchaseSession session = new PurchaseSession(callbackContext);
        try {
            Purchase(paymentCfg, session);
        } catch (JSONException e) {
            session.OnPurchaseFailed("arguments error");
        }
    }

    /**
     * SDK退出处理器.
     */
    protected void Exit() {
        // Reaching this body means the exit action must answer success itself.
        m_sdkSupportsExit = false;
    }

    /**
     * 通道登录接口
     * @param cfg 登录配置项
     */
    protected abstract void Login(JSONObject cfg);

    /**
     * 充值/付费接口
     * @param cfg 充值/付费配置项
     */
    protected abstract void Purchase(JSONObject cfg, PurchaseSession session) throws JSONException;

    /**
     * 完成交易接口.
     * @param transactionIdentifier 交易标识
     */
    protected void CompleteTransaction(String transactionIdentifier) {
    }

    /**
     * 查询未完成交易接口.
     */
    protected void GetPendingTransactions() {
    }

    /**
     * 子类在 SDK 初始化成功时调用
     */
    protected final void OnSDKInitSuccess() {
        // Only the first call takes effect; later calls do nothing.
        if (false == s_SDKInitialized) {
            s_SDKInitialized = true;
            if (mExecQueue != null) {
                InvokeNextQueuedExecItem();
            }
        }
    }

    private void InvokeNextQueuedExecItem() {
        // Takes one item at a time; the next is polled only after this item's execute has run, so
        // queued calls replay in arrival order.
        final ExecQueueItem item = mExecQueue.poll();
        if (item == null) {
            mExecQueue = null;
            return;
        }

        (new Handler()).post(new Runnable(){
            @Override
            public void run() {
                try {
                    // s_SDKInitialized is now true, so this call goes straight to the action
                    // switch instead of back into the queue.
                    ChannelSDKBase.this.execute(item.action, item.args, item.callbackContext);
                } catch (Exception e) {
                    item.callbackContext.error(e.getMessage());
                }

                // An exception from the replayed call is answered as an error to its caller, and
                // the rest of the queue still runs.
                ChannelSDKBase.this.InvokeNextQueuedExecItem();
            }
        });
    }

    /**
     * 子类在 该登录失败时调用
     */
    protected final void OnLoginFailed(String message) {
        // Sent as an onError event with code -401, not as a reply to the login call.
        raiseJSError(RPC_FAILED_REQUIRE_LOGIN, message);
    }

    /**
     * 子类在 用户放弃登录时调用
     */
    protected final void OnLoginCanceled() {
        raiseJSError(RPC_FAILED_USER_CANCELED, "user canceled");
    }

    /**
     * 子类在用户登录成功时调用.
     * @param extra 附加的信息.
     */
    protected final void OnLoginSuccess(Map<String, String> extra) {
        // Passes no ID or name, so extra is sent without the LANTANIX_ keys.
        OnLoginSuccess(extra, null, null);
    }

    /**
     * 子类在用户登录成功时调用.
     * @param userID	设置玩家唯一ID.
     * @param userName	设置玩家名.
     */
    protected final void OnLoginSuccess(Map<String, String> extra, String userID, String userName) {
        // The ID and name are written into the caller's map under the LANTANIX_ keys before it is
        // sent.
        if (userID != null) {
            extra.put("LANTANIX_USER_ID", userID);
        }

        if (userName != null) {
            extra.put("LANTANIX_USER_NAME", userName);
        }

        raiseJSEvent("onLogin", extra);
    }

    /**
     * 子类在用户注销时调用.
     */
    protected final void OnLogout() {
        // Sent as a bare event: the result holds only the name "onLogout".
        raiseJSEvent("onLogout");
    }

    /**
     * 发现未完成交易时由子类调用.
     * @param transactionIdentifier 交易标识
     * @param transactionReceipt 充值凭证
     */
    protected final void OnPendingTransaction(String transactionIdentifier, String transactionReceipt) {
    }

    protected void raiseJSEvent(String eventName) {
        raiseJSEvent(eventName, null);
    }

    protected void raiseJSEvent(String eventName, Map<String, String> extra) {
        if (m_eventCallbackContext == null)
            return;
        // The listener gets a multipart OK result: first the event name, then, if extra is
        // non-null, the map as a JSON object. keepCallback leaves the listener open for later
        // events.
        PluginResult resultName = new PluginResult(PluginResult.Status.OK, eventName);
        ArrayList<PluginResult> arr = new ArrayList<PluginResult>(2);
        arr.add(resultName);
        if (extra != null) {
            arr.add(new PluginResult(PluginResult.Status.OK, new JSONObject(extra)));
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, arr);
        result.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(result);
    }

    protected void raiseJSError(int errCode, String message) {
        Map<String, String> m = new HashMap<String, String>(2);
        // Example: raiseJSError(-401, "x") sends "onError" with
        // {"errCode":"-401","errMessage":"x"}; the code travels as a string.
        m.put("errCode", Integer.toString(errCode));
        m.put("errMessage", message);
        raiseJSEvent("onError", m);
    }

    /**
     * 充值/付费结果返回接口
     */
    public class PurchaseSession {
        /**
         * Reply channel for one purchase call; cleared after a success reply.
         */
        private CallbackContext mCallbackContext;

        PurchaseSession(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        /**
         * 调用该接口返回付费错误信息.
         * @param errCode 错误码
         * @param errMessage 错误消息
         */
        public void OnPurchaseFailed(int errCode, String errMessage) {
            // Failure is an ERROR multipart result carrying the numeric code and then the message,
            // and it does not clear the context.
            PluginResult result1 = new PluginResult(PluginResult.Status.ERROR, errCode);
            PluginResult result2 = new PluginResult(PluginResult.Status.ERROR, errMessage);
            ArrayList<PluginResult> arr = new ArrayList<PluginResult>(2);
            arr.add(result1);
            arr.add(result2);
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, arr);
            mCallbackContext.sendPluginResult(result);
        }

        /**
         * 调用该接口返回付费错误信息.
         * @param errMessage 错误消息
         */
        public void OnPurchaseFailed(String errMessage) {
            OnPurchaseFailed(RPC_FAILED_PAY_SDK_FAILED, errMessage);
        }

        /**
         * 调用该接口返回付费被取消的错误信息.
         */
        public void OnPurchaseCanceled() {
            OnPurchaseFailed(RPC_FAILED_PAY_USER_CANCELED, "user canceled");
        }

        /**
         * 调用该接口返回付费成功但等待服务端回调的响应信息.
         */
        public void OnPurchaseSucceededWaitForServerCallback() {
            // Answers the purchase with the string "OK" and no receipt.
            mCallbackContext.success("OK");
            mCallbackContext = null;
        }

        /**
         * 调用该接口返回付费成功信息.
         * @param pResult 凭证信息
         */
        public void OnPurchaseSucceeded(PurchaseResult pResult) {
            JSONObject obj = new JSONObject();
            try {
                // A JSONException is only printed; the object is still sent, possibly with fewer
                // fields.
                obj.put("transactionIdentifier", pResult.transactionIdentifier);
                obj.put("transactionReceipt", pResult.transactionReceipt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.success(obj);
            mCallbackContext = null;
        }
    }

    /**
     * 充值/付费结果数据
     */
    public class PurchaseResult {
        public String transactionIdentifier;
        public String transactionReceipt;
    }

    /**
     * One deferred execute call, kept with its own callback so the replay answers the original
     * caller.
     */
    class ExecQueueItem {
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    /**
     * Each receipt is sent as its own ERROR-status result with keepCallback, so the init callback
     * stays open for more; a receipt whose JSON build fails is skipped. Nothing is sent if init
     * has not run.
     */
    protected void NotifyPendingTransactions(PurchaseResult[] results) {
        if (m_rcptCallbackContext != null) {
            for (PurchaseResult r : results) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("transactionIdentifier", r.transactionIdentifier);
                    obj.put("transactionReceipt", r.transactionReceipt);
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, obj);
                    result.setKeepCallback(true);
                    m_rcptCallbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                }
            }
        }
    }
}
