/*
 * Joins the web view and the plugins. It creates one PluginEntry per plugin class, keyed by the
 * plugin's name, and loads each; page messages reach the plugins through messageHandler and
 * eventHandlers, and plugin work runs on handlerThread through handler.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebView;

import cn.britetra.note.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {

    /** Handles the page's messages of one type. */
    public interface EventHandler {
        void handle(JSONObject message) throws JSONException;
    }

    public final MainActivity activity;
    public final WebView webView;
    public final JsonPayload settings;
    public final Map<String, PluginEntry> pluginEntries = new LinkedHashMap<>();
    public final Map<String, EventHandler> eventHandlers = new ConcurrentHashMap<>();
    public final MessageHandler messageHandler;
    public final HandlerThread handlerThread = new HandlerThread("CapacitorPlugins");
    public final Handler handler;
    public final AppStateHolder appState = new AppStateHolder();

    /** The pending call that MainActivity keeps across a recreate. */
    public BridgeCall savedCall;

    public Object extra;

    public WebBridge(
            MainActivity activity,
            WebView webView,
            List<Class<? extends BridgePlugin>> plugins,
            JsonPayload settings
    ) {
        this.activity = activity;
        this.webView = webView;
        this.settings = settings;
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        messageHandler = new MessageHandler(this, webView);

        for (Class<? extends BridgePlugin> type : plugins) {
            try {
                PluginEntry entry = new PluginEntry(this, type);
                pluginEntries.put(entry.name, entry);
                entry.instance.load();
            } catch (ReflectiveOperationException e) {
                BridgeLog.error("Unable to load plugin " + type.getName(), e);
            }
        }
    }

    public PluginEntry getPlugin(String pluginId) {
        return pluginEntries.get(pluginId);
    }

    public PluginEntry pluginForRequestCode(int requestCode) {
        for (PluginEntry entry : pluginEntries.values()) {
            for (int code : entry.annotation.requestCodes()) {
                if (code == requestCode) {
                    return entry;
                }
            }
        }
        return null;
    }
}
