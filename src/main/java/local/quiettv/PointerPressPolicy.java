package local.quiettv;

/** Tells a quick second press of the same direction key (a pan) from an ordinary cursor step. */
final class PointerPressPolicy {
    static final long DOUBLE_PRESS_MS = 350;
    private int key;
    private long releasedAt = -1;

    /** True when this press follows the release of the same key within the double-press window. */
    boolean press(int key, long at) {
        boolean quick = key == this.key && releasedAt >= 0 && at - releasedAt <= DOUBLE_PRESS_MS;
        this.key = key;
        releasedAt = -1;
        return quick;
    }

    void release(int key, long at) { if (key == this.key) releasedAt = at; }

    void reset() { key = 0; releasedAt = -1; }
}
