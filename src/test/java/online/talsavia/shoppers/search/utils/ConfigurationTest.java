/*
 * Exercises Configuration through payloads parsed by an @Expose-only Gson and through the
 * shop_info_list.json file that save and mergeFromServerAndSave write into the Robolectric app's
 * files directory. Helpers build payloads from single-quoted JSON, generate shop maps, read the
 * saved file back and pull id lists out of categories. Merge tests compare a local categoryMapping
 * with its categoryMappingOriginal to tell user edits from untouched categories, then check how a
 * server payload is folded in. Browsing tests go through browsable(), which calls init, since
 * their payloads carry only categoryMappingOriginal.
 */
package online.talsavia.shoppers.search.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A configuration from JSON written with single quotes. */
    private static Configuration configuration(String json) {
        // Every single quote becomes a double quote, so payload values must not contain
        // apostrophes.
        return GSON.fromJson(json.replace('\'', '"'), Configuration.class);
    }

    /** The shopInfoMap member for shops with these ids, each named "Shop" + id. */
    private static String shops(int... ids) {
        List<String> shops = new ArrayList<>();
        for (int id : ids) {
            // The doubled %% yields a literal percent sign, so id 2 gives
            // '2':{'id':2,'name':'Shop2','discount':'-2%'}, which the tests later match as "Shop2"
            // and "-2%".
            shops.add(String.format("'%d':{'id':%d,'name':'Shop%d','discount':'-%d%%'}", id, id, id, id));
        }
        return "'shopInfoMap':{" + String.join(",", shops) + "}";
    }

    private Configuration saved() throws IOException {
        // Reads the file that save or mergeFromServerAndSave just wrote, using the same Gson, so
        // only exposed fields come back; try-with-resources closes the reader even when parsing
        // fails.
        try (Reader reader = new FileReader(new File(context.getFilesDir(), "shop_info_list.json"))) {
            return GSON.fromJson(reader, Configuration.class);
        }
    }

    private static List<Integer> ids(Configuration configuration, String category) {
        return configuration.getCategoryMapping().get(category).getIds();
    }

    private static List<Integer> shopIds(List<ShopInfo> shops) {
        List<Integer> ids = new ArrayList<>();
        for (ShopInfo shop : shops) {
            ids.add(shop.getId());
        }
        return ids;
    }

    @Test
    public void saveWritesExposedFieldsThatGsonReadsBack() throws IOException {
        // The working mapping and the original are given different contents (Food ids [2,1]
        // against [1,2], plus a disabled Toys only in the working map), so the assertions prove
        // each is written separately with its order and flags intact.
        Configuration configuration = configuration("{'version':3," + shops(1, 2) + ","
                + "'categoryMapping':{'Food':{'ids':[2,1],'enabled':true},'Toys':{'ids':[1],'enabled':false}},"
                + "'categoryMappingOriginal':{'Food':{'ids':[1,2],'enabled':true}},"
                + "'searchSuggestionUrl':'https://suggest.test/?q=%s','searchSuggestionUrlPatternCount':1,"
                + "'searchSuggestionResultJPath':'$[1]'}");

        // No init is called, because this payload already supplies categoryMapping directly.
        configuration.save(context);
        Configuration saved = saved();

        assertEquals(3, saved.getVersion());
        assertEquals("Shop2", saved.getShopInfoById(2).getName());
        assertEquals("-1%", saved.getShopInfoById(1).getDiscount());
        assertEquals(Arrays.asList("Food", "Toys"), saved.getCategories(false));
        assertEquals(Arrays.asList(2, 1), ids(saved, "Food"));
        assertFalse(saved.getCategoryMapping().get("Toys").isEnabled());
        assertEquals(Arrays.asList(1, 2), saved.getCategoryMappingOriginal().get("Food").getIds());
        assertTrue(saved.getCategoryMappingOriginal().get("Food").isEnabled());
        assertEquals("https://suggest.test/?q=%s", saved.getSearchSuggestionUrl());
        assertEquals(1, saved.getSearchSuggestionUrlPatternCount());
        assertEquals("$[1]", saved.getSearchSuggestionResultJPath());
    }

    @Test
    public void mergeFollowsServerWhereUserChangedNothingAndSaves() throws IOException {
        // The example of mergeFromServerAndSave's comment.
        Configuration configuration = configuration("{" + shops(1, 2, 3, 4) + ","
                + "'categoryMappingOriginal':{'A':{'ids':[1,2],'enabled':true},'B':{'ids':[3],'enabled':true}},"
                + "'categoryMapping':{'A':{'ids':[1,2],'enabled':true},'C':{'ids':[4],'enabled':true}}}");
        Configuration server = configuration("{'version':2," + shops(1, 3, 4, 5, 6, 7) + ","
                + "'categoryMappingOriginal':{'A':{'ids':[1,5],'enabled':true},'B':{'ids':[3,6],'enabled':true},"
                + "'D':{'ids':[7],'enabled':true}}}");

        // Trace: A equals its original, so it takes the server's [1,5]. B was deleted by the user
        // and stays gone even though the server still has it. C is user-added and keeps [4]
        // because shop 4 still exists. D is new from the server and comes in as [7]. The shop map
        // and the original mapping are replaced by the server's own.
        configuration.mergeFromServerAndSave(context, server);

        // Checking both the live object and the file read back proves the merge updates in place
        // and also saves.
        for (Configuration merged : Arrays.asList(configuration, saved())) {
            assertEquals(Arrays.asList("A", "C", "D"), merged.getCategories(false));
            assertEquals(Arrays.asList(1, 5), ids(merged, "A"));
            assertEquals(Collections.singletonList(4), ids(merged, "C"));
            assertEquals(Collections.singletonList(7), ids(merged, "D"));
            assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7), new ArrayList<>(merged.getShopInfoMap().keySet()));
            assertEquals(Arrays.asList("A", "B", "D"), new ArrayList<>(merged.getCategoryMappingOriginal().keySet()));
        }
    }

    @Test
    public void mergeKeepsCategoriesTheUserEdited() throws IOException {
        // A changed order of ids and a changed enabled flag are both user edits.
        Configuration configuration = configuration("{" + shops(1, 2, 3) + ","
                + "'categoryMappingOriginal':{'A':{'ids':[1,2],'enabled':true},'B':{'ids':[3],'enabled':true}},"
                + "'categoryMapping':{'A':{'ids':[2,1],'enabled':true},'B':{'ids':[3],'enabled':false}}}");
        Configuration server = configuration("{" + shops(1, 2, 3, 5, 6) + ","
                + "'categoryMappingOriginal':{'A':{'ids':[1,2,5],'enabled':true},'B':{'ids':[3,6],'enabled':true}}}");

        configuration.mergeFromServerAndSave(context, server);

        // A's reorder and B's disabled flag mark both as edited, so the server's new ids 5 and 6
        // are not added to either.
        assertEquals(Arrays.asList(2, 1), ids(configuration, "A"));
        assertEquals(Collections.singletonList(3), ids(configuration, "B"));
        assertFalse(configuration.getCategoryMapping().get("B").isEnabled());
    }

    @Test
    public void mergeTakesKeysDifferingOnlyInCaseAsOneCategory() throws IOException {
        Configuration configuration = configuration("{" + shops(1) + ","
                + "'categoryMappingOriginal':{'Food':{'ids':[1],'enabled':true}},"
                + "'categoryMapping':{'food':{'ids':[1],'enabled':true}}}");
        Configuration server = configuration("{" + shops(1, 2) + ","
                + "'categoryMappingOriginal':{'FOOD':{'ids':[1,2],'enabled':true}}}");

        // Original "Food", working "food" and server "FOOD" count as one category. The working
        // list [1] equals the original's [1], so it takes the server's [1,2] while keeping the
        // user's spelling "food".
        configuration.mergeFromServerAndSave(context, server);

        assertEquals(Collections.singletonList("food"), configuration.getCategories(false));
        assertEquals(Arrays.asList(1, 2), ids(configuration, "food"));
    }

    @Test
    public void mergeDropsIdsOfRemovedShopsAndEmptiedCategories() throws IOException {
        // B is untouched by the user and gone from the server; X was added by the user.
        Configuration configuration = configuration("{" + shops(1, 2, 3, 4) + ","
                + "'categoryMappingOriginal':{'A':{'ids':[1,2],'enabled':true},'B':{'ids':[3],'enabled':true}},"
                + "'categoryMapping':{'A':{'ids':[1,2],'enabled':true},'B':{'ids':[3],'enabled':true},"
                + "'X':{'ids':[4,2],'enabled':true}}}");
        Configuration server = configuration("{" + shops(1, 2, 5) + ","
                + "'categoryMappingOriginal':{'A':{'ids':[1,2,5],'enabled':true}}}");

        configuration.mergeFromServerAndSave(context, server);

        // B is dropped because it is untouched and missing from the server. X survives as a user
        // addition, but shop 4 is absent from the server's shops, so its id is removed, leaving
        // [2].
        assertEquals(Arrays.asList("A", "X"), configuration.getCategories(false));
        assertEquals(Arrays.asList(1, 2, 5), ids(configuration, "A"));
        assertEquals(Collections.singletonList(2), ids(configuration, "X"));
    }

    private static Configuration browsable() {
        Configuration configuration = configuration("{" + shops(1, 2, 3) + ","
                + "'categoryMappingOriginal':{'Food':{'ids':[3,1],'enabled':true},'Toys':{'ids':[2],'enabled':false}}}");
        // Without init the working mapping would be empty, because the payload has only
        // categoryMappingOriginal.
        configuration.init();
        return configuration;
    }

    @Test
    public void browsesCategoriesAndShops() {
        Configuration configuration = browsable();

        assertEquals(Arrays.asList("Food", "Toys"), configuration.getCategories(false));
        assertEquals(Arrays.asList(3, 1), shopIds(configuration.getShopInfoListByCategory("Food", true)));
        // An empty category name lists every shop of the map in key order 1, 2, 3 rather than
        // none.
        assertEquals(Arrays.asList(1, 2, 3), shopIds(configuration.getShopInfoListByCategory("", true)));
        assertEquals("Shop2", configuration.getShopInfoById(2).getName());

        ShopInfo copy = configuration.getShopInfoCopy(false).get(0);
        assertEquals("Shop1", copy.getName());
        assertNull(copy.getDiscount());
        assertEquals("-1%", configuration.getShopInfoCopy(true).get(0).getDiscount());
        assertEquals("-1%", configuration.getShopInfoById(1).getDiscount());
    }

    @Test
    public void enabledOnlyBrowsingSkipsDisabledCategories() {
        Configuration configuration = browsable();

        assertEquals(Collections.singletonList("Food"), configuration.getCategories(true));
        assertTrue(configuration.getShopInfoListByCategory("Toys", true).isEmpty());
        // A disabled category yields no shops when enabled-only is asked, but yields its shops
        // when it is not.
        assertEquals(Collections.singletonList(2), shopIds(configuration.getShopInfoListByCategory("Toys", false)));
    }

    @Test
    public void editsResetsAndClearsTheMapping() {
        Configuration configuration = browsable();
        // Changing the version does not count as a mapping change.
        configuration.setVersion(4);
        assertFalse(configuration.isMappingChanged());

        LinkedHashMap<String, ShopIdListInfo> copy = configuration.getCategoryMappingCopy();
        copy.get("Food").getIds().remove(0);
        // Removing an id from the copy's list leaves the configuration's Food at [3,1], so the
        // copy does not share its id lists.
        assertEquals(Arrays.asList(3, 1), ids(configuration, "Food"));
        assertTrue(configuration.isMappingChanged(copy));

        configuration.setCategoryMapping(copy);
        assertTrue(configuration.isMappingChanged());
        // resetMapping rebuilds the working mapping from the original, restoring Food to [3,1].
        configuration.resetMapping();
        assertFalse(configuration.isMappingChanged());
        assertEquals(Arrays.asList(3, 1), ids(configuration, "Food"));

        // clear empties both the categories and the shops, but the version set above survives.
        configuration.clear();
        assertTrue(configuration.getCategories(false).isEmpty());
        assertTrue(configuration.getShopInfoCopy(true).isEmpty());
        assertEquals(4, configuration.getVersion());
    }

    @Test
    public void mappingChangeCountsOrder() {
        Configuration configuration = configuration("{'categoryMapping':{"
                + "'A':{'ids':[1,2],'enabled':true},'B':{'ids':[3],'enabled':true}}}");
        Configuration categoriesSwapped = configuration("{'categoryMapping':{"
                + "'B':{'ids':[3],'enabled':true},'A':{'ids':[1,2],'enabled':true}}}");
        Configuration idsSwapped = configuration("{'categoryMapping':{"
                + "'A':{'ids':[2,1],'enabled':true},'B':{'ids':[3],'enabled':true}}}");

        // Swapping whole categories or the ids inside one both count as changes, so the comparison
        // depends on order, not only on contents.
        assertTrue(configuration.isMappingChanged(categoriesSwapped.getCategoryMapping()));
        assertTrue(configuration.isMappingChanged(idsSwapped.getCategoryMapping()));
    }
}
