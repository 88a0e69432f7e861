/*
 * The base of every plugin: its bridge, activity and context, the page's listeners per event,
 * the activity lifecycle hooks (nothing by default) and the state kept across a recreate.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridgePlugin {

    /**
     * Set by PluginEntry only after the constructor returns, so getContext, getActivity and
     * getBridge can't be used from a plugin's constructor.
     */
    WebBridge bridge;
    /**
     * Maps an event name to its open addListener calls. The concurrent map and copy-on-write lists
     * let notifyListeners iterate over a snapshot while calls are added or removed.
     */
    private final Map<String, List<BridgeCall>> listeners = new ConcurrentHashMap<>();
    private Bundle restoredState;

    public WebBridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.activity;
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    public void load() {
    }

    /** Keeps the call open: notifyListeners resolves it once for each event. */
    @PluginMethod
    public void addListener(BridgeCall call) {
        listeners.computeIfAbsent(call.getString("eventName", null), event -> new CopyOnWriteArrayList<>())
                .add(call);
    }

    @PluginMethod
    public void removeListener(BridgeCall call) {
        // Matches by the callbackId of the original addListener call, which the page passes as an
        // option. A missing event list or an unknown id removes nothing, and the remove call is
        // resolved either way.
        List<BridgeCall> calls = listeners.get(call.getString("eventName", ""));
        String callbackId = call.getString("callbackId", null);
        if (calls != null) {
            calls.removeIf(listener -> listener.callbackId.equals(callbackId));
        }
        call.resolve();
    }

    /**
     * Every listening call gets the same data object. With no list for the event, nothing is sent
     * to the page.
     */
    public void notifyListeners(String eventName, JsonPayload data) {
        List<BridgeCall> calls = listeners.get(eventName);
        if (calls != null) {
            for (BridgeCall call : calls) {
                call.resolve(data);
            }
        }
    }

    public boolean hasListeners(String eventName) {
        List<BridgeCall> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    /**
     * These hooks are empty, so a subclass overrides only the ones it needs.
     */
    public void handleOnStart() {
    }

    public void handleOnResume() {
    }

    public void handleOnPause() {
    }

    public void handleOnStop() {
    }

    public void handleOnRestart() {
    }

    public void handleOnDestroy() {
    }

    public void handleOnNewIntent(Intent intent) {
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Whether every permission the plugin declares is granted. */
    public boolean hasRequiredPermissions() {
        // With no annotation or no declared permissions, the loop checks nothing and the result is
        // true.
        for (String permission : declaredPermissions()) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean hasDefinedRequiredPermissions() {
        return declaredPermissions().length > 0;
    }

    private String[] declaredPermissions() {
        // Reads the runtime class, so the annotation on the concrete plugin counts.
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        return annotation == null ? new String[0] : annotation.permissions();
    }

    public void restoreState(Bundle state) {
        restoredState = state;
    }

    /** What restoreState received, so a restored call is saved again on the next recreate. */
    public Bundle saveInstanceState() {
        // Null until restoreState has been called.
        return restoredState;
    }
}
