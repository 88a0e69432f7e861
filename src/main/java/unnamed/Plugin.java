/*
 * The name ShareReceiverPlugin gives BridgePlugin.
 */
package unnamed;

public class Plugin extends BridgePlugin {
}
