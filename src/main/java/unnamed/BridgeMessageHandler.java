/*
 * Handles the page's "message" posts: a call of a plugin method, run on the bridge's handler
 * thread. An unknown plugin is answered with a reject.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeMessageHandler implements WebBridge.EventHandler {

    private final WebBridge bridge;

    public BridgeMessageHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void handle(JSONObject message) throws JSONException {
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        String callbackId = message.optString("callbackId");
        JSONObject options = message.optJSONObject("options");
        JsonPayload callOptions = new JsonPayload(options == null ? "{}" : options.toString());

        PluginEntry plugin = bridge.getPlugin(pluginId);
        if (plugin == null) {
            new BridgeCall(bridge.messageHandler, pluginId, callbackId, methodName, callOptions)
                    .reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED", null);
            return;
        }
        bridge.handler.post(() -> plugin.invoke(callbackId, methodName, callOptions));
    }
}
