/*
 * The channel between the page and the bridge. The page posts JSON messages to the JavaScript
 * interface androidBridge; each goes to the bridge's event handler for its type. Results and
 * events go back to the page as window.Capacitor.fromNative(message), evaluated on the UI thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {

    private final WebBridge bridge;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    MessageHandler(WebBridge bridge, WebView webView) {
        this.bridge = bridge;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
    }

    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String type = message.optString("type");
            WebBridge.EventHandler handler = bridge.eventHandlers.get(type);
            if (handler == null) {
                BridgeLog.warn("No handler for page message of type " + type);
            } else {
                handler.handle(message);
            }
        } catch (JSONException e) {
            BridgeLog.error("Unreadable page message", e);
        }
    }

    public void sendResponse(BridgeCall call, JsonPayload data, JsonPayload error) {
        JsonPayload message = new JsonPayload();
        message.put("callbackId", call.callbackId);
        message.put("pluginId", call.pluginId);
        message.put("methodName", call.methodName);
        message.put("success", error == null);
        if (data != null) {
            message.put("data", data);
        }
        if (error != null) {
            message.put("error", error);
        }
        String script = "window.Capacitor.fromNative(" + message + ")";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }
}
