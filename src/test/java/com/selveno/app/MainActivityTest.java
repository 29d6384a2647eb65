/*
 * Robolectric tests that drive each bridge method directly and check the visible result: chooser
 * and share intents, files left or removed in the cache dir, toasts, broadcasts, and the
 * JavaScript the bridge evaluates back into the WebView. Some bridge work finishes on other
 * threads, so results are awaited through waitFor, which steps the main looper one task at a time.
 * js builds on waitFor by sampling the WebView's last evaluated script after every step, which
 * yields the ordered list of callbacks the page would receive.
 */
package com.selveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 每个测试都经由 MainActivity 注册的 Android 桥调用
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fresh per test from setUp; bridge is the exact object the activity registered, so calls go
     * through its real context and view.
     */
    private MainActivity activity;
    private WebView webView;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        // FileProvider 静态缓存了上一个测试的缓存目录
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private static, so reflection is the only way to clear it; otherwise content
        // URIs would resolve against the previous test's cache dir.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webview);
        // Reads the registered interface back by the name the page uses, rather than building a
        // second instance.
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void startShowsPageWithBridge() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge != null);
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        // open throws if the asset is not packaged, which fails the test even though the URL
        // itself matched.
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void exportSharesCourseFileThenDeletesIt() throws Exception {
        // Chunks are Base64 text; the share starts only on the chunk flagged last, so the two
        // parts arrive joined as abcd.
        bridge.startFileWrite("f1", "lesson");
        bridge.writeFileChunk("f1", b64("ab"), false);
        bridge.writeFileChunk("f1", b64("cd"), true);
        Intent share = chooser("分享课程文件：lesson");
        assertEquals("application/gzip", share.getType());
        assertEquals("abcd", read(share));
        // The exported file is the given name plus .8dkj in the cache dir, and still exists while
        // the chooser is open.
        File file = new File(activity.getCacheDir(), "lesson.8dkj");
        assertTrue(file.exists());
        // Advancing main looper time by 30 s runs a delayed task that deletes the export, so the
        // cleanup must be posted within that window.
        shadowMainLooper().idleFor(Duration.ofSeconds(30));
        assertFalse(file.exists());

        // The _bak entry point feeds the same chunk and share path under a new id.
        bridge.startFileWrite_bak("f2", "old");
        bridge.writeFileChunk("f2", b64("ef"), true);
        assertEquals("ef", read(chooser("分享课程文件：old")));
    }

    @Test
    public void exportReportsFileThatCannotBeMade() {
        // A directory already sitting at the target path makes the file impossible to create,
        // which should surface as an error callback carrying the id.
        assertTrue(new File(activity.getCacheDir(), "busy.8dkj").mkdirs());
        bridge.startFileWrite("f3", "busy");
        assertTrue(js(s -> s.contains("onFileWriteError")).get(0).contains("window.onFileWriteError('f3', '"));
    }

    @Test
    public void cleanupAllResourcesDropsPendingExport() {
        bridge.startFileWrite("c1", "draft");
        bridge.writeFileChunk("c1", b64("ab"), false);
        bridge.cleanupAllResources();
        assertFalse(new File(activity.getCacheDir(), "draft.8dkj").exists());
        // After cleanupAllResources the id is forgotten, so even a last chunk for it starts no
        // chooser.
        bridge.writeFileChunk("c1", b64("cd"), true);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getFileSizeAnswersLength() throws Exception {
        File file = new File(activity.getCacheDir(), "size.bin");
        Files.write(file.toPath(), new byte[5]);
        bridge.getFileSize(file.getPath(), "onSize");
        // The callback name is inserted as-is behind a typeof guard, so a page without that
        // function gets no error.
        assertEquals("if (typeof onSize == 'function') onSize(5)", js(s -> s.contains("onSize(")).get(0));
    }

    @Test
    public void shareFileSharesBytesAndRefusesEscapingName() throws Exception {
        // A name containing ../ is refused: it starts nothing and writes nothing outside the cache
        // dir, so the chooser read next belongs to notes.bin.
        bridge.shareFile(b64("xyz"), "../escape.bin");
        bridge.shareFile(b64("xyz"), "notes.bin");
        Intent share = chooser("分享课程文件");
        assertEquals("application/octet-stream", share.getType());
        assertEquals("xyz", read(share));
        // Only one activity was started, which confirms the escaping name produced no share.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getCacheDir().getParentFile(), "escape.bin").exists());
    }

    @Test
    public void readFileSendsBytesWithProgress() throws Exception {
        File file = new File(activity.getCacheDir(), "data.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        bridge.readFile(file.getPath(), "onChunk", "onProgress");
        List<String> calls = js(s -> s.endsWith("true)"));
        // Progress 100 comes first; then each chunk carries its bytes as a Uint8Array literal, the
        // chunk count, the byte size and a last flag, with an empty final call closing the stream.
        assertEquals("if (typeof onProgress == 'function') onProgress(100)", calls.get(0));
        assertEquals("if (typeof onChunk == 'function') onChunk(new Uint8Array([1, 2, 3]), 1, 3, false)", calls.get(1));
        assertEquals("if (typeof onChunk == 'function') onChunk('', 1, 3, true)", calls.get(2));

        // Moved into the files dir, the same file is refused, and the error call has null data,
        // zeros and true before the message.
        File kept = new File(activity.getFilesDir(), "data.bin");
        assertTrue(file.renameTo(kept));
        bridge.readFile(kept.getPath(), "onKept", null);
        // Stops at the first call not ending in false), which is the final or error call rather
        // than an ordinary chunk.
        calls = js(s -> s.contains("onKept(") && !s.endsWith("false)"));
        assertTrue(calls.get(calls.size() - 1).startsWith("if (typeof onKept == 'function') onKept(null, 0, 0, true, '"));
    }

    @Test
    public void readFileStreamKeepsCharactersWholeAcrossChunks() throws Exception {
        // Each character is 3 UTF-8 bytes, so 400000 of them give the 1200000 byte total expected
        // in the final call.
        String text = "课".repeat(400000);
        File file = new File(activity.getCacheDir(), "course.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        bridge.readFileStream(file.getPath(), "onText");
        List<String> calls = js(s -> s.endsWith("true)"));
        StringBuilder joined = new StringBuilder();
        for (String call : calls.subList(0, calls.size() - 1)) {
            // Adding 8 skips the onText(' prefix; the slice up to the last ', is the chunk text,
            // and equality of the joined text proves no character was split between chunks.
            joined.append(call, call.indexOf("onText('") + 8, call.lastIndexOf("', "));
        }
        assertEquals(text, joined.toString());
        // The final call's count equals the number of text chunks before it.
        assertEquals("if (typeof onText == 'function') onText('', " + (calls.size() - 1) + ", 1200000, true)",
                calls.get(calls.size() - 1));

        bridge.readFileStream(new File(activity.getCacheDir(), "missing.gz").getPath(), "onText");
        calls = js(s -> s.contains("onText(null"));
        assertTrue(calls.get(calls.size() - 1).startsWith("if (typeof onText == 'function') onText(null, 0, 0, true, '"));

        File kept = new File(activity.getFilesDir(), "course.gz");
        assertTrue(file.renameTo(kept));
        bridge.readFileStream(kept.getPath(), "onKept");
        calls = js(s -> s.contains("onKept(") && !s.endsWith("false)"));
        assertTrue(calls.get(calls.size() - 1).startsWith("if (typeof onKept == 'function') onKept(null, 0, 0, true, '"));
    }

    @Test
    public void openWechatOpensPayLinkOrFallsBackToQrCode() {
        String link = "https://wx.tenpay.com/f2f/wxpay/bizpayurl?pr=abc";
        bridge.openWechat(link);
        // Awaited because the activity start may be posted back to the main looper rather than
        // made inside openWechat.
        Intent intent = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.tencent.mm", intent.getPackage());
        // The https pay link's query is carried onto the app scheme URI, and the intent is pinned
        // to one package.
        assertEquals("weixin://wxpay/bizpayurl?pr=abc", intent.getDataString());

        // With activity checking on, a start that resolves to nothing throws, so the second call
        // takes the fallback path with the original link and a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openWechat(link);
        assertTrue(js(s -> s.contains("showWechatQRCode")).get(0).endsWith("window.showWechatQRCode('" + link + "')"));
        assertEquals("唤起微信失败，请扫码支付。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageStoresQrCodeInPictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The public pictures dir may not exist in the test environment, so it is created before
        // saving.
        pictures.mkdirs();
        bridge.saveImage(b64("png"));
        // The success toast is the signal that the background save has finished and the file can
        // be listed.
        waitFor(() -> "二维码已保存到相册".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("qrcode_\\d+\\.png"));
        assertEquals("png", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private Intent chooser(String title) {
        Intent chooser = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the real share intent, whose type and stream are what the tests check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // 经 ContentResolver 读回分享出的 content:// 文件
    private String read(Intent share) throws Exception {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // 逐个运行主线程任务，直到后台线程交回的结果出现
    private static <T> T waitFor(Supplier<T> result) {
        // Ten second ceiling; when the looper is idle, a 5 ms sleep gives background threads time
        // to post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            T value = result.get();
            if (value != null) return value;
            if (shadowMainLooper().isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                // Running just one task per round lets each check observe state after every single
                // posted task.
                shadowMainLooper().runOneTask();
            }
        }
        throw new AssertionError("timed out");
    }

    // 依次收集页面收到的 JavaScript，直到出现满足 done 的一条
    private List<String> js(Predicate<String> done) {
        List<String> calls = new ArrayList<>();
        waitFor(() -> {
            // The WebView keeps only the latest script, so sampling after every task is what
            // preserves the sequence; an identical repeat is recorded once.
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            if (last != null && (calls.isEmpty() || !last.equals(calls.get(calls.size() - 1)))) {
                calls.add(last);
            }
            // Returning null keeps waitFor polling until a script matching done arrives.
            return last != null && done.test(last) ? true : null;
        });
        return calls;
    }
}
