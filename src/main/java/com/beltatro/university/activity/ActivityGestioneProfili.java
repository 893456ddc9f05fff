/*
 * Shows the saved timetable profiles held in Common.state as cards and lets the user delete,
 * rename or edit each one, or add a new lessons or exams profile through ActivityAddProfile.
 * Deleting and renaming change the in-memory list on the UI thread, then save it with
 * Store.storeOrari on a background thread and rebuild the list back on the UI thread.
 * Auto-creation runs as a chain: autoCreateProfile posts the course codes still to pass, and
 * createPeriodiDidattici turns the reply into pending profiles and downloads one calendar per
 * period. DownloadPeriodoDidattico counts finished downloads, and the last one calls CreaProfili,
 * which fills, adds and stores the profiles and then restarts the screen. Many steps talk to other
 * screens through static fields of Common, so those fields must be set before the next activity
 * starts.
 */
package com.beltatro.university.activity;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.ElementoLibretto;
import com.beltatro.university.model.FiltroOrario;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.PeriodoDidatticoPerProfilo;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadUploadProfile;
import com.beltatro.university.synchronization.XmlManagerTimeTable;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the views, the activity keeps the auto-creation state in fields (queue, pending
 * profiles, course map and counters), because the Volley callbacks and the worker thread read them
 * after the calling method has returned.
 */
