/*
 * Client for the app's REST API over Volley, with one RequestQueue per instance and the base URL
 * from the api_url resource. Each public method packs its arguments with form, whose
 * comma-separated names must line up with the values by position. post then sends them as a POST
 * to url + path and hands the body, parsed as a JSONObject, to the listener. Calls that take a
 * CoreDefaultErrorResponseListener go through parsing, so that listener's checked JSONException
 * also ends in onError. signUpAndUpload alone skips the queue and sends a multipart upload that
 * reports to its own delegate.
 */
package it.qualebex.qualebex.core.rest;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import it.qualebex.network.rest.CoreDefaultErrorResponseListener;
import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.qualebex.R;

import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call POSTs a form to api_url + a path and answers with the JSON body.
 */
public class APICtrl {

    /**
     * The five shared client fields, in the order the calls using it pass token, appId,
     * sdkVersion, version, deviceId. The trailing comma lets a call append its own names, e.g.
     * CLIENT + "code,msisdn" gives seven keys.
     */
    private static final String CLIENT = "token,app_id,sdk_version,version,device_id,";

    private final RequestQueue  queue;
    private final String    url;

    public APICtrl(Context context) {
        // newRequestQueue starts its own queue and worker threads, so each APICtrl, and thus each
        // UICtrl, has its own.
        queue = Volley.newRequestQueue(context);
        url = context.getString(R.string.api_url);
    }

    // A null value is sent empty.
    private static Map<String, String> form(String names, String... values) {
        final   Map<String, String> params = new HashMap<>();
        // split drops trailing empty strings, so CLIENT's final comma adds no key. The loop runs
        // over values, so names past the last value are ignored, and "" with no values gives an
        // empty map. More values than names throws ArrayIndexOutOfBoundsException. Example:
        // form("token,app_id", "t", null) gives {token=t, app_id=""}.
        final   String[]    keys = names.split(",");

        for(int i = 0; i < values.length; i++) {
            params.put(keys[i], values[i] == null ? "" : values[i]);
        }

        return params;
    }

