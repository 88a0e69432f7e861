/*
 * SDK 28 brings the display cutout: content may use the short edges beside it.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class EdgeToEdgeImpl28 extends EdgeToEdgeImpl {

    @Override
    public void adjustWindow(Window window) {
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    static void setCutoutMode(Window window, int mode) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = mode;
        window.setAttributes(attributes);
    }
}
