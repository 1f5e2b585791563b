package responses;

/** The token endpoint's body: {"token": "..."}. */
public class TokenResponse {
    /**
     * Set only from the response body; stays null when the body has no token.
     */
    private String token;

    public String token() {
        return token;
    }
}
