package lantanix.plugins.ucgame;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A fresh start (own JVM: the SDK-initialised flags are static). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void cordovaStartsThePluginAndItInitialisesTheSdk() throws Exception {
        CordovaHost host = new CordovaHost(123);
        ShadowLooper.idleMainLooper();
        // The plugin was created at start (onload): a call made now is not queued.
        String init = host.exec("init", "[]");
        assertTrue(host.received().contains(" S11 " + init + " sOK"));
    }
}
