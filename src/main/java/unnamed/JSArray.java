/*
 * A JSON array, as ShareReceiverPlugin builds its file and item lists.
 */
package unnamed;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
