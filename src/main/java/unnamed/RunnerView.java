/*
 * A hidden view in the decor view that runs its runnable again on each configuration change, so
 * the system bars follow a switch between light and dark mode.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public class RunnerView extends View {

    private final Runnable runnable;

    public RunnerView(Runnable runnable, Context context) {
        super(context);
        this.runnable = runnable;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        runnable.run();
    }
}
