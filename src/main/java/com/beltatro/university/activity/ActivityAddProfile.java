/*
 * Shows the university's faculties as an expandable list whose children are teaching periods. The
 * children are courses or exams depending on the global Common.course flag, and the data comes
 * from Common.state. Picking an enabled period fills a fresh Common.currentOrario with the faculty
 * name, the university name and the period, then opens ActivityCurriculum with the flag and that
 * Orario as extras. The adapter re-reads Common.course on every call, so the flag has to stay
 * unchanged while this screen is shown. Otherwise child counts and children would not match the
 * data set chosen in onCreate.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityAddProfile extends AppCompatActivity{

    private AdapterList listAdapter;
    private ExpandableListView expandable_view;
    private Toolbar myToolbar;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile);
        expandable_view = findViewById(R.id.expandableListView_uni);
        // Zero divider height removes the separators between rows.
        expandable_view.setDividerHeight(0);

        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        //Pulizia Status Bar per Android Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.main_darker));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ArrayList<Facolta> facolta_dataset;
        // The same flag picks the data set, the title and, inside the adapter, which child list is
        // read.
        if(Common.course){
            facolta_dataset = Common.state.getUniversity().getFacultiesCourses();
            myToolbar.setTitle(getString(R.string.scegliarea1));
        }else {
            facolta_dataset = Common.state.getUniversity().getFacultiesExams();
            myToolbar.setTitle(getString(R.string.scegliarea2));
        }

        manageList(facolta_dataset);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * An empty faculty list hides the view, but an adapter is still attached so later calls find
     * one.
     */
    private void manageList(ArrayList<Facolta> facolta_dataset){
        if(facolta_dataset.size()==0){
            expandable_view.setVisibility(View.GONE);
        }else{
            expandable_view.setVisibility(View.VISIBLE);
        }

        listAdapter = new AdapterList(facolta_dataset, R.layout.three_row_cell, R.layout.list_cell_group,ActivityAddProfile.this);
        expandable_view.setAdapter(listAdapter);

        expandable_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                // A new Orario replaces the global one on every child click, including clicks on
                // disabled periods that open nothing.
                Common.currentOrario = new Orario();
                PeriodoDidattico periodoDidattico = listAdapter.getChild(groupPosition,childPosition);

                if (periodoDidattico.abilitato()) {

                    Facolta facolta = listAdapter.getGroup(groupPosition);
                    Common.currentOrario.setFacolta(facolta.getName());
                    Common.currentOrario.setUniversita(facolta.getUniName());
                    Common.currentOrario.setPeriodoDidattico(periodoDidattico);

                    Intent curriculum = new Intent(ActivityAddProfile.this, ActivityCurriculum.class);
                    curriculum.putExtra("IsCourse",Common.course);
                    // Putting Orario as an extra requires it to be Serializable or Parcelable.
                    curriculum.putExtra("Orario",Common.currentOrario);

                    startActivity(curriculum);
                }
                // Returning false reports the click as not consumed, leaving default handling in
                // place.
                return false;
            }
        });
    }

    public void onClickBack(View view) {
        finish();
    }


    /**
     * Groups are Facolta entries; each group's children are its courses or its exams, chosen per
     * call by Common.course.
     */
    private class AdapterList extends BaseExpandableListAdapter {


        private ArrayList<Facolta> facolta;
        private int layoutId_group;
        private int layoutId_item;
        /**
         * Used only for string lookups; drawables and colors come from the enclosing activity.
         */
        private Context context;

        /**
         * Note the parameter order: the item layout comes before the group layout, and manageList
         * passes them that way.
         */
        public AdapterList(ArrayList<Facolta> facolta, int layoutId_item, int layoutId_group, Context context) {
            this.layoutId_item = layoutId_item;
            this.layoutId_group = layoutId_group;
            this.facolta = facolta;
            this.context = context;
        }

        @Override
        public PeriodoDidattico getChild(int groupPosition, int childPosition){
            if(Common.course)
                return facolta.get(groupPosition).getCourses().get(childPosition);
            else
                return facolta.get(groupPosition).getExams().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are just their positions within the group.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(Common.course)
                return facolta.get(groupPosition).getCourses().size();
            else
                return facolta.get(groupPosition).getExams().size();
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // A null convertView means no recycled row is available, so one is inflated without a
            // parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.three_row_cell, null);
            }

            // setPadding takes raw pixels, so this spacing does not scale with screen density.
            convertView.setPadding(0,8,0,8);

            PeriodoDidattico periodoDidattico = getChild(groupPosition, childPosition);

            ImageView first_action = convertView.findViewById(R.id.primary_action);
            ImageView second_action = convertView.findViewById(R.id.secondary_action);

            if(Common.course)
                first_action.setImageDrawable(getResources().getDrawable(R.drawable.icons8_lecture));
            else
                first_action.setImageDrawable(getResources().getDrawable(R.drawable.icons8_exam));

            TextView nome_textview = convertView.findViewById(R.id.first_text_view);
            TextView anno_textview = convertView.findViewById(R.id.second_text_view);
            TextView status_textview = convertView.findViewById(R.id.third_text_view);

            nome_textview.setText(periodoDidattico.getName());
            anno_textview.setText(context.getString(R.string.aa)+" "+periodoDidattico.getAnnoAccademico());

            // Disabled periods get a red label and no secondary action. Enabled ones show a start
            // and end date formatted in the device locale.
            if(!periodoDidattico.abilitato()){
                status_textview.setText(context.getString(R.string.disabilitato));
                status_textview.setTextColor(getResources().getColor(R.color.red_libretto));
                second_action.setVisibility(View.GONE);
            } else{

                Locale locale = getResources().getConfiguration().locale;
                String inizioPeriodo = periodoDidattico.getPeriodoDidatticoStartDateStringLong(locale);
                String finePeriodo = periodoDidattico.getPeriodoDidatticoEndDateStringLong(locale);
                status_textview.setText(context.getString(R.string.dal)+" "+inizioPeriodo+" "+context.getString(R.string.al)+" "+finePeriodo);
                // Resets the color, because a recycled row may still be red from a disabled
                // period.
                status_textview.setTextColor(anno_textview.getCurrentTextColor());

                second_action.setVisibility(View.VISIBLE);
                second_action.setBackgroundColor(Color.WHITE);
                second_action.setImageDrawable(getResources().getDrawable(R.drawable.add_black_24));
                second_action.setVisibility(View.GONE);

            }
            return convertView;
        }

        @Override
        public Facolta getGroup(int groupPosition) {
            return facolta.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return facolta.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutId_group, null);
            }

            ImageView image = convertView.findViewById(R.id.image);

            // The arrow is set on every bind, because group views are recycled between expanded
            // and collapsed states.
            if (isExpanded) {
                image.setImageDrawable(getResources().getDrawable(R.drawable.expand_less));
            } else {
                image.setImageDrawable(getResources().getDrawable(R.drawable.expand_more));
            }

            TextView textview1 = convertView.findViewById(R.id.textView_cell_group);

            textview1.setTypeface(Typeface.DEFAULT_BOLD);
            textview1.setText(getGroup(groupPosition).getName());

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they stay stable only while the faculty list keeps its order.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable so onChildClick fires; the listener itself skips periods
            // that are not enabled.
            return true;
        }


    }

}
