/*
 * Checks the booked-slot list of the seat-booking screen. The fragment in container_prenotate
 * carries its slots in its arguments under "slot". The helpers find a slot by day offset and start
 * time, scroll the RecyclerView to its card, and read the lesson rows inside it. After each action
 * that changes bookings, the test waits for a new fragment instance, which is how it sees the list
 * read again. The QR check takes the detail screen's bitmap and decodes it with ZXing, so the code
 * drawn can be compared with the slot's qr string.
 */
package com.beltatro.university.easylesson;

import static com.beltatro.university.easylesson.Studente.dialog;
import static com.beltatro.university.easylesson.Studente.dialogCon;
import static com.beltatro.university.easylesson.Studente.premi;
import static com.beltatro.university.easylesson.Studente.riga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.Wait;
import com.beltatro.university.activity.ActivityDettaglioPrenotazioneEasyLesson;
import com.beltatro.university.activity.ActivityPrenotateEasyLesson;
import com.beltatro.university.activity.FragmentPrenotateEasyLesson;
import com.beltatro.university.model.EasyLessonSlot;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The booked slots of student 100001 (entry 11 today at 09:00, seat 12; entry 21
 * tomorrow, seat 7), a cancellation, today's QR code, a booking and a refused one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PrenotazioniEasyLessonTest {

    @Test
    public void bookedSlotsCancelOneAndTodaysQr() throws Exception {
        Studente.login(Studente.ANNA);
        ActivityPrenotateEasyLesson prenotate = Studente.prenotazioni(null);
        // null as the earlier fragment means any fragment with a view is accepted.
        FragmentPrenotateEasyLesson fragment = fragment(prenotate, null);
        // Yesterday, today 09:00 and 14:00, tomorrow, the day after.
        assertEquals(5, slot(fragment).size());

        // Cards are looked up by date and start time rather than by position, so the order of
        // slots in the list does not matter.
        View oggi = card(fragment, 0, "09:00");
        View lezione = riga(lista(oggi), R.id.nome, "Analisi matematica 1");
        assertEquals("Posto assegnato: 12", testo(lezione, R.id.posti));
        assertEquals(prenotate.getString(R.string.non_annullabile), testo(lezione, R.id.action_button));
        View piena = riga(lista(oggi), R.id.nome, "Fondamenti di informatica");
        assertEquals("Nessun posto disponibile", testo(piena, R.id.posti));
        assertEquals(View.VISIBLE, piena.findViewById(R.id.note).getVisibility());
        View lastMinute = riga(lista(card(fragment, 0, "14:00")), R.id.nome, "Fisica 1");
        assertEquals("Disponibili: 90 su 100", testo(lastMinute, R.id.posti));
        // The 14:00 card hides the QR icon, while the 09:00 card of the same day shows it later in
        // the test.
        assertEquals(View.GONE, card(fragment, 0, "14:00").findViewById(R.id.qr).getVisibility());

        // Today's booking cannot be cancelled: a tap asks nothing.
        Dialog prima = dialog();
        // cl is the tappable area of the row; assertSame below shows that no new dialog opened.
        lezione.findViewById(R.id.cl).performClick();
        assertSame(prima, dialog());

        // Tomorrow's can: confirmation, the stand-in removes it, the list is read again.
        riga(lista(card(fragment, 1, "09:00")), R.id.nome, "Analisi matematica 1").findViewById(R.id.cl).performClick();
        premi(dialogCon(prenotate.getString(R.string.conferma_annulamento_el)), DialogInterface.BUTTON_POSITIVE);
        // The result is not used; only the success dialog with this text is looked for before the
        // test waits for the new fragment.
        dialogCon("Operazione effettuata");
        // The data is read from the new fragment, not from the one whose row was tapped.
        FragmentPrenotateEasyLesson aggiornato = fragment(prenotate, fragment);
        // indice is recomputed on the new list rather than reusing a position from the earlier
        // one.
        EasyLessonSlot domani = slot(aggiornato).get(indice(aggiornato, 1, "09:00"));
        assertFalse(domani.getPrenotazioni().get(0).isPrenotata());
        // After cancelling, the slot's qr string is empty and the card hides its icon.
        assertEquals("", domani.getQr());
        assertEquals(View.GONE, card(aggiornato, 1, "09:00").findViewById(R.id.qr).getVisibility());

        // Today's slot has the QR icon, which opens the detail with the QR code.
        EasyLessonSlot slotOggi = slot(aggiornato).get(indice(aggiornato, 0, "09:00"));
        ImageView icona = card(aggiornato, 0, "09:00").findViewById(R.id.qr);
        assertEquals(View.VISIBLE, icona.getVisibility());
        icona.performClick();
        // The icon starts the detail activity from the booking screen, and that intent is used to
        // build the detail activity.
        Intent next = shadowOf(prenotate).getNextStartedActivity();
        ActivityDettaglioPrenotazioneEasyLesson dettaglio = Robolectric.buildActivity(ActivityDettaglioPrenotazioneEasyLesson.class, next).setup().get();
        // The expected day is formatted from the current date with an Italian locale, so the check
        // follows the day the test runs on.
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.ITALIAN).format(giorno(0)), testo(dettaglio.getWindow().getDecorView(), R.id.giorno));
        assertEquals("09:00 - 13:00", testo(dettaglio.getWindow().getDecorView(), R.id.ora));
        assertEquals("Sede centrale", testo(dettaglio.getWindow().getDecorView(), R.id.sede));
        String lezioni = testo(dettaglio.getWindow().getDecorView(), R.id.elenco_lezioni);
        assertTrue(lezioni, lezioni.contains("Analisi matematica 1") && lezioni.contains("12"));
        assertFalse(lezioni, lezioni.contains("Fondamenti di informatica"));
        // The drawn bitmap is decoded back to text and must equal the slot's qr string exactly.
        assertEquals(slotOggi.getQr(), leggiQr((ImageView) dettaglio.findViewById(R.id.qr_code)));
        assertTrue(slotOggi.getQr().endsWith("|11"));

        // Booking entry 23 in two days gives the next seat; today's full entry 12 is refused after the confirmation.
        View fisica = riga(lista(card(aggiornato, 2, "14:00")), R.id.nome, "Fisica 1");
        assertEquals("Disponibili: 80 su 100", testo(fisica, R.id.posti));
        // Booking here shows only the result dialog, with no confirmation asked first.
        fisica.findViewById(R.id.cl).performClick();
        dialogCon("Prenotazione effettuata");
        // prenotato is later compared by identity to show that the refused booking did not replace
        // the fragment.
        FragmentPrenotateEasyLesson prenotato = fragment(prenotate, aggiornato);
        assertEquals("Posto assegnato: 21", testo(riga(lista(card(prenotato, 2, "14:00")), R.id.nome, "Fisica 1"), R.id.posti));
        riga(lista(card(prenotato, 0, "09:00")), R.id.nome, "Fondamenti di informatica").findViewById(R.id.cl).performClick();
        // Booking for today asks first with the prenota_oggi text, and the refusal comes only
        // after confirming.
        premi(dialogCon(prenotate.getString(R.string.prenota_oggi)), DialogInterface.BUTTON_POSITIVE);
        dialogCon("Prenotazione non consentita");
        // The same instance means the list was not read again after the refusal.
        assertSame(prenotato, prenotate.getSupportFragmentManager().findFragmentById(R.id.container_prenotate));
    }

    /** The fragment in the container once the slots have arrived (another one than before). */
    static FragmentPrenotateEasyLesson fragment(final ActivityPrenotateEasyLesson prenotate, final Fragment prima) throws Exception {
        // Polls until the container holds a fragment other than prima whose view exists; with
        // prima null, any fragment with a view will do.
        Wait.until(() -> {
            Fragment f = prenotate.getSupportFragmentManager().findFragmentById(R.id.container_prenotate);
            return f != null && f != prima && f.getView() != null;
        });
        FragmentPrenotateEasyLesson f = (FragmentPrenotateEasyLesson) prenotate.getSupportFragmentManager().findFragmentById(R.id.container_prenotate);
        assertNotSame(prima, f);
        return f;
    }

    static ArrayList<EasyLessonSlot> slot(Fragment f) {
        // The slot list comes from the fragment's arguments bundle under the key "slot".
        return f.getArguments().getParcelableArrayList("slot");
    }

    /**
     * Returns the current moment moved by the given number of days; callers format only its date.
     */
    private static Date giorno(int giorni) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, giorni);
        return c.getTime();
    }

    /**
     * Dates are compared as yyyy-MM-dd strings, so the time of day is ignored, and start times are
     * compared as text. For example, giorni 1 with "09:00" matches tomorrow's 09:00 slot. If
     * nothing matches, it throws AssertionError naming the day and time asked for.
     */
    private static int indice(Fragment f, int giorni, String inizio) {
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ArrayList<EasyLessonSlot> slot = slot(f);
        for (int i = 0; i < slot.size(); i++)
            if (d.format(slot.get(i).getData()).equals(d.format(giorno(giorni))) && slot.get(i).getOra_inizio().equals(inizio)) return i;
        throw new AssertionError("no slot " + giorni + " " + inizio);
    }

    /** The card of the slot on that day (from today) at that time, laid out. */
    private static View card(Fragment f, int giorni, String inizio) throws Exception {
        final int i = indice(f, giorni, inizio);
        final RecyclerView rv = f.getView().findViewById(R.id.my_recycler_view);
        // RecyclerView binds only the cards near the visible area, so it is scrolled first and
        // then polled until a holder exists for that position.
        rv.scrollToPosition(i);
        Wait.until(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static RecyclerView lista(View card) {
        return card.findViewById(R.id.lezioni);
    }

    private static String testo(View v, int id) {
        // Assumes the view with that id is a TextView; any other type fails with
        // ClassCastException.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Copies the drawable's pixels row by row into an int array, with the stride equal to the
     * width, then decodes them as a QR code; decode throws if no code is found.
     */
    private static String leggiQr(ImageView v) throws Exception {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }
}
