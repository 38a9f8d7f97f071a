/*
 * Copies a map archive bundled as a raw resource onto external storage, after the user grants
 * write access, and then offers to rate the app or launch a game. A tap on the install button
 * checks the storage permission and either starts extraction or runs a request flow. That flow
 * moves through the runtime prompt, a rationale dialog or the app settings screen, and resumes
 * extraction once access is granted. Extraction runs on a worker thread that never touches views.
 * It posts numbered messages to a main-thread handler, which updates the button, progress bar and
 * result views. Dialog button clicks come back through the listener callbacks, keyed by the tag
 * string each dialog was created with.
 */
package mcpe.bestoff.clownkiller;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapInstallActivity extends AppCompatActivity implements DialogWindowFragment.DialogWindowFragmentListener {

    /**
     * Used both as the permission request code and as the request code for the settings screen, so
     * both results are routed back into the same check.
     */
    private static final int MY_PERMISSIONS_REQUEST = 200;
    private InterstitialAd mInterstitialAd;
    private Ad ad;
    private Button installMapButton;
    private TextView textViewInstalled;
    private ProgressBar progressBar;
    private Resources resources;
    private Button startMcpeButton;
    private InputStream zipFile;
    private ZipInputStream zip;
    private  File dir;
    private  ZipEntry zipEntry;
    /**
     * Static buffer shared by every instance, holding up to 1 KB of one entry's bytes per read.
     */
    private final static byte[] bufferZipData = new byte[1024];
    private FileChannel fileChannel;
    public Handler mhandler;
    private final static String ZIP_EXT = "mcmap.zip";
    private final static String ZIP_NAME = "mcmap";
    private String[] requiredPermsForApp;
    /**
     * Permissions refused in the last runtime prompt. It is cleared only after a full grant, and
     * only its first element is ever read.
     */
    private ArrayList<String> deniedPerms = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any view is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_map);
        requiredPermsForApp = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        AdView mAdView = (AdView) findViewById(R.id.bannerThreeView);
        ad = new Ad(mAdView, this);
        ad.showBannerAd();
        installMapButton = (Button) findViewById(R.id.install_map);
        progressBar = (ProgressBar) findViewById(R.id.extractZip);
        textViewInstalled = (TextView) findViewById(R.id.install_process);
        startMcpeButton = (Button) findViewById(R.id.installed_started);
        resources = getResources();

        // Built here on the main thread, so the handler binds to the main looper and every message
        // the worker sends is handled on the UI thread.
        mhandler = new InstallMapHandler(installMapButton, resources, progressBar, textViewInstalled, startMcpeButton);

    }

    /**
     * Click handler for the install button.
     */
    public void installMap(View view){
        if(hasPermissions()){
                afterHandler();
        }else{
            requestPermissionWithRational();
        }
    }

    /**
     * Resets the progress views, then extracts on a new thread. Callers must already hold write
     * permission.
     */
    public void afterHandler(){
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        textViewInstalled.setVisibility(View.INVISIBLE);
        startMcpeButton.setVisibility(View.GONE);
        // Disabled here on the UI thread, so a second tap can't start a second extraction before
        // message 121 arrives.
        installMapButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mhandler.sendMessage(mhandler.obtainMessage(121));
                // Every entry path is resolved against this directory under the external storage
                // root.
                final String dirname = (Environment.getExternalStorageDirectory() +  "/games/com.mojang");
                // Both counters start at 1 and each entry adds one to each. With three entries,
                // sizeZip ends at 4 and count_zip reaches 4 at the last entry, so the bar ends
                // full.
                int sizeZip = 1;
                int count_zip = 1;
                try{
                    zipFile = resources.openRawResource(R.raw.mcmap);

                    zip = new ZipInputStream(zipFile);
                    // A second pass over the archive only counts entries for the progress bar
                    ZipInputStream zipCountSize = new ZipInputStream(resources.openRawResource(R.raw.mcmap));
                    ZipEntry cse = zipCountSize.getNextEntry();
                    while (cse != null){
                        sizeZip ++;
                        cse = zipCountSize.getNextEntry();
                    }
                    zipCountSize.closeEntry();
                    zipCountSize.close();
                    // Sets the bar's max once the count is known, with progress at 1.
                    mhandler.sendMessage(mhandler.obtainMessage(122,sizeZip, count_zip));
                    dir = new File(dirname);
                        // Creates the whole chain of missing parent directories, not only the last
                        // one.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        zipEntry = zip.getNextEntry();
                        while (zipEntry != null) {
                            String fileName = zipEntry.getName();
                            // Entry names may contain slashes, so nested entries end up in
                            // subfolders of the target directory.
                            File newFile = new File(dirname + "/" + fileName);
                            if(zipEntry.isDirectory()) {
                                // A directory entry adds to the count but sends no message. The
                                // next file's message brings the bar up to date.
                                newFile.mkdir();
                                zipEntry = zip.getNextEntry();
                                count_zip++;
                                continue;
                            }
                            // Parent folders are created because an archive may list a file
                            // without a separate entry for its directory.
                            new File(newFile.getParent()).mkdirs();
                            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                            int len;
                            count_zip++;
                            // read returns -1 at the end of the current entry, so this loop copies
                            // exactly one entry.
                            while ((len = zip.read(bufferZipData)) > 0) {
                                fileOutputStream.write(bufferZipData, 0, len);
                            }
                            mhandler.sendMessage(mhandler.obtainMessage(122,sizeZip, count_zip));
                            fileOutputStream.close();
                            zipEntry = zip.getNextEntry();
                        }
                        zip.closeEntry();
                        zip.close();
                        zipFile.close();

                        // Message 124 is posted before the dialog task, so the installed views are
                        // restored before the dialog appears.
                        mhandler.sendMessage(mhandler.obtainMessage(124));
                        // Fragments are shown from the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogSuccessInstall();
                            }
                        });

                }catch (IOException e){
                    // An IOException from any step, including a half-written file, sends message
                    // 123, which re-enables the button so the user can retry.
                    mhandler.sendMessage(mhandler.obtainMessage(123));
                }
            }
        }).start();
    }

    /**
     * Applies progress messages on the UI thread. Message 121 disables the install button, 122
     * sets max to arg1 and progress to arg2, 123 restores the button and tells of a failed
     * extraction, and 124 restores the button and reveals the installed views.
     */
    public static class InstallMapHandler extends Handler {
        Button installMapButton;
        Resources resources;
        ProgressBar progressBar;
        TextView textViewInstalled;
        Button startMcpeButton;

        public InstallMapHandler(Button installMapButton, Resources resources, ProgressBar progressBar, TextView textViewInstalled, Button startMcpeButton) {
            this.installMapButton = installMapButton;
            this.resources = resources;
            this.progressBar = progressBar;
            this.textViewInstalled = textViewInstalled;
            this.startMcpeButton = startMcpeButton;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 121){
                progressBar.setMax(100);
                progressBar.setProgress(1);
                installMapButton.setEnabled(false);
                installMapButton.setBackgroundColor(resources.getColor(R.color.colorPrimary));
                installMapButton.setText(R.string.loadingWait);
            }
            if (msg.what == 122){
                progressBar.setMax(msg.arg1);
                progressBar.setProgress(msg.arg2);
            }
            if (msg.what == 123 || msg.what == 124){
                installMapButton.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark));
                installMapButton.setEnabled(true);
                installMapButton.setText(R.string.install_map);
                progressBar.setVisibility(View.GONE);
            }
            if (msg.what == 123){
                Toast.makeText(installMapButton.getContext(), R.string.install_error, Toast.LENGTH_LONG).show();
            }
            if (msg.what == 124){
                textViewInstalled.setVisibility(View.VISIBLE);
                startMcpeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The tag "dialogSuccessInstall" routes the dialog's buttons to the rate action or the
     * negative toast.
     */
    public void dialogSuccessInstall(){
        try{
            DialogWindowFragment dialogWindowFragment = new DialogWindowFragment();
            dialogWindowFragment.initialise(getString(R.string.rate_msg),  getString(R.string.map_installed) + "\n" + getString(R.string.rate_title), "dialogSuccessInstall", R.string.rate_yes, R.string.rate_no);
            dialogWindowFragment.show(getFragmentManager(), "dialogSuccessInstallTag");
        }catch (Exception e){
            // Errors from building or showing the dialog are printed and swallowed, so the views
            // set by message 124 stay as they are.
            e.printStackTrace();
        }

    }

    /**
     * Returns true only if every required permission is granted. An empty list would pass.
     */
    public boolean hasPermissions(){
        for (String perm : getRequiredPermsForApp()){
            if(checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * On a first attempt deniedPerms is empty, so the system prompt is shown directly. After a
     * denial, if the system advises a rationale, a dialog explains first, and its positive button
     * asks again.
     */
    public void requestPermissionWithRational(){
        if(deniedPerms.size() > 0) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPerms.get(0));
            if (showRationale) {
                DialogWindowFragment dialogWindowFragment = new DialogWindowFragment();
                dialogWindowFragment.initialise(getString(R.string.denied_perms), getString(R.string.attention), "requestPermissionWithRational");
                dialogWindowFragment.show(getFragmentManager(), "permsDialog");
            } else {
                requestPerms();
            }
        } else{
            requestPerms();
        }
    }

    public String[] getRequiredPermsForApp(){
        return requiredPermsForApp;
    }

    /**
     * Runtime requests exist only from API 23. Below that, storage access is granted at install
     * time, so hasPermissions already passes and this is not reached from installMap.
     */
    public void requestPerms(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions(getRequiredPermsForApp(), MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean grantedAllPerms = false;
        // Results count as a full grant only if the request code matches and there is one result
        // per required permission. An empty result array, as from an interrupted prompt, leaves
        // grantedAllPerms false and adds nothing.
        if ((grantResults.length == getRequiredPermsForApp().length) && (requestCode == MY_PERMISSIONS_REQUEST)) {
            grantedAllPerms = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    grantedAllPerms = false;
                    deniedPerms.add(permissions[i]);
                }
            }
        }
        if (grantedAllPerms) {
            afterHandler();
            // Cleared after extraction starts, so later denials are judged from scratch.
            deniedPerms.clear();
        } else {
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
                if (deniedPerms.size() > 0) {
                    // If the rationale check returns false right after a denial, the system will
                    // not show the prompt again. The user is then sent toward app settings instead
                    // of shown a toast.
                    if (shouldShowRequestPermissionRationale(deniedPerms.get(0))) {
                        Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
                    } else {
                        showDialogRequestPermsFromSettings();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Its positive button opens this app's settings page for a result, which lands in
     * onActivityResult.
     */
    public void showDialogRequestPermsFromSettings(){
        DialogWindowFragment dialogWindowFragment = new DialogWindowFragment();
        dialogWindowFragment.initialise(getString(R.string.perms_from_settings), getString(R.string.attention), "showDialogRequestPermsFromSettings");
        dialogWindowFragment.show(getFragmentManager(), "permsDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST:
                // Returning from the app settings screen starts extraction once the permission is
                // granted there.
                if (hasPermissions()) {
                    afterHandler();
                } else {
                    Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
                }
                break;
            // Other request codes go to the superclass unchanged.
            default: super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String tag) {
        // Tags are matched with separate if statements rather than else-if, so each tag runs only
        // the branch with the same string.
        if(tag.equals("requestPermissionWithRational")) {
            requestPerms();
        }
        if(tag.equals("showDialogRequestPermsFromSettings")) {
            // A "package:" URI picks this app's own details page in system settings.
            Intent intentSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intentSettings, MY_PERMISSIONS_REQUEST);
        }
        if(tag.equals("dialogStartMcpe")) {
        }
        if(tag.equals("dialogSuccessInstall")) {
            goRateApp(this);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, String tag) {
        if(tag.equals("requestPermissionWithRational")) {
            Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
        }
        if(tag.equals("showDialogRequestPermsFromSettings")) {
            Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
        }
        if(tag.equals("dialogSuccessInstall")) {
            Toast.makeText(this, R.string.rate_negative, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the app's store listing through the market scheme. If no app handles that scheme,
     * ActivityNotFoundException makes it open the web listing instead. Any other exception only
     * shows a short error toast.
     */
    public static void goRateApp(Context context){
        String pkgName = context.getPackageName();
        Intent intentRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        // NEW_DOCUMENT with MULTIPLE_TASK opens it as its own task.
        intentRate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try{
            context.startActivity(intentRate);
            Toast.makeText(context, context.getText(R.string.rate_gp), Toast.LENGTH_LONG).show();
        }catch (ActivityNotFoundException e){
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
            Toast.makeText(context, context.getText(R.string.rate_gp), Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Toast.makeText(context, context.getText(R.string.error_rate), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Click handler that passes this activity as the context to the static launcher.
     */
    public void startMCPE(View view) {
        startMCPE(this);
    }

    /**
     * Builds an explicit intent for the named package's main activity. resolveActivity is checked
     * first, so a missing package shows a toast instead of throwing on startActivity.
     */
    public static void startMCPE(Context context){
        Intent intentMcpe = new Intent();
        intentMcpe.setComponent(new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
        if(context.getPackageManager().resolveActivity(intentMcpe, 0) != null){
            context.startActivity(intentMcpe);
        }else{
            Toast.makeText(context, context.getText(R.string.not_game), Toast.LENGTH_SHORT).show();
        }
    }
}
