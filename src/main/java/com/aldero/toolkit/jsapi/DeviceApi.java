/*
 * Reports device and network facts to the JavaScript side. getInitJson sends the service path with
 * the device id, OS string, device name, purchasing availability, online flag and network type.
 * onActivate then subscribes to NetworkUtils' network-changed signal, so each later change pushes
 * a fresh network type and online flag through sendUpdate.
 */
package com.aldero.toolkit.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.NetworkType;
import com.aldero.toolkit.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * DeviceApi handles sending device and network info to JS
 */
@Singleton
public class DeviceApi extends JsApiService {

	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;

	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

	@Inject
	DeviceApi(DeviceUtils deviceUtils,
              NetworkUtils networkUtils,
              PurchasingServiceFactory purchasingServiceFactory) {
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}

	@Override
	public String getName() {
		return "deviceService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject json = null;
		try {
			// set path
			json = new JSONObject();
			JSONObject update = new JSONObject();
			json.put("path", getName()); // This service path

			// set data with info
			update.put("deviceId", _deviceUtils.getDeviceId());
			update.put("os", "Android " + Build.VERSION.RELEASE);
			update.put("deviceName", _deviceUtils.getDeviceName());
			// True only when the factory returns a purchasing service; a null service reports
			// purchasing as disabled.
			update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			// The initial online state comes from NetworkUtils.isOnline, while later updates
			// derive it from NetworkInfo.isConnected in the handler.
			update.put("isOnline", _networkUtils.isOnline());

			// get network type from NetworkUtils (wifi, mobile, etc.)
			NetworkType networkType = NetworkType.getNetworkType(_networkUtils.getNetworkInfo());
			update.put("networkType", networkType.toString());
			// The visitor id reuses the device id, so both keys carry the same value.
			update.put("omnitureVisitorId", _deviceUtils.getDeviceId());

			//connect to json in data
			json.put("update", update);
		} catch(JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// The error is logged and null is returned rather than a partial object.
			json = null;
		}
        return json;
    }

    @Override
    public JSONObject onActivate() {
        // watch network connection and report changes to JS
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo networkInfo) {
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();

                boolean isOnline = false;
                // A null NetworkInfo, or one that is not connected, leaves isOnline false.
                if (networkInfo != null && networkInfo.isConnected()) {
                    isOnline = true;
                }

                // send off the updated network info
                try {
                    // set networkType to unknown if not connected
                    String networkTypeString = isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString();
                    // Offline updates report NetworkType.UNKNOWN, so the type is never looked up
                    // from a null or disconnected NetworkInfo.
                    data.put("networkType", networkTypeString);
                    data.put("isOnline", isOnline);
                    json.put("update", data);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                // Change updates carry only the update object, with no path key, unlike the
                // initial state.
                sendUpdate(json);
            }
        };
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        return super.onActivate();
    }
}
