/*
 * Launch screen that settles whether ads should be personalized, then hands off to MainActivity.
 * onCreate prepares the publisher id and the consent SDK instance. onStart builds the consent form
 * and asks the SDK for the user's status. Requests located outside the EEA get personalized ads
 * directly; EEA or unknown locations load and show the form, and its result picks the ad type.
 * Every path, including errors, ends in startMainActivity, which stores the choice in Ad's static
 * setting and closes this screen.
 */
package mcpe.bestoff.clownkiller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class GDPRPolicyActivity extends AppCompatActivity {

    /**
     * These codes are what Ad expects: "1" adds the non-personalized extra, and "0" gives a plain
     * request.
     */
    private final static String PERSONAL_AD = "0";
    private final static String NON_PERSONAL_AD = "1";

    ConsentInformation consentInformation;
    private ConsentForm formGDPR;
    private Context context;
    /**
     * requestConsentInfoUpdate takes an array; this one holds only the admob_id resource.
     */
    private String[] publisherIds;
    private URL privacyUrl = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.SplashScreenTheme);
        super.onCreate(savedInstanceState);//подключаем layout
        setContentView(R.layout.activity_gdpr_policy);
        context = this;
        publisherIds = new String[]{context.getResources().getString(R.string.admob_id)};
        consentInformation = ConsentInformation.getInstance(context);
    }

    /**
     * Any failure while preparing, including an invalid policy URL, falls back to non-personalized
     * ads so the user still moves on.
     */
    void initTestGDPR() {
        try {
            privacyUrl = new URL(context.getResources().getString(R.string.admob_policy));
            createDialogGDPR();
            testGdpr();
        } catch (MalformedURLException e) {
            startMainActivity(NON_PERSONAL_AD);
        } catch (Exception e) {
            startMainActivity(NON_PERSONAL_AD);
        }
    }

    /**
     * The form is built before the status check but loaded only by testGdpr; loading fires
     * onConsentFormLoaded, which shows it.
     */
    void createDialogGDPR() throws Exception {
        formGDPR = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        formGDPR.show();
                    }

                    @Override
                    public void onConsentFormOpened() {//nothing
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefsAdFree) {
                        // Every status except an explicit non-personalized choice, including
                        // UNKNOWN, leads to personalized ads.
                        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                            startMainActivity(NON_PERSONAL_AD);

                        } else {
                            startMainActivity(PERSONAL_AD);

                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        startMainActivity(NON_PERSONAL_AD);

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }


    void testGdpr() {
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // For a location known to be outside the EEA, both branches lead to personalized
                // ads whatever the stored status. EEA or unknown locations always see the form,
                // even if they consented before.
                if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED) && !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    startMainActivity(PERSONAL_AD);

                } else {
                    if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                        formGDPR.load();
                    } else {
                        startMainActivity(PERSONAL_AD);
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed status lookup defaults to non-personalized ads.
                startMainActivity(NON_PERSONAL_AD);

            }
        });
    }

    /**
     * The type is stored before MainActivity starts, so its first requests already use it. finish
     * keeps this screen from coming back on Back.
     */
    void startMainActivity(String typeAd) {
        Ad.setTypeAd(typeAd);
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, which has already set the context and consentInformation used here.
        initTestGDPR();
    }
}
