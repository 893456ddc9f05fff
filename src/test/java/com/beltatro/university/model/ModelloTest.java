/*
 * Checks model classes through the code that uses them. A profile built from res/raw/test.xml
 * drives ActivityCurriculum and ActivityMaterie, and the same profile with a filter and chosen
 * subjects is posted by ThreadUploadProfile and filters the notifications
 * ThreadDownloadNotifications fetches. Profile cards in ActivityGestioneProfili label which
 * periods are still valid, and an EasyLessonSlot is round-tripped through a Parcel. The tests
 * share the static Common.state, which orarioDiTest replaces with a new State over an empty
 * Universita.
 */
package com.beltatro.university.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.StandIn;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityCurriculum;
import com.beltatro.university.activity.ActivityGestioneProfili;
import com.beltatro.university.activity.ActivityMaterie;
import com.beltatro.university.profili.Profili;
import com.beltatro.university.synchronization.ThreadDownloadNotifications;
import com.beltatro.university.synchronization.ThreadUploadProfile;
import com.beltatro.university.synchronization.XmlManagerTimeTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** The model's behaviour, through the screens and threads that use it. */
@RunWith(RobolectricTestRunner.class)
public class ModelloTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Profili.fine runs after every test, whether it passed or failed.
        Profili.fine();
    }

    /** A lesson profile of period 101 over res/raw/test.xml, its subjects in reverse order. */
    private Orario orarioDiTest() throws Exception {
        String xml;
        try (InputStream in = context.getResources().openRawResource(R.raw.test)) {
            // With the \A delimiter the Scanner returns the whole stream as a single token.
            xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        XmlManagerTimeTable.TimeTableParseData t = XmlManagerTimeTable.parseTimeTable(xml);
        // The subjects are reversed so that any order seen on screen comes from the screen itself,
        // not from the file.
        Collections.reverse(t.insegnamenti);
        Orario o = new Orario();
        o.setFacolta("Ingegneria");
        o.setPeriodoDidattico(new PeriodoDidattico(101, "Primo semestre", "http://localhost:8099/orario/101.xml",
                null, null, 0, true, t.facoltaId, t.insegnamenti, "2026/2027"));
        // Common.state is replaced here, so each test that builds this profile starts from an
        // empty state.
        Common.state = new State();
        Common.state.setUniversity(new Universita());
        return o;
    }

    @Test
    public void curriculumChainAndSubjectOrderAndSearch() throws Exception {
        Intent intent = new Intent(context, ActivityCurriculum.class).putExtra("Orario", orarioDiTest());
        ActivityCurriculum c = Robolectric.buildActivity(ActivityCurriculum.class, intent).setup().get();
        // Profili.voci gives the choices at one level of the chain. Picking a path narrows the
        // later levels: Laurea triennale then Ingegneria meccanica leaves only "1" and "Percorso
        // unico", while Ingegneria informatica year 1 gives "Comune".
        assertEquals(asList("Laurea magistrale", "Laurea triennale"), Profili.voci(c, 0));
        Profili.percorso(c, "Laurea triennale", "Ingegneria meccanica");
        assertEquals(asList("Ingegneria informatica", "Ingegneria meccanica"), Profili.voci(c, 1));
        assertEquals(asList("1"), Profili.voci(c, 2));
        assertEquals(asList("Percorso unico"), Profili.voci(c, 3));
        Profili.percorso(c, "Laurea triennale", "Ingegneria informatica", "1");
        assertEquals(asList("Comune"), Profili.voci(c, 3));

        final ActivityMaterie m = Profili.avanti(c);
        assertEquals(asList("Analisi matematica 1", "Fondamenti di informatica"), Profili.materie(m));
        EditText cerca = m.findViewById(R.id.search_materie);
        // The search matches more than subject names: this text keeps only Fondamenti di
        // informatica and the code A001 keeps only Analisi matematica 1. The list changes after
        // the text does, hence the waits.
        cerca.setText("Paolo Galli");
        Wait.until(() -> Profili.materie(m).equals(asList("Fondamenti di informatica")));
        cerca.setText("A001");
        Wait.until(() -> Profili.materie(m).equals(asList("Analisi matematica 1")));
    }

    @Test
    public void notificationProfilesAndDeletedMessages() throws Exception {
        StandIn.start();
        // The upload and the download both use Common.pushUrl, so it is set from the app's own
        // resource first.
        Common.pushUrl = context.getString(R.string.url_push);
        Orario o = orarioDiTest();
        o.setFiltro(new FiltroOrario("Laurea triennale", "Ingegneria informatica", "1", "Comune"));
        // Every subject except A002 joins the profile, which fixes what the upload sends.
        for (Insegnamento i : o.getInsegnamenti())
            if (!i.getCodice().equals("A002")) o.addInsegnamentoOrario(i);
        Common.state.addOrario(o);

        ThreadUploadProfile.postProfile(context);
        // The first entry sent is M101, with no degree course or curriculum keys. The second is
        // A001, carrying faculty, period, degree course and curriculum.
        JSONArray profili = Profili.profiliPush();
        JSONObject m101 = profili.getJSONObject(0), a001 = profili.getJSONObject(1);
        assertEquals("A001", a001.getString("insegnamento"));
        assertEquals("ING", a001.getString("facolta"));
        assertEquals(101, a001.getInt("periodo_didattico"));
        assertEquals("L8", a001.getString("corso_di_laurea"));
        assertEquals("ING-INF-1", a001.getString("curriculum"));
        assertEquals("M101", m101.getString("insegnamento"));
        assertFalse(m101.has("corso_di_laurea") || m101.has("curriculum"));

        new ThreadDownloadNotifications(context, Common.pushUrl).execute();
        // The first download returns m2 before m1. After m1 is deleted, the next download does not
        // bring it back.
        assertEquals(asList("m2", "m1"), ids());
        Common.state.deleteMessage(Common.state.GetNotificationMap().get("m1"));
        new ThreadDownloadNotifications(context, Common.pushUrl).execute();
        assertEquals(asList("m2"), ids());
    }

    private static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (NotificationMessage m : Common.state.getNotificationMessages()) ids.add(m.getMessageId());
        return ids;
    }

    @Test
    public void profileCardsTellWhichPeriodsAreStillValid() throws Exception {
        Profili.home();
        // Period 101 is the enabled one and 203 the disabled one in the university that
        // Profili.home loads.
        PeriodoDidattico abilitato = null, disabilitato = null;
        for (PeriodoDidattico p : Common.state.getUniversity().getDidacticPeriods()) {
            if (p.getId() == 101) abilitato = p;
            if (p.getId() == 203) disabilitato = p;
        }
        // Three profiles are added: one valid period, one disabled period and one empty
        // PeriodoDidattico.
        for (PeriodoDidattico p : asList(abilitato, disabilitato, new PeriodoDidattico())) {
            Orario o = new Orario();
            o.setPeriodoDidattico(p);
            Common.state.addOrario(o);
        }
        ActivityGestioneProfili g = Robolectric.buildActivity(ActivityGestioneProfili.class).setup().get();
        RecyclerView rv = g.findViewById(R.id.my_recycler_view);
        String invalido = g.getString(R.string.invalid_calendar);
        // Only the valid card shows its academic year and period name. The disabled and empty ones
        // both show invalid_calendar, and editing an invalid card starts no activity.
        assertEquals(abilitato.getAnnoAccademico() + " Primo semestre", periodo(Profili.card(rv, 0)));
        assertEquals(invalido, periodo(Profili.card(rv, 1)));
        assertEquals(invalido, periodo(Profili.card(rv, 2)));
        Profili.card(rv, 1).findViewById(R.id.modifica).performClick();
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    private static String periodo(View card) {
        return ((TextView) card.findViewById(R.id.periodo)).getText().toString();
    }

    @Test
    public void easyLessonSlotSurvivesAParcel() throws Exception {
        EasyLessonSlot slot = new EasyLessonSlot(new JSONObject("{\"data\":\"2026-10-05\",\"ora_inizio\":\"09:00\","
                + "\"ora_fine\":\"13:00\",\"sede\":\"Sede centrale\",\"qr\":\"QR-11\",\"prenotazioni\":["
                + "{\"entry_id\":11,\"nome\":\"Analisi matematica 1\",\"aula\":\"B1\",\"ora_inizio\":\"09:00\",\"ora_fine\":\"11:00\","
                + "\"prenotata\":true,\"last_minute\":false,\"prenotabile\":true,\"posto\":12,\"capacita\":100,\"presenti\":40,\"note\":null},"
                + "{\"entry_id\":12,\"nome\":\"Fisica 1\",\"aula\":\"Lab 3\",\"ora_inizio\":\"11:00\",\"ora_fine\":\"13:00\","
                + "\"prenotata\":false,\"last_minute\":true,\"prenotabile\":false,\"posto\":0,\"capacita\":30,\"presenti\":30,\"note\":\"Posto libero\"}]}"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(slot, 0);
        // The data position is rewound to 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        EasyLessonSlot copia = parcel.readParcelable(EasyLessonSlot.class.getClassLoader());
        parcel.recycle();

        assertEquals(slot.getData(), copia.getData());
        assertEquals(asList("09:00", "13:00", "Sede centrale", "QR-11"),
                asList(copia.getOra_inizio(), copia.getOra_fine(), copia.getSede(), copia.getQr()));
        assertEquals(2, copia.getPrenotazioni().size());
        EasyLessonLezione a = copia.getPrenotazioni().get(0), b = copia.getPrenotazioni().get(1);
        // The integers come straight from the JSON: entry 11 has seat 12, capacity 100 and 40
        // present; entry 12 has seat 0 and capacity 30.
        assertEquals(asList(11, 12, 100, 40, 0, 30), asList(a.getEntry_id(), a.getPosto(), a.getCapacita(), a.getPresenti(), b.getPosto(), b.getCapacita()));
        assertEquals(asList("Analisi matematica 1", "B1", "Fisica 1", "11:00", "Posto libero"),
                asList(a.getNome(), a.getAula(), b.getNome(), b.getOra_inizio(), b.getNote()));
        assertEquals(asList(true, false, true, false, true, false),
                asList(a.isPrenotata(), a.isLast_minute(), a.isPrenotabile(), b.isPrenotata(), b.isLast_minute(), b.isPrenotabile()));
        // A JSON null note comes back as Java null, while the other entry's note text survives the
        // round trip.
        assertNull(a.getNote());
    }
}
