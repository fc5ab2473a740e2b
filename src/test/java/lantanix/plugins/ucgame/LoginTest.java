/*
 * Sets ng_gameid to 123, subscribes to events and logs in twice, expecting two onLogin events that
 * carry the channel name and the game id as a string.
 */
package lantanix.plugins.ucgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Own JVM: only the plugin that initialised the SDK knows the game id. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void eachLoginRaisesOnLoginWithANewSession() throws Exception {
        CordovaHost host = new CordovaHost(123);
        host.exec("setEventListener", "[]");
        host.exec("login", "[{}]");
        host.exec("login", "[{}]");
        // The stub SDK posts each login event to the main looper, so nothing reaches JS until it
        // is idled.
        ShadowLooper.idleMainLooper();

        List<JSONObject> logins = CordovaHost.events(host.received(), "onLogin");
        assertEquals(2, logins.size());
        for (JSONObject login : logins) {
            assertEquals("9game", login.getString("sdkName"));
            assertEquals("123", login.getString("appid"));
        }
        // The stub draws a random UUID per login, so the two sessions differ.
        assertNotEquals(logins.get(0).getString("sid"), logins.get(1).getString("sid"));
    }
}
