/*
 * Turns a parameter map into a form-encoded POST in post and exposes it two ways: doPost blocks
 * and returns the parsed JSON or null, while doSyncPost runs the same call on a shared thread pool
 * and posts the outcome to the main thread. Downloads stream a URL into a file, report progress
 * and the result to the caller's Handler, and delete the file on failure. Both paths share the
 * 15-second timeouts and treat any status outside 2xx as an HttpStatusException.
 */
package com.ralderex.app.common.utils.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.utils.FileHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP calls of the app. Requests are form-encoded POSTs answered with JSON. Downloads run on the
 * caller's thread and report to a Handler: 100 progress (arg1 percent), 101 done (obj the file
 * path), 102 failed; arg2 carries the scene id for scene files.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final int TIMEOUT = 15000;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so parallel requests do not
     * wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so doSyncPost callbacks may touch views.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Blocks until the answer arrives. Returns null when the request or the JSON fails.
     */
    public static JSONObject doPost(String url, Map<String, String> params) {
        try {
            return new JSONObject(post(url, params));
        } catch (Exception e) {
            Log.w(TAG, "doPost failed: " + url, e);
            return null;
        }
    }

    /**
     * Sends the request on a worker thread and calls back on the main thread. Failure codes: the
     * HTTP status for an error answer, 998 for an answer that is not JSON, 999 when the request
     * could not be made.
     */
    public static void doSyncPost(final String url, final Map<String, String> params, final String tag,
                                  final ResultCallback<JSONObject> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                int code = 0;
                String message = null;
                try {
                    response = new JSONObject(post(url, params));
                } catch (HttpStatusException e) {
                    code = e.status;
                    message = e.getMessage();
                } catch (IOException e) {
                    code = 999;
                    message = "net work error";
                } catch (Exception e) {
                    code = 998;
                    message = "data error";
                }
                if (response == null) {
                    Log.w(TAG, "request " + tag + " failed: " + code + " " + message);
                }
                // The outcome is copied into finals for the main-thread Runnable, where exactly
                // one of onSuccess and onFailure runs.
                final JSONObject result = response;
                final int failCode = code;
                final String failMessage = message;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(failCode, failMessage);
                        }
                    }
                });
            }
        });
    }

    public static void downloadFile(String url, String fileName, String dir, Handler handler) {
        // arg2 is 0 in every message of a plain download.
        download(url, new File(dir, fileName), handler, 0);
    }

    public static void downloadSceneFile(String url, String fileName, String dir, int sceneId, Handler handler) {
        download(url, new File(dir, fileName), handler, sceneId);
    }

    private static void download(String url, File target, Handler handler, int sceneId) {
        HttpURLConnection connection = null;
        try {
            File dir = target.getParentFile();
            // If the directory cannot be made, the FileOutputStream below throws and the download
            // reports 102.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            // A non-2xx status throws into the catch below, so it reports 102 like any network
            // error.
            if (status / 100 != 2) {
                throw new HttpStatusException(status);
            }
            // getContentLength is -1 when the server sends no length; progress messages are then
            // skipped, but 101 still follows.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        // done is a long, so done * 100 cannot overflow. With length 20000 and
                        // reads that fill the 8192-byte buffer, the percents are 40, 81 and 100; a
                        // message goes out only when the percent changes.
                        int percent = (int) (done * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            handler.obtainMessage(100, percent, sceneId).sendToTarget();
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // arg1 is 100 and obj is the absolute path of the written file.
            handler.obtainMessage(101, 100, sceneId, target.getAbsolutePath()).sendToTarget();
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            // A partial file would pass for a finished one on the next run.
            target.delete();
            // arg1 is 0; the handler gets no reason, only the log does.
            handler.obtainMessage(102, 0, sceneId).sendToTarget();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Entries are joined as key=value with '&' in the map's iteration order, which a HashMap
        // does not fix. A null value sends the key with an empty value: {"a": "x y", "b": null}
        // gives "a=x+y&b=" in either order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
            if (entry.getValue() != null) {
                body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        // The length comes from the UTF-8 bytes, not the characters, because
        // setFixedLengthStreamingMode needs the exact byte count that is then written.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                // An error answer throws before its body is read, carrying the status that
                // doSyncPost uses as its failure code.
                throw new HttpStatusException(status);
            }
            InputStream in = connection.getInputStream();
            try {
                return FileHelper.readText(in);
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs on every path, after the response stream has been closed.
            connection.disconnect();
        }
    }

    /**
     * Carries the HTTP status as a subclass of IOException, so it passes through post's throws
     * clause unchanged.
     */
    private static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            super("http status " + status);
            this.status = status;
        }
    }
}
