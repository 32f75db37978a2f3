/*
 * Round-trips a HistoryRecord through the @Expose-only Gson to check which fields survive and how
 * a null title reads back.
 */
package online.talsavia.shoppers.search.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Set;

import org.junit.Test;

public class HistoryRecordTest {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Test
    public void storesOnlyTitleAndModifiedDateAndKeepsNullTitleAsEmpty() {
        HistoryRecord record = new HistoryRecord();
        record.setId(5);
        record.setHeader("Today");
        record.setTime("10:00");
        record.setTitle("running shoes");
        record.setModifiedDate(42L);

        JsonObject json = GSON.toJsonTree(record).getAsJsonObject();
        // Only the title, under its field name mTitle, and the modified date are exposed; id,
        // header and time are dropped, so the id reads back as 0.
        assertEquals(Set.of("mTitle", "modifiedDate"), json.keySet());

        HistoryRecord read = GSON.fromJson(json, HistoryRecord.class);
        assertEquals("running shoes", read.getTitle());
        assertEquals(42L, read.getModifiedDate());
        assertEquals(0L, read.getId());

        read.setTitle(null);
        assertEquals("", read.getTitle());
    }
}
