/*
 * Drives MapInstallActivity through its install, permission, rating and game-launch paths. With
 * the storage permission, the install button unpacks the raw mcmap zip into games/com.mojang on
 * external storage on another thread, then shows a dialog tagged dialogSuccessInstallTag. That
 * dialog asks for a rating: it opens a store link, falls back to a web page, or thanks the user.
 * Without the permission, the activity asks for it, explains why in permsDialog, and finally sends
 * the user to the app's settings. The helpers poll the main looper because results from the
 * install thread arrive there.
 */
package mcpe.bestoff.clownkiller;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MapInstallActivityTest {

    /**
     * The one permission the activity requests; the test feeds it back with each simulated result.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This shadow lets the tests register extra activities and intent filters and set the
     * permission-rationale flag.
     */
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    /**
     * JUnit creates a new test object for each test, so each test gets its own activity, already
     * created, started and resumed.
     */
    private final MapInstallActivity activity =
            Robolectric.buildActivity(MapInstallActivity.class).setup().get();

    /** Runs the main looper, while the install thread works, until the dialog is shown. */
    private DialogFragment dialog(String tag) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each, so a dialog that never appears fails after
        // about ten seconds, not a hang.
        for (int i = 0; i < 1000; i++) {
            // Idle first, so posts from the install thread run before the fragment is looked up by
            // its tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                return dialog;
            }
            // Lets the install thread get further before the next round.
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog " + tag);
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Runs the click's posted work, so started activities and toasts are recorded before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMapInstalled() throws Exception {
        File mojang = new File(Environment.getExternalStorageDirectory(), "games/com.mojang");
        // The bundled archive is read again to compare each entry with what was written.
        ZipInputStream zip = new ZipInputStream(app.getResources().openRawResource(R.raw.mcmap));
        int entries = 0;
        // The counter goes up in the update part, so it counts every entry, and the loop ends when
        // getNextEntry gives null.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry(), entries++) {
            File file = new File(mojang, entry.getName());
            if (entry.isDirectory()) {
                assertTrue(file.isDirectory());
            } else {
                // On a ZipInputStream, readAllBytes stops at the end of the current entry, so this
                // compares one file's bytes only.
                assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
        // More than one entry, so the checks above cannot pass on an empty archive.
        assertTrue(entries > 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.install_process).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installed_started).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.extractZip).getVisibility());
        assertTrue(activity.findViewById(R.id.install_map).isEnabled());
    }

    @Test
    public void grantedInstallUnpacksTheMapAndAsksForARating() throws Exception {
        // The banner on this screen was given a request when the activity was created.
        assertNotNull(((AdView) activity.findViewById(R.id.bannerThreeView)).getRequest());
        // Granted before the click, so the install starts at once with no permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.install_map).performClick();
        // Files are checked only after the success dialog appears, because the test relies on it
        // coming after unpacking ends.
        assertNotNull(dialog("dialogSuccessInstallTag"));
        assertMapInstalled();
    }

    @Test
    public void failedInstallIsToldAndGivesTheButtonBack() throws Exception {
        // A file where the map's folder goes makes every write fail.
        File mojang = new File(Environment.getExternalStorageDirectory(), "games/com.mojang");
        // mkdirs creates games, and createNewFile puts a plain file where the com.mojang folder
        // belongs; if either call returns false, the setup fails here instead of later.
        assertTrue(mojang.getParentFile().mkdirs() && mojang.createNewFile());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        View install = activity.findViewById(R.id.install_map);
        install.performClick();
        // The button is disabled while the install runs, so this waits until it is enabled again,
        // for up to about ten seconds.
        for (int i = 0; i < 1000 && !install.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.install_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.extractZip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.installed_started).getVisibility());
        // A failed install must not offer the rating dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialogSuccessInstallTag"));
    }

    @Test
    public void storagePermissionIsAskedExplainedAndAtLastTakenFromSettings() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.install_map).performClick();
        // With the permission not granted, the first click only asks for it.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(STORAGE, first.requestedPermissions);

        // While the rationale flag is true, a denial is treated as a refusal the user can still
        // reverse.
        packageManager.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // The result is delivered by hand, with the first request's code.
        activity.onRequestPermissionsResult(first.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());

        // After that refusal, the next click shows the explanation dialog first, and its positive
        // button asks again with a new request.
        activity.findViewById(R.id.install_map).performClick();
        press(dialog("permsDialog"), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, shadow.getLastRequestedPermission());

        // A rationale flag of false together with a denial is treated as a permanent refusal, so
        // the explanation dialog's button leads to the app's settings page instead.
        packageManager.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(first.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        press(dialog("permsDialog"), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Nothing has been unpacked while the permission is missing.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "games").exists());

        // Back from settings still without the permission: told, and nothing is unpacked.
        ShadowToast.reset();
        // The return from settings makes the activity check the permission again.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.extractZip).getVisibility());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The same return, now with the permission granted, starts the install.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        dialog("dialogSuccessInstallTag");
        assertMapInstalled();
    }

    @Test
    public void rateDialogOpensTheStoreOrItsWebPageOrThanks() throws Exception {
        String page = "details?id=" + app.getPackageName();
        activity.dialogSuccessInstall();
        press(dialog("dialogSuccessInstallTag"), AlertDialog.BUTTON_POSITIVE);
        // With default Robolectric settings the market link "starts" even though nothing handles
        // it, and a thank-you toast follows.
        assertEquals("market://" + page, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.rate_gp), ShadowToast.getTextOfLatestToast());

        // No store app: only a browser answers.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // A browser that handles VIEW of http links with the default category is the only handler,
        // so the web page URL must be the one started.
        packageManager.addIntentFilterForActivity(browser, web);
        activity.dialogSuccessInstall();
        press(dialog("dialogSuccessInstallTag"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://play.google.com/store/apps/" + page,
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.dialogSuccessInstall();
        press(dialog("dialogSuccessInstallTag"), AlertDialog.BUTTON_NEGATIVE);
        // The negative button only shows the rate_negative toast.
        assertEquals(activity.getString(R.string.rate_negative), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startButtonLaunchesTheGameOnlyWhereItIsInstalled() {
        activity.findViewById(R.id.installed_started).performClick();
        // With nothing registered under the game's package, the click only shows a toast and
        // starts nothing.
        assertEquals(activity.getString(R.string.not_game), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
        // Registering the game's activity lets the start button resolve and launch it.
        packageManager.addActivityIfNotPresent(game);
        activity.findViewById(R.id.installed_started).performClick();
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
