/*
 * Android entry screen that acts as its own VolleyUi. onCreate builds a UserController on itself
 * and starts the API token fetch at once. Success needs no action here, and an error is only
 * logged.
 */
package it.qualebex.qualebex.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import it.qualebex.network.uielements.VolleyUi;
import it.qualebex.qualebex.core.controllers.UICtrl;
import it.qualebex.qualebex.dataControllers.UserController;

/**
 * The start: it fetches the API token that the account calls need.
 */
public class SignActivity extends Activity implements VolleyUi {

    public enum SignUpType {
        FACEBOOK,
        GOOGLE,
        EMAIL,
        MSISDN
    }

    /**
     * Public so that code holding the activity can reach the controller; it is set in onCreate and
     * is null before that.
     */
    public UserController   userController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userController = new UserController(this);

        userController.getToken(new UICtrl.ParsedResponse<String>() {
            @Override
            public void onSuccess(String token) {
            }

            @Override
            public void onError(String error) {
                Log.d(SignActivity.class.getSimpleName(), error);
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }
}
