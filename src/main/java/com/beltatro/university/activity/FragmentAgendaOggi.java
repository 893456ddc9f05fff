/*
 * Shows a Monday-to-Saturday week of lessons as six swipeable tabs, with one FragmentLezioniPager
 * page per day. It also lets the user pick another week or copy that week's lessons into the
 * device calendar. The dates array is the shared state: onCreateView fills it for the current
 * week, onDateSet refills it for a picked date, the inner adapter reads it whenever it builds a
 * page, and AddCalendar uses its first and last entries as the export window. Exporting starts in
 * btnAddToCalendarTouch, which asks for calendar permissions when needed and reaches AddCalendar
 * either directly or through onRequestPermissionsResult.
 */
package com.beltatro.university.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.Orario;
import com.beltatro.university.views.CalendarDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Passed as the date listener to CalendarDialogBuilder in selectDate, so the date the user picks
 * comes back through onDateSet.
 */
public class FragmentAgendaOggi extends Fragment implements CalendarDialogBuilder.OnDateSetListener {

    // Number of days shown, from Monday to Saturday
    private final int MAX_DAYS = 6;

    private ViewPager viewPager;
    private ActionBar toolbar;
    private SimpleFragmentPagerAdapter adapter;
    /**
     * Holds one Date per page, from index 0 for Monday to index 5 for Saturday, each with the
     * clock time at which it was computed. onDateSet replaces the whole array.
     */
    private Date[] dates;
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agenda_oggi, container, false);

        dates = new Date[MAX_DAYS];

        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so i is today's offset from Monday. On
        // a Wednesday (4), i is 2 and the calendar steps back two days to Monday. On a Sunday, i
        // is -1 and the calendar steps forward one day instead, so a Sunday shows the following
        // week.
        int i = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, -i);
        }
        // Fills consecutive days from that Monday, keeping the current clock time in every entry.
        for (int j = 0; j < dates.length; j++) {
            dates[j] = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // i becomes the tab to open: today's tab, or Monday when today is Sunday, because there is
        // no Sunday page.
        if(i < 0){
            i = 0;
        }

        // ViewPager and its adapters use support library fragments. The pages are nested in this
        // fragment, so they go to its child fragment manager and end with it.
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // The adapter is an inner class, so it reads this fragment's dates field directly instead
        // of being given the dates.
        adapter = new SimpleFragmentPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        final String title = getResources().getString(R.string.eventiSettimana);

        // Assumes the host is ActivityHome; with any other activity this cast throws.
        toolbar = ((ActivityHome) getActivity()).getSupportActionBar();
        toolbar.setTitle(title);

        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        // Runs after setAdapter so that the pager already has six pages to select from.
        viewPager.setCurrentItem(i);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_agenda through the activity's inflater and hides its search item on this
        // screen.
        getActivity().getMenuInflater().inflate(R.menu.menu_agenda, menu);
        menu.findItem(R.id.search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here do nothing in the switch, and the superclass result is returned for
        // every item.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_all:
                openTutti();
                break;
            case R.id.action_calendar:
                selectDate();
                break;
            case R.id.action_export:
                btnAddToCalendarTouch();
                break;
            case R.id.action_profilo:
                openProfilo();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openTutti(){
        Intent intent = new Intent(getActivity(), ActivityListaInsegnamenti.class);
        startActivity(intent);
    }

    public void openProfilo(){
        Intent intent = new Intent(getActivity(), ActivityGestioneProfili.class);
        startActivity(intent);
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        // A year of 0 means no date was chosen, so the week on screen is kept.
        if (year == 0) {
            return;
        }
        dates = new Date[MAX_DAYS];

        // Only year, month and day are set, so the clock time stays that of now, as in
        // onCreateView. The same Monday arithmetic follows, so picking a Sunday shows the week
        // after it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        int i = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, -i);
        }
        for (int j = 0; j < dates.length; j++) {
            dates[j] = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        if(i < 0){
            i = 0;
        }

        // Setting the adapter again and notifying it, together with getItemPosition returning
        // POSITION_NONE, rebuilds every page through getItem, which reads the new dates array.
        viewPager.setAdapter(adapter);
        viewPager.getAdapter().notifyDataSetChanged();

        // Opens the tab of the picked weekday, or Monday if a Sunday was picked.
        viewPager.setCurrentItem(i);
    }


    /**
     * Builds one FragmentLezioniPager per weekday. Each page gets its index and its day's date in
     * milliseconds as arguments, read from dates at the moment the page is created.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private Context mContext;

        /**
         * Keeps the context only to resolve the day-name strings in getPageTitle.
         */
        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public int getItemPosition(Object object) {
            // forces the pages to be recreated when the dates change
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("position", position);
            // Reads dates when the page is created, so pages rebuilt after onDateSet show the new
            // week.
            args.putLong("date",dates[position].getTime());

            Fragment fragment = new FragmentLezioniPager();
            fragment.setArguments(args);
            return fragment;
        }

        public long getItemId(int position) {
            // Combines the day's milliseconds with the page index.
            return dates[position].getTime() + position;
        }

        @Override
        public int getCount() {
            return MAX_DAYS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are the first three characters of the localized day names. Each string
            // must have at least three characters or substring throws, and positions outside 0 to
            // 5 get no title.
            switch (position) {
                case 0:
                    return mContext.getString(R.string.lun).substring(0, 3);
                case 1:
                    return mContext.getString(R.string.mar).substring(0, 3);
                case 2:
                    return mContext.getString(R.string.mer).substring(0, 3);
                case 3:
                    return mContext.getString(R.string.gio).substring(0, 3);
                case 4:
                    return mContext.getString(R.string.ven).substring(0, 3);
                case 5:
                    return mContext.getString(R.string.sab).substring(0, 3);
                default:
                    return null;
            }
        }
    }

    public void selectDate() {

        CalendarDialogBuilder builder;

        // Opens the picker on the Monday of the week being shown; the picker reports the chosen
        // date back through onDateSet.
        if (dates[0] != null) {
            builder = new CalendarDialogBuilder(getContext(), this, dates[0].getTime());
        } else {
            builder = new CalendarDialogBuilder(getContext(), this);
        }
        builder.showCalendar();
    }

    public void btnAddToCalendarTouch() {
        // Build.VERSION.SDK holds the API level as text and is parsed before the comparison. From
        // API 23 calendar access must be granted at run time; below that the export starts at
        // once.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.M) {
            int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_CALENDAR);
            int hasReadCalendarPermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CALENDAR);

            // checkSelfPermission returns PERMISSION_DENIED, a negative value, when a permission
            // is not granted. If either one is missing, both are requested with code 12345, which
            // onRequestPermissionsResult matches to resume the export.
            if (hasWriteCalendarPermission < 0 || hasReadCalendarPermission < 0) {
                ActivityCompat.requestPermissions( getActivity(),
                        new String[] {Manifest.permission.READ_CALENDAR,
                                Manifest.permission.WRITE_CALENDAR},
                        12345);
            } else {
                AddCalendar();
            }
        } else {
            AddCalendar();
        }
    }

    /**
     * Collects the courses to show from every saved Orario in Common.state. A course present in
     * two timetables appears twice and is handled twice by AddCalendar.
     */
    private ArrayList<Insegnamento> getInsegnamenti(boolean tutti){
        ArrayList<Insegnamento> insegnamenti = new ArrayList<>();

        for(Orario orario : Common.state.getOrariSalvati()){
            insegnamenti.addAll(orario.getInsegnamentiDaMostrare());
        }
        return insegnamenti;
    }

    /**
     * Asks for confirmation first. On OK, for each course it deletes the primary calendar's events
     * that carry the course title, together with their reminders. It then inserts the course's
     * lessons that fall in the week on screen and have not started yet.
     */
    public void AddCalendar() {
        // Stored in a final local so that the completion dialog built inside the listener can use
        // it.
        final Activity thisActivity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setMessage(getString(R.string.confermacalendariosettimana))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<Insegnamento> insegnamenti = getInsegnamenti(Common.all);

                        // Run query
                        Cursor cursor = null;
                        ContentResolver cr = getActivity().getContentResolver();
                        Uri uri = CalendarContract.Calendars.CONTENT_URI;
                        // Picks the first calendar that is both visible and primary. The selection
                        // is complete as written, so no arguments are bound.
                        String selection = "(" + CalendarContract.Calendars.VISIBLE + " = 1 AND " +
                                CalendarContract.Calendars.IS_PRIMARY + " = 1)";
                        String[] selectionArgs = null;
                        cursor = cr.query(uri, null, selection, selectionArgs, null);

                        // 0 stands for no calendar found. A null cursor, no matching row or an id
                        // of 0 all end the export silently, without the completion dialog.
                        long idCalendario = 0;
                        if (cursor != null && cursor.moveToFirst()){
                            idCalendario = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                        }

                        if (cursor != null){
                            cursor.close();
                        } else {
                            return;
                        }

                        if (idCalendario == 0){
                            return;
                        }

                        Cursor cursoreFiltrato;
                        for (Insegnamento corso : insegnamenti) {

                            Uri eventsURI = Uri.parse("content://com.android.calendar/events");
                            String[] EVENT_PROJECTION = new String[] {
                                    CalendarContract.Events.CALENDAR_ID,
                                    CalendarContract.Events.TITLE,
                                    CalendarContract.Events.DTSTART,
                                    CalendarContract.Events._ID
                            };
                            // Apostrophes become spaces because the title is placed inside a
                            // single-quoted SQL literal, where an apostrophe would end the string
                            // early. SQLite LIKE matches ASCII letters case-insensitively and
                            // treats % and _ as wildcards, so the exact-title check below decides
                            // what is actually deleted.
                            String utitle = corso.getName().replace("'"," ");

                            String selectionSecondoStep = "((" + CalendarContract.Events.CALENDAR_ID + " = " +  Long.toString(idCalendario) +
                                    ") AND (" + CalendarContract.Events.TITLE + " LIKE '" + utitle + "') )";

                            cursoreFiltrato = cr.query(eventsURI, EVENT_PROJECTION, selectionSecondoStep, null, null);

                            // Remove the events of this course already in the calendar, with their reminders
                            if (cursoreFiltrato != null && cursoreFiltrato.moveToFirst() ){

                                do {
                                    // Column 1 is TITLE and column 3 is _ID, following the order
                                    // of EVENT_PROJECTION.
                                    String currentTitle = cursoreFiltrato.getString(1);
                                    if (currentTitle.equals(corso.getName()) ) {
                                        Uri uriDaEliminare = ContentUris.withAppendedId(eventsURI, Long.valueOf(cursoreFiltrato.getString(3)));

                                        Uri REMINDERS_URI = Uri.parse("content://com.android.calendar/reminders");
                                        // Deletes the reminders first, by event id, and then the
                                        // event itself through its own URI.
                                        cr.delete(REMINDERS_URI, CalendarContract.Reminders.EVENT_ID +"="+ cursoreFiltrato.getString(3), null);

                                        cr.delete(uriDaEliminare, null, null);
                                    }
                                } while (cursoreFiltrato.moveToNext());
                            }

                            cursoreFiltrato.close();

                            for (Lezione lezione : corso.getLezioni()) {

                                // The window runs from the day before dates[0], at the clock time
                                // stored in dates, to the midnight that ends dates[5], and both
                                // ends are excluded. For example, if the week was built at 10:00,
                                // it spans Sunday 10:00 to the end of Saturday.
                                Date currentDate = dates[0];
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(currentDate);
                                calendar.add(Calendar.DAY_OF_YEAR, -1);
                                Date daywithoutone = calendar.getTime();

                                long starttime = daywithoutone.getTime();
                                calendar.setTime(dates[5]);
                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                long endtime = calendar.getTimeInMillis();
                                boolean cominciata = false;
                                // A lesson that started before now is not exported. If reading its
                                // start throws, cominciata stays false.
                                try {
                                    cominciata = lezione.getStartTime().before(new GregorianCalendar().getTime());
                                } catch (Exception e){

                                }
                                if (lezione.getStartTime().getTime() > starttime && lezione.getStartTime().getTime() < endtime && !cominciata) {

                                    // Each inserted event gets the course name as its title, which
                                    // is what the next export matches when deleting. It also gets
                                    // the device's default time zone and no alarm.
                                    ContentValues cv = new ContentValues();
                                    cv.put(CalendarContract.Events.DTSTART, lezione.getStartTime().getTime());
                                    cv.put(CalendarContract.Events.DTEND, lezione.getEndTime().getTime());
                                    cv.put(CalendarContract.Events.TITLE, corso.getName());
                                    cv.put(CalendarContract.Events.CALENDAR_ID, idCalendario);
                                    cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                                    cv.put(CalendarContract.Events.HAS_ALARM, 0);

                                    cr.insert(Uri.parse("content://com.android.calendar/events"), cv);
                                }
                            }
                        }

                        // Shown after every course has been processed, even when nothing was
                        // inserted.
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setTitle(getString(R.string.calendario));
                        builder.setMessage(getString(R.string.calendarioaggiuntoconferma));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    }
                })
                .setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in btnAddToCalendarTouch. Only the first result, for
            // READ_CALENDAR as the first permission requested, is checked before exporting.
            case 12345: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AddCalendar();
                }
                return;
            }
        }
    }
}
