/*
 * Downloads a file from an https URL on a single background thread into a folder named by
 * timestamp under the app cache, then offers it to other apps through an ACTION_SEND chooser
 * backed by FileProvider. shareFile checks the input and queues runShareFile. runShareFile prunes
 * old folders, calls download, and posts the chooser to the UI thread. The volatile cancelled flag
 * and the active connection are shared between the worker and cancel, which sets the flag and
 * disconnects. Progress goes to listeners as shareProgress events, and any exception in
 * runShareFile deletes the new folder before the call is rejected.
 */
package cn.britetra.note;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BridgeCall;
import unnamed.BridgeLog;
import unnamed.BridgePlugin;
import unnamed.FileTooLargeException;
import unnamed.JsonPayload;
import unnamed.UserMessageException;

/**   仅分享。下载后走 ACTION_SEND + FileProvider。    */
@CapacitorPlugin(name = "FileShare")
public class FileSharePlugin extends BridgePlugin {

    private static final String TAG = "FileShare";
    private static final String DIR = "share-out";
    // 单文件大小上限
    private static final long MAX_BYTES = 2L * 1024 * 1024 * 1024;
    /**
     * With redirects counted from zero, five redirects are followed and the sixth fails.
     */
    private static final int MAX_REDIRECTS = 5;
    // 缓存保留时长
    private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000L;
    /**
     * Before each download, folders last modified more than 30 minutes ago are pruned.
     */
    private static final long DOWNLOAD_CLEAN_AGE_MS = 30 * 60 * 1000L;

    /**
     * A single thread runs cleanup and downloads one after another, so pruning never overlaps a
     * download queued on this executor.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by cancel and read by the worker thread; volatile makes the change visible without
     * locking. Each share resets it when the worker starts it, so a share still running keeps its
     * cancel, and a cancel that came after the share's shareFile call stays in force.
     */
    private volatile boolean cancelled;
    /**
     * Counts cancel calls, so the worker can tell whether a cancel came after a share was asked
     * for.
     */
    private volatile int cancels;
    /**
     * Holds the current connection so cancel can disconnect it from another thread; runShareFile
     * clears it when it finishes.
     */
    private volatile HttpURLConnection active;

    @Override
    public void load() {
        // Runs the initial pruning on the worker so load does not block on file I/O.
        worker.execute(this::cleanOld);
    }

    private void cleanOld() {
        cleanOlderThan(CACHE_TTL_MS);
    }

    /**
     * Only the direct children of share-out are aged, each by its own lastModified, and an old one
     * is removed whole. If share-out does not exist, listFiles returns null and nothing happens.
     */
    private void cleanOlderThan(long maxAgeMs) {
        File[] dirs = cacheDir().listFiles();
        if (dirs == null) return;

        // Example: with now = 10,000,000 ms and maxAgeMs = 1,800,000, the cutoff is 8,200,000 and
        // anything modified earlier is deleted.
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        for (File d : dirs) {
            if (d.lastModified() < cutoff) {
                deleteTree(d);
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. The results of
     * delete are not checked.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;

        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteTree(file);
            }
        }

        f.delete();
    }

    @PluginMethod
    public void shareFile(BridgeCall call) {
        String url = call.getString("url", null);
        // The name becomes a path component inside the timestamp folder, so it is sanitised before
        // use.
        String fileName = safeName(call.getString("name", null));
        String mime = call.getString("mime", null);
        // A missing or empty mime falls back to a generic binary type, so setType always gets a
        // value.
        if (TextUtils.isEmpty(mime)) mime = "application/octet-stream";

        // Only https is accepted here, and download applies the same rule to every redirect
        // target.
        if (url == null || !url.startsWith("https://")) {
            call.reject("只支持 https 地址", "bad_url", null);
            return;
        }

        final int cancelsBefore = cancels;

        final String finalMime = mime;

        // The call is not settled here; it is resolved or rejected later on the worker or the UI
        // thread.
        worker.execute(() -> {
            cancelled = cancels != cancelsBefore;
            runShareFile(fileName, url, finalMime, call);
        });
    }

