/*
 * Login screen that sends the user name and encrypted password to a login endpoint and passes the
 * resulting Usuario to the host activity, together with the task or offer that came in the
 * arguments, if any. A nested dialog fragment sends a password-reset request for an email address.
 * Both rely on the host implementing FragmentInteraction for the loader dialog and the login
 * hand-off. Result and ResponseLogin are the shapes Gson fills from the login response.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class LoginUsuarioFragment extends Fragment {

    private static final String TAG = MainActivity.class.getName();
    private FragmentInteraction listener;
    /**
     * Set from the "task" argument; when present, siguienteAccion passes it to onLogin.
     */
    private Tarea tarea;
    private Bundle bundle;
    private Usuario usuario;
    /**
     * Set from the "deal" argument; used only when no task was given.
     */
    private Oferta oferta;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        bundle = getArguments();
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bundle was stored in onAttach, which runs before onCreateView.
        if (bundle != null && !bundle.isEmpty()) {

            if (bundle.containsKey("task")) {
                tarea = (Tarea) bundle.getSerializable("task");
            }
            if (bundle.containsKey("deal")) {
                oferta = (Oferta) bundle.getSerializable("deal");
            }
        }
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        inicializarBoton(rootView);
        return rootView;
    }

    private void inicializarBoton(View rootView) {
        final Button iniciarSesion = (Button) rootView.findViewById(R.id.btn_iniciar_sesion);
        Button recuperarContrasenna = (Button) rootView.findViewById(R.id.btn_recuperar_contrasenna);

        recuperarContrasenna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing any open dialog with the same tag keeps two reset dialogs from
                // stacking; addToBackStack lets Back undo the transaction.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogRecuperar");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // create and show the dialog.
                new DialogCrearMensajeFragment().show(ft, "dialogRecuperar");
            }
        });

        iniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are looked up at click time, so the text read is whatever was typed
                // when the button was pressed.
                final TextView user = (TextView) rootView.findViewById(R.id.txt_user_login);
                final TextView password = (TextView) rootView.findViewById(R.id.txt_password_login);

                // Both fields must be non-blank after trimming, but the untrimmed text is what
                // gets sent.
                if (!password.getText().toString().trim().equals("") &&
                        !user.getText().toString().trim().equals("")) {
                    listener.onOpenDialogLoader(getResources().getString(R.string.iniciando_sesion));
                    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.app.example/api/").build();
                    Request request = restAdapter.create(Request.class);
                    String identity = user.getText().toString();
                    // Final because the callback captures it; the same encrypted string is stored
                    // in the Usuario.
                    final String passwordEncryp = Cryptor.encryp(password.getText().toString());

                    request.login(identity, passwordEncryp, new Callback<ResponseLogin>() {
                        @Override
                        public void success(ResponseLogin responseLogin, Response response) {
                            if (!isAdded()) return;
                            listener.onCloseDialogLoader();
                            System.out.println("Response: error=" + responseLogin.error);
                            // An error of 0 means result holds the user object; any other value is
                            // treated as a message string and shown as a toast.
                            if (responseLogin.error == 0) {
                                Result result = createResult(responseLogin.result);
                                System.out.println("Success: " + result);
                                // roles is turned into text with List.toString, so roles 1 and 2
                                // become "[1, 2]".
                                siguienteAccion(new Usuario(result.usuario, result.email, result.roles.toString(), result.token, passwordEncryp));
                            } else {
                                Toast.makeText(getActivity(), (String) responseLogin.result, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            if (!isAdded()) return;
                            listener.onCloseDialogLoader();
                            System.out.println("Failure: " + retrofitError.toString());
                        }
                    });

                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.mensaje_registro),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * "result" is deserialized as an untyped Object. Converting it back to a JSON tree turns it
     * into a Result.
     */
    private static Result createResult(Object result) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(result), Result.class);
    }

    /**
     * The task takes priority over the offer when both arrived; with neither, the plain onLogin is
     * called.
     */
    private void siguienteAccion(Usuario usuario) {
        if (tarea != null) {
            listener.onLogin(usuario, tarea);
        } else if (oferta != null) {
            listener.onLogin(usuario, oferta);
        } else {
            listener.onLogin(usuario);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bundle = null;
    }

    /**
     * Form-encoded POST with fields identity and credential; the reply is read into ResponseLogin.
     */
    private interface Request {
        @FormUrlEncoded
        @POST("/usuarios/login")
        void login(@Field("identity") String identity,
                   @Field("credential") String credential,
                   Callback<ResponseLogin> cb);
    }

    /**
     * Password-reset dialog: it checks that an email was typed and sends it to the reset-password
     * endpoint.
     */
    public static class DialogCrearMensajeFragment extends DialogFragment {

        private static final String TAG = DialogCrearMensajeFragment.class.getName();
        private FragmentInteraction listener;
        private EditText email;
        /**
         * The server's result text is always shown; the dialog closes only when error is 0, so the
         * user can correct the address and send again.
         */
        private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                Toast.makeText(getActivity(), jsonElement.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_SHORT).show();
                if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                    dismiss();
                }
                Log.d(TAG, jsonElement.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.error),
                        Toast.LENGTH_SHORT).show();
            }
        };

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                listener = (FragmentInteraction) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement FragmentInteraction");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_recuperar, null);
            // The positive button gets a null listener here and a real one in onShow; a listener
            // set through the builder would close the dialog on every click, even when validation
            // fails.
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view)
                    .setPositiveButton(R.string.enviar, null)
                    .setTitle(getResources().getString(R.string.recuperar_contrasenna)).create();

            email = (EditText) view.findViewById(R.id.et_email_recuperar);

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // getButton returns a button only once the dialog is shown, which is why this
                    // runs in onShow.
                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // An empty validation message means the input passed.
                            String validacion = "";
                            if (email.getText().toString().trim().equals("")) {
                                validacion = getResources().getString(R.string.mensaje_form_email);
                            }

                            if (!validacion.equals("")) {
                                Toast.makeText(getActivity(), validacion, Toast.LENGTH_SHORT).show();
                            } else {
                                executeCall(email.getText().toString());
                            }
                        }
                    });
                }
            });

            return alertDialog;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        /**
         * Opens the loader, which mCallBack closes on success or failure.
         */
        public void executeCall(String email) {
            listener.onOpenDialogLoader();
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
            Log.d(TAG, "mensaje");
            restAdapter.create(Recuperar.class).resetPassword(email, mCallBack);

        }

        interface Recuperar {
            @GET("/usuarios/reset-password")
            void resetPassword(@Query("email") String email, Callback<JsonElement> cb);
        }

    }

    /**
     * Gson fills these fields by name from the login result; toString masks the token so printing
     * a Result does not show it.
     */
    static class Result {
        String usuario;
        String email;
        String token;
        List<Integer> roles;

        @Override
        public String toString() {
            return "Result{" +
                    "usuario='" + usuario + '\'' +
                    ", email='" + email + '\'' +
                    ", token='***'" +
                    ", roles=" + roles +
                    '}';
        }
    }

    /**
     * error is a boxed Integer unboxed by the comparison in the login callback, so a reply without
     * "error" throws NullPointerException. result is untyped: Gson gives a map for a JSON object
     * and a String for a JSON string.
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
