package com.beltatro.university.profili;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.StandIn;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityAddProfile;
import com.beltatro.university.activity.ActivityCurriculum;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityMaterie;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Orario;
import com.beltatro.university.store.Store;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The profile tests' one helper: the home with the university downloaded from the stand-in, the
 * steps of the add-profile screens, and small look-ups. Not a test (its name does not end in Test).
 */
public final class Profili {
    private static final int[] SPINNER = {R.id.spinner_laureatipo, R.id.spinner_corso, R.id.spinner_anno, R.id.spinner_curriculum};

    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    /** The ActivityCurriculum that periodo opened last. */
    private static ActivityController<ActivityCurriculum> aperta;

    private Profili() {
    }

    /** Gives the spinners back Robolectric's default selection (for the other areas' tests). */
    public static void fine() {
        System.clearProperty(REAL_SPINNER);
    }

    /**
     * Starts the stand-in and the home, and waits until the university is downloaded and stored.
     * Spinners select as on a device (no selection event for an empty adapter) until fine().
     */
    public static ActivityHome home() throws Exception {
        System.setProperty(REAL_SPINNER, "true");
        StandIn.start();
        final ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Wait.until(() -> !Store.loadUni(home).getFaculties().isEmpty());
        return home;
    }

    /**
     * ActivityAddProfile (lessons or exams): picks the period of the faculty (list positions) and
     * returns the ActivityCurriculum it opens, once its timetable download has ended.
     */
    public static ActivityCurriculum periodo(boolean lezioni, int facolta, int periodo) throws Exception {
        Common.course = lezioni;
        ActivityAddProfile add = Robolectric.buildActivity(ActivityAddProfile.class).setup().get();
        assertEquals(add.getString(lezioni ? R.string.scegliarea1 : R.string.scegliarea2), add.getSupportActionBar().getTitle());
        ExpandableListView list = add.findViewById(R.id.expandableListView_uni);
        list.expandGroup(facolta);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(facolta, periodo)), periodo);
        Intent intent = shadowOf(add).getNextStartedActivity();
        aperta = Robolectric.buildActivity(ActivityCurriculum.class, intent).setup();
        ActivityCurriculum curriculum = aperta.get();
        Wait.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return curriculum;
    }

    /** The items of one of ActivityCurriculum's spinners (or any AdapterView). */
    public static List<String> voci(AdapterView<?> view) {
        List<String> voci = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) voci.add(String.valueOf(view.getAdapter().getItem(i)));
        return voci;
    }

    public static List<String> voci(ActivityCurriculum c, int livello) {
        return voci((Spinner) c.findViewById(SPINNER[livello]));
    }

    /** Chooses laurea tipo, corso, anno and curriculum in the chained spinners, as the user does. */
    public static void percorso(ActivityCurriculum c, String... valori) {
        for (int k = 0; k < valori.length; k++) {
            Spinner s = c.findViewById(SPINNER[k]);
            s.setSelection(voci(s).indexOf(valori[k]), false);
            ShadowLooper.idleMainLooper();
        }
    }

    /** onClickAvanti and the ActivityMaterie it starts. */
    public static ActivityMaterie avanti(ActivityCurriculum c) {
        c.onClickAvanti();
        return Robolectric.buildActivity(ActivityMaterie.class, shadowOf(c).getNextStartedActivity()).setup().get();
    }

    /** Subject names as ActivityMaterie lists them. */
    public static List<String> materie(ActivityMaterie m) {
        ListView list = m.findViewById(R.id.listView_corsi);
        List<String> nomi = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) nomi.add(((Insegnamento) list.getAdapter().getItem(i)).getName());
        return nomi;
    }

    /** The checkbox of row i of ActivityMaterie, bound as the list binds it. */
    public static CheckBox spunta(ActivityMaterie m, int i) {
        ListView list = m.findViewById(R.id.listView_corsi);
        return list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox_2);
    }

    /** onClickSalva; waits for the confirmation dialog (new profile) or for the screen to close (modify). */
    public static void salva(final ActivityMaterie m) throws Exception {
        final boolean modifica = Common.settingsModify;
        m.onClickSalva();
        Wait.until(() -> {
            if (modifica) return m.isFinishing();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
    }

    /** A lesson profile of the first period of the first faculty (ING 101), saved through the screens. */
    public static Orario nuovoProfilo(String etichetta, String... percorso) throws Exception {
        ActivityCurriculum c = periodo(true, 0, 0);
        ((EditText) c.findViewById(R.id.editext_etichetta)).setText(etichetta);
        percorso(c, percorso);
        salva(avanti(c));
        // Going on to the agenda finishes the screens of the new profile.
        aperta.pause().stop().destroy();
        return Common.currentOrario;
    }

    /** Card i of a RecyclerView of profiles, bound by its current adapter. */
    public static View card(RecyclerView rv, int i) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    /** Clicks the positive button of the latest (support) alert dialog. */
    public static void conferma() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        else
            ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The profiles last uploaded to the stand-in's push service (GET /push/profili). */
    public static JSONArray profiliPush() throws Exception {
        return StandIn.get("/push/profili").getJSONArray("profili");
    }

    /** The distinct subject codes of the uploaded profiles. */
    public static List<String> insegnamentiPush() throws Exception {
        JSONArray profili = profiliPush();
        List<String> codici = new ArrayList<>();
        for (int i = 0; i < profili.length(); i++) {
            String c = profili.getJSONObject(i).getString("insegnamento");
            if (!codici.contains(c)) codici.add(c);
        }
        return codici;
    }
}