    private void runShareFile(
            String fileName,
            String url,
            String mime,
            BridgeCall call
    ) {
        // Pruning runs before the new folder is created, so this download's folder is never a
        // candidate.
        cleanOlderThan(DOWNLOAD_CLEAN_AGE_MS);

        // The folder name is the current time in milliseconds. If mkdirs returns false, for
        // example because that folder already exists, the share is rejected.
        File dir = new File(cacheDir(), String.valueOf(System.currentTimeMillis()));
        File out = new File(dir, fileName);

        try {
            if (!dir.mkdirs()) {
                throw new UserMessageException("无法写入手机缓存");
            }

            download(url, out);

            // 分享
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    out
            );

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // ClipData carries the same URI, so the read grant reaches the target through clip
            // data as well as EXTRA_STREAM.
            intent.setClipData(ClipData.newUri(getContext().getContentResolver(), fileName, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 选择器中排除本应用
            Intent chooser = Intent.createChooser(intent, "发送到");
            // The grant flag is repeated on the chooser intent so it also applies to the wrapper
            // the chooser receives.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Lists MainActivity as excluded, so the chooser does not offer this app as a target.
            chooser.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    new android.os.Parcelable[]{
                            new ComponentName(getContext(), MainActivity.class)
                    }
            );

            // startActivity runs on the UI thread, and the call is resolved or rejected there
            // rather than on the worker.
            getActivity().runOnUiThread(() -> launchChooser(chooser, call));

        } catch (Exception e) {
            // Any failure, cancellation included, removes the whole timestamp folder along with
            // its partial file.
            deleteTree(dir);

            // Cancellation is detected by the flag, not by the exception type, because a
            // disconnect from cancel can surface as any IOException.
            if (cancelled) {
                call.reject("已取消", "cancelled", null);
            } else {
                BridgeLog.errorWithTag(TAG, "下载失败：" + e, null);

                // Only FileTooLargeException maps to too_large; every other exception maps to
                // download_failed.
                String code = (e instanceof FileTooLargeException)
                        ? "too_large"
                        : "download_failed";

                // UserMessageException text is passed through as is. Any other exception, such as
                // a timeout, gets a generic network message instead of its raw text.
                String msg = (e instanceof UserMessageException)
                        ? e.getMessage()
                        : "网络连接失败，请稍后重试";

                call.reject(msg, code, null);
            }

        } finally {
            // Cleared on both success and failure, so a later cancel has no finished connection to
            // disconnect.
            active = null;
        }
    }

    /**
     * If the chooser cannot be started, the call is rejected with chooser_failed, and the
     * downloaded file stays in the cache until it is pruned.
     */
    private void launchChooser(Intent chooser, BridgeCall call) {
        try {
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            BridgeLog.errorWithTag(TAG, "打开分享面板失败", e);
            call.reject("打开分享面板失败", "chooser_failed", null);
        }
    }

    @PluginMethod
    public void cancel(BridgeCall call) {
        // The flag is set first so the worker sees it at its next check, even when no connection
        // is open yet.
        cancels++;
        cancelled = true;

        // Read once into a local because the worker may null active between the check and the
        // disconnect.
        HttpURLConnection c = active;
        if (c != null) {
            c.disconnect();
        }

        // Resolves at once; the pending share call is rejected with cancelled from the worker.
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        // Drops queued tasks and interrupts the running one.
        worker.shutdownNow();
    }

    private File cacheDir() {
        return new File(getContext().getCacheDir(), DIR);
    }

    /**
     * Follows redirects by hand, checks the size and free space, and then streams the body into
     * out while reporting progress. Throws InterruptedIOException on cancel, FileTooLargeException
     * past MAX_BYTES, and UserMessageException for HTTP errors, low storage or a short body.
     */
    private void download(String urlStr, File out) throws Exception {
        int redirects = 0;
        HttpURLConnection conn;

        while (true) {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            // Redirects are handled manually so every hop can be counted and checked for https.
            conn.setInstanceFollowRedirects(false);
            // Published before connecting so cancel can disconnect it while getResponseCode is
            // blocked.
            active = conn;

            if (cancelled) {
                throw new InterruptedIOException("cancelled");
            }

            int code = conn.getResponseCode();

            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();

                // The post-increment compares the count before this hop: when redirects is already
                // 5, the redirect is refused. A 3xx response without Location also fails.
                if (loc == null || redirects++ >= MAX_REDIRECTS) {
                    throw new UserMessageException("下载地址跳转过多");
                }

                urlStr = new URL(new URL(urlStr), loc).toString();

                if (!urlStr.startsWith("https://")) {
                    throw new UserMessageException("下载地址不安全");
                }

                continue;
            }

            // Only 200 is accepted, so other 2xx codes such as 206 also fail here.
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();

                String msg = (code == HttpURLConnection.HTTP_FORBIDDEN
                        || code == HttpURLConnection.HTTP_NOT_FOUND)
                        ? "下载链接已失效，请刷新列表后重试"
                        : "服务器暂时无法下载（" + code + "）";

                throw new UserMessageException(msg);
            }

