/*
 * Walks through the configuration and notification flow end to end against a Robolectric context,
 * printing each result rather than asserting it. One Configuration is parsed from the first
 * payload, set up with init and browsed by enabled category. A later payload is then merged into
 * that same instance, and the merge writes shop_info_list.json into the app's files directory,
 * which is printed next. Last, a notification payload is parsed with the same Gson and checked
 * against the context.
 */
package online.talsavia.shoppers.search;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import online.talsavia.shoppers.search.utils.Configuration;
import online.talsavia.shoppers.search.utils.ServerNotification;
import online.talsavia.shoppers.search.utils.ShopInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run by `mvn -B -q test -Dtest=Example` and left out of the default test
 * run. Robolectric stands in for Android and hands it a Context.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Toys is disabled, so getCategories(true) leaves only Food and Books. Food lists its shops in
     * the order of its ids, 3 then 1.
     */
    private static final String SERVER_CONFIGURATION = """
            {"version": 1,
             "shopInfoMap": {"1": {"id": 1, "name": "Corner Books", "discount": "-10%"},
                             "2": {"id": 2, "name": "Toy Barn"},
                             "3": {"id": 3, "name": "Fresh Market", "discount": "-5%"}},
             "categoryMappingOriginal": {"Food": {"ids": [3, 1], "enabled": true},
                                         "Books": {"ids": [1], "enabled": true},
                                         "Toys": {"ids": [2], "enabled": false}},
             "searchSuggestionUrl": "https://suggest.example/?q=%s",
             "searchSuggestionUrlPatternCount": 1,
             "searchSuggestionResultJPath": "$[1]"}
            """;

    /** The next server update: the toy shop is gone and a garden shop joins Food. */
    private static final String SERVER_UPDATE = """
            {"version": 2,
             "shopInfoMap": {"1": {"id": 1, "name": "Corner Books"},
                             "3": {"id": 3, "name": "Fresh Market", "discount": "-5%"},
                             "4": {"id": 4, "name": "Garden Corner", "discount": "-20%"}},
             "categoryMappingOriginal": {"Food": {"ids": [3, 4], "enabled": true},
                                         "Books": {"ids": [1], "enabled": true}}}
            """;

    /**
     * Version bounds 5 to 9 take in the build version 7 that ServerNotificationTest pins. With
     * strictCountryMatch false, an unknown device country does not hide the notification; a known
     * country other than US or GB would.
     */
    private static final String NOTIFICATION = """
            {"notification_code": "spring_sale", "minSupportedVersion": 5, "maxSupportedVersion": 9,
             "countries": ["US", "GB"], "strictCountryMatch": false}
            """;

    @Test
    public void run() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Reads only @Expose fields, the same set that saving writes.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        Configuration configuration = gson.fromJson(SERVER_CONFIGURATION, Configuration.class);
        // The payload carries only categoryMappingOriginal; browsable() in ConfigurationTest shows
        // that init fills the working categoryMapping from it, and the loop below reads that
        // mapping.
        configuration.init();
        System.out.println("Enabled categories:");
        for (String category : configuration.getCategories(true)) {
            System.out.println("  " + category);
            for (ShopInfo shop : configuration.getShopInfoListByCategory(category, true)) {
                // Shop 2 has no discount, but it sits only in the disabled Toys category, so every
                // line printed here carries one.
                System.out.println("    " + shop.getName() + (shop.getDiscount() == null ? "" : " " + shop.getDiscount()));
            }
        }

        // Nothing was edited since init, so the merge follows the server. Toys is dropped because
        // it is untouched and gone from the update, Food becomes shops 3 and 4, and the version
        // becomes 2.
        configuration.mergeFromServerAndSave(context, gson.fromJson(SERVER_UPDATE, Configuration.class));
        File saved = new File(context.getFilesDir(), "shop_info_list.json");
        System.out.println("Saved after the server update:");
        System.out.println(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        ServerNotification notification = gson.fromJson(NOTIFICATION, ServerNotification.class);
        System.out.println("Notification " + notification.getNotificationCode() + " shows: "
                + notification.shouldShowNotification(context));
    }
}
