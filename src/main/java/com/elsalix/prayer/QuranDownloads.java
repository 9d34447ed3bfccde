/*
 * Keeps offline surah MP3s under files/quran, one folder per reciter, and answers the page's JSON
 * requests. download checks the reciter and every surah and URL before queueing anything. It skips
 * surahs already saved or in flight and submits each Download to a single-thread executor.
 * DOWNLOADS and FAILED, both keyed "reciter/surah", are the shared state that status, cancel and
 * delete read. Each Download streams into a .part file within the byte capacity, then
 * QuranAudioFiles.promote installs it. localUrl and response expose valid saved files to the
 * WebView with byte-range support.
 */
package com.elsalix.prayer;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Surahs saved for offline listening, one folder a reciter under the app's files. Downloads run one
 * at a time on a worker into a temporary file, and only a valid MP3 is promoted to a saved file.
 *
 * <p>Requests and answers, as JSON:
 * download {"reciter", "items": [{"surah", "url"}]} answers {"status": "queued", "surahs"} or
 * {"status": "refused", "reason": "reciter" | "source" | "capacity" | "invalid"};
 * status, cancel and delete take {"reciter", "surahs": [n...]} (status needs only the reciter) and
 * answer {"reciter", "saved", "running", "failed": {surah: reason}, "bytes"}, delete adds "free".
 */
final class QuranDownloads {
    /**
     * Used as a regex alternation. With String.matches the whole string must equal one name, and
     * the same list is embedded in OFFLINE.
     */
    static final String RECITERS = "shatri|yasser|qatami|afasy";
    static final Pattern OFFLINE =
            Pattern.compile("/quran-offline/(" + RECITERS + ")/([0-9]{3})\\.mp3");
    /**
     * A single thread runs downloads strictly one after another, in submission order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Holds queued and running tasks, and loses each entry when it finishes or is cancelled.
     */
    private static final Map<String, Download> DOWNLOADS = new ConcurrentHashMap<>();
    /**
     * Keeps the last failure reason per key until the surah is queued again or deleted.
     */
    private static final Map<String, String> FAILED = new ConcurrentHashMap<>();

    /** One queued or running download; cancel stops it at its next read. */
    private static final class Download implements Runnable {
        final Context context;
        final String key;
        final File target;
        final File part;
        final String url;
        final long capacity;
        volatile boolean cancelled;
        /**
         * Assigned by download after submission. cancel uses it to drop a task still waiting in
         * the queue.
         */
        Future<?> future;

        Download(Context context, String reciter, int surah, String url, long capacity) {
            this.context = context;
            key = key(reciter, surah);
            target = savedFile(context, reciter, surah);
            // The .part suffix keeps partial data out of used(), which counts only names ending in
            // .mp3.
            part = new File(target.getPath() + ".part");
            this.url = url;
            this.capacity = capacity;
        }

        @Override public void run() {
            String failure = null;
            try {
                failure = fetch();
            } catch (IOException | RuntimeException error) {
                // Any I/O or runtime error, including a malformed URL, is reported as "network".
                failure = "network";
            } finally {
                // Deleting the part file in finally covers every exit: success, refusal, cancel or
                // exception.
                part.delete();
                // The two-argument remove drops the entry only if it still maps to this task, so a
                // newer download queued for the same key after a cancel survives.
                DOWNLOADS.remove(key, this);
                // A cancelled task records nothing, and success returns null, so neither leaves a
                // reason.
                if (failure != null && !cancelled) FAILED.put(key, failure);
            }
        }

