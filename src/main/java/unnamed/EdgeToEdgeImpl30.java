/*
 * SDK 30 replaces the system UI flags: the decor stops fitting system windows, the insets
 * controller sets the bar icons, and content may use every edge around a cutout.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class EdgeToEdgeImpl30 extends EdgeToEdgeImpl29 {

    @Override
    public void adjustWindow(Window window) {
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
    }

    @Override
    void layOut(Window window, View view) {
        window.setDecorFitsSystemWindows(false);
    }

    @Override
    void icons(Window window, View view, boolean darkStatusIcons, boolean darkNavigationIcons) {
        int appearance = (darkStatusIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                | (darkNavigationIcons ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
        window.getInsetsController().setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
