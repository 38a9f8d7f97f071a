/*
 * Checks the launcher's consent step and the banner request that follows it. The launcher activity
 * asks ConsentInformation for an update, may show the consent form, records the result with
 * Ad.setTypeAd, and finishes into MainActivity. MainActivity then builds its banner request from
 * that type: "1" adds an npa extra and "0" adds nothing. The ConsentInformation object is a single
 * shared instance, so its answer is reset before each test and set again inside a test before each
 * launch.
 */
package mcpe.bestoff.clownkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * getInstance always returns the same object, so an answer set here stays in force for later
     * launches and possibly later tests.
     */
    private final ConsentInformation consent = ConsentInformation.getInstance(app);

    @Before
    public void noConsentServer() {
        // UNKNOWN from inside the EEA or an unknown location, with no failure, is the answer that
        // makes the launcher show the form; the other tests change it only after this reset.
        consent.setAnswer(ConsentStatus.UNKNOWN, true, null);
    }

    /** Starts the activity that the launcher starts, with no ad type chosen yet. */
    private Activity launch() throws Exception {
        // Setting a type that no consent path produces means assertWentOn's type check proves this
        // launch wrote the type, not an earlier launch or test.
        Ad.setTypeAd("none");
        // The launcher class is read from the manifest's launch intent, so the test follows
        // whichever activity the launcher really starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, and the consent update is answered synchronously
        // within that, so the form or the hand-over already exists on return.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Checks that the splash has handed over to MainActivity with that ad type. */
    private static Intent assertWentOn(Activity splash, String adType) {
        assertTrue(splash.isFinishing());
        assertEquals(adType, Ad.getAdType());
        // getNextStartedActivity also removes the intent it returns, so each launch is checked
        // against its own hand-over.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherConsentFormChoiceReachesMainActivity() throws Exception {
        // Paired by index: the negative button is the non-personalized option and must give type
        // "1", and the positive button is the personalized option and must give "0".
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        String[] adTypes = {"1", "0"};
        for (int i = 0; i < buttons.length; i++) {
            Activity splash = launch();
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            // Runs whatever the click posted to the main looper, so the finish and the start of
            // MainActivity have happened before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            Intent next = assertWentOn(splash, adTypes[i]);
            // MainActivity is built from the intent the splash sent, as it would be on a device.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertNotNull(((AdView) main.findViewById(R.id.bannerView)).getRequest());
        }
    }

    @Test
    public void consentFromOutsideTheEeaOrAFailedUpdateGoesOnWithoutTheForm() throws Exception {
        // A status from outside the EEA goes on with type "0", even though that status is
        // NON_PERSONALIZED.
        consent.setAnswer(ConsentStatus.NON_PERSONALIZED, false, null);
        assertWentOn(launch(), "0");
        // A failed update goes on with type "1" (non-personalized), also without asking.
        consent.setAnswer(ConsentStatus.UNKNOWN, true, "no network");
        assertWentOn(launch(), "1");
        // No dialog was shown by either launch in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerRequestAsksForNonPersonalizedAdsOnlyForTypeOne() {
        Ad.setTypeAd("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdRequest request = ((AdView) main.findViewById(R.id.bannerView)).getRequest();
        // Type "1" puts npa = "1" in the extras bundle keyed by AdMobAdapter.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        Ad.setTypeAd("0");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        request = ((AdView) main.findViewById(R.id.bannerView)).getRequest();
        // Type "0" adds no AdMobAdapter bundle at all, so the lookup gives null.
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
