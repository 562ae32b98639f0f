/*
 * Robolectric integration tests of UserController against the HTTP server that ApiStandIn runs on
 * api_url's port, which keeps accounts, sessions and one-time codes in memory. Each test starts a
 * fresh server and then a SignActivity, whose onCreate fetches the API token, and setUp waits for
 * that token. Requests go through the real Volley queue, so every helper waits in Answers.only,
 * which idles the main looper until a callback has arrived and asserts it was exactly one. Answers
 * implements all three callback types, so one object can be passed to any controller method.
 */
package it.qualebex.qualebex.dataControllers;

import static it.qualebex.qualebex.dataControllers.UserController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;

import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.qualebex.R;
import it.qualebex.qualebex.core.controllers.UICtrl;
import it.qualebex.qualebex.dataModels.UserModel;
import it.qualebex.qualebex.ui.activities.SignActivity;
import it.qualebex.qualebex.ui.activities.SignActivity.SignUpType;
import it.qualebex.standin.ApiStandIn;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class UserControllerTest {

    /**
     * Every outcome, success or error, from any of the three listener shapes lands in got in
     * arrival order, so the tests compare values and not which method was called.
     */
    private static class Answers implements UICtrl.ParsedResponse, CoreResponseListener, RequestObserverDelegate {

        final List<Object>  got = new ArrayList<>();

        /**
         * Raw types let one method serve both generic onSuccess signatures, hence the unchecked
         * suppression on the class.
         */
        public void onSuccess(Object response) { got.add(response); }
        public void onError(String error) { got.add(error); }
        public void onError(VolleyError error) { got.add(error); }
        public void onSuccess(Context context, String response) { got.add(response); }
        public void onError(Context context, Throwable exception) { got.add(exception); }

        <R> R only() throws InterruptedException {
            // Removing the answer leaves got empty for the next call. The cast to R is unchecked,
            // so a wrong expected type fails at the caller's assignment with ClassCastException.
            waitFor(() -> !got.isEmpty());
            assertEquals(1, got.size());
            return (R) got.remove(0);
        }
    }

    // Runs the main looper until done, for 10 s at most.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Volley posts its callbacks to the main looper, which Robolectric runs only on idle();
        // the sleep gives the network threads time. 400 rounds of 25 ms make the limit, and on
        // timeout this returns quietly, so the caller's next assertion fails instead.
        for(int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private final   Answers answers = new Answers();
    private ApiStandIn  api;
    private UserController  controller;

    @Before
    public void setUp() throws Exception {
        // The server must be listening before the activity is built, since onCreate sends the
        // first request.
        api = new ApiStandIn(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
        // setup() runs onCreate, which starts the token request; the controller comes from the
        // activity's public field.
        controller = Robolectric.buildActivity(SignActivity.class).setup().get().userController;
        // Every test starts with an API token the server issued, which all its paths but user and
        // token require.
        waitFor(() -> controller.getToken() != null);
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once so the next test's server can bind it.
        api.stop();
    }

    /**
     * The answer is the UserModel on success or the error code string on failure, as the tests
     * compare them with the controller's constants.
     */
    private <R> R signUp(String firstName, String email) throws InterruptedException {
        controller.signUp(firstName, "Rossi", "1990-01-01", email, "segreta", "M", "Via Roma 1", "Lecce", "73100", "LE", null, answers);
        return answers.only();
    }

    /**
     * Answers the signed-in UserModel, which also goes into the session, or an error code or text.
     */
    private <R> R signIn(String email, String password) throws InterruptedException {
        controller.signInWithEmailAndPassword(email, password, "7.0.5", answers);
        return answers.only();
    }

    /**
     * The fixed credential "fb-credential" lets signInWithFacebook find the account later; only
     * the e-mail varies.
     */
    private <R> R signUpWithFacebook(String email) throws InterruptedException {
        controller.signupWithFacebook("fb-credential", "3337654321", "Paolo", "Neri", "1980-02-02", email, "segreta", "M", "PROMO", answers);
        return answers.only();
    }

    /**
     * Answers the raw JSON reply, whose "code" the tests read. On success the server also files a
     * six-digit code in api.inbox under value.
     */
    private JSONObject check(EndPoint endPoint, String value) throws InterruptedException {
        controller.check("", endPoint, value, "Lecce", answers);
        return answers.only();
    }

    /**
     * The text expected when a request fails at HTTP level, such as the 401 the server gives to an
     * unknown token.
     */
    private String serverError() {
        return controller.context.getString(R.string.server_error);
    }

    @Test
    public void theStartHoldsTheIssuedApiToken() {
        // apiTokens lists each token the server's token path issued, so this shows the session's
        // token came from this server.
        assertTrue(api.apiTokens.contains(controller.getToken()));
    }

    @Test
    public void signUpByEmailGivesTheFullUser() throws Exception {
        final   UserModel   user = signUp("Mario", "mario@example.it");
        assertEquals("Lecce", user.json.getString("city"));
        assertEquals("e_mail", user.getType());

        // The same e-mail again hits the duplicate check, while an empty first name fails
        // validation before any duplicate check.
        assertEquals(USER_ALREADY_REGISTERED, signUp("Mario", "mario@example.it"));
        assertEquals(INVALID_FIELDS, signUp("", "luigi@example.it"));
    }

    @Test
    public void signInByEmailPutsTheUserInTheSessionAndAnswersOnce() throws Exception {
        signUp("Mario", "mario@example.it");
        // assertSame requires the session to hold the very object given to the listener.
        assertSame(signIn("mario@example.it", "segreta"), controller.getSession().getUser());
        assertEquals("Mario", controller.getSession().getUser().json.getString("first_name"));

        assertEquals(USER_NOT_REGISTERED, signIn("mario@example.it", "sbagliata"));
        // An API token the server never issued makes it answer 401, which reaches the listener as
        // server_error.
        controller.getSession().setToken("scaduto");
        assertEquals(serverError(), signIn("mario@example.it", "segreta"));
    }

    @Test
    public void googleSignUpThenSignInPutsTheFullUserInTheSession() throws Exception {
        // A null promo code is accepted. The account keeps type oauth_google and this e-mail, so
        // an e-mail sign-up with it gets USER_ALREADY_REGISTERED_BY_OAUTH.
        controller.signupWithGoogle("g-credential", "3331234567", "Anna", "Bianchi", "1985-05-05", "anna@example.it", "segreta", "F", null, answers);
        assertEquals("oauth_google", answers.<UserModel>only().getType());
        assertEquals(USER_ALREADY_REGISTERED_BY_OAUTH, signUp("Anna", "anna@example.it"));

        // Sign-in matches on type and credential only, and "altro" matches no account.
        controller.signInWithGoogle("g-credential", answers);
        assertSame(answers.only(), controller.getSession().getUser());
        controller.signInWithGoogle("altro", answers);
        assertEquals(USER_NOT_REGISTERED, answers.only());
    }

    @Test
    public void facebookSignUpThenSignInPutsTheFullUserInTheSession() throws Exception {
        signUp("Mario", "mario@example.it");
        // An e-mail held by an e-mail account blocks the Facebook sign-up with
        // USER_ALREADY_REGISTERED, not the OAuth code.
        assertEquals(USER_ALREADY_REGISTERED, signUpWithFacebook("mario@example.it"));
        // Reading promo_code shows the answered UserModel holds the whole profile, not only the
        // token and type of the sign-up reply.
        assertEquals("PROMO", this.<UserModel>signUpWithFacebook("paolo@example.it").json.getString("promo_code"));

        controller.signInWithFacebook("fb-credential", answers);
        assertSame(answers.only(), controller.getSession().getUser());
        assertEquals("oauth_facebook", controller.getSession().getUser().getType());
        // No account here was made with "g-credential", so signing in with it fails.
        controller.signInWithFacebook("g-credential", answers);
        assertEquals(USER_NOT_REGISTERED, answers.only());
    }

    @Test
    public void signUpAndUploadMakesAnAccountThatSignsIn() throws Exception {
        final   HashMap<String, String> fields = new HashMap<>(Map.of("first_name", "Luca", "last_name", "Verdi", "email", "luca@example.it", "password", "segreta"));

        // The answer comes through the delegate as the raw body string, hence the JSONObject
        // parse.
        controller.signUpAndUpload(null, fields, answers);
        assertTrue(new JSONObject(answers.<String>only()).getBoolean("success"));
        assertEquals("Verdi", this.<UserModel>signIn("luca@example.it", "segreta").json.getString("last_name"));

        // The e-mail is now taken, and the failure still arrives as a body string carrying the
        // code.
        controller.signUpAndUpload(null, fields, answers);
        assertEquals(USER_ALREADY_REGISTERED, new JSONObject(answers.<String>only()).getString("code"));
    }

    @Test
    public void recoverPasswordTakesTheCodeThatCheckIssued() throws Exception {
        signUp("Mario", "mario@example.it");
        // A known e-mail on RECOVER puts a fresh code in api.inbox. A wrong code then fails and
        // the inbox one succeeds.
        check(EndPoint.RECOVER, "mario@example.it");
        controller.recoverPassword("mario@example.it", "sbagliato", "nuova", "nuova", answers);
        assertEquals(INVALID_FIELDS, answers.<JSONObject>only().getString("code"));

        // The code must match and the passwords agree; the server then drops the code and changes
        // the password, shown by signing in with "nuova".
        controller.recoverPassword("mario@example.it", api.inbox.get("mario@example.it"), "nuova", "nuova", answers);
        assertTrue(answers.<JSONObject>only().getBoolean("success"));
        assertEquals("Mario", this.<UserModel>signIn("mario@example.it", "nuova").json.getString("first_name"));
    }

    @Test
    public void checkAnswersByEndPoint() throws Exception {
        signUp("Mario", "mario@example.it");
        // AUTH wants an unknown value and RECOVER a known one. An empty value fails before either
        // rule, and an unused phone number succeeds.
        assertEquals(USER_ALREADY_REGISTERED, check(EndPoint.AUTH, "mario@example.it").getString("code"));
        assertEquals(USER_NOT_REGISTERED, check(EndPoint.RECOVER, "luigi@example.it").getString("code"));
        assertEquals(INVALID_FIELDS, check(EndPoint.AUTH, "").getString("code"));
        assertTrue(check(EndPoint.AUTH, "3339876543").getBoolean("success"));
    }

    @Test
    public void startTakesTheIssuedCode() throws Exception {
        // start consumes the code whether or not it matches, so a second check is needed before
        // the good attempt.
        check(EndPoint.AUTH, "3339876543");
        controller.start("sbagliato", EndPoint.AUTH, "3339876543", answers);
        assertEquals(INVALID_FIELDS, answers.<JSONObject>only().getString("code"));

        check(EndPoint.AUTH, "3339876543");
        controller.start(api.inbox.get("3339876543"), EndPoint.AUTH, "3339876543", answers);
        assertTrue(answers.<JSONObject>only().getBoolean("success"));
    }

    @Test
    public void deleteUserAnswersTheSessionUserOrTheDescription() throws Exception {
        signUp("Mario", "mario@example.it");
        final   UserModel   user = signIn("mario@example.it", "segreta");

        // No account matches these three fields, and the answer is the server's description text
        // rather than a code.
        controller.deleteUser("Luigi", "Rossi", "1990-01-01", answers);
        assertEquals("Nessun utente corrisponde ai dati inseriti", answers.only());
        controller.deleteUser("Mario", "Rossi", "1990-01-01", answers);
        // On success the answer is the same object already held as the session user.
        assertSame(user, answers.only());
    }

    @Test
    public void getUserDataAddsTheSessionOrReportsTheError() throws Exception {
        // A session token from sign-up, which the user path accepts without an API token.
        final   String  token = this.<UserModel>signUp("Mario", "mario@example.it").getToken();

        // The casts pick between the two getUserData overloads. ParsedResponse answers with the
        // given type set on the user, and CoreResponseListener keeps the session token.
        controller.getUserData(token, "msisdn", (UICtrl.ParsedResponse<UserModel>) answers);
        assertEquals("msisdn", answers.<UserModel>only().getType());
        controller.getUserData(token, "msisdn", (CoreResponseListener<UserModel>) answers);
        assertEquals(token, answers.<UserModel>only().getToken());

        // An unknown token gets a 401. The ParsedResponse overload reports the server_error text,
        // and the CoreResponseListener one passes the VolleyError itself.
        controller.getUserData("sconosciuto", "e_mail", (UICtrl.ParsedResponse<UserModel>) answers);
        assertEquals(serverError(), answers.only());
        controller.getUserData("sconosciuto", "e_mail", (CoreResponseListener<UserModel>) answers);
        assertTrue(answers.only() instanceof VolleyError);
    }

    @Test
    public void checkUserAddressRefreshesOnlyASignedInUser() throws Exception {
        final   Answers guest = new Answers();

        // Called before any sign-in, so guest must stay unanswered. It is checked only after the
        // signed-in call has been answered, which gives a wrong answer time to arrive.
        controller.checkUserAddress(guest);
        signUp("Mario", "mario@example.it");
        final   UserModel   user = signIn("mario@example.it", "segreta");

        controller.checkUserAddress(answers);
        // The refreshed user comes back with the same session token.
        assertEquals(user.getToken(), answers.<UserModel>only().getToken());
        assertTrue(guest.got.isEmpty());
    }

    @Test
    public void signUpTypesHaveTheirApiNames() {
        // These are the type names the server stores, the ones getType returns in the other tests.
        assertEquals("oauth_facebook", controller.getSignUpType(SignUpType.FACEBOOK));
        assertEquals("oauth_google", controller.getSignUpType(SignUpType.GOOGLE));
        assertEquals("e_mail", controller.getSignUpType(SignUpType.EMAIL));
        assertEquals("msisdn", controller.getSignUpType(SignUpType.MSISDN));
    }
}
