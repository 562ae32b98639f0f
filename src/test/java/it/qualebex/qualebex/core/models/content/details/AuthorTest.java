/*
 * Robolectric tests of Author, built from an article URL, the article JSON and its Attributes. The
 * first test pins the sources the name comes from. A user object gives id and URL. An author
 * titled MARIO against the attribute Mario keeps MARIO and its image, while title Altro against
 * Luigi yields Luigi. An empty article gives "Redazione". The second test writes an Author to a
 * Parcel and reads it back, and expects name, picture and magazine URL to survive.
 */
package it.qualebex.qualebex.core.models.content.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorTest {

    /**
     * Under NATIONAL a missing image falls back to TODAY_MAGAZINE_URL; under the other host in the
     * first test it falls back to MAGAZINE_URL.
     */
    private static final String NATIONAL = "https://www.nationalportal.example/a",
                                MARIO = "{author:{title:'MARIO',image:'m.png',uri:'/mario'},attributes:[{name:'Autore',value:'Mario'}]}";

    /**
     * Author takes the attributes separately, so the helper parses them from the same article
     * object.
     */
    private static Author author(String articleUrl, String json) throws JSONException {
        final   JSONObject  article = new JSONObject(json);
        return new Author(articleUrl, article, new Attributes(article));
    }

    @Test
    public void authorComesFromUserThenMatchingAuthorThenAttribute() throws JSONException {
        final   Author  user = author(NATIONAL, "{user:{id:'7',title:'Anna',uri:'/anna'},attributes:[{name:'Autore',value:'Mario'}]}"),
                        matching = author(NATIONAL, MARIO),
                        named = author(NATIONAL, "{author:{title:'Altro'},attributes:[{name:'Autore',value:'Luigi'}]}"),
                        staff = author("https://www.localdaily.example/a", "{}");

        assertEquals("7", user.getId());
        assertEquals("/anna", user.getAuthorUrl());
        assertEquals("MARIO", matching.getName());
        assertEquals("m.png", matching.getPictureUrl());
        assertEquals(Author.TODAY_MAGAZINE_URL, matching.getMagazineUrl());
        assertEquals("Luigi", named.getName());
        assertEquals(Author.TODAY_MAGAZINE_URL, named.getPictureUrl());
        assertEquals("Redazione", staff.getName());
        assertEquals(Author.MAGAZINE_URL, staff.getPictureUrl());
    }

    @Test
    public void parcelCarriesNameAndPictures() throws JSONException {
        final   Parcel  parcel = Parcel.obtain();

        author(NATIONAL, MARIO).writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written instead of reading
        // past it.
        parcel.setDataPosition(0);
        final   Author  received = Author.CREATOR.createFromParcel(parcel);

        assertEquals("MARIO", received.getName());
        assertEquals("m.png", received.getPictureUrl());
        assertEquals(Author.TODAY_MAGAZINE_URL, received.getMagazineUrl());
        // MARIO's author has uri '/mario', yet the test expects null after the round trip.
        assertNull(received.getAuthorUrl());
    }
}
