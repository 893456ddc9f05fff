/*
 * Robolectric tests for downloading notification messages for the saved profiles and for uploading
 * profiles to the push service when a profile is saved, modified or deleted. The JUnit runner
 * calls setUp before each test; it collects every ACTION_DATA_DOWNLOADED broadcast into a shared
 * list and builds the home, which starts its own downloads. download clears that list, starts one
 * ThreadDownloadNotifications, and polls outcome until a matching broadcast appears. profilo
 * builds an Orario the way the screens do, after the period's timetable has been fetched, and the
 * profile test compares what Profili.profiliPush reads back with
 * Common.state.getNotificationsProfile.
 */
package com.beltatro.university.notifiche;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.StandIn;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityGestioneProfili;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityMaterie;
import com.beltatro.university.model.FiltroOrario;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.profili.Profili;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadNotifications;
import com.beltatro.university.synchronization.ThreadDownloadTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Notifications for the saved profiles, and the upload of the profiles to the push server. */
@RunWith(RobolectricTestRunner.class)
public class NotificheTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and read by outcome; download clears it, so broadcasts from earlier
     * downloads (such as the home's university download) cannot be taken for the current result.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Registered before the home is built, so the broadcast of the home's first notification
        // download is caught too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("ACTION_DATA_DOWNLOADED"));
        // The home downloads the university and then, push being enabled, the notifications.
        Robolectric.buildActivity(ActivityHome.class).setup();
        // outcome skips success broadcasts for other objects, so this waits for the notification
        // download (or for any failure), not for the university download.
        Wait.until(() -> outcome() != null);
    }

    @Test
    public void downloadStoresTheMessagesOfTheSavedProfilesAndKeepsDeletedOnesDeleted() throws Exception {
        // Two profiles on different periods (101 and 201); the expected message sets below depend
        // on both filters.
        Common.state.addOrario(profilo(101, "Ingegneria informatica", "Sistemi", "A001", "A002"));
        Common.state.addOrario(profilo(201, "Economia aziendale", "Comune", "E001"));

        // m1 (A001), m2 (L8, first year), m4 (ECO); not m3 (curriculum INF-R) nor m5 (E002).
        download(Common.pushUrl);
        // Compared as sets, so the order in which messages are held or stored does not matter; the
        // same set must be in memory and in the Store.
        assertEquals(ids("m1", "m2", "m4"), ids(Common.state.getNotificationMessages()));
        assertEquals(ids("m1", "m2", "m4"), ids(Store.loadNotification(app).values()));

        // m1 is deleted and then downloaded again; it must stay out of both memory and storage, so
        // a deletion has to survive a fresh download.
        Common.state.deleteMessage(Common.state.GetNotificationMap().get("m1"));
        download(Common.pushUrl);
        assertEquals(ids("m2", "m4"), ids(Common.state.getNotificationMessages()));
        assertEquals(ids("m2", "m4"), ids(Store.loadNotification(app).values()));

        // /uni.xml answers XML to a POST too, so this address gives an answer that is not JSON.
        Intent error = download("http://localhost:8099/uni.xml?x=");
        // The failure is read from the broadcast that download returns: its
        // ACTION_CONNECTION_ERROR_VALUE text must be the erroreDati string.
        assertEquals(app.getString(R.string.erroreDati), error.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE").toString());
    }

    @Test
    public void savingModifyingAndDeletingAProfileUploadsTheProfiles() throws Exception {
        // Save a new profile: every first-year "Sistemi" subject (A001, A002, A003) is ticked.
        Common.settingsModify = false;
        Common.currentOrario = profilo(101, "Ingegneria informatica", "Sistemi");
        ActivityMaterie materie = Robolectric.buildActivity(ActivityMaterie.class).setup().get();
        shadowOf(materie).clickMenuItem(R.id.action_salva);
        // The progress dialog is kept so the wait can tell when a different dialog, the
        // confirmation, becomes the latest.
        Dialog progress = ShadowDialog.getLatestDialog();
        Wait.until(() -> ShadowDialog.getLatestDialog() != progress); // the confirmation, shown after the upload
        // One uploaded entry per ticked subject: three for A001, A002 and A003.
        assertEquals(3, Profili.profiliPush().length());
        assertEquals(Common.state.getNotificationsProfile().toString(), Profili.profiliPush().toString());

        // Modify it: untick Fisica 1.
        Common.settingsModify = true;
        // The profile just saved; it is the only one, so it is at index 0.
        Common.currentOrario = Common.state.getOrariSalvati().get(0);
        ActivityMaterie modifica = Robolectric.buildActivity(ActivityMaterie.class).setup().get();
        ListView list = modifica.findViewById(R.id.listView_corsi);
        // Each row is bound fresh with getView(i, null, list) and matched by subject name, so the
        // test does not depend on Fisica 1's position in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.first_text_view)).getText().toString().equals("Fisica 1"))
                row.findViewById(R.id.checkbox_2).performClick();
        }
        shadowOf(modifica).clickMenuItem(R.id.action_salva);
        // When modifying, saving closes the screen instead of showing a confirmation, so the wait
        // is on isFinishing.
        Wait.until(modifica::isFinishing);
        // Two entries remain after unticking one of the three subjects.
        assertEquals(2, Profili.profiliPush().length());
        assertEquals(Common.state.getNotificationsProfile().toString(), Profili.profiliPush().toString());

        // Delete it from the profiles screen.
        ActivityGestioneProfili gestione = Robolectric.buildActivity(ActivityGestioneProfili.class).setup().visible().get();
        RecyclerView profili = gestione.findViewById(R.id.my_recycler_view);
        profili.getChildAt(0).findViewById(R.id.elimina).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no profile left the screen goes back to the home, after the upload.
        Wait.until(() -> shadowOf(gestione).peekNextStartedActivity() != null);
        // An empty upload once the last profile is deleted.
        assertEquals(0, Profili.profiliPush().length());
    }

    /** A saved profile built as the profile screens build it: the period's timetable, a first-year path and its subjects. */
    private Orario profilo(int periodId, String corso, String curriculum, String... codici) throws Exception {
        // Looked up in the university the home loaded during setUp.
        PeriodoDidattico periodo = Common.state.GetPeriodoDidatticoFromId(periodId);
        ThreadDownloadTime download = new ThreadDownloadTime(app, periodo);
        // join blocks until the timetable download ends, so the period's subjects are filled in
        // before the loop below reads them.
        download.start();
        download.join();
        Orario orario = new Orario();
        orario.setPeriodoDidattico(periodo);
        orario.setFiltro(new FiltroOrario("Laurea triennale", corso, "1", curriculum));
        orario.setEtichetta("Profilo " + periodId);
        // Codes that are not among the period's subjects are skipped; with no codes, the profile
        // has no subjects ticked.
        for (Insegnamento i : periodo.getInsegnamenti())
            if (Arrays.asList(codici).contains(i.getCodice()))
                orario.addInsegnamentoOrario(i);
        return orario;
    }

    /** Runs a notification download and returns its broadcast. */
    private Intent download(String url) throws Exception {
        // Clearing first makes outcome look only at this run's broadcasts.
        broadcasts.clear();
        new ThreadDownloadNotifications(app, url).start();
        Wait.until(() -> outcome() != null);
        return outcome();
    }

    /** The broadcast of a notification download: success with DOWNLOAD_NOTIFICATIONS, or a failure. */
    private Intent outcome() {
        // Returns the first broadcast that either lacks a true DOWNLOADED_OK_VALUE (a failure from
        // any download) or reports DOWNLOAD_NOTIFICATIONS; a missing DOWNLOADED_OBJECT reads as -1
        // and never matches. Returns null while none has arrived.
        for (Intent i : broadcasts)
            if (!i.getBooleanExtra("DOWNLOADED_OK_VALUE", false) || i.getIntExtra("DOWNLOADED_OBJECT", -1) == Common.DOWNLOAD_NOTIFICATIONS)
                return i;
        return null;
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Null entries are skipped, so a collection holding nulls still compares by message ids alone.
     */
    private static Set<String> ids(Collection<NotificationMessage> messages) {
        Set<String> ids = new HashSet<>();
        for (NotificationMessage m : messages)
            if (m != null)
                ids.add(m.getMessageId());
        return ids;
    }
}
