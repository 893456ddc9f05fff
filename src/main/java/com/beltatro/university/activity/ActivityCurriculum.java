/*
 * Lets the user pick a timetable path for the shared Common.currentOrario with four chained
 * spinners (laurea tipo, corso, anno, curriculum) and a free-text label, then opens
 * ActivityMaterie. onCreate copies the Orario and the IsCourse flag from the intent into Common.
 * If the period's calendar is published but has no insegnamenti yet, it starts a background
 * download behind a blocking progress dialog. DataBroadcastReceiver, registered between onCreate
 * and onDestroy, calls downloadFinished when the download broadcast arrives, and that refills
 * the top spinner. Choosing a value in any spinner refills the ones below it, and the remove
 * button deletes the Orario and saves the list off the UI thread.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.FiltroOrario;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadTime;
import com.beltatro.university.synchronization.ThreadUploadProfile;

import java.util.ArrayList;

/**
 * Selection state lives in the spinners and in the static Common fields, so whatever onClickAvanti
 * writes onto Common.currentOrario is what later screens read.
 */
public class ActivityCurriculum extends AppCompatActivity {

    /**
     * The row is made visible each time updateSpinnerLaureeTipo fills its adapter.
     */
    private TableRow rowLaureaTipo;
    private AppCompatSpinner spinnerLaureaTipo;
    private AppCompatSpinner spinnerCorso;
    private AppCompatSpinner spinnerAnno;
    private AppCompatSpinner spinnerCurriculum;
    private ArrayAdapter<String> adapterLaureaTipo;
    private ArrayAdapter<String> adapterCorso;
    private ArrayAdapter<String> adapterAnno;
    private ArrayAdapter<String> adapterCurriculum;
    /**
     * Used by both the download and the remove flows; each showProgressDialog(true) replaces the
     * reference with a new dialog.
     */
    private ProgressDialog progressDialog;
    private Toolbar myToolbar;
    private AppCompatEditText textEtichetta;

