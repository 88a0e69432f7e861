/*
 * The start: runs MainActivity in its host, Robolectric, from the steps in the system property
 * run (see README). The first step makes the intent the app is started with; each later step
 * drives the lifecycle, posts a page call into the bridge or drops content on the web view. It
 * prints what the page sends and receives, each activity the app starts, and the app's cache.
 * Not a test: surefire runs it only when named with -Dtest=Launcher.
 */
package cn.britetra.note;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.DragEvent;
import android.webkit.WebView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageHandler;

/**
 * Robolectric supplies the Android classes; other tests build a Launcher with new and use start,
 * call, settle and replies directly, without running run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Another app's provider, offering local files as content://launcher.files/<path>. */
    public static class Files extends ContentProvider {

        /**
         * Registered under this authority by start, before the activity is built.
         */
        static final String AUTHORITY = "launcher.files";

        static Uri uri(String path) {
            return Uri.parse("content://" + AUTHORITY + new File(path).getAbsolutePath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the file's name and length, whatever projection is asked for; a missing
            // file reports length 0.
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Guessed from the file name's extension; null where the name gives no known type.
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only whatever mode is asked for; a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only serves reads; the write methods change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by start and replaced by Robolectric on recreate, so controller.get() returns the
     * current activity.
     */
    ActivityController<MainActivity> controller;
    /** What the bridge sent the page, and the activities the app started, in order. */
    final List<String> received = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    private boolean stopped;
    /**
     * Last callbackId handed out; call increments it before use, so the first id is "1".
     */
    private int callbackId;
    private String lastScript;

    @Test
    public void run() throws Exception {
        // Steps are separated by ";": -Drun="text Plan buy milk;call ShareReceiver getPending"
        // starts with shared text, then asks for it. Without the property the app is just
        // launched.
        String[] steps = System.getProperty("run", "launch").split(";");
        start(intent(words(steps[0])));
        for (int i = 1; i < steps.length; i++) {
            System.out.println("step: " + steps[i].trim());
            step(words(steps[i]));
            // Each step's effects are run and printed before the next step starts.
            settle();
        }
        // Lists every file left in the app's cache after the last step.
        printTree(controller.get().getCacheDir(), "cache");
    }

    void start(Intent intent) throws InterruptedException {
        // Done before building the activity, so content URIs in the start intent can already be
        // resolved.
        Robolectric.setupContentProvider(Files.class, Files.AUTHORITY);
        System.out.println("start: " + describe(intent));
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
    }

    private static String[] words(String step) {
        // Trimmed and split on any whitespace, so runs of spaces count as one separator.
        return step.trim().split("\\s+");
    }

    private static String rest(String[] words, int from) {
        // Joins with single spaces, so ["text", "-", "a", "b"] from 2 gives "a b".
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    static Intent intent(String[] words) {
        switch (words[0]) {
            case "launch":
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            case "text": {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, rest(words, 2));
                // A subject of "-" means none: "text - hello there" shares just the text "hello
                // there".
                return words[1].equals("-") ? send : send.putExtra(Intent.EXTRA_SUBJECT, words[1]);
            }
            case "files": {
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    uris.add(Files.uri(words[i]));
                }
                if (uris.size() == 1) {
                    String mime = URLConnection.guessContentTypeFromName(words[1]);
                    return new Intent(Intent.ACTION_SEND).setType(mime != null ? mime : "*/*")
                            .putExtra(Intent.EXTRA_STREAM, uris.get(0));
                }
                return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            case "view":
                // The data URI is the file's provider URI; its type may be null when the extension
                // is not known.
                return new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Files.uri(words[1]), URLConnection.guessContentTypeFromName(words[1]));
            case "process":
                return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                        .putExtra(Intent.EXTRA_PROCESS_TEXT, rest(words, 1));
            default:
                throw new IllegalArgumentException("unknown start: " + words[0]);
        }
    }

    void step(String[] words) throws Exception {
        switch (words[0]) {
            case "call":
                // Options default to "{}"; given ones are the rest of the step, joined back with
                // single spaces, and must be JSON.
                call(words[1], words[2], words.length > 3 ? rest(words, 3) : "{}");
                break;
            case "drop-text":
                drop(ClipData.newPlainText("drop", rest(words, 1)));
                break;
            case "drop-files": {
                String mime = URLConnection.guessContentTypeFromName(words[1]);
                // The clip's single MIME type comes from the first file only; later files are
                // added as items.
                ClipData clip = new ClipData("drop", new String[] {mime != null ? mime : "*/*"},
                        new ClipData.Item(Files.uri(words[1])));
                for (int i = 2; i < words.length; i++) {
                    clip.addItem(new ClipData.Item(Files.uri(words[i])));
                }
                drop(clip);
                break;
            }
            case "recreate":
                controller.recreate();
                break;
            case "back":
                controller.get().onBackPressed();
                // Shows whether back closed the activity.
                System.out.println("finishing: " + controller.get().isFinishing());
                break;
            case "stop":
                controller.pause().stop();
                // Remembered so a later destroy does not pause and stop an activity already
                // stopped.
                stopped = true;
                break;
            case "destroy":
                if (!stopped) {
                    controller.pause().stop();
                }
                controller.destroy();
                break;
            case "wait":
                // Keeps settling for the given milliseconds; each settle lasts at least 700 ms, so
                // the wait can overrun.
                long until = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < until) {
                    settle();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + words[0]);
        }
    }

    /**
     * Posts a plugin call the way the page does, through the bridge's JavaScript interface, and
     * returns its callbackId.
     */
    String call(String plugin, String method, String options) {
        // options is inserted as raw JSON, and callbackId goes out as a string.
        String message = "{\"type\":\"message\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"callbackId\":\"" + (++callbackId) + "\",\"options\":" + options + "}";
        System.out.println("page -> " + message);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
        // The same value the message carried, for matching with replies.
        return String.valueOf(callbackId);
    }

    /** The messages the bridge sent the page for one callbackId, in order. */
    List<JSONObject> replies(String callbackId) throws JSONException {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : received) {
            // Takes the text between the first "(" and the last character: for
            // f({"callbackId":"1"}) it parses {"callbackId":"1"}. A script with no callbackId
            // throws JSONException.
            JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
            if (message.getString("callbackId").equals(callbackId)) {
                replies.add(message);
            }
        }
        return replies;
    }

    /** Drags the clip onto the web view and drops it there. */
    void drop(ClipData clip) {
        ClipDescription description = clip.getDescription();
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // Only the drop carries the clip; the other events carry just its description, as on a
            // device.
            DragEvent event = DragEventBuilder.newBuilder().setAction(action).setClipDescription(description)
                    .setClipData(action == DragEvent.ACTION_DROP ? clip : null).build();
            // Prints whether the web view took each event.
            System.out.println("drag " + action + " taken: " + webView().dispatchDragEvent(event));
        }
    }

    private WebView webView() {
        return controller.get().bridge.webView;
    }

    /**
     * Runs the UI thread's tasks until nothing has happened for a while, printing each message
     * the bridge evaluates in the page and each activity the app starts.
     */
    void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        // Stops once 700 ms pass without running a task; each task restarts that wait.
        while (System.currentTimeMillis() - quietSince < 700) {
            if (main.isIdle()) {
                // While idle, sleeping gives other threads time to post work to the main looper.
                Thread.sleep(20);
                continue;
            }
            main.runOneTask();
            quietSince = System.currentTimeMillis();
            MainActivity activity = controller.get();
            if (activity.bridge != null) {
                // Only the most recent evaluation is exposed, so it is read after every single
                // task.
                String script = shadowOf(activity.bridge.webView).getLastEvaluatedJavascript();
                // Compared by identity, so the same object seen again after a later task is not
                // recorded twice.
                if (script != null && script != lastScript) {
                    System.out.println("page <- " + script);
                    received.add(script);
                    lastScript = script;
                }
            }
            Intent intent;
            // Drains every activity started during the task, in order.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("app started: " + describe(intent));
                started.add(intent);
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Intent extras are described recursively, so a chooser shows the intent it wraps;
                // arrays print their elements.
                text.append("\n    ").append(key).append(" = ").append(value instanceof Intent
                        ? describe((Intent) value)
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }

    private static void printTree(File file, String name) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, which is printed with its size; an empty folder
        // prints nothing.
        if (children == null) {
            System.out.println(name + " (" + file.length() + " bytes)");
            return;
        }
        // Sorted so the listing comes out in the same order each run.
        Arrays.sort(children);
        for (File child : children) {
            printTree(child, name + "/" + child.getName());
        }
    }
}
