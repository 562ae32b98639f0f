/*
 * Base for screen controllers. Each instance owns one APICtrl built from the screen's Context and
 * one GuestSessionCtrl, so session state lives as long as the controller. getToken with a listener
 * fetches the API token lazily: it answers at once from the session, or posts the token call and
 * stores the result before answering.
 */
package it.qualebex.qualebex.core.controllers;

import com.android.volley.VolleyError;

import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.network.uielements.VolleyUi;
import it.qualebex.qualebex.R;
import it.qualebex.qualebex.core.rest.APICtrl;

import org.json.JSONObject;

/**
 * Base of the controllers: their screen, the REST client and the session.
 */
public class UICtrl {

    /**
     * Callback towards screens, with errors already reduced to text.
     */
    public interface ParsedResponse<T> {

        void onSuccess(T response);

        void onError(String error);
    }

    protected final APICtrl rest;
    private final   VolleyUi    view;
    private final   GuestSessionCtrl    session = new GuestSessionCtrl();

    public UICtrl(VolleyUi view) {
        this.view = view;
        // Runs in the constructor, so the view must already give a Context; an Activity can pass
        // itself from onCreate.
        rest = new APICtrl(view.getContext());
    }



    public VolleyUi getView() {
        return view;
    }

    public GuestSessionCtrl getSession() {
        return session;
    }

    public String getToken() {
        return session.getToken();
    }

    // The held API token, else one fetched from the API and kept.
    public void getToken(final ParsedResponse<String> listener) {
        if(session.getToken() != null) {
            listener.onSuccess(session.getToken());
            return;
        }

        rest.getToken(new CoreResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Stored before the listener is told, so any later call is answered from the
                // session without a request.
                session.setToken(response.optJSONObject("response").optString("token"));
                listener.onSuccess(session.getToken());
            }

            @Override
            public void onError(VolleyError error) {
                // Falls back to the app's server_error text when Volley's error carries no
                // message.
                listener.onError(error.getMessage() != null ? error.getMessage() : view.getContext().getString(R.string.server_error));
            }
        });
    }
}
