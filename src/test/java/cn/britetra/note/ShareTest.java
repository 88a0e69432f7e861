/*
 * Checks the ShareReceiver plugin with intents built by Launcher.intent, given either at start or
 * later through newIntent. Shared text and files wait until the page asks with getPending, files
 * are copied under the cache's shared folder with their count capped, and events report the
 * copying to listeners. The last tests check that release deletes only copies inside shared, and
 * that old copies are pruned on load.
 */
package cn.britetra.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test calls start itself with the intent it needs.
     */
    private final Launcher page = new Launcher();

    /**
     * Reads the items array of the first reply to one getPending call.
     */
    private JSONArray pending() throws Exception {
        String id = page.call("ShareReceiver", "getPending", "{}");
        page.settle();
        return page.replies(id).get(0).getJSONObject("data").getJSONArray("items");
    }

    private String listen(String event) throws Exception {
        String id = page.call("ShareReceiver", "addListener", "{\"eventName\":\"" + event + "\"}");
        page.settle();
        return id;
    }

    private File cache(String path) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
    }

    @Test
    public void sharedTextWaitsForThePageAndIsHandedOutOnce() throws Exception {
        // Subject "Plan", text "buy milk".
        page.start(Launcher.intent(new String[] {"text", "Plan", "buy", "milk"}));
        JSONObject item = pending().getJSONObject(0);
        assertEquals("buy milk", item.getString("text"));
        assertEquals("Plan", item.getString("subject"));
        // A second getPending finds nothing: items are handed out once.
        assertEquals(0, pending().length());
    }

    @Test
    public void atMostTwentyFilesAreCopiedWhileTheRestAreSkipped() throws Exception {
        page.start(new Intent(Intent.ACTION_MAIN));
        String received = listen("shareReceived");
        String receiving = listen("shareReceiving");
        // empty.txt has no content and leads the list, followed by f0 to f21: 23 files sent as one
        // SEND_MULTIPLE.
        List<String> words = new ArrayList<>(List.of("files", folder.newFile("empty.txt").getPath()));
        for (int i = 0; i < 22; i++) {
            File file = folder.newFile("f" + i + ".txt");
            Files.writeString(file.toPath(), "note " + i);
            words.add(file.getPath());
        }
        page.controller.newIntent(Launcher.intent(words.toArray(new String[0])));
        page.settle();

        JSONObject item = page.replies(received).get(0).getJSONObject("data");
        JSONArray files = item.getJSONArray("files");
        // f0 to f19 are copied, since empty.txt is skipped and does not count toward the 20.
        assertEquals(20, files.length());
        assertEquals("note 0", Files.readString(new File(files.getJSONObject(0).getString("path")).toPath()));
        assertTrue(files.getJSONObject(0).getString("path").startsWith(cache("shared").getPath()));
        JSONArray skipped = item.getJSONArray("skipped");
        assertEquals("empty.txt unreadable", skipped.getJSONObject(0).getString("name") + " " + skipped.getJSONObject(0).getString("reason"));
        // Skipped entries keep the order of the list: empty.txt, f20, then f21 at index 2.
        assertEquals("f21.txt too_many", skipped.getJSONObject(2).getString("name") + " " + skipped.getJSONObject(2).getString("reason"));
        assertEquals(3, skipped.length());
        List<JSONObject> brackets = page.replies(receiving);
        // The first shareReceiving event counts all 23 files, skipped ones too; the second ends it
        // with active false.
        assertEquals(23, brackets.get(0).getJSONObject("data").getInt("count"));
        assertFalse(brackets.get(1).getJSONObject("data").getBoolean("active"));
    }

    @Test
    public void viewedFilesAndSelectedTextAreImported() throws Exception {
        File doc = folder.newFile("doc.txt");
        Files.writeString(doc.toPath(), "viewed");
        page.start(Launcher.intent(new String[] {"view", doc.getPath()}));
        // " picked words " keeps its outer spaces here, and the assertion below expects them
        // trimmed.
        page.controller.newIntent(Launcher.intent(new String[] {"process", " picked words "}));
        page.settle();
        JSONArray items = pending();
        assertEquals("doc.txt", items.getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("name"));
        // Items are pending in arrival order: the viewed file first, then the selected text,
        // marked via select.
        assertEquals("picked words", items.getJSONObject(1).getString("text"));
        assertEquals("select", items.getJSONObject(1).getString("via"));
    }

    @Test
    public void releaseDeletesOnlyCopiesInsideShared() throws Exception {
        File copy = cache("shared/1-0.txt");
        File outside = cache("keep.txt");
        assertTrue(copy.getParentFile().mkdirs() && copy.createNewFile() && outside.createNewFile());
        page.start(new Intent(Intent.ACTION_MAIN));
        // The third path reaches keep.txt through "..", leaving shared; only the first, the file
        // inside shared, may be deleted.
        String id = page.call("ShareReceiver", "release", "{\"paths\":[\"" + copy + "\",\"" + outside
                + "\",\"" + cache("shared/../keep.txt") + "\"]}");
        page.settle();
        // release still succeeds when some paths are refused.
        assertTrue(page.replies(id).get(0).getBoolean("success"));
        assertFalse(copy.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void copiesOlderThanADayArePrunedOnLoad() throws Exception {
        File old = cache("shared/old.txt");
        File fresh = cache("shared/fresh.txt");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile() && fresh.createNewFile());
        // 25 hours is past a day, so only old.txt should be pruned.
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        page.start(new Intent(Intent.ACTION_MAIN));
        // pending() runs a settle, giving the load time to prune before the checks.
        pending();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
