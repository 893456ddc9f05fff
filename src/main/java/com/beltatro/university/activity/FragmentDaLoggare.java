/*
 * Stands in for a page that needs login. It sets the toolbar title and a message according to
 * tipo, and its button starts the student login. tipo must be set before onCreate, because both
 * onCreate and onCreateView read it. When the button is clicked, the matching flag in Common
 * records which page asked for the login.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

public class FragmentDaLoggare extends Fragment {

    /**
     * Selects the variant: EL and ES each have their own title and text. Any other value gives an
     * empty title and text and sets Common.openWebview on login.
     */
    public String tipo;

    /**
     * Defaults to EL, so a fragment created through this constructor and never reassigned behaves
     * as EL.
     */
    public FragmentDaLoggare() {
        tipo = "EL";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is ActivityHome, since the cast throws otherwise.
        ActionBar toolbar = ((ActivityHome) getActivity()).getSupportActionBar();
        if(this.tipo.equals("EL")) {

            toolbar.setTitle("Prenota il tuo posto");

        } else if (this.tipo.equals("ES")) {

            toolbar.setTitle(R.string.dove_studiare);

        } else {

            toolbar.setTitle("");

        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_libretto_da_loggare, container, false);
        TextView tw = (TextView) v.findViewById(R.id.textView);
        if(this.tipo.equals("EL")){
            tw.setText(getResources().getString(R.string.deviessereloggato_el));
        }else if(this.tipo.equals("ES")){
            tw.setText("Devi essere loggato per accedere alla pagina");
        }else{
            tw.setText("");
        }
        Button btn = (Button) v.findViewById(R.id.btn_login);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickLoginLibretto();
            }
        });

        return v;
    }

    public void onClickLoginLibretto() {

        // Started from the activity with request code 101, so the login result goes to the
        // activity, not to this fragment. The flag below is set right after the start call, before
        // that result can arrive.
        Intent i = new Intent(getActivity(), ActivityLoginAll.class);
        i.putExtra("Modalita", "Studente");
        getActivity().startActivityForResult(i, 101);
        if(this.tipo.equals("EL")){
            Common.openLesson = true;
        }else if(this.tipo.equals("ES")){
            Common.openAulaStudio = true;
        }else{
            Common.openWebview = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

}
