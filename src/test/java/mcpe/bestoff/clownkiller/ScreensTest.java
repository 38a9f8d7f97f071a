/*
 * Checks the screen chain MainActivity, HowInstallActivity, MapInstallActivity, whose moves wait
 * for an interstitial ad. The InterstitialAd used here finishes each load 2000 ms later on the
 * main looper, and show() reports the ad closed at once. Time therefore passes only when a test
 * advances the main looper's clock. The load error set by a test is static, so it is cleared after
 * every test.
 */
package mcpe.bestoff.clownkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void adsLoadAgain() {
        // Without this, later tests would inherit failing interstitial loads.
        InterstitialAd.setLoadError(0);
    }

    private static void waitFor(Duration time) {
        // Advances the main looper's clock and runs every post that falls due, such as the 2000 ms
        // ad load.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainButtonWaitsForTheInterstitialThenOpensHowInstall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.next).performClick();
        // The click hides the main layout and only waits: nothing starts until the ad has loaded.
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the load has finished, show() closes the ad at once, and the close opens
        // HowInstallActivity.
        waitFor(Duration.ofSeconds(2));
        assertEquals(HowInstallActivity.class.getName(), nextActivity(main));
    }

    @Test
    public void howInstallShowsInfoAndItsButtonOpensMapInstall() {
        HowInstallActivity how = Robolectric.buildActivity(HowInstallActivity.class).setup().get();
        assertEquals(how.getString(R.string.info),
                ((TextView) how.findViewById(R.id.information)).getText().toString());
        assertNotNull(((AdView) how.findViewById(R.id.bannerTwoView)).getRequest());

        // Gives the interstitial time to load before the button is clicked.
        waitFor(Duration.ofSeconds(2));
        how.findViewById(R.id.next).performClick();
        assertEquals(MapInstallActivity.class.getName(), nextActivity(how));
    }

    @Test
    public void withNoInterstitialTheRetryGivesUpAtTenAndTheLayoutReturns() {
        // Every load now fails with code 2, so the activity can never show the ad.
        InterstitialAd.setLoadError(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.next).performClick();

        // Nothing has started 8.5 s after the click, but HowInstallActivity has started by 9.5 s,
        // so the activity stops waiting for the ad within that window.
        waitFor(Duration.ofMillis(8500));
        assertNull(shadowOf(main).getNextStartedActivity());
        waitFor(Duration.ofSeconds(1));
        assertEquals(HowInstallActivity.class.getName(), nextActivity(main));
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());

        // Coming back to the activity shows the main layout again.
        controller.pause().stop().restart();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
    }
}
