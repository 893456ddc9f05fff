/*
 * Robolectric tests for ActivityGestioneProfili and ActivityCurriculum: renaming, deleting and
 * modifying a saved profile, removing it from the curriculum screen, and building profiles from
 * the study plan. Each test starts from Profili.home and usually saves a first-year Sistemi
 * profile with Profili.nuovoProfilo. The gestione and profili fields are set by apriGestione,
 * which builds the screen only after the profile exists. Results are checked in three places: the
 * Store, the cards bound by the list's adapter, and the profiles that Profili.profiliPush reads
 * back.
 */
package com.beltatro.university.profili;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityCurriculum;
import com.beltatro.university.activity.ActivityGestioneProfili;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityMaterie;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.model.ElementoLibretto;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Orario;
import com.beltatro.university.store.Store;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Managing the saved profiles and creating them from the study plan. */
@RunWith(RobolectricTestRunner.class)
public class GestioneProfiliTest {
    /**
     * The four spinner choices for the profile these tests save; it ticks three subjects (A001,
     * A002, A003).
     */
    private static final String[] SISTEMI_1 = {"Laurea triennale", "Ingegneria informatica", "1", "Sistemi"};

    private ActivityGestioneProfili gestione;
    private RecyclerView profili;

    @Before
    public void setUp() throws Exception {
        Profili.home();
    }

    @After
    public void tearDown() {
        Profili.fine();
    }

    /**
     * Called after the profile is saved, so the list's adapter is built from the profiles already
     * stored.
     */
    private void apriGestione() {
        gestione = Robolectric.buildActivity(ActivityGestioneProfili.class).setup().get();
        profili = gestione.findViewById(R.id.my_recycler_view);
    }

