package callbacks;

/** The answer to a voice-token request: the token, or the server's error body and status. */
public interface TokenCallback {
    void complete(String token);

    /**
     * Called instead of complete, with the server's error body and status.
     */
    void failed(String errorBody, int statusCode);
}
