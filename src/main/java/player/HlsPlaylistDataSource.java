/*
 * Decorates an upstream DataSource: open always delegates first, and for URIs that look like HLS
 * it reads the whole response into memory, rewrites it if it starts with the playlist header, and
 * serves later reads from that buffer. Other URIs pass straight through, with reads, URI and
 * response headers all taken from upstream. playlistBytes decides between buffered and
 * pass-through reads, while opened tracks whether upstream still needs closing. Any failure during
 * open closes upstream before rethrowing, and close resets all state so the instance can be opened
 * again.
 */
package player;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps an upstream DataSource. For HLS playlists, a tiny byte-range segment
 * following an AES-128 key is removed when the next segment is a real media
 * segment, and the media sequence is advanced by one.
 */
public final class HlsPlaylistDataSource implements DataSource {

    private static final String PLAYLIST_HEADER = "#EXTM3U";
    private static final String EXTINF_PREFIX = "#EXTINF:";
    private static final String BYTE_RANGE_PREFIX = "#EXT-X-BYTERANGE:";
    /**
     * Cap of 4 MiB on a buffered response; readPlaylist throws once the running total passes it.
     */
    private static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;

    /**
     * Largest byte range, starting at offset 0, that is treated as a leftover
     * key-only segment.
     */
    private static final long MAX_SUSPICIOUS_KEY_ONLY_SEGMENT_BYTES = 32L;

    /**
     * Smallest byte range the following segment needs for the playlist to be repaired.
     */
    private static final long MIN_REAL_MEDIA_SEGMENT_BYTES = 1024L;

    public final DataSource upstream;

    /**
     * Non-null only after an HLS open; while set, read serves this buffer instead of upstream.
     */
    public byte[] playlistBytes;

    public int readPosition;
    /**
     * Set before upstream.open so that even a failed upstream open still gets closed.
     */
    public boolean opened;

    public HlsPlaylistDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Clears leftovers from an earlier use so a reopened instance never serves a stale buffer.
        playlistBytes = null;
        readPosition = 0;
        opened = true;

        final long upstreamLength;
        try {
            upstreamLength = upstream.open(dataSpec);
        } catch (IOException | RuntimeException e) {
            closeUpstreamSuppressed(e);
            throw e;
        }

        // Non-HLS responses keep streaming from upstream and report upstream's own length.
        if (!isHlsUri(dataSpec.uri)) return upstreamLength;

        try {
            byte[] rawBytes = readPlaylist();
            String rawText = new String(rawBytes, StandardCharsets.UTF_8);
            // Upstream has already been drained, so content without the header is still buffered
            // and returned byte for byte.
            if (!rawText.startsWith(PLAYLIST_HEADER)) {
                playlistBytes = rawBytes;
                return rawBytes.length;
            }

            String updatedText = rewritePlaylist(rawText, dataSpec.uri);
            playlistBytes = updatedText.getBytes(StandardCharsets.UTF_8);
            // The reported length is the rewritten size, which can be smaller than what upstream
            // sent.
            return playlistBytes.length;
        } catch (IOException | RuntimeException e) {
            closeUpstreamSuppressed(e);
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (playlistBytes == null) return upstream.read(buffer, offset, readLength);
        if (readPosition >= playlistBytes.length) return C.RESULT_END_OF_INPUT;

        // Copies at most what remains, e.g. 100 bytes left and readLength 4096 returns 100; the
        // next call returns END_OF_INPUT.
        int count = Math.min(readLength, playlistBytes.length - readPosition);
        System.arraycopy(playlistBytes, readPosition, buffer, offset, count);
        readPosition += count;
        return count;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // Upstream is closed only while still open, and the finally resets state even if that
        // close throws.
        try {
            if (opened) upstream.close();
        } finally {
            opened = false;
            playlistBytes = null;
            readPosition = 0;
        }
    }

    /**
     * Closes upstream after a failure without hiding it: a close error becomes a suppressed
     * exception, and clearing opened makes a later close skip upstream.
     */
    public final void closeUpstreamSuppressed(Throwable failure) {
        if (!opened) return;
        try {
            upstream.close();
        } catch (IOException | RuntimeException closeFailure) {
            failure.addSuppressed(closeFailure);
        } finally {
            opened = false;
        }
    }

    /**
     * Reads upstream to its end in 16 KiB chunks, retrying zero-length reads.
     */
    public final byte[] readPlaylist() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;

        while (true) {
            int read = upstream.read(buffer, 0, buffer.length);
            if (read == C.RESULT_END_OF_INPUT) break;
            if (read == 0) continue;

            total += read;
            // The check precedes the write, so no more than 4 MiB is ever held.
            if (total > MAX_PLAYLIST_BYTES) {
                failures.IndexedIllegalState.throwIllegalState("HLS playlist is unexpectedly large: ", total, " bytes");
                return null;
            }
            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }

