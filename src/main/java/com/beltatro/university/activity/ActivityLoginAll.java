/*
 * Checks the form locally, then makes one Volley POST and finishes the work in its callbacks. The
 * success path builds the user and ends the activity. Every failure path goes through
 * mostraErrore, which re-enables the button that login disabled. The button is therefore off while
 * a request is pending, so another tap cannot start a second login.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Student login, started for result 101 by FragmentDaLoggare. The credentials are posted as JSON
 * to url_login; on success the user becomes Common.utenteLoggato, is stored, its matricola is kept
 * under "Matricola" and the activity finishes with RESULT_OK. A refused login shows the server's
 * error and leaves the form open.
 */
public class ActivityLoginAll extends AppCompatActivity {

    private EditText editMatricola;
    private EditText editPassword;
    private Button buttonAccedi;
    private TextView textErrore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_all);
        editMatricola = findViewById(R.id.edit_matricola);
        editPassword = findViewById(R.id.edit_password);
        textErrore = findViewById(R.id.text_errore);
        buttonAccedi = findViewById(R.id.button_accedi);
        buttonAccedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    public void login() {
        // The matricola is trimmed, while the password is kept as typed, spaces included.
        String matricola = editMatricola.getText().toString().trim();
        String password = editPassword.getText().toString();
        // Empty fields stop here without any request; a matricola of only spaces counts as empty
        // after the trim.
        if (matricola.equals("") || password.equals("")) {
            mostraErrore(getString(R.string.login_campi_vuoti));
            return;
        }
        JSONObject credenziali = new JSONObject();
        try {
            credenziali.put("matricola", matricola);
            credenziali.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stays disabled until mostraErrore runs or the activity finishes.
        buttonAccedi.setEnabled(false);
        textErrore.setVisibility(View.GONE);

        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getString(R.string.url_login), credenziali,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loginRiuscito(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostraErrore(messaggioErrore(error));
            }
        });
        // A refused password must not be posted a second time by Volley's retry.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
        queue.add(request);
    }

    private void loginRiuscito(JSONObject response) {
        UtenteLoggato utente;
        try {
            // getString throws when matricola or hash is missing, which ends in the data error.
            // The other fields become empty strings when absent.
            utente = new UtenteLoggato(response.getString("matricola"), response.optString("nome"),
                    response.optString("cognome"), response.optString("codice_fiscale"),
                    response.optString("mail"), response.getString("hash"));
        } catch (JSONException e) {
            mostraErrore(getString(R.string.erroreDati));
            return;
        }
        Common.utenteLoggato = utente;
        Store.storeUtente(utente, this);
        // The same preferences file, named after the package, from which the attendance form reads
        // "Matricola".
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("Matricola", utente.getMatricola()).apply();
        // ActivityHome's handler for request 101 acts only on RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The server's "errore" text when it answered, the connection error when it did not.
     */
    private String messaggioErrore(VolleyError error) {
        // No response or no body means the server did not answer, as on a timeout, so the
        // connection message is used.
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return getString(R.string.erroreConnessione);
        }
        try {
            // The body is decoded as UTF-8 and parsed. A body that is not JSON or has no "errore"
            // falls back to the generic login failure text.
            return new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("errore");
        } catch (Exception e) {
            return getString(R.string.login_non_riuscito);
        }
    }

    private void mostraErrore(String messaggio) {
        buttonAccedi.setEnabled(true);
        textErrore.setText(messaggio);
        textErrore.setVisibility(View.VISIBLE);
    }
}
