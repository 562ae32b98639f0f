/*
 * Runs the account REST calls through the inherited rest client and session: sign-in, sign-up,
 * password recovery, data checks, deletion and user-data fetching. Each call sends the fixed
 * package id, the SDK level, the "7.0.5" version string and the device id, with an API token taken
 * from getToken either directly or through a callback. Sign-in and sign-up replies are handled by
 * chained listeners. The first reads "success" and the provisional user under "response". A second
 * request then fetches the full user data, which sign-in stores in the session and sign-up hands
 * back with token and type merged in. Failures reach ParsedResponse listeners as strings: the
 * server's code, description or message, else the server_error resource.
 */
package it.qualebex.qualebex.dataControllers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;

import it.qualebex.qualebex.R;
import it.qualebex.qualebex.core.controllers.GuestSessionCtrl;
import it.qualebex.qualebex.core.controllers.UICtrl;
import it.qualebex.qualebex.dataModels.UserModel;
import it.qualebex.qualebex.ui.activities.SignActivity;
import it.qualebex.network.rest.CoreDefaultErrorResponseListener;
import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.network.uielements.VolleyUi;

import java.util.HashMap;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends UICtrl {

    /**
     * These are error codes as the server sends them in "code"; only USER_NOT_REGISTERED is
     * compared in this class, in signInWithEmailAndPassword.
     */
    public static String    USER_NOT_REGISTERED = "USER_NOT_REGISTERED",
                            USER_ALREADY_REGISTERED = "USER_ALREADY_REGISTERED",
                            INVALID_FIELDS = "INVALID_FIELDS",
                            USER_ALREADY_REGISTERED_BY_OAUTH = "USER_ALREADY_REGISTERED_BY_OAUTH";

    /**
     * SDK_INT rendered as text, sent with every request this controller makes.
     */
    public final String sdkVersion;
    public final Context   context;



    /**
     * Turns a user-data reply into a UserModel by unwrapping "response", adding the caller's token
     * and type, and parsing the result. A null reply, or one without "response", returns early, so
     * the wrapped listener then receives neither success nor error.
     */
    private static class  UserDataResponseListener implements CoreResponseListener<JSONObject> {

        private final CoreResponseListener<UserModel>   listener;
        private final String    token,
                                type;

        UserDataResponseListener(@NonNull String token, @NonNull String type, @NonNull CoreResponseListener<UserModel> responseListener) {
            this.token = token;
            this.type = type;
            listener = responseListener;
        }



        @Override
        public void onSuccess(JSONObject response) {
            if(response == null) {
                return;
            }

            //  get the inner response
            if((response = response.optJSONObject("response")) == null) {
                return;
            }

            //  update user data with session data
            try {
                // Token and type are written into the JSON so the parsed UserModel carries the
                // session credentials used for the request. If put fails, the exception is only
                // logged and parsing still goes ahead.
                response.put("token", token);
                response.put("type", type);
            } catch(JSONException e) {
                Log.d(UserDataResponseListener.class.getSimpleName(), String.format("Failed to update user session %s", e.getLocalizedMessage()));
            }

            UserModel   user = UserModel.fromJson(response.toString());
            listener.onSuccess(user);
        }

        @Override
        public void onError(VolleyError error) {
            listener.onError(error);
        }
    }

    /**
     * Behaves exactly like its parent; getUserData with a CoreResponseListener wraps the caller's
     * listener in it.
     */
    private static class    UserSessionListener extends UserDataResponseListener {

        UserSessionListener(@NonNull String token, @NonNull String type, @NonNull CoreResponseListener<UserModel> responseListener) {
            super(token, type, responseListener);
        }

    }

    /**
     * Forwards a UserModel only when it is non-null, and passes errors through unchanged;
     * checkUserAddress places it in front of the caller.
     */
    private static class  UserAddressListener implements CoreResponseListener<UserModel> {

        protected final CoreResponseListener<UserModel> listener;

        UserAddressListener(CoreResponseListener<UserModel> responseListener) {
            listener = responseListener;
        }



        @Override
        public void onSuccess(UserModel user) {
            if(user == null) {
                return;
            }

            listener.onSuccess(user);
        }

        @Override
        public void onError(VolleyError error) {
            listener.onError(error);
        }
    }

    /**
     * A sign-in's user data: the full user becomes the session's and goes to the ParsedResponse.
     */
    private class   GoogleSignInUserListener implements CoreResponseListener<JSONObject> {

        /**
         * The sign-in listener that started the chain; its parsedResponse field is the caller's
         * ParsedResponse that receives the user.
         */
        private final CoreDefaultErrorResponseListener  listener;

        GoogleSignInUserListener(CoreDefaultErrorResponseListener responseListener) {
            listener = responseListener;
        }



        @Override
        public void onSuccess(JSONObject response) {
            final   UserModel   user = UserModel.fromJson(String.valueOf(response.optJSONObject("response")));

            // The user is stored in the session before the caller is notified, so code running in
            // onSuccess already sees the logged-in user.
            getSession().setUser(user);
            listener.parsedResponse.onSuccess(user);
        }

        @Override
        public void onError(VolleyError error) {
            listener.onError(error);
        }
    }

    /**
     * The Facebook and email variants add nothing to GoogleSignInUserListener and differ only in
     * which sign-in creates them.
     */
    private class   FacebookSignInUserListener extends GoogleSignInUserListener {

        FacebookSignInUserListener(CoreDefaultErrorResponseListener responseListener) {
            super(responseListener);
        }
    }

    private class   EmailSignInUserListener extends GoogleSignInUserListener {

        EmailSignInUserListener(CoreDefaultErrorResponseListener responseListener) {
            super(responseListener);
        }
    }

    /**
     * A sign-up's answer: the full user of the new session, or the "code", or server_error.
     */
    private class   SignUpResponseListener implements CoreResponseListener<JSONObject> {

        private final ParsedResponse<UserModel> listener;
        /**
         * A one-slot array that holds the provisional user from the sign-up reply, whose token and
         * type then drive getUserData.
         */
        private final UserModel[]   userHolder;

        SignUpResponseListener(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> responseListener) {
            // Delegates with a fresh one-slot holder; the email signUp flow uses this constructor.
            this(responseListener, new UserModel[1]);
        }

        SignUpResponseListener(ParsedResponse<UserModel> responseListener, UserModel[] userHolder) {
            listener = responseListener;
            this.userHolder = userHolder;
        }



        @Override
        public void onSuccess(JSONObject response) {
            // For example, {"success":true,"response":{...}} leads to a getUserData call with that
            // user's token and type, and the ParsedResponse overload merges them into the fetched
            // user. {"success":false,"code":"INVALID_FIELDS"} passes "INVALID_FIELDS" to onError
            // instead.
            if(response.optBoolean("success")) {
                userHolder[0] = new UserModel(response.optJSONObject("response"));
                getUserData(userHolder[0].getToken(), userHolder[0].getType(), listener);
            } else {
                listener.onError(response.optString("code"));
            }
        }

        @Override
        public void onError(VolleyError error) {
            // The VolleyError detail is not passed on: the caller only ever sees the localized
            // server_error text.
            listener.onError(getView().getContext().getString(R.string.server_error));
        }
    }

    /**
     * An OAuth sign-up's answer, as SignUpResponseListener handles it.
     */
    private class   GoogleSignUpResponseListener extends CoreDefaultErrorResponseListener {

        /**
         * Adapts SignUpResponseListener to the CoreDefaultErrorResponseListener type, so OAuth
         * sign-up replies get the same success, code and server_error handling as the email
         * sign-up.
         */
        private final SignUpResponseListener    signUpListener;

        GoogleSignUpResponseListener(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> responseListener, UserModel[] userHolder) {
            super(responseListener);
            signUpListener = new SignUpResponseListener(responseListener, userHolder);
        }



        @Override
        public void onSuccess(JSONObject response) {
            signUpListener.onSuccess(response);
        }

        @Override
        public void onError(VolleyError error) {
            signUpListener.onError(error);
        }
    }

    private class   FacebookSignUpResponseListener extends GoogleSignUpResponseListener {

        FacebookSignUpResponseListener(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> responseListener, UserModel[] userHolder) {
            super(tokenResponse, responseListener, userHolder);
        }
    }



    /**
     * Path names for check and start; getValue returns the raw string, so getValue(AUTH) gives
     * "authenticate" and getValue(RECOVER) gives "recover".
     */
    public enum EndPoint {
        AUTH("authenticate"),
        RECOVER("recover");

        private final String value;

        EndPoint(String value) {
            this.value = value;
        }

        public static String getValue(EndPoint endPoint) {
            return endPoint.value;
        }
    }


    public UserController(VolleyUi owner) {
        super(owner);
        sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        // The context is taken from the owner once and used later for device id lookups.
        context = owner.getContext();
    }


    
    public void signInWithGoogle(@NonNull String googleToken, ParsedResponse<UserModel> listener) {
        // Google sign-in runs in two steps. The first request returns a provisional user whose
        // token feeds rest.getUserData, and GoogleSignInUserListener then stores the full user in
        // the session and notifies listener.
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        final   UserModel[]  userHolder = new UserModel[1];

        // Uses the synchronous getToken(). "oauth_google", googleToken and "" go in the slots
        // where the email sign-in passes username, password and app version.
        rest.signIn(getToken(), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, "oauth_google", googleToken, "",
                new CoreDefaultErrorResponseListener(listener) {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        if(response.optBoolean("success")) {
                            userHolder[0] = new UserModel(response.getJSONObject("response"));
                            // Passing this anonymous listener, which wraps the caller's listener,
                            // lets the user-data listener reach the caller through parsedResponse.
                            rest.getUserData(userHolder[0].getToken(), new GoogleSignInUserListener(this));
                        } else {
                            listener.onError(response.optString("code"));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // The network error's own message is preferred; only when it is null does
                        // the caller get the generic server_error text.
                        if(error.getMessage() != null) {
                            listener.onError(error.getMessage());
                        } else {
                            listener.onError(getView().getContext().getString(R.string.server_error));
                        }
                    }
                });
    }

    public void signUpAndUpload(LifecycleOwner owner, HashMap<String, String> params, RequestObserverDelegate delegate) {
        String  deviceId = GuestSessionCtrl.getDeviceId(context);

        // The API token is fetched first; a failure reaches the delegate and no upload starts.
        getToken(new ParsedResponse<String>() {

            @Override
            public void onSuccess(String token) {
                // The upload runs with the given lifecycle owner and params, and its progress,
                // completion and errors all go to delegate rather than to a return value.
                rest.signUpAndUpload(getView().getContext(), owner, token,
                        "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, params, delegate);
            }

            @Override
            public void onError(String error) {
                delegate.onError(getView().getContext(), new Exception(error));
            }
        });
    }

    public void signupWithGoogle(@NonNull String token, @NonNull String phone,
                                 @NonNull String firstName, @NonNull String lastName,
                                 @NonNull String dateOfBirth, @NonNull String email,
                                 @NonNull String password,
                                 @NonNull String gender, @Nullable String promoCode,
                                 ParsedResponse<UserModel>  listener) {
        // Nothing is sent until the API token callback fires; a token failure reaches listener as
        // its error string and no sign-up request is made.
        getToken(new ParsedResponse<String>() {

            @Override
            public void onSuccess(String apiToken) {
                final   String  deviceId = GuestSessionCtrl.getDeviceId(context);
                // A new holder is created for each request, so separate sign-ups never share the
                // provisional user.
                final   UserModel[] userHolder = new UserModel[1];

                // All profile fields are sent with type "oauth_google" and the Google token, and a
                // null promoCode becomes "". On success, the full user is fetched through
                // getUserData and returned; a refusal returns the server's "code".
                rest.signUp(apiToken, "it.qualebex.lecceprima", sdkVersion,
                        "7.0.5", deviceId, "oauth_google", token, "", firstName, lastName,
                        dateOfBirth, email, password, gender, phone, promoCode == null ? "" : promoCode,
                        new GoogleSignUpResponseListener(this, listener, userHolder));
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    public void signupWithFacebook(@NonNull String token, @NonNull String phone,
                                   @NonNull String firstName, @NonNull String lastName,
                                   @NonNull String dateOfBirth, @NonNull String email,
                                   @NonNull String password,
                                   @NonNull String gender, @Nullable String promoCode,
                                   ParsedResponse<UserModel>  listener) {
        // Mirrors signupWithGoogle step for step, differing only in the "oauth_facebook" type and
        // the Facebook response listener.
        getToken(new ParsedResponse<String>() {

            @Override
            public void onSuccess(String apiToken) {
                final   String  deviceId = GuestSessionCtrl.getDeviceId(context);
                final   UserModel[] userHolder = new UserModel[1];

                rest.signUp(apiToken, "it.qualebex.lecceprima", sdkVersion,
                        "7.0.5", deviceId, "oauth_facebook", token, "", firstName, lastName,
                        dateOfBirth, email, password, gender, phone, promoCode == null ? "" : promoCode,
                        new FacebookSignUpResponseListener(this, listener, userHolder));
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Maps the UI's sign-up choice to the type string the server expects; any value without a case
     * yields the empty string.
     */
    public String getSignUpType(SignActivity.SignUpType signUpType) {
        String type;

        switch(signUpType) {
            case FACEBOOK:
                type = "oauth_facebook";
                break;
            case GOOGLE:
                type = "oauth_google";
                break;
            case EMAIL:
                type = "e_mail";
                break;
            case MSISDN:
                type = "msisdn";
                break;
            default:
                type = "";
                break;
        }

        return type;
    }

    public void signInWithFacebook(@NonNull String fbToken, ParsedResponse<UserModel> listener) {
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        final   UserModel[]  userHolder = new UserModel[1];

        rest.signIn(getToken(), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, "oauth_facebook", fbToken, "",
                new CoreDefaultErrorResponseListener(listener) {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        if(response.optBoolean("success")) {
                            userHolder[0] = new UserModel(response.getJSONObject("response"));
                            rest.getUserData(userHolder[0].getToken(), new FacebookSignInUserListener(this));
                        } else {
                            listener.onError(response.optString("code"));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if(error.getMessage() != null) {
                            listener.onError(error.getMessage());
                        } else {
                            listener.onError(getView().getContext().getString(R.string.server_error));
                        }
                    }
                });
    }

    public void signInWithEmailAndPassword(@NonNull String username, @NonNull String password, @NonNull String appVersion, ParsedResponse<UserModel> listener) {
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        // Only the first slot is ever filled, with the provisional user whose token starts the
        // user-data fetch.
        final   UserModel[]  userHolder = new UserModel[2];

        // Here the user's credentials and appVersion fill the slots that the OAuth sign-ins use
        // for provider type, provider token and an empty string.
        rest.signIn(getToken(), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, username, password, appVersion,
                new CoreDefaultErrorResponseListener(listener) {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        if(response.optBoolean("success")) {
                            userHolder[0] = new UserModel(response.getJSONObject("response"));
                            rest.getUserData(userHolder[0].getToken(), new EmailSignInUserListener(this));
                        } else {
                            // A USER_NOT_REGISTERED code, matched ignoring case, is passed on as
                            // the constant so callers can compare it. Any other refusal passes the
                            // server's "description", and getString throws a JSONException when
                            // that key is missing.
                            if(response.optString("code").equalsIgnoreCase(USER_NOT_REGISTERED)) {
                                listener.onError(USER_NOT_REGISTERED);
                            } else {
                                listener.onError(response.getString("description"));
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if(error.getMessage() != null) {
                            listener.onError(error.getMessage());
                        } else {
                            listener.onError(getView().getContext().getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * The recovery request is sent only after getToken's callback succeeds, carrying the email,
     * recovery code and both passwords; the server's raw JSON reply goes straight to listener.
     */
    public void recoverPassword(@NonNull final String email, @NonNull final String code, @NonNull final String password, final String passwordConfirmation, final CoreResponseListener<JSONObject> listener) {
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        // A token fetch failure reaches the listener as a VolleyError.
        getToken(new ParsedResponse<String>() {

            @Override
            public void onSuccess(String token) {
                rest.recoverPassword(getToken(), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, email, code, passwordConfirmation, password, listener);
            }

            @Override
            public void onError(String error) {
                listener.onError(new VolleyError(error));
            }
        });
    }


    public void signUp(@NonNull String firstName, @NonNull String lastName,
                       String dateOfBirth, @NonNull String email,
                       @NonNull String password,
                       @NonNull String gender, @NonNull String street,
                       @NonNull String city, @NonNull String postCode, @NonNull String province,
                       String promoCode, final ParsedResponse<UserModel> listener) {
        final String deviceId = GuestSessionCtrl.getDeviceId(context);
        final UserModel[] userHolder = new UserModel[1];

        getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(String token) {
                // The email sign-up sends the address fields as well, and a null promoCode becomes
                // an empty string. SignUpResponseListener turns success into a full user fetch and
                // refusal into the server's "code".
                rest.signUp(token, sdkVersion, "it.qualebex.lecceprima", "7.0.5", deviceId, firstName, lastName,
                        dateOfBirth, email, password, gender, street, city, postCode, province, promoCode == null ? "" : promoCode,
                        new SignUpResponseListener(this, listener));
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Check if data is valid
     */
    public void check(@NonNull String promoCode, @NonNull final EndPoint endPoint, @NonNull String endPointParam, final String city, CoreResponseListener<JSONObject> listener) {
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        // The endpoint name is resolved through getValue, the action is fixed to "check", and the
        // raw JSON reply is passed unchanged to listener.
        rest.check(getToken(), EndPoint.getValue(endPoint), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, "check", promoCode, endPointParam, city, listener);
    }

    public void start(@NonNull String code, @NonNull final EndPoint endPoint, @NonNull String msisdn, CoreResponseListener<JSONObject> listener) {
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        // Starts the chosen endpoint's flow for the given msisdn and code, using the synchronous
        // token; the reply is not interpreted here.
        rest.start(getToken(), EndPoint.getValue(endPoint), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, code, msisdn, listener);
    }

    public void deleteUser(@NonNull String firstName, @NonNull String lastName, @NonNull String dateOfBirth, final ParsedResponse<UserModel>  listener) {
        final   String  deviceId = GuestSessionCtrl.getDeviceId(context);

        rest.deleteUser(getToken(), "it.qualebex.lecceprima", sdkVersion, "7.0.5", deviceId, firstName, lastName, dateOfBirth,
                    new CoreDefaultErrorResponseListener(listener) {

                        @Override
                        public void onSuccess(JSONObject response) {
                            // On success, the caller receives the session's current user rather
                            // than data from the reply. A refusal yields the server's
                            // "description", or the error_loading text when it is absent;
                            // transport errors are left to CoreDefaultErrorResponseListener.
                            if(response.optBoolean("success")) {
                                listener.onSuccess(getSession().getUser());
                            } else {
                                listener.onError(response.optString("description", getView().getContext().getString(R.string.error_loading)));
                            }
                        }
                    });
    }

    public void getUserData(@NonNull final String userToken, @NonNull final String userType,
                            @NonNull final CoreResponseListener<UserModel> listener) {

        // This overload wraps listener in UserSessionListener, so the reply is unwrapped and
        // merged with token and type before parsing.
        rest.getUserData(userToken, new UserSessionListener(userToken, userType, listener));
    }

    public void checkUserAddress(CoreResponseListener<UserModel> listener) {
        // Nothing is requested when no user is logged in, and in that case listener is never
        // called at all.
        if(getSession().isLoggedIn()) {
            UserModel   user = getSession().getUser();
            getUserData(user.getToken(), user.getType(), new UserAddressListener(listener));
        }
    }

    /**
     * Parses replies the same way as UserDataResponseListener, but for ParsedResponse callers: a
     * reply lacking "response" is dropped, and any network error becomes the server_error text.
     * SignUpResponseListener relies on this overload.
     */
    public void getUserData(@NonNull final String userToken, @NonNull final String userType,
                            ParsedResponse<UserModel> listener) {
        rest.getUserData(userToken, new CoreResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                //  get the inner response
                if ((response = response.optJSONObject("response")) == null) {
                    return;
                }

                //  update user data with session data
                try {
                    response.put("token", userToken);
                    response.put("type", userType);
                } catch (JSONException e) {
                    Log.d(UserDataResponseListener.class.getSimpleName(), String.format("Failed to update user session %s", e.getLocalizedMessage()));
                }

                UserModel user = UserModel.fromJson(response.toString());
                listener.onSuccess(user);
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError(getView().getContext().getString(R.string.server_error));
            }
        });
    }
}
