package cobalt.android;

/**
 * Static configuration constants.
 */
class Config {
    // The name of the shared library holding the native implementation.
    public static final String SHARED_LIBRARY_NAME = "popbugs";
}
