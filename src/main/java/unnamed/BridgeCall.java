/*
 * One call from the web page to a plugin method. resolve and reject send its one result back to
 * the page under its callbackId; a listener call (addListener) is resolved again for each event.
 */
package unnamed;

import org.json.JSONArray;

public class BridgeCall {

    public final MessageHandler messageHandler;
    public final String pluginId;
    public final String callbackId;
    public final String methodName;
    public final JsonPayload options;

    public BridgeCall(
            MessageHandler messageHandler,
            String pluginId,
            String callbackId,
            String methodName,
            JsonPayload options
    ) {
        this.messageHandler = messageHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.options = options;
    }

    /** The option as a string, or defaultValue when it is missing or not a string. */
    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSONArray getArray(String key) {
        return options.optJSONArray(key);
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(JsonPayload data) {
        messageHandler.sendResponse(this, data, null);
    }

    public void reject(String message, String code, Exception e) {
        if (e != null) {
            BridgeLog.error(message, e);
        }
        JsonPayload error = new JsonPayload();
        error.put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        messageHandler.sendResponse(this, null, error);
    }
}
