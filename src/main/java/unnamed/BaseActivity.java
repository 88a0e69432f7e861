/*
 * The activity base that MainActivity builds on: a saved-state registry, listeners run when the
 * context is ready (before onCreate), and a back dispatcher asked before the default back.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class BaseActivity extends Activity {

    public interface ContextListener {
        void onContextAvailable(Context context);
    }

    public static final class SavedStateController {
        public final StateRegistry registry = new StateRegistry();
    }

    public final SavedStateController savedStateController = new SavedStateController();

    private final List<ContextListener> contextListeners = new ArrayList<>();
    private BackDispatcher backDispatcher;

    /** Creates the dispatcher on first use. */
    public final Supplier<BackDispatcher> backDispatcherLazy = () -> {
        if (backDispatcher == null) {
            backDispatcher = new BackDispatcher();
        }
        return backDispatcher;
    };

    public void addContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        savedStateController.registry.restore(savedInstanceState);
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedStateController.registry.save(outState);
    }

    @Override
    public void onBackPressed() {
        if (!backDispatcherLazy.get().dispatch()) {
            super.onBackPressed();
        }
    }
}
