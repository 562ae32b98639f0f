/*
 * Turns an article JSON's "attributes" array into a name-to-value map for lookups by name. A
 * missing array gives an empty map and entries that are not objects are skipped. optString turns
 * an absent name or value into "", and a repeated name keeps its last value.
 */
package it.qualebex.qualebex.core.models.content.details;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An article's attributes: its "attributes" array of {"name", "value"} objects.
 */
public class Attributes {

    private final Map<String, String>   values = new HashMap<>();

    public Attributes(JSONObject articleJson) {
        final   JSONArray   attributes = articleJson.optJSONArray("attributes");

        for(int i = 0; attributes != null && i < attributes.length(); i++) {
            final   JSONObject  attribute = attributes.optJSONObject(i);

            if(attribute != null) {
                values.put(attribute.optString("name"), attribute.optString("value"));
            }
        }
    }



    public boolean hasName(String name) {
        return values.containsKey(name);
    }

    public String getStringByName(String name) {
        return values.get(name);
    }
}
