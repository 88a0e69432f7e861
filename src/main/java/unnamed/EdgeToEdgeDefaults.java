/*
 * The navigation bar's default scrims, and the SDK variant of EdgeToEdgeImpl once chosen.
 */
package unnamed;

import android.graphics.Color;

public final class EdgeToEdgeDefaults {

    public static int defaultLightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff);
    public static int defaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
    public static EdgeToEdgeImpl cachedImpl;

    private EdgeToEdgeDefaults() {
    }
}