public class ActivityGestioneProfili extends AppCompatActivity{
    /**
     * Created once in onCreate; it is registered in onStart and unregistered in onStop, so it
     * receives broadcasts only while the screen is visible.
     */
    private DataBroadcastReceiver dataReceiver;
    private RecyclerView myRecyclerView;
    /**
     * Holds the dialog from the latest showProgressDialog(true) call, which is the one that
     * showProgressDialog(false) dismisses.
     */
    private ProgressDialog progressDialog;
    private Toolbar myToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This layout must hold the recycler, the toolbar, the floating menu and the empty-list
        // text that the lookups below use.
        setContentView(R.layout.fragment_impostazioni);
        myRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.impostazioni);

        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");
        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the
        // theme's status bar colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only built here; it starts receiving in onStart.
        dataReceiver = new DataBroadcastReceiver();

        final FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.fab);

        final FloatingActionButton lez = (FloatingActionButton) menu.findViewById(R.id.menu_lezioni);
        final FloatingActionButton esami = (FloatingActionButton) menu.findViewById(R.id.menu_esami);

        // The exams entry is hidden when the university offers no exam calendars, which leaves
        // lessons as the only choice.
        if(!Common.hasExam) {
            esami.setVisibility(View.GONE);
        }

        lez.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a hidden button is ignored.
                if(lez.isHidden()) {
                    return;
                }
                // Common.course true means a lessons profile and false an exams one, the same as
                // the two entries of DialogContact. The flag is static, so it has to be set before
                // ActivityAddProfile starts.
                Common.course = true;
                startActivity(new Intent(ActivityGestioneProfili.this.getApplicationContext(), ActivityAddProfile.class));
            }
        });

        esami.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lez.isHidden()) {
                    return;
                }
                Common.course = false;
                startActivity(new Intent(ActivityGestioneProfili.this.getApplicationContext(), ActivityAddProfile.class));
            }
        });

        // The empty-list text is hidden only when at least one saved profile exists. This check
        // runs once, at creation.
        if(Common.state.getOrariSalvati().size() > 0) {
            findViewById(R.id.no_proflili_text).setVisibility(View.GONE);
        }

        refreshListAdapter();
    }

    /**
     * Asks for confirmation, then removes the profile from the shared list at once on the UI
     * thread. A worker thread uploads (if enabled) and stores the shorter list, and the UI thread
     * redraws it afterwards.
     */
    private void tryDelete(final Orario orario) {
        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.alert_title));
        alertDialogBuilder.setMessage(R.string.alert_message_remove);
        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // List.remove(Object) finds the profile through equals, so the same Orario
                        // instance that the adapter bound is removed.
                        Common.state.getOrariSalvati().remove(orario);
                        showProgressDialog(true);
                        new Thread(){
                            @Override
                            public void run() {
                                // The profile list is posted to the server only when the
                                // university has push enabled, and this happens before the local
                                // save.
                                if(Common.state.getUniversity().isPushEnabled()) {
                                    ThreadUploadProfile.postProfile(getApplicationContext());
                                }
                                Store.storeOrari(Common.state.getOrariSalvati(), getApplicationContext());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshListAdapter();
                                        showProgressDialog(false);
                                        // Deleting the last profile (size 1 down to 0) leaves
                                        // nothing to show, so the home screen is opened with the
                                        // agenda requested.
                                        if(Common.state.getOrariSalvati().size() == 0) {
                                            Intent intent = new Intent(ActivityGestioneProfili.this, ActivityHome.class);
                                            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities
                                            // above an existing ActivityHome instead of stacking a
                                            // new copy on top of them.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("OpenAgenda", true);
                                            startActivity(intent);
                                        }
                                    }
                                });

                            }
                        }.start();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.annulla,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /************************************************************************* **
     ** Android LifeCycle
     **/
    @Override
    public void onStart() {
        super.onStart();
        // The action string must match the one used by the sender of the download broadcasts.
        // Broadcasts sent while the screen is stopped are not received.
        registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));

    }
    @Override
    public void onStop() {
        super.onStop();
        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(dataReceiver);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The request queue's threads end with the screen.
        if (queue != null) queue.stop();
    }
    /************************************************************************/



    public void onClickAdd(View v) {
        // settingsModify false marks that a new profile is being added, where modifica sets it
        // true for editing. course starts as lessons.
        Common.settingsModify = false;
        Common.course = true;
        // When exams exist the user picks the type in DialogContact. Otherwise it goes straight to
        // ActivityAddProfile with course still true.
        if(Common.hasExam) {
            DialogContact contact = new DialogContact(this);
            contact.createDialog().show();
        }
        else {
            Intent intent = new Intent(this, ActivityAddProfile.class);
            startActivity(intent);
        }
    }

    /**
     * Each call builds a new layout manager and a new adapter over the same list object that
     * Common.state returns, so later changes to that list show up at the next rebind.
     */
    private void refreshListAdapter() {
        ArrayList<Orario> orari = Common.state.getOrariSalvati();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        myRecyclerView.setLayoutManager(mLayoutManager);
        MyAdapterProfili mAdapter = new MyAdapterProfili(orari);
        myRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Called when the receiver gets the DOWNLOAD_ALL broadcast.
     */
    private void downloadFinished() {
        showProgressDialog(false);
        refreshListAdapter();
    }

    public void showProgressDialog(boolean show) {

        // The dialog cannot be cancelled, so it stays up until the background work calls
        // showProgressDialog(false). Hiding does nothing if no dialog was ever shown.
        if(show) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
            progressDialog.setCancelable(false);
        } else {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Reads the result of a background download. A failure shows the error text carried in the
     * intent. Only the DOWNLOAD_ALL object type closes the dialog and redraws the list, whether or
     * not the download succeeded.
     */
    private class DataBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean downloaded_ok = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            if(!downloaded_ok){
                CharSequence message = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

            // A missing extra reads as 0.
            int recycler_to_update = intent.getIntExtra("DOWNLOADED_OBJECT",0);
            if (recycler_to_update == Common.DOWNLOAD_ALL){

                downloadFinished();
            }
        }
    }

    /**
     * Binds each saved Orario to a card_profili card with its label, faculty course, period and
     * type, plus delete, rename and edit buttons.
     */
    public class MyAdapterProfili extends RecyclerView.Adapter<MyAdapterProfili.ViewHolder> {
        private List<Orario> mDataset;


        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public TextView nome;
            public TextView periodo;
            public TextView struttura;
            public TextView tipo;
            public GridLayout extra;
            public Button elimina;
            public Button modifica;
            public Button rinomina;
            public CardView cardView;

            public int minHeight;

            /**
             * Animates the card's layout height from its current measured height down to
             * minHeight, writing the layout params again on each frame.
             */
            public void collapseView() {
                ValueAnimator anim = ValueAnimator.ofInt(cardView.getMeasuredHeightAndState(), minHeight);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                        layoutParams.height = val;
                        cardView.setLayoutParams(layoutParams);
                    }
                });
                anim.start();

            }

            /**
             * Same per-frame height animation as collapseView, but towards the given height.
             */
            public void expandView(final int toHeight) {
                ValueAnimator anim = ValueAnimator.ofInt(cardView.getMeasuredHeightAndState(), toHeight);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                        layoutParams.height = val;
                        cardView.setLayoutParams(layoutParams);
                    }
                });
                anim.start();
            }

            public ViewHolder(View v) {
                super( v);

                nome = (TextView) v.findViewById(R.id.titolo_text);
                periodo = (TextView) v.findViewById(R.id.periodo);
                struttura = (TextView) v.findViewById(R.id.struttura);

                tipo = (TextView) v.findViewById(R.id.tipo_profilo);

                elimina = (Button) v.findViewById(R.id.elimina);
                modifica = (Button) v.findViewById(R.id.modifica);
                rinomina = (Button) v.findViewById(R.id.rinomina);
                cardView = (CardView) v.findViewById(R.id.card_view);
                extra = (GridLayout) v.findViewById(R.id.extra_layout);

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });



            }

            @Override
            public void onClick(View v) {

            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public MyAdapterProfili(List<Orario> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapterProfili.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_profili, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The listeners below capture this Orario object rather than the position, so they
            // still act on the right profile if the list shifts before a tap.
            final Orario orario = mDataset.get(position);
            PeriodoDidattico periodo = orario.getPeriodoDidattico();

            // A period that the university no longer accepts is shown as an invalid calendar in
            // the main colour. modifica refuses to edit such profiles.
            if(Common.state.getUniversity().isValidDidacticPeriod(periodo)) {
                holder.periodo.setText(periodo.getAnnoAccademico() + " " + periodo.getName());
                holder.periodo.setTextColor(getResources().getColor(R.color.dark_gray));
            }
            else {
                holder.periodo.setText(R.string.invalid_calendar);
                holder.periodo.setTextColor(getResources().getColor(R.color.main));
            }

            holder.struttura.setText(orario.getCorsoLaurea());
            // The type label comes from the period's exam flag, not from Common.course.
            if(periodo.isExamPeriod()) {
                holder.tipo.setText(getResources().getString(R.string.esami));
            }
            else {
                holder.tipo.setText(getResources().getString(R.string.lezioni));
            }

            holder.nome.setText(orario.getEtichetta());
            // Holders are recycled, so all three listeners are reset on every bind to point at the
            // profile now shown.
            holder.elimina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tryDelete(orario);
                }
            });
            holder.rinomina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rename(orario);
                }
            });
            holder.modifica.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modifica(orario);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    /**
     * Shows a form prefilled with the current label and the cursor at its end. On OK it stores the
     * new label and saves the list on a worker thread. It also resets the pending auto-create
     * list.
     */
    private void rename(final Orario orario) {

        orari_da_aggiungere = new ArrayList<>();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();

        alertDialogBuilder.setTitle(getResources().getString(R.string.scegli_etichetta));

        View view = li.inflate(R.layout.dialog_form, null);
        alertDialogBuilder.setView(view);

        final EditText editText = (EditText) view.findViewById(R.id.etichetta);
        editText.setText(orario.getEtichetta());
        editText.setSelection(editText.getText().toString().length());
        editText.requestFocus();

        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ArrayList<Orario> orari_salvati = Common.state.getOrariSalvati();
                        // The profile must still be in the saved list. Otherwise indexOf returns
                        // -1 and get throws IndexOutOfBoundsException.
                        orari_salvati.get(Common.state.getOrariSalvati().indexOf(orario)).setEtichetta(editText.getText().toString());
                        // The same list object is set back into the state.
                        Common.state.setOrariSalvati(orari_salvati);

                        showProgressDialog(true);
                        new Thread(){
                            @Override
                            public void run() {
                                // The save runs off the UI thread while the progress dialog is up.
                                // The redraw and dismissal happen back on the UI thread.
                                Store.storeOrari(Common.state.getOrariSalvati(), getApplicationContext());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshListAdapter();
                                        showProgressDialog(false);
                                    }
                                });

                            }
                        }.start();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.annulla,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Editing goes through static fields: settingsModify true and currentOrario tell
     * ActivityMaterie which profile to change. Profiles with an invalid period are ignored without
     * any message.
     */
    private void modifica(Orario current_orario) {

        if(!Common.state.getUniversity().isValidDidacticPeriod(current_orario.getPeriodoDidattico())) {
            return;
        }

        Common.settingsModify = true;
        Common.currentOrario = current_orario;
        Intent intent = new Intent(this, ActivityMaterie.class);
        startActivity(intent);
    }

    /**
     * Sends the combined codes of the booklet courses still to pass to the agenda server, which
     * answers with the profiles to create. For example, with one passed element, one element
     * without a code and one pending element with a code, the body is a one-item JSON array.
     * Nothing happens when Common.libretto is null.
     */
    public void autoCreateProfile() throws JSONException {

        if(Common.libretto == null) {
            return;
        }



        showProgressDialog(true);

        JsonArray jsonArray = new JsonArray();
        final List<String> codici_combinati = new ArrayList<>();
        for(ElementoLibretto e : Common.elementi_libretto) {
            // The non-short-circuit OR evaluates both tests. Either one makes the element skipped.
            if(e.isSuperato() | e.getCodiceCombinato() == null) {
                continue;
            }
            codici_combinati.add(e.getCodiceCombinato());
            jsonArray.add(new JsonPrimitive(e.getCodiceCombinato()));
        }

        final String requestBody = jsonArray.toString();

        // Created lazily and kept in a field. DownloadPeriodoDidattico reuses it and onDestroy
        // stops it.
        if (queue == null) queue = Volley.newRequestQueue(this);
        // The URL is the url_agenda resource followed by the script name. The JSON argument is
        // null because the body comes from the getBody override below.
        JsonArrayRequest r = new JsonArrayRequest(Request.Method.POST,
                getString(R.string.url_agenda) + "crea_profili.php",
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("VOLLEY","Can read");
                        try {
                            // The cast holds because codici_combinati was created as an ArrayList.
                            // Any JSON or date error closes the dialog and adds nothing.
                            createPeriodiDidattici(response,(ArrayList<String>) codici_combinati);
                        } catch (JSONException e) {
                            showProgressDialog(false);
                            Log.v("JSON", "Exception");
                        } catch (ParseException e) {
                            Log.v("JSON", "Exception");
                            showProgressDialog(false);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the dialog is closed and no profile is created.
                Log.d("VOLLEY","Cant read");
                showProgressDialog(false);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    // Sends the JSON array text as UTF-8 bytes, matching the content type declared
                    // above.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    showProgressDialog(false);
                    return null;
                }
            }
        };

        queue.add(r);

    }

    public RequestQueue queue;
    /**
     * Maps a period id, as a string, to the courses downloaded for that period. Download callbacks
     * fill it and CreaProfili reads it.
     */
    HashMap<String, ArrayList<Insegnamento>> insegnamenti_periodo ;


    /**
     * In each reply object, the filter and period fields are objects whose value sits under the
     * key "0". Only the calendar "file" is a plain string. Dates use the day-month-year pattern,
     * and a badly formed one throws ParseException, which aborts the whole batch before any
     * download starts.
     */
    public void createPeriodiDidattici(JSONArray response, ArrayList<String> list_id_code) throws JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");


        download_fatti = 0;
        download_totali = response.length();
        // Starts a new batch of pending profiles for CreaProfili.
        orari_da_aggiungere = new ArrayList<>();

        ArrayList<PeriodoDidattico> periodi_didattici = new ArrayList<>();

        for(int i=0; i< response.length(); i++) {

            JSONObject oggetto = response.getJSONObject(i);
            Orario orario = new Orario();

            JSONObject filtro = oggetto.getJSONObject("FiltroOrario");
            String laureaTipo = filtro.getJSONObject("laureaTipo").getString("0");
            String corso = filtro.getJSONObject("corso").getString("0");
            String anno = filtro.getJSONObject("anno").getString("0");
            String curriculum = filtro.getJSONObject("curriculum").getString("0");

            FiltroOrario filtroOrario = new FiltroOrario(laureaTipo, corso, anno, curriculum);

            JSONObject periodo = oggetto.getJSONObject("PeriodoDidattico");
            int id = periodo.getJSONObject("id").getInt("0");
            String nome = periodo.getJSONObject("nome").getString("0");
            String url_calendario = periodo.getString("file");

            Date start_date = sdf.parse(periodo.getJSONObject("startDate").getString("0"));
            Date end_date = sdf.parse(periodo.getJSONObject("endDate").getString("0"));
            // The timestamp is read as an int and widened to long.
            long ts = periodo.getJSONObject("timestamp").getInt("0");
            String anno_academico = periodo.getJSONObject("annoAccademico").getString("0");
            String facolta = periodo.getJSONObject("facolta").getString("0");
            String facolta_id = periodo.getJSONObject("facoltaID").getString("0");
            ArrayList<Insegnamento> empty_insegnamenti = new ArrayList<>();

            // The period starts with an empty course list. CreaProfili later replaces it with the
            // downloaded courses.
            PeriodoDidattico periodoDidattico = new PeriodoDidattico(id, nome, url_calendario, start_date, end_date, ts, true, facolta_id, empty_insegnamenti, anno_academico);
            PeriodoDidatticoPerProfilo periodoDidatticoPerProfilo = new PeriodoDidatticoPerProfilo(periodoDidattico);

            orario.setPeriodoDidattico(periodoDidattico);
            orario.setFiltro(filtroOrario);
            orario.setPeriodoDidattico(periodoDidatticoPerProfilo);
            orario.setTSPeriodoDidattico(ts);
            orario.setFacolta(facolta);
            // The label is built from the filter fields, for example "AUTO: " then the year, "
            // anno di ", the degree course and the curriculum.
            orario.setEtichetta("AUTO: " + anno + " anno di " + corso + " " + curriculum);

            // Keeps the codes the server matched for this profile. CreaProfili uses them to choose
            // which downloaded courses to add.
            JSONArray code_array = oggetto.getJSONArray("Insegnamenti");
            orario.codici_combinati = new ArrayList<>();
            for(int j =0; j< code_array.length(); j++) {
                orario.codici_combinati.add(code_array.getString(j));
            }
            orari_da_aggiungere.add(orario);
            periodi_didattici.add(periodoDidattico);
        }

        download_fatti = 0;
        // One download per reply object, so a period that appears twice is downloaded twice and
        // both downloads count towards the total.
        download_totali = periodi_didattici.size();
        // The queue is kept in a field so DownloadPeriodoDidattico can add to it without taking
        // it as a parameter; autoCreateProfile has already created it.
        if (queue == null) queue = Volley.newRequestQueue(this);
        // Every request is queued in this loop before any response can arrive, because Volley
        // delivers responses on the main thread that is running this method.
        for(PeriodoDidattico pd : periodi_didattici) {
            DownloadPeriodoDidattico(pd);
        }
        // With no profile to create nothing is downloaded, so the dialog is closed here.
        if (download_totali == 0) {
            showProgressDialog(false);
        }
    }

    int download_fatti;
    int download_totali;

    /**
     * Each call replaces insegnamenti_periodo. Since createPeriodiDidattici queues all requests
     * before any response arrives, every response lands in the map created by the last call.
     */
    protected void DownloadPeriodoDidattico(final PeriodoDidattico p) {

        insegnamenti_periodo = new HashMap<>();

        final int id = p.getId();
        String url = p.getUrlCalendario();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                XmlManagerTimeTable.TimeTableParseData timeTableData = null;
                try {
                    timeTableData = XmlManagerTimeTable.parseTimeTable(response);
                }
                catch (Exception e){
                    showProgressDialog(false);
                    Toast.makeText(ActivityGestioneProfili.this, getString(R.string.erroreDati), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    return;
                }

                ArrayList<Insegnamento> insegnamenti_download = timeTableData.insegnamenti;

                // The key is the period id as a string, the same form CreaProfili uses for its
                // lookup.
                insegnamenti_periodo.put(Integer.toString(id), insegnamenti_download);
                download_fatti++;
                // Only the last successful download starts profile creation. With three periods,
                // the third success makes the done count 3, equal to the total of 3.
                if(download_fatti==download_totali) {
                    CreaProfili();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed download closes the dialog and leaves the counter short, so no profile
                // from this batch is added.
                showProgressDialog(false);
            }
        });
        queue.add(stringRequest);
    }


    /**
     * Runs on a worker thread. For each pending profile it attaches the downloaded courses to the
     * profile's period, then marks and adds those whose combined code is in the profile's code
     * list. It adds each profile to the state, stores the whole list once, and then restarts this
     * activity on the UI thread.
     */
    public void CreaProfili(){

        new Thread() {
            @Override
            public void run() {

                for(Orario o: orari_da_aggiungere) {
                    // Clears the profile's course list first, so only courses matched in this pass
                    // are added.
                    o.EraseInsegnamentiOrario();
                    String id_string = Integer.toString(o.getPeriodoDidattico().getId());
                    o.getPeriodoDidattico().setInsegnamenti(insegnamenti_periodo.get(id_string));
                    for (Insegnamento ind : o.getPeriodoDidattico().getInsegnamenti()) {
                        // A course is added once for each matching code, so a code listed twice
                        // adds the same course twice.
                        for (String code : o.codici_combinati) {
                            if (code.equals(ind.getCodice_combinato())) {
                                ind.setShow(true);
                                o.addInsegnamentoOrario(ind);
                            }
                        }
                    }

                    Common.state.addOrario(o);
                }
                Store.storeOrari(Common.state.getOrariSalvati(), ActivityGestioneProfili.this);

                // The activity restarts itself only once the profiles are added and stored, so the
                // new screen never binds the list while it is still changing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false);
                        // finish followed by startActivity with the same intent rebuilds the
                        // screen, and onCreate then reads the updated saved list.
                        finish();
                        startActivity(getIntent());
                    }
                });
            }
        }.start();
    }
    ArrayList<Orario> orari_da_aggiungere;


    /**
     * A chooser built from the dialog_detail_today layout: its two mail fields are relabelled as
     * lessons and exams, and its two phone fields are hidden. Each entry sets Common.course and
     * then opens ActivityAddProfile.
     */
    public class DialogContact {
        private Context context;

        public DialogContact(Context context) {
            this.context = context;
        }

        public AlertDialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Aggiungi Profilo");
            builder.setMessage("Scegli il tipo di profilo da aggiungere");
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.dialog_detail_today,
                    null);
            builder.setView(view);

            TextView lezioni = (TextView) view.findViewById(R.id.mail1);
            TextView esami = (TextView) view.findViewById(R.id.mail2);
            TextView telefono = (TextView) view.findViewById(R.id.phone);
            TextView cellulare = (TextView) view.findViewById(R.id.mobile);

            telefono.setVisibility(View.GONE);
            cellulare.setVisibility(View.GONE);

            lezioni.setText("Lezioni");
            esami.setText("Esami");

            lezioni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Must be set before the start so that ActivityAddProfile reads the lessons
                    // choice.
                    Common.course = true;
                    startActivity(new Intent(getApplicationContext(), ActivityAddProfile.class));
                }
            });

            esami.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.course = false;
                    startActivity(new Intent(getApplicationContext(), ActivityAddProfile.class));
                }
            });

            return builder.create();
        }
    }
}
