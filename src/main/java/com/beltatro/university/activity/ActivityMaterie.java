/*
 * Shows the subjects of the current timetable that pass its filter as a checkable, searchable
 * list, and saves the ticked ones back into that timetable. onCreate builds the list through
 * getAllSubjects, which may also pre-tick subjects into checkedSubj. The adapter's checkbox
 * listener keeps checkedSubj and the enabled flag in step, and that flag drives the save menu
 * item through invalidateOptionsMenu and onPrepareOptionsMenu. Saving runs on a background thread
 * that rewrites the timetable's shown subjects from checkedSubj and stores the saved timetables.
 * It then either finishes or posts a confirmation dialog through new_handler. Shared state lives
 * in Common: currentOrario, state and settingsModify.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Curriculum;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.FiltroOrario;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadUploadProfile;
import com.beltatro.university.views.IFilterList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ActivityMaterie extends AppCompatActivity  implements IFilterList  {

    /**
     * Read from R.bool.all_selected in onCreate; decides whether matching subjects start ticked
     * when a new profile is being built.
     */
    private boolean allSelected;
    private ArrayAdapter<Insegnamento> listAdapter;
    public static final String CORSO_DISATTIVATO = "disattivato";
    private ListView listCorsi;
    /**
     * Whether the save item is enabled; written by getAllSubjects and the checkbox listener, read
     * by onPrepareOptionsMenu.
     */
    private boolean enabled;

    private Toolbar myToolbar;
    /**
     * The subjects that onClickSalva will write into the timetable; filled by getAllSubjects and
     * then changed by checkbox clicks.
     */
    private ArrayList<Insegnamento> checkedSubj = new ArrayList<>();
    /**
     * Created on the main thread so the save thread can post UI work back to it.
     */
    public Handler new_handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materie);

        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("");

        new_handler = new Handler();

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");



        // Window.setStatusBarColor exists only from Lollipop onward, so older devices keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.main_darker));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must be read before getAllSubjects runs, because that method uses it to pre-tick
        // subjects.
        allSelected = getResources().getBoolean(R.bool.all_selected);
        listCorsi = (ListView) findViewById(R.id.listView_corsi);

        // Emptied first so that checkedSubj holds only what getAllSubjects pre-ticks below.
        checkedSubj.clear();
        ArrayList<Insegnamento> all = getAllSubjects();
        listAdapter = new AdapterCorsi(this, R.layout.three_row_cell_checkbox, all);
        listCorsi.setAdapter(listAdapter);

        // When no subject matched, the list is hidden instead of being shown empty.
        if (all.size() == 0) {
            listCorsi.setVisibility(View.GONE);
        } else {
            listCorsi.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Builds the sorted list the adapter shows and, as a side effect, fills checkedSubj and sets
     * enabled. For an inactive course it returns that course's subjects as they are, so nothing
     * is pre-ticked and saving stays disabled until a box is clicked.
     */
    private ArrayList<Insegnamento> getAllSubjects() {


        ArrayList<Insegnamento> mie_materie = new ArrayList<>();
        if (Common.currentOrario.corsoLaureaDisattivato()) {
            mie_materie = Common.currentOrario.getInsegnamentiCorsiDisattivati();
        } else {

            FiltroOrario filtro = Common.currentOrario.getFiltro();


            // Each subject is tested against its curricula; the curriculum name is compared
            // case-insensitively in the default locale, while the other fields must match exactly,
            // and a curriculum with any null field is skipped.
            for (Insegnamento i: Common.currentOrario.getInsegnamenti()) {

                for (Curriculum c: i.getAllCurriculum()) {

                    String annoCorso = c.getAnnoCorso();
                    String nome = c.getNome();
                    String laureaNome = c.getLaureaNome();
                    String laureaTipo = c.getLaureaTipo();
                    Locale locale = Locale.getDefault();

                    // A subject is kept when one of its curricula matches the year, curriculum, course and degree type of the filter

                    if (annoCorso != null && annoCorso.equals(filtro.getAnno()) &&
                            nome != null && nome.toLowerCase(locale).equals(filtro.getCurriculum().toLowerCase(locale)) &&
                            laureaNome != null && laureaNome.equals(filtro.getCorso()) &&
                           laureaTipo != null && laureaTipo.equals(filtro.getLaureaTipo())) {


                        // New profile: every match is ticked and saving is enabled when
                        // allSelected is true; otherwise every match is shown unticked and saving
                        // is disabled.
                        if (!Common.settingsModify) {

                                if (allSelected) {
                                    enabled = true;
                                    invalidateOptionsMenu();
                                    i.setShow(true);
                                    checkedSubj.add(i);
                                } else {
                                    i.setShow(false);
                                    enabled = false;
                                    invalidateOptionsMenu();
                                }

                        } else {
                            // Editing an existing profile: a match is ticked only when its code
                            // equals the code of a subject the timetable already shows (compareTo
                            // returning 0 means equal strings).
                            for (Insegnamento i1: Common.currentOrario.getInsegnamentiDaMostrare()) {
                                if (i.getCodice().compareTo(i1.getCodice()) == 0) {
                                    i.setShow(true);
                                    checkedSubj.add(i);
                                }
                            }
                        }

                        // The break stops at the first matching curriculum, so a subject with
                        // several matching curricula is added only once.
                        mie_materie.add(i);
                        break;
                    }

                }

            }
        }
        // Order comes from Insegnamento's own natural ordering.
        Collections.sort(mie_materie);
        return mie_materie;
    }


    /**
     * Reached from the save menu item; it blocks the UI with a progress dialog while a worker
     * thread updates and stores the timetable.
     */
    public void onClickSalva() {


        // Built here so that the worker thread only has to post show(); Ok reopens ActivityHome
        // with FLAG_ACTIVITY_CLEAR_TOP and the OpenAgenda extra set to true.
        final AlertDialog.Builder alertSalvato = new AlertDialog.Builder(this);
        alertSalvato.setMessage("Il tuo profilo è stato salvato con successo. Continua per accedere all'agenda");
        alertSalvato.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent mIntent = new Intent(ActivityMaterie.this, ActivityHome.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mIntent.putExtra("OpenAgenda", true);
                        startActivity(mIntent);
                    }
                });


        // Only a new profile is added to the saved timetables; in modify mode currentOrario is not
        // added again.
        if (!Common.settingsModify) {
            Common.state.addOrario(Common.currentOrario);
        }


        // A non-cancelable dialog keeps the user from acting on the list while the thread runs.
        final ProgressDialog progress = ProgressDialog.show(this, "",
                getString(R.string.attendere3));
        progress.setCancelable(false);
        progress.show();


        new Thread() {
            public void run() {


                // Erasing before adding makes the timetable's shown subjects exactly the contents
                // of checkedSubj.
                Common.currentOrario.EraseInsegnamentiOrario();

                for (Insegnamento i: checkedSubj) {
                    i.setShow(true);
                    Common.currentOrario.addInsegnamentoOrario(i);
                }


                // Stored after the rewrite, so the saved data holds the new selection.
                Store.storeOrari(Common.state.getOrariSalvati(), ActivityMaterie.this);



                if (Common.state.getUniversity().isPushEnabled())
                    ThreadUploadProfile.postProfile(ActivityMaterie.this);

                progress.dismiss();


                // In modify mode the activity simply closes; otherwise the confirmation dialog is
                // shown through new_handler, because this code runs off the main thread.
                if (Common.settingsModify) {
                    finish();
                } else {
                    new_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            alertSalvato.show();
                        }
                    });
                }





            }
        }.start();
    }


    /**
     * Hands the search text to the adapter's filter, which runs performFiltering asynchronously
     * and then publishResults.
     */
    @Override
    public void filterList(CharSequence text) {
        listAdapter.getFilter().filter(text);
    }




    /**
     * Keeps listOriginal as a fixed copy of all subjects and listToShow as the filtered view;
     * getCount and getItem read listToShow, so positions always refer to the filtered list.
     */
    private class AdapterCorsi extends ArrayAdapter<Insegnamento> {

        private ArrayList<Insegnamento> listOriginal;
        private ArrayList<Insegnamento> listToShow;
        private MyFilter filter;

        AdapterCorsi(Context context, int resource, ArrayList<Insegnamento> items) {
            super(context, resource, items);
            listOriginal = new ArrayList<>(items);
            listToShow = new ArrayList<>(items);
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {

            // Recycled rows are reused, so every view in the row must be set again below.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.three_row_cell_checkbox, null);
            }

            // This goes through getItem and therefore through listToShow, so position indexes the
            // filtered list.
            final Insegnamento item = listAdapter.getItem(position);

            final TextView t1 = (TextView) row.findViewById(R.id.first_text_view);
            final TextView t2 = (TextView) row.findViewById(R.id.second_text_view);
            final TextView t3 = (TextView) row.findViewById(R.id.third_text_view);

            ImageView image = (ImageView) row.findViewById(R.id.primary_action);
            image.setVisibility(View.GONE);

            t1.setText(item.getName());
            // Second line: the extra-faculty text if present, else the inactive-course text, else
            // the prof label plus the first teacher's surname; the catch leaves it empty when
            // there is no teacher.
            String prof = "";
            if (item.getExtraFacolta() != null) {
                prof = item.getExtraFacolta();
            } else {
                if (Common.currentOrario.corsoLaureaDisattivato()) {
                    prof = item.getCorsoDisattivato();
                } else {
                    try {
                        Docente doc = item.getDocenti().get(0);
                        prof = getString(R.string.prof) + " " + doc.getCognome();

                    } catch (Exception e) {

                    }
                }
            }

            t2.setText(prof);

            String txt = "";
            // Third line: in the exam period it is an optional teacher (inactive course only) plus
            // the number of appelli; otherwise it is the credits and the lesson count, e.g.
            // credits "6" with 12 lessons gives "6 <crediti>, 12 <lezioni2>", and credits "0"
            // leave out the credits part.
            if (Common.currentOrario.getPeriodoDidattico().isExamPeriod()) {

                if (Common.currentOrario.corsoLaureaDisattivato()) {
                    try {
                        Docente doc = item.getDocenti().get(0);
                        txt += getString(R.string.prof) + " " + doc.getCognome() + ", ";
                    } catch (Exception e) {};
                }

                try {
                    txt += item.getNumeroAppelli() + " " + getString(R.string.appelli);
                } catch (Exception e) {}

            } else {


                try {

                    if (!item.getCrediti().equals("0"))
                        txt += item.getCrediti() + " " + getString(R.string.crediti) + ", ";

                    txt += item.getLezioni().size() + " " + getString(R.string.lezioni2);
                } catch (Exception e) {}
            }

            // An extra-faculty subject with no lessons gets a fixed message in place of the text
            // built above.
            if (item.getLezioni().size() == 0 && item.getExtraFacolta() != null) {
                txt = item.getCrediti() + " " + getString(R.string.crediti) + ", nessuna lezione presente in questo profilo";
            }

            t3.setText(txt);


            // The black branch matters because a recycled row may still carry the red from a
            // deferred subject.
            if (item.getTipo().equals("DIFFERITA")) {
                t3.setText("L'insegnamento si svole in modalità differita");
                t3.setTextColor(Color.RED);
            } else
                t3.setTextColor(Color.BLACK);


            final CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox_2);
            checkbox.setContentDescription("Checkbox " + item.getName());
            // The tick comes from the item's show flag, so it survives scrolling and filtering;
            // the listener is replaced on every bind so it refers to this row's item.
            checkbox.setChecked(item.isShown());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The checkbox has already toggled when onClick runs, so isChecked is the new
                    // state.
                    boolean isChecked = checkbox.isChecked();
                    if (!isChecked || checkedSubj.contains(item)) {
                        checkedSubj.remove(item);
                    } else {
                        checkedSubj.add(item);
                    }

                    // Saving is enabled exactly when checkedSubj is non-empty;
                    // invalidateOptionsMenu makes onPrepareOptionsMenu run again.
                    if (checkedSubj.isEmpty()) {
                        enabled = false;
                        invalidateOptionsMenu();
                    } else {
                        enabled = true;
                        invalidateOptionsMenu();
                    }



                    // Keeps the item's flag in step with the box so that later redraws show the
                    // same tick.
                    item.setShow(isChecked);


                }

            });

            return row;
        }

        @Override
        public int getCount() {
            return listToShow.size();
        }

        @Override
        public Insegnamento getItem(int position) {
            return listToShow.get(position);
        }

        @Override
        public Filter getFilter() {
            // Created once on first use and reused for every later search.
            if (filter == null){
                filter = new MyFilter();
            }
            return filter;
        }

        private class MyFilter extends Filter {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; a result with no items invalidates the data set instead
                // of only refreshing it.
                listToShow = (ArrayList<Insegnamento>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Insegnamento> filtered;
                if (constraint != null && constraint.length() != 0) {

                    String contr = constraint.toString().toLowerCase(getResources().getConfiguration().locale);
                    filtered = new ArrayList<>(listOriginal);
                    ArrayList<Insegnamento> trovati = new ArrayList<>();

                    for (Insegnamento ins : filtered) {
                        if (ins.contieneStringa(contr)) {
                            trovati.add(ins);
                        }
                    }
                    results.values = trovati;
                    results.count = trovati.size();

                } else {
                    filtered = new ArrayList<>(listOriginal);
                    results.values = filtered;
                    results.count = filtered.size();
                }

                return results;
            }
        }

    }


    /**
     * Closes the activity, as the toolbar's navigation button does.
     */
    public void onClickBack(View view) {
        this.finish();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_materie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the save item has its own action; every item also goes on to the superclass.
        if (id == R.id.action_salva)
            onClickSalva();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When disabled, the icon is dimmed to alpha 100 out of 255 so the state is visible as
        // well as enforced.
        menu.findItem(R.id.action_salva).setEnabled(enabled);
        if (enabled) {
            menu.findItem(R.id.action_salva).getIcon().setAlpha(255);
        } else {
            menu.findItem(R.id.action_salva).getIcon().setAlpha(100);
        }
        return true;
    }
}
