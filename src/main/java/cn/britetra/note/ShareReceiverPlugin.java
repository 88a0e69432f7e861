/*
 * Turns incoming share, view, process-text and drag-and-drop content into "shareReceived" events
 * for the web layer. Intents and drops are first parsed on the calling thread into text, subject,
 * a MIME hint and a list of content URIs. The single-thread worker then copies each stream into
 * cache/shared through buildItem and copyFile, and deliver hands the result to the bridge handler.
 * There, dispatchItem either fires the event or queues the item in pending until getPending drains
 * it. release and the startup cleanup remove the copies.
 */
package cn.britetra.note;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import unnamed.JSArray;
import unnamed.JSObject;
import unnamed.Logger;
import unnamed.Plugin;
import unnamed.PluginCall;

/**
 * 接收“分享到 Note”、“选择文本后点击 Note”与拖放进来的内容。
 *
 * Android 入口 ACTION_SEND / ACTION_SEND_MULTIPLE / ACTION_VIEW / ACTION_PROCESS_TEXT 都映射为插件事件：
 * {text?, subject?, files: [{path, mime, name, size}]}。
 *
 * 文件只作为临时通道存在：先复制到应用 cache 的 shared 目录；前端拿到内容后调用 release 删除临时副本；
 * 未被消费的副本超过 24 小时后在插件加载时清理。
 */
