/*
 * Plays Unity's side from start to end on a Robolectric activity, using the shared API.instance().
 * It calls init, sign-in, role reports, payment, delivery and exit in the order a game would,
 * against the stubs. Each Unity message and each returned value is printed to standard output.
 */
package company.greenergrass.onesdkapi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part, calling the plug-in as the game's scripts do, and prints what each
 * call returns. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Robolectric writes android.util.Log output to this stream, so the plug-in's logs appear
        // between the printed results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        API api = API.instance();

        api.init("sample-app-key", "sample-app-secret", activity);
        System.out.println("isInitialized: " + api.isInitialized());
        api.setPlayerId("player-42");
        api.logIn();
        System.out.println("getUid: " + api.getUid());
        System.out.println("getChannelId: " + api.getChannelId());
        api.reportLevelUp();
        api.pay("order-1001", "sample-signature", "gems_100", 6, "100 Gems", "A pouch of gems");
        api.deliverNotify("order-1001", "gems_100", "100 Gems", "A pouch of gems");
        System.out.println("GetDeviceId: " + api.GetDeviceId());
        System.out.println("isExitSupported: " + api.isExitSupported());
        api.exit();
    }
}
