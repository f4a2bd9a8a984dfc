// Stand-in for the channel SDK (sign-in and billing); it is not rebuilt. It serves only the members
// that API calls, keeps every call in order and answers at once through its listener: one guest
// account signs in, and every payment is unpaid.
package com.baidu.mgame.onesdk;

import android.app.Activity;

import com.baidu.mgame.onesdk.callbacks.OneSDKListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class OneSDK {
    public static final String GUEST_UID = "guest";
    public static final String CHANNEL = "stand-in";
    public static final String DEVICE_ID = UUID.randomUUID().toString();

    /** The functions it serves; a test may shrink it. */
    public static final Set<String> supported = new HashSet<>(Arrays.asList(
        "openLogin", "getSdkChannel", "getDeviceId", "extendInfoSubmit", "pay", "deliveryNotify",
        "exitSDK", "createFloatButton", "dismissFloatButton", "queryOrderDetail"));

    /** Every call, in order. */
    public static final List<Call> calls = new ArrayList<>();

    private static final OneSDK instance = new OneSDK();
    private OneSDKListener listener;

    public static class Call {
        public final String name;
        public final Map<String, ?> params;

        Call(String name, Map<String, ?> params) {
            this.name = name;
            this.params = params == null ? null : new HashMap<>(params);
        }
    }

    public static OneSDK getInstance() {
        return instance;
    }

    public void setListener(OneSDKListener listener) {
        this.listener = listener;
    }

    public void init(Activity activity, Map<String, Object> params) {
        calls.add(new Call("init", params));
        boolean keys = !isEmpty(params.get("appKey")) && !isEmpty(params.get("appSecret"));
        listener.onCallBack(keys ? 1 : -1, null);
    }

    public boolean isSupportFunction(String name) {
        return supported.contains(name);
    }

    public void callFunction(String name) {
        callFunction(name, null);
    }

    public void callFunction(String name, Map<String, Object> params) {
        calls.add(new Call(name, params));
        if (name.equals("openLogin")) {
            listener.onCallBack(11, "{\"uid\":\"" + GUEST_UID + "\"}");
        } else if (name.equals("pay")) {
            listener.onCallBack(33, "unpaid");
        } else if (name.equals("exitSDK")) {
            listener.onCallBack(91, null);
        }
    }

    public String callStringFunction(String name) {
        return callStringFunction(name, null);
    }

    public String callStringFunction(String name, Map<String, String> params) {
        calls.add(new Call(name, params));
        if (name.equals("getSdkChannel")) {
            return CHANNEL;
        }
        if (name.equals("getDeviceId")) {
            return DEVICE_ID;
        }
        if (name.equals("queryOrderDetail")) {
            return "{\"orderNumber\":" + JSONObject.quote(params.get("orderNumber")) + ",\"paid\":false}";
        }
        return "";
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
