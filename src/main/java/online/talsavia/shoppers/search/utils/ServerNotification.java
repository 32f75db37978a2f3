/*
 * Describes a notification sent by the server: display text, up to three actions, and rules for
 * who should see it, read by Gson under the given keys. shouldShowNotification tests these rules
 * one after another against this build, the device, installed packages, the last recorded app-open
 * time, the app signature and a per-notification preference flag. It returns false at the first
 * rule that fails and true only when all pass. Every rule except the preference flag is skipped
 * when its field is zero or less, null or empty. The display and action fields are only passed
 * through getters and setters.
 */
package online.talsavia.shoppers.search.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import i.AppUtils;

import java.util.Set;

public class ServerNotification {

    /**
     * Also forms the preference key of the flag checked last in shouldShowNotification.
     */
    @Expose
    @SerializedName(value = "notification_code")
    private String notificationCode;

    @Expose
    @SerializedName(value = "notification_name")
    private String notificationName;

    /**
     * The min and max bounds are inclusive, and a value of 0 or less turns that bound off.
     */
    @Expose
    @SerializedName(value = "minSupportedVersion")
    private int minSupportedVersion;

    @Expose
    @SerializedName(value = "maxSupportedVersion")
    private int maxSupportedVersion;

    /**
     * Checked against Build.VERSION.SDK_INT, inclusive, with 0 or less turning the bound off.
     */
    @Expose
    @SerializedName(value = "minApiVersion")
    private int minApiVersion;

    @Expose
    @SerializedName(value = "maxApiVersion")
    private int maxApiVersion;

    /**
     * The notification shows only if at least one of these packages is installed.
     */
    @Expose
    @SerializedName(value = "showIfPackagesInstalled")
    private Set<String> showIfPackagesInstalled;

    /**
     * The notification is hidden if any of these packages is installed.
     */
    @Expose
    @SerializedName(value = "showIfPackagesNotInstalled")
    private Set<String> showIfPackagesNotInstalled;

    /**
     * Minimum number of milliseconds since the recorded last app open before the notification may
     * show; 0 or less turns the check off.
     */
    @Expose
    @SerializedName(value = "maxLastOpenTimeInterval")
    private long maxLastOpenTimeInterval;

    @Expose
    @SerializedName(value = "imageUrl")
    private String imageUrl;

    @Expose
    @SerializedName(value = "title")
    private String title;

    @Expose
    @SerializedName(value = "description")
    private String description;

    @Expose
    @SerializedName(value = "action1OpenPackage")
    private String action1OpenPackage;

    @Expose
    @SerializedName(value = "action1OpenClass")
    private String action1OpenClass;

    @Expose
    @SerializedName(value = "action1Text")
    private String action1Text;

    @Expose
    @SerializedName(value = "action2OpenPackage")
    private String action2OpenPackage;

    @Expose
    @SerializedName(value = "action2OpenClass")
    private String action2OpenClass;

    @Expose
    @SerializedName(value = "action2Text")
    private String action2Text;

    @Expose
    @SerializedName(value = "action3OpenPackage")
    private String action3OpenPackage;

    @Expose
    @SerializedName(value = "action3OpenClass")
    private String action3OpenClass;

    @Expose
    @SerializedName(value = "action3Text")
    private String action3Text;

    @Expose
    @SerializedName(value = "resourceOpenPackage")
    private String resourceOpenPackage;

    @Expose
    @SerializedName(value = "resourceOpenClass")
    private String resourceOpenClass;

    @Expose
    @SerializedName(value = "resourceUrl")
    private String resourceUrl;

    @Expose
    @SerializedName(value = "action1Url")
    private String action1Url;

    @Expose
    @SerializedName(value = "action2Url")
    private String action2Url;

    @Expose
    @SerializedName(value = "action3Url")
    private String action3Url;

    /**
     * Matched against the code from AppUtils.getCountryCode; strictCountryMatch decides the
     * outcome when that code is empty.
     */
    @Expose
    @SerializedName(value = "countries")
    private Set<String> countries;

    @Expose
    @SerializedName(value = "strictCountryMatch")
    private boolean strictCountryMatch;

    /**
     * An encoded value that shouldShowNotification decodes and compares with the app's signature.
     */
    @Expose
    @SerializedName(value = "ignoreSignature")
    private String ignoreSignature;

