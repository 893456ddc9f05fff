/*
 * Saves profiles for periods 101 and 102 and opens the saved timetables section of the home
 * activity. The list shows a lessons group and an exams group, each with its profile. Opening the
 * lessons profile shows its university, faculty, course, curriculum and period, and its buttons
 * list this week's lessons and all lessons in time order. The all mode then lists the lessons of
 * both profiles together.
 */
package com.beltatro.university.agenda;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettagliUniversita;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityTabOggi;
import com.beltatro.university.activity.ActivityTabTutte;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.Orario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrariSalvatiTest {

    @Test
    public void savedTimetablesShowTheirDetailsAndLessons() throws Exception {
        // Period 101 gives the lessons profile and 102 the exams profile, as the group checks
        // below expect.
        ActivityHome home = Profili.salvaEAvviaHome(101, 102);
        home.openSection(ActivityHome.ORARI_SALVATI);
        Profili.idle();
        // The action bar title changes to the section's name.
        assertEquals("Orari salvati", home.getSupportActionBar().getTitle());

        // Lessons and exams in two groups.
        ExpandableListView percorsi = home.findViewById(R.id.listView_percorsi);
        ExpandableListAdapter gruppi = percorsi.getExpandableListAdapter();
        // Group 0 holds lesson timetables and group 1 exam timetables, one profile each.
        assertEquals(2, gruppi.getGroupCount());
        assertEquals(home.getString(R.string.SelezionaLezioni), gruppi.getGroup(0));
        assertEquals(home.getString(R.string.SelezionaEsami), gruppi.getGroup(1));
        assertEquals("Profilo 101", ((Orario) gruppi.getChild(0, 0)).getEtichetta());
        assertEquals("Profilo 102", ((Orario) gruppi.getChild(1, 0)).getEtichetta());

        // The lesson profile's details, this week's lessons (all seven subjects, Monday to
        // Saturday) and all of them.
        percorsi.performItemClick(new View(home), 1, 0);
        // The details activity shows the selected profile, here the lessons one.
        ActivityDettagliUniversita dettagli = Profili.avviata(home, ActivityDettagliUniversita.class);
        assertEquals("Università di Esempio", testo(dettagli, R.id.textView_uni));
        assertEquals("Ingegneria", testo(dettagli, R.id.textView_facolta));
        assertEquals("Ingegneria informatica", testo(dettagli, R.id.textView_corso));
        assertEquals("1 anno - Sistemi", testo(dettagli, R.id.textView_curriculum));
        assertTrue(testo(dettagli, R.id.textView_period).startsWith("Primo semestre, "));
        // The second detail line gives the period's range as "dal ... al ...".
        assertTrue(testo(dettagli, R.id.textView_detail2).matches("dal .+ al .+"));
        // Fourteen is the sum of the weekly counts in AgendaTest's LEZIONI, for Monday to
        // Saturday.
        assertEquals(14, lezioni(dettagli, R.id.button_lezioni_settimana, ActivityTabOggi.class));
        int tutte = lezioni(dettagli, R.id.button_lezioni_tutte, ActivityTabTutte.class);
        // All lessons span more than one week.
        assertTrue(tutte > 14);
        // The list holds every lesson of every subject of the first saved timetable.
        assertEquals(lezioniDi(Common.state.getOrariSalvati().get(0)), tutte);

        // "All" mode: the lessons and exams of both profiles.
        home.findViewById(R.id.button_all).performClick();
        dettagli = Profili.avviata(home, ActivityDettagliUniversita.class);
        // In all mode the table of profile details is hidden.
        assertEquals(View.GONE, dettagli.findViewById(R.id.tableLayout1).getVisibility());
        // All mode adds the second profile's lessons to the first's.
        assertEquals(tutte + lezioniDi(Common.state.getOrariSalvati().get(1)),
                lezioni(dettagli, R.id.button_lezioni_tutte, ActivityTabTutte.class));
    }

    /**
     * Reads a text view of the details activity as a string.
     */
    private static String testo(ActivityDettagliUniversita dettagli, int id) {
        return ((TextView) dettagli.findViewById(id)).getText().toString();
    }

    /** Taps one of the detail page's buttons and counts the rows of the list it opens, in time order. */
    private static int lezioni(ActivityDettagliUniversita dettagli, int bottone, Class<? extends ActivityTabTutte> attesa) {
        dettagli.findViewById(bottone).performClick();
        ListView lista = Profili.avviata(dettagli, attesa).findViewById(R.id.lista_lezioni);
        // Each start must not be before the previous one; equal starts are allowed.
        for (int i = 1; i < lista.getCount(); i++)
            assertFalse(((Lezione) lista.getItemAtPosition(i)).getStartTime().before(((Lezione) lista.getItemAtPosition(i - 1)).getStartTime()));
        // The row count is what callers compare against lesson totals.
        return lista.getCount();
    }

    /**
     * Sums the lessons over the subjects the timetable shows, the same total the all-lessons list
     * must reach.
     */
    private static int lezioniDi(Orario orario) {
        int n = 0;
        for (Insegnamento insegnamento : orario.getInsegnamentiDaMostrare()) n += insegnamento.getLezioni().size();
        return n;
    }
}
