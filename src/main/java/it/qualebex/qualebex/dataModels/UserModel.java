package it.qualebex.qualebex.dataModels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session (token, type) or the whole profile, kept in json.
 */
public class UserModel {

    public final JSONObject json;

    public UserModel(JSONObject json) {
        this.json = json;
    }

    // Null when the text is no JSON object.
    public static UserModel fromJson(String text) {
        try {
            return new UserModel(new JSONObject(text));
        } catch(JSONException e) {
            return null;
        }
    }



    public String getToken() {
        return json.optString("token");
    }

    public String getType() {
        return json.optString("type");
    }
}
