/*
 * Drives the extracurricular flow through Robolectric. From the seat-booking screen, the add-extra
 * button starts the course chooser. Its spinners are set to a three-year degree in Economia
 * aziendale, and "avanti" then starts the subject chooser. Each addition is confirmed through
 * dialogs found by the shared Studente helpers. The tests then check the row, the reloaded booking
 * list, and the course codes the profile carries in the next chooser intent. The second test opens
 * two subject screens from one intent, so one of them works from a count that is no longer
 * current.
 */
package com.beltatro.university.easylesson;

import static com.beltatro.university.easylesson.Studente.dialog;
import static com.beltatro.university.easylesson.Studente.dialogCon;
import static com.beltatro.university.easylesson.Studente.premi;
import static com.beltatro.university.easylesson.Studente.riga;
import static com.beltatro.university.easylesson.Studente.testi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.beltatro.university.R;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityPrenotateEasyLesson;
import com.beltatro.university.activity.ActivitySceltaCorsoEasyLesson;
import com.beltatro.university.activity.ActivitySceltaInsegnamentoEasyLesson;
import com.beltatro.university.activity.FragmentPrenotateEasyLesson;
import com.beltatro.university.model.EasyLessonLezione;
import com.beltatro.university.model.EasyLessonSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Extracurricular courses. The stand-in student 100001 has A001-A003 in her profile and
 * may add two more courses; here they come from Economia aziendale (E001-E003, E005).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ExtracurricolariTest {

    /**
     * The refusal text is checked both after the remote refusal and in rifiutoLocale, so both
     * paths must show exactly this message.
     */
    private static final String RIFIUTO = "Non è possibile aggiungere altri insegnamenti extracurriculari";

    @Test
    public void addOneCourse() throws Exception {
        Studente.login(Studente.ANNA);
        // schermataPrenotazioni returns the controller rather than the activity, so the test can
        // pause, stop and later restart this same screen.
        ActivityController<ActivityPrenotateEasyLesson> schermata = Studente.schermataPrenotazioni(null);
        // The chooser intent is taken before the booking screen is stopped, since
        // getNextStartedActivity reads what this activity itself started.
        Intent next = sceltaInsegnamento(schermata.get());
        // The first fragment is kept so that the later fragment call waits for a different
        // instance.
        FragmentPrenotateEasyLesson prima = PrenotazioniEasyLessonTest.fragment(schermata.get(), null);
        // Pausing and stopping puts the booking screen in the background while the subject chooser
        // is used; the restart below brings it back.
        schermata.pause().stop();
        ActivitySceltaInsegnamentoEasyLesson scelta = apri(next);
        ExpandableListView lista = scelta.findViewById(R.id.expandableListView_uni);

        aggiungi(lista, "Economia aziendale");
        // The success dialog is closed with its negative button, and the subject screen stays open
        // for the checks below.
        premi(dialogCon("L'insegnamento è stato aggiunto al tuo profilo"), DialogInterface.BUTTON_NEGATIVE);
        // The row turns ticked and locked.
        CheckBox casella = riga(lista, R.id.first_text_view, "Economia aziendale").findViewById(R.id.checkbox_2);
        assertEquals(View.VISIBLE, casella.getVisibility());
        assertTrue(casella.isChecked());
        // The added row stays ticked and cannot be clicked, so the new course cannot be unticked
        // from here.
        assertFalse(casella.isClickable());

        // Back on the seat-booking screen, its list is read again and holds the course's slot.
        schermata.restart().start().resume();
        // Passing the first fragment makes the helper wait until the container holds a newly built
        // one.
        FragmentPrenotateEasyLesson aggiornato = PrenotazioniEasyLessonTest.fragment(schermata.get(), prima);
        // The search runs over every slot and every lesson, so the assertion holds whatever day or
        // time the new course's slot falls on; |= keeps trovato true once it is set.
        boolean trovato = false;
        for (EasyLessonSlot slot : PrenotazioniEasyLessonTest.slot(aggiornato))
            for (EasyLessonLezione lezione : slot.getPrenotazioni())
                trovato |= lezione.getNome().equals("Economia aziendale");
        assertTrue(trovato);

        // Save goes home; the profile then holds the course, and still allows one more.
        ProfiloEasyLessonTest.menu(scelta, R.id.action_salva);
        // Save is performed on the subject screen, so its started-activity queue holds the home
        // intent.
        Intent home = shadowOf(scelta).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OpenLesson", false));
        // Opening bookings from that home intent and pressing the extra button again reads the
        // profile back; the chooser intent lists the codes in order, with the new one after the
        // three already held.
        Intent extra = extra(Studente.prenotazioni(home));
        assertEquals(Arrays.asList("A001", "A002", "A003", "E001"), extra.getStringArrayListExtra("Insegnamenti"));
        // Extra keeps the value asserted in sceltaInsegnamento before the addition.
        assertEquals(5, extra.getIntExtra("Extra", 0));
    }

    @Test
    public void pastTheLimitTheStandInAndTheLocalGuardRefuse() throws Exception {
        Studente.login(Studente.ANNA);
        Intent next = sceltaInsegnamento(Studente.prenotazioni(null));
        // Two screens opened with the same profile: the first one uses up both additions.
        ExpandableListView prima = apri(next).findViewById(R.id.expandableListView_uni);
        // Both screens are built from the same intent before any addition, so the second keeps the
        // profile as it was when opened.
        ExpandableListView seconda = apri(next).findViewById(R.id.expandableListView_uni);
        aggiungi(prima, "Economia aziendale");
        premi(dialogCon("L'insegnamento è stato aggiunto al tuo profilo"), DialogInterface.BUTTON_NEGATIVE);
        // The second addition on the first screen reaches the limit; together with the first, it
        // gives the two new codes in the final list.
        aggiungi(prima, "Matematica generale");
        premi(dialogCon("L'insegnamento è stato aggiunto al tuo profilo"), DialogInterface.BUTTON_NEGATIVE);

        // The second screen still counts three courses: the stand-in refuses (301).
        aggiungi(seconda, "Diritto privato");
        // dismiss is used instead of a button, since only the text of the refusal is checked.
        dialogCon(RIFIUTO).dismiss();
        // From then on the local guard refuses at once, without asking or sending.
        rifiutoLocale(seconda, "Lingua inglese");
        // The first screen, which made both additions itself, also refuses straight away.
        rifiutoLocale(prima, "Diritto privato");

        // A fresh booking screen reads the profile again, and only the two accepted additions are
        // in it.
        Intent extra = extra(Studente.prenotazioni(null));
        assertEquals(Arrays.asList("A001", "A002", "A003", "E001", "E002"), extra.getStringArrayListExtra("Insegnamenti"));
    }

    /** The extracurricular button, then the degree course Economia aziendale; returns what "avanti" starts. */
    private static Intent sceltaInsegnamento(ActivityPrenotateEasyLesson prenotate) throws Exception {
        // Extra must read 5 before any addition; addOneCourse checks the same value after one.
        Intent next = extra(prenotate);
        assertEquals(5, next.getIntExtra("Extra", 0));
        ActivitySceltaCorsoEasyLesson corso = Robolectric.buildActivity(ActivitySceltaCorsoEasyLesson.class, next).setup().get();
        final AppCompatSpinner tipo = corso.findViewById(R.id.spinner_laureatipo);
        final AppCompatSpinner cdl = corso.findViewById(R.id.spinner_corso);
        // The course spinner fills later, so the test waits for items before reading the school
        // spinner.
        Wait.until(() -> cdl.getAdapter().getCount() > 0);
        // The school already shows Economia without being set, so only the degree type is chosen.
        assertEquals("Economia", ((AppCompatSpinner) corso.findViewById(R.id.spinner_scuola)).getSelectedItem());
        @SuppressWarnings("unchecked")
        int triennale = ((ArrayAdapter<String>) tipo.getAdapter()).getPosition("Laurea triennale");
        tipo.setSelection(triennale);
        // Selecting the type refills the course list; the wait ends once Economia aziendale is the
        // selected item.
        Wait.until(() -> "Economia aziendale".equals(cdl.getSelectedItem()));
        ProfiloEasyLessonTest.menu(corso, R.id.action_avanti);
        next = shadowOf(corso).getNextStartedActivity();
        assertEquals("41", next.getStringExtra("PeriodoDidattico"));
        return next;
    }

    private static Intent extra(final ActivityPrenotateEasyLesson prenotate) throws Exception {
        final View extra = prenotate.findViewById(R.id.button_aggiungi_extra);
        // The button becomes visible only after the profile has loaded, so it is polled rather
        // than tapped at once.
        Wait.until(() -> extra.getVisibility() == View.VISIBLE);
        extra.performClick();
        Intent next = shadowOf(prenotate).getNextStartedActivity();
        assertEquals(ActivitySceltaCorsoEasyLesson.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Builds the subject chooser from the intent and waits until the Lingua inglese row is drawn,
     * which is taken as the sign that the list has loaded.
     */
    private static ActivitySceltaInsegnamentoEasyLesson apri(Intent next) throws Exception {
        ActivitySceltaInsegnamentoEasyLesson scelta = Robolectric.buildActivity(ActivitySceltaInsegnamentoEasyLesson.class, next).setup().get();
        final ExpandableListView lista = scelta.findViewById(R.id.expandableListView_uni);
        Wait.until(() -> riga(lista, R.id.first_text_view, "Lingua inglese") != null);
        return scelta;
    }

    /** Taps the row's add icon and confirms. */
    private static void aggiungi(ExpandableListView lista, String nome) throws Exception {
        // primary_action is the add icon of the row found by its title text.
        riga(lista, R.id.first_text_view, nome).findViewById(R.id.primary_action).performClick();
        premi(dialogCon("Confermi di aggiungere"), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Checks that tapping add opens a refusal at once: the newest dialog must differ from the one
     * before the tap and contain RIFIUTO, with no confirmation in between.
     */
    private static void rifiutoLocale(ExpandableListView lista, String nome) throws Exception {
        // The current dialog is kept so that assertNotSame can show a new one opened.
        Dialog prima = dialog();
        riga(lista, R.id.first_text_view, nome).findViewById(R.id.primary_action).performClick();
        assertNotSame(prima, dialog());
        assertTrue(testi(dialog()).contains(RIFIUTO));
        dialog().dismiss();
    }
}
