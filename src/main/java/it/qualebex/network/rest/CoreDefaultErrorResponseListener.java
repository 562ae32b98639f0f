/*
 * Base callback for the API calls that APICtrl wraps with parsing. Subclasses supply onSuccess,
 * which may throw JSONException, and onError hands text to the held ParsedResponse, using toString
 * when Volley's message is null.
 */
package it.qualebex.network.rest;

import com.android.volley.VolleyError;

import it.qualebex.qualebex.core.controllers.UICtrl;

import org.json.JSONException;
import org.json.JSONObject;

// By default the network error goes to the ParsedResponse, always with a message.
public abstract class CoreDefaultErrorResponseListener {

    public final UICtrl.ParsedResponse  parsedResponse;

    public CoreDefaultErrorResponseListener(UICtrl.ParsedResponse parsedResponse) {
        this.parsedResponse = parsedResponse;
    }



    public abstract void onSuccess(JSONObject response) throws JSONException;

    public void onError(VolleyError error) {
        parsedResponse.onError(error.getMessage() != null ? error.getMessage() : error.toString());
    }
}
