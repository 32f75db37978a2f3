/*
 * Holds the shop catalogue and two category-to-shop-id mappings: the copy received from the server
 * and the user's editable copy. It saves the whole object as JSON. init must run after loading,
 * because it makes sure both mapping maps exist and fills an empty user mapping from the server
 * copy. mergeFromServerAndSave and the comparison methods use these maps without null checks.
 * getCategories and getShopInfoListByCategory look up a category's id list in shopInfoMap.
 * mergeFromServerAndSave finds the user's edits by comparing the user mapping with the old server
 * copy, applies new server data only to untouched categories, drops ids of shops that no longer
 * exist, then calls save.
 */
package online.talsavia.shoppers.search.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import i.AppUtils;
import i.ConfigWriter;
import i.KeyComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class Configuration {

    @Expose
    @SerializedName(value = "version")
    private int version;

    /**
     * All shops, keyed by shop id
     */
    @Expose
    @SerializedName(value = "shopInfoMap")
    private LinkedHashMap<Integer, ShopInfo> shopInfoMap;

    /**
     * A map containing the shop ids per category
     * It can be customized by the user
     */
    @Expose
    @SerializedName(value = "categoryMapping")
    private LinkedHashMap<String, ShopIdListInfo> categoryMapping;

    /**
     * The original version received from the server and used for comparison
     * It shouldn't be edited by the user
     */
    @Expose
    @SerializedName(value = "categoryMappingOriginal")
    private LinkedHashMap<String, ShopIdListInfo> categoryMappingOriginal;

    @Expose
    @SerializedName(value = "searchSuggestionUrl")
    private String searchSuggestionUrl;

    @Expose
    @SerializedName(value = "searchSuggestionUrlPatternCount")
    private int searchSuggestionUrlPatternCount;

    @Expose
    @SerializedName(value = "searchSuggestionResultJPath")
    private String searchSuggestionResultJPath;

    /**
     * Looks only at the value's enabled flag; the key plays no part.
     */
    public static boolean isEnabledEntry(Map.Entry<String, ShopIdListInfo> entry) {
        return entry.getValue().isEnabled();
    }

    /**
     * Empties the three maps in place and keeps the same instances, so callers holding references
     * from getShopInfoMap or getCategoryMapping see them empty; version and the search suggestion
     * fields stay as they were.
     */
    public void clear() {
        if (shopInfoMap != null) {
            shopInfoMap.clear();
        }

        if (categoryMapping != null) {
            categoryMapping.clear();
        }

        if (categoryMappingOriginal != null) {
            categoryMappingOriginal.clear();
        }
    }

    /**
     * Returns category names from the user mapping in insertion order; with skipDisable true, only
     * entries whose ShopIdListInfo is enabled are kept. Every path returns a newly created list,
     * so callers may change it without touching the mapping.
     */
    public List<String> getCategories(boolean skipDisable) {
        if (categoryMapping == null || categoryMapping.size() == 0) {
            return new ArrayList<>(0);
        }

        List<String> allCategories = new ArrayList<>(categoryMapping.size() + 1);
        if (skipDisable) {
            allCategories.addAll(categoryMapping.entrySet().stream()
                    .filter(entry -> isEnabledEntry(entry))
                    .map(entry -> entry.getKey())
                    .collect(Collectors.toList()));
        } else {
            allCategories.addAll(categoryMapping.keySet());
        }

        return allCategories;
    }

    /**
     * Returns the live map, so changes made through it are what isMappingChanged and save see.
     */
    public LinkedHashMap<String, ShopIdListInfo> getCategoryMapping() {
        return categoryMapping;
    }

    /**
     * The returned map has a new ShopIdListInfo for each entry, so entries can be edited and then
     * checked with isMappingChanged(mapping) without changing the live mapping.
     */
    public LinkedHashMap<String, ShopIdListInfo> getCategoryMappingCopy() {
        return getCategoryMappingCopy(categoryMapping);
    }

    public LinkedHashMap<String, ShopIdListInfo> getCategoryMappingOriginal() {
        return categoryMappingOriginal;
    }

    public String getSearchSuggestionResultJPath() {
        return searchSuggestionResultJPath;
    }

    public String getSearchSuggestionUrl() {
        return searchSuggestionUrl;
    }

    public int getSearchSuggestionUrlPatternCount() {
        return searchSuggestionUrlPatternCount;
    }

    /**
     * Looks up by the boxed id and returns null for an unknown id.
     */
    public ShopInfo getShopInfoById(int id) {
        return shopInfoMap.get(id);
    }

    /**
     * Makes one copy per shop, in shopInfoMap iteration order, passing withDiscount to
     * ShopInfo.copy; a null or empty map gives an empty list.
     */
    public List<ShopInfo> getShopInfoCopy(boolean withDiscount) {
        if (shopInfoMap == null || shopInfoMap.size() == 0) {
            return new ArrayList<>(0);
        }

        List<ShopInfo> list = new ArrayList<>(shopInfoMap.size());
        for (ShopInfo shopInfo : shopInfoMap.values()) {
            list.add(shopInfo.copy(withDiscount));
        }
        return list;
    }

    /**
     * A null or empty category returns every shop in shopInfoMap order and ignores categoryMapping
     * and enabled flags. Otherwise the shops follow the category's id order, and ids with no
     * matching shop are dropped. For example, ids [4,9,2] where only shops 4 and 2 exist give
     * [shop 4, shop 2]. The elements are the stored ShopInfo objects, not copies.
     */
    public List<ShopInfo> getShopInfoListByCategory(String category, boolean skipDisabled) {
        if (shopInfoMap == null || shopInfoMap.size() == 0) {
            return new ArrayList<>(0);
        }

        if (TextUtils.isEmpty(category)) {
            return new ArrayList<>(shopInfoMap.values());
        }

        ShopIdListInfo categoryInfo = categoryMapping.get(category);
        // Returns an empty list for an unknown category, a missing or empty id list, or a disabled
        // category when skipDisabled is true; a disabled category is still listed when
        // skipDisabled is false.
        if (categoryInfo == null || categoryInfo.getIds() == null ||
                            categoryInfo.getIds().size() == 0 ||
                            (!categoryInfo.isEnabled() && skipDisabled)) {
            return new ArrayList<>(0);
        } else {
            List<ShopInfo> shopList = new ArrayList<>(categoryInfo.getIds().size());
            for (Integer shopId : categoryInfo.getIds()) {
                ShopInfo info = shopInfoMap.get(shopId);
                if (info != null) {
                    shopList.add(info);
                }
            }
            return shopList;
        }
    }

    public LinkedHashMap<Integer, ShopInfo> getShopInfoMap() {
        return shopInfoMap;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Gson leaves a field null when its key is absent from the JSON, and this replaces such null
     * maps with empty ones. If the server copy already exists and the user mapping is empty, the
     * user mapping is filled with new ShopIdListInfo instances built from the server copy, so the
     * two maps share no entry objects.
     */
    public void init() {
        if (categoryMapping == null) {
            categoryMapping = new LinkedHashMap<>();
        }

        if (categoryMappingOriginal == null) {
            categoryMappingOriginal = new LinkedHashMap<>();
        } else if (categoryMapping.size() == 0) {
            // Create mapping from the original
            LinkedHashMap<String, ShopIdListInfo> original = getCategoryMappingCopy(categoryMappingOriginal);
            if (original != null) {
                categoryMapping.putAll(original);
            }
        }
    }

    /**
     * True when the user mapping differs from the server copy in keys, key order, enabled flags or
     * ids.
     */
    public boolean isMappingChanged() {
        return isMappingChanged(categoryMapping, categoryMappingOriginal);
    }

    /**
     * Merges a newly received configuration and saves it. If another is null, nothing changes and
     * nothing is saved. This needs non-null shopInfoMap and mapping maps on both objects; init
     * provides this object's two mapping maps.
     */
    public void mergeFromServerAndSave(Context context, Configuration another) throws FileNotFoundException {
        if (another == null) {
            return;
        }

        // Emptied first and refilled from another.shopInfoMap only after the category comparison,
        // which never reads it.
        shopInfoMap.clear();

        Set<String> deleted = new TreeSet<>(new KeyComparator());
        Set<String> updated = new TreeSet<>(new KeyComparator());
        Set<String> added = new TreeSet<>(new KeyComparator());

        // These TreeMaps, ordered by KeyComparator, hold the same ShopIdListInfo objects as the
        // live maps, because putAll copies references. Changing an id list through
        // copyCategoryMapping therefore also changes categoryMapping.
        Map<String, ShopIdListInfo> copyCategoryMapping = new TreeMap<>(new KeyComparator());
        Map<String, ShopIdListInfo> copyCategoryMappingOriginal = new TreeMap<>(new KeyComparator());

        copyCategoryMapping.putAll(categoryMapping);
        copyCategoryMappingOriginal.putAll(categoryMappingOriginal);

        // A key in the old server copy that the user mapping lacks counts as deleted. A key whose
        // enabled flag or id list differs, or whose user entry has no id list, counts as updated.
        for (Map.Entry<String, ShopIdListInfo> entry : categoryMappingOriginal.entrySet()) {
            if (copyCategoryMapping.containsKey(entry.getKey())) {
                ShopIdListInfo mappingData = copyCategoryMapping.get(entry.getKey());
                if (mappingData != null && mappingData.getIds() != null &&
                        entry.getValue().isEnabled() == mappingData.isEnabled() &&
                        entry.getValue().getIds().equals(mappingData.getIds())) {
                    continue;
                } else {
                    // Updated
                    updated.add(entry.getKey());
                }
            } else {
                // Deleted
                deleted.add(entry.getKey());
            }
        }

        // Keys in the user mapping that the old server copy lacks count as added. Example: old
        // server {A:[1,2]} and user {A:[1,2], B:[3]} give added={B} and nothing deleted or
        // updated.
        for (Map.Entry<String, ShopIdListInfo> entry : categoryMapping.entrySet()) {
            if (!copyCategoryMappingOriginal.containsKey(entry.getKey())) {
                // Added
                added.add(entry.getKey());
            }
        }

        // New server data is applied only to categories the user never touched, so the user's
        // deletions, additions and edits survive. An untouched existing entry has its id list
        // refilled in place; a category that is new on the server is inserted with the server's
        // own object. In the example, new server {A:[1,4], C:[5]} makes A [1,4] and adds C.
        for (Map.Entry<String, ShopIdListInfo> entry : another.categoryMappingOriginal.entrySet()) {
            if (deleted.contains(entry.getKey()) || added.contains(entry.getKey()) || updated.contains(entry.getKey())) {
                continue;
            }

            ShopIdListInfo mappingData = copyCategoryMapping.get(entry.getKey());
            if (mappingData != null && mappingData.getIds() != null) {
                mappingData.getIds().clear();
                mappingData.getIds().addAll(entry.getValue().getIds());
            } else {
                categoryMapping.put(entry.getKey(), entry.getValue());
            }
        }

        // Now only update from the new data
        categoryMappingOriginal.clear();
        // The server copy becomes exactly the new server mapping, so the next merge compares
        // against it. Categories the server dropped but the user never touched stay in
        // categoryMapping with their old ids.
        shopInfoMap.putAll(another.shopInfoMap);
        categoryMappingOriginal.putAll(another.categoryMappingOriginal);

        // Update our mapping as well
        for (ShopIdListInfo elem : categoryMapping.values()) {
            // Removes ids with no shop in the new shopInfoMap, using Iterator.remove so the list
            // can shrink while it is walked. With shops {1,4,5} in the example, B:[3] becomes [].
            Iterator<Integer> iterator = elem.getIds().iterator();
            while (iterator.hasNext()) {
                if (!shopInfoMap.containsKey(iterator.next())) {
                    iterator.remove();
                }
            }
        }

        // Runs after the id pruning so that categories it emptied are also dropped; in the example
        // B goes, leaving A:[1,4] and C:[5].
        Iterator<Map.Entry<String, ShopIdListInfo>> iter = categoryMapping.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ShopIdListInfo> entry = iter.next();
            if (entry.getValue().getIds().size() == 0) {
                iter.remove();
            }
        }

        // Runs only after the in-memory merge is complete; a FileNotFoundException here leaves the
        // merged state in memory but unsaved.
        save(context);
    }

    /**
     * Discards all user edits by rebuilding the user mapping from new copies of the server copy.
     * It reuses the existing map instance when there is one, so holders of getCategoryMapping see
     * the reset. A null server copy leaves the mapping empty.
     */
    public void resetMapping() {
        if (categoryMapping != null) {
            categoryMapping.clear();
        } else {
            categoryMapping = new LinkedHashMap<>();
        }

        LinkedHashMap<String, ShopIdListInfo> original = getCategoryMappingCopy(categoryMappingOriginal);
        if (original != null) {
            categoryMapping.putAll(original);
        }
    }

    /**
     * Overwrites shop_info_list.json in the app's internal files directory with this object,
     * written by ConfigWriter in the platform default charset. The writer goes to
     * AppUtils.closeQuietly in finally on every path, even when it is still null because opening
     * the file threw FileNotFoundException.
     */
    public void save(Context context) throws FileNotFoundException {
        File storagePath = new File(context.getFilesDir(), "shop_info_list.json");

        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(new FileOutputStream(storagePath));
            ConfigWriter.INSTANCE.write(this, new JsonWriter(writer));
        } finally {
            AppUtils.closeQuietly(writer);
        }
    }

    public void setCategoryMapping(LinkedHashMap<String, ShopIdListInfo> categoryMapping) {
        this.categoryMapping = categoryMapping;
    }

    public void setCategoryMappingOriginal(LinkedHashMap<String, ShopIdListInfo> categoryMappingOriginal) {
        this.categoryMappingOriginal = categoryMappingOriginal;
    }

    public void setSearchSuggestionResultJPath(String searchSuggestionResultJPath) {
        this.searchSuggestionResultJPath = searchSuggestionResultJPath;
    }

    public void setSearchSuggestionUrl(String searchSuggestionUrl) {
        this.searchSuggestionUrl = searchSuggestionUrl;
    }

    public void setSearchSuggestionUrlPatternCount(int searchSuggestionUrlPatternCount) {
        this.searchSuggestionUrlPatternCount = searchSuggestionUrlPatternCount;
    }

    public void setShopInfoMap(LinkedHashMap<Integer, ShopInfo> shopInfoMap) {
        this.shopInfoMap = shopInfoMap;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns null for a null map; otherwise a new LinkedHashMap with the same key order and a new
     * ShopIdListInfo built from each value.
     */
    private LinkedHashMap<String, ShopIdListInfo> getCategoryMappingCopy(LinkedHashMap<String, ShopIdListInfo> mapping) {
        if (mapping == null) {
            return null;
        }

        LinkedHashMap<String, ShopIdListInfo> copyMapData = new LinkedHashMap<>(mapping.size());
        for (Map.Entry<String, ShopIdListInfo> entry : mapping.entrySet()) {
            copyMapData.put(entry.getKey(), new ShopIdListInfo(entry.getValue()));
        }
        return copyMapData;
    }

    /**
     * Compares the live user mapping with any given map, such as an edited copy from
     * getCategoryMappingCopy.
     */
    public boolean isMappingChanged(LinkedHashMap<String, ShopIdListInfo> mapping) {
        return isMappingChanged(categoryMapping, mapping);
    }

    /**
     * Walks both maps in step, and the first mismatch in key, enabled flag, id count or an id at
     * the same position counts as a change. The check is order-sensitive: {A:[1,2]} vs {A:[2,1]}
     * is changed, and {A,B} vs {B,A} is changed at the first key.
     */
    public static boolean isMappingChanged(LinkedHashMap<String, ShopIdListInfo> one,
                                                   LinkedHashMap<String, ShopIdListInfo> another) {
        if (one.size() != another.size()) {
            // Different
            return true;
        }

        // Compare for changes, assuming both maps are in the same order
        Iterator<Map.Entry<String, ShopIdListInfo>> iterator1 = one.entrySet().iterator();
        Iterator<Map.Entry<String, ShopIdListInfo>> iterator2 = another.entrySet().iterator();

        boolean changed = false;

        // The sizes are equal here, so the loop ends either at a break or with both iterators used
        // up.
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<String, ShopIdListInfo> entry1 = iterator1.next();
            Map.Entry<String, ShopIdListInfo> entry2 = iterator2.next();

            if (!entry1.getKey().equals(entry2.getKey())) {
                changed = true;
                break;
            } else {
                if (entry1.getValue().isEnabled() != entry2.getValue().isEnabled()) {
                    changed = true;
                    break;
                }

                if (entry1.getValue().getIds().size() != entry2.getValue().getIds().size()) {
                    changed = true;
                    break;
                }

                boolean found = true;
                for (int i = 0; i < entry1.getValue().getIds().size(); ++i) {
                    // Objects.equals compares the boxed ids by value and accepts null elements.
                    if (!Objects.equals(entry1.getValue().getIds().get(i), entry2.getValue().getIds().get(i))) {
                        found = false;
                        break;
                    }
                }

                if (!found) {
                    changed = true;
                    break;
                }

                changed = false;
            }
        }

        // When both iterators are used up, changed holds the result of the last comparison; if a
        // break left entries unread, the answer is true either way.
        if (!iterator1.hasNext() && !iterator2.hasNext()) {
            // No additional data
            return changed;
        } else {
            return true;
        }
    }
}
