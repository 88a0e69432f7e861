/*
 * The AppCompat hook run when the activity's context is ready, before onCreate: it takes back
 * the compat state that AppCompatStateProvider saved.
 */
package unnamed;

import android.content.Context;

public class AppCompatContextListener implements BaseActivity.ContextListener {

    private final BaseActivity activity;

    public AppCompatContextListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        activity.savedStateController.registry.consumeRestoredState("androidx:appcompat");
    }
}
