/*
 * Shows courses (Insegnamento) in a RecyclerView, one row each with a title, a teacher or faculty
 * line and a status line. onBindViewHolder fills a row from mDataset. filter rebuilds mDataset
 * from the unfiltered list by case-insensitive name match and redraws the list. A tap on a row
 * goes to the host's ListItemClickListener. In two-line mode a row also shows booking
 * restrictions, which the user can tap to read in full in a dialog.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Insegnamento}.
 */
public class MyCoursesRecyclerViewAdapter extends RecyclerView.Adapter<MyCoursesRecyclerViewAdapter.ViewHolder> {

    private final ListItemClickListener mOnClickListener;
    /**
     * The list actually shown; filter clears and refills it in place, so the list the caller
     * passed in changes too.
     */
    private ArrayList<Insegnamento> mDataset;
    /**
     * Source list that filter reads from; this class never modifies it.
     */
    private ArrayList<Insegnamento> insegnamenti_unfiltered;
    private Context context;
    /**
     * Turns on the two-line path in onBindViewHolder: a red trash icon for extracurricular courses
     * and the restriction line.
     */
    private boolean twoline;

    public MyCoursesRecyclerViewAdapter(ArrayList<Insegnamento> mDataset, ListItemClickListener clickListener, Context context, ArrayList<Insegnamento> insegnamenti,boolean two_line) {
        this.mDataset = mDataset;
        this.mOnClickListener  = clickListener;
        this.insegnamenti_unfiltered = insegnamenti;
        this.context = context;
        this.twoline = two_line;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.three_row_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Insegnamento ins = mDataset.get(position);
        holder.first.setText(ins.getName());

        // Faculty text takes priority over the teacher list. Otherwise each teacher is written as
        // the prof label plus the full name, with ", " only between entries. Example: teachers A
        // and B give the label, " A, ", the label, " B".
        String dataString = "";
        if(ins.getExtraFacolta() != null) {
            dataString = ins.getExtraFacolta();
        }else {
            for (int i = 0; i < ins.getDocenti().size(); i++) {
                Docente docente = ins.getDocenti().get(i);
                dataString += context.getString(R.string.prof) + " " + docente.getNomeCompleto();
                if (i != ins.getDocenti().size() - 1) {
                    dataString += ", ";
                }
            }
        }
        holder.second.setText(dataString);
        holder.left.setImageDrawable(context.getResources().getDrawable(R.drawable.icons8_lecture));

        if(ins.isExtracurricolare()) {
            holder.third.setText(ins.getLabel_profilo());
        } else {
            holder.third.setText("");
        }

        // The DIFFERITA check comes after the extracurricular label, so its red text replaces that
        // label. The else branch resets the colour because holders are reused across rows, and the
        // red from an earlier DIFFERITA row would otherwise remain. getTipo must be non-null,
        // since equals is called on it.
        if(ins.getTipo().equals("DIFFERITA")){
            holder.third.setText("L'insegnamento si svole in modalit\u00e0 differita");
            holder.third.setTextColor(Color.RED);
        }else {
            holder.third.setTextColor(holder.second.getCurrentTextColor());
        }

        // The listener is set on every bind so that it captures this row's course rather than the
        // course a reused holder showed before.
        holder.all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.onItemClick(ins, holder.all);
            }
        });

        if(twoline){
            if(ins.isExtracurricolare()) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.trash);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.RED);
                holder.left.setImageDrawable(drawable);
            }
            // A course that is bookable, has no note and is curricular shows as a compact two-line
            // cell with the third line hidden. Any restriction shows the third line in red
            // instead. getNote must be non-null.
            if(ins.isPrenotabile() && ins.getNote().equals("") && !ins.isExtracurricolare()){
                holder.all.setMinimumHeight((int)context.getResources().getDimension(R.dimen.two_cell));
                holder.third.setVisibility(View.GONE);
            }else{
                holder.third.setVisibility(View.VISIBLE);
                holder.third.setTextColor(Color.RED);
                // Appends each reason that applies. Example: a course that can't be booked and has
                // a note gives the non-bookable string, a space, then the note.
                String popup = "";
                if(!ins.isPrenotabile()){
                    popup += context.getResources().getString(R.string.non_prenotabile) + " ";
                }
                if(ins.isExtracurricolare()){
                    popup += context.getResources().getString(R.string.extracurriculare) + " ";
                }
                if(!ins.getNote().equals("")){
                    popup += ins.getNote();
                }
                holder.third.setText(popup);
                holder.third.setMaxLines(1);
                holder.third.setEllipsize(TextUtils.TruncateAt.END);
                // Copied into a final local so that the click listener can capture it. The row
                // shows a single ellipsized line, and the dialog shows the full text.
                final String finalPopup = popup;
                holder.third.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        builder.setTitle(null);
                        builder.setMessage(finalPopup);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                });
            }
        }
    }
    /**
     * Empty text restores the full list. Otherwise the method keeps items whose lowercased name
     * contains the lowercased text; for example, "ana" matches "Analisi I". Lowercasing uses the
     * default locale. notifyDataSetChanged redraws every row because filtering moves positions in
     * ways that can't be tracked.
     */
    public void filter(String text) {
        mDataset.clear();
        if(text.isEmpty()){
            mDataset.addAll(insegnamenti_unfiltered);
        } else{
            text = text.toLowerCase();
            for(Insegnamento item: insegnamenti_unfiltered){
                if(item.getName().toLowerCase().contains(text)){
                    mDataset.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, so that binding doesn't repeat
     * the lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView first;
        public TextView second;
        public TextView third;
        public ImageView left;
        public ImageView right;
        public RelativeLayout all;

        public ViewHolder(View view) {
            super(view);
            this.first = (TextView) view.findViewById(R.id.first_text_view);
            this.second = (TextView) view.findViewById(R.id.second_text_view);
            this.third = (TextView) view.findViewById(R.id.third_text_view);
            this.left = (ImageView) view.findViewById(R.id.primary_action);
            this.right = (ImageView) view.findViewById(R.id.secondary_action);
            this.all = (RelativeLayout) view.findViewById(R.id.RelativeLayout1);
        }
    }
    /**
     * Implemented by the host to receive the tapped course and its row view.
     */
    public interface ListItemClickListener {
        void onItemClick(Insegnamento item, View v);
    }
}
