/*
 * Lists the student's saved timetables from Common.state in an expandable list, split into a
 * lessons group and an exams group, and hands the chosen one to ActivityDettagliUniversita through
 * static fields of Common. onActivityCreated builds the adapter, fills it once from
 * getOrariSalvati, expands every group, and wires the child click and the "all" button. Between
 * onStart and onStop a receiver listens for "ACTION_DATA_DOWNLOADED": it shows a toast when a
 * download failed, and when Common.DOWNLOAD_ALL arrives it hides the progress dialog and redraws
 * the list. onResume clears Common.all, so it is only true after the button path sets it.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Orario;
import com.beltatro.university.model.PeriodoDidattico;

import java.util.ArrayList;

/**
 * Fragment che visualizza gli orari salvati dallo studente,
 * divisi tra orari delle lezioni e orari degli esami.
 */
public class FragmentOrariSalvati extends Fragment {
		
	private ExpandableListView list;
	private AdapterListaOrari listAdapter;
	private View allButton;
	private ProgressDialog progressDialog;
	/**
	 * Created once in onCreate, so onStart registers and onStop unregisters the very same
	 * instance, as unregisterReceiver requires.
	 */
	private DataBroadcastReceiver dataReceiver;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataReceiver = new DataBroadcastReceiver();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_orari_salvati, container, false);
		list = (ExpandableListView) v.findViewById(R.id.listView_percorsi);
		allButton = v.findViewById(R.id.button_all);
		return v;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Built here rather than in onCreateView because the adapter needs getActivity() as its
        // context.
        listAdapter = new AdapterListaOrari(getActivity());                
        ArrayList<Orario> orari = Common.state.getOrariSalvati();
        // setOrari only appends to the adapter's two lists, so it is called exactly once, on a
        // fresh adapter.
        listAdapter.setOrari(orari);
        list.setAdapter(listAdapter);
        
        // getGroupCount is 0, 1 or 2, so this opens whichever of the lessons and exams sections
        // exist.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
        	list.expandGroup(i);
		}
        
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        	@Override
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        		// The position is resolved through isCourseGroup, so with no lesson timetables,
        		// group 0 is the exams group.
        		Orario orario = listAdapter.getChild(groupPosition, childPosition);
        		// The chosen timetable and whether it came from the lessons group are left in
        		// static Common fields before the details activity starts.
        		Common.currentOrario = orario;
        		Common.course = listAdapter.isCourseGroup(groupPosition);
        		startActivity(new Intent(getActivity(), ActivityDettagliUniversita.class));
        		return false;
        	}
        });
        
        allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickAll(arg0);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resetting on every resume means a return from the "all" view does not leave the flag set
		// for a later child click.
		Common.all = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Broadcasts are handled only while the fragment is started; the register/unregister pair
		// must stay balanced, or unregisterReceiver throws IllegalArgumentException.
		getActivity().registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(dataReceiver);
	}
	
	/**
	 * Metodo chiamato cliccando sul pulsante per vedere tutti gli orari.
	 * Imposta Common.all per indicare all'activity che verrà lanciata
	 * che si vuole visualizzare la lista di tutti gli orari possibili.
	 */
	public void onClickAll(View view) {
		Common.all = true;
		startActivity(new Intent(getActivity(), ActivityDettagliUniversita.class));
	}

	/**
	 * With true, a new non-cancelable dialog replaces the stored reference; with false, only the
	 * most recently shown dialog is dismissed, if any exists.
	 */
	public void showProgressDialog(boolean show) {
		if (show) {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere));
			progressDialog.setCancelable(false);
		}
		else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	private void downloadFinished() {
		showProgressDialog(false);
		// This redraws from the lists the adapter already holds; setOrari is not called again
		// here.
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Broadcast receiver che segnala gli errori di download
	 * e aggiorna la lista al termine del download
	 */
	private class DataBroadcastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		// A missing extra counts as a failure, so the toast then shows the connection-error
    		// text.
    		boolean downloadedOk = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
    		if (!downloadedOk) {
    			CharSequence errorDescription = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
    			Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_LONG).show();
    		}
    		
    		// If the extra is missing, it defaults to 0; any value other than DOWNLOAD_ALL leaves
    		// the list and dialog untouched.
    		int whatDownloaded = intent.getIntExtra("DOWNLOADED_OBJECT", 0);
    		if (whatDownloaded == Common.DOWNLOAD_ALL) downloadFinished();
    	}
    	
    }
	
	
	/**
	 * Adapter della lista espandibile degli orari salvati,
	 * divisi tra orari delle lezioni e orari degli esami
	 */
	private class AdapterListaOrari extends BaseExpandableListAdapter {
		
		private Context context;
		private int layoutId_item;
		private int layoutId_group;
		/**
		 * Holds timetables whose period is a course period; every other timetable goes to
		 * orariEsami.
		 */
		private ArrayList<Orario> orariLezioni;
		private ArrayList<Orario> orariEsami;

		public AdapterListaOrari(Context context) {
			super();
			this.context = context;
			this.layoutId_item = R.layout.list_cell_period;
			this.layoutId_group = R.layout.list_cell_group;
			this.orariLezioni = new ArrayList<Orario>();
			this.orariEsami = new ArrayList<Orario>();
		}
		
		public void setOrari(ArrayList<Orario> orari) {
			for (Orario orario : orari) {
				// Grouping depends only on isCoursePeriod, so a period that is neither a course
				// nor an exam period is put in the exams group.
				if (orario.getPeriodoDidattico().isCoursePeriod()) {
					orariLezioni.add(orario);
				}
				else {
					orariEsami.add(orario);
				}
			}
		}
		
		private ArrayList<Orario> getOrari(boolean course) {
			return course ? orariLezioni : orariEsami;
		}

		@Override
		public Orario getChild(int groupPosition, int childPosition) {
			return isCourseGroup(groupPosition) ? orariLezioni.get(childPosition) : orariEsami.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids equal the position inside the group, so with hasStableIds true they are unique
			// only within one group.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return isCourseGroup(groupPosition) ? orariLezioni.size() : orariEsami.size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = View.inflate(context, layoutId_item, null);
			}

			Orario orario = getChild(groupPosition, childPosition);
			PeriodoDidattico periodoDidattico = orario.getPeriodoDidattico();

			TextView name = (TextView) convertView.findViewById(R.id.textView_name);
			name.setText(orario.getEtichetta());

			TextView year = (TextView) convertView.findViewById(R.id.textView_year);
			// A period the current university rejects shows the invalid_calendar text in the main
			// colour instead of year and name.
			if (Common.state.getUniversity().isValidDidacticPeriod(periodoDidattico)) {
				year.setText(periodoDidattico.getAnnoAccademico() + " " + periodoDidattico.getName());
				year.setTextColor(getResources().getColor(R.color.dark_gray));
			}
			else {
				year.setText(R.string.invalid_calendar);
				year.setTextColor(getResources().getColor(R.color.main));
			}

			TextView course = (TextView) convertView.findViewById(R.id.textView_course);
			course.setText(orario.getCorsoLaurea());

			ImageView cell_icon = (ImageView) convertView.findViewById(R.id.imageView1);
			// The icon follows isExamPeriod, which is checked independently of the isCoursePeriod
			// test used for grouping.
			if (periodoDidattico.isExamPeriod()) {
				cell_icon.setImageResource(R.drawable.list_icon_exam);
			}
			else {
				cell_icon.setImageResource(R.drawable.list_cell_orario);
			}

			return convertView;
		}

		@Override
		public String getGroup(int groupPosition) {
			// Starts from the exams label and switches only when this position is the lessons
			// group.
			String groupLabel = getString(R.string.SelezionaEsami);
			if (isCourseGroup(groupPosition)) {
				groupLabel = getString(R.string.SelezionaLezioni);
			}
			return groupLabel;
		}
		
		private boolean isCourseGroup(int groupPosition) {
			// Lessons always come first when present: with 3 lessons and 2 exams, group 0 is
			// lessons and group 1 exams; with 0 lessons, group 0 is exams.
			return (groupPosition == 0 && orariLezioni.size() > 0);
		}

		@Override
		public int getGroupCount() {
			int count = 0;
			if (orariLezioni.size() > 0) {
				count++;
			}
			if (orariEsami.size() > 0) {
				count++;
			}
			return count;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, layoutId_group, null);
			}
			
			TextView groupTextView = (TextView) convertView.findViewById(R.id.textView_cell_group);
			groupTextView.setText(getGroup(groupPosition));
			// Label text and colour are set on every call because convertView may be a recycled
			// row.
			groupTextView.setTextColor(getResources().getColor(R.color.text));
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			Orario orario = getChild(groupPosition, childPosition);
			// Rows whose period the university rejects are reported as not selectable, so the list
			// treats them as disabled instead of clickable.
			return Common.state.getUniversity().isValidDidacticPeriod(orario.getPeriodoDidattico());
		}

    }
	
}
