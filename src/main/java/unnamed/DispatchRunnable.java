/*
 * Applies the two bar styles to the activity's window through the chosen EdgeToEdgeImpl, for the
 * current light or dark mode.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class DispatchRunnable implements Runnable {

    private final EdgeToEdgeImpl impl;
    private final BarStyle statusBar;
    private final BarStyle navigationBar;
    private final Activity activity;
    private final View decorView;

    public DispatchRunnable(
            EdgeToEdgeImpl impl,
            BarStyle statusBar,
            BarStyle navigationBar,
            Activity activity,
            View decorView
    ) {
        this.impl = impl;
        this.statusBar = statusBar;
        this.navigationBar = navigationBar;
        this.activity = activity;
        this.decorView = decorView;
    }

    @Override
    public void run() {
        impl.setUp(statusBar, navigationBar, activity.getWindow(), decorView);
    }
}
