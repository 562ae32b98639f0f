/*
 * Generic callback pair: a parsed result of type T, or Volley's error.
 */
package it.qualebex.network.rest;

import com.android.volley.VolleyError;

public interface CoreResponseListener<T> {

    void onSuccess(T response);

    void onError(VolleyError error);
}
