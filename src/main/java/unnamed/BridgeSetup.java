/*
 * What MainActivity builds its bridge from: the plugin classes, the saved instance state and the
 * bridge's settings.
 */
package unnamed;

import android.os.Bundle;

import cn.britetra.note.MainActivity;

import java.util.ArrayList;

public class BridgeSetup {

    public final MainActivity activity;
    public final ArrayList<Class<? extends BridgePlugin>> plugins = new ArrayList<>();
    public Bundle instanceState;
    public Object extra;
    public JsonPayload bridgeSettings = new JsonPayload();

    public BridgeSetup(MainActivity activity) {
        this.activity = activity;
    }
}