    /**
     * Built once in onCreate so that onCreate and onDestroy register and unregister the same instance.
     */
    private DataBroadcastReceiver dataReceiver;
    /**
     * The filter already saved on the Orario; the modify path reads its laurea tipo from here when
     * it preloads a single fixed value.
     */
    private FiltroOrario filtro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curriculum);

        // The intent must carry a serializable Orario under "Orario", because every later step
        // dereferences Common.currentOrario directly; IsCourse defaults to true when absent. A
        // saved Orario already has its filter, so it opens in the modify path.
        Common.settingsModify = ((Orario) getIntent().getSerializableExtra("Orario")).getFiltro() != null;
        Common.course = getIntent().getBooleanExtra("IsCourse", true);
        Common.currentOrario = (Orario) getIntent().getSerializableExtra("Orario");
        dataReceiver = new DataBroadcastReceiver();
        // Registered until onDestroy, so a download that ends while the screen is in the
        // background still closes its dialog.
        registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));

        // If the academic year is "A" and the period name is "N", date becomes "A, N", and the
        // label reads the lezioni or esami string followed by " - A, N".
        String date = Common.currentOrario.getPeriodoDidattico().getAnnoAccademico() +
                      ", " + Common.currentOrario.getPeriodoDidattico().getName();
        TextView labelAnno = ((TextView) findViewById(R.id.label));

        labelAnno.setText(
                (Common.currentOrario.getPeriodoDidattico().isCoursePeriod())?
                getString(R.string.lezioni) + " - " + date :
                getString(R.string.esami) + " - " + date
        );

        textEtichetta = (AppCompatEditText) findViewById(R.id.editext_etichetta);

        // One listener serves three spinners and tells them apart by which AdapterView fired; the
        // curriculum spinner gets none because no level depends on it.
        OnSelectionListener selectionListener = new OnSelectionListener();

        rowLaureaTipo = (TableRow) findViewById(R.id.row_laureatipo);
        spinnerLaureaTipo = (AppCompatSpinner) findViewById(R.id.spinner_laureatipo);
        adapterLaureaTipo = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        adapterLaureaTipo.setDropDownViewResource(R.layout.cell_spinner);
        spinnerLaureaTipo.setAdapter(adapterLaureaTipo);
        spinnerLaureaTipo.setOnItemSelectedListener(selectionListener);

        spinnerCorso = (AppCompatSpinner) findViewById(R.id.spinner_corso);
        adapterCorso = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterCorso.setDropDownViewResource(R.layout.cell_spinner);
        spinnerCorso.setAdapter(adapterCorso);
        spinnerCorso.setOnItemSelectedListener(selectionListener);

        spinnerAnno = (AppCompatSpinner) findViewById(R.id.spinner_anno);
        adapterAnno = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterAnno.setDropDownViewResource(R.layout.cell_spinner);
        spinnerAnno.setAdapter(adapterAnno);
        spinnerAnno.setOnItemSelectedListener(selectionListener);

        spinnerCurriculum = (AppCompatSpinner) findViewById(R.id.spinner_curriculum);
        adapterCurriculum = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterCurriculum.setDropDownViewResource(R.layout.cell_spinner);
        spinnerCurriculum.setAdapter(adapterCurriculum);

        filtro = Common.currentOrario.getFiltro();

        // Modify path: each spinner holds only the value stored in the saved filter instead of the
        // full list; it downloads first only when the period has no insegnamenti.
        if (Common.settingsModify) {
            rowLaureaTipo.setVisibility(View.VISIBLE);

            if (Common.currentOrario.getPeriodoDidattico().getInsegnamenti().size() == 0) {
                startDownload(Common.currentOrario.getPeriodoDidattico());
            } else {
                adapterLaureaTipo.clear();
                adapterLaureaTipo.add(filtro.getLaureaTipo());
                spinnerLaureaTipo.setSelection(0);
            }

            textEtichetta.setText(Common.currentOrario.getEtichetta());
            ((TextView) findViewById(R.id.label)).setText(getString(R.string.PercorsoSelezionato));
        } else {

            ((Button) findViewById(R.id.button_remove)).setVisibility(View.GONE);

            // An empty calendar URL means the timetable is not published, which leads to the toast
            // below and to every input being disabled.
            boolean IsOrarioPublicated = !Common.currentOrario.getPeriodoDidattico().getUrlCalendario().equals("");

            // Downloads only when published and nothing is cached; otherwise the period's existing
            // insegnamenti are used straight away.
            if(IsOrarioPublicated) {
                if(Common.currentOrario.getPeriodoDidattico().getInsegnamenti().size() == 0){
                    startDownload(Common.currentOrario.getPeriodoDidattico());
                }
            } else {
                Toast.makeText(this, getString(R.string.orarioNonPubblicato), Toast.LENGTH_LONG).show();
            }

            // Fills from whatever the Orario holds now; when a download was started,
            // downloadFinished fills the spinner again once the broadcast arrives.
            updateSpinnerLaureeTipo();

            spinnerLaureaTipo.setEnabled(IsOrarioPublicated);
            spinnerAnno.setEnabled(IsOrarioPublicated);
            spinnerCorso.setEnabled(IsOrarioPublicated);
            spinnerCurriculum.setEnabled(IsOrarioPublicated);
            textEtichetta.setEnabled(IsOrarioPublicated);

            // Default label built from the course or exam string plus the same date text as the
            // header.
            if (Common.course) {
                textEtichetta.setText(getString(R.string.mioOrario) + " " + date);
            } else {
                textEtichetta.setText(getString(R.string.mieiEsami) + " " + date);
            }

            // Selecting the first laurea tipo sets off the corso, anno and curriculum chain
            // through the listener.
            spinnerLaureaTipo.setSelection(0);

        }

        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(Common.currentOrario.getFacolta());

        setSupportActionBar(myToolbar);

        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setHomeActionContentDescription("Back");
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with onCreate so each unregister matches an earlier register; unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(dataReceiver);
    }

    /**
     * Triggered from the toolbar's action_avanti item. Nothing changes unless the label is
     * non-empty and the period has downloaded insegnamenti.
     */
    public void onClickAvanti() {

        if(validate()) {
            // An empty insegnamenti list means no data ever arrived, so it is reported as a
            // connection error rather than saving an empty path.
            if(Common.currentOrario.getPeriodoDidattico().getInsegnamenti().size() == 0){
                Toast.makeText(this, "Errore Connessione", Toast.LENGTH_LONG).show();
            } else {

                String corso = spinnerCorso.getSelectedItem().toString();

                // Argument order is laurea tipo, corso, anno, curriculum, read from each spinner's
                // current selection.
                FiltroOrario filtroOrario = new FiltroOrario(
                        spinnerLaureaTipo.getSelectedItem().toString(),
                        corso,
                        spinnerAnno.getSelectedItem().toString(),
                        spinnerCurriculum.getSelectedItem().toString()
                );

                // Written onto the shared Orario, not a copy, so ActivityMaterie sees the new
                // filter and label through Common.currentOrario.
                Common.currentOrario.setFiltro(filtroOrario);
                Common.currentOrario.setEtichetta(textEtichetta.getText().toString());

                startActivity(new Intent(this, ActivityMaterie.class));
            }
        }
    }

    /**
     * Only the label is checked; the spinner choices are taken as they are.
     */
    private boolean validate() {
        if (textEtichetta.getText().toString().length() == 0) {
            Toast.makeText(this, getString(R.string.erroreEtichetta), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Asks for confirmation first; only the positive button goes on to removeDataAndClose, and
     * cancelling just closes the dialog.
     */
    public void onClickRemove(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_title));

        builder.setMessage(R.string.alert_message_remove);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                removeDataAndClose();
            }
        });

        builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void removeDataAndClose() {
        // Removed from the in-memory list on the UI thread before the worker starts, so the store
        // call below writes the list without it.
        Common.state.getOrariSalvati().remove(Common.currentOrario);
        showProgressDialog(true);
        // Profile upload and storage run on a plain thread to keep network and file work off the
        // UI thread, with the non-cancelable dialog blocking input meanwhile.
        new Thread() {
            @Override
            public void run() {
                if (Common.state.getUniversity().isPushEnabled()) {
                    ThreadUploadProfile.postProfile(ActivityCurriculum.this);
                }

                Store.storeOrari(Common.state.getOrariSalvati(), ActivityCurriculum.this);

                // Dialog and activity calls must run on the main thread, so the final steps are
                // posted back to it.
                ActivityCurriculum.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false);

                        Intent intent = new Intent(ActivityCurriculum.this, ActivityHome.class);
                        // With CLEAR_TOP, an ActivityHome instance already in the task is brought
                        // forward and the activities above it, including this one, are finished;
                        // PROFILI is passed as true.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("PROFILI", true);

                        startActivity(intent);
                    }
                });
            }
        }.start();
    }

    /**
     * The receiver must end this dialog through downloadFinished, since the dialog cannot be
     * cancelled by the user.
     */
    private void startDownload(PeriodoDidattico periodo) {
        progressDialog = new ProgressDialog(this);
        showProgressDialog(true);
        new ThreadDownloadTime(this, periodo).start();
    }

    /**
     * Runs on both success and failure, so the dialog always closes once the broadcast arrives.
     */
    private void downloadFinished() {

        showProgressDialog(false);

        updateSpinnerLaureeTipo();

        // In the modify path the full list just added is replaced by the single saved laurea tipo.
        if(Common.settingsModify) {
            adapterLaureaTipo.clear();
            adapterLaureaTipo.add(filtro.getLaureaTipo());
            spinnerLaureaTipo.setSelection(0);
        }
    }

    /**
     * Appends to the adapter's current items rather than replacing them, then shows the row.
     */
    private void updateSpinnerLaureeTipo() {
        ArrayList<String> laureeTipo = Common.currentOrario.getLaureeTipo();
        for (int i = 0; i < laureeTipo.size(); i++) {
            adapterLaureaTipo.add(laureeTipo.get(i));
        }

        rowLaureaTipo.setVisibility(View.VISIBLE);
    }

    /**
     * show creates a new non-cancelable dialog each time; hide dismisses the most recent one if
     * any exists.
     */
    public void showProgressDialog(boolean show) {
        if (show) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
            progressDialog.setCancelable(false);
        } else {
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    public void onClickBack(View v) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_curriculum, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only action_avanti is handled here; every item, handled or not, is still passed to the
        // superclass.
        if (id == R.id.action_avanti) {
            onClickAvanti();
        }

        return super.onOptionsItemSelected(item);
    }


    private class OnSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Each level refreshes only the levels below it, so picking an anno leaves laurea tipo
            // and corso untouched.
            if (adapterView.equals(spinnerLaureaTipo)) {
                doSelectLaureaTipo(adapterView.getSelectedItem().toString());
            } else if (adapterView.equals(spinnerCorso)) {
                doSelectCorso(adapterView.getSelectedItem().toString());
            } else if (adapterView.equals(spinnerAnno)) {
                doSelectAnno(adapterView.getSelectedItem().toString());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        /**
         * Fills the corsi for the chosen laurea tipo (or the one saved corso in the modify path),
         * then cascades down.
         */
        private void doSelectLaureaTipo(String laureaTipo) {
            ArrayList<String> corsi;
            if(Common.settingsModify) {
                adapterCorso.clear();
                adapterCorso.add(Common.currentOrario.getFiltro().getCorso());
            } else {
                corsi = Common.currentOrario.getCorsi(laureaTipo);
                adapterCorso.clear();
                for (int i = 0; i < corsi.size(); i++) {
                    adapterCorso.add(corsi.get(i));
                }
            }

            // setSelection reports no new selection when position 0 is already selected, so the
            // next level is refreshed by the direct call below.
            spinnerCorso.setSelection(0);

            doSelectCorso(spinnerCorso.getSelectedItem().toString());
        }

        /**
         * Uses the laurea tipo currently selected in its spinner together with the given corso to
         * look up the anni.
         */
        private void doSelectCorso(String corso) {
            String laureaTipo = spinnerLaureaTipo.getSelectedItem().toString();
            ArrayList<String> anni;

            if(Common.settingsModify) {
                adapterAnno.clear();
                adapterAnno.add(Common.currentOrario.getFiltro().getAnno());
            } else {
                anni = Common.currentOrario.getAnni(laureaTipo, corso);
                adapterAnno.clear();
                for (int i = 0; i < anni.size(); i++) {
                    adapterAnno.add(anni.get(i));
                }
            }

            spinnerAnno.setSelection(0);

            doSelectAnno(spinnerAnno.getSelectedItem().toString());
        }

        /**
         * Last level: reads both upper selections and fills the curricula; curriculum changes
         * trigger nothing further.
         */
        private void doSelectAnno(String anno) {
            String laureaTipo = spinnerLaureaTipo.getSelectedItem().toString();
            String corso = spinnerCorso.getSelectedItem().toString();
            ArrayList<String> curricula;

            if(Common.settingsModify) {
                adapterCurriculum.clear();
                adapterCurriculum.add(Common.currentOrario.getFiltro().getCurriculum());
            } else {
                curricula = Common.currentOrario.getCurricula(laureaTipo, corso, anno);
                adapterCurriculum.clear();
                for (int i = 0; i < curricula.size(); i++) {
                    adapterCurriculum.add(curricula.get(i));
                }
            }

            spinnerCurriculum.setSelection(0);
        }
    }

    private class DataBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing DOWNLOADED_OK_VALUE counts as failure, and the toast shows the error text
            // carried in the same intent.
            boolean result = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            if (!result) {
                CharSequence message = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast.makeText(ActivityCurriculum.this, message, Toast.LENGTH_LONG).show();
            }
            downloadFinished();
        }
    }
}
