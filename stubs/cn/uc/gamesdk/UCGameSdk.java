/* Stand-in of the channel SDK, for building and testing here only: not the channel's own SDK. */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final UCGameSdk s_default = new UCGameSdk();

    private final List<SDKEventReceiver> mReceivers = new CopyOnWriteArrayList<>();
    private boolean mInitialized = false;
    private boolean mPaid = false;

    public static UCGameSdk defaultSdk() {
        return s_default;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        requireActivity(activity);
        ParamInfo gameParams = (ParamInfo) params.get("gameParams");
        if (gameParams == null || gameParams.getGameId() <= 0) {
            raise(2, "invalid game id");
            return;
        }
        mInitialized = true;
        raise(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit();
        requireActivity(activity);
        raise(4, UUID.randomUUID().toString());
    }

    /** Answers unpaid unless a test has called setPaid(true). */
    public void pay(Activity activity, SDKParams params) throws AliNotInitException {
        requireInit();
        OrderInfo order = new OrderInfo();
        if (mPaid) {
            raise(7, order);
        }
        raise(8, order);
    }

    /** The exit dialog waits for the player: the player's choice comes as event 15 or 16. */
    public void exit(Activity activity, SDKParams params) {
    }

    /** For tests only: whether the player pays on the pay screen. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    /** Delivers an event on the main thread to every receiver still registered then. */
    public void raise(int event, Object arg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : mReceivers) {
                for (Method m : receiver.getClass().getDeclaredMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || s.event() != event) {
                        continue;
                    }
                    try {
                        m.setAccessible(true);
                        if (m.getParameterCount() == 0) {
                            m.invoke(receiver);
                        } else {
                            m.invoke(receiver, arg);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    private void requireInit() throws AliNotInitException {
        if (!mInitialized) {
            throw new AliNotInitException("SDK not initialised");
        }
    }

    private static void requireActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }
}
