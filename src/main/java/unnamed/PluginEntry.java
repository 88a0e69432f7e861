/*
 * One plugin on the bridge: its instance, the name the page calls it by (from @CapacitorPlugin)
 * and its @PluginMethod methods. invoke answers an unknown method with a reject.
 */
package unnamed;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class PluginEntry {

    public final BridgePlugin instance;
    public final String name;
    final CapacitorPlugin annotation;
    private final WebBridge bridge;
    private final Map<String, Method> methods = new HashMap<>();

    PluginEntry(WebBridge bridge, Class<? extends BridgePlugin> type) throws ReflectiveOperationException {
        this.bridge = bridge;
        annotation = type.getAnnotation(CapacitorPlugin.class);
        // A class without the annotation is refused, and the caller sees a ClassNotFoundException.
        if (annotation == null) {
            throw new ClassNotFoundException(type.getName() + " has no @CapacitorPlugin");
        }
        // An empty name falls back to the simple class name; AppUpdatePlugin declares "AppUpdate",
        // so the page calls it AppUpdate.
        name = annotation.name().isEmpty() ? type.getSimpleName() : annotation.name();
        // getMethods yields public methods, inherited ones included, so BridgePlugin's addListener
        // and removeListener are callable on every plugin. Methods are keyed by name only, so
        // overloads overwrite each other.
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) {
                methods.put(method.getName(), method);
            }
        }
        // Needs an accessible no-argument constructor. The bridge is assigned only after the
        // instance exists.
        instance = type.getDeclaredConstructor().newInstance();
        instance.bridge = bridge;
    }

    void invoke(String callbackId, String methodName, JsonPayload options) {
        Method method = methods.get(methodName);
        // The call is built before the null check, so an unknown method can still be rejected
        // under the page's callbackId.
        BridgeCall call = method != null && method.getParameterTypes()[0] == PluginCall.class
                ? new PluginCall(bridge.messageHandler, name, callbackId, methodName, options)
                : new BridgeCall(bridge.messageHandler, name, callbackId, methodName, options);
        if (method == null) {
            call.reject("No method " + methodName + " on plugin " + name, "UNIMPLEMENTED", null);
            return;
        }
        try {
            method.invoke(instance, call);
        } catch (InvocationTargetException e) {
            // Exceptions from the plugin method arrive wrapped. The page gets the cause's
            // toString, for example "java.lang.IllegalStateException: busy", and reject logs the
            // trace.
            call.reject(String.valueOf(e.getCause()), null, e);
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), null, e);
        }
    }
}
