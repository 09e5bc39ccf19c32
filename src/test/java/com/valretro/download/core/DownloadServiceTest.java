/*
 * Robolectric tests of the download service, driven by the same service intents DownloadManager
 * sends (add, start, pause, finish). A LoopbackServer serves bodies, content types and delays per
 * path. deliver() hands each queued intent to one lazily built DownloadService through
 * onStartCommand. Progress is observed by polling stored Plan records for status and progressText,
 * with until() idling the main looper between polls. Finished bytes are read back from MediaStore
 * through the plan's targetUri. The tests assume plan ids count 1, 2 and so on from each test's
 * first add.
 */
package com.valretro.download.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralrelor.Driver;
import com.ralrelor.LoopbackServer;
import com.ralrelor.activity.MainActivity;
import com.valretro.download.api.DownloadManager;

import com.alibaba.fastjson.JSON;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** DownloadService driven by the intents DownloadManager sends, files from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server, and stopServer
     * closes it afterwards.
     */
    private final LoopbackServer server;
    /**
     * Built from the first delivered intent and then reused, so every later intent reaches the
     * same service and task map.
     */
    private DownloadService service;
    /**
     * Increases with each delivered intent, like the start ids the system passes to
     * onStartCommand.
     */
    private int startId;

    public DownloadServiceTest() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** A plain file lands in Downloads under a dated name; its notifications open the list and the file. */
    @Test
    public void plainFileLandsInDownloads() throws Exception {
        // A 300 KiB body whose bytes cycle through 0 to 255, so any lost, repeated or shifted
        // chunk changes the content.
        byte[] body = new byte[300 * 1024];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        server.files.put("/files/clip.mp4", body);
        DownloadManager.add(Driver.app(), server.url("/files/clip.mp4"));
        deliver();
        Notification progress = shadowOf(service).getLastForegroundNotification();
        // While downloading, the foreground notification offers Stop and Delete as its first two
        // actions.
        assertEquals("Stop", progress.actions[0].title);
        assertEquals("Delete", progress.actions[1].title);
        progress.contentIntent.send();
        assertEquals("com.ralrelor.activity.DownloadActivity", Driver.nextStartedActivity(2000).getStringExtra("screen"));

        Plan plan = await(1, "Finish");
        // The name is the path's base name, then an eight-digit date and six-digit time, then the
        // path's extension.
        assertName("clip_\\d{8}_\\d{6}\\.mp4", plan);
        assertTrue(plan.targetUri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/"));
        assertEquals(body.length, plan.fileSize);
        assertArrayEquals(body, saved(plan));
        // The service stops itself once its only task has finished.
        until("service stopped", () -> shadowOf(service).isStoppedBySelf());

        completeNotification(plan).contentIntent.send();
        Intent view = Driver.nextStartedActivity(2000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(plan.targetUri, view.getDataString());
        // Tapping the completion notification opens the stored file with the type that matches its
        // mp4 extension.
        assertEquals("video/mp4", view.getType());
    }

    /**
     * CommonTask's naming: name_yyyyMMdd_HHmmss.ext, the time before the last dot; extension from
     * content-type when the path has none or ends in a dot, else tmp.
     */
    @Test
    public void fileNameTakesExtensionFromPathOrContentType() throws Exception {
        // notes.txt is served as PDF, yet keeps txt because the path's own extension wins over the
        // content type.
        server.put("/f/notes.txt", "notes");
        server.types.put("/f/notes.txt", "application/pdf");
        server.put("/f/report", "%PDF");
        server.types.put("/f/report", "application/pdf");
        server.put("/f/blob", "data");
        server.put("/f/clip.v2.mp4", "mp4");
        server.put("/f/raw.", "raw");
        server.types.put("/f/raw.", "application/pdf");
        // The query on report is not part of the name. Plan ids 1 to 5 follow this add order.
        for (String path : new String[] {"/f/notes.txt", "/f/report?id=3", "/f/blob", "/f/clip.v2.mp4", "/f/raw."}) {
            DownloadManager.add(Driver.app(), server.url(path));
        }
        deliver();
        assertName("notes_\\d{8}_\\d{6}\\.txt", await(1, "Finish"));
        assertName("report_\\d{8}_\\d{6}\\.pdf", await(2, "Finish"));
        assertName("blob_\\d{8}_\\d{6}\\.tmp", await(3, "Finish"));
        // clip.v2 keeps its inner dot: the time goes in before the last dot only.
        assertName("clip\\.v2_\\d{8}_\\d{6}\\.mp4", await(4, "Finish"));
        // A path ending in a dot counts as having no extension, so the content type supplies pdf.
        assertName("raw_\\d{8}_\\d{6}\\.pdf", await(5, "Finish"));
        assertEquals("%PDF", new String(saved(Plan.getPlan(2)), StandardCharsets.UTF_8));
    }

    /**
     * A small .m3u8 becomes an M3U8 plan of the widest variant; segments merge in playlist order,
     * each key decrypting every segment after it (given IV, else the media sequence number), the one
     * before any key kept plain, the missing one skipped.
     */
    @Test
    public void m3u8PlanMergesDecryptedSegmentsOfWidestVariant() throws Exception {
        // A 16-byte key, as AES-128 requires.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // These bytes 0 to 15 are the same IV the playlist writes out as hex on the first key
        // line.
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) iv[i] = (byte) i;
        server.files.put("/v/key.bin", key);
        // Leading blank space and a lower-case header are given on purpose. Three variants are
        // listed out of order, and high has both the largest RESOLUTION and the largest BANDWIDTH.
        server.put("/v/master", "\n  #extm3u\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=1920x1080\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nmid/index.m3u8\n");
        // Segments use an absolute, a root-relative and a plain relative URI. With media sequence
        // 0, s2 is number 2, gone is 3 and s3 is 4. The second key gives no IV, so those numbers
        // become the IVs.
        server.put("/v/high/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2,\n" + server.url("/v/high/s0.ts") + "\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + server.url("/v/key.bin") + "\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:2,\n/v/high/s1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + server.url("/v/key.bin") + "\"\n"
                + "#EXTINF:2,\ns2.ts\n#EXTINF:2,\ngone.ts\n#EXTINF:2,\ns3.ts\n#EXT-X-ENDLIST\n");
        server.put("/v/high/s0.ts", "zero|");
        // s1 falls under the first key, which gives its IV explicitly.
        server.files.put("/v/high/s1.ts", aes(key, iv, "one|"));
        server.files.put("/v/high/s2.ts", aes(key, sequenceIv(2), "two|"));
        // s3 is sequence number 4 because gone.ts, which is never served, still takes number 3.
        server.files.put("/v/high/s3.ts", aes(key, sequenceIv(4), "three"));
        DownloadManager.add(Driver.app(), server.url("/v/master"));
        deliver();

        Plan plan = await(1, "Finish");
        assertEquals(Plan.Type_M3U8, plan.type);
        assertEquals(server.url("/v/high/index.m3u8"), plan.url);
        assertName("video_\\d{8}_\\d{6}\\.mp4", plan);
        // The merged text leaves out gone.ts and keeps playlist order. s0, which comes before any
        // key, stays unencrypted.
        assertEquals("zero|one|two|three", new String(saved(plan), StandardCharsets.UTF_8));
        // The plan's working directory is removed once the merge is done.
        assertFalse(planDir(plan).exists());
    }

    /**
     * A plan stopped while its playlist loads stays Failed; a segment that keeps failing, not as
     * missing, fails its plan.
     */
    @Test
    public void m3u8PlanFailsWhenStoppedOrASegmentKeepsFailing() throws Exception {
        // A server closed at once gives a URL whose connection fails. That is a failure other than
        // a missing segment.
        LoopbackServer closed = new LoopbackServer();
        closed.close();
        server.put("/v/s0.ts", "zero");
        server.put("/v/a.m3u8", "#EXTM3U\n#EXTINF:2,\ns0.ts\n#EXT-X-ENDLIST\n");
        server.put("/v/b.m3u8", "#EXTM3U\n#EXTINF:2,\ns0.ts\n#EXTINF:2,\n" + closed.url("/v/s1.ts") + "\n#EXT-X-ENDLIST\n");
        DownloadManager.add(Driver.app(), server.url("/v/b.m3u8"));
        deliver();
        await(1, "Failed");

        // The delay keeps the second plan loading its playlist long enough for the pause to land
        // mid-load.
        server.delays.put("/v/a.m3u8", 1000L);
        DownloadManager.add(Driver.app(), server.url("/v/a.m3u8"));
        deliver();
        // The service's task map is read by reflection to see which task type handles plan 2.
        Map<Long, Task> tasks = ReflectionHelpers.getField(service, "taskMap");
        until("M3U8 task loading", () -> tasks.get(2L) instanceof M3U8Task && "Downloading".equals(Plan.getPlan(2).status));
        DownloadManager.pause(Driver.app(), 2);
        deliver();
        // Waits for the delayed playlist to be saved as video.json. The extra 500 ms of idling
        // then gives the task time to overwrite the status, which must stay Failed.
        until("playlist loaded", () -> new File(planDir(Plan.getPlan(2)), "video.json").exists());
        Driver.idle(500);
        assertEquals("Failed", Plan.getPlan(2).status);
    }

    /** A live stream keeps fetching new segments until Finish merges them in order. */
    @Test
    public void liveStreamFetchesNewSegmentsUntilFinished() throws Exception {
        server.put("/live/a.ts", "aaaa").put("/live/b.ts", "bbbb").put("/live/c.ts", "cccc");
        // No end tag, so the playlist is treated as a live stream and polled again.
        server.put("/live/index.m3u8", live(5, "a.ts", "b.ts", ""));
        DownloadManager.add(Driver.app(), server.url("/live/index.m3u8"));
        deliver();
        // 8 B is segments a and b at 4 bytes each.
        until("a and b fetched", () -> "8 B".equals(Plan.getPlan(1).progressText));
        assertEquals(Plan.Type_Live, Plan.getPlan(1).type);
        assertEquals("Live Stream Download", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_SUB_TEXT));

        // The next window, at sequence 6, repeats b and adds c. Only c is new, so progress reaches
        // 12 B rather than 16 B.
        server.put("/live/index.m3u8", live(6, "b.ts", "c.ts", ""));
        until("c fetched", () -> "12 B".equals(Plan.getPlan(1).progressText));
        DownloadManager.finish(Driver.app(), 1);
        // Finish marks the plan Merging right away, before the service receives the intent.
        assertEquals("Merging", Plan.getPlan(1).status);
        deliver();
        Plan plan = await(1, "Finish");
        assertEquals("aaaabbbbcccc", new String(saved(plan), StandardCharsets.UTF_8));
    }

    /**
     * The notification's Stop stores Failed and ends the task; its Delete stores Deleted, which a
     * stream ending before the service takes the Delete does not overwrite; the files go.
     */
    @Test
    public void notificationStopAndDeleteKeepTheirStatuses() throws Exception {
        server.put("/live/a.ts", "aaaa");
        // A live playlist with one segment and no end tag, so the task keeps running until it is
        // stopped.
        server.put("/live/index.m3u8", live(5, "a.ts", null, ""));
        DownloadManager.add(Driver.app(), server.url("/live/index.m3u8"));
        deliver();
        until("a fetched", () -> "4 B".equals(Plan.getPlan(1).progressText));

        // The Stop action stores Failed as soon as its broadcast runs. Only the later delivered
        // intent ends the task and the service.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        Driver.idle(0);
        assertEquals("Failed", Plan.getPlan(1).status);
        deliver();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Failed", Plan.getPlan(1).status);

        DownloadManager.start(Driver.app(), 1);
        deliver();
        assertEquals("Downloading", Plan.getPlan(1).status);
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        Driver.idle(0);
        assertEquals("Deleted", Plan.getPlan(1).status);
        // The stream ends while the Delete intent is still undelivered. The task completes and
        // posts its notification, yet Deleted must survive.
        server.put("/live/index.m3u8", live(5, "a.ts", null, "#EXT-X-ENDLIST\n"));
        until("stream ended", () -> completeNotification(Plan.getPlan(1)) != null);
        assertEquals("Deleted", Plan.getPlan(1).status);

        // Delivering the Delete removes the plan's files and record.
        deliver();
        assertEquals("Deleted", Plan.getPlan(1).status);
        assertFalse(planDir(Plan.getPlan(1)).exists());
        assertTrue(Plan.getPlanList().isEmpty());
    }

    /**
     * A stopped stream started again downloads the segments it had recorded but not fetched; when
     * the stream ends, the merge waits for a segment still downloading.
     */
    @Test
    public void restartedLiveStreamKeepsEverySegmentToItsEnd() throws Exception {
        server.put("/live/a.ts", "aaaa");
        // b.ts is not served yet, so it is recorded but fails as missing, and progress stops at 4
        // B.
        server.put("/live/index.m3u8", live(5, "a.ts", "b.ts", ""));
        DownloadManager.add(Driver.app(), server.url("/live/index.m3u8"));
        deliver();
        until("a fetched, b missing", () -> "4 B".equals(Plan.getPlan(1).progressText));
        DownloadManager.pause(Driver.app(), 1);
        deliver();

        server.put("/live/b.ts", "bbbb").put("/live/c.ts", "cccc");
        // c is delayed so it is still downloading when the end tag is read. The merge has to wait
        // for it.
        server.delays.put("/live/c.ts", 300L);
        server.put("/live/index.m3u8", live(6, "b.ts", "c.ts", "#EXT-X-ENDLIST\n"));
        DownloadManager.start(Driver.app(), 1);
        deliver();
        // b, recorded before the pause, and c, from the new window, both reach the merged file
        // after a.
        assertEquals("aaaabbbbcccc", new String(saved(await(1, "Finish")), StandardCharsets.UTF_8));
    }

    /** With two downloads, each progress notification's Stop and Delete carry its own task. */
    @Test
    public void eachNotificationActsOnItsOwnTask() throws Exception {
        server.put("/live/a.ts", "aaaa").put("/live/index.m3u8", live(5, "a.ts", null, ""));
        server.put("/live2/a.ts", "aaaa").put("/live2/index.m3u8", live(5, "a.ts", null, ""));
        DownloadManager.add(Driver.app(), server.url("/live/index.m3u8"));
        DownloadManager.add(Driver.app(), server.url("/live2/index.m3u8"));
        deliver();
        until("both fetched", () -> "4 B".equals(Plan.getPlan(1).progressText) && "4 B".equals(Plan.getPlan(2).progressText));
        NotificationManager nm = Driver.app().getSystemService(NotificationManager.class);
        for (long id = 1; id <= 2; id++) {
            // A progress notification is posted under its task id. The one the service shows in
            // the foreground may not be listed there, so it is read from the service instead.
            Notification n = shadowOf(nm).getNotification((int) id);
            if (n == null) n = shadowOf(service).getLastForegroundNotification();
            assertEquals(id, shadowOf(n.actions[0].actionIntent).getSavedIntent().getLongExtra("taskId", 0));
            assertEquals(id, shadowOf(n.actions[1].actionIntent).getSavedIntent().getLongExtra("taskId", 0));
        }
        // Both live tasks are paused so nothing keeps polling after the test ends.
        DownloadManager.pause(Driver.app(), 1);
        DownloadManager.pause(Driver.app(), 2);
        deliver();
    }

    /** MainActivity's start resumes plans left Downloading, not paused ones. */
    @Test
    public void unfinishedPlansResumeAtStart() throws Exception {
        server.put("/f/a.txt", "left downloading");
        // Plans are added directly, with no service intent. MainActivity's start is the only thing
        // that resumes them.
        long left = Plan.addPlan(server.url("/f/a.txt"));
        Plan.updateStatus(left, "Downloading");
        long paused = Plan.addPlan(server.url("/f/a.txt"));
        // Failed is the stored state of a paused plan, so this one must not be resumed.
        Plan.updateStatus(paused, "Failed");
        Driver.launch(new Intent(Driver.app(), MainActivity.class));
        deliver();
        assertEquals("left downloading", new String(saved(await(left, "Finish")), StandardCharsets.UTF_8));
        assertEquals("Failed", Plan.getPlan(paused).status);
    }

    /**
     * The failure message shows the actual file name.
     */
    private static void assertName(String pattern, Plan plan) {
        assertTrue(plan.fileName, plan.fileName.matches(pattern));
    }

    /**
     * Builds a media playlist with a given first sequence number, one or two segments, and end
     * text that is either the end tag or empty.
     */
    private static String live(int sequence, String first, String second, String end) {
        return "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n"
                + "#EXTINF:1,\n" + first + "\n" + (second == null ? "" : "#EXTINF:1,\n" + second + "\n") + end;
    }

    /** The IV of a key without one: the segment's media sequence number, 16 bytes big-endian. */
    private static byte[] sequenceIv(int sequence) {
        // Only the last byte is set, so this holds for sequence numbers 0 to 255.
        byte[] iv = new byte[16];
        iv[15] = (byte) sequence;
        return iv;
    }

    /**
     * CBC with padding rounds the output up to whole 16-byte blocks. For example, the 4-byte text
     * one| becomes 16 bytes.
     */
    private static byte[] aes(byte[] key, byte[] iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Delivers the service intents the app started to the one DownloadService, as Android would.
     * The service is never destroyed: its onDestroy ends the process (System.exit).
     */
    private void deliver() {
        // Idling first runs posted work that may start more service intents.
        Driver.idle(0);
        Intent intent;
        while ((intent = shadowOf(Driver.app()).getNextStartedService()) != null) {
            // onDestroy is never called, and each intent goes straight to onStartCommand.
            if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private Plan await(long id, String status) {
        // Plan.getPlan is read fresh on every poll and again on return, so the caller sees the
        // stored record.
        until("plan " + id + " " + status, () -> status.equals(Plan.getPlan(id).status));
        return Plan.getPlan(id);
    }

    private static void until(String what, BooleanSupplier done) {
        // Ten seconds of wall-clock time. On timeout, all plans are dumped as JSON to show where
        // each one stopped.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting: " + what + " " + JSON.toJSONString(Plan.getPlanList()));
            // Each 20 ms idle runs posted main-looper work between checks.
            Driver.idle(20);
        }
    }

    /** The bytes MediaStore holds for the plan's target. */
    private static byte[] saved(Plan plan) throws Exception {
        try (InputStream in = Driver.app().getContentResolver().openInputStream(Uri.parse(plan.targetUri))) {
            return IOUtils.toByteArray(in);
        }
    }

    private static Notification completeNotification(Plan plan) {
        NotificationManager nm = Driver.app().getSystemService(NotificationManager.class);
        // Completion notifications use Integer.MAX_VALUE minus the plan id. Plan 1, for example,
        // uses 2147483646, which keeps them apart from progress notifications posted under the
        // task id.
        return shadowOf(nm).getNotification(Integer.MAX_VALUE - plan.getId().intValue());
    }

    private static File planDir(Plan plan) {
        // Each plan's working files live in a directory named by its uuid under the app's external
        // Download folder.
        return new File(Driver.app().getExternalFilesDir("/Download"), plan.uuid);
    }
}
