/*
 * Saved-state providers by key: save writes each provider's bundle into the activity's saved
 * state, and after a recreate consumeRestoredState hands each key's bundle back once.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class StateRegistry {

    public interface Provider {
        Bundle saveState();
    }

    private static final String KEY = "unnamed.StateRegistry";

    private final Map<String, Provider> providers = new LinkedHashMap<>();
    private Bundle restored;

    public void registerProvider(String key, Provider provider) {
        providers.put(key, provider);
    }

    public Bundle consumeRestoredState(String key) {
        if (restored == null) {
            return null;
        }
        Bundle state = restored.getBundle(key);
        restored.remove(key);
        return state;
    }

    void restore(Bundle savedInstanceState) {
        restored = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY);
    }

    void save(Bundle outState) {
        Bundle states = new Bundle();
        for (Map.Entry<String, Provider> entry : providers.entrySet()) {
            states.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        outState.putBundle(KEY, states);
    }
}
