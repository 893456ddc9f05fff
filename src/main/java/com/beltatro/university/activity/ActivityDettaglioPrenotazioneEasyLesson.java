/*
 * Detail of one booked slot, opened from the QR icon of a slot card with the Parcelable extra
 * "slot": its day, time, place and booked lessons, and the slot's QR code drawn from getQr().
 */
package com.beltatro.university.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonLezione;
import com.beltatro.university.model.EasyLessonSlot;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ActivityDettaglioPrenotazioneEasyLesson extends AppCompatActivity {

    /**
     * The side length in pixels asked of the QR writer for both dimensions; the bitmap takes the
     * returned matrix's size, so it follows this value.
     */
    private static final int QR_SIZE = 512;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_prenotazione_el);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.dettaglio_prenotazione_el));
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a slot there is nothing to show, so the screen closes before any view is filled;
        // the return keeps the rest of onCreate from reading a null slot.
        EasyLessonSlot slot = getIntent().getParcelableExtra("slot");
        if (slot == null) {
            finish();
            return;
        }

        // Full weekday, two-digit day, full month name and four-digit year, always with Italian
        // names whatever the device language is.
        SimpleDateFormat s = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.ITALIAN);
        ((TextView) findViewById(R.id.giorno)).setText(s.format(slot.getData()));
        ((TextView) findViewById(R.id.ora)).setText(slot.getOra_inizio() + " - " + slot.getOra_fine());
        ((TextView) findViewById(R.id.sede)).setText(slot.getSede());

        // The QR code admits to the booked lessons, so only those are listed.
        StringBuilder lezioni = new StringBuilder();
        for (EasyLessonLezione lezione : slot.getPrenotazioni()) {
            if (!lezione.isPrenotata()) continue;
            // Entries are separated by a blank line; the length check keeps the text from starting
            // with one.
            if (lezioni.length() > 0) lezioni.append("\n\n");
            lezioni.append(lezione.getOra_inizio()).append(" - ").append(lezione.getOra_fine())
                    .append("  ").append(lezione.getNome())
                    .append("\n").append(lezione.getAula());
            // A seat of zero or less counts as not assigned, so the seat part is left off that
            // entry.
            if (lezione.getPosto() > 0)
                lezioni.append(" - ").append(getResources().getString(R.string.posto_assegnato_el)).append(" ").append(lezione.getPosto());
        }
        ((TextView) findViewById(R.id.elenco_lezioni)).setText(lezioni.toString());

        ImageView qr = (ImageView) findViewById(R.id.qr_code);
        Bitmap bitmap = creaQr(slot.getQr());
        // creaQr returns null for a missing or empty code and for an encoding failure; the image
        // is then removed from the layout rather than left blank.
        if (bitmap != null) {
            qr.setImageBitmap(bitmap);
        } else {
            qr.setVisibility(View.GONE);
        }
    }

    /**
     * Draws text as a black-on-white QR code; null when there is nothing to draw.
     */
    private static Bitmap creaQr(String text) {
        if (text == null || text.equals("")) return null;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Row-major fill: module (x, y) goes to index y * width + x, the layout setPixels
            // reads with a stride of width.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }
}
