/*
 * Holds a list of integer ids and an enabled flag, which Gson maps to the JSON keys "ids" and
 * "enabled".
 */
package online.talsavia.shoppers.search.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ShopIdListInfo {

    @Expose
    @SerializedName("ids")
    private List<Integer> ids;
    @Expose
    @SerializedName("enabled")
    private boolean enabled;

    /**
     * Leaves ids null and enabled false until they are set or filled in by Gson.
     */
    public ShopIdListInfo() {
    }

    public List<Integer> getIds() {
        return ids;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    public ShopIdListInfo(List<Integer> ids, boolean enabled) {
        this.ids = ids;
        this.enabled = enabled;
    }

    public ShopIdListInfo(ShopIdListInfo shopIdListInfo) {
        // Copies the list so later changes to either object's ids don't affect the other; a null
        // list stays null.
        this.ids = shopIdListInfo.ids==null?null:new ArrayList<>(shopIdListInfo.ids);
        this.enabled = shopIdListInfo.enabled;
    }
}
