/*
 * Holds one history entry. title and modifiedDate are the serialized fields; id, header and time
 * have no @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation skips them.
 */
package online.talsavia.shoppers.search.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryRecord {

    private long id;
    private CharSequence header;
    private CharSequence time;

    /**
     * Stored under the JSON key "mTitle", not "title".
     */
    @Expose
    @SerializedName("mTitle")
    private String title;

    @Expose
    @SerializedName("modifiedDate")
    private long modifiedDate;

    public CharSequence getHeader() {
        return header;
    }

    public long getId() {
        return id;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public CharSequence getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setHeader(CharSequence header) {
        this.header = header;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setTime(CharSequence time) {
        this.time = time;
    }

    /**
     * Turns null into the empty string. Gson sets fields by reflection without calling this
     * setter, so a parsed record can still hold a null title.
     */
    public void setTitle(String title) {
        this.title = (title != null ? title : "");
    }
}
