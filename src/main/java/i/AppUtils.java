package i;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

public class AppUtils {

    /**
     * The stored "app_last_open_time", cached by ServerNotification on its first read.
     */
    public static Long lastOpenTime;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // Ignored
        }
    }

    /**
     * Takes off the outer Base64 layer of a signature sent by the server.
     */
    public static byte[] decodeSignature(String signature) {
        return Base64.decode(signature, Base64.NO_WRAP);
    }

    /**
     * The network's country, else the SIM's, as an upper-case ISO 3166 code; empty when neither
     * is known.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = telephonyManager.getSimCountryIso();
        }
        return TextUtils.isEmpty(countryCode) ? "" : countryCode.toUpperCase(Locale.US);
    }

    /**
     * This app's first signing certificate as hex text.
     */
    public static String getSignature(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures[0].toCharsString();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
