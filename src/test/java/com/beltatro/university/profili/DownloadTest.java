/*
 * Robolectric tests for what the downloads persist. The first test fills storage through the home
 * and a saved profile, then stops StandIn and clears Common.state, so a second home can only
 * rebuild the university and the profile from the Store. The second test serves a university file
 * with its servizio element removed from a local HttpServer and checks that the stored service
 * message is kept. The third checks that ThreadDownloadTime.decompress rebuilds multi-byte
 * characters. tearDown restarts StandIn because the first test stops it.
 */
package com.beltatro.university.profili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatro.university.Common;
import com.beltatro.university.StandIn;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Orario;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadTime;
import com.beltatro.university.synchronization.ThreadDownloadUni;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

/** What ThreadDownloadUni stores, and what the home gets back from the Store. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void tearDown() throws Exception {
        Profili.fine();
        // Restarted because a test may have stopped it, so later tests again find it running.
        StandIn.start();
    }

    @Test
    public void downloadedUniversityAndSavedProfilesSurviveARestart() throws Exception {
        ActivityHome home = Profili.home();
        assertEquals("Sabato la Sede centrale chiude alle 13:00.", Store.loadServiceMessage(home).getText());
        SharedPreferences prefs = home.getSharedPreferences(home.getPackageName(), Context.MODE_PRIVATE);
        assertEquals("http://localhost:8099/privacy1", prefs.getString("LinkP1", ""));
        assertEquals("http://localhost:8099/privacy2", prefs.getString("LinkP2", ""));
        Profili.nuovoProfilo("Primo anno", "Laurea triennale", "Ingegneria informatica", "2", "Reti");

        // With StandIn stopped and Common.state cleared, everything the new home shows has to come
        // from storage.
        StandIn.stop();
        Common.state = null;
        Robolectric.buildActivity(ActivityHome.class).setup();
        assertEquals("Università di Esempio", Common.state.getUniversity().getName());
        assertEquals(2, Common.state.getUniversity().getFaculties().size());
        Orario o = Common.state.getOrariSalvati().get(0);
        assertEquals("Primo anno", o.getEtichetta());
        // The profile was saved for year 2, Reti, which ticks just one subject.
        assertEquals(1, o.getInsegnamentiDaMostrare().size());
        Insegnamento reti = o.getInsegnamentiDaMostrare().get(0);
        assertEquals("Reti di calcolatori", reti.getName());
        // The lessons of the subject are stored too, not only its name.
        assertFalse(reti.getLezioni().isEmpty());
    }

    @Test
    public void universityWithoutServiceMessageIsStillADownload() throws Exception {
        ActivityHome home = Profili.home();
        // Non-greedy and DOTALL, so only the servizio element is removed, even across several
        // lines.
        final byte[] xml = StandIn.testo("/uni.xml").replaceAll("(?s)<servizio.*?</servizio>", "").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/uni.xml", e -> {
            e.sendResponseHeaders(200, xml.length);
            e.getResponseBody().write(xml);
            e.close();
        });
        server.start();
        try {
            // execute runs the download in the calling thread and returns its outcome, so no wait
            // is needed.
            assertTrue(new ThreadDownloadUni(home, "http://localhost:" + server.getAddress().getPort() + "/uni.xml").execute());
        } finally {
            server.stop(0);
        }
        // A download without a servizio element leaves the message stored by the home's earlier
        // download in place.
        assertEquals("Sabato la Sede centrale chiude alle 13:00.", Store.loadServiceMessage(home).getText());
    }

    @Test
    public void gzipBodyKeepsLettersSplitAcrossReads() throws Exception {
        StringBuilder testo = new StringBuilder("x");
        // 'x' followed by 100 copies of 'à', each two bytes in UTF-8, gives 201 bytes; every
        // two-byte character starts at an odd offset, so a read that ends at an even offset splits
        // one in half.
        for (int i = 0; i < 100; i++) testo.append('\u00e0');
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(testo.toString().getBytes("UTF-8"));
        }
        assertEquals(testo.toString(), ThreadDownloadTime.decompress(gzip.toByteArray()));
    }
}