            break;
        }

        // The value is -1 when Content-Length is absent. The size and space checks are then
        // skipped, and only the running count limits the download.
        long total = conn.getContentLengthLong();

        if (total > MAX_BYTES) {
            conn.disconnect();
            throw new FileTooLargeException();
        }

        File parent = out.getParentFile();
        // Requires the file size plus a 64 MiB margin to be free: a 100 MiB file needs 164 MiB
        // usable.
        if (total > 0 && parent.getUsableSpace() < total + (64L << 20)) {
            conn.disconnect();
            throw new UserMessageException("手机存储空间不足");
        }

        long written = 0;
        long lastReport = 0;

        // The first event lets the UI show 0 before any bytes arrive.
        report(0, total);

        try (InputStream in = conn.getInputStream();
             OutputStream os = new FileOutputStream(out)) {

            byte[] buf = new byte[65536];
            int n;

            while ((n = in.read(buf)) != -1) {
                // The flag is checked on every chunk, so a cancel stops the copy at the next read
                // that returns data.
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }

                written += n;

                // 防 Content-Length 缺失或撒谎
                if (written > MAX_BYTES) {
                    throw new FileTooLargeException();
                }

                os.write(buf, 0, n);

                // Sends at most one event per 256 KiB. With full 64 KiB reads this is every fifth
                // read (327,680 bytes > 262,144).
                if (written - lastReport > (256 << 10)) {
                    lastReport = written;
                    report(written, total);
                }
            }
        } finally {
            // Disconnects on every exit from the copy, exceptions included.
            conn.disconnect();
        }

        // A cancel that arrives after the last chunk still fails the share instead of opening the
        // chooser.
        if (cancelled) {
            throw new InterruptedIOException("cancelled");
        }

        // With a known length, a body that ends early, such as 900 of 1000 bytes, is rejected.
        // With an unknown length, any size up to the cap is accepted.
        if (total > 0 && written != total) {
            throw new UserMessageException("下载不完整，请重试");
        }

        // The final event reports the exact count, which the throttled loop may have skipped.
        report(written, total);
    }

    private void report(long received, long total) {
        JsonPayload data = new JsonPayload();
        data.put("received", received);
        // An unknown length of -1 is sent as 0.
        data.put("total", Math.max(total, 0));
        notifyListeners("shareProgress", data);
    }

    /**
     * Builds one path component of at most 200 UTF-8 bytes. Reserved and control characters become
     * underscores, leading dots are removed, and a short extension is kept while the base is
     * shortened.
     */
    public static String safeName(String name) {
        String cleanName = (name == null)
                ? ""
                : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();

        // Stripping leading dots turns . and .. into an empty name, which then becomes file, and
        // stops hidden names.
        while (cleanName.startsWith(".")) {
            cleanName = cleanName.substring(1);
        }

        if (cleanName.isEmpty()) {
            cleanName = "file";
        }

        int dot = cleanName.lastIndexOf('.');

        // dot > 0 skips a leading dot, and the length test keeps only suffixes of up to 16
        // characters including the dot. report.pdf gives .pdf, while a 20-character suffix stays
        // part of the base.
        String ext = (dot > 0 && cleanName.length() - dot <= 16)
                ? cleanName.substring(dot)
                : "";

        String base = ext.isEmpty()
                ? cleanName
                : cleanName.substring(0, dot);

        // The budget counts bytes, not characters, because each CJK character takes three UTF-8
        // bytes.
        int budget = 200 - ext.getBytes(StandardCharsets.UTF_8).length;

        // Removes one code point at a time from the end, so surrogate pairs are never split.
        // Example: 70 CJK characters (210 bytes) with .txt (budget 196) are cut to 65 characters,
        // which is 195 bytes.
        while (base.getBytes(StandardCharsets.UTF_8).length > budget) {
            base = base.substring(
                    0,
                    base.offsetByCodePoints(
                            0,
                            base.codePointCount(0, base.length()) - 1
                    )
            );
        }

        return (base.isEmpty() ? "file" : base) + ext;
    }
}
