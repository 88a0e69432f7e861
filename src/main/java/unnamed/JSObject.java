/*
 * The name ShareReceiverPlugin gives JsonPayload.
 */
package unnamed;

public class JSObject extends JsonPayload {
}
