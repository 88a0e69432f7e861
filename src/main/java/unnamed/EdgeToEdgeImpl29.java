/*
 * SDK 29 enforces contrast behind the bars; it is turned off so that the scrims show as given.
 */
package unnamed;

import android.view.Window;

public class EdgeToEdgeImpl29 extends EdgeToEdgeImpl28 {

    @Override
    void colour(Window window, int statusScrim, int navigationScrim) {
        super.colour(window, statusScrim, navigationScrim);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
