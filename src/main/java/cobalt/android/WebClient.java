package cobalt.android;

/**
 * Provides essential configuration information for web request application.
 */
public class WebClient {
    private WebClient()
    {
        // Deliberately lack public constructors, instances are managed by native implementation.
    }

    /**
     * Sets the values returned by getBaseUri and getAgent; both stay null until this runs.
     */
    private void onConnect(String baseUri, String agent)
    {
        this.baseUri = baseUri;
        this.agent = agent;
    }

    private void onDisconnect()
    {
        // WebRequest.onStart requires a non-null base URI, so requests must start between
        // onConnect and this call.
        this.baseUri = null;
        this.agent = null;
    }

    /**
     * Get the URI to which all web request paths map.
     */
    public String getBaseUri()
    {
        return this.baseUri;
    }

    /**
     * String to identify client that created request.
     *
     * This is expected to be a simple user-agent string.
     */
    public String getAgent()
    {
        return this.agent;
    }

    /**
     * Create a web request for the given native handle.
     *
     * @param handle Handle used to track request on native side.
     *
     * @return Request parameters as a new instance of the WebRequest class.
     */
    private WebRequest createRequest(long handle)
    {
        // Each call yields a new request bound to this client and the given handle.
        return new WebRequest(this, handle);
    }

    // The web client base URI for which all web request paths will be appended.
    private String baseUri;

    // Web client's user-agent string.
    private String agent;
}
