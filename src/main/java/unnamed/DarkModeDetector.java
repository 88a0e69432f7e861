/*
 * Tells dark mode from the resources' uiMode.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DarkModeDetector {

    public boolean isDark(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
