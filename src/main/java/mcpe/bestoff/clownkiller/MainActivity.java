/*
 * Home screen that uses the same banner and timed interstitial flow as the install-info screen,
 * except that the destination is stored in nextActivity. nextInfoMap sets the destination to
 * HowInstallActivity and starts the flow. goToNextActivity opens whatever class was stored, either
 * after the ad is ready or after the checks give up.
 */
package mcpe.bestoff.clownkiller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {
    /**
     * A separate static attempt counter from HowInstallActivity's, shared by all MainActivity
     * instances.
     */
    private static int counter;
    private static boolean firstStartApp = true;
    private LinearLayout linearLayoutMain;
    /**
     * Chosen by the click handler; it must be set before goToNextActivity runs.
     */
    private Class nextActivity;
    private InterstitialAd mInterstitialAd;
    private Ad ad;
    private final Handler retryHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.SplashScreenTheme);
        super.onCreate(savedInstanceState);//подключаем layout
        setContentView(R.layout.activity_main);

        AdView adViewBanner = (AdView) findViewById(R.id.bannerView);
        ad = new Ad(adViewBanner, this);

        // The interstitial starts loading at creation, so it has time to load before the user
        // taps.
        mInterstitialAd = ad.newInterstitialAd();
        ad.loadInterstitial();
        linearLayoutMain = (LinearLayout) findViewById(R.id.main_layout);
        ad.showBannerAd();
    }

    public void nextInfoMap(View view) {
        nextActivity = HowInstallActivity.class;
        showInterstitial();
    }

    private void showInterstitial() {
        counter = 1;
        showInterstitial(counter);
        // Hidden right after the first check, until onStart shows it again.
        linearLayoutMain.setVisibility(View.GONE);

    }

    private void showInterstitial(int counter) {
        this.counter = counter;
        // Trace: the tap passes 1, which becomes 2. Ticks continue while the counter is below 10,
        // so after about 9 seconds without a loaded ad the user moves on anyway.
        this.counter++;
        if (mInterstitialAd != null) {
            if (!mInterstitialAd.isLoaded()) {
                // retry once a second until the ad is loaded or the attempts run out
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.counter < 10) {
                            showInterstitial(MainActivity.counter);
                        } else {
                            // Giving up still opens the chosen screen and starts loading a new ad
                            // for the next tap.
                            goToNextActivity();
                            mInterstitialAd = ad.getInterstitialAd();
                        }
                    }
                }, 1000);
            } else {
                // The destination starts first and the ad covers it, so closing the ad reveals the
                // destination. getInterstitialAd then starts loading a replacement.
                goToNextActivity();
                mInterstitialAd.show();
                mInterstitialAd = ad.getInterstitialAd();
            }
        } else {
            goToNextActivity();
        }
    }

    protected void goToNextActivity() {
        // Uses whichever class was stored last.
        startActivity(new Intent(this, nextActivity));
    }

    @Override
    protected void onStart() {
        // Restores the layout hidden during the ad flow when the user navigates back.
        if (linearLayoutMain.getVisibility() != View.VISIBLE) {
            linearLayoutMain.setVisibility(View.VISIBLE);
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
