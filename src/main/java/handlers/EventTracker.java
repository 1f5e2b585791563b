package handlers;

import android.content.Context;

import com.fenrivel.base.plugins.Messages;
import com.fenrivel.utils.helpers.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the page's analytics event, args[0] = {"name": "...", "data": {...} or its JSON text}, the
 * form trackError takes; "data" is optional.
 */
public class EventTracker {

    public EventTracker(Context context, JSONArray args) throws JSONException {
        JSONObject event = args.getJSONObject(0);
        String name = event.getString("name");
        // optString gives a "data" object as its JSON text, so both forms parse below; an absent
        // or empty "data" logs the event without parameters.
        String data = event.optString("data", "");
        AnalyticsTracker.logEvent(name, data.isEmpty() ? null : Messages.jsonToBundle(new JSONObject(data)));
    }
}
