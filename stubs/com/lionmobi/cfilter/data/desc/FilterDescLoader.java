// Stand-in for the filter library's description loader: fetches a filter's description JSON over HTTP and parses it.
package com.lionmobi.cfilter.data.desc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A description is a JSON object whose "names" object maps language codes to display names:
 * {"names": {"en": "Sketch", "de": "Skizze"}}.
 */
public class FilterDescLoader {
    public interface FilterDescCallback {
        /** fileName is the name to store the JSON under: the filter's type code. */
        void buildFinished(FilterDesc desc, JSONObject json, String fileName);

        void buildFailed(String message);
    }

    private static final FilterDescLoader INSTANCE = new FilterDescLoader();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FilterDescLoader getInstance() {
        return INSTANCE;
    }

    /** Fetches on a worker thread; the callback runs on the main thread. */
    public void getFieldsByType(final String typeCode, final String url, final FilterDescCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(url)) {
                        throw new IOException("no description url for " + typeCode);
                    }
                    final JSONObject json = new JSONObject(download(url));
                    final FilterDesc desc = buildBean(typeCode, json);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.buildFinished(desc, json, typeCode);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.buildFailed(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    public static FilterDesc buildBean(String typeCode, JSONObject json) {
        FilterDesc desc = new FilterDesc();
        JSONObject names = json == null ? null : json.optJSONObject("names");
        if (names != null) {
            Iterator<String> keys = names.keys();
            while (keys.hasNext()) {
                String lang = keys.next();
                desc.names.put(lang, names.optString(lang));
            }
        }
        return desc;
    }

    /** Reads a stored description; a missing or unreadable file gives a description without names. */
    public static FilterDesc buildLocalDescBean(String typeCode, File file) {
        if (file == null || !file.isFile()) {
            return new FilterDesc();
        }
        try {
            return buildBean(typeCode, new JSONObject(readAll(new FileInputStream(file))));
        } catch (IOException | JSONException e) {
            return new FilterDesc();
        }
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
