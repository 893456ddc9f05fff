/*
 * Robolectric tests that walk the add-profile screens through the Profili helpers. Before each
 * test, Profili.home waits until the university is stored. After each test, Profili.fine clears
 * the spinner property that home sets. One test runs the whole path from period to subject search,
 * save and upload; one checks that a timetable arriving while the screen is created but not
 * resumed still closes the waiting dialog; one checks that an unpublished period and an empty
 * label are refused.
 */
package com.beltatro.university.profili;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityCurriculum;
import com.beltatro.university.activity.ActivityMaterie;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Orario;
import com.beltatro.university.store.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Adding a lesson profile through ActivityAddProfile, ActivityCurriculum and ActivityMaterie. */
@RunWith(RobolectricTestRunner.class)
public class AggiuntaProfiloTest {

    @Before
    public void setUp() throws Exception {
        Profili.home();
    }

    @After
    public void tearDown() {
        Profili.fine();
    }

    @Test
    public void lessonProfileIsChosenSearchedSavedAndUploaded() throws Exception {
        // Lessons, first faculty (position 0), first period (position 0).
        ActivityCurriculum c = Profili.periodo(true, 0, 0);
        assertEquals(asList("Laurea magistrale", "Laurea triennale"), Profili.voci(c, 0));

        ((EditText) c.findViewById(R.id.editext_etichetta)).setText("Primo anno");
        Profili.percorso(c, "Laurea triennale", "Ingegneria informatica", "1", "Sistemi");
        // The curriculum spinner (level 3) is filled only after the three spinners above it have
        // been chosen.
        assertEquals(asList("Reti", "Sistemi"), Profili.voci(c, 3));

        ActivityMaterie m = Profili.avanti(c);
        assertEquals(3, Profili.materie(m).size());
        assertTrue(Profili.materie(m).containsAll(asList("Analisi matematica 1", "Fisica 1", "Fondamenti di informatica")));

        ((EditText) m.findViewById(R.id.search_materie)).setText("gallo");
        // The list is filtered after the text changes, so the test polls until exactly one subject
        // remains instead of asserting at once.
        Wait.until(() -> Profili.materie(m).size() == 1);
        assertEquals("Fondamenti di informatica", Profili.materie(m).get(0));

        Profili.salva(m);
        List<Orario> salvati = Store.loadOrari(m);
        assertEquals(1, salvati.size());
        assertEquals("Primo anno", salvati.get(0).getEtichetta());
        List<String> codici = new ArrayList<>();
        for (Insegnamento i : salvati.get(0).getInsegnamentiDaMostrare()) codici.add(i.getCodice());
        // Exactly the three first-year Sistemi codes, with no extras.
        assertTrue(codici.containsAll(asList("A001", "A002", "A003")) && codici.size() == 3);
        // The distinct uploaded codes must match the saved subjects in the same order.
        assertEquals(codici, Profili.insegnamentiPush());
    }

    @Test
    public void timetableArrivingWhileTheScreenIsInTheBackgroundEndsTheWait() throws Exception {
        Orario orario = new Orario();
        orario.setPeriodoDidattico(Common.state.getUniversity().getFaculties().get(1).getPeriodiDidattici().get(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCurriculum.class).putExtra("Orario", orario);
        // Only create() is run, so the activity is never resumed; the test shows that the
        // timetable download still ends the waiting dialog in that state.
        ActivityCurriculum c = Robolectric.buildActivity(ActivityCurriculum.class, intent).create().get();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("Laurea magistrale", "Laurea triennale"), Profili.voci(c, 0));
    }

    @Test
    public void unpublishedPeriodAndEmptyLabelAreRefused() throws Exception {
        // Period position 1 of the first faculty has no published timetable, so choosing it gives
        // the orarioNonPubblicato toast.
        ActivityCurriculum nonPubblicato = Profili.periodo(true, 0, 1);
        assertEquals(nonPubblicato.getString(R.string.orarioNonPubblicato), ShadowToast.getTextOfLatestToast());

        ActivityCurriculum c = Profili.periodo(true, 0, 0);
        ((EditText) c.findViewById(R.id.editext_etichetta)).setText("");
        c.onClickAvanti();
        assertEquals(c.getString(R.string.erroreEtichetta), ShadowToast.getTextOfLatestToast());
        // No screen is started when the label is empty.
        assertNull(shadowOf(c).getNextStartedActivity());
    }
}
