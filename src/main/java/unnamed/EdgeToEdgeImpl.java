/*
 * Lays the content behind the status and navigation bars, colours them with their styles' scrims
 * and picks dark icons on light bars. This base works through the system UI flags; the SDK
 * variants change only what their level changes.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.view.Window;

public class EdgeToEdgeImpl {

    public void setUp(BarStyle statusBar, BarStyle navigationBar, Window window, View view) {
        Resources resources = view.getResources();
        layOut(window, view);
        colour(window, statusBar.scrim(resources), navigationBar.scrim(resources));
        icons(window, view, !statusBar.isDark(resources), !navigationBar.isDark(resources));
    }

    /** Before SDK 28 there is no display cutout to lay out around. */
    public void adjustWindow(Window window) {
    }

    void layOut(Window window, View view) {
        view.setSystemUiVisibility(view.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    void colour(Window window, int statusScrim, int navigationScrim) {
        window.setStatusBarColor(statusScrim);
        window.setNavigationBarColor(navigationScrim);
    }

    void icons(Window window, View view, boolean darkStatusIcons, boolean darkNavigationIcons) {
        int flags = view.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (darkStatusIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (darkNavigationIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        view.setSystemUiVisibility(flags);
    }
}
