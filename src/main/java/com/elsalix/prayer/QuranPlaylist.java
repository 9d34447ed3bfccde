/*
 * Tracks the current row of a queue of surah ids. advance, nextGroup and previousGroup move index
 * by rows or by runs of equal adjacent ids. repeat and autoNext are read on every advance, so
 * callers may change them during playback.
 */
package com.elsalix.prayer;

/**
 * The place in a Quran queue. ids[n] is the surah of row n; consecutive rows of one surah (such as
 * verse ranges) form its group.
 */
final class QuranPlaylist {
    final int[] ids;
    int index;
    boolean repeat;
    boolean autoNext;

    QuranPlaylist(int[] ids, boolean repeat, boolean autoNext) {
        this.ids = ids;
        this.repeat = repeat;
        this.autoNext = autoNext;
    }

    /**
     * Called when a row ends: the next row of the same surah, else the surah again with repeat,
     * else the next surah with autoNext. False ends playback.
     */
    boolean advance() {
        // With ids {2, 2, 3} and index 0, the next row is still surah 2, so index becomes 1.
        if (index + 1 < ids.length && ids[index + 1] == ids[index]) {
            index++;
            return true;
        }
        if (repeat) {
            // From index 1 of {2, 2, 3} with repeat, playback returns to row 0.
            index = first(index);
            return true;
        }
        return autoNext && nextGroup();
    }

    /** Moves to the first row of the next surah; false when there is none. */
    boolean nextGroup() {
        int next = index;
        while (next < ids.length && ids[next] == ids[index]) next++;
        if (next >= ids.length) return false;
        index = next;
        return true;
    }

    /**
     * With restart the current surah starts over; otherwise the previous surah starts, or the
     * current one when it is the first.
     */
    void previousGroup(boolean restart) {
        int first = first(index);
        // From index 2 of {2, 2, 3} without restart, first is 2, so index becomes first(1), which
        // is 0.
        index = restart || first == 0 ? first : first(first - 1);
    }

    private int first(int row) {
        while (row > 0 && ids[row - 1] == ids[row]) row--;
        return row;
    }
}
