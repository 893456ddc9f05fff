/*
 * Loads the courses for one degree course and teaching period from a web endpoint, groups them by
 * year into an expandable list with a checkbox per course, and sends the chosen course codes back
 * to the server. onCreate reads the intent extras and starts a GET request. Its response fills the
 * parallel lists label and insegnamenti plus the starting selection, and manageList then builds
 * AdapterList. Checkbox clicks edit checkedSubj and the enabled flag, which onPrepareOptionsMenu
 * reads to enable the save item. Saving goes through onClickSalva, after ConfermaModifica when
 * editing, to CallSalvaInsegnamenti. A positive Extra value instead adds single courses one at a
 * time through AggiungiExtra.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.UtenteLoggato;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySceltaInsegnamentoEasyLesson extends AppCompatActivity {


    /**
     * Codes of the currently selected courses. The load callback, the checkbox listeners,
     * AggiungiExtra and CallSalvaInsegnamenti all share this list, and it becomes the insegnamenti
     * array of the save request.
     */
    private ArrayList<String> checkedSubj = new ArrayList<>();
    private Toolbar myToolbar;
    /**
     * Enables the save menu item. It starts false, so in normal mode at least one checkbox must be
     * ticked before saving. When extra is positive it is set true in onCreate.
     */
    private boolean enabled;
    /**
     * Set from the "Modifica" extra; when true, saving first shows the ConfermaModifica warning.
     */
    private Boolean modifica;
    private String saved_mail;
    /**
     * extra is the limit on courses held in extracurricular mode. counter starts at the number of
     * codes in presenti and grows by one per successful addition.
     */
    private Integer extra,counter;
     private  UtenteLoggato ul;

    private AdapterList listAdapter;
    private String cdl;
    private String pd;
    private ProgressDialog progressDialog;
    /**
     * One queue for every request of the screen, stopped in onDestroy.
     */
    private RequestQueue queue;
    /**
     * Codes already in the profile, from the "Insegnamenti" extra; it stays an empty list when
     * that extra is absent.
     */
    private ArrayList<String> presenti=new ArrayList<>();
    /**
     * Distinct year strings in the order they first appear. Entry i names group i of the
     * insegnamenti list, so both lists must always be appended together.
     */
    private ArrayList<String> label;
    private ExpandableListView expandable_view ;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile);

        // Every later read of the user (mail, matricola, hash) goes through this reference, so
        // Common.utenteLoggato must be set before this activity starts.
        ul= Common.utenteLoggato;
        modifica=false;
        if(getIntent().hasExtra("Modifica"))
        {modifica=getIntent().getBooleanExtra("Modifica",false);
        }
        cdl=getIntent().getStringExtra("CorsoLaurea");
        pd=getIntent().getStringExtra("PeriodoDidattico");
        if(getIntent().hasExtra("Insegnamenti")) {
            presenti=getIntent().getStringArrayListExtra("Insegnamenti");
        }
        // Mail priority: a non-empty mail on the logged user wins over the "Mail" extra, which
        // wins over the empty string.
        if(getIntent().hasExtra("Mail"))
        {
            saved_mail=getIntent().getStringExtra("Mail");
        }
        else{
            saved_mail="";
        }
        if(ul.getMail()!=null&& !ul.getMail().equals("") )
        {
            saved_mail=ul.getMail();
        }

        // A default of 0 means normal profile mode; any positive value selects extracurricular
        // mode.
        extra=getIntent().getIntExtra("Extra", 0 );
        // Example: presenti holds 2 codes and Extra is 3, so AggiungiExtra allows exactly one more
        // addition before refusing.
        counter=presenti.size();
        expandable_view = (ExpandableListView) findViewById(R.id.expandableListView_uni);
        expandable_view.setDividerHeight(0);
        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("Configurazione profilo");
        // Extracurricular mode changes the title and enables the save item at once, because there
        // the item only navigates home.
        if(extra>0)
        {
            myToolbar.setTitle("Scegli Insegnamento");
            enabled=true;
        }

        setSupportActionBar(myToolbar);

        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.main_darker));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // The dialog stays up until the list request succeeds, fails or its parsing throws; each
        // of those paths hides it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        progressDialog.show();
        if (queue == null) queue = Volley.newRequestQueue(this);
        // Outer index matches the index in label; inner lists hold that year's courses in server
        // order. Declared final so the response listener can fill it.
        final ArrayList<ArrayList<Insegnamento>> insegnamenti= new ArrayList<>();


       label=new ArrayList<>();
        // cdl and pd are appended to the query string as received, without URL encoding.
        String url =getResources().getString(R.string.url_agenda)+"api_lista_insegnamenti.php?cdl="+cdl+"&periodo_didattico="+pd;
        Log.d(VolleyLog.TAG,"url"+url);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>()
                    {
                        @Override
                        public void onResponse(final JSONArray arr) {
                            Log.d(VolleyLog.TAG, "Volley lista insegnamenti: " + arr.toString());


                            try {

                                // Each element must have the keys anno, docente, nome, id,
                                // prenotabile and nota. A missing key throws, the catch below only
                                // hides the dialog, and manageList is never called, so nothing is
                                // shown.
                                for(int i=0; i<arr.length(); ++i) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    String anno= obj .getString("anno");
                                    Insegnamento insegnamento_new = new Insegnamento();
                                    Docente doc = new Docente();
                                    // An empty docente string adds no teacher, which leaves the
                                    // row's second line blank.
                                    if (!obj.getString("docente").equals("")) {
                                        doc.setCognome(obj.getString("docente"));
                                        insegnamento_new.addDocente(doc);
                                    }
                                    insegnamento_new.setName(obj.getString("nome"));
                                    insegnamento_new.setCodice(obj.getString("id"));
                                    insegnamento_new.setPrenotabile(obj.getBoolean("prenotabile"));
                                      insegnamento_new.setNote(obj.getString("nota"));

                                    // Group the subjects by year
                                    if (label.contains(anno))
                                    {
                                        // Example: years arriving as "1", "2", "1" for courses a,
                                        // b, c give label ["1","2"] and groups [[a,c],[b]].
                                        int index= label.indexOf(anno);

                                        insegnamenti.get(index).add(insegnamento_new);
                                    }
                                    else
                                    {

                                        label.add(anno);

                                        ArrayList<Insegnamento> sottoinsegnamenti = new ArrayList<>();
                                        sottoinsegnamenti.add(insegnamento_new);

                                        insegnamenti.add(sottoinsegnamenti);
                                    }

                                    // Preselects profile courses that the server still returns.
                                    // Codes from presenti that are missing from the response never
                                    // enter checkedSubj, so a later save does not send them.
                                    if(presenti.contains(insegnamento_new.getCodice()))
                                    {
                                       checkedSubj.add(insegnamento_new.getCodice());
                                    }

                                }

                                progressDialog.dismiss();

                                // The adapter is built only once every element has parsed, so a
                                // partial list is never displayed.
                                manageList(insegnamenti);

                            } catch (Exception e) {

                                progressDialog.dismiss();

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                        }
                    });

            queue.add(req);


        }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) queue.stop();
    }

    /**
     * Hides the list when there are no year groups. Each call installs a new adapter over the
     * given lists. The child click listener returns false, so row taps are not consumed; selection
     * happens only through the checkbox.
     */
    private void manageList(ArrayList<ArrayList<Insegnamento>> insegnamenti)
    {
        if(insegnamenti.size()==0)
        {
            expandable_view.setVisibility(View.GONE);
        }
        else
        {
            expandable_view.setVisibility(View.VISIBLE);
        }

        listAdapter = new AdapterList(insegnamenti,R.layout.three_row_cell_checkbox,R.layout.list_cell_group,this);
        expandable_view.setAdapter(listAdapter);
        expandable_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                                return false;
            }
        });
    }

    /**
     * Closes the activity, the same action as the toolbar navigation icon.
     */
    public void  onClickBack (View view)
    {

            finish();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_materie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Routing for save: in extracurricular mode it only goes home, because additions were already
     * saved one by one. When editing it goes through ConfermaModifica, otherwise straight to
     * onClickSalva. The item is disabled while enabled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_salva) {


            if (extra>0)
            {

                BackHome();
            }
            else
            {

                if(!modifica)
                {
                    onClickSalva();
                }
                else
                {
                    ConfermaModifica();

                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs again after each invalidateOptionsMenu call. Alpha 255 draws the icon fully opaque and
     * 100 dims it to match the disabled state; returning true keeps the menu shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        menu.findItem(R.id.action_salva).setEnabled(enabled);
        if (enabled)
        {menu.findItem(R.id.action_salva).getIcon().setAlpha(255);}
        else
        {   menu.findItem(R.id.action_salva).getIcon().setAlpha(100);}
        return true;
    }



    /**
     * Groups are years and children are courses. It reads the activity's checkedSubj, label, extra
     * and counter directly, so row state always reflects the activity fields rather than anything
     * stored in the adapter.
     */
    private class AdapterList extends BaseExpandableListAdapter {

        private Context context;
        private int layoutId_item;
        private int layoutId_group;
        private ArrayList<ArrayList<Insegnamento>> insegnamenti;

        public AdapterList(ArrayList<ArrayList<Insegnamento>> insegnamenti, int layoutId_item,int layoutId_group, Context context) {
            this.layoutId_item = layoutId_item;
            this.layoutId_group=layoutId_group;
            this.insegnamenti=insegnamenti;
            this.context = context;
        }

        @Override
        public Insegnamento getChild(int groupPosition, int childPosition) {
            return this.insegnamenti.get(groupPosition).get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.insegnamenti.get(groupPosition).size();


        }



        /**
         * The child id is just its position within the group.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {


            // Rows are recycled, so a reused view still carries the previous course's listeners
            // and state. The code below sets text, check state and listeners again on every call.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView= vi.inflate(layoutId_item, null);
            }
            // Padding values are raw pixels, not dp.
            convertView.setPadding(0, 8, 0, 8);

            final Insegnamento ins =  getChild(groupPosition, childPosition);
            ImageView icon_img = (ImageView) convertView.findViewById(R.id.primary_action);
            ImageView arrow = (ImageView) convertView.findViewById(R.id.secondary_action);


            icon_img.setImageDrawable(getResources().getDrawable(R.drawable.icons8_lecture));
            TextView tv1=(TextView) convertView.findViewById(R.id.first_text_view);
            TextView tv2=(TextView) convertView.findViewById(R.id.second_text_view);
            TextView tv3=(TextView) convertView.findViewById(R.id.third_text_view);
            tv1.setText(ins.getName());
            RelativeLayout two_line=(RelativeLayout) convertView.findViewById(R.id.two_line_item);
            two_line.setMinimumHeight((int) ( context.getResources().getDimension(R.dimen.two_cell)));
            // Builds the teacher line, for example two teachers give "<prof> A, <prof> B" with the
            // R.string.prof prefix on each. The separator is added only between entries, never
            // after the last.
            String docenti="";
            for(int i=0; i<ins.getDocenti().size();i++ )
            {
                Docente  d=ins.getDocenti().get(i);
                docenti+=context.getString(R.string.prof) +" "+  d.getNomeCompleto();

                if(i!=ins.getDocenti().size()-1)
                {
                    docenti+=", ";
                }

            }

            tv2.setText(docenti);
            tv3.setText("");
            final AppCompatCheckBox checkbox = (AppCompatCheckBox) convertView.findViewById(R.id.checkbox_2);
           // Applies the checkbox style through setTextAppearance(Context, int) on API level 23
           // and below only.
           if (Build.VERSION_CODES.M >= android.os.Build.VERSION.SDK_INT)
           {
               checkbox.setTextAppearance(context, R.style.MyCheckBox);
           }
           final String id= ins.getCodice();




            // Check state comes from checkedSubj, not the recycled view, so a row never shows
            // another course's tick.
            if (checkedSubj.contains(id)) {
                checkbox.setChecked(true);

            } else {
                checkbox.setChecked(false);

            }
            checkbox.setClickable(true);
            checkbox.setContentDescription("Checkbox "+ ins.getName());
            checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // The checkbox has already toggled when onClick runs. A checked box adds the
                    // code once; any other case removes it.
                    if (checkbox.isChecked() && !checkedSubj.contains(id)) {
                        checkedSubj.add(id);
                    } else {
                        checkedSubj.remove(id);

                    }



                    
                    // Save stays enabled only while something is selected; invalidateOptionsMenu
                    // makes onPrepareOptionsMenu apply the new flag.
                    if(checkedSubj.isEmpty())
                    {
                        enabled=false;
                        invalidateOptionsMenu();
                    }
                    else
                    {
                        enabled=true;
                        invalidateOptionsMenu();
                    }
                }
            });





            // Extracurricular mode: selected subjects are locked, the others can be added from the icon
            if(extra>0)
            {
                // This block must come after the listener setup above, since it removes that
                // listener so a locked row cannot be unticked.
                if(checkedSubj.contains(id))
                {
                    checkbox.setChecked(true);
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setOnClickListener(null);
                    checkbox.setClickable(false);
                    icon_img.setOnClickListener(null);
                }
                else
                {
                    // Unselected rows hide the checkbox and turn the icon into an add button bound
                    // to this row's course.
                    checkbox.setVisibility(View.GONE);
                    icon_img.setImageDrawable(getResources().getDrawable(R.drawable.add_black_24));
                    icon_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                               AggiungiExtra(ins);
                        }
                    });

                }
            }




            // The third line is hidden only for a bookable course with an empty note. Otherwise it
            // shows a red message, for example a non-bookable course with note "X" gives "Non
            // prenotabile X". getNote is read with equals here, relying on the nota value set
            // during parsing.
            if(ins.isPrenotabile() && ins.getNote().equals(""))
            {
                convertView.setMinimumHeight((int) ( context.getResources().getDimension(R.dimen.two_cell)));
                tv3.setVisibility(View.GONE);
            }
            else
            {
                tv3.setVisibility(View.VISIBLE);
                tv3.setTextColor(Color.RED);
                String message="";
                if(!ins.isPrenotabile())
                {
                    message="Non prenotabile ";
                }
                if(!ins.getNote().equals(""))
                {
                    message+=ins.getNote();
                }

                tv3.setText(message);
                tv3.setMaxLines(1);
                tv3.setEllipsize(TextUtils.TruncateAt.END);
                // The message is cut to one line with an ellipsis, so tapping it opens the full
                // text in a dialog.
                final String popup=message;
                tv3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdapterList.this.context);
                        builder.setTitle(null);
                        builder.setMessage(popup);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }


            return convertView;
        }

        @Override
        public ArrayList<Insegnamento> getGroup(int groupPosition) {

            return this.insegnamenti.get(groupPosition) ;
        }

        @Override
        public int getGroupCount() {

            return this.insegnamenti.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Every draw calls expandGroup, so all year groups are always open. The indicator image is
         * set and then hidden anyway, and the header reads the year from label followed by "
         * anno".
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {



            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layoutId_group, null);
            }

            ImageView imageView=  (ImageView)convertView.findViewById(R.id.image);

            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            mExpandableListView.expandGroup(groupPosition);
            if(isExpanded)
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.expand_less));
            }
            else
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.expand_more));
            }
            imageView.setVisibility(View.GONE);
            TextView textView = (TextView) convertView
                    .findViewById(R.id.textView_cell_group);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setText(label.get(groupPosition)+ " anno");
            return convertView;
        }



        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

    }

    //SALVA INSEGNAMENTI
public void onClickSalva()
{
    // Opens a custom dialog that either asks for the notification mail or shows saved_mail
    // read-only, then starts the save.
    final Dialog dialog = new Dialog(this);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    Rect displayRectangle = new Rect();
    Window window = getWindow();


    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.form_inserisci_mail);
    dialog.setCanceledOnTouchOutside(true);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // The dialog width is 90% of the screen width, for example 1080 px gives 972 px.
    dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90),
            LinearLayout.LayoutParams.WRAP_CONTENT);

    final EditText editMail = (EditText) dialog.findViewById(R.id.editText);

    // Preferences are stored in a private file named after the application package.
    SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(),MODE_PRIVATE);

    // The mail is editable only when "ModificaMail" is stored as false. A missing key defaults to
    // true, which shows saved_mail as fixed text.
    final boolean mail_editabile=!prefs.getBoolean("ModificaMail",true);


    TextView label=(TextView) dialog.findViewById(R.id.label);
    if(mail_editabile)
    {
        label.setText("Inserisci l'indirizzo mail in cui vuoi ricevere gli aggiornamenti sulle tue prenotazioni");

        editMail.setText(saved_mail);

        TextView tv=(TextView) dialog.findViewById(R.id.mail);
        tv.setVisibility(View.GONE);
    }
    else
    {

        editMail.setVisibility(View.GONE);
        TextView tv=(TextView) dialog.findViewById(R.id.mail);
        tv.setVisibility(View.VISIBLE);
        tv.setText(saved_mail);
        label.setText("Indirizzo mail in cui riceverai gli aggiornamenti sulle tue prenotazioni");

    }


    Button annulla=(Button)dialog.findViewById(R.id.button_annulla);
    Button conferma=(Button)dialog.findViewById(R.id.button_conferma);
    conferma.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String mail;
            if(mail_editabile)
            {

                mail=editMail.getText().toString();
            }
            else
            {

                mail=saved_mail;
            }

            // Only an empty value or one without "@" is rejected, and the form stays open. For
            // example "abc" is refused while "a@b" is accepted.
            if(mail.equals("")||!mail.contains("@"))
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivitySceltaInsegnamentoEasyLesson.this);
                builder1.setTitle("Inserisci indirizzo mail valido");
                builder1.setMessage("");

// Create the AlertDialog
                AlertDialog dialog = builder1.create();
                dialog.show();
            }
            else
            {
                // The dialog is dismissed right after the request is queued, so the progress
                // dialog from CallSalvaInsegnamenti is the only feedback.
                CallSalvaInsegnamenti(mail);

                dialog.dismiss();
            }

        }
    });
    annulla.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog.dismiss();

        }
    });

    dialog.show();
}
    /**
     * Posts the student data, the mail and all selected codes as a JSON body. It replaces the
     * progressDialog created in onCreate with a new one.
     */
    public void CallSalvaInsegnamenti(String mail)
    {
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Attendere");
        progressDialog.show();
        if (queue == null) queue = Volley.newRequestQueue(this);
        // The selection is sent as a JSON array of code strings.
        JSONArray insegnamenti=new JSONArray(checkedSubj);
        JSONObject postparams = new JSONObject();

        try {
            postparams.put("matricola", ul.getMatricola());
            postparams.put("NomeStudente",ul.getNome());
            postparams.put("CognomeStudente",ul.getCognome());
            postparams.put("CodiceFiscale", ul.getCodiceFiscale());
            postparams.put("EmailStudente", mail);
            // pd and cdl must be numeric strings. If parseInt throws, the catch below skips every
            // later key, including insegnamenti, and the request is still sent.
            postparams.put("id_periodo_didattico", Integer.parseInt(pd));
            postparams.put("id_corso_laurea", Integer.parseInt(cdl));
            postparams.put("insegnamenti", insegnamenti);


        } catch (Exception e) {

        }

        Log.d(VolleyLog.TAG, "Volley Body " + postparams.toString());


        String url_easy_lesson = getResources().getString(R.string.url_easy_lesson)+"salva_insegnamenti";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url_easy_lesson,postparams ,  new  Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response.toString());
                progressDialog.dismiss();
                // On success a confirmation dialog is shown, and its button leads to BackHome.
                RedirectHome();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is hidden and the error logged; the user stays on this
                // screen with the selection intact.
                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());

               progressDialog.dismiss();
            }
        })
        {
            /**
             * Passing some request headers
             * */

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The user's hash is sent in a header named "Authorizations".
                headers.put("Authorizations", ul.getHash());
                return headers;

            }

        };

        // Volley's DefaultRetryPolicy takes its initial timeout in milliseconds, so 100000 allows
        // 100 seconds, with the library's default retry count and backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(req);

    }


    /**
     * Warns that deselected courses lose their future seat bookings. Only the Conferma button goes
     * on to onClickSalva; Annulla just closes the dialog.
     */
    public void ConfermaModifica()
    {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Sei sicuro di modificare il tuo profilo?");
        builder1.setMessage("Cliccando sul pulsante CONFERMA saranno eliminate tutte le prenotazioni del posto in aula a lezione che hai effettuato da oggi in poi per gli insegnamenti deselezionati.");
        builder1.setPositiveButton(
                "Conferma",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        onClickSalva();

                    }
                });

        builder1.setNegativeButton(
                "Annulla",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        builder1.show();


    }
    /**
     * Shown after a successful profile save; its Ok button returns to the home screen.
     */
    public void RedirectHome()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Il tuo profilo è stato salvato");
        builder.setMessage("Ora potrai prenotare il posto a lezione per gli insegnamenti che hai selezionato nel tuo profilo");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                BackHome();

            }

        });



        builder.show();
    }
    public void BackHome()
    {
        // With FLAG_ACTIVITY_CLEAR_TOP, an ActivityHome already in the back stack is brought
        // forward and the activities above it, this one included, are finished. The "OpenLesson"
        // extra is set to true for that screen.
        Intent intent = new Intent(ActivitySceltaInsegnamentoEasyLesson.this,ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("OpenLesson",true);
        startActivity(intent);
    }

    /**
     * Guard example: with extra 2 and counter 2, the limit message is shown and no request is
     * made. Otherwise a confirmation dialog leads to a POST that adds this one course.
     */
    public void AggiungiExtra(final Insegnamento ins)
    {


        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

        if(counter>=extra)
        {
            builder1.setMessage("Non è possibile aggiungere altri insegnamenti extracurriculari");
            builder1.show();
            return;
        }


        builder1.setTitle("Confermi di aggiungere l'insegnemaneto " + ins.getName() +" al tuo profilo?");
        builder1.setMessage("Se aggiungi l'insegnamento al tuo profilo questo sarà visualizzabile all'interno della sezione di gestione del profilo");
        final Context context= this;
        builder1.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();


                // Reuses the progress dialog object created in onCreate or CallSalvaInsegnamenti.
                progressDialog.setMessage("Attendere");
                progressDialog.show();
                if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());


                JSONObject postparams = new JSONObject();

                try {
                    postparams.put("CodiceFiscale", ul.getCodiceFiscale());
                    postparams.put("id_periodo_didattico", Integer.parseInt(pd));
                    postparams.put("id_corso_laurea", Integer.parseInt(cdl));
                    // The course being added is sent under the key "Corso" as its code.
                    postparams.put("Corso",ins.getCodice());




                } catch (Exception e) {

                }

                Log.d(VolleyLog.TAG, "Volley Body " + postparams.toString());

                // A StringRequest sends no body of its own. The JSON is kept as a string, returned
                // from getBody below, and labelled through the Content-Type header.
                final String requestBody=postparams.toString();

                String url_easy_lesson = getResources().getString(R.string.url_easy_lesson)+"salva_insegnamento_extracurricolare";
                StringRequest req = new StringRequest(Request.Method.POST, url_easy_lesson ,  new  Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {

                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response);
                        progressDialog.dismiss();

                        // Adding the code lets notifyDataSetChanged redraw this row as ticked and
                        // locked. counter moves toward extra for the local guard.
                        checkedSubj.add(ins.getCodice());

                        counter++;
                        listAdapter.notifyDataSetChanged();

                        final AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setTitle("Operazione effettuata");
                        builder1.setMessage("L'insegnamento è stato aggiunto al tuo profilo");
                        builder1.setPositiveButton("Ritorna alla pagina iniziale",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                BackHome();

                            }
                        });
                        builder1.setNegativeButton("Rimani nella pagina",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                        builder1.show();


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // 301: the server refuses further extracurricular subjects
                        if(error.networkResponse != null && error.networkResponse.statusCode==301)
                        {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                            builder1.setMessage("Non è possibile aggiungere altri insegnamenti extracurriculari");
                            builder1.show();
                            // Setting counter to extra makes later taps stop at the local guard
                            // without another request.
                            counter=extra;

                        }
                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());


                    }
                })
                {
                    /**
                     * Passing some request headers
                     * */

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorizations", ul.getHash());
                        headers.put("Content-Type", "application/json");

                        return headers;

                    }
                    @Override
                    public byte[] getBody() {
                        try {
                            // The JSON text is sent as UTF-8 bytes.
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                            return null;
                        }
                    }



                };

                req.setRetryPolicy(new DefaultRetryPolicy(
                        100000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                queue.add(req);










            }
        });

        builder1.setNegativeButton(
                "Annulla",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        builder1.show();

    }

}