    public String getAction1OpenClass() {
        return action1OpenClass;
    }

    public String getAction1OpenPackage() {
        return action1OpenPackage;
    }

    public String getAction1Text() {
        return action1Text;
    }

    public String getAction1Url() {
        return action1Url;
    }

    public String getAction2OpenClass() {
        return action2OpenClass;
    }

    public String getAction2OpenPackage() {
        return action2OpenPackage;
    }

    public String getAction2Text() {
        return action2Text;
    }

    public String getAction2Url() {
        return action2Url;
    }

    public String getAction3OpenClass() {
        return action3OpenClass;
    }

    public String getAction3OpenPackage() {
        return action3OpenPackage;
    }

    public String getAction3Text() {
        return action3Text;
    }

    public String getAction3Url() {
        return action3Url;
    }

    public Set<String> getCountries() {
        return countries;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getMaxApiVersion() {
        return maxApiVersion;
    }

    public int getMaxSupportedVersion() {
        return maxSupportedVersion;
    }

    public int getMinApiVersion() {
        return minApiVersion;
    }

    public int getMinSupportedVersion() {
        return minSupportedVersion;
    }

    public String getNotificationCode() {
        return notificationCode;
    }

    public String getNotificationName() {
        return notificationName;
    }

    public String getResourceOpenClass() {
        return resourceOpenClass;
    }

    public String getResourceOpenPackage() {
        return resourceOpenPackage;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public Set<String> getShowIfPackagesInstalled() {
        return showIfPackagesInstalled;
    }

    public Set<String> getShowIfPackagesNotInstalled() {
        return showIfPackagesNotInstalled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isStrictCountryMatch() {
        return strictCountryMatch;
    }

    public void setAction1OpenClass(String action1OpenClass) {
        this.action1OpenClass = action1OpenClass;
    }

    public void setAction1OpenPackage(String action1OpenPackage) {
        this.action1OpenPackage = action1OpenPackage;
    }

    public void setAction1Text(String action1Text) {
        this.action1Text = action1Text;
    }

    public void setAction1Url(String action1Url) {
        this.action1Url = action1Url;
    }

    public void setAction2OpenClass(String action2OpenClass) {
        this.action2OpenClass = action2OpenClass;
    }

    public void setAction2OpenPackage(String action2OpenPackage) {
        this.action2OpenPackage = action2OpenPackage;
    }

    public void setAction2Text(String action2Text) {
        this.action2Text = action2Text;
    }

    public void setAction2Url(String action2Url) {
        this.action2Url = action2Url;
    }

    public void setAction3OpenClass(String action3OpenClass) {
        this.action3OpenClass = action3OpenClass;
    }

    public void setAction3OpenPackage(String action3OpenPackage) {
        this.action3OpenPackage = action3OpenPackage;
    }

    public void setAction3Text(String action3Text) {
        this.action3Text = action3Text;
    }

    public void setAction3Url(String action3Url) {
        this.action3Url = action3Url;
    }

    public void setCountries(Set<String> countries) {
        this.countries = countries;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMaxApiVersion(int maxApiVersion) {
        this.maxApiVersion = maxApiVersion;
    }

    public void setMaxSupportedVersion(int maxSupportedVersion) {
        this.maxSupportedVersion = maxSupportedVersion;
    }

    public void setMinApiVersion(int minApiVersion) {
        this.minApiVersion = minApiVersion;
    }

    public void setMinSupportedVersion(int minSupportedVersion) {
        this.minSupportedVersion = minSupportedVersion;
    }

    public void setNotificationCode(String notificationCode) {
        this.notificationCode = notificationCode;
    }

    public void setNotificationName(String notificationName) {
        this.notificationName = notificationName;
    }

    public void setResourceOpenClass(String resourceOpenClass) {
        this.resourceOpenClass = resourceOpenClass;
    }

    public void setResourceOpenPackage(String resourceOpenPackage) {
        this.resourceOpenPackage = resourceOpenPackage;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setShowIfPackagesInstalled(Set<String> showIfPackagesInstalled) {
        this.showIfPackagesInstalled = showIfPackagesInstalled;
    }

    public void setShowIfPackagesNotInstalled(Set<String> showIfPackagesNotInstalled) {
        this.showIfPackagesNotInstalled = showIfPackagesNotInstalled;
    }

    public void setStrictCountryMatch(boolean strictCountryMatch) {
        this.strictCountryMatch = strictCountryMatch;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Runs the rules in the order below. Later checks, including package lookups and preference
     * reads, run only if every earlier one passed.
     */
    public boolean shouldShowNotification(Context context) {
        // Version code of this build
        int appVersion = 7;

        // Example with this build's value of 7: minSupportedVersion 8 rejects, 5 or 0 passes, and
        // maxSupportedVersion 6 rejects.
        if ((minSupportedVersion > 0) && (appVersion < minSupportedVersion)) {
            return false;
        }

        if ((maxSupportedVersion > 0) && (appVersion > maxSupportedVersion)) {
            return false;
        }

        // maxApiVersion 28 passes on API 28 and rejects on API 29.
        if ((minApiVersion > 0) && (Build.VERSION.SDK_INT < minApiVersion)) {
            return false;
        }

        if ((maxApiVersion > 0) && (Build.VERSION.SDK_INT > maxApiVersion)) {
            return false;
        }

        // Applies only when the country set is non-empty. A null or empty code rejects only when
        // strictCountryMatch is set and otherwise lets the notification through. A non-empty code
        // must be found by contains exactly as returned.
        if ((countries != null) && (countries.size() > 0)) {
            String countryCode = AppUtils.getCountryCode(context);

            if (TextUtils.isEmpty(countryCode)) {
                if (strictCountryMatch) {
                    return false;
                }
            }
            else {
                if (!countries.contains(countryCode)) {
                    return false;
                }
            }
        }

        // Stops at the first installed package and passes; if none is installed, it rejects.
        if ((showIfPackagesInstalled != null) && (showIfPackagesInstalled.size() > 0)) {
            boolean isAvailable = false;

            for (String packageName : showIfPackagesInstalled) {
                if (AppUtils.isPackageInstalled(context, packageName)) {
                    isAvailable = true;
                    break;
                }
            }

            if (!isAvailable) {
                return false;
            }
        }

        // The first installed package from this set rejects.
        if ((showIfPackagesNotInstalled != null) && (showIfPackagesNotInstalled.size() > 0)) {
            for (String packageName : showIfPackagesNotInstalled) {
                if (AppUtils.isPackageInstalled(context, packageName)) {
                    return false;
                }
            }
        }

        // AppUtils.lastOpenTime is a shared static cache. The first call that needs it loads
        // "app_last_open_time" from the default SharedPreferences, 0 when absent, and later calls
        // reuse that value without reading again. Any failure leaves lastOpenTime at 0, which
        // makes the elapsed time huge, so the check passes.
        if (maxLastOpenTimeInterval > 0) {
            long now = System.currentTimeMillis();
            long lastOpenTime = 0;

            try {
                if (AppUtils.lastOpenTime == null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    AppUtils.lastOpenTime = prefs.getLong("app_last_open_time", 0);
                }
                lastOpenTime = AppUtils.lastOpenTime;
            }
            catch (Throwable e) {
                // Ignored...
            }

            // Rejects while the last open is recent. Example: an interval of 86400000 and a last
            // open 3600000 ms ago give 3600000 < 86400000, so false.
            if (now - lastOpenTime < maxLastOpenTimeInterval) {
                return false;
            }
        }

        // The field goes through AppUtils.decodeSignature, is Base64-decoded with NO_WRAP and
        // becomes a String in the platform default charset. A case-insensitive match with
        // AppUtils.getSignature(context) rejects. Any exception is swallowed and the notification
        // stays eligible.
        try {
            if (!TextUtils.isEmpty(ignoreSignature)) {
                byte[] encoded = AppUtils.decodeSignature(ignoreSignature);
                String signaturesToIgnore = new String(Base64.decode(encoded, Base64.NO_WRAP));

                if (signaturesToIgnore.equalsIgnoreCase(AppUtils.getSignature(context))) {
                    return false;
                }
            }
        }
        catch (Throwable t) {
            // Ignored
        }

        // A true boolean stored under "noo_" plus the code rejects; a null code makes the key
        // "noo_null" through string concatenation. Errors reading preferences are swallowed.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("noo_" + notificationCode, false)) {
                return false;
            }
        }
        catch (Throwable t) {
            // Ignored
        }

        return true;
    }
}
