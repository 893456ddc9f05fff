/*
 * Binds each EasyLessonSlot to a card showing its day, site and time, with a nested list of the
 * slot's lectures drawn by MyEasyLessonLectureViewAdapter. At bind time it compares the slot date
 * with the current date to decide whether the slot is today and whether it has expired. Those
 * flags, together with a_slot, drive the nested list's view-only mode, the QR shortcut and the
 * slot-wide button. In slot-wide mode one button books or cancels all of the slot's entry ids at
 * once through GestisciPrenotazioniListener, with confirmation dialogs where needed. filter
 * rebuilds the shown list from the unfiltered source list.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioPrenotazioneEasyLesson;
import com.beltatro.university.model.EasyLessonLezione;
import com.beltatro.university.model.EasyLessonSlot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyEasyLessonViewAdapter extends RecyclerView.Adapter<MyEasyLessonViewAdapter.ViewHolder>
{
    /**
     * The slots on screen. filter clears and refills this list in place, so it must be a separate
     * mutable list and not the same object as prenotazioni_unfiltered, or the clear would empty
     * the source as well.
     */
    private List<EasyLessonSlot> mDataset;
    private LayoutInflater inflater_main;
    private boolean isElenco;
    private Context context;
    private final GestisciPrenotazioniListener mOnClickListener;
    /**
     * Source list that filter copies from; this class never modifies it.
     */
    private List<EasyLessonSlot> prenotazioni_unfiltered;
    /**
     * Passed unchanged to every nested lecture adapter.
     */
    private boolean conPosto;
    /**
     * When true, each card shows the slot-wide book/cancel button, and the nested lecture list is
     * passed the view-only flag.
     */
    private boolean a_slot;

    public MyEasyLessonViewAdapter(List<EasyLessonSlot> dataset, Context c,boolean isElenco,final GestisciPrenotazioniListener listener, List<EasyLessonSlot> prenotazioni_unfiltered,boolean conPosto,boolean a_slot)
    {
        this.inflater_main = LayoutInflater.from(c);
        this.context = c;
        this.isElenco = isElenco;
        mDataset = dataset;
        this.prenotazioni_unfiltered = prenotazioni_unfiltered;
        mOnClickListener = listener;
        this.conPosto = conPosto;
        this.a_slot = a_slot;
    }

    @Override
    public MyEasyLessonViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_slot,parent,false);
        return new MyEasyLessonViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The slot date and today both go through this formatter, so comparing the two strings
        // compares calendar days and ignores the time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN);
        final EasyLessonSlot slot = mDataset.get(position);
        final String giorno_stringa = sdf.format(slot.getData());

        Date oggi = Calendar.getInstance().getTime();
        String data_oggi_s = sdf.format(oggi);
        holder.giorno.setText(giorno_stringa);
        String ora = slot.getOra_inizio() + "-" + slot.getOra_fine();
        final String sede = slot.getSede();

        Calendar cal = Calendar.getInstance();
        // ieri is the current moment moved back one day, time of day kept. For example, if now is
        // 10 May 15:00, a slot dated 9 May 00:00 counts as expired, while one dated 9 May 16:00
        // does not.
        cal.add(Calendar.DATE, -1);
        Date ieri = cal.getTime();

        holder.sede.setText(sede);
        holder.ora.setText(ora);

        final boolean oggi_slot = giorno_stringa.equals(data_oggi_s);
        final boolean scaduto = slot.getData().compareTo(ieri) < 0;

        holder.lezioni.setLayoutManager(new LinearLayoutManager(context));

        // Expired slots and slot-wide mode both make the nested lecture list view-only.
        boolean sola_visione = scaduto || a_slot;

        holder.lezioni.setAdapter(new MyEasyLessonLectureViewAdapter(slot.getPrenotazioni(),context,mOnClickListener,oggi_slot,conPosto,sola_visione));
        // Recycled holders keep their divider, so it is added only on the first bind.
        if (holder.lezioni.getItemDecorationCount() == 0)
            holder.lezioni.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // Hidden first because a recycled holder may still show the QR icon of a previous slot.
        holder.qr.setVisibility(View.GONE);

        boolean mostra_qr = false;

        // The QR icon appears only when at least one lecture is booked, the slot is today, and the
        // slot has a non-empty QR value.
        for (EasyLessonLezione lezione : slot.getPrenotazioni())
            if (lezione.isPrenotata())
                mostra_qr = true;

        if (mostra_qr && oggi_slot && !slot.getQr().equals("")) {
            holder.qr.setColorFilter(Color.WHITE);
            holder.qr.setVisibility(View.VISIBLE);
            holder.qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent prenotazione = new Intent(context, ActivityDettaglioPrenotazioneEasyLesson.class);
                    // The whole slot travels as an extra, which requires EasyLessonSlot to be
                    // Serializable or Parcelable.
                    prenotazione.putExtra("slot",slot);
                    context.startActivity(prenotazione);
                }
            });
        }

        // Hidden by default; only slot-wide mode below makes it visible.
        holder.button.setVisibility(View.GONE);

        if (a_slot)
        {
            // The button acts on every lecture of the slot, so every entry id is collected.
            final ArrayList<Integer> entries = new ArrayList<>();
            boolean da_cancellare = false;
            boolean non_prenotabile = false;

            for (EasyLessonLezione lez : slot.getPrenotazioni())
            {
                entries.add(lez.getEntry_id());
                if (lez.isPrenotata())
                    da_cancellare = true;
                // Only lectures seen before the first booked one can set this flag, but a booked
                // lecture takes priority in the labels anyway. Example: with lectures [bookable,
                // not bookable] and none booked, the label becomes "retry".
                if (!da_cancellare && !lez.isPrenotabile())
                    non_prenotabile = true;
            }

            holder.button.setVisibility(View.VISIBLE);
            // Label priority is: any booked lecture gives cancel (or non-cancellable on the slot's
            // own day); otherwise any unbookable lecture gives retry; otherwise book.
            if (da_cancellare)
            {
                if (oggi_slot)
                {
                    holder.button.setText(context.getResources().getString(R.string.non_annullabile));
                    holder.button.setTextColor(Color.DKGRAY);
                } else
                    {
                        holder.button.setText(context.getResources().getString(R.string.annulla));
                        holder.button.setTextColor(Color.RED);
                    }
            } else if (non_prenotabile)
                {
                    holder.button.setText(context.getResources().getString(R.string.riprova));
                    holder.button.setTextColor(Color.DKGRAY);
                }
                else
                    {
                        holder.button.setText(context.getResources().getString(R.string.prenota));
                        holder.button.setTextColor(Color.parseColor("#228B22"));
                    }

            // Effectively-final copy so the anonymous listener can read it.
            final boolean finalDa_cancellare = da_cancellare;
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For a booked slot on today's date the click does nothing, which matches the
                    // non-cancellable label.
                    if (finalDa_cancellare)
                    {
                        if (!oggi_slot)
                        {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getResources().getString(R.string.conferma_annulamento_el));
                            builder.setPositiveButton(context.getResources().getString(R.string.conferma), (dialog, id) -> {
                                mOnClickListener.AnnullaEntries(entries);
                                dialog.cancel();
                            });
                            builder.setNegativeButton(context.getResources().getString(R.string.annulla), (dialog, id) -> {
                                dialog.cancel();
                            });
                            builder.show();
                        }
                    } else
                        {
                            // Bookings for another day go straight to the listener, while same-day
                            // bookings ask for confirmation first. The retry label also ends up
                            // here.
                            if (!oggi_slot)
                                mOnClickListener.PrenotaEntries(entries);
                            else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getResources().getString(R.string.prenota_oggi));
                                builder.setPositiveButton(context.getResources().getString(R.string.conferma), (dialog, id) -> {
                                    mOnClickListener.PrenotaEntries(entries);
                                    dialog.cancel();
                                });
                                builder.setNegativeButton(context.getResources().getString(R.string.annulla), (dialog, id) -> {
                                    dialog.cancel();
                                });
                                builder.show();
                            }
                        }
                }
            });

        }
    }

    @Override
    public int getItemCount()
    {
         return mDataset.size();
    }

    // Keeps the slots with at least one lecture whose name contains the text
    public void filter(String charText) {
        // The name match is case-insensitive, and an empty query restores every slot. The break
        // adds a slot only once even when several of its lectures match.
        mDataset.clear();
        if (charText.isEmpty()) {
            mDataset.addAll(prenotazioni_unfiltered);
        } else {
            charText = charText.toLowerCase(Locale.getDefault());
            for (EasyLessonSlot slot : prenotazioni_unfiltered) {
                for (EasyLessonLezione l : slot.getPrenotazioni()){
                    if (l.getNome().toLowerCase().contains(charText)) {
                        mDataset.add(slot);
                        break;
                    }
                }
            }
        }
        // Rebinds every card, because positions may all have shifted.
        notifyDataSetChanged();
    }

    /**
     * Callbacks receive the entry ids of one whole slot; in this class they are invoked only from
     * the slot button.
     */
    public interface GestisciPrenotazioniListener {
        void AnnullaEntries(ArrayList<Integer> entries);
        void PrenotaEntries(ArrayList<Integer> entries);
    }

    /**
     * Caches the views of card_slot so binding skips repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView giorno, sede, ora, operativita;
        public CardView cardView;

        public RecyclerView lezioni;
        public ImageView qr;
        public Button button;

        public ViewHolder(View v) {
            super(v);
            giorno = v.findViewById(R.id.giorno);
            sede = v.findViewById(R.id.sede);
            ora = v.findViewById(R.id.ora);
            cardView = v.findViewById(R.id.card_slot);
            qr = v.findViewById(R.id.qr);
            operativita = v.findViewById(R.id.operativita);
            lezioni = v.findViewById(R.id.lezioni);
            button = v.findViewById(R.id.action_button2);
        }

        public void onClick(View v)
        {

        }
    }
}
