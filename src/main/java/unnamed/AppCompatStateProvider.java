/*
 * The AppCompat hook that saves the activity's compat state; a plain Activity keeps none, so the
 * bundle is empty.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class AppCompatStateProvider implements StateRegistry.Provider {

    private final Activity activity;

    public AppCompatStateProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }
}
