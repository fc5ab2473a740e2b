/*
 * Checks that without ng_gameid the plugin holds back the answers to init and to an unknown
 * action, then answers both, init's first, once a retry one second after the preference is set
 * succeeds.
 */
package lantanix.plugins.ucgame;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A fresh start without ng_gameid (own JVM: the SDK-initialised flags are static). */
@RunWith(RobolectricTestRunner.class)
public class InitRetryTest {
    @Test
    public void callsWaitUntilARetriedInitSucceedsThenRunInOrder() throws Exception {
        CordovaHost host = new CordovaHost(null);
        String init = host.exec("init", "[]");
        String unknown = host.exec("foo", "[]");
        ShadowLooper.idleMainLooper();
        assertEquals("", host.received());

        host.webView.getPreferences().set("ng_gameid", 7);
        // 999 ms is one short of the retry delay the test expects, so nothing may have been
        // answered yet.
        ShadowLooper.idleMainLooper(999, MILLISECONDS);
        assertEquals("", host.received());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        String answers = host.received();
        // " S11 " is Cordova's bridge encoding of a success that keeps its callback (1) with
        // status OK (1).
        int initAnswer = answers.indexOf(" S11 " + init + " sOK");
        assertTrue(initAnswer >= 0);
        // " F09 " is a failure with the callback closed and status ERROR (9).
        assertTrue(answers.indexOf(" F09 " + unknown + " saction [foo] not supported") > initAnswer);
    }
}
