/*
 * Joins a one-shot send to an asynchronous broadcast. onClickInvia checks the input, sets
 * inAttesa, refreshes the position and starts the thread. The receiver, registered only between
 * onStart and onStop, turns the next matching broadcast into the result text and re-enables the
 * button. Position, feedback and the logged user are shared through static fields of Common, so
 * the thread gets the coordinates as they stand when it is built.
 */
package com.beltatro.university.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.synchronization.ThreadFeedbackRegistration;

/**
 * Attendance form (a Fragment despite its name), shown by ActivityStudentLogin.openLogged. The
 * lesson code and the seat are sent with ThreadFeedbackRegistration together with the matricola
 * ("Matricola" in the prefs, else the logged user), the device id "ID_unico" and the last known
 * position (its permission is asked for when the form opens); the badge server's answer
 * (Common.feedback, commit value 4) or the connection error is shown below the form.
 */
public class ActivityNewRegistrazione extends Fragment {

    private EditText editCodice;
    private EditText editPosto;
    private Button buttonInvia;
    private TextView textEsito;
    private DataBroadcastReceiver dataReceiver;
    /**
     * True between the send and its answer, so broadcasts of other downloads are ignored.
     */
    private boolean inAttesa = false;

    public ActivityNewRegistrazione() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataReceiver = new DataBroadcastReceiver();
        // Only the coarse permission is checked, but both are requested. Nothing here handles the
        // answer; the position is read at send time, and a refusal just leaves it unread.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    12346);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_registrazione, container, false);
        editCodice = v.findViewById(R.id.edit_codice_lezione);
        editPosto = v.findViewById(R.id.edit_posto);
        textEsito = v.findViewById(R.id.text_esito);
        buttonInvia = v.findViewById(R.id.button_invia);
        buttonInvia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickInvia();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so answers are handled only while the form is
        // started.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(dataReceiver);
    }

    public void onClickInvia() {
        Context context = getActivity();
        SharedPreferences prefs = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE
        );
        // A saved matricola wins; the logged user is used only when none was saved.
        String matricola = prefs.getString("Matricola", "");
        if (matricola.equals("") && Common.utenteLoggato != null && Common.utenteLoggato.getMatricola() != null) {
            matricola = Common.utenteLoggato.getMatricola();
        }
        String codice = editCodice.getText().toString().trim();

        // The matricola is checked first, so with both fields empty only its message is shown.
        if (matricola.equals("")) {
            textEsito.setText(R.string.registrazione_matricola_mancante);
        } else if (codice.equals("")) {
            textEsito.setText(R.string.registrazione_codice_mancante);
        } else {
            inAttesa = true;
            buttonInvia.setEnabled(false);
            textEsito.setText(R.string.attendere);
            // Runs before the thread is built so the freshest coordinates are sent; with nothing
            // available, the values already in Common go out.
            leggiPosizione(context);
            new ThreadFeedbackRegistration(context.getApplicationContext(), matricola, codice,
                    Common.latitudine, Common.longitudine, prefs.getString("ID_unico", ""),
                    editPosto.getText().toString().trim()).start();
        }
    }

    /**
     * Keeps the device's last known position in Common.latitudine and Common.longitudine; without
     * the permission or a position they stay as they are.
     */
    private void leggiPosizione(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers. The first one with a cached fix, in the
        // manager's order, supplies the position.
        for (String provider : manager.getProviders(true)) {
            Location posizione = manager.getLastKnownLocation(provider);
            if (posizione != null) {
                Common.latitudine = posizione.getLatitude();
                Common.longitudine = posizione.getLongitude();
                return;
            }
        }
    }

    private void mostraEsito(CharSequence messaggio) {
        inAttesa = false;
        buttonInvia.setEnabled(true);
        textEsito.setText(messaggio);
    }

    private class DataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts when no send is pending, such as those from other downloads.
            if (!inAttesa) return;
            // A failure ends the wait whatever object it came from. The default false makes a
            // broadcast without the flag count as failed.
            if (!intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false)) {
                mostraEsito(intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE"));
            } else if (intent.getIntExtra("DOWNLOADED_OBJECT", 0) == 4) {
                // optString gives empty text when the answer has no "messaggio".
                mostraEsito(Common.feedback.optString("messaggio"));
            }
        }
    }
}
