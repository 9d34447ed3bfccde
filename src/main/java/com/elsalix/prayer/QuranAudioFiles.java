/*
 * Checks that a downloaded file looks like MP3 audio and moves it into place, keeping any valid
 * file already at the destination.
 */
package com.elsalix.prayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Validation and placement of Quran MP3 files. */
final class QuranAudioFiles {
    /**
     * Requires at least 128 bytes and a start of either an "ID3" tag or an MPEG frame sync: 0xFF
     * followed by a byte with its top three bits set.
     */
    static boolean valid(File file) {
        if (!file.isFile() || file.length() < 128L) return false;
        try (InputStream in = new FileInputStream(file)) {
            int a = in.read(), b = in.read(), c = in.read();
            return (a == 'I' && b == 'D' && c == '3')
                    || (a == 0xFF && (b & 0xE0) == 0xE0);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true at once if the destination is already valid, leaving the temporary file
     * untouched; otherwise the file is renamed into place and checked again.
     */
    static boolean promote(File temporary, File destination) {
        if (valid(destination)) return true;
        if (!valid(temporary)) return false;
        File parent = destination.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) return false;
        if (destination.exists() && !destination.delete()) return false;
        return temporary.renameTo(destination) && valid(destination);
    }
}
