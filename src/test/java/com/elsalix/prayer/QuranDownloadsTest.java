/*
 * Runs real HTTPS downloads against a local HttpsServer to test QuranDownloads through the bridge:
 * saving, listing and playing a file, refusing bodies that are not MP3 or too large, cancelling
 * mid-transfer, and serving saved files with byte ranges. serve starts the server on a free port
 * before launching the activity, and download registers a body under its path in bodies before
 * asking the bridge for it. Every response is written in two halves, and a path containing "slow"
 * blocks between them on the latch, which stop releases before closing the server so that no
 * handler thread stays blocked.
 */
package com.elsalix.prayer;

import static com.elsalix.prayer.Start.await;
import static com.elsalix.prayer.Start.bridge;
import static com.elsalix.prayer.Start.launch;
import static com.elsalix.prayer.Start.request;
import static com.elsalix.prayer.Start.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Quran host's name points at this machine (jdk.net.hosts.file) and its certificate is trusted
 * (javax.net.ssl.trustStore), both set for the test JVM in the build; the server here answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuranDownloadsTest {
    /**
     * A concurrent map, because the server's handler threads read it while the test thread writes
     * it.
     */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** A body whose path is "/afs/slow.mp3" stops after its first part until this opens. */
    final CountDownLatch slow = new CountDownLatch(1);
    HttpsServer server;
    MainActivity activity;
    MainActivity.Bridge bridge;

    @Before
    public void serve() throws Exception {
        // Loads the server key pair produced by the build; the trust side uses the default trust
        // managers, since null is passed.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 takes any free port, which url reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A missing path answers 404 with length -1, meaning no body; a known one answers 200
            // with length 0, meaning the body's length is not declared up front.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == null) return;
                // The first half is flushed so that the client holds part of the file before any
                // wait on the latch.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().contains("slow")) slow.await();
                // For a 200,000 byte body the second write sends bytes 100,000 to 199,999.
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (Exception ignored) {}
        });
        server.start();
        activity = launch();
        bridge = bridge(activity);
    }

    @After
    public void stop() {
        // Releasing the latch first lets a handler blocked on a slow body finish before the server
        // stops.
        slow.countDown();
        server.stop(0);
    }

    static byte[] mp3(int size) {
        // Only the first three bytes are set, to the ID3 tag marker, and the rest stay zero, which
        // the tests treat as an acceptable MP3.
        byte[] body = new byte[size];
        body[0] = 'I';
        body[1] = 'D';
        body[2] = '3';
        return body;
    }

    String url(String name) {
        // The host is one the download code accepts, and it resolves to this machine with the
        // server's port appended.
        return "https://server8.mp3quran.net:" + server.getAddress().getPort() + "/afs/" + name;
    }

    String download(int surah, String name, byte[] body, int capacityMB) throws Exception {
        bodies.put("/afs/" + name, body);
        JSONObject request = new JSONObject().put("reciter", "afasy").put("items",
                new org.json.JSONArray().put(new JSONObject().put("surah", surah).put("url", url(name))));
        // Returns the bridge's JSON answer; the transfer itself runs in the background.
        return bridge.downloadQuran(request.toString(), capacityMB);
    }

    JSONObject status() throws Exception {
        return new JSONObject(bridge.quranDownloadStatus("{\"reciter\":\"afasy\"}"));
    }

    void settle() throws Exception {
        // Waits until no download is reported as running; a failed status read fails the test.
        await(() -> {
            try { return status().getJSONArray("running").length() == 0; } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    File[] folder() {
        // The reciter's folder is the parent of surah 1's saved path, and a folder that does not
        // exist yet counts as empty.
        File[] files = QuranDownloads.savedFile(activity, "afasy", 1).getParentFile().listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void downloadBecomesASavedFileThatIsListedNamedAndPlayed() throws Exception {
        // The request is answered "queued" immediately, before the transfer is done.
        assertEquals("queued", new JSONObject(download(1, "001.mp3", mp3(4000), 10)).getString("status"));
        settle();
        assertEquals("[1]", status().getJSONArray("saved").toString());
        // Bytes is the total size of saved files, here the single 4000 byte body.
        assertEquals(4000, status().getLong("bytes"));
        assertEquals(MainActivity.ORIGIN + "/quran-offline/afasy/001.mp3", bridge.quranOfflineUrl("afasy", 1));
        // A surah that is not saved gives an empty URL.
        assertEquals("", bridge.quranOfflineUrl("afasy", 2));
        File saved = QuranDownloads.savedFile(activity, "afasy", 1);
        // Registers the saved path with the shadow player as a one-minute file so that it can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The queue names the remote URL, but the service plays the saved file instead, as the
        // next assertions show.
        bridge.quranPlay(new JSONObject().put("session", "s-1").put("reciter", "afasy").put("queue", new org.json.JSONArray()
                .put(new JSONObject().put("surah", 1).put("url", "https://server8.mp3quran.net/afs/001.mp3"))).toString());
        QuranService quran = started(QuranService.class).get();
        assertEquals(DataSource.toDataSource(saved.getAbsolutePath()), shadowOf(quran.player).getDataSource());
        // Deleting removes the surah from the saved list and the file from disk.
        bridge.deleteQuranDownload("{\"reciter\":\"afasy\",\"surahs\":[1]}", 10);
        assertEquals(0, status().getJSONArray("saved").length());
        assertFalse(saved.exists());
    }

    @Test
    public void refusesBodiesThatAreNoMp3AndDownloadsPastTheCapacity() throws Exception {
        // The text is 22 bytes repeated 20 times, 440 bytes without the ID3 marker, so it fails as
        // invalid.
        byte[] page = "<html>not found</html>".repeat(20).getBytes("UTF-8");
        download(1, "001.mp3", page, 10);
        // 1,500,000 bytes is more than a 1 MB capacity, so it fails as capacity.
        download(2, "002.mp3", mp3(1_500_000), 1);
        settle();
        assertEquals("{\"1\":\"invalid\",\"2\":\"capacity\"}", status().getJSONObject("failed").toString());
        assertEquals(0, status().getJSONArray("saved").length());
        // Neither refusal leaves a file behind.
        assertEquals("[]", Arrays.toString(folder()));
        // A URL on another host is refused up front with the reason "source".
        assertEquals("source", new JSONObject(bridge.downloadQuran("{\"reciter\":\"afasy\",\"items\":[{\"surah\":1,"
                + "\"url\":\"https://example.com/001.mp3\"}]}", 10)).getString("reason"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoPartialFile() throws Exception {
        download(1, "slow.mp3", mp3(200_000), 10);
        // A file in the folder shows that the first half has arrived and the transfer is stalled
        // mid-way.
        await(() -> folder().length > 0);
        bridge.cancelQuranDownloads("{\"reciter\":\"afasy\",\"surahs\":[1]}");
        // Cancelling removes the surah from running at once.
        assertEquals(0, status().getJSONArray("running").length());
        // The server then sends the rest, and the short sleep gives the cancelled download time to
        // react before the folder is checked.
        slow.countDown();
        Thread.sleep(200);
        assertEquals("[]", Arrays.toString(folder()));
        // A cancel is not recorded as a failure.
        assertFalse(status().getJSONObject("failed").has("1"));
    }

    @Test
    public void servesSavedSurahsWithRanges() throws Exception {
        download(1, "001.mp3", mp3(1000), 10);
        settle();
        String path = MainActivity.ORIGIN + "/quran-offline/afasy/001.mp3";
        android.webkit.WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // The range 10-19 is inclusive, so it yields 10 bytes with status 206.
        WebResourceResponse part = client.shouldInterceptRequest(activity.web, request(path, Map.of("Range", "bytes=10-19")));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 10-19/1000", part.getResponseHeaders().get("Content-Range"));
        assertEquals(10, part.getData().readAllBytes().length);
        WebResourceResponse whole = client.shouldInterceptRequest(activity.web, request(path, Map.of()));
        assertEquals(200, whole.getStatusCode());
        assertEquals("bytes", whole.getResponseHeaders().get("Accept-Ranges"));
        assertEquals(1000, whole.getData().readAllBytes().length);
        // A range starting at 1000 lies past the last byte, index 999, so it gets 416.
        assertEquals(416, client.shouldInterceptRequest(activity.web, request(path, Map.of("Range", "bytes=1000-"))).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(activity.web, request(path.replace("001", "002"), Map.of())).getStatusCode());
        // Another surah or an unknown reciter folder gives 404.
        assertEquals(404, client.shouldInterceptRequest(activity.web, request(MainActivity.ORIGIN + "/quran-offline/x/001.mp3", Map.of())).getStatusCode());
        assertTrue(QuranAudioFiles.valid(QuranDownloads.savedFile(activity, "afasy", 1)));
    }
}
