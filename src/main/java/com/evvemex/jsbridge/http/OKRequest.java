/*
 * Sends uploads and downloads through one OkHttpClient held by a single shared instance. Uploads
 * build one multipart form POST and pass the caller's Callback straight to OkHttp. Downloads
 * stream the body to a file on OkHttp's callback thread and report progress, success or failure to
 * a RequestListener. Every call is asynchronous and returns at once.
 */
package com.evvemex.jsbridge.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp 上传与下载，共用一个 OkHttpClient
 */
public class OKRequest {

    private static final OKRequest INSTANCE = new OKRequest();

    /**
     * A single client, so all requests share its connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    private OKRequest() {
    }

    public static OKRequest getInstance() {
        return INSTANCE;
    }

    private static Headers headers(Map<String, String> headers) {
        // A null map gives an empty header set.
        return headers == null ? new Headers.Builder().build() : Headers.of(headers);
    }

    public void upFile(String url, Map<String, String> headers, File file, Callback callback) {
        upFiles(url, headers, Collections.singletonList(file), callback);
    }

    /**
     * One multipart/form-data POST with a part named "file" per file.
     */
    public void upFiles(String url, Map<String, String> headers, List<File> files, Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (File file : files) {
            // The type is guessed from the file name's extension, and an unknown type falls back
            // to image/jpeg. For example, photo.png gives image/png, while a name without an
            // extension, such as photo, gives image/jpeg.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type == null ? "image/jpeg" : type);
            // Every part uses the field name file, so the server receives a repeated field. An
            // empty files list makes MultipartBody's build fail, because it needs at least one
            // part.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file));
        }
        Request request = new Request.Builder().url(url).headers(headers(headers)).post(builder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * GET streamed to target: onProgress while reading, then onSuccess(target path) for HTTP 200,
     * else onFailure(reason, code).
     */
    public void downFile(String url, Map<String, String> headers, File target, RequestListener<String> listener) {
        Request request = new Request.Builder().url(url).headers(headers(headers)).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure has no HTTP status, so it is reported with code -1; the reason
                // is the text "null" when the exception carries no message.
                listener.onFailure(String.valueOf(e.getMessage()), "-1");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // Only status 200 counts as success; for example, 206 or 304 are reported as
                    // failures with their status code.
                    if (response.code() != 200 || body == null) {
                        listener.onFailure(response.message(), String.valueOf(response.code()));
                        return;
                    }
                    // contentLength is -1 when the server sends no length, and onProgress then
                    // receives a total of -1.
                    long total = body.contentLength();
                    long current = 0;
                    // The target file is created or truncated before any byte is read, so a failed
                    // read leaves a partial file behind.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            current += read;
                            // Called once per chunk of up to 8192 bytes on the callback thread.
                            // For example, a 20000-byte body read in full buffers reports 8192,
                            // 16384 and then 20000.
                            listener.onProgress(current, total);
                        }
                    }
                    // Reached only after both streams have closed, so the file is complete on
                    // disk.
                    listener.onSuccess(target.getAbsolutePath());
                } catch (IOException e) {
                    // An I/O error in mid-stream is reported with the HTTP status, for example
                    // 200, rather than -1.
                    listener.onFailure(String.valueOf(e.getMessage()), String.valueOf(response.code()));
                }
            }
        });
    }
}
