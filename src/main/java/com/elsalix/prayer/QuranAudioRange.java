/*
 * Parses a single HTTP "bytes=" Range header against a file's size into an inclusive start and
 * end, then opens a stream that yields only those bytes.
 */
package com.elsalix.prayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One satisfiable byte range for a local Quran audio file. */
final class QuranAudioRange {
    /**
     * Inclusive byte offsets; after parse, 0 ≤ start ≤ end ≤ total − 1 always holds.
     */
    final long start;
    final long end;
    /**
     * False only for a whole-file result from a missing or empty header.
     */
    final boolean partial;

    private QuranAudioRange(long start, long end, boolean partial) {
        this.start = start;
        this.end = end;
        this.partial = partial;
    }

    long length() {
        return end - start + 1L;
    }

    /**
     * A missing or empty header gives the whole file, non-partial. With total 1000, "bytes=-500"
     * gives 500–999, "bytes=200-" gives 200–999, and "bytes=900-5000" clamps to 900–999.
     * Multi-range headers fail to match and throw. A number too large for a long throws
     * NumberFormatException, which is also an IllegalArgumentException.
     */
    static QuranAudioRange parse(String header, long total) {
        if (total <= 0L) throw new IllegalArgumentException("Empty file");
        if (header == null || header.isEmpty()) {
            return new QuranAudioRange(0L, total - 1L, false);
        }
        Matcher match = Pattern.compile("bytes=(\\d*)-(\\d*)",
                Pattern.CASE_INSENSITIVE).matcher(header.trim());
        if (!match.matches() || (match.group(1).isEmpty() && match.group(2).isEmpty())) {
            throw new IllegalArgumentException("Invalid range");
        }
        long start;
        long end;
        if (match.group(1).isEmpty()) {
            long suffix = Long.parseLong(match.group(2));
            if (suffix <= 0L) throw new IllegalArgumentException("Invalid suffix");
            // A suffix larger than the file starts at 0, so "bytes=-5000" on 1000 bytes returns
            // all of it.
            start = Math.max(0L, total - suffix);
            end = total - 1L;
        } else {
            start = Long.parseLong(match.group(1));
            end = match.group(2).isEmpty() ? total - 1L : Math.min(total - 1L,
                    Long.parseLong(match.group(2)));
        }
        if (start >= total || end < start) {
            throw new IllegalArgumentException("Unsatisfied range");
        }
        return new QuranAudioRange(start, end, true);
    }

    // Opens the file positioned at start, limited to this range's length.
    InputStream open(File file) throws IOException {
        FileInputStream source = new FileInputStream(file);
        try {
            // Seeks through the channel; if that fails the stream is closed before rethrowing so
            // the descriptor does not leak.
            source.getChannel().position(start);
        } catch (IOException e) {
            source.close();
            throw e;
        }
        return new FilterInputStream(source) {
            // Counts bytes still allowed; every read and skip subtracts what the underlying stream
            // actually delivered.
            long remaining = length();

            @Override
            public int read() throws IOException {
                if (remaining == 0L) return -1;
                int value = in.read();
                if (value >= 0) remaining--;
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                if (count == 0) return 0;
                if (remaining == 0L) return -1;
                // The read is capped at remaining; the cast cannot overflow because the minimum is
                // at most count, an int.
                int read = in.read(buffer, offset, (int) Math.min(count, remaining));
                if (read > 0) remaining -= read;
                return read;
            }

            @Override
            public long skip(long count) throws IOException {
                long skipped = in.skip(Math.min(Math.max(0L, count), remaining));
                remaining -= skipped;
                return skipped;
            }

            @Override
            public int available() throws IOException {
                return (int) Math.min(remaining, in.available());
            }
        };
    }
}
