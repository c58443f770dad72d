package cobalt.android;

/**
 * Static Cobalt core constants.
 */
class Core {
    // Number of Cobalt ticks per second.
    public static final long TICKS_PER_SECOND = 1000000L;

    // Number of Cobalt ticks per millisecond.
    public static final long TICKS_PER_MILLISECOND = 1000L;
}
