/*
 * Login screen fragment for the attendance level. On view creation it keeps a persistent random id
 * in shared preferences. Unless the user earlier ticked "remember", it shows a notice dialog: OK
 * leads to a second warning dialog, and cancel returns to FragmentImpostazioni and opens the
 * drawer. OK on the warning starts login when no "Matricola" is cached, otherwise it goes straight
 * to ActivityNewRegistrazione. Login builds an OpenID Connect authorization URL according to
 * Config.flowType and starts AuthenticatorActivity for a result; a result code of 10 moves on to
 * ActivityNewRegistrazione. Both dialogs appear only when the university's badge message is
 * non-empty.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.oidc.Config;
import com.beltatro.university.oidc.OIDCUtils;
import com.beltatro.university.oidc.authenticator.AuthenticatorActivity;

import java.util.UUID;

public class ActivityStudentLogin extends Fragment {

    private ImageButton button_help;
    private Button button_login;
    private TextView label_login;

    /**
     * A random UUID created on first use and kept under "ID_unico"; afterwards the stored value is
     * reused and written back unchanged.
     */
    private String id_unico;

    private static final String TAG = "ContentValues";
    /**
     * Lets onActivityResult recognise the reply from AuthenticatorActivity.
     */
    private static final int REQUEST_CODE_AUTHORIZATION = 111;
    /**
     * Extra key under which the authorization URL is handed to AuthenticatorActivity.
     */
    private static final String KEY_AUTH_URL = "com.example.oidcsample.KEY_AUTH_URL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.student_login,
                container, false);

        super.onCreate(savedInstanceState);

        Context context = getActivity();

        SharedPreferences prefs = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE
        );

        SharedPreferences.Editor prefsEditor = prefs.edit();

        // A fresh UUID is generated on every call but is kept only when no id is stored yet.
        id_unico = prefs.getString("ID_unico", UUID.randomUUID().toString());

        prefsEditor.putString("ID_unico", id_unico);

        prefsEditor.apply();

        // "SaltaPopup" is set only when the checkbox is ticked at OK. Once set, the first dialog
        // is skipped and the second is tried directly.
        if (!prefs.getBoolean("SaltaPopup",false)) {

            // A null or empty badge message shows no dialog at all, leaving just the help and
            // login buttons.
            if (Common.state.getUniversity().getbadge_messaggio() != null && !Common.state.getUniversity().getbadge_messaggio().equals("")) {

                View checkboxLayout = View.inflate(getActivity(), R.layout.checkbox_dialog, null);
                final CheckBox checkBox = checkboxLayout.findViewById(R.id.checkbox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Questo livello ti permette di rilevare la tua presenza ai corsi a frequenza obbligatoria.\n" +
                        "Il processo di rilevazione della presenza tramite Campus Mobile è disponibile solamente per gli studenti dei Corsi di Laurea che hanno già adottato questa soluzione.\n" +
                        "Per ottenere maggiori informazioni sulle modalità di rilevazione clicca sull'icona informativa in alto a destra.");
                // Not cancelable, so the user must press OK or "Annulla" to leave the dialog.
                builder.setCancelable(false);
                builder.setView(checkboxLayout);
                builder.setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The checkbox is read only at the moment OK is pressed.
                                if (checkBox.isChecked()) {
                                    SharedPreferences prefs = getActivity().getSharedPreferences(
                                            getActivity().getApplicationContext().getPackageName(),
                                            Context.MODE_PRIVATE
                                    );
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    prefsEditor.putBoolean("SaltaPopup", true);
                                    prefsEditor.apply();
                                }
                                openSecondMessage();
                            }
                        }
                );
                builder.setNegativeButton(
                        "Annulla",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FragmentManager fragmentManager = getFragmentManager();
                                // With a null name it clears the whole back stack before the
                                // content is replaced.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .replace(R.id.fragment_container, new FragmentImpostazioni())
                                        .commit();
                                // Requires the hosting activity to be ActivityHome; openDrawer
                                // casts to it.
                                openDrawer();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            }
        }else{
            openSecondMessage();
        }

        button_help = rootView.findViewById(R.id.button_help_icon);

        button_help.setColorFilter(rootView.getResources().getColor(R.color.main));

        // The help button becomes visible only when a help link exists; the click handler checks
        // the link again before opening it in a viewer.
        if (Common.state.getUniversity().getlink_help() != null && !Common.state.getUniversity().getlink_help().equals("")) {
            button_help.setVisibility(View.VISIBLE);
        }


        button_help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (Common.state.getUniversity().getlink_help() != null && !Common.state.getUniversity().getlink_help().equals("")) {

                    Intent intent_url = new Intent(Intent.ACTION_VIEW);

                    intent_url.setData(Uri.parse(Common.state.getUniversity().getlink_help()));

                    startActivity(intent_url);
                }
            }

        });

        button_login = rootView.findViewById(R.id.button_login);

        button_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doLogin();
            }

        });

        return rootView;
    }

    public void openSecondMessage() {
        // Shows the warning only when the badge message is non-empty; otherwise nothing follows
        // from this call.
        if (Common.state.getUniversity().getbadge_messaggio() != null && !Common.state.getUniversity().getbadge_messaggio().equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Ricordiamo che la falsa attestazione della propria presenza alle attività formative, attuata con qualunque modalità, anche avvalendosi di terzi, costituisce violazione dei doveri di condotta previsti dal Regolamento Didattico di Ateneo e configura ipotesi di responsabilità disciplinare e penale, in quanto idonea a trarre in inganno circa il rispetto dell'obbligo di frequenza.");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button

                            Log.d("AlertDialog", "Positive");
                            SharedPreferences prefs = getActivity().getSharedPreferences(
                                    getActivity().getApplicationContext().getPackageName(),
                                    Context.MODE_PRIVATE
                            );

                            // An empty "Matricola" means no student number is cached, so the login
                            // flow starts; otherwise the registered view opens directly.
                            String matricola_cache = prefs.getString("Matricola", "");

                            if (matricola_cache.equals("")) {
                                doLogin();
                            } else {
                                openLogged();
                            }
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public Bundle doLogin() {
        Intent intentLogin = new Intent(getActivity(), AuthenticatorActivity.class);
        String authorisationUrl = "";
        Bundle extras = new Bundle();

        // Each flow type gets its URL from the matching OIDCUtils builder, always with the same
        // endpoint, client id, redirect and Config.scopes.
        switch (Config.flowType) {
            case AuthorizationCode:
                authorisationUrl = OIDCUtils.codeFlowAuthenticationUrl(
                        "https://openid.example/oauth2/authorize", "YOUR_CLIENT_ID",
                        "https://developers.google.com/oauthplayground", Config.scopes);
                break;
            case Implicit:
                authorisationUrl = OIDCUtils.implicitFlowAuthenticationUrl(
                        "https://openid.example/oauth2/authorize", "YOUR_CLIENT_ID",
                        "https://developers.google.com/oauthplayground", Config.scopes);
                break;
            case Hybrid:
                authorisationUrl = OIDCUtils.hybridFlowAuthenticationUrl(
                        "https://openid.example/oauth2/authorize", "YOUR_CLIENT_ID",
                        "https://developers.google.com/oauthplayground", Config.scopes);
                break;
            default:
                // Any other flow type is logged and falls back to the authorization code flow.
                Log.d(TAG, "Requesting unsupported flowType! Using CodeFlow instead");
                authorisationUrl = OIDCUtils.codeFlowAuthenticationUrl(
                        "https://openid.example/oauth2/authorize", "YOUR_CLIENT_ID",
                        "https://developers.google.com/oauthplayground", Config.scopes);
                break;
        }
        Log.d(TAG, String.format("Created new intent with authorisation URL '%s'.", authorisationUrl));
        intentLogin.putExtra(KEY_AUTH_URL, authorisationUrl);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intentLogin, REQUEST_CODE_AUTHORIZATION);
        return extras;
    }

    public void openDrawer() {
        ((ActivityHome) getActivity()).OpenDrawer();
    }

    /**
     * Clears the back stack the same way the cancel button does, then shows
     * ActivityNewRegistrazione in the shared fragment container.
     */
    public void openLogged() {

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment frag = new ActivityNewRegistrazione();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fragment_container, frag)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_AUTHORIZATION) {
            // Only RESULT_LOGGED moves forward; any other result, cancellation included, leaves
            // the login screen in place.
            if (resultCode == AuthenticatorActivity.RESULT_LOGGED) {
                openLogged();
            }
        }
    }
}