    private static String testo(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void listedProfileIsRenamed() throws Exception {
        Profili.nuovoProfilo("Primo anno", SISTEMI_1);
        apriGestione();
        assertEquals(1, profili.getAdapter().getItemCount());
        // A fresh view holder bound to position 0, so it shows the adapter's current data.
        View card = Profili.card(profili, 0);
        assertEquals("Primo anno", testo(card, R.id.titolo_text));
        assertEquals("Ingegneria informatica", testo(card, R.id.struttura));

        card.findViewById(R.id.rinomina).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etichetta)).setText("Sistemi");
        Profili.conferma();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The new label must be stored, and a card bound again must show it.
        assertEquals("Sistemi", Store.loadOrari(gestione).get(0).getEtichetta());
        assertEquals("Sistemi", testo(Profili.card(profili, 0), R.id.titolo_text));
    }

    @Test
    public void deletedProfileIsUploadedAndStoredAway() throws Exception {
        Profili.nuovoProfilo("Primo anno", SISTEMI_1);
        // One uploaded entry per ticked subject, before the deletion.
        assertEquals(3, Profili.profiliPush().length());
        apriGestione();
        Profili.card(profili, 0).findViewById(R.id.elimina).performClick();
        Profili.conferma();

        // The home is started only after the upload, so the Store and push checks below come after
        // this wait.
        Wait.until(() -> shadowOf(gestione).peekNextStartedActivity() != null);
        assertTrue(Store.loadOrari(gestione).isEmpty());
        assertEquals(0, Profili.profiliPush().length());
        Intent home = shadowOf(gestione).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        // The home is asked to open the agenda.
        assertTrue(home.getBooleanExtra("OpenAgenda", false));
    }

    @Test
    public void modifiedProfileKeepsItsTicks() throws Exception {
        Profili.nuovoProfilo("Primo anno", SISTEMI_1);
        apriGestione();
        Profili.card(profili, 0).findViewById(R.id.modifica).performClick();
        // Built from the intent the modifica button started, so it opens on the saved profile.
        ActivityMaterie m = Robolectric.buildActivity(ActivityMaterie.class, shadowOf(gestione).getNextStartedActivity()).setup().get();
        // Found by name, and the same index is reused for the second screen below.
        int fisica = Profili.materie(m).indexOf("Fisica 1");
        assertTrue(Profili.spunta(m, fisica).isChecked());
        Profili.spunta(m, fisica).performClick();
        Profili.salva(m);
        assertEquals(2, Store.loadOrari(m).get(0).getInsegnamentiDaMostrare().size());
        // Unticking Fisica 1 leaves A001 and A002 uploaded, so Fisica 1 is A003.
        assertEquals(asList("A001", "A002"), Profili.insegnamentiPush());

        Profili.card(profili, 0).findViewById(R.id.modifica).performClick();
        // A second screen, opened again from the same card, must show the saved ticks: Fisica 1
        // off, Analisi matematica 1 still on.
        m = Robolectric.buildActivity(ActivityMaterie.class, shadowOf(gestione).getNextStartedActivity()).setup().get();
        assertFalse(Profili.spunta(m, fisica).isChecked());
        assertTrue(Profili.spunta(m, Profili.materie(m).indexOf("Analisi matematica 1")).isChecked());
    }

    @Test
    public void removeFromCurriculumReturnsToTheProfilesPage() throws Exception {
        Orario orario = Profili.nuovoProfilo("Primo anno", SISTEMI_1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCurriculum.class).putExtra("Orario", orario);
        final ActivityCurriculum c = Robolectric.buildActivity(ActivityCurriculum.class, intent).setup().get();
        // The remove button is shown because the curriculum screen is opened on an existing
        // profile.
        assertEquals(View.VISIBLE, c.findViewById(R.id.button_remove).getVisibility());
        c.onClickRemove(c.findViewById(R.id.button_remove));
        Profili.conferma();

        Wait.until(() -> shadowOf(c).peekNextStartedActivity() != null);
        assertTrue(Store.loadOrari(c).isEmpty());
        Intent home = shadowOf(c).getNextStartedActivity();
        // The PROFILI extra makes the new home show FragmentImpostazioni in its fragment
        // container.
        assertTrue(home.getBooleanExtra("PROFILI", false));
        ActivityHome h = Robolectric.buildActivity(ActivityHome.class, home).setup().get();
        assertTrue(h.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentImpostazioni);
    }

    @Test
    public void autoCreateMakesTheProfilesOfTheStudyPlan() throws Exception {
        apriGestione();
        // Set to an empty array before each call.
        Common.libretto = new JSONArray();
        // A study plan that gives no profile ends the wait.
        Common.elementi_libretto = new ArrayList<>(asList(new ElementoLibretto("CC-X999", false)));
        gestione.autoCreateProfile();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Store.loadOrari(gestione).isEmpty());

        // A001 and A002 belong to period 101 and E001 to 201. The entry flagged true (A004) and
        // the one with a null code are missing from the expected profiles below, and the null code
        // must not stop the others.
        Common.elementi_libretto = new ArrayList<>(asList(new ElementoLibretto("CC-A001", false),
                new ElementoLibretto("CC-A002", false), new ElementoLibretto("CC-A004", true),
                new ElementoLibretto(null, false), new ElementoLibretto("CC-E001", false)));
        gestione.autoCreateProfile();
        // The profiles are saved asynchronously, so the test polls the Store until both exist.
        Wait.until(() -> Store.loadOrari(gestione).size() == 2);

        // Keyed by period id in a TreeMap, so the comparison does not depend on the order in which
        // profiles are stored.
        Map<Integer, List<String>> mostrati = new TreeMap<>();
        for (Orario o : Store.loadOrari(gestione)) {
            List<String> codici = new ArrayList<>();
            for (Insegnamento i : o.getInsegnamentiDaMostrare()) codici.add(i.getCodice_combinato());
            mostrati.put(o.getPeriodoDidattico().getId(), codici);
        }
        List<String> ing = asList("CC-A001", "CC-A002"), eco = asList("CC-E001");
        Map<Integer, List<String>> attesi = new TreeMap<>();
        attesi.put(101, ing);
        attesi.put(201, eco);
        assertEquals(attesi, mostrati);
        // Once the profiles are made, the screen starts ActivityGestioneProfili again.
        assertEquals(ActivityGestioneProfili.class.getName(), shadowOf(gestione).getNextStartedActivity().getComponent().getClassName());
    }
}
