/*
 * Information screen with a banner that tries to show an interstitial when the user moves on to
 * MapInstallActivity. onCreate wires the banner and starts loading an interstitial through Ad. A
 * tap hides the layout and starts the check loop: a loaded ad opens the next screen and shows the
 * ad over it, otherwise a handler rechecks each second until the attempts run out. onStart shows
 * the layout again when the user returns.
 */
package mcpe.bestoff.clownkiller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class HowInstallActivity
        extends AppCompatActivity {


    /**
     * Static, so shared by every instance; holds the next attempt number and is raised before each
     * check.
     */
    private static int counter;
    private LinearLayout linearLayoutInfo;
    private InterstitialAd mInterstitialAd;
    private Ad ad;
    /**
     * Holds the delayed rechecks so onDestroy can cancel them.
     */
    private final Handler retryHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.SplashScreenTheme);
        super.onCreate(savedInstanceState);//подключаем layout
        setContentView(R.layout.activity_install_how);
        AdView adViewBanner = (AdView) findViewById(R.id.bannerTwoView);
        TextView infoTextView = (TextView) findViewById(R.id.information);
        infoTextView.setText(getString(R.string.info));
        ad = new Ad(adViewBanner, this);
        // Kept here so showInterstitial can check whether it has loaded.
        mInterstitialAd = ad.newInterstitialAd();
        ad.loadInterstitial();
        linearLayoutInfo = (LinearLayout) findViewById(R.id.info_main_layout);
        ad.showBannerAd();
    }

    public void goToMapInstallPage(View view) {
        showInterstitial();
    }

    private void showInterstitial() {
        counter = 1;
        showInterstitial(counter);
        // Hidden right after the first check starts, so the screen stays blank while waiting.
        linearLayoutInfo.setVisibility(View.GONE);

    }

    private void showInterstitial(int counter) {
        this.counter = counter;
        // Trace: the tap passes 1, which becomes 2. Each tick rechecks while the counter is below
        // 10, so checks run at 0 to 8 seconds. The check that raises the counter to 10 schedules
        // one more tick, at about 9 seconds, which gives up.
        this.counter++;
        if (mInterstitialAd != null) {
            if (!mInterstitialAd.isLoaded()) {
                // retry once a second until the ad is loaded or the attempts run out
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (HowInstallActivity.counter < 10) {
                            showInterstitial(HowInstallActivity.counter);
                        } else {
                            goToNextActivity();
                            // On giving up, a fresh interstitial starts loading so a later tap has
                            // a new chance.
                            mInterstitialAd = ad.getInterstitialAd();
                        }
                    }
                }, 1000);
            } else {
                // The next screen starts first and the ad appears over it, so closing the ad
                // leaves the user on the map page. A replacement then starts loading.
                goToNextActivity();
                mInterstitialAd.show();
                mInterstitialAd = ad.getInterstitialAd();
            }
        } else {
            goToNextActivity();
        }
    }

    protected void goToNextActivity() {
        startActivity(new Intent(this, MapInstallActivity.class));
    }

    @Override
    protected void onStart() {
        // Shows the layout again that the ad flow hid, when the user comes back to this screen.
        if (linearLayoutInfo.getVisibility() != View.VISIBLE) {
            linearLayoutInfo.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending retry, so a screen that was left can't open the next one.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