    /**
     * Scans the lines once and returns the input text unchanged whenever the repair conditions are
     * not all met.
     */
    public static String rewritePlaylist(String text, Uri uri) {
        // CRLF anywhere in the text makes every rejoined line use CRLF.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so a final newline survives joinLines.
        for (String line : text.split("\\r?\\n", -1)) lines.add(line);

        boolean encryptionActive = false;
        int mediaSequenceIndex = -1;
        long mediaSequence = 0L;

        for (int index = 0; index < lines.size(); index++) {
            String trimmed = lines.get(index).trim();

            if (trimmed.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    // An unparsable sequence number abandons the rewrite and returns the original
                    // text.
                    mediaSequenceIndex = index;
                    mediaSequence =
                            Long.parseLong(trimmed.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
                } catch (NumberFormatException ignored) {
                    return text;
                }
                continue;
            }

            if (trimmed.startsWith("#EXT-X-KEY:")) {
                // Each key tag replaces the previous state, so a later key without AES-128 turns
                // the check off again.
                encryptionActive = trimmed.toUpperCase(Locale.ROOT).contains("METHOD=AES-128");
                continue;
            }

            if (!encryptionActive || !trimmed.startsWith(EXTINF_PREFIX)) continue;
            // Only the first encrypted segment is examined.
            PlaylistSegment keySegment = parseSegment(lines, index);
            if (keySegment == null || !isSuspiciousKeyOnlySegment(keySegment)) break;

            // The next segment must carry an explicit BYTERANGE of at least 1024 bytes; one
            // without a range has length -1 and blocks the repair.
            PlaylistSegment replacement = findNextSegment(lines, keySegment.endIndex + 1);
            if (replacement == null || replacement.byteLength < MIN_REAL_MEDIA_SEGMENT_BYTES) break;

            if (mediaSequenceIndex >= 0) {
                // E.g. sequence 10 becomes 11, the number the removed segment's successor already
                // had.
                long patchedSequence = mediaSequence + 1L;
                lines.set(mediaSequenceIndex, "#EXT-X-MEDIA-SEQUENCE:" + patchedSequence);
            } else {
                int sequenceInsertion = Math.max(1, index);
                lines.add(sequenceInsertion, "#EXT-X-MEDIA-SEQUENCE:1");
                // Inserting at or before the segment's first line pushes it down one, so its
                // indexes are shifted to keep pointing at it.
                if (sequenceInsertion <= keySegment.startIndex) {
                    keySegment = keySegment.shifted(1);
                }
            }

            // Removing from the end backwards keeps earlier indexes valid; every line from the
            // EXTINF through its URI, BYTERANGE included, is dropped.
            for (int removeIndex = keySegment.endIndex; removeIndex >= keySegment.startIndex; removeIndex--) {
                lines.remove(removeIndex);
            }

            return joinLines(lines, newline);
        }

        return text;
    }

    /**
     * Parses the first EXTINF at or after start; null if there is none or its segment cannot be
     * parsed.
     */
    public static PlaylistSegment findNextSegment(List<String> lines, int start) {
        for (int index = start; index < lines.size(); index++) {
            if (lines.get(index).trim().startsWith(EXTINF_PREFIX)) return parseSegment(lines, index);
        }
        return null;
    }

    public static PlaylistSegment parseSegment(List<String> lines, int extinfIndex) {
        long byteLength = -1L;
        long byteOffset = -1L;

        for (int index = extinfIndex + 1; index < lines.size(); index++) {
            String line = lines.get(index).trim();
            if (line.isEmpty()) continue;

            if (line.startsWith(BYTE_RANGE_PREFIX)) {
                String value = line.substring(BYTE_RANGE_PREFIX.length()).trim();
                int separator = value.indexOf('@');
                try {
                    if (separator >= 0) {
                        byteLength = Long.parseLong(value.substring(0, separator));
                        byteOffset = Long.parseLong(value.substring(separator + 1));
                    } else {
                        byteLength = Long.parseLong(value);
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
                continue;
            }

            if (!line.startsWith("#")) return new PlaylistSegment(extinfIndex, index, byteLength,
                    byteOffset);
        }

        return null;
    }

    /**
     * A range without @ leaves the offset at -1 and never qualifies; e.g. 16@0 qualifies, while
     * 33@0 and 16@5 do not.
     */
    private static boolean isSuspiciousKeyOnlySegment(PlaylistSegment segment) {
        return segment.byteLength >= 0L
                && segment.byteOffset == 0L
                && segment.byteLength <= MAX_SUSPICIOUS_KEY_ONLY_SEGMENT_BYTES;
    }

    /**
     * Reverses the split in rewritePlaylist, adding no separator after the last line.
     */
    public static String joinLines(List<String> lines, String newline) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) builder.append(newline);
            builder.append(lines.get(index));
        }
        return builder.toString();
    }

    /**
     * Lowercased substring test over the whole URI, query included; e.g. a URI ending in
     * index.M3U8?x=1 matches.
     */
    public static boolean isHlsUri(Uri uri) {
        if (uri == null) return false;
        String text = uri.toString().toLowerCase(Locale.ROOT);
        return text.contains(".m3u8") || text.contains("getm3u8") || text.contains("/m3u8/");
    }

    /**
     * Inclusive range of list indexes from a segment's EXTINF to its URI line, plus its byte range
     * or -1 where absent.
     */
    public static final class PlaylistSegment {
        public final int startIndex;
        public final int endIndex;
        public final long byteLength;
        public final long byteOffset;

        public PlaylistSegment(int startIndex, int endIndex, long byteLength, long byteOffset) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.byteLength = byteLength;
            this.byteOffset = byteOffset;
        }

        /**
         * Returns a new instance moved by delta lines, with the byte range unchanged.
         */
        public PlaylistSegment shifted(int delta) {
            return new PlaylistSegment(
                    startIndex + delta,
                    endIndex + delta,
                    byteLength,
                    byteOffset
            );
        }
    }
}
