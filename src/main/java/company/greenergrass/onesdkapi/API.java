/*
 * A single shared adapter between Unity game code and OneSDK: Unity calls public methods such as
 * init, logIn, pay and exit, which forward to the SDK by function name, and the SDK reports
 * results back through onCallBack as numeric codes. onCallBack turns each code into a text message
 * for the Unity object "OneSDKApiCallbacks", sets the initialized flag and login uid, and saves
 * the last synced order number in SharedPreferences. A shared role-info map is built lazily by
 * submitRoleInfo and reused by pay and deliverNotify. init must run first, because onesdk and
 * sharedPrefs stay null until it does.
 */
package company.greenergrass.onesdkapi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.mgame.onesdk.OneSDK;
import com.baidu.mgame.onesdk.callbacks.OneSDKListener;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class API implements OneSDKListener {
    /**
     * Created on the first call to instance(); every later caller gets this same object.
     */
    private static API _instance;
    private OneSDK onesdk;

    /**
     * Set to true only by the code 1 callback and never reset; getChannelId, getUid, reportLevelUp
     * and submitRoleInfo check it.
     */
    private boolean initialized;
    /**
     * Filled on login success from the "uid" field of the SDK message, or "" if that message
     * cannot be parsed.
     */
    private String uid;
    private String playerId;
    /**
     * Null until the first submitRoleInfo call; afterwards its entries are merged into pay
     * parameters, and deliverNotify reads its "roleName".
     */
    private HashMap<String, Object> currentRoleInfo;

    /**
     * Assigned in init; onCallBack reads it on login success (code 11) and writes it on order sync
     * (code 44).
     */
    private SharedPreferences sharedPrefs;

    private final String ANY_CALLBACK = "ANY";
    private final String LOGIN_CALLBACK = "LOGIN";
    private final String LOGOUT_CALLBACK = "LOGOUT";
    private final String PAY_CALLBACK = "PAY";
    private final String EXIT_CALLBACK = "EXIT";
    private final String SYNCORDER_CALLBACK = "SYNCORDER";
    private final String REIMBURSE_CALLBACK = "REIMBURSE";

    private final String SYNCORDER_KEY = "syncOrder";


    public static API instance() {
        if(_instance == null) {
            _instance = new API();
        }

        return _instance;
    }

    public void init(String appKey, String appSecret, Activity activity) {
        onesdk = OneSDK.getInstance();

        Log.i("Unity", "OneSDK: Initialize OneSDK api");


        Map<String, Object> param = new HashMap<>();
        param.put("appKey", appKey);
        param.put("appSecret", appSecret);

        // The listener is registered before init so that result codes reported during init, such
        // as INIT_SUCCESS, can reach onCallBack.
        onesdk.setListener(this);
        onesdk.init(activity, param);

        sharedPrefs = activity.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Uses the id as the role id with tag "createRole"; if the role map already exists, only its
     * roleId and type are replaced.
     */
    public void setPlayerId(String id) {
        playerId = id;
        submitRoleInfo(playerId, "createRole");
    }

    public void logIn() {
        Log.i("Unity", "OneSDK: Login");

        // When login is unsupported, Unity gets a LOGIN message with empty error and data, the
        // same shape as a successful login message.
        if(!onesdk.isSupportFunction("openLogin")) {
            Log.i("Unity", "OneSDK: 'openLogin' function does not exist");
            
            sendToUnity(LOGIN_CALLBACK);
            
            return;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            // The outcome arrives later through onCallBack as code 11, 12 or 13.
            onesdk.callFunction("openLogin", params);
        }
        catch(Exception ex) {
            String errorMsg = "OneSDK: 'openLogin' crashed (error: " + ex.getMessage() + ")";
            Log.e("Unity", errorMsg);
            
	        sendToUnity(LOGIN_CALLBACK, errorMsg);
        }
    }

    /**
     * Returns "" when the plugin is not initialized or the SDK lacks "getSdkChannel".
     */
    public String getChannelId() {
        Log.i("Unity", "OneSDK: GetChannelId");

        if(initialized) {
            if (onesdk.isSupportFunction("getSdkChannel")) {
                return onesdk.callStringFunction("getSdkChannel");
            }
            
            Log.w("Unity", "OneSDK: 'getSdkChannel' is not supported.");
        }
        else {
           Log.e("Unity", "OneSDK: Tried to get channel before the plugin has initialized."); 
        }

        return "";
    }
    
    /**
     * Returns the uid stored by the last login success, or "" before init or before any login.
     */
    public String getUid() {
        Log.i("Unity", "OneSDK: getUid");

        if(initialized) {
            if (uid != null) {
                return uid;
            }
            
            Log.w("Unity", "OneSDK: 'getUid' not found.");
        }
        else {
           Log.e("Unity", "OneSDK: Tried to get channel before the plugin has initialized."); 
        }

        return "";
    }

    /**
     * Resubmits the role info tagged "levelUp", reusing the stored role id; nothing is sent before
     * init.
     */
    public void reportLevelUp() {
        Log.i("Unity", "OneSDK: ReportLevelUp");

        if(initialized) {
            submitRoleInfo("levelUp");
        }
    }

    public boolean isExitSupported() {
        Log.i("Unity", "OneSDK: IsExitSupported");

        // Calling this before init fails, since onesdk is still null.
        return onesdk.isSupportFunction("exitSDK");
    }

    public void exit() {
        Log.i("Unity", "OneSDK: Exit");

        onesdk.callFunction("exitSDK");
    }

    /**
     * Requires currentRoleInfo to exist, since its "roleName" is read without a null check;
     * returns quietly if the SDK lacks "deliveryNotify".
     */
    public void deliverNotify(String orderNumber, String itemId, String itemName, String itemDescription) {
        if (!onesdk.isSupportFunction("deliveryNotify")) {
            return;
        }

        Date now = new Date(System.currentTimeMillis());
        // Formats the time as a four-digit year, month and day, then 24-hour time to the second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sendTime = simpleDateFormat.format(now);  //send_props_time

        HashMap<String, Object> params = new HashMap<>();
        params.put("productId", itemId); //itemSKU
        params.put("oneSDKTradeNo", orderNumber); //orderNumber
        params.put("send_props_time", sendTime); //current time
        params.put("send_props_role", currentRoleInfo.get("roleName")); //player
        params.put("productName", itemName); //itemName
        params.put("ProductDesc", itemDescription); //description
        onesdk.callFunction("deliveryNotify", params);
    }

    /**
     * Sends one unit of the item; the signature travels as "extendInfo".
     */
    public void pay(String orderNumber, String signature, String itemSKU, int price, String itemName, String description) {
        Log.i("Unity", "OneSDK: Pay");
        
        HashMap<String, Object> params = new HashMap<>();
        params.put("orderNo", orderNumber);
        params.put("money", price);
        params.put("productId", itemSKU);
        params.put("productName", itemName);
        params.put("productDesc", description);
        params.put("count", "1");
        params.put("productUnit", "个");
        params.put("extendInfo", signature);

        // None of the role keys match the order keys set above, so merging adds role fields
        // without overwriting any order field.
        if(currentRoleInfo != null) {
            params.putAll(currentRoleInfo);
        }

        onesdk.callFunction("pay", params);
    }

    /**
     * Maps each SDK result code to a log line and, for most codes, a Unity message; codes with no
     * case are only logged as unhandled.
     */
    public void onCallBack(int code ,String msg) {
        Log.i("Unity", "OneSDK: Received message (code: " + code + ", msg: " + msg + ")");

        switch(code) {
            case 1:
                Log.i("Unity", "OneSDK: INIT_SUCCESS");
                // This is the only place the flag becomes true, so the role submission and getters
                // stay inactive until the SDK confirms init.
                initialized = true;

                if (onesdk.isSupportFunction("createFloatButton")) {
                    onesdk.callFunction("createFloatButton");
                }

                break;

            case 2:
                Log.e("Unity", "OneSDK: INIT_FAIL");
                break;

            case -1:
                Log.e("Unity", "OneSDK: PARAM_ERROR");
                sendToUnity(ANY_CALLBACK, "PARAM_ERROR");
                break;

            case 11:
                Log.i("Unity", "OneSDK: LOGIN_SUCCESS");

                uid = extractUserId(msg);

                // Replaces the stored role id with the login uid, so later tag-only submissions
                // use it instead of playerId.
                submitRoleInfo(uid, "enterServer");

			    sendToUnity(LOGIN_CALLBACK);
            
		    	// An order number saved by a previous code 44 callback is queried again after each
		    	// successful login.
		    	String syncOrderNumber = sharedPrefs.getString(SYNCORDER_KEY, null);
		    	Log.i("Unity", "OneSDK: syncOrderNumber: " + syncOrderNumber);

		    	if (syncOrderNumber != null && syncOrderNumber.length() > 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("orderNumber", syncOrderNumber);
					onesdk.callStringFunction("queryOrderDetail", params);
					Log.i("Unity", "OneSDK: 'queryOrderDetail' called");
                }

                break;
            case 12:
                Log.e("Unity", "OneSDK: LOGIN_FAIL");
			    sendToUnity(LOGIN_CALLBACK, "LOGIN_FAIL");
                break;
            case 13:
			    Log.i("Unity", "OneSDK: LOGIN_CANCEL");
			    sendToUnity(LOGIN_CALLBACK, "LOGIN_CANCEL");
                break;
            case 21:
                Log.i("Unity", "OneSDK: LOGOUT_SUCCESS");
                sendToUnity(LOGOUT_CALLBACK);
                break;
            case 22:
                Log.e("Unity", "OneSDK: LOGOUT_FAIL");
                sendToUnity(LOGOUT_CALLBACK, "LOGOUT_FAIL");
                break;
            case 23:
                Log.i("Unity", "OneSDK: LOGOUT_CANCEL");
                sendToUnity(LOGOUT_CALLBACK, "LOGOUT_CANCEL");
                break;
            case 31:
                Log.i("Unity", "OneSDK: PAYMENT_SUCCESS");
			    // The SDK message is passed to Unity unchanged as the data part, with an empty
			    // error part.
			    sendToUnity(PAY_CALLBACK, null, msg);
                break;
            case 32:
                Log.i("Unity", "OneSDK: REPLACEMENT_SUCCESS");
                sendToUnity(REIMBURSE_CALLBACK, null, msg);
                break;
            case 33:
                Log.e("Unity", "OneSDK: PAYMENT_FAIL");
			    sendToUnity(PAY_CALLBACK, "PAYMENT_FAIL");
                break;
            case 42:
                Log.i("Unity", "OneSDK: PAYMENT_CANCEL");
			    sendToUnity(PAY_CALLBACK, "PAYMENT_CANCEL");
                break;
            case 34:
                Log.e("Unity", "OneSDK: PAYMENT_FAIL_GET_ORDERNO");
			    sendToUnity(PAY_CALLBACK, "PAYMENT_FAIL_GET_ORDERNO");
                break;
            case 35:
                Log.e("Unity", "OneSDK: PAYMENT_FAIL_REPEAT");
			    sendToUnity(PAY_CALLBACK, "PAYMENT_FAIL_REPEAT");
                break;
            case 36:
                Log.e("Unity", "OneSDK: PAYMENT_FAIL_UNKNOWN");
			    sendToUnity(PAY_CALLBACK, "PAYMENT_FAIL_UNKNOWN");
                break;
            case 81:
			    Log.i("Unity", "OneSDK: ACCOUNTSWITCH_SUCCESS");
			    // After an account switch, login is run again, so Unity receives a fresh LOGIN
			    // callback for the new account.
			    logIn();
                break;
            case 82:
                Log.e("Unity", "OneSDK: ACCOUNTSWITCH_FAIL");
                break;
            case 83:
			    Log.i("Unity", "OneSDK: ACCOUNTSWITCH_CANCEL");
                break;
		    case 91:
			    Log.i("Unity", "OneSDK: EXIT_GAME");
			    
			    if(onesdk.isSupportFunction("dismissFloatButton")) {
			    	onesdk.callFunction("dismissFloatButton");
		    	}
			
			    // Tags the current role "exitServer" before Unity is told to exit.
			    submitRoleInfo("exitServer");
			    sendToUnity(EXIT_CALLBACK);
                break;

		    case 44:
			    Log.i("Unity", "OneSDK: SYNCORDER_SUCCESS");
			    sendToUnity(SYNCORDER_CALLBACK, null, msg);
                
                Log.i("Unity", "OneSDK: syncOrderNumber: " + msg);

			    // apply() stores the value without waiting for the write, so the next login
			    // success can query this order even after a restart.
			    SharedPreferences.Editor editor = sharedPrefs.edit();
			    editor.putString(SYNCORDER_KEY, msg);
			    editor.apply();
			    
			    Log.i("Unity", "OneSDK: syncOrderNumber saved");
                break;
            
            default:
                Log.e("Unity", "OneSDK: Unhandled message");
                break;
        }
    }

    /**
     * For example, data {"uid":"42"} returns "42"; invalid JSON or a missing "uid" key is caught
     * and returns "".
     */
    private String extractUserId(String data) {
        Log.e("Unity", "OneSDK: Trying to extract user ID (data: " + data + ")");
        
        try {
            JSONObject jb = new JSONObject(data);
            String ret = jb.getString("uid");

            Log.i("Unity", "OneSDK: User ID extracted (ID: " + ret + ")");

            return ret;
        }
        catch(Exception ex) {
            Log.e("Unity", "OneSDK: Extracting user ID failed (error: " + ex.getMessage() +")");
            return "";
        }
    }

    /**
     * Uses the role id already in the map if there is one, otherwise falls back to playerId, which
     * may be null.
     */
    private void submitRoleInfo(String role) {
        Log.i("Unity", "OneSDK: SetRoleInfo(type: '" + role + "')");
        submitRoleInfo(
            currentRoleInfo != null && currentRoleInfo.containsKey("roleId")
            ? (String)currentRoleInfo.get("roleId")
            : playerId, role);
    }

    /**
     * The map is updated even before init, so a later pay call still includes the role fields, but
     * the SDK submission only happens once initialized is true.
     */
    private void submitRoleInfo(String roleId, String roleTag) {
        Log.i("Unity", "OneSDK: submitRoleInfo(id: '" + roleId + "', type: '" + roleTag + "')");

        if(currentRoleInfo == null) {
            Log.i("Unity", "OneSDK: Created new roleInfo");

            currentRoleInfo = new HashMap<>();
            currentRoleInfo.put("roleId", roleId);
            currentRoleInfo.put("roleName", "default");
            currentRoleInfo.put("roleLevel", 0);
            currentRoleInfo.put("serverId", "0");
            currentRoleInfo.put("serverName", "None");
            currentRoleInfo.put("roleCTime", (int)(System.currentTimeMillis() / 1000)); //current time in seconds
            currentRoleInfo.put("type", roleTag);
        }
        else {
            Log.i("Unity", "OneSDK: RoleInfo already exists, updating values...");

            // Only roleId and type change on later calls; roleName, level, server fields and
            // roleCTime keep the values from first creation.
            currentRoleInfo.remove("roleId");
            currentRoleInfo.put("roleId", roleId);

            currentRoleInfo.remove("type");
            currentRoleInfo.put("type", roleTag);
        }

        if (initialized) {
            if (!onesdk.isSupportFunction("extendInfoSubmit")) {
                Log.w("Unity", "OneSDK: ExtendInfoSubmit function does not exist");
                return;
            }

            try {
                onesdk.callFunction("extendInfoSubmit", currentRoleInfo);
            }
            catch(Exception ex) {
                Log.e("Unity", "OneSDK: extendInfoSubmit crashed (error: " + ex.getMessage() + ")");
            }
        }
        else {
            Log.e("Unity", "OneSDK: Was going to call 'extendInfoSubmit', but the plugin has not been initialized yet!");
        }
    }

    private void sendToUnity(String method) {
        sendToUnity(method, null, null);
    }

    private void sendToUnity(String method, String err) {
        sendToUnity(method, err, null);
    }

    /**
     * Packs the call into one string for Unity; for example, method PAY, a null error and data
     * {"a":1} become [METHOD]PAY[ERROR][DATA]{\"a\":1}.
     */
    private void sendToUnity(String method, String err, String data) {
        // Null parts become "", and double quotes are backslash-escaped in both error and data.
        err = err == null ? "" : err.replace("\"", "\\\"");
        data = data == null ? "" : data.replace("\"", "\\\"");

        UnityPlayer.UnitySendMessage("OneSDKApiCallbacks", "OnMessage", "[METHOD]" + method + "[ERROR]" + err + "[DATA]" + data);
    }

    /**
     * Runs the exit handling for code 91 without needing the SDK to report it.
     */
    public void testExitGame() {
        onCallBack(91, null);
    }

    /**
     * Runs the reimbursement path for code 32 with the given message, which reaches Unity as the
     * REIMBURSE data.
     */
    public void testReplacementSuccess(String msg) {
        onCallBack(32, msg);
    }

    /**
     * Returns the same flag as isInitialized.
     */
    public boolean IsInitSuccess() {
        return initialized;
    }

    /**
     * Returns "" when the SDK lacks "getDeviceId"; onesdk must already be set by init.
     */
    public String GetDeviceId() {
        if(!onesdk.isSupportFunction("getDeviceId")) {
            return "";
        }

        return onesdk.callStringFunction("getDeviceId");
    }
}
