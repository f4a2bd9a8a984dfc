/*
 * Tests the API plug-in under Robolectric against stub SDK and Unity classes, which record every
 * SDK call and every message sent to Unity in static lists. Each test drives API through its
 * public methods or feeds result codes straight into onCallBack. It then checks the ordered call
 * names, the parameters of the latest call and the exact message strings, which have the form
 * [METHOD]name[ERROR]tag[DATA]payload. Because the stubs' lists and supported set are static and
 * shared, setUp must restore and empty them before every test.
 */
package company.greenergrass.onesdkapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.baidu.mgame.onesdk.OneSDK;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    /**
     * A snapshot of the full function set, taken when the class loads and before any test removes
     * entries; setUp adds it back, so a removal in one test never reaches the next.
     */
    private static final Set<String> ALL_FUNCTIONS = new HashSet<>(OneSDK.supported);

    private Activity activity;
    private API api;

    @Before
    public void setUp() {
        OneSDK.supported.addAll(ALL_FUNCTIONS);
        // Emptied so that each test sees only its own calls and messages.
        OneSDK.calls.clear();
        UnityPlayer.messages.clear();
        // A started activity gives init a real Context, and also the SharedPreferences read in the
        // sync-order test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh API per test; the tests expect it to start uninitialised, with an empty uid and
        // no role id.
        api = new API();
    }

    /**
     * Drops the init and createFloatButton calls, so that assertions see only what follows init.
     */
    private void initAndClear() {
        api.init("key", "secret", activity);
        OneSDK.calls.clear();
    }

    private List<String> callNames() {
        return OneSDK.calls.stream().map(c -> c.name).collect(Collectors.toList());
    }

    /**
     * Scans every call and lets each match overwrite the last one, so it returns the params of the
     * latest call with that name, or null if there is none.
     */
    private Map<String, ?> lastParams(String name) {
        Map<String, ?> params = null;
        for (OneSDK.Call call : OneSDK.calls) {
            if (call.name.equals(name)) {
                params = call.params;
            }
        }
        return params;
    }

    private void assertMessages(String... expected) {
        // The list is compared whole and in order, so calling it with no arguments asserts that no
        // message was sent.
        assertEquals(Arrays.asList(expected), UnityPlayer.messages);
    }

    @Test
    public void initSucceedsWithBothKeysAndShowsTheFloatButton() {
        // Both keys are non-empty, so the stub answers code 1. API then creates the float button
        // and sends nothing to Unity.
        api.init("key", "secret", activity);

        assertTrue(api.isInitialized());
        assertTrue(api.IsInitSuccess());
        assertEquals(Arrays.asList("init", "createFloatButton"), callNames());
        assertMessages();
    }

    @Test
    public void initWithAnEmptyKeyOrInitFailLeavesItUninitialised() {
        // The empty key makes the stub answer -1, and code 2 is then fed in directly. Together
        // they must give exactly one PARAM_ERROR message.
        api.init("", "secret", activity);
        api.onCallBack(2, null);

        assertFalse(api.isInitialized());
        assertMessages("[METHOD]ANY[ERROR]PARAM_ERROR[DATA]");
    }

    @Test
    public void beforeInitLookupsAreEmptyAndTheRoleMapIsKeptUnsubmitted() {
        // Before init, lookups give "" and setPlayerId reaches no SDK call, yet the id is kept and
        // used in the levelUp report made after init.
        assertEquals("", api.getChannelId());
        assertEquals("", api.getUid());
        api.setPlayerId("p1");
        assertTrue(OneSDK.calls.isEmpty());

        initAndClear();
        api.reportLevelUp();

        Map<String, ?> role = lastParams("extendInfoSubmit");
        assertEquals("p1", role.get("roleId"));
        assertEquals("levelUp", role.get("type"));
    }

    @Test
    public void logInReadsTheUidSubmitsEnterServerAndTellsUnity() {
        initAndClear();
        // The stub answers openLogin with code 11 and {"uid":"guest"}. API stores the uid, submits
        // enterServer with that uid as roleId, and sends LOGIN with an empty tag.
        api.logIn();

        assertEquals("guest", api.getUid());
        assertEquals(Arrays.asList("openLogin", "extendInfoSubmit"), callNames());
        assertEquals("guest", lastParams("extendInfoSubmit").get("roleId"));
        assertEquals("enterServer", lastParams("extendInfoSubmit").get("type"));
        assertMessages("[METHOD]LOGIN[ERROR][DATA]");
    }

    @Test
    public void loginResultsMalformedPayloadsAndMissingOpenLogin() {
        initAndClear();
        // Code 11 with no uid field, or with text that is not JSON, still sends a LOGIN message
        // with an empty tag, but the uid stays "".
        api.onCallBack(11, "{\"name\":\"x\"}");
        assertEquals("", api.getUid());
        api.onCallBack(11, "not json");
        assertEquals("", api.getUid());
        api.onCallBack(12, null);
        api.onCallBack(13, null);
        // With openLogin unsupported, logIn makes no openLogin call but still sends the fifth,
        // empty-tag LOGIN message.
        OneSDK.supported.remove("openLogin");
        api.logIn();

        assertMessages("[METHOD]LOGIN[ERROR][DATA]", "[METHOD]LOGIN[ERROR][DATA]",
            "[METHOD]LOGIN[ERROR]LOGIN_FAIL[DATA]", "[METHOD]LOGIN[ERROR]LOGIN_CANCEL[DATA]",
            "[METHOD]LOGIN[ERROR][DATA]");
        assertFalse(callNames().contains("openLogin"));
    }

    @Test
    public void openLoginThrowingReachesUnityWithTheEscapedError() {
        initAndClear();
        // The stub calls its listener synchronously inside callFunction, so this throw surfaces
        // from API's openLogin call. The message "down" (with its quotes) must reach Unity as
        // \"down\".
        OneSDK.getInstance().setListener((code, msg) -> {
            throw new IllegalStateException("\"down\"");
        });
        api.logIn();

        assertMessages("[METHOD]LOGIN[ERROR]OneSDK: 'openLogin' crashed (error: \\\"down\\\")[DATA]");
    }

    @Test
    public void accountSwitchLogsInAgainAndOtherwiseOnlyLogs() {
        initAndClear();
        // Codes 82 and 83 send nothing. Code 81 starts a new openLogin, whose stub answer gives
        // one LOGIN message.
        api.onCallBack(82, null);
        api.onCallBack(83, null);
        assertMessages();

        api.onCallBack(81, null);
        assertEquals("openLogin", callNames().get(0));
        assertMessages("[METHOD]LOGIN[ERROR][DATA]");
    }

    @Test
    public void logoutResultsReachUnity() {
        initAndClear();
        // Codes 21, 22 and 23 give, in order, an empty tag, LOGOUT_FAIL and LOGOUT_CANCEL.
        api.onCallBack(21, null);
        api.onCallBack(22, null);
        api.onCallBack(23, null);

        assertMessages("[METHOD]LOGOUT[ERROR][DATA]", "[METHOD]LOGOUT[ERROR]LOGOUT_FAIL[DATA]",
            "[METHOD]LOGOUT[ERROR]LOGOUT_CANCEL[DATA]");
    }

    @Test
    public void roleMapIsFixedOnceThenOnlyIdAndTypeChange() {
        initAndClear();
        api.setPlayerId("p1");
        // The stub's Call copies each params map, so this map keeps its createRole values even if
        // API later changes the map it submits.
        Map<String, ?> created = lastParams("extendInfoSubmit");
        assertEquals("p1", created.get("roleId"));
        assertEquals("createRole", created.get("type"));
        assertEquals("default", created.get("roleName"));
        assertEquals(0, created.get("roleLevel"));
        assertEquals("0", created.get("serverId"));
        assertEquals("None", created.get("serverName"));
        assertTrue(created.get("roleCTime") instanceof Integer);

        // Logging in replaces the roleId p1 with the uid guest. The creation time and the number
        // of fields stay the same, which shows that only id and type change.
        api.logIn();
        api.reportLevelUp();
        Map<String, ?> levelUp = lastParams("extendInfoSubmit");
        assertEquals("guest", levelUp.get("roleId"));
        assertEquals("levelUp", levelUp.get("type"));
        assertEquals(created.get("roleCTime"), levelUp.get("roleCTime"));
        assertEquals(created.size(), levelUp.size());
    }

    @Test
    public void channelIdComesFromTheSdkOrIsEmpty() {
        initAndClear();
        assertEquals(OneSDK.CHANNEL, api.getChannelId());
        // When getSdkChannel is unsupported, API returns "" and gives no other result.
        OneSDK.supported.remove("getSdkChannel");
        assertEquals("", api.getChannelId());
    }

    @Test
    public void paySendsItemAndRoleFieldsAndUnityGetsUnpaid() {
        initAndClear();
        api.setPlayerId("p1");
        // The price 6 is passed as an int unchanged, count is always "1", the signature travels in
        // extendInfo, and the role fields come from the role map. The stub answers 33, which gives
        // PAYMENT_FAIL with empty data.
        api.pay("o1", "sig", "sku1", 6, "Gems", "A pouch");

        Map<String, ?> params = lastParams("pay");
        assertEquals("o1", params.get("orderNo"));
        assertEquals(6, params.get("money"));
        assertEquals("sku1", params.get("productId"));
        assertEquals("Gems", params.get("productName"));
        assertEquals("A pouch", params.get("productDesc"));
        assertEquals("1", params.get("count"));
        assertEquals("sig", params.get("extendInfo"));
        assertEquals("p1", params.get("roleId"));
        assertEquals("default", params.get("roleName"));
        assertMessages("[METHOD]PAY[ERROR]PAYMENT_FAIL[DATA]");
    }

    @Test
    public void paymentResultsMapToTheirTags() {
        initAndClear();
        // Code 31 carries the JSON to Unity with each quote escaped, as \"order\". Codes 42, 34,
        // 35 and 36 give the cancel, order-number, repeat and unknown failure tags.
        api.onCallBack(31, "{\"order\":\"o1\"}");
        api.onCallBack(42, null);
        api.onCallBack(34, null);
        api.onCallBack(35, null);
        api.onCallBack(36, null);

        assertMessages("[METHOD]PAY[ERROR][DATA]{\\\"order\\\":\\\"o1\\\"}",
            "[METHOD]PAY[ERROR]PAYMENT_CANCEL[DATA]", "[METHOD]PAY[ERROR]PAYMENT_FAIL_GET_ORDERNO[DATA]",
            "[METHOD]PAY[ERROR]PAYMENT_FAIL_REPEAT[DATA]", "[METHOD]PAY[ERROR]PAYMENT_FAIL_UNKNOWN[DATA]");
    }

    @Test
    public void deliverNotifySendsTheRoleNameAndSendTime() {
        initAndClear();
        api.setPlayerId("p1");
        // The description key is ProductDesc here but productDesc in pay. The time is checked only
        // against the pattern yyyy-MM-dd HH:mm:ss, so the test does not depend on the clock.
        api.deliverNotify("o1", "sku1", "Gems", "A pouch");

        Map<String, ?> params = lastParams("deliveryNotify");
        assertEquals("o1", params.get("oneSDKTradeNo"));
        assertEquals("sku1", params.get("productId"));
        assertEquals("Gems", params.get("productName"));
        assertEquals("A pouch", params.get("ProductDesc"));
        assertEquals("default", params.get("send_props_role"));
        assertTrue(((String) params.get("send_props_time")).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void reimbursementReachesUnityWithItsData() {
        initAndClear();
        api.testReplacementSuccess("r1");

        assertMessages("[METHOD]REIMBURSE[ERROR][DATA]r1");
    }

    @Test
    public void syncedOrderIsSavedAndQueriedOnEveryLaterLogin() {
        initAndClear();
        // Code 44 saves o9 under syncOrder in MyPref and sends SYNCORDER with o9. After that, each
        // login, whether from logIn or from code 81, ends with a queryOrderDetail call for o9,
        // which sends no message here.
        api.onCallBack(44, "o9");
        assertEquals("o9", activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("syncOrder", null));

        api.logIn();
        api.onCallBack(81, null);

        assertEquals(Arrays.asList("openLogin", "extendInfoSubmit", "queryOrderDetail",
            "openLogin", "extendInfoSubmit", "queryOrderDetail"), callNames());
        assertEquals("o9", lastParams("queryOrderDetail").get("orderNumber"));
        assertMessages("[METHOD]SYNCORDER[ERROR][DATA]o9", "[METHOD]LOGIN[ERROR][DATA]",
            "[METHOD]LOGIN[ERROR][DATA]");
    }

    @Test
    public void exitDismissesTheButtonReportsExitServerThenTellsUnity() {
        initAndClear();
        api.setPlayerId("p1");
        // Cleared again so that only calls made by exit are counted.
        OneSDK.calls.clear();
        assertTrue(api.isExitSupported());
        // The stub answers exitSDK with code 91, which dismisses the button, submits exitServer
        // for p1 and sends EXIT. testExitGame repeats those last three steps without calling
        // exitSDK.
        api.exit();
        api.testExitGame();

        assertEquals(Arrays.asList("exitSDK", "dismissFloatButton", "extendInfoSubmit",
            "dismissFloatButton", "extendInfoSubmit"), callNames());
        assertEquals("exitServer", lastParams("extendInfoSubmit").get("type"));
        assertEquals("p1", lastParams("extendInfoSubmit").get("roleId"));
        assertMessages("[METHOD]EXIT[ERROR][DATA]", "[METHOD]EXIT[ERROR][DATA]");
    }

    @Test
    public void deviceIdComesFromTheSdkOrIsEmpty() {
        initAndClear();
        assertEquals(OneSDK.DEVICE_ID, api.GetDeviceId());
        // Same pattern as the channel id: an unsupported getDeviceId gives "".
        OneSDK.supported.remove("getDeviceId");
        assertEquals("", api.GetDeviceId());
    }
}
