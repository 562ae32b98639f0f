/*
 * Holds the author shown for an article, built either from the article's JSON plus its attributes
 * or restored from a Parcel. The JSON constructor first looks for a "user" object. Failing that,
 * it looks for an "author" object whose title matches the "Autore" attribute. Failing both, it
 * falls back to the name "Redazione" with the magazine picture. writeToParcel and the Parcel
 * constructor must handle name, pictureUrl and magazineUrl in the same order, and CREATOR depends
 * on that pairing.
 */
package it.qualebex.qualebex.core.models.content.details;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Author implements Parcelable {

    public  String  id,
                    authorUrl,
                    magazineUrl;
    public  final   String  name,
                            pictureUrl;
    /**
     * MAGAZINE_URL is built at class load; its lowercased middle part is computed by toLowerCase,
     * not written literally.
     */
    public static  final   String  TODAY_MAGAZINE_URL = "https://media.newsportal.example/~shared/images/v2015/avatars/newsportal-national.png",
                                    MAGAZINE_URL = "https://media.newsportal.example/~shared/images/v2015/avatars/newsportal-" + "LocalDaily".toLowerCase() + ".png";

    /**
     * Reads the strings in exactly the order writeToParcel writes them; reordering either side
     * would mix up the fields.
     */
    public Author(Parcel parcel) {
        name = parcel.readString();
        pictureUrl = parcel.readString();
        magazineUrl = parcel.readString();
    }

    public Author(String articleUrl, JSONObject articleJson, Attributes attributes) {
        String tmpName,
                tmpPictureUrl,
                tmpUrl,
                magazineUrl = articleUrl.contains("https://www.nationalportal.example") ? TODAY_MAGAZINE_URL : MAGAZINE_URL;

        JSONObject  authorJson;

        if((authorJson = articleJson.optJSONObject("user")) != null) {
            tmpName = authorJson.optString("title", "");
            tmpPictureUrl = authorJson.optString("image", "");
            tmpUrl = authorJson.optString("uri", "");

            id = authorJson.optString("id", "");
        } else {
            // With no "user" object, the name comes from the "Autore" attribute, or is empty when
            // that attribute is absent.
            tmpName = attributes.hasName("Autore") ? attributes.getStringByName("Autore") : "";

            // The "author" object is taken only when its title equals that name ignoring case. For
            // example, title "Staff News" matches attribute "staff news", and the JSON's own
            // casing is then kept.
            if((authorJson = articleJson.optJSONObject("author")) != null &&
                    authorJson.optString("title", "").toLowerCase().equals(tmpName.toLowerCase())) {
                tmpName = authorJson.optString("title", "");
                tmpPictureUrl = authorJson.optString("image", "");
                tmpUrl = authorJson.optString("uri", "");

                // Only this branch assigns the magazineUrl field; the "user" path and the fallback
                // path leave it unset.
                this.magazineUrl = magazineUrl;
            } else {
                //  no matching author: fall back to the editorial staff with the magazine picture
                tmpName = tmpName.isEmpty() ? "Redazione" : tmpName;
                tmpPictureUrl = magazineUrl;
                tmpUrl = null;
            }
        }

        // The temporaries exist because name and pictureUrl are final and must be assigned exactly
        // once, after all branches.
        name = tmpName;
        pictureUrl = tmpPictureUrl;
        authorUrl = tmpUrl;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public String getId() {
        return id;
    }

    public String getMagazineUrl() {
        return magazineUrl;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(pictureUrl);
        dest.writeString(magazineUrl);
    }

    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
