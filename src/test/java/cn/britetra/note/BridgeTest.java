/*
 * Checks the bridge that MainActivity builds, driven through Launcher under Robolectric. Each test
 * posts page calls with Launcher.call, lets settle run the main looper until it goes quiet, then
 * reads the replies filed under a callbackId or looks into WebBridge's public fields. The tests
 * cover plugin loading order, answers to known and unknown calls, listeners, the app state across
 * stop and resume, and the pending call kept across a recreate.
 */
package cn.britetra.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.plugins.app.AppPlugin;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.BridgePlugin;
import unnamed.PluginEntry;
import unnamed.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * JUnit makes a new instance per test, so each test has its own Launcher, with empty reply
     * lists and callbackIds counting from 1.
     */
    private final Launcher page = new Launcher();

    @Before
    public void start() throws Exception {
        page.start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void startLoadsTheAppPluginsAndThoseInTheAssetsList() {
        WebBridge bridge = page.controller.get().bridge;
        // pluginEntries is a LinkedHashMap filled in the constructor's loop, so key order is the
        // order the plugin classes were handed to WebBridge.
        assertEquals(List.of("ShareReceiver", "AppUpdate", "FileShare", "App"), List.copyOf(bridge.pluginEntries.keySet()));
        BridgePlugin fileShare = bridge.getPlugin("FileShare").instance;
        assertSame(bridge, fileShare.getBridge());
        assertSame(page.controller.get(), fileShare.getActivity());
        // The listener held by appState must be the very instance stored under "App", not a second
        // copy.
        assertSame(bridge.getPlugin("App").instance, bridge.appState.statusListener.plugin);
        assertTrue(bridge.handlerThread.isAlive());
    }

    @Test
    public void aPageCallIsAnsweredUnderItsCallbackId() throws Exception {
        String id = page.call("ShareReceiver", "getPending", "{}");
        // settle runs the looper until 700 ms pass with no task, which gives the call time to be
        // answered.
        page.settle();
        List<JSONObject> replies = page.replies(id);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).getBoolean("success"));
        // With nothing shared, getPending answers once, successfully, with an empty items array.
        assertEquals(0, replies.get(0).getJSONObject("data").getJSONArray("items").length());
    }

    @Test
    public void anUnknownPluginOrMethodIsRejected() throws Exception {
        String plugin = page.call("Nothing", "getPending", "{}");
        String method = page.call("ShareReceiver", "nothing", "{}");
        page.settle();
        for (String id : new String[] {plugin, method}) {
            JSONObject reply = page.replies(id).get(0);
            assertFalse(reply.getBoolean("success"));
            // A missing plugin and a missing method on a known plugin both get a failed reply with
            // code UNIMPLEMENTED, and the handler thread keeps running.
            assertEquals("UNIMPLEMENTED", reply.getJSONObject("error").getString("code"));
        }
        assertTrue(page.controller.get().bridge.handlerThread.isAlive());
    }

    @Test
    public void listenersGetEventsUntilRemoved() throws Exception {
        BridgePlugin app = page.controller.get().bridge.getPlugin("App").instance;
        assertFalse(app.hasListeners("appStateChange"));
        String listener = page.call("App", "addListener", "{\"eventName\":\"appStateChange\"}");
        page.settle();
        assertTrue(app.hasListeners("appStateChange"));
        AppPlugin.notifyAppStateChange(app, Boolean.TRUE);
        page.settle();
        // The listener is named by the callbackId of its addListener call, the same id its events
        // arrive under.
        page.call("App", "removeListener", "{\"eventName\":\"appStateChange\",\"callbackId\":\"" + listener + "\"}");
        page.settle();
        assertFalse(app.hasListeners("appStateChange"));
        AppPlugin.notifyAppStateChange(app, Boolean.TRUE);
        page.settle();
        List<JSONObject> events = page.replies(listener);
        // Only the event sent before removal was delivered.
        assertEquals(1, events.size());
        assertTrue(events.get(0).getJSONObject("data").getBoolean("isActive"));
    }

    @Test
    public void theAppStateFollowsTheLastStopAndTheResume() throws Exception {
        String listener = page.call("App", "addListener", "{\"eventName\":\"appStateChange\"}");
        page.settle();
        // Events are expected inactive after pause and stop, then active after restart and resume,
        // in that order.
        page.controller.pause().stop();
        page.settle();
        assertFalse(page.controller.get().bridge.appState.active);
        page.controller.restart().resume();
        page.settle();
        assertTrue(page.controller.get().bridge.appState.active);
        List<JSONObject> events = page.replies(listener);
        assertFalse(events.get(0).getJSONObject("data").getBoolean("isActive"));
        assertTrue(events.get(1).getJSONObject("data").getBoolean("isActive"));
    }

    @Test
    public void aSavedCallSurvivesTwoRecreates() {
        // These keys are read as saved state, so setup(state) starts the activity as if already
        // recreated once; recreate below is the second time.
        Bundle state = new Bundle();
        state.putString("capacitorLastActivityPluginId", "FileShare");
        state.putString("capacitorLastActivityPluginMethod", "shareFile");
        state.putString("capacitorLastPluginCallOptions", "{\"url\":\"https://localhost/a\"}");
        Bundle pluginState = new Bundle();
        pluginState.putString("step", "chooser");
        state.putBundle("capacitorLastPluginCallBundle", pluginState);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(state);

        controller.recreate();
        WebBridge bridge = controller.get().bridge;
        assertEquals("FileShare", bridge.savedCall.pluginId);
        assertEquals("shareFile", bridge.savedCall.methodName);
        assertEquals("https://localhost/a", bridge.savedCall.getString("url", null));
        PluginEntry fileShare = bridge.getPlugin("FileShare");
        // The nested bundle comes back through the plugin's saveInstanceState, so the plugin's
        // state also outlived both.
        assertEquals("chooser", fileShare.instance.saveInstanceState().getString("step"));
    }

    @Test
    public void withoutAPluginStateNoCallIsSaved() {
        Bundle outState = new Bundle();
        WebBridge bridge = page.controller.get().bridge;
        // savedCall is set by hand, yet FileShare has no saved state here, so the call's keys stay
        // out of outState while the StateRegistry bundle still holds the appcompat state.
        bridge.savedCall = new unnamed.BridgeCall(bridge.messageHandler, "FileShare", "9", "shareFile", new unnamed.JsonPayload());
        page.controller.saveInstanceState(outState);
        assertNull(outState.getString("capacitorLastActivityPluginId"));
        assertNotNull(outState.getBundle("unnamed.StateRegistry").getBundle("androidx:appcompat"));
    }
}
