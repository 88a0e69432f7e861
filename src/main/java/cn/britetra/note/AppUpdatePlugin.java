/*
 * The app-update plugin. prepare runs before the bridge exists and removes whatever an earlier
 * update left in the app cache's folder app-update.
 */
package cn.britetra.note;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

import unnamed.BridgePlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends BridgePlugin {

    private static final String DIR = "app-update";

    static void prepare(MainActivity activity) {
        deleteTree(new File(activity.getCacheDir(), DIR));
    }

    /** Deletes depth-first, because File.delete fails on a non-empty directory. */
    private static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteTree(file);
            }
        }
        f.delete();
    }
}
