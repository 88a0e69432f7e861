/*
 * The name ShareReceiverPlugin gives BridgeCall.
 */
package unnamed;

/**
 * PluginEntry builds this type when a method's first parameter is declared as PluginCall, so the
 * reflective call gets an argument of the matching type.
 */
public class PluginCall extends BridgeCall {

    public PluginCall(
            MessageHandler messageHandler,
            String pluginId,
            String callbackId,
            String methodName,
            JsonPayload options
    ) {
        super(messageHandler, pluginId, callbackId, methodName, options);
    }
}
