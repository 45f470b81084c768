/*
 * Offers sign-up by form or by Facebook, plus login, for a pending task, offer or role passed in
 * the arguments, and hands each outcome to the host activity through FragmentInteraction. onAttach
 * captures the arguments and the host, and onCreateView unpacks them, wires the buttons and
 * configures SimpleFacebook. A Facebook login goes through onLoginListener, which asks for the
 * profile. profileRequestListener then builds a Usuario from that profile and chooses the
 * registration callback. The fields tarea, oferta and rol are shared by all of these and decide
 * both which buttons show and which callback fires.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class AltaServicioFragment extends Fragment {

    private final static String TAG = AltaServicioFragment.class.getName();
    /**
     * 0 means no role was given. Any non-zero value hides the login button and lets manual sign-up
     * fall back to a role-based callback.
     */
    private int rol = 0;
    private Oferta oferta;
    private Tarea tarea;
    private Bundle bundle;
    private FragmentInteraction listener;
    /**
     * Assigned in onCreateView after the buttons are wired. The Facebook button reads it only when
     * clicked, so it is set by then.
     */
    public SimpleFacebook mSimpleFacebook;

    @Override
    public void onAttach(Activity activity) {
        // After the superclass call the arguments are kept in bundle for onCreateView to unpack.
        // onDetach clears them, so each new attach reads them afresh.
        super.onAttach(activity);
        //Obtenemos los argumentos
        bundle = getArguments();

        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException castException) {
            /** The hosting activity does not implement the required interface */
            throw new ClassCastException(activity.toString() +
                    " must implement FragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        //Evaluamos el contenido de los argumentos
        if (bundle != null && !bundle.isEmpty()) {
            // The keys are optional and independent, so a bundle may carry task, deal and rol
            // together. Each key that is present overwrites that field's default.
            if (bundle.containsKey("task")) {
                tarea = (Tarea) bundle.getSerializable("task");
            }
            if (bundle.containsKey("deal")) {
                oferta = (Oferta) bundle.getSerializable("deal");
            }
            if (bundle.containsKey("rol")) {
                rol = bundle.getInt("rol");
            }
        }

        View view = inflater.inflate(R.layout.fragment_alta_servicio, container, false);

        inicializarBotones(view);

        // The configuration is applied before the instance is fetched on the next line.
        setupSimpleFacebook();
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Método que configura los datos necesarios para pedir autenticación Facebook
    public void setupSimpleFacebook() {
        // Configuración de permisos de lectura y escritura con Facebook
        Permission[] permissions = new Permission[]{
                Permission.PUBLISH_ACTION,Permission.EMAIL,
        };

        // Inicialización del objeto SimpleFacebook con la configuración de Permisos
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId("YOUR_FACEBOOK_APP_ID")
                .setNamespace("tut_hostienda")
                .setPermissions(permissions)
                .build();

        /** Aplicar la configuración generada arriba a SimpleFacebook */
        SimpleFacebook.setConfiguration(configuration);
    }

    /*
     * Inicializar los botones con el listener respectivo
     */
    private void inicializarBotones(View rootView) {
        Button regManual = (Button) rootView.findViewById(R.id.btn_registro_manual);
        Button regFacebook = (Button) rootView.findViewById(R.id.btn_registro_facebook);
        Button button_login = (Button) rootView.findViewById(R.id.btn_login);

        // Con rol no se ofrece iniciar sesión
        if (rol != 0) {
            button_login.setVisibility(View.GONE);
        } else {
            // Without a role, login passes tarea when present and otherwise oferta, whatever it
            // holds, so a pending task wins over a pending offer.
            button_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tarea != null)
                        listener.onLoginUsuario(tarea);
                    else
                        listener.onLoginUsuario(oferta);
                }
            });
        }

        regFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Facebook flow. On success it continues in onLoginListener.onLogin,
                // which requests the profile.
                mSimpleFacebook.login(onLoginListener);
            }
        });

        regManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Precedence is tarea, then oferta, then rol. Example: with no task or offer and
                // rol equal to MainActivity.ROL_REALIZADOR the click calls onRegistroRealizador(),
                // and any other non-zero rol calls onRegistroUsuario(). With rol 0 and neither
                // object, the click does nothing.
                if (tarea != null)
                    listener.onRegistroUsuario(tarea);
                else if (oferta != null)
                    listener.onRegistroRealizador(oferta);
                //con rol
                else if (rol != 0) {

                    if(rol == MainActivity.ROL_REALIZADOR){
                        Log.d(TAG,"if");
                        listener.onRegistroRealizador();
                    } else {
                        Log.d(TAG,"else");
                        listener.onRegistroUsuario();
                    }
                }
            }
        });
    }

    // Listeners para iniciar sesión y obtener los datos para un usuario nuevo y no genérico

    OnLoginListener onLoginListener = new OnLoginListener() {
        @Override
        public void onLogin() {
            Log.d(TAG, "onLogin");
            // The profile arrives in profileRequestListener, which does the registration hand-off.
            mSimpleFacebook.getProfile(profileRequestListener);
        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {
            Log.d(TAG, "onNotAcceptingPermissions");
        }

        @Override
        public void onThinking() {
            // Estamos validando el proceso
            Log.d(TAG, "onThinking");
        }

        @Override
        public void onException(Throwable throwable) {
            // String.valueOf turns a null message into the text null before it is logged.
            Log.d(TAG, String.valueOf(throwable.getMessage()));
            /** Loguear la excepción */
            Log.d(TAG, "onException");
        }

        @Override
        public void onFail(String reason) {
            /** Loguear el estado del procedimiento */
            Log.d(TAG, "onFail");
        }
    };

    OnProfileListener profileRequestListener = new OnProfileListener() {
        @Override
        public void onComplete(Profile profile) {
            // The profile may arrive after the fragment has left its activity. Returning here
            // avoids calling a listener that onDetach has cleared.
            if (!isAdded()) return;
            Log.d(TAG, "onComplete");
            Usuario usuario = new Usuario();
            // Email, first name and last name are copied for every path.
            usuario.setEmail(profile.getEmail());
            usuario.setNombre(profile.getFirstName());
            usuario.setApellidos(profile.getLastName());
            Log.d(TAG, String.valueOf(profile.getWebsite()));
            // Precedence here is oferta, then tarea, then rol, which reverses the manual button's
            // order for the two objects. Only the offer path also copies the profile website onto
            // the performer data.
            if (oferta != null) {
                usuario.getDatos_realizador().setWeb(profile.getWebsite());
                listener.onRegistroRealizador(oferta,usuario);
            }else if (tarea != null){
                listener.onRegistroUsuario(tarea,usuario);
            }else if(rol != 0){

                if(rol == MainActivity.ROL_REALIZADOR){
                    listener.onRegistroRealizador(usuario);
                }else {
                    listener.onRegistroUsuario(usuario);
                }
            }
        }

        @Override
        public void onThinking() {
            // Estamos validando
            Log.d(TAG, "onThinking");
        }

        @Override
        public void onException(Throwable throwable) {
            /** Loguear la excepción */
            Log.d(TAG, String.valueOf(throwable.getMessage()));
            Log.d(TAG, "onException");
        }

        @Override
        public void onFail(String reason) {
            // Loguear la información del procedimiento
            Log.d(TAG, "onFail");
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing these means any click arriving after detach would find a null listener. The
        // profile callback does nothing once the fragment is detached.
        listener = null;
        bundle = null;
    }

    /**
     * Reassigns only its own session parameter and logs, so it changes no field of the fragment.
     */
    private Session.StatusCallback callback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    session = Session.getActiveSession();
                    Log.i(TAG, "Antes if call");
                }
            };
}
