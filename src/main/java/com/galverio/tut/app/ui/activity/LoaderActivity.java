/*
 * Gates entry to the app on a re-check of the stored session. onCreate hides the action bar, keeps
 * the launch extras and starts checkLogin at attempt 0. If the session is marked authenticated,
 * checkLogin posts the stored email and password to the login endpoint; otherwise it opens the
 * main screen at once. A reply with a nonzero error only clears the authenticated flag, so the
 * main screen opens in both cases. Network failures retry before the activity gives up.
 */
package com.galverio.tut.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.utils.helpers.Sesion;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class LoaderActivity extends ActionBarActivity {
    /**
     * Extras of the launching intent, null when it had none; openApp forwards them to
     * MainActivity.
     */
    Bundle bundlePush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ocultamos el action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_loader);
        bundlePush = getIntent().getExtras();
        checkLogin(0);
    }

    private void checkLogin(final int cont) {
        final Sesion sesion = Sesion.newInstance(getBaseContext());
        if (sesion.isAutenticado()) {

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
            Request request = restAdapter.create(Request.class);
            request.login(sesion.getEmail(), sesion.getPasswordPreferences(), new Callback<ResponseLogin>() {
                @Override
                public void success(ResponseLogin responseLogin, Response response) {
                    if (responseLogin.error != 0) {
                        sesion.setAutenticado(false);
                    }
                    openApp();
                }

                @Override
                public void failure(RetrofitError error) {
                    // cont counts earlier failed attempts, so requests go out at 0, 1, 2 and 3.
                    // The fourth failure shows the message and closes the activity.
                    if (cont == 3) {
                        Toast.makeText(getBaseContext(), "Para usar Tengo un Trabajo es necesario estar conectado a internet..", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        checkLogin(cont + 1);
                    }
                }
            });
        } else {
            openApp();
        }
    }

    private void openApp() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Copies the saved extras only when present, then finishes so this screen leaves the back
        // stack.
        if (bundlePush != null) {
            intent.putExtras(bundlePush);
        }
        startActivity(intent);
        finish();
    }

    private interface Request {

        @POST("/usuarios/login")
        @FormUrlEncoded
        void login(@Field("identity") String identity, @Field("credential") String credential, Callback<ResponseLogin> responseCallback);
    }

    /**
     * Login reply; only error is read, and any value other than 0 marks the session
     * unauthenticated.
     */
    static class ResponseLogin {

        private Integer error;
        private Object result;

        @Override
        public String toString() {
            return "ResponseLogin{" +
                    "error=" + error +
                    ", result=" + result +
                    '}';
        }
    }
}
