/*
 * The plugin list in the assets can't be read, or names a class that is missing.
 */
package unnamed;

public class PluginLoadException extends Exception {

    public PluginLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
