/*
 * Drives the plugin's actions through a fresh host with ng_gameid 123 and a registered event
 * listener, and fires SDK events by hand through the stub singleton. Answers are matched by
 * Cordova's bridge encoding: S or F, then 1 if the callback stays open, then the status, so F08 is
 * JSON_EXCEPTION. Multipart payloads start with M and give each part as its length, a space and
 * the part.
 */
package lantanix.plugins.ucgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.UCGameSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The actions and SDK events after start; each test's app is destroyed after it. */
@RunWith(RobolectricTestRunner.class)
public class UCCordovaTest {
    private final UCGameSdk sdk = UCGameSdk.defaultSdk();
    private CordovaHost host;
    private String events;

    @Before
    public void startApp() throws Exception {
        host = new CordovaHost(123);
        // The listener's callback id, on which events such as onLogout are later sent.
        events = host.exec("setEventListener", "[]");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void destroyApp() {
        // Destroying lets the plugin leave the shared SDK's receivers, as
        // destroyedPluginGetsNoMoreEvents expects, before the next test's host registers.
        host.webView.handleDestroy();
        // mPaid lives on the JVM-wide singleton and would otherwise carry into later tests.
        sdk.setPaid(false);
    }

    private String answers() {
        // SDK events are posted to the main looper; idling runs them before the poll collects the
        // answers.
        ShadowLooper.idleMainLooper();
        return host.received();
    }

    @Test
    public void initIsAnsweredOkAndKeptOpen() {
        String init = host.exec("init", "[]");
        assertTrue(answers().contains(" S11 " + init + " sOK"));
    }

    @Test
    public void failedLoginRaisesOnError() throws Exception {
        // The stub posts event 5 with the message as its argument; onError is expected to carry
        // code -401 and that message unchanged.
        sdk.raise(5, "login refused");
        JSONObject error = CordovaHost.events(answers(), "onError").get(0);
        assertEquals("-401", error.getString("errCode"));
        assertEquals("login refused", error.getString("errMessage"));
    }

    @Test
    public void purchaseAnswersByWhatThePlayerDid() {
        String order = "{\"amount\":\"6.00\",\"accountId\":\"a1\",\"signType\":\"MD5\",\"sign\":\"s\"";
        String unpaid = host.exec("purchase", "[" + order + "}]");
        // With mPaid false the stub posts only event 8; the two parts are "n-210" (5 chars) and
        // "suser canceled" (14), so the code is -210.
        assertTrue(answers().contains(" F09 " + unpaid + " M5 n-21014 suser canceled"));

        sdk.setPaid(true);
        String paid = host.exec("purchase", "[" + order + ",\"cpOrderId\":\"o1\"}]");
        // With mPaid true the stub posts event 7 and then 8; only the presence of an OK answer
        // with the callback closed is checked.
        assertTrue(answers().contains(" S01 " + paid + " sOK"));

        String noSign = host.exec("purchase", "[" + order.replace(",\"sign\":\"s\"", "") + "}]");
        // The parts "n-404" and "sarguments error" (16 chars) give code -404 when sign is missing.
        assertTrue(answers().contains(" F09 " + noSign + " M5 n-40416 sarguments error"));
    }

    @Test
    public void completeTransactionNeedsAnIdAndAnswersNothing() {
        String complete = host.exec("completeTransaction", "[\"t1\"]");
        // A completed transaction gets no answer, so its callback id must not appear at all.
        assertFalse(answers().contains(complete));
        String noId = host.exec("completeTransaction", "[]");
        assertTrue(answers().contains(" F08 " + noId + " sJSON error"));
    }

    @Test
    public void exitLeavesTheGameRunningWhenThePlayerStays() {
        String exit = host.exec("exit", "[]");
        // The stub's exit does nothing, so the player's choice is raised by hand after the call.
        sdk.raise(16, null);
        assertFalse(answers().contains(exit));
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void accountSwitchRequestRaisesOnLogout() {
        sdk.raise(23, "switch");
        // One string part of 9 chars, "sonLogout", sent on the listener's kept callback.
        assertTrue(answers().contains(" S11 " + events + " M9 sonLogout"));
    }

    @Test
    public void unknownActionIsRejected() {
        String unknown = host.exec("foo", "[]");
        assertTrue(answers().contains(" F09 " + unknown + " saction [foo] not supported"));
    }

    @Test
    public void destroyedPluginGetsNoMoreEvents() {
        // Destroyed before raise, so the posted event runs after the plugin is gone.
        host.webView.handleDestroy();
        sdk.raise(23, "switch");
        assertEquals("", answers());
    }
}
