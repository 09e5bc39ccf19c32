/*
 * Checks how M3U8Info parses HLS playlist text against a base url, under Robolectric, by calling
 * load and reading back the parsed fields. One test covers master lists: resolving variant urls
 * and picking the highest resolution. The other covers media lists: resolving segment urls, EXTINF
 * durations, how a key passes to later segments, and the rule for a live playlist.
 */
package com.valretro.download.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M3U8Info's playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class M3U8InfoTest {

    /**
     * Each call builds a fresh M3U8Info, so no parse state carries over between the playlists of
     * one test.
     */
    private static M3U8Info load(String url, String content) {
        M3U8Info info = new M3U8Info();
        info.load(url, content);
        return info;
    }

    /** A master list: variants resolved against its url, the widest resolution chosen. */
    @Test
    public void masterListPicksWidestResolution() {
        // The base url's query (?token=1) plays no part in resolving, so 1080/index.m3u8 becomes
        // .../movie/1080/index.m3u8. The audio variant has no RESOLUTION and the 1080p entry ends
        // in CRLF, yet all four variants are kept.
        M3U8Info info = load("https://cdn.example/movie/master.m3u8?token=1", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000\naudio.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=1920x1080\r\n1080/index.m3u8\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720/index.m3u8\n");
        assertTrue(info.isMaster);
        assertEquals(4, info.fileInfos.size());
        // 1920x1080 beats 1280x720 and 640x360, though the 720p variant comes last and the first
        // variant has no resolution at all.
        assertEquals("https://cdn.example/movie/1080/index.m3u8", info.getHighestResolution().url);
        assertEquals("1920x1080", info.getHighestResolution().getResolution());
    }

    /**
     * A media list: absolute, rooted and relative segment urls; a key's attributes attach to every
     * following segment until the next key (METHOD=NONE ends it); live only without ENDLIST and with
     * a media sequence other than 0.
     */
    @Test
    public void mediaListResolvesSegmentsKeysAndLiveness() {
        // The first segment comes before any key, c.ts follows a blank line, and the NONE key sits
        // just before d.ts.
        M3U8Info info = load("http://127.0.0.1:8080/live/ch1/index.m3u8", "#EXTM3U\n"
                + "#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:42\n"
                + "#EXTINF:5.97,\nhttps://other.example/a.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.example/k?id=1\",IV=0x0102\n"
                + "#EXTINF:6.0,\n/seg/b.ts\n"
                + "\n#EXTINF:4,\nc.ts?x=1\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:4,\nd.ts\n");
        assertEquals(6, info.EXT_X_TARGETDURATION);
        assertFalse(info.isMaster);
        assertTrue(info.isEncrypted);
        assertEquals("https://other.example/a.ts", info.fileInfos.get(0).url);
        assertEquals("http://127.0.0.1:8080/seg/b.ts", info.fileInfos.get(1).url);
        // A relative path replaces only the base's last path segment (index.m3u8) and keeps its
        // own query.
        assertEquals("http://127.0.0.1:8080/live/ch1/c.ts?x=1", info.fileInfos.get(2).url);
        // EXTINF 5.97 reads back as 5, so the fraction is dropped rather than rounded.
        assertEquals(5, info.fileInfos.get(0).getDuration());
        assertNull(info.fileInfos.get(0).getUri());
        assertEquals("https://keys.example/k?id=1", info.fileInfos.get(1).getUri());
        assertEquals("0x0102", info.fileInfos.get(1).getIV());
        // c.ts gets the key of b.ts because no new EXT-X-KEY stands between them.
        assertEquals("https://keys.example/k?id=1", info.fileInfos.get(2).getUri());
        assertEquals("0x0102", info.fileInfos.get(2).getIV());
        assertNull(info.fileInfos.get(3).getUri());
        // Live here because ENDLIST is absent and the media sequence is 42.
        assertTrue(info.isLive());

        // Any one of these makes a playlist not live: ENDLIST present, sequence 0, or no sequence
        // tag at all.
        assertFalse(load("http://h/a.m3u8", "#EXT-X-MEDIA-SEQUENCE:42\n#EXTINF:4,\na.ts\n#EXT-X-ENDLIST\n").isLive());
        assertFalse(load("http://h/a.m3u8", "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:4,\na.ts\n").isLive());
        assertFalse(load("http://h/a.m3u8", "#EXTINF:4,\na.ts\n").isLive());
    }
}
