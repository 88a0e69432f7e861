/*
 * Reads the plugin classes listed in the assets file capacitor.plugins.json, a JSON array of
 * {pkg, classpath}.
 */
package unnamed;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the asset list into plugin classes in file order, and returns them all or none.
 */
public class AssetsHelper {

    static final String PLUGINS_FILE = "capacitor.plugins.json";

    private final AssetManager assets;

    public AssetsHelper(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Reads the whole asset into one string before parsing, because the array may span several
     * lines; dropping the line breaks changes nothing, since JSON allows no raw line break inside
     * a string.
     */
    public List<Class<? extends BridgePlugin>> loadPluginClasses() throws PluginLoadException {
        StringBuilder json = new StringBuilder();
        List<Class<? extends BridgePlugin>> classes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(assets.open(PLUGINS_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            JSONArray entries = new JSONArray(json.toString());
            for (int i = 0; i < entries.length(); i++) {
                String classpath = entries.getJSONObject(i).getString("classpath");
                // Only the classpath key is read. asSubclass throws ClassCastException when the
                // named class doesn't extend BridgePlugin, so a wrong entry fails the load just
                // like a missing class.
                classes.add(Class.forName(classpath).asSubclass(BridgePlugin.class));
            }
        } catch (IOException | JSONException | ClassNotFoundException | ClassCastException e) {
            // An unreadable asset, bad JSON, an element without classpath, or an unknown or wrong
            // class all end here as one PluginLoadException, with no partial list.
            throw new PluginLoadException("Could not load plugins from " + PLUGINS_FILE, e);
        }
        return classes;
    }
}
