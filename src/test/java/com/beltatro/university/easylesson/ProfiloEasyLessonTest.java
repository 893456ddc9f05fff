/*
 * Walks through creating and changing the seat-booking profile. A student without one is sent from
 * the booking screen to the course chooser, where the four spinners are set in order as each one
 * refills. The subject chooser's ticks and the mail dialog lead to save and a return home with
 * OpenLesson set. Each test then reopens bookings from that home intent and reads the saved
 * profile back through the edit-profile button's intent. The helpers profilo and menu are shared
 * with the extracurricular test.
 */
package com.beltatro.university.easylesson;

import static com.beltatro.university.easylesson.Studente.dialog;
import static com.beltatro.university.easylesson.Studente.dialogCon;
import static com.beltatro.university.easylesson.Studente.premi;
import static com.beltatro.university.easylesson.Studente.riga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SpinnerAdapter;

import com.beltatro.university.R;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityPrenotateEasyLesson;
import com.beltatro.university.activity.ActivitySceltaCorsoEasyLesson;
import com.beltatro.university.activity.ActivitySceltaInsegnamentoEasyLesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting up the seat-booking profile, and changing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ProfiloEasyLessonTest {

    @Test
    public void setUpProfileFromSpinnersSubjectsAndMail() throws Exception {
        Studente.login(Studente.LUCA);
        ActivityPrenotateEasyLesson prenotate = Studente.prenotazioni(null);
        // No profile yet: the set-up takes the place of the seat-booking screen.
        Wait.until(prenotate::isFinishing);
        Intent next = shadowOf(prenotate).getNextStartedActivity();
        assertEquals(ActivitySceltaCorsoEasyLesson.class.getName(), next.getComponent().getClassName());

        ActivitySceltaCorsoEasyLesson corso = Robolectric.buildActivity(ActivitySceltaCorsoEasyLesson.class, next).setup().get();
        final AppCompatSpinner scuola = corso.findViewById(R.id.spinner_scuola);
        final AppCompatSpinner tipo = corso.findViewById(R.id.spinner_laureatipo);
        final AppCompatSpinner cdl = corso.findViewById(R.id.spinner_corso);
        final AppCompatSpinner curriculum = corso.findViewById(R.id.spinner_curriculum);
        // Waiting on the last spinner means all four have been filled at least once.
        Wait.until(() -> curriculum.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Economia", "Ingegneria"), voci(scuola));

        // Changing the school refills the type and course lists; the wait needs both to hold the
        // expected entries before the type is set.
        scuola.setSelection(voci(scuola).indexOf("Ingegneria"));
        Wait.until(() -> voci(tipo).contains("Laurea triennale") && voci(cdl).contains("Ingegneria gestionale"));
        tipo.setSelection(voci(tipo).indexOf("Laurea triennale"));
        Wait.until(() -> voci(curriculum).equals(Arrays.asList("Reti", "Sistemi")));
        // The course is not chosen by the test; after the type is set, the default selection is
        // asserted.
        assertEquals("Ingegneria informatica", cdl.getSelectedItem());
        // Index 1 picks Sistemi from the two-entry list asserted above.
        curriculum.setSelection(1);
        menu(corso, R.id.action_avanti);
        next = shadowOf(corso).getNextStartedActivity();
        assertEquals("11", next.getStringExtra("PeriodoDidattico"));
        assertEquals("8", next.getStringExtra("CorsoLaurea"));

        ActivitySceltaInsegnamentoEasyLesson insegnamenti = Robolectric.buildActivity(ActivitySceltaInsegnamentoEasyLesson.class, next).setup().get();
        final ExpandableListView lista = insegnamenti.findViewById(R.id.expandableListView_uni);
        // The Fisica 1 row being drawn marks the list as loaded.
        Wait.until(() -> riga(lista, R.id.first_text_view, "Fisica 1") != null);
        // Grouped by year: first year A001-A003, second year A004 and A007.
        assertNotNull(riga(lista, R.id.textView_cell_group, "1 anno"));
        assertNotNull(riga(lista, R.id.textView_cell_group, "2 anno"));
        // Group 0 is the first year with three subjects, and group 1 is the second year with two.
        assertEquals(3, lista.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, lista.getExpandableListAdapter().getChildrenCount(1));
        // Nothing ticked: save is disabled.
        Dialog attesa = dialog();
        // menu returns false for the disabled item and nothing happens, so the current dialog is
        // still the earlier one.
        assertFalse(menu(insegnamenti, R.id.action_salva));
        assertSame(attesa, dialog());

        spunta(lista, "Analisi matematica 1");
        spunta(lista, "Fisica 1");
        spunta(lista, "Sistemi operativi");
        // The second tap unticks Sistemi operativi again, so only two subjects end up in the saved
        // profile, as the later list of two codes shows.
        spunta(lista, "Sistemi operativi");
        // Save is enabled now and opens the mail dialog.
        assertTrue(menu(insegnamenti, R.id.action_salva));

        // The mail dialog refuses an address without "@" and stays open.
        Dialog mail = dialog();
        EditText indirizzo = mail.findViewById(R.id.editText);
        assertEquals("luca.verdi@studenti.uniex.it", indirizzo.getText().toString());
        // The prefilled value is replaced with one that has no "@", to reach the refusal.
        indirizzo.setText("luca.verdi");
        mail.findViewById(R.id.button_conferma).performClick();
        Dialog rifiuto = dialogCon("Inserisci indirizzo mail valido");
        // The mail dialog must still be showing under the refusal, so the address can be corrected
        // in the same dialog.
        assertTrue(mail.isShowing());
        rifiuto.dismiss();

        indirizzo.setText("luca.verdi@esempio.it");
        mail.findViewById(R.id.button_conferma).performClick();
        Dialog salvato = dialogCon("Il tuo profilo è stato salvato");
        premi(salvato, DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(insegnamenti).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OpenLesson", false));
        // CLEAR_TOP is checked by masking the intent's flags.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Back home the seat booking opens on the saved profile.
        prenotate = Studente.prenotazioni(home);
        // The saved profile is read back from the extras of the edit button's intent, not from the
        // subject screen.
        Intent modifica = profilo(prenotate);
        assertEquals(Arrays.asList("A001", "A003"), modifica.getStringArrayListExtra("Insegnamenti"));
        assertEquals("luca.verdi@esempio.it", modifica.getStringExtra("Mail"));
        assertEquals("11", modifica.getStringExtra("PeriodoDidattico"));
        assertEquals("8", modifica.getStringExtra("CorsoLaurea"));
    }

    @Test
    public void modifyProfileAfterTheWarning() throws Exception {
        Studente.login(Studente.ANNA);
        ActivityPrenotateEasyLesson prenotate = Studente.prenotazioni(null);
        // This student already has a profile, so the edit button appears, and its intent carries
        // Modifica true with the current codes.
        Intent next = profilo(prenotate);
        assertTrue(next.getBooleanExtra("Modifica", false));
        assertEquals(Arrays.asList("A001", "A002", "A003"), next.getStringArrayListExtra("Insegnamenti"));

        ActivitySceltaInsegnamentoEasyLesson insegnamenti = Robolectric.buildActivity(ActivitySceltaInsegnamentoEasyLesson.class, next).setup().get();
        final ExpandableListView lista = insegnamenti.findViewById(R.id.expandableListView_uni);
        Wait.until(() -> riga(lista, R.id.first_text_view, "Sistemi operativi") != null);
        assertTrue(casella(lista, "Fondamenti di informatica").isChecked());
        assertFalse(casella(lista, "Sistemi operativi").isChecked());
        // One ticked subject is removed and one unticked subject is added, which gives the three
        // codes asserted at the end.
        spunta(lista, "Fondamenti di informatica");
        spunta(lista, "Sistemi operativi");

        // The warning comes first; Annulla leaves everything as it was.
        menu(insegnamenti, R.id.action_salva);
        Dialog avviso = dialogCon("Sei sicuro di modificare il tuo profilo?");
        premi(avviso, DialogInterface.BUTTON_NEGATIVE);
        // After Annulla no new dialog appears, and the current one is still the warning.
        assertSame(avviso, dialog());
        menu(insegnamenti, R.id.action_salva);
        avviso = dialogCon("Sei sicuro di modificare il tuo profilo?");
        premi(avviso, DialogInterface.BUTTON_POSITIVE);

        // This student's mail is locked by the university: shown, not editable.
        Dialog mail = dialogCon("anna.bianchi@studenti.uniex.it");
        // With editText hidden, the mail is only shown, and confirming accepts it unchanged.
        assertEquals(View.GONE, mail.findViewById(R.id.editText).getVisibility());
        mail.findViewById(R.id.button_conferma).performClick();
        Dialog salvato = dialogCon("Il tuo profilo è stato salvato");
        premi(salvato, DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(insegnamenti).getNextStartedActivity();
        assertTrue(home.getBooleanExtra("OpenLesson", false));

        next = profilo(Studente.prenotazioni(home));
        // The saved codes reflect the one removal and the one addition made above.
        assertEquals(Arrays.asList("A001", "A003", "A004"), next.getStringArrayListExtra("Insegnamenti"));
    }

    /** Waits for the seat-booking profile and returns what "Modifica profilo" starts. */
    static Intent profilo(final ActivityPrenotateEasyLesson prenotate) throws Exception {
        final View modifica = prenotate.findViewById(R.id.button_modifica_profilo);
        // The button appears only once the profile has loaded, so it is polled before the tap.
        Wait.until(() -> modifica.getVisibility() == View.VISIBLE);
        modifica.performClick();
        Intent next = shadowOf(prenotate).getNextStartedActivity();
        assertEquals(ActivitySceltaInsegnamentoEasyLesson.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Performs a toolbar menu item as a tap would (nothing when it is disabled); true if it was enabled. */
    static boolean menu(android.app.Activity activity, int id) throws Exception {
        // Wait.until with a condition that is true from the start serves as a settle point around
        // the tap, before the menu is read and after the item is performed.
        Wait.until(() -> true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The enabled state is read before the action, since performing the item may change the
        // menu.
        boolean enabled = toolbar.getMenu().findItem(id).isEnabled();
        toolbar.getMenu().performIdentifierAction(id, 0);
        Wait.until(() -> true);
        return enabled;
    }

    private static CheckBox casella(ExpandableListView lista, String nome) {
        // The checkbox is found inside the row whose title text matches.
        return riga(lista, R.id.first_text_view, nome).findViewById(R.id.checkbox_2);
    }

    /** Ticks or unticks the row's box, which must be drawn (have a width) to be tapped. */
    private static void spunta(final ExpandableListView lista, String nome) throws Exception {
        CheckBox casella = casella(lista, nome);
        // A zero width means the row was not laid out, and a tap on it would not be meaningful.
        assertTrue(nome + ": the box has no width", casella.getWidth() > 0);
        casella.performClick();
        Wait.until(() -> true);
    }

    /**
     * Reads every adapter item as text through String.valueOf, so spinners can be compared as
     * plain lists; an empty adapter gives an empty list.
     */
    private static List<String> voci(AppCompatSpinner spinner) {
        List<String> out = new ArrayList<>();
        SpinnerAdapter a = spinner.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }
}
