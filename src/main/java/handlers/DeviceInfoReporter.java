package handlers;

import android.os.Build;

import com.fenrivel.utils.environment.LaunchParameters;
import com.fenrivel.utils.helpers.AppPreferences;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers getDeviceInfo with the device's ids and model, and the launch parameters that the
 * launch URL does not carry (the page clears them with consumeParameter once acted on).
 */
public class DeviceInfoReporter {

    private final CallbackContext callbackContext;

    public DeviceInfoReporter(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void report() throws JSONException {
        JSONObject info = new JSONObject();
        // JSONObject.put with a null value removes the key, so any value missing here is left out
        // of the answer rather than sent as null.
        info.put("deviceId", AppPreferences.INSTANCE.getDeviceId());
        info.put("advertisingId", AppPreferences.INSTANCE.getAdvertisingId());
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        // The launch parameters are read at each call, so the answer reflects them as they stand
        // now.
        info.put("affiliateId", LaunchParameters.Companion.getAffiliateId());
        info.put("forwardTo", LaunchParameters.Companion.getForwardTo());
        info.put("data", LaunchParameters.Companion.getData());
        info.put("campaign", LaunchParameters.Companion.getCampaign());
        callbackContext.success(info);
    }
}
