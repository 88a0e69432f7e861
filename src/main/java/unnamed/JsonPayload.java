/*
 * A JSON object whose put methods don't throw, used for call options, results and events.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPayload extends JSONObject {

    public JsonPayload() {
        super();
    }

    public JsonPayload(String json) throws JSONException {
        super(json);
    }

    /** Keys are never null here, so put can only fail on a non-finite number. */
    @Override
    public JsonPayload put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            BridgeLog.error("Invalid JSON value for " + key, e);
        }
        return this;
    }

    @Override
    public JsonPayload put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JsonPayload put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JsonPayload put(String key, long value) {
        return put(key, (Object) value);
    }
}
