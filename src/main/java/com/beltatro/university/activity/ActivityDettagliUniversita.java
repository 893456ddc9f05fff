/*
 * Sets up only the screen around the details fragment: the layout, and a toolbar used as the
 * action bar. The toolbar's back arrow closes the activity.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.beltatro.university.R;

/**
 * Hosts FragmentDettagliUniversita (placed in the layout), which reads Common.all,
 * Common.currentOrario and Common.course as FragmentOrariSalvati set them.
 */
public class ActivityDettagliUniversita extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettagli_universita);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // A tap on the arrow finishes this activity, going back to whichever screen is below it on
        // the stack.
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
