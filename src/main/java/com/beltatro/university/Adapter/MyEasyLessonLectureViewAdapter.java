/*
 * Shows lesson slots in a RecyclerView and lets the user book or cancel each one through the
 * GestisciPrenotazioniListener of MyEasyLessonViewAdapter. onBindViewHolder picks the button text,
 * the icon, the seat text and the tap action from the lesson's booked, bookable and last-minute
 * flags. The three constructor flags then change those choices. today blocks cancelling and asks
 * for confirmation before booking. conPosto and sola_visione hide the button and turn off row
 * taps, and conPosto also changes how seats are shown. Every change to a booking is handed to the
 * listener; this adapter doesn't change mDataset itself.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonLezione;

import java.util.ArrayList;
import java.util.List;

public class MyEasyLessonLectureViewAdapter extends RecyclerView.Adapter<MyEasyLessonLectureViewAdapter.ViewHolder> {

    private List<EasyLessonLezione> mDataset;
    private LayoutInflater inflater_main;
    private Context context;
    private final MyEasyLessonViewAdapter.GestisciPrenotazioniListener mOnClickListener;
    /**
     * When true, a booked lesson can't be cancelled from here, and booking first shows a
     * confirmation dialog.
     */
    private final boolean today;
    /**
     * When true, the row becomes read-only and shows only an assigned seat, if there is one.
     */
    private final boolean conPosto;
    /**
     * When true, the button is hidden and row taps are turned off, after every other setting.
     */
    private final boolean sola_visione;


    public MyEasyLessonLectureViewAdapter(List<EasyLessonLezione> mDataset, Context context, MyEasyLessonViewAdapter.GestisciPrenotazioniListener mOnClickListener, boolean today, boolean conPosto, boolean sola_visione) {
        inflater_main = LayoutInflater.from(context);
        this.context = context;
        this.mDataset = mDataset;
        this.mOnClickListener = mOnClickListener;
        this.today = today;
        this.conPosto = conPosto;
        this.sola_visione = sola_visione;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_lezione_easylesson, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final EasyLessonLezione lezione = mDataset.get(position);

        holder.aula.setText(lezione.getAula());
        holder.data.setText(lezione.getOra_inizio() + " - " + lezione.getOra_fine());
        holder.nome.setText(lezione.getNome());

        // The listener methods take lists of entry ids, so this row's single entry is wrapped in a
        // one-element list.
        final ArrayList<Integer> entries = new ArrayList<>();
        entries.add(lezione.getEntry_id());

        // Booked lesson: the button offers cancelling, or, when today is set, shows the
        // non-cancellable text in dark grey. The icon marks whether the booking was last-minute.
        if(lezione.isPrenotata()){
            holder.button.setText(context.getResources().getString(R.string.annulla));
            if(today){
                holder.button.setText(context.getResources().getString(R.string.non_annullabile));
                holder.button.setTextColor(Color.DKGRAY);
            }else {
                holder.button.setTextColor(holder.nome.getCurrentTextColor());
                holder.button.setVisibility(View.VISIBLE);
            }
            if (lezione.isLast_minute()){
                holder.left_image.setImageDrawable(context.getResources().getDrawable(R.drawable.clock_prenotato));
                // Only booked last-minute lessons get a tappable icon, which opens a dialog
                // explaining what a last-minute booking means.
                holder.left_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage("Il last minute permette di prenotare una lezione in aula che si svolgerà a breve, senza che tale prenotazione abbia effetto sui “Conteggi personali dello studente“.\n" +
                                "\n" +
                                "Il last minute è pensato per garantire una buona presenza di studenti in aula, sempre nel rispetto della massima capienza prevista.");
                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }else {
                holder.left_image.setImageDrawable(context.getResources().getDrawable(R.drawable.form_prenotata));
                holder.left_image.setOnClickListener(null);
                holder.left_image.setClickable(false);
            }
        }else {

            // Not booked: a lesson that can't be booked shows the retry text and the error icon. A
            // bookable one shows the book text in green and a clock icon for last-minute or the
            // form icon for a normal booking.
            if(!lezione.isPrenotabile()){
                holder.button.setText(context.getResources().getString(R.string.riprova));
                holder.button.setTextColor(Color.DKGRAY);
                holder.left_image.setImageDrawable(context.getResources().getDrawable(R.drawable.error));
            }else {
                holder.button.setText(context.getResources().getString(R.string.prenota));
                holder.button.setTextColor(Color.parseColor("#228B22"));

                if (lezione.isLast_minute()){
                    holder.left_image.setImageDrawable(context.getResources().getDrawable(R.drawable.clock_new));
                }else {
                    holder.left_image.setImageDrawable(context.getResources().getDrawable(R.drawable.form));
                }
            }
        }

        // Row tap: a booked lesson asks for confirmation and then calls AnnullaEntries, but only
        // when today is false; when today is true the tap does nothing. A lesson that isn't booked
        // calls PrenotaEntries at once when today is false, or after the prenota_oggi confirmation
        // when today is true.
        holder.cellview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lezione.isPrenotata()){
                    if(!today){
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(context.getResources().getString(R.string.conferma_annulamento_el));
                        alertDialog.setPositiveButton(context.getResources().getString(R.string.conferma), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mOnClickListener.AnnullaEntries(entries);
                                dialog.cancel();
                            }
                        });
                        alertDialog.setNegativeButton(context.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                }else {
                    if (!today) {
                        mOnClickListener.PrenotaEntries(entries);
                    }else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(context.getResources().getString(R.string.prenota_oggi));
                        alertDialog.setPositiveButton(context.getResources().getString(R.string.conferma), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mOnClickListener.PrenotaEntries(entries);
                                dialog.cancel();
                            }
                        });
                        alertDialog.setNegativeButton(context.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });

        // These flags are applied after the row listener is set so that they can remove it. Moving
        // them earlier would leave these rows tappable.
        if(conPosto){
            holder.button.setVisibility(View.GONE);
            holder.cellview.setOnClickListener(null);
            if(lezione.getPosto()>0){
                holder.posti.setText("Posto assegnato: " + lezione.getPosto());
                holder.posti.setVisibility(View.VISIBLE);
            }else {
                holder.posti.setVisibility(View.GONE);
            }
        }else{
            // An assigned seat (posto above 0) takes priority; otherwise the row shows free seats
            // as capacity minus present. Example: capacity 50 and 48 present gives "Disponibili: 2
            // su 50"; 50 present gives 0, which switches to the red "Nessun posto disponibile".
            holder.posti.setTextColor(holder.data.getCurrentTextColor());
            if(lezione.getPosto()>0){
                holder.posti.setText("Posto assegnato: " + lezione.getPosto());
            }else {
                int posti = lezione.getCapacita() - lezione.getPresenti();
                holder.posti.setText("Disponibili: " + posti + " su " + lezione.getCapacita());
                if(posti == 0){
                    holder.posti.setText("Nessun posto disponibile");
                    holder.posti.setTextColor(context.getResources().getColor(R.color.red_libretto));
                }
            }
        }

        // Checked last, so it hides the button and removes the tap action whatever the other flags
        // set.
        if(sola_visione){
            holder.button.setVisibility(View.GONE);
            holder.cellview.setOnClickListener(null);
        }

        // The note icon appears only when the note has text; null, an empty string and the literal
        // string "null" all count as no note. Tapping the icon shows the full note in a dialog.
        if(lezione.getNote()!=null && !lezione.getNote().equals("null") && !lezione.getNote().equals("")){
            holder.note.setVisibility(View.VISIBLE);
            holder.note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(null);
                    builder.setMessage(lezione.getNote());
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });
        } else {
            holder.note.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds the cell's views, found once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nome;
        public TextView data;
        public TextView aula;
        public TextView posti;
        public ImageView left_image;
        public Button button;
        public ConstraintLayout cellview;
        public ImageView note;

        public ViewHolder(View view) {
            super(view);
            nome = (TextView) view.findViewById(R.id.nome);
            data = (TextView) view.findViewById(R.id.data);
            aula = (TextView) view.findViewById(R.id.aula);
            button = (Button) view.findViewById(R.id.action_button);
            cellview = (ConstraintLayout) view.findViewById(R.id.cl);
            posti = (TextView) view.findViewById(R.id.posti);
            left_image = (ImageView) view.findViewById(R.id.primary_action);
            note = (ImageView) view.findViewById(R.id.note);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
