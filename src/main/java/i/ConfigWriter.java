package i;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import online.talsavia.shoppers.search.utils.Configuration;

/**
 * Writes a Configuration as JSON with its exposed fields only; a Gson made the same way reads it
 * back.
 */
public enum ConfigWriter {
    INSTANCE;

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public void write(Configuration configuration, JsonWriter writer) {
        gson.toJson(configuration, Configuration.class, writer);
    }
}
