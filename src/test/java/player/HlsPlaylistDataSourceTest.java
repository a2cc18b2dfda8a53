/*
 * Tests the HLS playlist repair by reading bodies through HlsDataSourceFactory over an in-memory
 * ByteArrayDataSource. playlist builds a body with an optional media-sequence line and a key tag
 * with the given method. It follows these with a 0.1 s segment of 16 bytes at offset 0, then a 4 s
 * media segment whose extra line, such as a byte range, is passed in. The tests cover repaired
 * bodies, bodies left unchanged, and one that is too large.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HlsPlaylistDataSourceTest {
    private static final String HLS = "https://cdn.test/live/index.m3u8";

    private static String playlist(String sequence, String method, String next) {
        return "#EXTM3U\n#EXT-X-VERSION:4\n" + sequence + "#EXT-X-KEY:METHOD=" + method + ",URI=\"key\"\n"
                + "#EXTINF:0.1,\n#EXT-X-BYTERANGE:16@0\nkey.ts\n#EXTINF:4.0,\n" + next + "media.ts\n";
    }

    /** Reads the body through HlsDataSourceFactory, as the player's data source does. */
    private static String read(String uri, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The byte source ignores the URI; the URI given to open still decides whether the repair
        // runs.
        DataSource source = new HlsDataSourceFactory(() -> new ByteArrayDataSource(bytes)).createDataSource();
        source.open(new DataSpec(Uri.parse(uri)));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until the source signals end of input.
        for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            output.write(buffer, 0, read);
        }
        source.close();
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void dropsTheKeyOnlySegmentAndBumpsTheSequence() throws IOException {
        String range = "#EXT-X-BYTERANGE:5000@16\n";
        String tail = "#EXTINF:4.0,\n" + range + "media.ts\n";
        String key = "#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n";
        String repaired = "#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-MEDIA-SEQUENCE:8\n" + key + tail;
        // The 16-byte key segment, with its EXTINF and byte-range lines, is dropped; the media
        // sequence goes from 7 to 8.
        assertEquals(repaired, read(HLS, playlist("#EXT-X-MEDIA-SEQUENCE:7\n", "AES-128", range)));
        // CRLF line endings come through as CRLF.
        assertEquals(repaired.replace("\n", "\r\n"),
                read(HLS, playlist("#EXT-X-MEDIA-SEQUENCE:7\n", "AES-128", range).replace("\n", "\r\n")));
        // A URL with getm3u8 and a query also counts as HLS; with no sequence tag, a sequence of 1
        // is written after the key line.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:4\n" + key + "#EXT-X-MEDIA-SEQUENCE:1\n" + tail,
                read(HLS.replace("index.m3u8", "getm3u8?id=7"), playlist("", "AES-128", range)));
    }

    @Test
    public void leavesOtherBodiesAsTheyAre() throws IOException {
        String sequence = "#EXT-X-MEDIA-SEQUENCE:7\n";
        // Left unchanged: a next range of 1000@16, no next range, SAMPLE-AES, and a blank line
        // before #EXTM3U.
        for (String body : new String[] {
                playlist(sequence, "AES-128", "#EXT-X-BYTERANGE:1000@16\n"),
                playlist(sequence, "AES-128", ""),
                playlist(sequence, "SAMPLE-AES", "#EXT-X-BYTERANGE:5000@16\n"),
                "\n" + playlist(sequence, "AES-128", "#EXT-X-BYTERANGE:5000@16\n")}) {
            assertEquals(body, read(HLS, body));
        }
        String repairable = playlist(sequence, "AES-128", "#EXT-X-BYTERANGE:5000@16\n");
        // The same repairable body read from a .ts URI passes through unchanged.
        assertEquals(repairable, read("https://cdn.test/live/media.ts", repairable));
    }

    @Test
    public void failsOnAPlaylistOverFourMebibytes() {
        // 8 header bytes plus 4194297 make 4194305 bytes, one more than 4 MiB, and the message
        // reports that count.
        String body = "#EXTM3U\n" + "#".repeat(4 * 1024 * 1024 - 7);
        assertEquals("HLS playlist is unexpectedly large: 4194305 bytes",
                assertThrows(IllegalStateException.class, () -> read(HLS, body)).getMessage());
    }
}
