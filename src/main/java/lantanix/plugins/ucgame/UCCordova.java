/*
 * Connects the base plugin to UCGameSdk: it registers an event receiver when the plugin starts,
 * starts SDK initialization, and turns SDK events back into base calls. Initialization is retried
 * one second later while the activity is missing or the SDK reports failure, and the init-success
 * event releases the base class's queued calls. Purchase stores the session and a has-order flag,
 * and the order-created and payment-exit events use them to choose between a wait-for-server
 * success and a cancel.
 */
package lantanix.plugins.ucgame;

import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lantanix.plugins.ChannelSDKBase;

public class UCCordova extends ChannelSDKBase {
    private static final String TAG = "UCCordova";
    private static final String SDK_NAME = "9game";

    /**
     * Static, so once the init-success event sets it, later plugin instances skip initialization.
     */
    private static boolean m_Initalized = false;
    private String mAppID = null;
    private PurchaseSession mPurchaseSession = null;
    private boolean mPurchaseSessionHasOrder = false;

    @Override
    protected void pluginInitialize() {
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        tryInitSDK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
    }


    /*初始化*/
    private void tryInitSDK() {
        if (m_Initalized) return;

        ParamInfo gameParamInfo = new ParamInfo();
        // The game ID comes from the ng_gameid preference, or 0 if it is absent; its decimal
        // string is kept as mAppID for the login event.
        int gameId = this.webView.getPreferences().getInteger("ng_gameid", 0);
        gameParamInfo.setGameId(gameId);
        mAppID = String.valueOf(gameId);

        Configuration cfg = cordova.getActivity().getResources().getConfiguration();
        // Any orientation other than portrait, including undefined, is passed as landscape.
        gameParamInfo.setOrientation(cfg.orientation == Configuration.ORIENTATION_PORTRAIT ? UCOrientation.PORTRAIT
                : UCOrientation.LANDSCAPE);

        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        try {
            // If no activity is available, another attempt is scheduled one second later; each
            // failing attempt schedules one more.
            UCGameSdk.defaultSdk().initSdk(cordova.getActivity(), sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            // 拿不到Activity时延时重试
            (new Handler()).postDelayed(this::tryInitSDK, 1000);
        }
    }

    @Override
    protected void GetPendingTransactions() {
    }

    /*登录*/
    @Override
    protected void Login(JSONObject cfg) {
        /** 调用登录SDK登录界面 */
        try {
            // On failure the base OnLoginFailed runs after a one-second delay and sends onError
            // with code -401; success arrives later through onLoginSucc.
            UCGameSdk.defaultSdk().login(cordova.getActivity(), null);
        } catch (AliLackActivityException | AliNotInitException e) {
            (new Handler()).postDelayed(() -> OnLoginFailed(e.getMessage()), 1000);
        }
    }

    /**
     * 充值
     */
    @Override
    protected void Purchase(JSONObject cfg, PurchaseSession session) {
        SDKParams sdkParams = new SDKParams();
        try {
            // The four required keys use getString, so a missing one jumps to the catch and
            // answers with code -404; the three optional keys are copied only when present.
            sdkParams.put("amount", cfg.getString("amount"));
            sdkParams.put("accountId", cfg.getString("accountId"));
            sdkParams.put("signType", cfg.getString("signType"));
            sdkParams.put("sign", cfg.getString("sign"));

            if (cfg.has("callbackInfo")) {
                sdkParams.put("callbackInfo", cfg.getString("callbackInfo"));
            }
            if (cfg.has("notifyUrl")) {
                sdkParams.put("notifyUrl", cfg.getString("notifyUrl"));
            }
            if (cfg.has("cpOrderId")) {
                sdkParams.put("cpOrderId", cfg.getString("cpOrderId"));
            }
        } catch (JSONException e) {
            session.OnPurchaseFailed(RPC_FAILED_INVALID_CALL, "arguments error");
            return;
        }

        try {
            // The flag is reset before pay so only an order created during this payment counts,
            // and the session is kept for the payment events.
            mPurchaseSessionHasOrder = false;
            mPurchaseSession = session;
            UCGameSdk.defaultSdk().pay(cordova.getActivity(), sdkParams);
        } catch (Exception e) {
            // A synchronous failure from pay drops the stored session and answers with the
            // exception message and code -220.
            mPurchaseSession = null;
            session.OnPurchaseFailed(e.getMessage());
        }
    }

    /*退出*/
    @Override
    protected void Exit() {
        try {
            // The base Exit is not called, so the exit action sends no reply; the exit events
            // below end or continue the game.
            UCGameSdk.defaultSdk().exit(cordova.getActivity(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String message) {
            Log.d(TAG, "侦听到ON_ACCOUNT_SWITCH_REQUEST指令");
            // An account switch request is reported to JS as a logout event.
            OnLogout();
        }

        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.d(TAG, "Init Success");
            // The static flag is set before OnSDKInitSuccess, so later plugin initializations skip
            // the SDK init.
            m_Initalized = true;
            OnSDKInitSuccess();
        }

        @Subscribe(event = 2)
        private void onInitFailed(String message) {
            /** 初始化SDK失败, 延时重新初始化 */
            Log.d(TAG, "Init Failed:" + message);
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    tryInitSDK();
                }
            }, 1000);
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            /**
             * sid: session id
             */
            Log.d(TAG, "Login Success, sid: " + sid);

            // Sent through the one-argument OnLoginSuccess, so the event carries only sdkName,
            // appid and sid.
            Map<String, String> params = new HashMap<String, String>(2);
            params.put("sdkName", SDK_NAME);
            params.put("appid", mAppID);
            params.put("sid", sid);
            OnLoginSuccess(params);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String message) {
            OnLoginFailed(message);
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            Log.d(TAG, "SDK退出");
            // Finishes the activity and then ends the whole process with status 0.
            cordova.getActivity().finish();
            // 退出进程
            System.exit(0);
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
            Log.d(TAG, "放弃退出，继续游戏");
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // Marks that this payment got an order; onPayUserExit reads the flag.
            mPurchaseSessionHasOrder = true;
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            if (mPurchaseSession != null) {
                // With an order, the purchase is answered "OK" while it waits for the server
                // callback; without one, it fails with the cancel code -210.
                if (mPurchaseSessionHasOrder) {
                    mPurchaseSession.OnPurchaseSucceededWaitForServerCallback();
                } else {
                    /** 用户取消充值 */
                    mPurchaseSession.OnPurchaseCanceled();
                }
            }
        }
    };
}
