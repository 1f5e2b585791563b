// Stand-in for the game server's API (not served), here its voice-token and feedback endpoints:
// GET /voice/token?action=&channel=&user= with the player's access token in "Authorization".
// It answers {"token": "action:channel:user"}; 401 without an access token, 400 for a join
// without a channel. POST /feedback (form fields message, contact) is kept in `feedback`.
// Serves on 127.0.0.1 on a free port.
package gameserver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer extends NanoHTTPD {

    /** The feedback received, as {message, contact}. */
    public final List<String[]> feedback = new CopyOnWriteArrayList<>();

    /** The actions of the tokens handed out, in order. */
    public final List<String> issued = new CopyOnWriteArrayList<>();

    public GameServer() throws IOException {
        super("127.0.0.1", 0);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /** The base URL to point the app's API setting at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.POST && "/feedback".equals(session.getUri())) {
            try {
                session.parseBody(new java.util.HashMap<>());
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
            feedback.add(new String[] {param(session, "message"), param(session, "contact")});
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        if (!"/voice/token".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        String accessToken = session.getHeaders().get("authorization");
        String action = param(session, "action");
        String channel = param(session, "channel");
        String user = param(session, "user");
        if (accessToken == null || accessToken.isEmpty()) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "No access token");
        }
        if (action.isEmpty() || (action.startsWith("join") && channel.isEmpty())) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing action or channel");
        }
        try {
            String body = new JSONObject().put("token", action + ":" + channel + ":" + user).toString();
            issued.add(action);
            return newFixedLengthResponse(Response.Status.OK, "application/json", body);
        } catch (JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }
}