    private void post(String path, final CoreResponseListener<JSONObject> listener, String names, String... values) {
        // The map is built before the request is queued, so getParams returns this same map
        // whenever Volley asks for the body.
        final   Map<String, String> params = form(names, values);

        // Volley form-encodes getParams as the POST body and delivers both callbacks on the main
        // thread.
        queue.add(new StringRequest(Request.Method.POST, url + path, response -> {
            try {
                // new JSONObject throws for any body that is not a JSON object, even a valid
                // array, so such a body reaches onError as a ParseError and the listener still
                // gets exactly one outcome.
                listener.onSuccess(new JSONObject(response));
            } catch(JSONException e) {
                listener.onError(new ParseError(e));
            }
        }, listener::onError) {
            // Overriding getParams is how a StringRequest gets a POST body; the anonymous subclass
            // captures params.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    // A JSONException out of onSuccess reaches onError as a ParseError.
    private static CoreResponseListener<JSONObject> parsing(final CoreDefaultErrorResponseListener listener) {
        // Errors pass through unchanged, so the listener's own onError handles network and parse
        // failures alike.
        return new CoreResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    listener.onSuccess(response);
                } catch(JSONException e) {
                    listener.onError(new ParseError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError(error);
            }
        };
    }



    /**
     * Sends no fields at all: "" with no values makes an empty form.
     */
    public void getToken(CoreResponseListener<JSONObject> listener) {
        post("token", listener, "");
    }

    /**
     * username and password follow the five client fields as given; the reply reaches listener
     * through parsing.
     */
    public void signIn(String token, String appId, String sdkVersion, String version, String deviceId,
                       String username, String password, String appVersion, CoreDefaultErrorResponseListener listener) {
        post("signin", parsing(listener), CLIENT + "username,password,app_version",
                token, appId, sdkVersion, version, deviceId, username, password, appVersion);
    }

    /**
     * The given token is the only field; none of the client fields are sent.
     */
    public void getUserData(String userToken, CoreResponseListener<JSONObject> listener) {
        post("user", listener, "token", userToken);
    }

    // OAuth sign-up
    public void signUp(String token, String appId, String sdkVersion, String version, String deviceId,
                       String type, String credential, String appVersion, String firstName, String lastName,
                       String dateOfBirth, String email, String password, String gender, String phone, String promoCode,
                       CoreDefaultErrorResponseListener listener) {
        // The eleven names after CLIENT match the eleven values after deviceId one for one, so a
        // new parameter needs its name at the same position.
        post("signup", parsing(listener), CLIENT + "type,credential,app_version,first_name,last_name,date_of_birth,email,password,gender,phone,promo_code",
                token, appId, sdkVersion, version, deviceId, type, credential, appVersion, firstName, lastName,
                dateOfBirth, email, password, gender, phone, promoCode);
    }

    // E-mail sign-up
    public void signUp(String token, String sdkVersion, String appId, String version, String deviceId,
                       String firstName, String lastName, String dateOfBirth, String email, String password,
                       String gender, String street, String city, String postCode, String province, String promoCode,
                       CoreResponseListener<JSONObject> listener) {
        // This overload takes sdkVersion before appId, unlike the others, and spells out its names
        // instead of using CLIENT. The list must keep that order, or app_id and sdk_version swap
        // on the wire.
        post("signup", listener, "token,sdk_version,app_id,version,device_id,first_name,last_name,date_of_birth,email,password,gender,street,city,post_code,province,promo_code",
                token, sdkVersion, appId, version, deviceId, firstName, lastName, dateOfBirth, email, password,
                gender, street, city, postCode, province, promoCode);
    }

    public void signUpAndUpload(Context context, LifecycleOwner owner, String token, String appId, String sdkVersion,
                                String version, String deviceId, HashMap<String, String> params, RequestObserverDelegate delegate) {
        // Bypasses the Volley queue, so no CoreResponseListener is involved; progress and the
        // result arrive only through delegate.
        final   MultipartUploadRequest  request = new MultipartUploadRequest(context, url + "signup");
        final   Map<String, String> fields = form(CLIENT, token, appId, sdkVersion, version, deviceId);

        // putAll runs after the client fields, so a key in params with the same name, e.g.
        // "token", replaces the client value.
        fields.putAll(params);
        for(Map.Entry<String, String> field : fields.entrySet()) {
            request.addParameter(field.getKey(), field.getValue());
        }

        // subscribe starts the upload and ties the observer to owner's lifecycle.
        request.subscribe(context, owner, delegate);
    }

    public void recoverPassword(String token, String appId, String sdkVersion, String version, String deviceId,
                                String email, String code, String passwordConfirmation, String password,
                                CoreResponseListener<JSONObject> listener) {
        // The names follow the argument order, so passwordConfirmation goes out as
        // password_confirmation ahead of password.
        post("recover/password", listener, CLIENT + "email,code,password_confirmation,password",
                token, appId, sdkVersion, version, deviceId, email, code, passwordConfirmation, password);
    }

    // Posts to endPoint/action, e.g. authenticate/check.
    public void check(String token, String endPoint, String appId, String sdkVersion, String version, String deviceId,
                      String action, String promoCode, String value, String city, CoreResponseListener<JSONObject> listener) {
        // promoCode, value and city may be null; form sends them as empty strings.
        post(endPoint + "/" + action, listener, CLIENT + "promo_code,value,city",
                token, appId, sdkVersion, version, deviceId, promoCode, value, city);
    }

    public void start(String token, String endPoint, String appId, String sdkVersion, String version, String deviceId,
                      String code, String msisdn, CoreResponseListener<JSONObject> listener) {
        // The path is always endPoint + "/start", and code and msisdn follow the five client
        // fields.
        post(endPoint + "/start", listener, CLIENT + "code,msisdn", token, appId, sdkVersion, version, deviceId, code, msisdn);
    }

    public void deleteUser(String token, String appId, String sdkVersion, String version, String deviceId,
                           String firstName, String lastName, String dateOfBirth, CoreDefaultErrorResponseListener listener) {
        // The user is identified only by first name, last name and date of birth; the reply goes
        // through parsing.
        post("user/delete", parsing(listener), CLIENT + "first_name,last_name,date_of_birth",
                token, appId, sdkVersion, version, deviceId, firstName, lastName, dateOfBirth);
    }
}
