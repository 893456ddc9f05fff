/*
 * Lets the user pick a school, a degree type, a degree course and a curriculum from four cascading
 * spinners, then opens ActivitySceltaInsegnamentoEasyLesson with the chosen ids. onCreate wires
 * the spinners and queues a Volley GET. Its response listener parses the returned JSON array into
 * two nested maps held in fields, albero_label for labels and curriculum ids and cdl_id for course
 * values, and fills the school spinner with sorted school names. Each selection refills the next
 * spinner from albero_label through OnSelectionListener. The "avanti" menu action reads all four
 * selections back to look up the ids. The "Extra" count and the "Insegnamenti" list from the
 * launching intent are passed on unchanged.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySceltaCorsoEasyLesson extends AppCompatActivity {

    private AppCompatSpinner spinnerScuola;
    private AppCompatSpinner spinnerCorso;
    private AppCompatSpinner spinnerCurriculum;
    private AppCompatSpinner spinnerLaureaTipo;
    private AppCompatEditText textEtichetta;
    private TableRow rowLaureaTipo;

    private ArrayAdapter<String> adapterScuola;
    private ArrayAdapter<String> adapterCorso;
    private ArrayAdapter<String> adapterCurriculum;
    private ArrayAdapter<String> adapterLaureaTipo;

    private Toolbar myToolbar;

    private ProgressDialog progressDialog;

    /**
     * Starts as an empty list and is replaced only when the launching intent carries
     * "Insegnamenti"; onClickAvanti forwards it as is.
     */
    private  ArrayList<String> id_insegnamenti_extra = new ArrayList<>();
    /**
     * Read from the intent with default 0; any value above 0 blanks the toolbar title, and the
     * value is forwarded to the next activity.
     */
    private int extra = 0;

    /**
     * School label, then degree "tipo", then course label, mapped to the course "valore". Filled
     * only by the response listener.
     */
    HashMap<String, HashMap<String, HashMap<String, String>>> cdl_id;
    /**
     * School label, then degree "tipo", then course label, then curriculum label, mapped to the
     * curriculum id. A course without "pub_periodi" is stored in cdl_id but not here, so it never
     * appears in the course spinner.
     */
    HashMap<String, HashMap<String, HashMap<String, HashMap<String, String>>>> albero_label;

    private class Coppia {
        public String label;
        public String valore;

        public Coppia(String label, String valore)
        {
            this.label = label;
            this.valore = valore;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_corso_el);

        // A single listener instance serves three spinners and tells them apart by comparing the
        // parent view.
        OnSelectionListener listener = new OnSelectionListener();

        extra = getIntent().getIntExtra("Extra", 0);
        if (getIntent().hasExtra("Insegnamenti")) {
            id_insegnamenti_extra =
                    getIntent().getStringArrayListExtra("Insegnamenti");
        }

        spinnerScuola = findViewById(R.id.spinner_scuola);

        adapterScuola = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterScuola.setDropDownViewResource(R.layout.cell_spinner);

        spinnerScuola.setAdapter(adapterScuola);
        spinnerScuola.setOnItemSelectedListener(listener);

        spinnerLaureaTipo = findViewById(R.id.spinner_laureatipo);

        adapterLaureaTipo = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterLaureaTipo.setDropDownViewResource(R.layout.cell_spinner);

        spinnerLaureaTipo.setAdapter(adapterLaureaTipo);
        spinnerLaureaTipo.setOnItemSelectedListener(listener);

        spinnerCorso = findViewById(R.id.spinner_corso);

        adapterCorso= new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterCorso.setDropDownViewResource(R.layout.cell_spinner);

        spinnerCorso.setAdapter(adapterCorso);
        spinnerCorso.setOnItemSelectedListener(listener);

        spinnerCurriculum = findViewById(R.id.spinner_curriculum);

        adapterCurriculum = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterCurriculum.setDropDownViewResource(R.layout.cell_spinner);

        // No listener here: nothing depends on the curriculum choice until onClickAvanti reads it.
        spinnerCurriculum.setAdapter(adapterCurriculum);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        // Shown before the request is queued; both the success listener and the error listener
        // hide it.
        progressDialog.show();

        final RequestQueue volleyQueue = Volley.newRequestQueue(this);
        String url = getResources().getString(R.string.url_agenda) + "api_cdl_periodi_didattici.php?aa=2020";

        // Created before the request is queued, so the response listener and later selections
        // always find non-null maps.
        albero_label = new HashMap<>();
        cdl_id = new HashMap<>();

        final Response.Listener<JSONArray> responseListener =
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); ++i) {
                                JSONObject scuola =
                                        (JSONObject)response.get(i);
                                JSONArray tmp_lauree;

                                // A school without "elenco_lauree", or whose value is not an array
                                // (optJSONArray then gives null), is skipped and never added to
                                // either map.
                                if (scuola.has("elenco_lauree")) {
                                    tmp_lauree = scuola.optJSONArray("elenco_lauree");
                                } else {
                                    continue;
                                }

                                if (tmp_lauree == null) continue;

                                HashMap<String, HashMap<String, HashMap<String, String>>> alberolaurea =
                                        new HashMap<>();

                                HashMap<String, HashMap<String, String>> id_laurea =
                                        new HashMap<>();

                                for (int j = 0; j < tmp_lauree.length(); ++j) {
                                    JSONObject laurea =
                                            (JSONObject) tmp_lauree.get(j);
                                    JSONArray tmp_cdl;

                                    // A degree entry without "elenco_cdl" is skipped, so its
                                    // "tipo" never enters either map for that school.
                                    if (laurea.has("elenco_cdl")) {
                                        tmp_cdl = laurea.optJSONArray("elenco_cdl");
                                    } else {
                                        continue;
                                    }

                                    HashMap<String, HashMap<String, String>> albero =
                                            new HashMap<>();

                                    HashMap<String, String> id_cdl =
                                            new HashMap<>();

                                    for (int z = 0; z < tmp_cdl.length(); ++z) {
                                        JSONObject cdl =
                                                (JSONObject)tmp_cdl.get(z);
                                        // Keyed by label, so a repeated course label within one
                                        // degree type keeps only the last "valore".
                                        id_cdl.put(
                                                cdl.getString("label"),
                                                cdl.getString("valore"));

                                        // Worked example: a course
                                        // {"label":"X","valore":"7","pub_periodi":[{"label":"A","id":"12"}]}
                                        // under tipo "T" of school "S" yields cdl_id S→T→X = "7"
                                        // and albero_label S→T→X→A = "12".
                                        if (cdl.has("pub_periodi")) {
                                            HashMap<String, String> curriculum = new HashMap<>();

                                            JSONArray tmp_curricula = cdl.optJSONArray("pub_periodi");

                                            for (int k = 0; k < tmp_curricula.length(); ++k) {
                                                JSONObject curr =
                                                        (JSONObject)tmp_curricula.get(k);
                                                curriculum.put(
                                                        curr.getString("label"),
                                                        curr.getString("id"));
                                            }
                                            albero.put(cdl.getString("label"),
                                                    curriculum
                                            );
                                        }
                                    }
                                    // Keyed by "tipo", so two degree entries with the same tipo
                                    // leave only the later one.
                                    alberolaurea.put(laurea.getString("tipo"), albero);
                                    id_laurea.put(laurea.getString("tipo"), id_cdl);
                                }

                                // A school is stored only after all its degrees are parsed. A JSON
                                // exception partway through jumps to the catch, which drops that
                                // school and every later one but keeps the earlier ones.
                                albero_label.put(
                                        scuola.getString("label"),
                                        alberolaurea
                                );
                                cdl_id.put(
                                        scuola.getString("label"),
                                        id_laurea
                                );
                            }
                        } catch (Exception e) {
                            // After a parsing failure the code still falls through and fills the
                            // school spinner with the schools parsed before the failure.
                            progressDialog.dismiss();
                        }

                        // School names are sorted in natural String order, which is
                        // case-sensitive. Filling the adapter lets the spinner select the first
                        // school, and that selection starts the cascade in OnSelectionListener.
                        List<String> items =
                                new ArrayList<>(albero_label.keySet());
                        Collections.sort(items);

                        for (String scuola : items) {
                                adapterScuola.add(scuola);
                        }

                        progressDialog.dismiss();
                        // The one request is answered, so the queue's threads can end.
                        volleyQueue.stop();
                    }
                };

        final Response.ErrorListener errorListener =
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error only the dialog is hidden, so the school spinner
                        // stays empty.
                        progressDialog.dismiss();
                        volleyQueue.stop();
                    }
                };

        // GET with no request body. Volley delivers the JSONArray or the error to the listeners
        // above on the main thread.
        volleyQueue.add(new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                responseListener, // the response listener
                errorListener
        ));

        myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("Configurazione profilo");
        if (extra > 0){
            myToolbar.setTitle("");
        }

        setSupportActionBar(myToolbar);

        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setHomeActionContentDescription("Back");

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(
                    getResources().getColor(R.color.main_darker)
            );
        }

        // The back arrow closes this activity without passing anything on.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    // classe listener:
    //  gestisce le interazioni con gli spinner
    private class OnSelectionListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position,
                long id) {
            // A school spinner never equals the other two, so at most one branch runs even though
            // this check is a separate if.
            if (parent.equals(spinnerScuola)) {
                String text =
                        parent.getSelectedItem().toString();
                doSelectScuola(text);

            }


            if (parent.equals(spinnerLaureaTipo)) {
                String text = parent.getSelectedItem().toString();
                doSelectLaureaTipo(text);
            } else if (parent.equals(spinnerCorso)) {
                String text = parent.getSelectedItem().toString();
                doSelectCorso(text);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }

        /**
         * The text argument is ignored; the school is read from the spinner. The degree-type
         * spinner is refilled with the sorted tipo keys, the first one is selected, and
         * doSelectLaureaTipo is called directly so the course and curriculum spinners refresh at
         * once. The selected school must exist in albero_label.
         */
        private void doSelectScuola(String text) {
            String scuola = spinnerScuola.getSelectedItem().toString();

            adapterLaureaTipo.clear();

            HashMap<String, HashMap<String, HashMap<String, String>>> laurea =
                    albero_label.get(scuola);
            int count = 0;
            List<String> items =
                    new ArrayList<>(laurea.keySet());
            Collections.sort(items);
            for (String tipo : items) {
                    adapterLaureaTipo.add(tipo);
                    count++;
            }

            // If the school has no degree types, the course and curriculum spinners keep their
            // earlier contents.
            if (count > 0) {
                spinnerLaureaTipo.setSelection(0, true);
                doSelectLaureaTipo("");
            }
        }

        /**
         * Looks up the course map for the current school and tipo, refills the course spinner in
         * sorted order, selects the first course and refreshes its curricula. For example, courses
         * {"B","A"} show as A, B, and the curricula of A are loaded.
         */
        private void doSelectLaureaTipo(String text) {
            String scuola = spinnerScuola.getSelectedItem().toString();
            String tipo = spinnerLaureaTipo.getSelectedItem().toString();

            HashMap<String, HashMap<String, HashMap<String, String>>> laurea =
                    albero_label.get(scuola);

            HashMap<String, HashMap<String, String>> elenco_cdl =
                    laurea.get(tipo);

            List<String> items =
                    new ArrayList<>(elenco_cdl.keySet());
            Collections.sort(items);

            adapterCorso.clear();

            for (String s : items) {
                    adapterCorso.add(s);
            }

            adapterCorso.notifyDataSetChanged();

            // The direct call that follows keeps the curricula in step even when position 0 was
            // already selected, since the spinner does not report a selection that did not change.
            // A tipo without courses leaves no curricula to choose.
            if (items.isEmpty()) {
                adapterCurriculum.clear();
            } else {
                spinnerCorso.setSelection(0, true);
                doSelectCorso("");
            }
        }

        /**
         * Last level of the cascade: the curriculum spinner is refilled with the sorted curriculum
         * labels of the chosen course. Their ids are looked up only in onClickAvanti.
         */
        private void doSelectCorso(String text) {
            String scuola = spinnerScuola.getSelectedItem().toString();
            String tipo = spinnerLaureaTipo.getSelectedItem().toString();
            String cdl = spinnerCorso.getSelectedItem().toString();

            HashMap<String, HashMap<String, HashMap<String, String>>> laurea =
                    albero_label.get(scuola);

            HashMap<String, HashMap<String, String>> elenco_cdl =
                    laurea.get(tipo);

            HashMap<String, String> curricula =
                    elenco_cdl.get(cdl);

            List<String> items =
                    new ArrayList<>(curricula.keySet());
            Collections.sort(items);

            adapterCurriculum.clear();

            for (String s : items) {
                    adapterCurriculum.add(s);
            }

            adapterCurriculum.notifyDataSetChanged();

            spinnerCurriculum.setSelection(0, true);
        }
    }

    //  onClickAvanti:
    //      passa le informazioni selezionate
    //      all'activity successiva e la avvia
    public void onClickAvanti() {
        Intent intent = new Intent(this, ActivitySceltaInsegnamentoEasyLesson.class);

        try {
            String scuola =
                    spinnerScuola.getSelectedItem().toString();
            String tipo =
                    spinnerLaureaTipo.getSelectedItem().toString();
            String cdl =
                    spinnerCorso.getSelectedItem().toString();
            String curriculum =
                    spinnerCurriculum.getSelectedItem().toString();

            // Follows the same four labels down albero_label. The course value needs only three
            // levels in cdl_id. A missing selection or key throws inside the try, and then no
            // activity is started and the data error is shown.
            String id_curriculum =
                    albero_label
                            .get(scuola)
                            .get(tipo)
                            .get(cdl)
                            .get(curriculum);

            String id_cdl =
                    cdl_id
                            .get(scuola)
                            .get(tipo)
                            .get(cdl);

            // The receiving activity gets the curriculum id as "PeriodoDidattico" and the course
            // "valore" as "CorsoLaurea", together with the unchanged "Extra" and "Insegnamenti".
            intent.putExtra("PeriodoDidattico", id_curriculum);
            intent.putExtra("CorsoLaurea",      id_cdl);
            intent.putExtra("Extra", extra);
            intent.putStringArrayListExtra("Insegnamenti", id_insegnamenti_extra);
            this.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.erroreDati), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public with a View parameter, the signature Android requires for click handlers named in a
     * layout.
     */
    public void onClickBack(View view) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_curriculum supplies the action_avanti item handled below.
        getMenuInflater().inflate(R.menu.menu_curriculum, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_avanti is handled here; every item still reaches the superclass.
        if (item.getItemId() == R.id.action_avanti) {
            onClickAvanti();
        }


        return super.onOptionsItemSelected(item);
    }
}