@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {

    /**
     * Event and directory names are shared with the web side; EVENT carries items, RECEIVING_EVENT
     * brackets copying, and DROP_EVENT reports drag hover state.
     */
    private static final String TAG = "ShareReceiver";
    private static final String EVENT = "shareReceived";
    private static final String CACHE_DIR = "shared";
    private static final String RECEIVING_EVENT = "shareReceiving";
    private static final String DROP_EVENT = "dropState";
    /** 已处理过的 Intent 上的附加标记 */
    static final String EXTRA_HANDLED = "cn.britetra.note.SHARE_HANDLED";
    // 单个文件（流）不能超过 1 GB，超过就丢弃并在 skipped 里告诉前端
    private static final long MAX_FILE_BYTES = 1024L * 1024 * 1024;
    /**
     * Counts only successfully copied files per item; streams beyond this limit are reported in
     * skipped with reason too_many.
     */
    private static final int MAX_FILES = 20;
    // 未被前端消费的临时副本保留时间（超过则清理）
    private static final long CACHE_TTL_MS = 24L * 60 * 60 * 1000;

    /**
     * A single thread runs copying, cleanup and getPending hand-off in submission order, so each
     * share is fully built before the next one starts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Web 尚未监听事件时暂存的内容 */
    private final List<JSObject> pending = new ArrayList<>();

    /**
     * The cleanup is queued before any share work, so stale copies are removed before new ones are
     * written in the same session.
     */
    @Override
    public void load() {
        // 加载时在后台清理过期的临时副本
        worker.execute(this::cleanOldFiles);
    }

    /** 释放后台线程池 */
    @Override
    public void handleOnDestroy() {
        // shutdown lets already queued copy tasks finish but rejects later execute calls.
        worker.shutdown();
    }

    @Override
    public void handleOnNewIntent(Intent incoming) {
        // Only the four share actions pass; any other action returns without marking the intent.
        if (incoming == null) return;
        String action = incoming.getAction();
        boolean isProcessText = Intent.ACTION_PROCESS_TEXT.equals(action);
        // 文档“打开方式”通常发 ACTION_VIEW；但类型以 vnd.android.document/ 开头（如文件夹）的不是要导入的文件，不能算作分享
        boolean isView = Intent.ACTION_VIEW.equals(action);
        boolean isShare = isProcessText || isView || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!isShare) return;
        if (isView && (incoming.getData() == null || !ContentResolver.SCHEME_CONTENT.equals(incoming.getData().getScheme()))) return;
        if (isView && incoming.getType() != null && incoming.getType().startsWith("vnd.android.document/")) return;
        // 同一 Intent 多次触发 handleOnNewIntent 也只处理一次（用附加标记去重）
        if (incoming.getBooleanExtra(EXTRA_HANDLED, false)) return;
        // The mark is written on the intent object itself, so a repeated delivery of the same
        // Intent sees true and stops at the line above.
        incoming.putExtra(EXTRA_HANDLED, true);

        // Selected text becomes a text-only item with via=select; no streams are collected for
        // this action.
        if (isProcessText) {
            // ACTION_PROCESS_TEXT：去掉前后空白；多段文字直接透传（不折叠换行）
            String processed = charSequenceExtra(incoming, Intent.EXTRA_PROCESS_TEXT);
            worker.execute(() -> selectTextItem(processed));
            return;
        }

        // ACTION_VIEW：文件通过 getData 携带，不读取文字与主题
        String text = isView ? null : charSequenceExtra(incoming, Intent.EXTRA_TEXT);
        String subject = isView ? null : charSequenceExtra(incoming, Intent.EXTRA_SUBJECT);
        String mime = incoming.getType();
        // ACTION_VIEW 直接使用 getData，其余分享从 EXTRA_STREAM / ClipData 收集
        List<Uri> streams = isView ? new ArrayList<>(Collections.singletonList(incoming.getData())) : collectStreams(incoming, action);

        // Parsing happens here on the caller's thread, while copying is deferred to the worker
        // because streams can be up to 1 GB each.
        worker.execute(() -> buildAndDeliver(text, subject, mime, streams));
    }

    // ---- Web 侧入口 ----

    /** 取出 Web 开始监听前暂存的内容，并清空队列。 */
    @PluginMethod
    public void getPending(PluginCall call) {
        // Going through the worker first means getPending waits behind any share still being
        // copied, so an item in progress is not missed.
        worker.execute(() -> postReply(call));
    }

    /** 删除 Web 确认已消耗的应用 cache 临时副本（只允许当前应用 shared 目录内的文件）。 */
    @PluginMethod
    public void release(PluginCall call) {
        // Each entry is treated as a path and is deleted only if its canonical parent equals the
        // canonical shared directory. For example, "<cache>/shared/../x" canonicalises to the
        // cache root and is not deleted.
        JSONArray paths = call.getArray("paths");
        File cacheDir = new File(getContext().getCacheDir(), CACHE_DIR);
        int deleted = 0;
        if (paths != null) {
            for (int i = 0; i < paths.length(); i++) {
                String raw = paths.optString(i, null);
                if (raw == null) continue;
                File file = new File(raw);
                try {
                    String parent = file.getCanonicalFile().getParent();
                    if (cacheDir.getCanonicalPath().equals(parent) && file.delete()) deleted++;
                } catch (IOException ignored) {
                    // 无法规范化时跳过：宁可漏删临时文件，也不误删其他路径
                }
            }
        }
        Logger.info(TAG, "已删除 " + deleted + " 个已上传的分享副本");
        // Resolves even when nothing was deleted; the count is only logged.
        call.resolve();
    }

    // ---- ACTION_SEND / ACTION_VIEW ----

    /** 收集所有 STREAM 地址并用 LinkedHashSet 去重；EXTRA_STREAM 为空时再从 ClipData 读取。 */
    private static List<Uri> collectStreams(Intent incoming, String action) {
        // LinkedHashSet keeps the first-seen order while dropping duplicate URIs, so file indexes
        // follow the sender's order.
        Set<Uri> seen = new LinkedHashSet<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // API 33 adds the typed getter; older releases use the untyped overload. In the
            // single-stream branch, the result is checked with instanceof before casting.
            List<Uri> multiple = Build.VERSION.SDK_INT >= 33
                ? incoming.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : incoming.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (multiple != null) for (Uri uri : multiple) if (uri != null) seen.add(uri);
        } else {
            Uri single;
            if (Build.VERSION.SDK_INT >= 33) {
                single = incoming.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                Parcelable extra = incoming.getParcelableExtra(Intent.EXTRA_STREAM);
                single = extra instanceof Uri ? (Uri) extra : null;
            }
            if (single != null) seen.add(single);
        }
        // ClipData is consulted only as a fallback, so URIs present in both places are not
        // collected twice.
        if (seen.isEmpty()) {
            ClipData clip = incoming.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) seen.add(uri);
                }
            }
        }
        return new ArrayList<>(seen);
    }

    // ---- 内容构建 ----

    /** 组装发送给前端的内容并投递。 */
    private void buildAndDeliver(String text, String subject, String mime, List<Uri> streams) {
        deliver(buildItem(text, subject, mime, streams));
    }

    /**
     * Returns null when there is no text, subject, file or skip entry, which deliver then drops. A
     * typical result is {text, subject, files:[{path,mime,name,size}], skipped?:[{name,reason}]}.
     */
    private JSObject buildItem(String text, String subject, String mime, List<Uri> streams) {
        JSArray files = new JSArray();
        JSArray skipped = new JSArray();
        // 有文件时告知前端开始转移，完成后（无论成功/忽略）再告知结束——用于显示转移进度
        if (!streams.isEmpty()) receiving(true, streams.size());
        try {
            int count = 0;
            for (Uri uri : streams) {
                // count rises only on a successful copy, so failed streams do not use up the
                // limit. With 25 readable streams, 20 are copied and 5 are listed as too_many.
                if (count >= MAX_FILES) {
                    Logger.warn(TAG, "超过 " + MAX_FILES + " 个，其余已忽略");
                    skipped.put(skip(queryDisplayName(getContext().getContentResolver(), uri), "too_many"));
                    continue;
                }
                // copyFile appends its own skip entry on failure, so a null here needs no extra
                // handling.
                JSObject file = copyFile(uri, mime, count, skipped);
                if (file != null) {
                    files.put(file);
                    count++;
                }
            }
        } finally {
            // The end event is sent in finally, so the front end leaves the receiving state even
            // if copying throws.
            if (!streams.isEmpty()) receiving(false, 0);
        }
        if (text == null && subject == null && files.length() == 0 && skipped.length() == 0) {
            return null;
        }
        JSObject item = new JSObject();
        // 文字原样保留
        if (text != null) item.put("text", text);
        if (subject != null) item.put("subject", subject);
        item.put("files", files);
        if (skipped.length() > 0) item.put("skipped", skipped);
        return item;
    }

    /**
     * Whitespace-only extras become null, so they do not count as content in buildItem's empty
     * check.
     */
    private static String charSequenceExtra(Intent incoming, String key) {
        CharSequence value = incoming.getCharSequenceExtra(key);
        if (value == null) return null;
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * 拖放文本/图片/链接时也复用分享处理路径。
     */
    public boolean onDrag(View source, DragEvent event) {
        // Android sends every later drag event only to views that returned true for DRAG_STARTED,
        // so the check there decides whether this view takes part at all.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // A drag with only other types, such as application/pdf, is refused up front.
                if (!acceptable(event.getClipDescription())) return false;
                dropState(true, false);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                dropState(true, true);
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                dropState(true, false);
                return true;
            case DragEvent.ACTION_DROP:
                dropState(false, false);
                // DROP returns whether there was anything usable, while the actual copying happens
                // asynchronously.
                return acceptDrop(event);
            case DragEvent.ACTION_DRAG_ENDED:
                dropState(false, false);
                return true;
            default:
                return false;
        }
    }

    private static boolean acceptable(ClipDescription description) {
        return description != null && (
            description.hasMimeType("text/*") ||
                description.hasMimeType("image/*") ||
                description.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST));
    }

    /**
     * Items with a URI become files; other items contribute text joined by newlines, tried in
     * order: plain text, then HTML coerced to text, then an intent's data string.
     */
    private boolean acceptDrop(DragEvent event) {
        ClipData clip = event.getClipData();
        if (clip == null || clip.getItemCount() == 0) return false;
        Activity activity = getActivity();
        // Permissions are requested before the worker runs, because read access to dropped URIs is
        // tied to this drag event; they are released after buildItem finishes copying.
        DragAndDropPermissions permissions = activity != null ? activity.requestDragAndDropPermissions(event) : null;
        StringBuilder text = new StringBuilder();
        List<Uri> files = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            Uri uri = item.getUri();
            if (uri != null) {
                files.add(uri);
                continue;
            }
            CharSequence value = item.getText();
            if (value == null && item.getHtmlText() != null) value = item.coerceToText(getContext());
            if (value == null && item.getIntent() != null) value = item.getIntent().getDataString();
            if (value != null && value.toString().trim().length() > 0) {
                if (text.length() > 0) text.append('\n');
                text.append(value.toString().trim());
            }
        }
        ClipDescription description = clip.getDescription();
        CharSequence labelSource = description != null ? description.getLabel() : null;
        String subject = labelSource != null ? labelSource.toString().trim() : null;
        String plainText = text.length() > 0 ? text.toString() : null;
        // The clip label is kept as subject only if it is non-empty, differs from the text and is
        // at most 120 characters.
        if (subject != null && (subject.isEmpty() || subject.equals(plainText) || subject.length() > 120)) subject = null;
        String mime = null;
        // A MIME hint is passed only when the clip declares exactly one type; with mixed types,
        // each file's type comes from the resolver.
        if (description != null && description.getMimeTypeCount() == 1) mime = description.getMimeType(0);
        final String finalSubject = subject;
        final String finalMime = mime;
        worker.execute(() -> {
            JSObject item;
            try {
                item = buildItem(plainText, finalSubject, finalMime, files);
            } finally {
                if (permissions != null) permissions.release();
            }
            if (item != null) item.put("via", "drop");
            deliver(item);
        });
        // True if text or URIs were found, even though copying may still fail later on the worker.
        return plainText != null || !files.isEmpty();
    }

    /**
     * 把一个流复制为应用私有缓存文件。
     *
     * 目标名由系统 MIME 推断扩展名：image/jpeg -> .jpg 等；没有可用文件名时给 image-序号.(ext) 或 file-序号.(ext)。
     * 原始文件名只用于前端展示，不决定本地路径，避免路径穿越。源文件通过 getContentResolver().openInputStream() 读取。
     */
    private JSObject copyFile(Uri source, String paramMime, int index, JSArray skipped) {
        // 只接受 content:// 地址，并拒绝指向本应用 ContentProvider 的地址；任一复制失败路径都删除部分临时文件
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
            Logger.warn(TAG, "忽略非 content:// 的地址：" + source.getScheme());
            skipped.put(skip(source.getLastPathSegment(), "unreadable"));
            return null;
        }
        if (isOwnProvider(source)) {
            Logger.warn(TAG, "忽略指向本应用 ContentProvider 的地址");
            return null;
        }
        ContentResolver resolver = getContext().getContentResolver();
        String mime = resolver.getType(source);
        if ((mime == null || mime.equals("application/octet-stream")) && paramMime != null && !paramMime.endsWith("*")) {
            mime = paramMime;
        }
        String displayName = queryDisplayName(resolver, source);
        // 根据文件名扩展名修正本地无法识别的通用 MIME；image/* 等具体值不动
        if ((mime == null || mime.equals("application/octet-stream")) && displayName != null) {
            // Spaces are replaced first because getFileExtensionFromUrl parses its argument as a
            // URL. For example, "my photo.JPG" yields "JPG", which is lower-cased before lookup.
            String ext = MimeTypeMap.getFileExtensionFromUrl(displayName.replace(' ', '_'));
            String byExt = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT)) : null;
            if (byExt != null) mime = byExt;
        }
        if (mime == null) mime = "application/octet-stream";
        // For example, image/jpeg maps to jpg, while a MIME the map does not know falls back to
        // .bin.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (ext == null) ext = "bin";

        String name = sanitizeName(displayName);
        // For example, with index 0, image/png and no usable display name, the shown name is
        // "image-1.png".
        if (name == null) name = (mime.startsWith("image/") ? "image-" : "file-") + (index + 1) + "." + ext;

        File dir = new File(getContext().getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.error(TAG, "无法创建缓存目录", null);
            return null;
        }
        // The local name uses only the clock and index, never the display name, e.g.
        // "<millis>-0.png". Two copies in the same millisecond still differ by index.
        File target = new File(dir, System.currentTimeMillis() + "-" + index + "." + ext);

        long totalBytes = 0;
        boolean wroteOk = false;
        String reason = "unreadable";
        // 单次 read 返回 -1 之前全部字节都持续累加，超上限就中止并删除半成品
        try (InputStream in = resolver.openInputStream(source); OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("openInputStream 返回 null");
            byte[] buffer = new byte[64 * 1024];
            totalBytes = 0;
            int bytesRead;
            // Bytes are counted before writing, so once the running total passes the limit, the
            // chunk that crosses it is not written.
            while ((bytesRead = in.read(buffer)) != -1) {
                totalBytes += bytesRead;
                // 若仅检查退出时大小，磁盘可能先被超大文件填满
                if (totalBytes > MAX_FILE_BYTES) {
                    Logger.warn(TAG, "超过 1GB，已忽略：" + name);
                    reason = "too_large";
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
            // An empty stream also fails here and is reported with the default reason unreadable.
            wroteOk = totalBytes > 0 && totalBytes <= MAX_FILE_BYTES;
        } catch (IOException | SecurityException e) {
            Logger.error(TAG, "复制文件失败：" + name, e);
        }
        // Every failure path reaches this point, so a partial or empty target file is removed and
        // exactly one skip entry is added.
        if (!wroteOk) {
            target.delete();
            skipped.put(skip(name, reason));
            return null;
        }

        JSObject item = new JSObject();
        item.put("path", target.getAbsolutePath());
        item.put("mime", mime);
        item.put("name", name);
        item.put("size", totalBytes);
        return item;
    }

    /** 以 OpenableColumns.DISPLAY_NAME 读取原始文件名；任何 provider 失败都返回 null */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        // Only the first row is read, and any exception from the provider is swallowed so that the
        // name stays optional.
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && !cursor.isNull(column)) return cursor.getString(column);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "读取文件名失败：" + e.getMessage());
        }
        return null;
    }

    /** 去除路径分隔符与控制字符（\ / 及 \p{Cntrl}），再截断过长名称 */
    private static String sanitizeName(String name) {
        if (TextUtils.isEmpty(name)) return null;
        // For example, "a/b\\c.txt" becomes "a_b_c.txt"; the names "." and ".." are then rejected.
        String clean = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) return null;
        // The last 120 characters are kept, so the extension survives truncation.
        if (clean.length() > 120) clean = clean.substring(clean.length() - 120);
        return clean;
    }

    /**
     * Names are sanitized again here because skip is also called with raw display names and URI
     * path segments.
     */
    private static JSObject skip(String name, String reason) {
        JSObject item = new JSObject();
        String n = sanitizeName(name);
        item.put("name", n != null ? n : "文件");
        item.put("reason", reason);
        return item;
    }

    /**
     * 通知前端导入开始/结束。active 表示是否正在导入；count 为即将
     * 导入的文件数（仅开始时有效）。
     */
    private void receiving(boolean active, int count) {
        JSObject event = new JSObject();
        event.put("active", active);
        event.put("count", count);
        notifyListeners(RECEIVING_EVENT, event);
    }

    /**
     * over tells the front end whether the drag is currently inside the view, as opposed to merely
     * in progress.
     */
    private void dropState(boolean active, boolean over) {
        JSObject event = new JSObject();
        event.put("active", active);
        event.put("over", over);
        notifyListeners(DROP_EVENT, event);
    }

    /**
     * Items can be built on the worker, but listeners and the pending list are only touched on the
     * bridge handler thread.
     */
    private void deliver(JSObject item) {
        if (item == null) {
            Logger.info(TAG, "内容为空，已忽略");
            return;
        }
        getBridge().handler.post(() -> dispatchItem(item));
    }

    /**
     * pending is read and written only in callbacks posted to the bridge handler, so this method
     * and replyPendingItems never run at the same time.
     */
    private void dispatchItem(JSObject item) {
        if (hasListeners(EVENT)) {
            notifyListeners(EVENT, item);
            Logger.info(TAG, "已推送 " + EVENT);
        } else {
            pending.add(item);
            Logger.info(TAG, "Web 尚未监听，已放入待处理队列，当前 " + pending.size() + " 条");
        }
    }

    /** 通过 Bridge 的 Handler 投递回复，并在回调中清空临时队列 */
    private void postReply(PluginCall call) {
        getBridge().handler.post(() -> replyPendingItems(call));
    }

    private void replyPendingItems(PluginCall call) {
        JSArray items = new JSArray();
        for (JSObject item : pending) items.put(item);
        // Items are handed out once; a second getPending returns an empty list unless new shares
        // arrived.
        pending.clear();
        Logger.info(TAG, "getPending 取出 " + items.length() + " 条");

        JSObject result = new JSObject();
        result.put("items", items);
        call.resolve(result);
    }

    /**
     * A URI with no authority is treated as this app's own and refused. If resolving the provider
     * throws, the URI is treated as foreign and copying goes ahead.
     */
    private boolean isOwnProvider(Uri uri) {
        String authority = uri.getAuthority();
        if (authority == null) return true;
        try {
            ProviderInfo provider = getContext().getPackageManager().resolveContentProvider(authority, 0);
            return provider != null && getContext().getPackageName().equals(provider.packageName);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void cleanOldFiles() {
        // 删除超过 CACHE_TTL_MS 未修改的临时副本
        File[] files = new File(getContext().getCacheDir(), CACHE_DIR).listFiles();
        if (files == null) return;
        // Files whose modification time is more than 86,400,000 ms (24 hours) in the past are
        // deleted; deletion failures are ignored.
        long cutoff = System.currentTimeMillis() - CACHE_TTL_MS;
        for (File file : files) {
            if (file.lastModified() < cutoff) file.delete();
        }
    }

    /**
     * An empty stream list means no receiving events are sent for selected text.
     */
    private void selectTextItem(String processed) {
        JSObject item = buildItem(processed, null, null, new ArrayList<>());
        if (item != null) item.put("via", "select");
        deliver(item);
    }
}
