/*
 * Stand-in for Capacitor's App plugin (outside code, see README), reduced to the app-state part
 * that MainActivity calls: on load it becomes the bridge's status listener, and
 * notifyAppStateChange tells the page through an appStateChange event whether the app is in the
 * foreground.
 */
package com.capacitorjs.plugins.app;

import com.getcapacitor.annotation.CapacitorPlugin;

import unnamed.AppStateHolder;
import unnamed.BridgePlugin;
import unnamed.JsonPayload;

@CapacitorPlugin(name = "App")
public class AppPlugin extends BridgePlugin {

    @Override
    public void load() {
        getBridge().appState.statusListener = new AppStateHolder.StatusListener(this);
    }

    public static void notifyAppStateChange(BridgePlugin plugin, Boolean isActive) {
        JsonPayload data = new JsonPayload();
        data.put("isActive", isActive.booleanValue());
        plugin.notifyListeners("appStateChange", data);
    }
}
