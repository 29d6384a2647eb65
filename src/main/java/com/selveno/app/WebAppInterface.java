package com.selveno.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class WebAppInterface {
    private Context mContext;
    private WebView mWebView;
    /**
     * One worker thread, so readFileStream, readFile, getFileSize, openWechat and saveImage tasks
     * run one at a time in submission order, and a second read waits until the first has queued
     * its final callback.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the open stream for each fileId from startFileWrite until the last writeFileChunk; a
     * missing entry means the write was never started, already finished or already cleaned up.
     */
    private Map<String, FileOutputStream> outputStreams = new HashMap<>();
    /**
     * Keeps each fileId's cache file after its stream is gone, so shareTempFile can build a URI
     * and cleanupFile can delete it.
     */
    private Map<String, File> tempFiles = new HashMap<>();
    /**
     * Stores the title as the page passed it, unsanitized; it is used only as text in the share
     * chooser.
     */
    private Map<String, String> fileTitles = new HashMap<>();

    public WebAppInterface(Context c, WebView webView) {
        mContext = c;
        mWebView = webView;
    }

    /**
     * Turns a page-supplied title into one file name inside the cache directory. Example: "
     * ..a/b.txt. " is trimmed, the slash becomes an underscore and the outer dots are stripped,
     * giving "a_b.txt", then the extension is added: "a_b.txt.8dkj".
     */
    private String validateFileName(String originalTitle) {
        if (originalTitle == null || originalTitle.trim().isEmpty()) {
            return "未命名文件.8dkj";
        }

        // 清理文件名
        String cleanTitle = originalTitle.trim()
                .replaceAll("[\\\\/:*?\"<>|]", "_") // 替换非法字符
                .replaceAll("^\\.+|\\.+$", ""); // 移除开头和结尾的点
        // 限制长度
        if (cleanTitle.length() > 200) {
            // Truncation happens before the extension is added, so a result can reach 205
            // characters.
            cleanTitle = cleanTitle.substring(0, 200);
        }

        // 添加扩展名
        if (!cleanTitle.toLowerCase().endsWith(".8dkj")) {
            // The check ignores case, so a title ending in ".8DKJ" keeps its own ending and gets
            // no second extension.
            cleanTitle += ".8dkj";
        }

        return cleanTitle;
    }

    // 只读写缓存目录中的文件
    private boolean isInCacheDir(File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before comparing, so "cache/../x"
        // is rejected; the appended separator keeps a sibling such as "cache2", and the cache
        // directory itself, from matching.
        return file.getCanonicalPath().startsWith(mContext.getCacheDir().getCanonicalPath() + File.separator);
    }

    // 转义放进 JavaScript 单引号字符串的文本
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // "it's" becomes "it\'s". A null message becomes the text "null" through String.valueOf.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'");
    }

    // 从网页端调用：开始写入文件
    @JavascriptInterface
    public void startFileWrite_bak(String fileId, String title) {
        // Unlike startFileWrite, the extension is appended before illegal characters are replaced
        // and no dots are stripped; a 210-character title grows to 215, is cut to 200 and gets
        // ".8dkj" again, giving 205.
        try {
            // 安全处理文件标题
            if (title == null || title.trim().isEmpty()) {
                title = "未命名文件";
            }

            // 移除非法字符并限制长度
            String cleanTitle = title.trim();
            if (!cleanTitle.toLowerCase().endsWith(".8dkj")) {
                cleanTitle += ".8dkj";
            }

            cleanTitle = cleanTitle.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (cleanTitle.length() > 200) {
                cleanTitle = cleanTitle.substring(0, 200) + ".8dkj";
            }

            // 创建临时文件
            File tempFile = new File(mContext.getCacheDir(), cleanTitle);
            FileOutputStream fos = new FileOutputStream(tempFile);

            // 存储到映射中
            outputStreams.put(fileId, fos);
            tempFiles.put(fileId, tempFile);
            // Saves the trimmed-before input or the default, since title was reassigned when
            // blank.
            fileTitles.put(fileId, title);
        } catch (IOException e) {
            Log.e("startFileWrite", "Error creating file", e);
            final String errorJs = String.format("if (typeof window.onFileWriteError == 'function') window.onFileWriteError('%s', '%s')",
                    fileId, escapeJs(e.getMessage()));
            // Methods called from the page run off the UI thread, so evaluateJavascript is posted
            // to the WebView; onFileWriteError receives the fileId and the escaped message.
            mWebView.post(() -> mWebView.evaluateJavascript(errorJs, null));
        }
    }

    @JavascriptInterface
    public void startFileWrite(String fileId, String title) {
        try {
            // 安全处理文件标题
            String safeTitle = validateFileName(title);

            // 创建临时文件
            File tempFile = new File(mContext.getCacheDir(), safeTitle);
            // Opening the stream creates or truncates the cache file at once, so a failure here
            // reaches the catch before any map is touched.
            FileOutputStream fos = new FileOutputStream(tempFile);

            outputStreams.put(fileId, fos);
            tempFiles.put(fileId, tempFile);
            // All three maps now share this fileId; writeFileChunk needs the stream entry,
            // shareTempFile the file and title.
            fileTitles.put(fileId, title);
        } catch (IOException e) {
            Log.e("startFileWrite", "Error creating file", e);
            final String errorJs = String.format("if (typeof window.onFileWriteError == 'function') window.onFileWriteError('%s', '%s')",
                    fileId, escapeJs(e.getMessage()));
            mWebView.post(() -> mWebView.evaluateJavascript(errorJs, null));
        }
    }

    //分段写入文件
    @JavascriptInterface
    public void writeFileChunk(String fileId, String base64Data, boolean isLast) {
        try {
            // Pieces for one fileId must arrive in order; each call appends at the stream's
            // current end.
            FileOutputStream fos = outputStreams.get(fileId);
            if (fos == null) {
                Log.e("writeFileChunk", "File output stream not found for id: " + fileId);
                // An unknown id is only logged; the page receives no error callback.
                return;
            }

            // Base64.DEFAULT tolerates line breaks; malformed input throws
            // IllegalArgumentException, which the catch turns into cleanup plus onFileWriteError.
            byte[] binaryData = Base64.decode(base64Data, Base64.DEFAULT);
            fos.write(binaryData);

            if (isLast) {
                // Closing before sharing flushes every byte so the receiving app reads a complete
                // file; removing the entry keeps cleanupFile from closing it again.
                fos.close();
                outputStreams.remove(fileId);
                // shareTempFile runs inside this try, so a failure building the URI or starting
                // the chooser also deletes the file and reports to the page.
                shareTempFile(fileId);
            }
        } catch (Exception e) {
            Log.e("writeFileChunk", "Error writing chunk", e);
            // The partial file is deleted, so a retry must start over with startFileWrite.
            cleanupFile(fileId);
            final String errorJs = String.format("if (typeof window.onFileWriteError == 'function') window.onFileWriteError('%s', '%s')",
                    fileId, escapeJs(e.getMessage()));
            mWebView.post(() -> mWebView.evaluateJavascript(errorJs, null));
        }
    }

    private void shareTempFile(String fileId) {
        File file = tempFiles.get(fileId);
        String title = fileTitles.get(fileId);

        if (file == null) {
            Log.e("shareTempFile", "Temp file not found for id: " + fileId);
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Marks the content as gzip data, the same format readFileStream decompresses.
        shareIntent.setType("application/gzip");

        // getUriForFile throws IllegalArgumentException unless this authority, the package name
        // plus ".fileprovider", is declared and its paths cover the cache file.
        Uri uri = FileProvider.getUriForFile(
                mContext,
                mContext.getPackageName() + ".fileprovider",
                file);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the chosen app open the content URI without storage permission of
        // its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser returns at once; the deletion scheduled next gives the receiving app 30
        // seconds to read through the URI before cleanupFile removes the file.
        mContext.startActivity(Intent.createChooser(shareIntent, "分享课程文件：" + title));

        // 延迟清理资源（30秒后）
        new Handler().postDelayed(() -> cleanupFile(fileId), 30000);
    }

    /**
     * Every step tolerates a missing entry, so calling it twice, or for an id never started, does
     * nothing.
     */
    private void cleanupFile(String fileId) {
        // 关闭流
        FileOutputStream fos = outputStreams.remove(fileId);
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e("cleanupFile", "Error closing stream", e);
            }
        }

        // 删除文件
        File file = tempFiles.remove(fileId);
        // The exists check avoids a warning when the file is already gone, for instance after
        // cleanupAllResources.
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                Log.w("cleanupFile", "Failed to delete file: " + file.getAbsolutePath());
            }
        }

        // 移除标题
        fileTitles.remove(fileId);

    }

    /**
     * Closes every open stream and deletes every cache file from startFileWrite whatever its
     * state; cleanups still scheduled by shareTempFile then find empty maps and do nothing.
     */
    @JavascriptInterface
    public void cleanupAllResources() {
        // 关闭所有流
        for (FileOutputStream fos : outputStreams.values()) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e("cleanupAll", "Error closing stream", e);
            }
        }
        outputStreams.clear();

        // 删除所有临时文件
        for (File file : tempFiles.values()) {
            if (file.exists()) {
                // The delete result is ignored here, unlike cleanupFile, which logs failures.
                file.delete();
            }
        }
        tempFiles.clear();
        fileTitles.clear();
    }

    @JavascriptInterface
    public void readFileStream(String filePath, String callback) {
        executor.execute(() -> {
            FileInputStream fis = null;
            GZIPInputStream gzipIn = null;
            try {
                File file = new File(filePath);
                // Paths outside the cache directory take the error path, which calls
                // callback(null, 0, 0, true, message).
                if (!isInCacheDir(file)) {
                    throw new IOException("Invalid file path: " + filePath);
                }
                fis = new FileInputStream(file);
                // 流式处理：使用GZIPInputStream包装文件输入流
                gzipIn = new GZIPInputStream(fis, 64*1024); // 64KB缓冲区

                final int CHUNK_SIZE = 1024 * 1024; // 1MB分块
                byte[] buffer = new byte[CHUNK_SIZE];
                int bytesRead;
                long totalBytesRead = 0;
                int chunkIndex = 0;
                Charset charset = Charset.forName("UTF-8");
                CharsetDecoder decoder = charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
                // UTF-8 decoding never yields more chars than input bytes, so a char buffer the
                // size of the byte buffer holds any decoded chunk.
                CharBuffer chars = CharBuffer.allocate(CHUNK_SIZE);
                int carried = 0; // 上一块末尾尚未凑成字符的字节

                // Each read starts after the carried bytes and asks for that many fewer, so the
                // buffer never overflows; bytesRead counts only new bytes, so totalBytesRead is
                // the decompressed size. Reads may return less than 1 MB.
                while ((bytesRead = gzipIn.read(buffer, carried, CHUNK_SIZE - carried)) != -1) {
                    totalBytesRead += bytesRead;
                    chunkIndex++;

                    // 只解码完整的字符，跨块的多字节字符留到下一块
                    ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, carried + bytesRead);
                    chars.clear();
                    // With endOfInput false the decoder stops before an incomplete trailing
                    // sequence. Example: a chunk ending with two bytes of a three-byte character
                    // leaves remaining() at 2; those bytes move to buffer[0..1] and the next read
                    // fills from index 2.
                    decoder.decode(bytes, chars, false);
                    // flip switches the buffer to reading so toString returns just the decoded
                    // characters.
                    chars.flip();
                    String decodedChunk = chars.toString();
                    carried = bytes.remaining();
                    System.arraycopy(buffer, bytes.position(), buffer, 0, carried);

                    // 安全地转义字符串中的特殊字符
                    decodedChunk = decodedChunk.replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r");

                    // Data chunks always pass false; the end is signalled only by the empty-text
                    // call after the loop.
                    boolean isLastChunk = false; // 先标记为非最后一块
                    final String js = String.format(
                            "if (typeof %s == 'function') %s('%s', %d, %d, %b)",
                            callback, callback, decodedChunk, chunkIndex, totalBytesRead, isLastChunk
                    );
                    // Posts run in order on the UI thread, so the page receives chunks in sequence
                    // and the final call after them.
                    mWebView.post(() -> mWebView.evaluateJavascript(js, null));
                }

                // 发送最后一块
                String lastJs = String.format(
                        "if (typeof %s == 'function') %s('', %d, %d, %b)",
                        callback, callback, chunkIndex, totalBytesRead, true
                );
                mWebView.post(() -> mWebView.evaluateJavascript(lastJs, null));

            } catch (Exception e) {
                Log.e("readFileStream", "Error reading file", e);
                final String errorJs = String.format(
                        "if (typeof %s == 'function') %s(null, 0, 0, true, '%s')",
                        callback, callback, escapeJs(e.getMessage())
                );
                mWebView.post(() -> mWebView.evaluateJavascript(errorJs, null));
            } finally {
                try {
                    // Closing the gzip stream also closes the file stream it wraps; closing fis
                    // separately matters when the GZIPInputStream constructor threw and gzipIn is
                    // still null.
                    if (gzipIn != null) gzipIn.close();
                    if (fis != null) fis.close();
                } catch (IOException e) {
                    Log.e("readFileStream", "Error closing streams", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void getFileSize(String filePath, String callback) {
        // Shares the worker thread, so the answer waits behind any read in progress.
        executor.execute(() -> {
            try {
                File file = new File(filePath);
                // File.length returns 0 for a missing file instead of throwing, so the page gets 0
                // rather than null then.
                long size = file.length();
                final String js = String.format("if (typeof %s == 'function') %s(%d)", callback, callback, size);
                mWebView.post(() -> mWebView.evaluateJavascript(js, null));
            } catch (Exception e) {
                Log.e("getFileSize", "Error getting file size", e);
                final String js = String.format("if (typeof %s == 'function') %s(null)", callback, callback);
                mWebView.post(() -> mWebView.evaluateJavascript(js, null));
            }
        });
    }


    @JavascriptInterface
    public void shareFile(String base64Content, String fileName) {
        // The task decodes and writes in the background, then shows the chooser on the main
        // thread.
        new ShareFileTask().execute(base64Content, fileName);
    }

    @JavascriptInterface
    public void gc() {
        // Only a request; the runtime decides whether and when collection and finalizers run.
        System.gc();
        System.runFinalization();
    }

    private class ShareFileTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... params) {
            // Parameters arrive in the order passed to execute: content, then file name.
            String base64Content = params[0];
            String fileName = params[1];

            try {
                byte[] fileData = Base64.decode(base64Content, Base64.DEFAULT);
                File tempFile = new File(mContext.getCacheDir(), fileName);
                // A name that climbs out of the cache directory with ".." is refused here.
                if (!isInCacheDir(tempFile)) {
                    Log.e("ShareFile", "Invalid file name: " + fileName);
                    return null;
                }

                // try-with-resources closes the stream before the file is returned, so the share
                // sees every byte.
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(fileData);
                }

                return tempFile;
            } catch (Exception e) {
                Log.e("ShareFile", "Error saving file", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File result) {
            // A null result means decoding, the path check or the write failed; nothing is shown
            // and the page gets no callback.
            if (result != null) {
                // 使用FileProvider生成安全的内容URI
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A generic binary type, unlike the gzip type in shareTempFile.
                shareIntent.setType("application/octet-stream");

                Uri fileUri = FileProvider.getUriForFile(
                        mContext,
                        mContext.getPackageName() + ".fileprovider",
                        result);

                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mContext.startActivity(Intent.createChooser(shareIntent, "分享课程文件"));
            }
        }
    }

    // 通过 JavaScript 接口优化大文件读取
    @JavascriptInterface
    public void readFile(String filePath, String callback, String progressCallback) {
        // Reads the raw file without decompression and sends bytes instead of text.
        executor.execute(() -> {
            FileInputStream fis = null;
            try {
                File file = new File(filePath);
                if (!isInCacheDir(file)) {
                    throw new IOException("Invalid file path: " + filePath);
                }
                long fileSize = file.length();
                fis = new FileInputStream(file);

                final int CHUNK_SIZE = 1024 * 1024 * 10; // 10MB分块
                byte[] buffer = new byte[CHUNK_SIZE];
                int bytesRead;
                long totalBytesRead = 0;
                int chunkIndex = 0;

                // read may return less than the 10 MB buffer, so chunk sizes vary; for an empty
                // file it returns -1 at once and the loop body never runs.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    totalBytesRead += bytesRead;
                    chunkIndex++;

                    // 更新进度
                    if (progressCallback != null && !progressCallback.isEmpty()) {
                        // The long total is multiplied by 100 before dividing; for a 25 MB file
                        // read in full 10 MB pieces the page sees 40, 80 and 100.
                        final int progress = (int) (totalBytesRead * 100 / fileSize);
                        final String progressJs = String.format(
                                "if (typeof %s == 'function') %s(%d)",
                                progressCallback, progressCallback, progress
                        );
                        mWebView.post(() -> mWebView.evaluateJavascript(progressJs, null));
                    }

                    // The buffer is copied to bytesRead length so stale bytes are dropped;
                    // Arrays.toString yields a literal such as [72, -1], and Uint8Array maps each
                    // signed value modulo 256, so -1 arrives as 255.
                    boolean isLastChunk = false;
                    // 发送分块数据到JavaScript
                    final String js = String.format(
                            "if (typeof %s == 'function') %s(new Uint8Array(%s), %d, %d, %b)",
                            callback, callback,
                            Arrays.toString(Arrays.copyOf(buffer, bytesRead)),
                            chunkIndex,
                            totalBytesRead,
                            isLastChunk
                    );
                    mWebView.post(() -> mWebView.evaluateJavascript(js, null));
                }

                // 发送结束标记
                final String lastJs = String.format(
                        "if (typeof %s == 'function') %s('', %d, %d, %b)",
                        callback, callback, chunkIndex, totalBytesRead, true
                );
                // The end marker passes empty text instead of an array, with the last flag true.
                mWebView.post(() -> mWebView.evaluateJavascript(lastJs, null));
            } catch (Exception e) {
                Log.e("FileRead", "Error reading file", e);
                final String errorJs = String.format("if (typeof %s == 'function') %s(null, 0, 0, true, '%s')",
                        callback, callback, escapeJs(e.getMessage()));
                mWebView.post(() -> mWebView.evaluateJavascript(errorJs, null));
            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (IOException e) {
                    // 忽略关闭错误
                }
            }
        });
    }


    @JavascriptInterface
    public void openWechat(String wechatLink) {
        // Shows the raw link first, posted because this method runs off the UI thread.
        mWebView.post(() -> Toast.makeText(mContext, wechatLink, Toast.LENGTH_SHORT).show());

        executor.execute(() -> {
            try {
                // 处理微信链接
                String processedLink = formatWechatUrl(wechatLink);

                // 创建跳转意图
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Restricting the intent to package com.tencent.mm means startActivity throws
                // ActivityNotFoundException when that app is absent, leading to the fallback
                // below.
                intent.setData(Uri.parse(processedLink));

                // 指定微信包名
                intent.setPackage("com.tencent.mm");

                // 添加启动标志
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // FLAG_ACTIVITY_NEW_TASK is required when the Context starting the activity is not
                // an Activity.
                mContext.startActivity(intent);

            } catch (Exception e) {
                // The toast and fallback script run together on the UI thread; showWechatQRCode
                // receives the original link, not the formatted one.
                mWebView.post(() -> {
                    Toast.makeText(mContext, "唤起微信失败，请扫码支付。", Toast.LENGTH_LONG).show();

                    String fallbackJs = "if (typeof window.showWechatQRCode == 'function') window.showWechatQRCode('" + wechatLink + "')";
                    mWebView.evaluateJavascript(fallbackJs, null);
                });
            }
        });
    }

    private String formatWechatUrl(String rawUrl) {
        // 处理微信链接格式
        if (rawUrl.startsWith("weixin://")) {
            return rawUrl;
        }

        // 常见的微信支付链接格式修复
        return "weixin://" + rawUrl.replaceFirst(".*?(wxpay.*)", "$1");
    }

    @JavascriptInterface
    public void saveImage(String base64Image) {
        mWebView.post(() -> Toast.makeText(mContext, "开始保存二维码......", Toast.LENGTH_SHORT).show());
        executor.execute(() -> {
            try {
                byte[] imageData = Base64.decode(base64Image, Base64.DEFAULT);
                // The millisecond timestamp gives each save a new name, so earlier images are not
                // overwritten.
                String fileName = "qrcode_" + System.currentTimeMillis() + ".png";

                File outputFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), fileName);

                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(imageData);
                }

                // 通知系统媒体库更新
                Uri uri = Uri.fromFile(outputFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                // Asks the media scanner to index the new file so gallery apps list it.
                mContext.sendBroadcast(mediaScanIntent);

                mWebView.post(() ->  Toast.makeText(mContext, "二维码已保存到相册", Toast.LENGTH_SHORT).show());

            } catch (Exception e) {
                // Any failure, including bad base64 or a refused write, shows the failure toast;
                // the page itself gets no callback.
                Log.e("SaveImage", "Error saving image", e);
                mWebView.post(() -> Toast.makeText(mContext, "二维码保存失败", Toast.LENGTH_SHORT).show());
            }
        });
    }
}
