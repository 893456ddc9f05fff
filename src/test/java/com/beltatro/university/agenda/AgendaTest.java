/*
 * Drives the agenda section of the home activity under Robolectric against known weekly lessons
 * for period 101. It checks the six day tabs and the selected day, moves weeks through the
 * calendar action's date picker, then exports a week into the in-memory Calendario provider and
 * checks which events are added, removed and kept. Finally it checks that a week far ahead shows
 * the empty line. The helpers find the nested day pages, pick a date, confirm the export dialog
 * and count provider rows.
 */
package com.beltatro.university.agenda;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.FragmentLezioniPager;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test method, because each step builds on the week shown and the events written by the
 * previous ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    // The stand-in's weekly lessons of period 101, Monday to Saturday: how many, and the first one.
    private static final int[] LEZIONI = {3, 2, 2, 2, 3, 2};
    /**
     * Indexed by day, 0 = Monday to 5 = Saturday, in step with LEZIONI and AULA; assertPagina
     * checks row 0 of each page against them.
     */
    private static final String[] PRIMA = {"Analisi matematica 1", "Fondamenti di informatica", "Analisi matematica 1",
            "Fondamenti di informatica", "Fisica 1", "Fondamenti di informatica"};
    /**
     * Room shown on the third line of each day's first lesson.
     */
    private static final String[] AULA = {"Aula B1", "Lab 3", "Aula B1", "Lab 3", "Aula B1", "Lab 3"};

    @Test
    public void agendaShowsTheWeekMovesToAnotherAndExportsIt() throws Exception {
        ActivityHome home = Profili.salvaEAvviaHome(101);
        // Another section and back: the pages of the replaced agenda end with it.
        home.openSection(ActivityHome.ORARI_SALVATI);
        // Reopening the agenda replaces the fragment, so its pages should go with it.
        home.openSection(ActivityHome.AGENDA);
        Profili.idle();
        // Pages live in the agenda's child fragment manager, as pagina shows, so none may remain
        // in the activity's own manager.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof FragmentLezioniPager);

        // Six day tabs, today's selected (Monday on a Sunday), with today's lessons.
        Calendar lunedi = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so subtracting 2 gives 0 for Monday;
        // Wednesday (4) gives 2, and Sunday maps to 0.
        int oggi = lunedi.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 0 : lunedi.get(Calendar.DAY_OF_WEEK) - 2;
        // Moves to this week's Monday, keeping the time of day; Wednesday goes back 2 days, while
        // Sunday goes forward 1 to the next Monday.
        lunedi.add(Calendar.DAY_OF_MONTH, lunedi.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1 : -oggi);
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // One tab per day from Monday to Saturday.
        assertEquals(6, tabs.getTabCount());
        assertEquals(oggi, tabs.getSelectedTabPosition());
        assertPagina(home, oggi);

        // The calendar action moves to the next week, on its Monday.
        lunedi.add(Calendar.DAY_OF_MONTH, 7);
        // Picks next week's Monday; the selected tab must then be the first.
        scegliData(home, lunedi);
        assertEquals(0, tabs.getSelectedTabPosition());
        assertPagina(home, 0);

        // Export to a stand-in calendar that holds an earlier lesson of a subject and another event.
        Calendario calendario = Robolectric.buildContentProvider(Calendario.class).create(CalendarContract.AUTHORITY).get();
        // Values follow the column order: calendar _id 7, visible 1, primary 1.
        calendario.db.execSQL("INSERT INTO calendars VALUES (7, 1, 1)");
        // Event 1 has a lesson's title and event 2 an unrelated one; the asserts below expect the
        // first removed and the second kept.
        calendario.db.execSQL("INSERT INTO events (_id, calendar_id, title) VALUES (1, 7, 'Analisi matematica 1'), (2, 7, 'Dentista')");
        // This reminder belongs to event 1 and must be removed with it.
        calendario.db.execSQL("INSERT INTO reminders (event_id) VALUES (1)");
        // Taken before the export, so exported events must start after this instant.
        long adesso = System.currentTimeMillis();
        // A lesson late on the week's Saturday, later in the day than now.
        Calendar tardi = (Calendar) lunedi.clone();
        // Saturday is Monday plus 5 days; 23:59 keeps the current seconds, so the lesson starts
        // later in the day than now.
        tardi.add(Calendar.DAY_OF_MONTH, 5);
        tardi.set(Calendar.HOUR_OF_DAY, 23);
        tardi.set(Calendar.MINUTE, 59);
        // One second long, so dtend is after dtstart.
        Date fine = new Date(tardi.getTimeInMillis() + 1000);
        // Added to the first subject of the first saved timetable, where the counting loop below
        // also finds it.
        Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare().get(0).addLezione(new Lezione(tardi.getTime(), fine, "B1"));
        // The export asks for the calendar first, and goes on once it is granted.
        shadowOf(home).clickMenuItem(R.id.action_export);
        // The export must first ask for the calendar permission with request code 12345.
        ShadowActivity.PermissionsRequest richiesta = shadowOf(home).getLastRequestedPermission();
        assertEquals(12345, richiesta.requestCode);
        assertTrue(Arrays.asList(richiesta.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        // The permissions are granted and the result is then delivered by calling the callback
        // directly, with one grant per requested permission, two assumed here.
        shadowOf(home.getApplication()).grantPermissions(richiesta.requestedPermissions);
        home.onRequestPermissionsResult(12345, richiesta.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Accepts the export's confirmation dialog.
        conferma();

        // The week's window: from the day before its Monday, at the clock time of now, to the end of its Saturday.
        Calendar giorno = (Calendar) lunedi.clone();
        // The window opens on the Sunday before Monday at the clock time of now, for example
        // Monday 10:30 gives Sunday 10:30.
        giorno.add(Calendar.DAY_OF_MONTH, -1);
        long dal = giorno.getTimeInMillis();
        // It closes on the next Sunday at 00:00; seconds and milliseconds are left as they were.
        giorno.add(Calendar.DAY_OF_MONTH, 7);
        giorno.set(Calendar.HOUR_OF_DAY, 0);
        giorno.set(Calendar.MINUTE, 0);
        long al = giorno.getTimeInMillis();
        // Counts the lessons starting strictly inside the window and after now, the added late
        // lesson included.
        int attese = 0;
        for (Insegnamento insegnamento : Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare())
            for (Lezione lezione : insegnamento.getLezioni())
                if (lezione.getStartTime().getTime() > Math.max(dal, adesso) && lezione.getStartTime().getTime() < al) attese++;
        // A floor so an empty export cannot pass by matching an empty count.
        assertTrue(attese >= 13);
        // The added lesson is exported exactly once, at its own start time.
        assertEquals(1, conta(calendario, "SELECT * FROM events WHERE dtstart = " + tardi.getTimeInMillis()));
        // Both event 1 and its reminder are gone, so the sum is zero.
        assertEquals(0, conta(calendario, "SELECT * FROM events WHERE _id = 1") + conta(calendario, "SELECT * FROM reminders"));
        // An event whose title matches no subject is left alone.
        assertEquals(1, conta(calendario, "SELECT * FROM events WHERE title = 'Dentista'"));
        // Exported events get ids above the two inserted rows, all in calendar 7, one per counted
        // lesson.
        assertEquals(attese, conta(calendario, "SELECT * FROM events WHERE calendar_id = 7 AND _id > 2"));
        // No exported event starts at or before now, at or after the window's end, or ends at or
        // before its start.
        assertEquals(0, conta(calendario, "SELECT * FROM events WHERE _id > 2 AND (dtstart <= " + adesso + " OR dtstart >= " + al
                + " OR dtend <= dtstart)"));
        // Monday 09:00:00.000 exactly, the start of the week's first Analisi matematica 1 lesson,
        // as PRIMA and assertPagina's times show.
        Calendar nove = (Calendar) lunedi.clone();
        nove.set(Calendar.HOUR_OF_DAY, 9);
        nove.set(Calendar.MINUTE, 0);
        nove.set(Calendar.SECOND, 0);
        nove.set(Calendar.MILLISECOND, 0);
        assertEquals(1, conta(calendario, "SELECT * FROM events WHERE title = 'Analisi matematica 1' AND dtstart = " + nove.getTimeInMillis()));

        // A week with no lessons shows the plain line.
        lunedi.add(Calendar.DAY_OF_MONTH, 7 * 40);
        // Forty weeks later, with no lessons on that Monday.
        scegliData(home, lunedi);
        ListView lista = pagina(home, 0).getView().findViewById(R.id.lista_lezioni);
        // The empty page has no rows and shows the no-lessons view instead.
        assertEquals(0, lista.getCount());
        assertEquals(View.VISIBLE, pagina(home, 0).getView().findViewById(R.id.nessuna_lezione).getVisibility());
    }

    /**
     * Checks a day page's row count and the three texts of its first row.
     */
    private static void assertPagina(ActivityHome home, int giorno) {
        ListView lista = pagina(home, giorno).getView().findViewById(R.id.lista_lezioni);
        assertEquals(LEZIONI[giorno], lista.getCount());
        // The row is built from the adapter with no view to reuse, so it does not depend on the
        // list having been laid out.
        View riga = lista.getAdapter().getView(0, null, lista);
        assertEquals(PRIMA[giorno], ((TextView) riga.findViewById(R.id.first_text_view)).getText().toString());
        assertEquals("09:00 - 11:00", ((TextView) riga.findViewById(R.id.second_text_view)).getText().toString());
        assertEquals(AULA[giorno], ((TextView) riga.findViewById(R.id.third_text_view)).getText().toString());
    }

    /** The page of the week shown for the given day (0 = Monday), nested in the agenda. */
    private static Fragment pagina(ActivityHome home, int giorno) {
        // The agenda sits in the activity's fragment container; its day pages are its own child
        // fragments.
        Fragment agenda = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only pages with a view and the requested position argument count, so pages not yet
        // created are skipped.
        for (Fragment f : agenda.getChildFragmentManager().getFragments())
            if (f instanceof FragmentLezioniPager && f.getView() != null && f.getArguments().getInt("position") == giorno)
                return f;
        // Fails the test when the requested page has no view yet.
        throw new AssertionError("no page " + giorno);
    }

    /**
     * Opens the date picker from the menu, sets the date, presses OK and lets the main looper run.
     */
    private static void scegliData(ActivityHome home, Calendar data) {
        shadowOf(home).clickMenuItem(R.id.action_calendar);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a 0-based month, the same as Calendar.MONTH.
        dialog.updateDate(data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Profili.idle();
        // data is a Monday: the first page now shows that day.
        assertEquals(data.get(Calendar.DAY_OF_YEAR), giornoDellAnno(pagina(home, 0).getArguments().getLong("date")));
    }

    /**
     * Converts in the default time zone; only the day of the year is compared, not the year.
     */
    private static int giornoDellAnno(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Presses OK on the most recent dialog, which must be the export's confirmation.
     */
    private static void conferma() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Profili.idle();
    }

    /**
     * Counts the rows of a raw query; try-with-resources closes the cursor.
     */
    private static int conta(Calendario calendario, String sql) {
        try (Cursor c = calendario.db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /** Stands in for the device's calendar provider: its three tables in an in-memory database. */
    public static class Calendario extends ContentProvider {
        /**
         * Created in onCreate; the test also writes to it directly to set up rows.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as it stays open.
            db = SQLiteDatabase.create(null);
            // The table names match the first path segment of the calendar content URIs, which
            // query, insert and delete use to pick a table.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, visible INTEGER, isPrimary INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                    + " dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No grouping or having; projection, selection and order pass straight through.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI; a failed insert returns -1, which is appended
            // too.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A URI ending in an id, such as events/5, deletes that row only, replacing any
            // selection given.
            if (uri.getPathSegments().size() > 1) selection = "_id = " + uri.getLastPathSegment();
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}
