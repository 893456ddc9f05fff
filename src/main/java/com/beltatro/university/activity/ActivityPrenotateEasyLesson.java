/*
 * The home's seat-booking section for a logged-in student. It reads the student's seat-booking
 * profile and booked slots from the "prenotazioni" endpoint and shows the slots in
 * FragmentPrenotateEasyLesson. A student with no profile yet is sent to
 * ActivitySceltaCorsoEasyLesson instead. Its two buttons start the profile change
 * (ActivitySceltaInsegnamentoEasyLesson with "Modifica") and the extracurricular additions
 * (ActivitySceltaCorsoEasyLesson with "Extra").
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonSlot;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPrenotateEasyLesson extends AppCompatActivity {

    private UtenteLoggato ul;
    private ProgressDialog progressDialog;
    private Button buttonModifica;
    private Button buttonExtra;

    /**
     * The profile of the last answer: course id, curriculum id, mail, how many more
     * extracurricular courses it allows, and the codes of its courses.
     */
    private String cdl;
    private String pd;
    private String mail;
    private int extra;
    private ArrayList<String> insegnamenti = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenotate_el);

        ul = Common.utenteLoggato;
        if (ul == null) {
            ul = Store.loadUtente(this);
            // The profile screens read the user from Common only.
            Common.utenteLoggato = ul;
        }
        if (ul == null) {
            finish();
            return;
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.prenotazione_posto_el));
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonModifica = (Button) findViewById(R.id.button_modifica_profilo);
        buttonExtra = (Button) findViewById(R.id.button_aggiungi_extra);
        // Both need the profile, so they appear only once it has been read.
        buttonModifica.setVisibility(View.GONE);
        buttonExtra.setVisibility(View.GONE);
        buttonModifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModificaProfilo();
            }
        });
        buttonExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AggiungiExtracurriculari();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.attendere));

        AggiornaPrenotate();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AggiornaPrenotate();
    }

    /**
     * Reads the profile and the slots again and shows them in a new FragmentPrenotateEasyLesson.
     * Called at start, on return to this screen and by the fragment after a booking or a
     * cancellation.
     */
    public void AggiornaPrenotate() {
        progressDialog.show();

        RequestQueue queue = Volley.newRequestQueue(this);
        String url = getResources().getString(R.string.url_easy_lesson) + "prenotazioni";

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.hide();
                        if (isFinishing()) return;
                        Log.d(VolleyLog.TAG, "Volley prenotazioni: " + response.toString());
                        MostraPrenotate(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
                Log.d(VolleyLog.TAG, "Volley prenotazioni: " + error.toString());
                Toast.makeText(ActivityPrenotateEasyLesson.this, getResources().getString(R.string.erroreConnessione), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The user hash is sent under the "Authorizations" header name, as in the
                // other EasyLesson requests.
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };

        queue.add(req);
    }

    private void MostraPrenotate(JSONObject response) {
        JSONObject profilo = response.optJSONObject("profilo");
        if (profilo == null) {
            // No seat-booking profile yet: the set-up takes the place of this screen.
            startActivity(new Intent(this, ActivitySceltaCorsoEasyLesson.class));
            finish();
            return;
        }

        ArrayList<EasyLessonSlot> slot = new ArrayList<>();
        try {
            cdl = profilo.optString("corso_laurea");
            pd = profilo.optString("periodo_didattico");
            mail = profilo.optString("mail");
            extra = profilo.optInt("extra", 0);
            insegnamenti = new ArrayList<>();
            JSONArray ins = profilo.optJSONArray("insegnamenti");
            for (int i = 0; ins != null && i < ins.length(); i++)
                insegnamenti.add(ins.getString(i));

            JSONArray arr = response.optJSONArray("slot");
            for (int i = 0; arr != null && i < arr.length(); i++)
                slot.add(new EasyLessonSlot(arr.getJSONObject(i)));
        } catch (Exception e) {
            Log.d(VolleyLog.TAG, "Volley prenotazioni: " + e.toString());
            Toast.makeText(this, getResources().getString(R.string.erroreDati), Toast.LENGTH_LONG).show();
            return;
        }

        buttonModifica.setVisibility(View.VISIBLE);
        buttonExtra.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putParcelableArrayList("slot", slot);
        // false: each booked lecture is cancelled from its own row; true would move the
        // actions to one button per slot and make the rows read-only.
        args.putBoolean("a_slot", false);
        FragmentPrenotateEasyLesson fragment = new FragmentPrenotateEasyLesson();
        fragment.setArguments(args);
        // The answer can arrive after the state was saved; the list is read again on return.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_prenotate, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the profile's courses for changing, with the courses it holds already ticked.
     */
    public void ModificaProfilo() {
        Intent intent = new Intent(this, ActivitySceltaInsegnamentoEasyLesson.class);
        intent.putExtra("CorsoLaurea", cdl);
        intent.putExtra("PeriodoDidattico", pd);
        intent.putStringArrayListExtra("Insegnamenti", insegnamenti);
        intent.putExtra("Modifica", true);
        intent.putExtra("Mail", mail);
        startActivity(intent);
    }

    /**
     * Opens the course choice for extracurricular additions. ActivitySceltaInsegnamentoEasyLesson
     * compares "Extra" with the number of courses in "Insegnamenti" plus its additions, so
     * "Extra" is the total the profile may hold: its courses plus the ones it still allows.
     */
    public void AggiungiExtracurriculari() {
        Intent intent = new Intent(this, ActivitySceltaCorsoEasyLesson.class);
        intent.putExtra("Extra", insegnamenti.size() + extra);
        intent.putStringArrayListExtra("Insegnamenti", insegnamenti);
        startActivity(intent);
    }
}