        private String fetch() throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(20_000);
            http.setReadTimeout(30_000);
            try {
                // getResponseCode is what opens the connection, so checking the flag first avoids
                // a request for a task already cancelled.
                if (cancelled) return null;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return "http " + http.getResponseCode();
                long base = used(context);
                // An unknown length reads as -1 and is clamped to 0, leaving the per-read check to
                // enforce the limit. With 95 MB used, a 100 MB capacity and an 8 MB file, this
                // refuses before reading.
                if (base + Math.max(0, http.getContentLengthLong()) > capacity) return "capacity";
                File folder = part.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) return "storage";
                long written = 0;
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelled) return null;
                        written += n;
                        // The check comes before the write, so the part file never grows past the
                        // capacity.
                        if (base + written > capacity) return "capacity";
                        out.write(buffer, 0, n);
                    }
                }
                if (cancelled) return null;
                // promote decides whether the data is a valid MP3. When it refuses, the reason is
                // "invalid".
                return QuranAudioFiles.promote(part, target) ? null : "invalid";
            } finally {
                http.disconnect();
            }
        }

        void cancel() {
            cancelled = true;
            // cancel(false) does not interrupt a running fetch. The flag ends that fetch at its
            // next check, and removing the entry at once takes it off the running list.
            if (future != null) future.cancel(false);
            DOWNLOADS.remove(key, this);
            part.delete();
        }
    }

    static File savedFile(Context context, String reciter, int surah) {
        // Surah 7 of afasy lives at files/quran/afasy/007.mp3.
        return new File(new File(new File(context.getFilesDir(), "quran"), reciter),
                String.format(Locale.US, "%03d.mp3", surah));
    }

    private static String key(String reciter, int surah) {
        // Surahs are not zero-padded in keys, so surah 7 gives "afasy/7".
        return reciter + "/" + surah;
    }

    private static int surah(Object value) throws JSONException {
        // Accepts a JSON number, truncated by intValue (2.9 becomes 2), or a numeric string. Other
        // strings throw NumberFormatException, which callers report as "invalid".
        int surah = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
        if (surah < 1 || surah > 114) throw new JSONException("surah");
        return surah;
    }

    /** Bytes that the saved files of every reciter take. */
    static long used(Context context) {
        long total = 0;
        // listFiles gives null when the folder is missing, and the total is then 0.
        File[] folders = new File(context.getFilesDir(), "quran").listFiles();
        if (folders != null) for (File folder : folders) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
            if (files != null) for (File file : files) total += file.length();
        }
        return total;
    }

    private static String refused(String reason) {
        // Callers pass only fixed words that need no JSON escaping.
        return "{\"status\":\"refused\",\"reason\":\"" + reason + "\"}";
    }

    static String download(Context context, String json, int capacityMB) {
        // Long arithmetic avoids int overflow: 2048 MB is 2147483648 bytes, one more than the int
        // maximum.
        long capacity = capacityMB * 1024L * 1024L;
        try {
            JSONObject request = new JSONObject(json);
            String reciter = request.optString("reciter");
            // optString returns "" for a missing reciter, which matches no name.
            if (!reciter.matches(RECITERS)) return refused("reciter");
            JSONArray items = request.getJSONArray("items");
            int[] surahs = new int[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                surahs[i] = surah(item.get("surah"));
                // Every URL is validated before anything is queued, so one bad item refuses the
                // whole request. An IllegalArgumentException whose message is "source" becomes
                // that reason.
                QuranService.validate(item.getString("url"));
            }
            // This only checks space already used. Each Download checks again while it reads.
            if (used(context) >= capacity) return refused("capacity");
            JSONArray queued = new JSONArray();
            // The lock keeps two concurrent requests from both passing containsKey and queueing
            // the same surah.
            synchronized (QuranDownloads.class) {
                for (int i = 0; i < surahs.length; i++) {
                    String key = key(reciter, surahs[i]);
                    // Skipped surahs are left out of the returned "surahs" list.
                    if (DOWNLOADS.containsKey(key) || QuranAudioFiles.valid(savedFile(context, reciter, surahs[i]))) continue;
                    FAILED.remove(key);
                    Download task = new Download(context.getApplicationContext(), reciter, surahs[i],
                            items.getJSONObject(i).getString("url"), capacity);
                    // The entry is put before submission so the task's own remove(key, this)
                    // always finds it.
                    DOWNLOADS.put(key, task);
                    task.future = WORKER.submit(task);
                    queued.put(surahs[i]);
                }
            }
            return new JSONObject().put("status", "queued").put("surahs", queued).toString();
        } catch (IllegalArgumentException error) {
            return refused("source".equals(error.getMessage()) ? "source" : "invalid");
        } catch (JSONException error) {
            return refused("invalid");
        }
    }

    static String status(Context context, String json) {
        try {
            String reciter = new JSONObject(json).optString("reciter");
            return reciter.matches(RECITERS) ? state(context, reciter).toString() : refused("reciter");
        } catch (JSONException error) {
            return refused("invalid");
        }
    }

    /** What is saved, running and failed for one reciter, and the bytes that all saved files take. */
    private static JSONObject state(Context context, String reciter) throws JSONException {
        JSONArray saved = new JSONArray(), running = new JSONArray();
        JSONObject failed = new JSONObject();
        // Every call checks all 114 surahs on disk and in both maps.
        for (int surah = 1; surah <= 114; surah++) {
            String key = key(reciter, surah);
            if (QuranAudioFiles.valid(savedFile(context, reciter, surah))) saved.put(surah);
            if (DOWNLOADS.containsKey(key)) running.put(surah);
            // JSON object keys are strings, so the surah number is written as text.
            if (FAILED.containsKey(key)) failed.put(String.valueOf(surah), FAILED.get(key));
        }
        return new JSONObject().put("reciter", reciter).put("saved", saved).put("running", running)
                .put("failed", failed).put("bytes", used(context));
    }

    static String cancel(Context context, String json) {
        try {
            JSONObject request = new JSONObject(json);
            String reciter = request.optString("reciter");
            JSONArray surahs = request.getJSONArray("surahs");
            for (int i = 0; i < surahs.length(); i++) {
                // The reciter is not checked here. An unknown one finds no task, and the status
                // call below then refuses it.
                Download task = DOWNLOADS.get(key(reciter, surah(surahs.get(i))));
                if (task != null) task.cancel();
            }
            return status(context, json);
        } catch (JSONException | RuntimeException error) {
            return refused("invalid");
        }
    }

    static String delete(Context context, String json, int capacityMB) {
        try {
            JSONObject request = new JSONObject(json);
            String reciter = request.optString("reciter");
            if (!reciter.matches(RECITERS)) return refused("reciter");
            JSONArray surahs = request.getJSONArray("surahs");
            for (int i = 0; i < surahs.length(); i++) {
                int surah = surah(surahs.get(i));
                // A missing file is simply not deleted. A download still running for the surah is
                // left alone.
                savedFile(context, reciter, surah).delete();
                FAILED.remove(key(reciter, surah));
            }
            JSONObject state = state(context, reciter);
            // free is clamped at 0. With a 100 MB capacity and 120 MB saved, it reports 0 rather
            // than a negative number.
            return state.put("free", Math.max(0, capacityMB * 1024L * 1024L - state.getLong("bytes"))).toString();
        } catch (JSONException | RuntimeException error) {
            return refused("invalid");
        }
    }

    /** The page's URL for a saved, valid surah, or "" when it must stream. */
    static String localUrl(Context context, String reciter, int surah) {
        // The empty string tells the page to stream instead.
        if (reciter == null || !reciter.matches(RECITERS) || surah < 1 || surah > 114
                || !QuranAudioFiles.valid(savedFile(context, reciter, surah))) return "";
        return String.format(Locale.US, "%s/quran-offline/%s/%03d.mp3", MainActivity.ORIGIN, reciter, surah);
    }

    /** Serves a saved surah with byte ranges: 206 for a range, 200 for all, 416 or 404 else. */
    static WebResourceResponse response(Context context, Uri uri, Map<String, String> requestHeaders) {
        // A null path becomes "", which never matches.
        Matcher match = OFFLINE.matcher(uri.getPath() == null ? "" : uri.getPath());
        if (!match.matches()) return MainActivity.error();
        File file = savedFile(context, match.group(1), Integer.parseInt(match.group(2)));
        if (!QuranAudioFiles.valid(file)) return MainActivity.error();
        String range = null;
        if (requestHeaders != null) for (Map.Entry<String, String> header : requestHeaders.entrySet())
            if ("range".equalsIgnoreCase(header.getKey())) range = header.getValue();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        headers.put("Access-Control-Allow-Origin", MainActivity.ORIGIN);
        headers.put("Cache-Control", "no-cache");
        long total = file.length();
        QuranAudioRange bytes;
        try {
            bytes = QuranAudioRange.parse(range, total);
        } catch (IllegalArgumentException unsatisfiable) {
            headers.put("Content-Range", "bytes */" + total);
            return new WebResourceResponse("audio/mpeg", null, 416, "Range Not Satisfiable", headers,
                    new ByteArrayInputStream(new byte[0]));
        }
        headers.put("Content-Length", String.valueOf(bytes.length()));
        // An HTTP Content-Range gives an inclusive end byte.
        if (bytes.partial) headers.put("Content-Range", "bytes " + bytes.start + "-" + bytes.end + "/" + total);
        try {
            return new WebResourceResponse("audio/mpeg", null, bytes.partial ? 206 : 200,
                    bytes.partial ? "Partial Content" : "OK", headers, bytes.open(file));
        } catch (IOException error) {
            // A file that cannot be opened is answered like a missing one.
            return MainActivity.error();
        }
    }
}
