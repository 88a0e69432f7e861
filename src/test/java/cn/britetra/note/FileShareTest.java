/*
 * Runs FileShare's shareFile against an HTTPS server started on localhost for each test, with a
 * certificate made on the spot by the JDK's keytool. Tests post calls through Launcher and check
 * the chooser intent the app starts, progress events, error codes and messages, cancellation, and
 * what stays under the cache's share-out folder. The release latch holds the /slow response open
 * until a test, or the @After step, lets it finish.
 */
package cn.britetra.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shares files served over https on this machine, with a self-signed certificate it trusts. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Launcher page = new Launcher();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpsServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // FileProvider caches its roots statically, and each test has a cache folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection must open it before the map can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File store = new File(folder.getRoot(), "local.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "local", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same keystore, so the server's self-signed certificate
        // is accepted by clients using this context.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Applies to every HttpsURLConnection created afterwards in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port, read back from getAddress to build base.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
        page.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        // Counting down first lets a /slow handler still waiting on the latch return instead of
        // holding its thread for up to 20 seconds; stop(0) then closes at once.
        release.countDown();
        server.stop(0);
    }

    /** /file.bin: 300,000 bytes; /hop/N: N+1 redirects to it; /slow: a body that stalls until released. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/hop/")) {
            // substring(5) drops "/hop/", so /hop/4 redirects to /hop/3 and so on down to /hop/0,
            // which redirects to /file.bin: five redirects in all.
            int hops = Integer.parseInt(path.substring(5));
            exchange.getResponseHeaders().add("Location", hops == 0 ? "/file.bin" : "/hop/" + (hops - 1));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/file.bin") || path.equals("/slow")) {
            // /slow announces 10,000,000 bytes but sends only 65,536, then stalls on the latch;
            // after release it sends another 65,536 and closes, still short of the announced
            // length.
            exchange.sendResponseHeaders(200, path.equals("/slow") ? 10_000_000 : 300_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[path.equals("/slow") ? 65_536 : 300_000]);
                out.flush();
                if (path.equals("/slow")) {
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[65_536]);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        } else {
            // Any other path, such as /gone, gets a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private JSONObject share(String url) throws Exception {
        // The name holds a slash; the assertion below expects the shared file to be called
        // a_b.pdf.
        String id = page.call("FileShare", "shareFile", "{\"url\":\"" + url + "\",\"name\":\"a/b.pdf\",\"mime\":\"application/pdf\"}");
        page.settle();
        return page.replies(id).get(0);
    }

    private File shareOut() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "share-out");
    }

    @Test
    public void aDownloadedFileIsOfferedToOtherApps() throws Exception {
        String progress = page.call("FileShare", "addListener", "{\"eventName\":\"shareProgress\"}");
        assertTrue(share(base + "/hop/4").getBoolean("success"));

        List<JSONObject> events = page.replies(progress);
        // The last progress event reports all 300,000 bytes as received.
        assertEquals(300_000, events.get(events.size() - 1).getJSONObject("data").getLong("received"));
        Intent chooser = page.started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
        // The chooser must leave out this app's own MainActivity.
        assertEquals(new ComponentName(page.controller.get(), MainActivity.class), excluded[0]);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // The stream is served by the app's file provider from a numbered folder under share_out.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .matches("content://cn\\.britetra\\.note\\.fileprovider/share_out/\\d+/a_b\\.pdf"));
        // The copy in share-out/<number>/ keeps its full 300,000 bytes.
        assertEquals(300_000, shareOut().listFiles()[0].listFiles()[0].length());
    }

    @Test
    public void badAddressesAndFailedDownloadsAreRejected() throws Exception {
        // An http address is refused as bad_url; /hop/5 makes six redirects, one more than the
        // passing test, and fails with download_failed and its message.
        assertEquals("bad_url", share("http://localhost/file.bin").getJSONObject("error").getString("code"));
        JSONObject tooManyHops = share(base + "/hop/5").getJSONObject("error");
        assertEquals("download_failed 下载地址跳转过多", tooManyHops.getString("code") + " " + tooManyHops.getString("message"));
        // The 404 from /gone is reported with a message of its own.
        assertEquals("下载链接已失效，请刷新列表后重试", share(base + "/gone").getJSONObject("error").getString("message"));
        assertTrue(page.started.isEmpty());
        // No chooser was started and no download folder is left behind.
        assertEquals(0, shareOut().listFiles().length);
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFolder() throws Exception {
        page.call("FileShare", "addListener", "{\"eventName\":\"shareProgress\"}");
        String id = page.call("FileShare", "shareFile", "{\"url\":\"" + base + "/slow\"}");
        // This settle returns while /slow is still stalled, so cancel arrives mid-download.
        page.settle();
        page.call("FileShare", "cancel", "{}");
        page.settle();
        // Releasing the latch lets the server's handler finish before the last settle.
        release.countDown();
        page.settle();
        assertEquals("cancelled", page.replies(id).get(0).getJSONObject("error").getString("code"));
        assertEquals(0, shareOut().listFiles().length);
    }

    @Test
    public void aShareAskedForRightAfterACancelLeavesThatCancelInForce() throws Exception {
        String cancelledId = page.call("FileShare", "shareFile", "{\"url\":\"" + base + "/slow\"}");
        page.settle();
        page.call("FileShare", "cancel", "{}");
        // No settle runs between cancel and the new call, so both are posted back to back while
        // /slow still stalls.
        String nextId = page.call("FileShare", "shareFile", "{\"url\":\"" + base + "/file.bin\"}");
        release.countDown();
        page.settle();
        assertEquals("cancelled", page.replies(cancelledId).get(0).getJSONObject("error").getString("code"));
        assertTrue(page.replies(nextId).get(0).getBoolean("success"));
        // Only the second share starts a chooser.
        assertEquals(1, page.started.size());
    }

    @Test
    public void foldersOlderThanHalfAnHourGoBeforeADownload() throws Exception {
        File old = new File(shareOut(), "1");
        File recent = new File(shareOut(), "2");
        assertTrue(old.mkdirs() && recent.mkdirs());
        // Folder 1 is aged 40 minutes, past half an hour; folder 2 keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 40 * 60 * 1000L);
        share(base + "/file.bin");
        // The share removed the old folder and kept the recent one.
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
