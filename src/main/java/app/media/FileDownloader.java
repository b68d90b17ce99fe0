package app.media;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Downloads one URL into its view's download cache, through UrlClient. Error codes: 0 none,
 * 1 cancelled, 2 a bad response (status, or a length other than Content-Length), 3 an IO failure.
 */
public class FileDownloader {
    private final DownloadManagerProxy manager;
    private final UrlClient client = new UrlClient(true);
    /**
     * cancel() writes this from any thread, and the downloading thread reads it.
     */
    private volatile boolean cancelled = false;
    private int counter;
    private File resultFile;
    private int errorCode = 0;

    public FileDownloader(DownloadManagerProxy manager) {
        this.manager = manager;
    }

    /**
     * Blocks until the download ends.
     * @param netSetting {"header":{...}}, request headers; any other value (a key or a file name)
     *                   sets none
     * @param useCache an earlier download of the url is revalidated and kept when unchanged;
     *                 without it the file is fetched anew
     * @param counter the swap count the download is for
     */
    public void download(String url, String unused, String netSetting, boolean useCache, int counter) {
        this.counter = counter;
        File dir = manager != null ? manager.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        // A name-based UUID of the url bytes, so one url always maps to the same cache file. This
        // is what lets useCache find an earlier download. A null url throws here, before the
        // manager hears of the download.
        File target = new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
        UrlClient.Request request = new UrlClient.Request();
        request.url = url;
        request.method = "GET";
        request.responseType = 1;
        request.timeout = 30000;
        // One slot the callback can fill. save reads it as soon as send returns, so a response not
        // delivered by then counts as cancelled (error 1).
        final UrlClient.Response[] response = new UrlClient.Response[1];
        if (manager != null) {
            manager.started(this);
        }
        try {
            JSONObject headers = new JSONObject();
            if (netSetting != null && netSetting.startsWith("{")) {
                // A missing or non-object "header" gives null, which is replaced by no headers
                // below. Malformed JSON throws and ends as error 3.
                headers = new JSONObject(netSetting).optJSONObject("header");
                headers = headers != null ? headers : new JSONObject();
            }
            // A caller's own If-Modified-Since is sent as given.
            if (useCache && target.exists() && !headers.has("If-Modified-Since")) {
                // HTTP date format. Locale.US keeps day and month names in English whatever the
                // device locale.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                headers.put("If-Modified-Since", format.format(new Date(target.lastModified())));
            }
            request.headers = headers.toString();
            // If cancelled before sending, nothing is sent, the slot stays null, and save records
            // error 1.
            if (!cancelled) {
                client.send(request, new UrlClient.Callback() {
                    @Override
                    public void onResponse(UrlClient.Response r) {
                        response[0] = r;
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
            save(url, response[0], target);
        } catch (Exception e) {
            Log.e("FileDownloader", "download failed " + url, e);
            errorCode = 3;
        } finally {
            // In finally, so the manager hears of every end, failures included.
            if (manager != null) {
                manager.finished(this);
                manager.trim();
            }
        }
    }

    /** Downloads url into the manager's cache (a null manager: the temp folder); null when it failed. */
    public static File fetch(DownloadManagerProxy manager, String url) {
        FileDownloader downloader = new FileDownloader(manager);
        downloader.download(url, null, null, true, 0);
        return downloader.getResultFile();
    }

    private void save(String url, UrlClient.Response response, File target) throws Exception {
        // Checked first, so a response that arrived after cancel() is dropped.
        if (cancelled || response == null) {
            errorCode = 1;
        } else if (response.statusCode == 304 && target.exists()) {
            target.setLastModified(System.currentTimeMillis());
            resultFile = target;
        } else if (response.statusCode >= 1000) {
            errorCode = 3;
        } else if (response.statusCode != 200 || response.body == null || !lengthMatches(url, response)) {
            errorCode = 2;
        } else {
            // The body is written beside the target and renamed into place. The target never holds
            // a partial body, and the rename stays on one file system.
            File part = File.createTempFile("part", null, target.getParentFile());
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(response.body);
            }
            if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("Failed to save " + target);
            }
            resultFile = target;
        }
    }

    private boolean lengthMatches(String url, UrlClient.Response response) throws Exception {
        // Only the lowercase header name is looked up. A non-numeric value throws and ends as
        // error 3.
        String length = new JSONObject(response.headers).optString("content-length", null);
        // No length header, or a manager that skips the size check for this url, accepts any
        // length. With no manager the length is always checked.
        return length == null || (manager != null && !manager.checksSize(url))
                || Long.parseLong(length) == response.body.length;
    }

    /** The downloaded file, or null when the download failed. */
    public File getResultFile() {
        return resultFile;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    int getCounter() {
        return counter;
    }

    /** Stops the download from any thread; it ends with error code 1. */
    public void cancel() {
        cancelled = true;
        client.cancel(false);
    }

    /** Deletes the downloaded file, which failed a check of its content. */
    public void discardFile() {
        // A second call does nothing.
        if (resultFile != null) {
            resultFile.delete();
            resultFile = null;
        }
    }
}
