/*
 * From SDK 35 the system no longer paints bar colours; behind the navigation bar it draws its own
 * scrim while contrast is enforced, so that is kept on when the style asks for a scrim.
 */
package unnamed;

import android.view.Window;

public class EdgeToEdgeImpl35 extends EdgeToEdgeImpl30 {

    @Override
    void colour(Window window, int statusScrim, int navigationScrim) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(navigationScrim != 0);
    }
}
