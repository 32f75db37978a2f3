package online.talsavia.shoppers.search.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One shop of the configuration, keyed by its id in Configuration's shopInfoMap.
 */
public class ShopInfo {

    @Expose
    @SerializedName(value = "id")
    private int id;

    @Expose
    @SerializedName(value = "name")
    private String name;

    /**
     * A text such as "-10%"
     */
    @Expose
    @SerializedName(value = "discount")
    private String discount;

    /**
     * A new shop with the same id and name; the discount is kept only when withDiscount is true.
     */
    public ShopInfo copy(boolean withDiscount) {
        ShopInfo shopInfo = new ShopInfo();
        shopInfo.id = id;
        shopInfo.name = name;
        shopInfo.discount = withDiscount ? discount : null;
        return shopInfo;
    }

    public String getDiscount() {
        return discount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
