/*
 * Checks each filter of ServerNotification.shouldShowNotification: build and API version bounds,
 * device country, installed packages, time since last open, an ignored signature and dismissal.
 * setUp clears the cached last open time in AppUtils, gives the app a known signature and installs
 * one package. Then each test parses a payload that sets one filter and changes the shadowed
 * telephony or stored preferences. The first test sets every filter at once, so any one of them
 * failing hides the notification.
 */
package online.talsavia.shoppers.search.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import i.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ServerNotificationTest {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));

    @Before
    public void setUp() {
        // The cache is static and is filled on the first read, so without this reset a time stored
        // by one test would leak into the next.
        AppUtils.lastOpenTime = null;
        // The app's only signature becomes the hex text 0a1b2c, which the ignoreSignature payloads
        // compare against.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("0a1b2c")};
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
    }

    /** A notification from JSON written with single quotes. */
    private static ServerNotification notification(String json) {
        return GSON.fromJson(json.replace('\'', '"'), ServerNotification.class);
    }

    /**
     * The notification carries the signature Base64-encoded twice, and AppUtils.decodeSignature
     * removes only the outer layer; "ffee", for example, becomes "ZmZlZQ==" and then
     * "Wm1abFpRPT0=".
     */
    private static String twiceEncoded(String signature) {
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(encoder.encode(signature.getBytes(StandardCharsets.UTF_8)));
    }

    private void storeLastOpenTime(long time) {
        // commit writes synchronously, so the value is there before shouldShowNotification reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("app_last_open_time", time).commit();
    }

    private boolean shows(String json) {
        return notification(json).shouldShowNotification(context);
    }

    @Test
    public void showsWhenEveryFilterPasses() {
        assertEquals("online.talsavia.shoppers.search", context.getPackageName());
        // Lower-case "us" still matches "US" because AppUtils.getCountryCode upper-cases the code.
        telephony.setNetworkCountryIso("us");
        // Last opened two days ago, which is longer than the one-day interval, so this filter
        // passes.
        storeLastOpenTime(System.currentTimeMillis() - 2 * DAY);

        // Bounds equal on both ends show that each is inclusive. One of the two required packages
        // being installed is enough, and the ignored signature "ffee" differs from the app's.
        assertTrue(shows("{'notification_code':'sale','minSupportedVersion':7,'maxSupportedVersion':7,"
                + "'minApiVersion':" + Build.VERSION.SDK_INT + ",'maxApiVersion':" + Build.VERSION.SDK_INT + ","
                + "'countries':['US','FR'],'strictCountryMatch':true,"
                + "'showIfPackagesInstalled':['com.example.absent','com.example.installed'],"
                + "'showIfPackagesNotInstalled':['com.example.absent'],'maxLastOpenTimeInterval':" + DAY + ","
                + "'ignoreSignature':'" + twiceEncoded("ffee") + "'}"));
    }

    @Test
    public void hidesOutsideTheVersionBoundsOfThisBuild() {
        assertFalse(shows("{'minSupportedVersion':8}"));
        assertFalse(shows("{'maxSupportedVersion':6}"));
    }

    @Test
    public void hidesOutsideTheApiBounds() {
        assertFalse(shows("{'minApiVersion':" + (Build.VERSION.SDK_INT + 1) + "}"));
        assertFalse(shows("{'maxApiVersion':" + (Build.VERSION.SDK_INT - 1) + "}"));
    }

    @Test
    public void matchesTheCountryOfTheNetworkElseTheSim() {
        String countries = "{'countries':['US'],'strictCountryMatch':";
        assertTrue(shows(countries + "false}"));
        // With no network or SIM country known, a non-strict match shows the notification and a
        // strict one hides it.
        assertFalse(shows(countries + "true}"));

        telephony.setSimCountryIso("us");
        assertTrue(shows(countries + "true}"));
        // The network country takes precedence over the SIM's "us", and a known country outside
        // the list hides the notification even when the match is not strict.
        telephony.setNetworkCountryIso("de");
        assertFalse(shows(countries + "false}"));
    }

    @Test
    public void hidesByInstalledPackages() {
        // Hidden when no package in the show-if-installed list is installed.
        assertFalse(shows("{'showIfPackagesInstalled':['com.example.absent']}"));
        // Hidden when any package in the show-if-not-installed list is installed.
        assertFalse(shows("{'showIfPackagesNotInstalled':['com.example.absent','com.example.installed']}"));
    }

    @Test
    public void hidesWhenOpenedWithinTheInterval() {
        // Opened two hours (7,200,000 ms) ago, which falls within the one-day interval.
        storeLastOpenTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000);

        assertFalse(shows("{'maxLastOpenTimeInterval':" + DAY + "}"));
    }

    @Test
    public void hidesForTheIgnoredSignatureOnly() {
        // Upper-case hex is expected to match the app's lower-case signature and hide the
        // notification.
        assertFalse(shows("{'ignoreSignature':'" + twiceEncoded("0A1B2C") + "'}"));
        // A value that is not valid Base64 does not hide the notification.
        assertTrue(shows("{'ignoreSignature':'not base64!'}"));
    }

    @Test
    public void hidesOnceDismissed() {
        // Dismissal is stored per code, so it hides only "sale" and leaves "other" showing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("noo_sale", true).commit();

        assertFalse(shows("{'notification_code':'sale'}"));
        assertTrue(shows("{'notification_code':'other'}"));
    }
}
