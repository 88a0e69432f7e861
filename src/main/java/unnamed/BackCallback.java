/*
 * Back goes back in the web view's history while it has one; otherwise the default back runs.
 */
package unnamed;

import cn.britetra.note.MainActivity;

public class BackCallback implements BackDispatcher.Callback {

    private final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleBack() {
        WebBridge bridge = activity.bridge;
        if (bridge == null || !bridge.webView.canGoBack()) {
            return false;
        }
        bridge.webView.goBack();
        return true;
    }
}
