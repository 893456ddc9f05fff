/*
 * Shows the EasyLesson slots passed in the fragment arguments and sends bookings or cancellations
 * of chosen entries to an EasyLesson web service. The adapter calls back PrenotaEntries or
 * AnnullaEntries, and both go through InviaEntries. It posts the fiscal code and entry ids as
 * JSON, with the user's hash in an Authorizations header, on a Volley queue created on first use.
 * On success a feedback dialog appears and the hosting ActivityPrenotateEasyLesson is asked to
 * refresh its bookings; on failure only the dialog appears. The logged-in user comes from Common,
 * or from Store when Common has none.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Adapter.MyEasyLessonViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonSlot;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPrenotateEasyLesson extends Fragment implements MyEasyLessonViewAdapter.GestisciPrenotazioniListener
{


    private RecyclerView mRecyclerView;
    private MyEasyLessonViewAdapter MyAdapter;

    private ArrayList<EasyLessonSlot> slot_visibili;
    private Toolbar myToolbar;
    private SearchView.OnQueryTextListener queryTextListener;
    MenuItem searchMenuItem;
    SearchView searchView;
    private ProgressDialog progressDialog;
    /**
     * One queue for every booking and cancellation, stopped in onDestroy.
     */
    private RequestQueue MyRequestQueue;
    /**
     * Read from the arguments and passed unchanged to every adapter that Reload creates.
     */
    boolean a_slot;
    /**
     * The same list object is cleared and refilled by each Reload, and is handed to the adapter as
     * its unfiltered copy.
     */
    private ArrayList<EasyLessonSlot> slot_visibili_unfiltered;
    private UtenteLoggato ul;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.activity_lista_aule, container, false);
        // The arguments must hold a "slot" list; if it is null, addAll in Reload throws.
        ArrayList<EasyLessonSlot> slot = getArguments().getParcelableArrayList("slot");
        a_slot=getArguments().getBoolean("a_slot");
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        slot_visibili_unfiltered = new ArrayList<>();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        ul = Common.utenteLoggato;
        // ul supplies both the fiscal code in the request body and the Authorizations header, so
        // it must be set before any send.
        if(ul == null) ul = Store.loadUtente(getActivity());
        Reload(slot);


        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The layout's own toolbar is hidden in this fragment.
        mToolbar.setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, but only if a booking or cancellation ever created the
        // queue.
        if (MyRequestQueue != null) MyRequestQueue.stop();
    }

    public void Reload(ArrayList<EasyLessonSlot> slot) {

        slot_visibili_unfiltered.clear();
        slot_visibili_unfiltered.addAll(slot);

        // Each reload builds a new adapter over the new slots instead of notifying the old one.
        MyAdapter = new MyEasyLessonViewAdapter(slot, getActivity(), false, this, slot_visibili_unfiltered, false,a_slot);
        mRecyclerView.setAdapter(MyAdapter);


    }



    @Override
    public void AnnullaEntries(final ArrayList<Integer> entries) {
        InviaEntries(entries, true);
    }

    /** Books the entries (salva_prenotazioni) or, with cancellazione, cancels them (cancella_prenotazioni). */
    private void InviaEntries(final ArrayList<Integer> entries, final boolean cancellazione) {

        // Every send creates and shows a new dialog, overwriting the field that the response
        // callbacks dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        progressDialog.show();

        if (MyRequestQueue == null) MyRequestQueue = Volley.newRequestQueue(getActivity());

        // For entries [12, 15], the body is {"CodiceFiscale": …, "entry": [12,15]}.
        JSONArray ent = new JSONArray(entries);
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("CodiceFiscale", ul.getCodiceFiscale());
            postparams.put("entry", ent);
        }
        catch(Exception e) {}

        Log.d(VolleyLog.TAG, "Volley Body " + postparams.toString());
        // The endpoint name is appended to the base URL from resources, so that base must end
        // where a path segment can follow.
        String url =  getResources().getString(R.string.url_easy_lesson)+(cancellazione ? "cancella_prenotazioni" : "salva_prenotazioni");

        // Sent as a POST carrying a JSON body; a cancellation sets the X-HTTP-Method-Override
        // header to DELETE.
        JsonObjectRequest myRequest = new JsonObjectRequest(Request.Method.POST, url, postparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A later InviaEntries creates a new dialog, so this one is dismissed.
                        progressDialog.dismiss();
                        Log.d(VolleyLog.TAG, "Volley lista insegnamenti: "+ response.toString());
                        PopupFeedback(cancellazione ? "Cancellazione riuscita" : "Prenotazione riuscita",true,cancellazione);
                        // Only a successful response asks the activity to reload its bookings.
                        OperazioneRiuscita(entries);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors show the feedback dialog but do not trigger a refresh.
                progressDialog.dismiss();
                Log.d(VolleyLog.TAG, "Volley lista insegnamenti: "+ error.toString());
                PopupFeedback(cancellazione ? "Cancellazione non riuscita" : "Prenotazione non riuscita",false,false);
            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if (cancellazione) headers.put("X-HTTP-Method-Override", "DELETE");
                // The user's hash is sent on every request, for bookings and cancellations alike.
                headers.put("Authorizations",ul.getHash());
                return headers; }};

        MyRequestQueue.add(myRequest);

    }




    /**
     * The cast requires the host activity to be ActivityPrenotateEasyLesson; any other host throws
     * ClassCastException.
     */
    public void OperazioneRiuscita(final ArrayList<Integer> entries) {

       ((ActivityPrenotateEasyLesson)getActivity()).AggiornaPrenotate();


    }

    /**
     * The description is rendered as HTML, and the flags pick the title: success with cancellation
     * replaces the body text too, success alone gives a green title, and failure without
     * cancellation gives a red one.
     */
    public void PopupFeedback(String descrizione, boolean ok_conferma, boolean cancellazione) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.feedback_el);

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Width is 90% of the screen width, so on a 1080-pixel-wide screen the dialog is 972
        // pixels wide.
        dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);


        TextView txview = (TextView) dialog.findViewById(R.id.textView_name);

        // On Android N and above, the two-argument fromHtml with legacy mode is used; older
        // releases only have the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            txview.setText(Html.fromHtml(descrizione, Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            txview.setText(Html.fromHtml(descrizione));
        }

        TextView titolo = (TextView) dialog.findViewById(R.id.textView_title);
        if(ok_conferma)
        {
            if(cancellazione)
            {
                titolo.setText("Operazione effettuata");
                txview.setText("L'operazione che hai appena effettuato è stata completata e la prenotazione del tuo posto in aula a lezione è stata annullata");
            }

            else
            {
                titolo.setText("Prenotazione effettuata\n");
                titolo.setTextColor(Color.parseColor("#228B22"));
            }
        }else
        {
            if(cancellazione)
            {
                titolo.setText("Operazione non effettuata");
            }
            else
            {
                titolo.setText("Prenotazione non consentita");
                titolo.setTextColor(Color.RED);
            }
        }


        LinearLayout rl = (LinearLayout) dialog.findViewById(R.id.rel_layout);
        // Tapping the content closes the dialog, just as touching outside it does.
        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void PrenotaEntries(ArrayList<Integer> entries) {
        InviaEntries(entries, false);
    }
}
