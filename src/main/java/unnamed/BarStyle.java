/*
 * A system bar's scrim colour in light and in dark mode.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Asks the detector on every call, so the result follows the resources' current configuration
 * rather than the one at construction.
 */
public class BarStyle {

    private final int lightScrim;
    private final int darkScrim;
    private final DarkModeDetector detector;

    public BarStyle(int lightScrim, int darkScrim, DarkModeDetector detector) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.detector = detector;
    }

    public boolean isDark(Resources resources) {
        return detector.isDark(resources);
    }

    /**
     * For example, a uiMode with night set to yes gives darkScrim; any other night value gives
     * lightScrim.
     */
    public int scrim(Resources resources) {
        return isDark(resources) ? darkScrim : lightScrim;
    }
}
