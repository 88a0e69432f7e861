/*
 * Robolectric tests that start the main activity through a Launcher and check the window and the
 * web page. They cover the bar icons across a switch to night mode, the cutout mode each
 * edge-to-edge variant sets, back navigation, dropped clips, shares relaunched from history and
 * leftover update files. Each test calls page.start first, then reads state through
 * page.controller or sends plugin calls with page.call and reads their replies after page.settle.
 */
package cn.britetra.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.EdgeToEdgeDefaults;
import unnamed.EdgeToEdgeImpl;
import unnamed.EdgeToEdgeImpl28;
import unnamed.EdgeToEdgeImpl30;
import unnamed.EdgeToEdgeImpl35;
import unnamed.RunnerView;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    /**
     * JUnit builds a new WindowTest for each test method, so every test gets its own Launcher.
     */
    private final Launcher page = new Launcher();

    /**
     * Counts only direct children of the decor view that are RunnerView instances. The first test
     * expects exactly one, so a second attach would count 2.
     */
    private static int runnerViews(ViewGroup decor) {
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            count += decor.getChildAt(i) instanceof RunnerView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void barIconsFollowASwitchToDarkMode() throws Exception {
        page.start(new Intent(Intent.ACTION_MAIN));
        Window window = page.controller.get().getWindow();
        assertTrue(EdgeToEdgeDefaults.cachedImpl instanceof EdgeToEdgeImpl35);
        assertEquals(1, runnerViews((ViewGroup) window.getDecorView()));
        // Masking with both ignores other appearance bits, so the first check needs both light
        // flags set and the night check needs both cleared.
        int both = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals(both, window.getInsetsController().getSystemBarsAppearance() & both);

        // Adding the +night qualifier alone changes nothing for the activity until
        // configurationChange delivers the new configuration.
        RuntimeEnvironment.setQualifiers("+night");
        page.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(0, window.getInsetsController().getSystemBarsAppearance() & both);
        // After the switch, contrast is expected to be enforced for the navigation bar only, not
        // for the status bar.
        assertTrue(window.isNavigationBarContrastEnforced());
        assertFalse(window.isStatusBarContrastEnforced());
    }

    @Test
    public void eachVariantSetsTheCutoutModeOfItsLevel() throws Exception {
        page.start(new Intent(Intent.ACTION_MAIN));
        Window window = page.controller.get().getWindow();
        // The variants are applied one after another to the same window, so each assertion sees
        // the mode left by the latest adjustWindow. A variant that leaves the mode untouched would
        // still read SHORT_EDGES after EdgeToEdgeImpl28.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
        new EdgeToEdgeImpl28().adjustWindow(window);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);
        new EdgeToEdgeImpl().adjustWindow(window);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);
        new EdgeToEdgeImpl30().adjustWindow(window);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void backGoesBackInThePageBeforeItLeaves() throws Exception {
        page.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = page.controller.get();
        // One back press with canGoBack true must call goBack once and leave the activity running.
        // Finishing is expected only once the web view cannot go back.
        shadowOf(activity.bridge.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.bridge.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.bridge.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void droppedTextGoesDownTheSharePathAndOtherTypesAreRefused() throws Exception {
        page.start(new Intent(Intent.ACTION_MAIN));
        // Both listeners are registered before any drop. This way their call ids collect the later
        // dropState and shareReceived events.
        String drops = page.call("ShareReceiver", "addListener", "{\"eventName\":\"dropState\"}");
        String shares = page.call("ShareReceiver", "addListener", "{\"eventName\":\"shareReceived\"}");
        // A PDF clip must yield no dropState reply at all. Plain text must yield one, plus a
        // shareReceived item whose via is drop.
        page.drop(new ClipData("pdf", new String[] {"application/pdf"},
                new ClipData.Item(Uri.parse("content://launcher.files/a.pdf"))));
        page.settle();
        assertTrue(page.replies(drops).isEmpty());

        page.drop(ClipData.newPlainText("note", "dropped words"));
        page.settle();
        assertFalse(page.replies(drops).isEmpty());
        JSONObject item = page.replies(shares).get(0).getJSONObject("data");
        assertEquals("dropped words", item.getString("text"));
        assertEquals("drop", item.getString("via"));
    }

    @Test
    public void aShareRelaunchedFromHistoryIsNotImportedAgain() throws Exception {
        // Because of the history flag, getPending must reply with an empty items array, and the
        // intent must carry EXTRA_HANDLED set to true.
        Intent share = Launcher.intent(new String[] {"text", "-", "once"});
        page.start(share.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        String id = page.call("ShareReceiver", "getPending", "{}");
        page.settle();
        assertEquals(0, page.replies(id).get(0).getJSONObject("data").getJSONArray("items").length());
        assertTrue(page.controller.get().getIntent().getBooleanExtra(ShareReceiverPlugin.EXTRA_HANDLED, false));
    }

    @Test
    public void startClearsWhatAnEarlierUpdateLeft() throws Exception {
        File leftOver = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app-update/1.2/app.apk");
        // The leftover is nested as app-update/1.2/app.apk, and after start the whole app-update
        // directory must be gone. Joining mkdirs and createNewFile fails the test early if the
        // file cannot be made.
        assertTrue(leftOver.getParentFile().mkdirs() && leftOver.createNewFile());
        page.start(new Intent(Intent.ACTION_MAIN));
        assertFalse(leftOver.getParentFile().getParentFile().exists());
        assertTrue(page.controller.get().bridge.pluginEntries.containsKey("AppUpdate"));
    }
}
