/*
 * Whether the app is in the foreground, and the plugin that tells the page when that changes.
 */
package unnamed;

public class AppStateHolder {

    public volatile boolean active;
    public volatile StatusListener statusListener;

    public static final class StatusListener {

        public final BridgePlugin plugin;

        public StatusListener(BridgePlugin plugin) {
            this.plugin = plugin;
        }
    }
}
