/*
 * The activity's back callbacks, asked newest first; when none takes the back press, the default
 * back runs. The dispatcher belongs to its activity, so callbacks go with it.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BackDispatcher {

    public interface Callback {
        /** Returns true when it handled the back press. */
        boolean handleBack();
    }

    private final List<Callback> callbacks = new ArrayList<>();

    public void addCallback(Activity owner, Callback callback) {
        callbacks.add(callback);
    }

    boolean dispatch() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).handleBack()) {
                return true;
            }
        }
        return false;
    }
}
