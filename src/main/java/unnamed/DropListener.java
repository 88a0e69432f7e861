/*
 * The web view's drag listener: hands each drag event to the ShareReceiver plugin.
 */
package unnamed;

import android.view.DragEvent;
import android.view.View;

import cn.britetra.note.MainActivity;
import cn.britetra.note.ShareReceiverPlugin;

public class DropListener implements View.OnDragListener {

    private final MainActivity activity;

    public DropListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns false while the bridge isn't built or no plugin is named ShareReceiver. Otherwise
     * the plugin's own answer decides, and the entry's instance must be a ShareReceiverPlugin for
     * the cast to hold.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        WebBridge bridge = activity.bridge;
        PluginEntry plugin = bridge == null ? null : bridge.getPlugin("ShareReceiver");
        return plugin != null && ((ShareReceiverPlugin) plugin.instance).onDrag(view, event);
    }
}
