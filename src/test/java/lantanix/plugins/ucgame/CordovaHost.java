package lantanix.plugins.ucgame;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's side in tests: Cordova's own web view and plugin manager, with the feature that
 * plugin.xml declares, and JS calls sent and answers read through Cordova's prompt bridge.
 */
class CordovaHost {
    /** The app's activity, attached to the application only: AppCompat's delegate needs R classes. */
    static class HostActivity extends AppCompatActivity {
        HostActivity() {
            ReflectionHelpers.setField(ContextWrapper.class, this, "mBase", RuntimeEnvironment.getApplication());
        }
    }

    final HostActivity activity = new HostActivity();
    final CordovaWebViewImpl webView;
    private final String secret;
    private final StringBuilder received = new StringBuilder();
    private int callbackIds = 0;

    /** Starts the app as Cordova does; gameId null leaves the preference ng_gameid unset. */
    CordovaHost(Integer gameId) throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        CordovaPreferences prefs = config.getPreferences();
        if (gameId != null) {
            prefs.set("ng_gameid", gameId);
        }
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), prefs);
        secret = prompt("", "gap_init:0");
    }

    /** cordova.exec(success, error, "UCCordova", action, args); returns the callback id. */
    String exec(String action, String args) {
        String callbackId = "UCCordova" + (++callbackIds);
        received.append(prompt(args, "gap:[" + secret + ",\"UCCordova\",\"" + action + "\",\"" + callbackId + "\"]"));
        return callbackId;
    }

    /** What Cordova sent to JS since the last call, as its bridge encodes it. */
    String received() {
        received.append(prompt("0", "gap_poll:" + secret));
        String all = received.toString();
        received.setLength(0);
        return all;
    }

    /** The JSON extras of the events with that name, in the order they came. */
    static List<JSONObject> events(String received, String name) throws JSONException {
        List<JSONObject> extras = new ArrayList<>();
        Matcher m = Pattern.compile(" s" + name + "\\d+ (\\{[^}]*\\})").matcher(received);
        while (m.find()) {
            extras.add(new JSONObject(m.group(1)));
        }
        return extras;
    }

    private String prompt(String message, String defaultValue) {
        WebView view = (WebView) webView.getView();
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", message, defaultValue, result);
        return result.getStringResult();
    }
}
