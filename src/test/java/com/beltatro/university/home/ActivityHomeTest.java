/*
 * Checks how ActivityHome starts. With the server running, the home downloads the university,
 * keeps it in Store and in Common.state, sets Common.hasExam and shows today's agenda. With the
 * server stopped, a second start shows the connection-error toast and still holds the university
 * that the first start stored. Each test starts the server first.
 */
package com.beltatro.university.home;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.StandIn;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.FragmentAgendaOggi;
import com.beltatro.university.store.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        // Starting the server again here brings it back after a test that stopped it, so the next
        // test does not begin with it down.
        StandIn.start();
    }

    private ActivityHome startHome() throws Exception {
        final ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The stored university only gains faculties once the download has been saved, so this
        // wait marks the end of the start-up download rather than just the end of setup().
        Wait.until(() -> !Store.loadUni(home).getFaculties().isEmpty());
        return home;
    }

    @Test
    public void startDownloadsAndStoresTheUniversityAndOpensTheAgenda() throws Exception {
        ActivityHome home = startHome();

        assertFalse(Common.state.getUniversity().getFaculties().isEmpty());
        assertEquals(Common.state.getUniversity().getName(), Store.loadUni(home).getName());
        assertTrue(Common.hasExam);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentAgendaOggi);
    }

    @Test
    public void unreachableServerShowsTheErrorAndKeepsTheStoredUniversity() throws Exception {
        String name = Store.loadUni(startHome()).getName();
        // The server is stopped only after a first start has filled Store, so the second home can
        // only fall back on that stored copy.
        StandIn.stop();

        final ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The toast comes after the failed download, so the test polls for it instead of reading
        // it right after setup().
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(home.getString(R.string.erroreConnessione), ShadowToast.getTextOfLatestToast());
        assertEquals(name, Common.state.getUniversity().getName());
        assertFalse(Store.loadUni(home).getFaculties().isEmpty());
    }
}
