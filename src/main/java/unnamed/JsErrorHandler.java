/*
 * Handles the page's "js.error" posts by logging the page's error.
 */
package unnamed;

import org.json.JSONObject;

public class JsErrorHandler implements WebBridge.EventHandler {

    @Override
    public void handle(JSONObject message) {
        JSONObject error = message.optJSONObject("error");
        BridgeLog.errorWithTag("Capacitor/Console", "JavaScript Error: " + (error != null ? error : message), null);
    }
}
