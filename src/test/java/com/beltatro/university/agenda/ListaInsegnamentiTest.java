/*
 * Opens the subject list from the home menu for period 101 and checks its seven subjects in order.
 * Typing narrows the list without regard to case, and a reused row shows or clears the
 * deferred-mode line. Tapping a subject opens a dialog listing its lessons with their room.
 */
package com.beltatro.university.agenda;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityListaInsegnamenti;
import com.beltatro.university.model.Insegnamento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListaInsegnamentiTest {

    /**
     * One subject is marked deferred before the list opens, so its row must show the deferred
     * line.
     */
    @Test
    public void listsSearchesAndShowsTheLessonsOfASubject() throws Exception {
        ActivityHome home = Profili.salvaEAvviaHome(101);
        for (Insegnamento i : Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare())
            if (i.getName().equals("Storia della tecnologia")) i.setTipo("DIFFERITA");
        // The all-subjects menu action opens the list activity.
        shadowOf(home).clickMenuItem(R.id.action_all);
        ActivityListaInsegnamenti lista = Profili.avviata(home, ActivityListaInsegnamenti.class);

        // The seven subjects of the saved profile, in order; the search narrows them.
        RecyclerView recycler = lista.findViewById(R.id.my_recycler_view);
        // The adapter holds all seven subjects before any search.
        assertEquals(7, recycler.getAdapter().getItemCount());
        assertEquals("Analisi matematica 1", ((TextView) recycler.getChildAt(0).findViewById(R.id.first_text_view)).getText().toString());
        ((EditText) lista.findViewById(R.id.search_insegnamenti)).setText("storia");
        Profili.idle();
        // The lower-case query still found the capitalised subject, and its row shows the deferred
        // text.
        assertEquals("L'insegnamento si svole in modalit\u00e0 differita", terza(recycler.getChildAt(0)));
        ((EditText) lista.findViewById(R.id.search_insegnamenti)).setText("FISICA");
        Profili.idle();
        // The upper-case query keeps only one subject, so matching ignores case.
        assertEquals(1, recycler.getAdapter().getItemCount());
        View riga = recycler.getChildAt(0);
        // The same first row now shows Fisica 1; its third line must have been cleared rather than
        // left from the deferred subject.
        assertEquals("Fisica 1", ((TextView) riga.findViewById(R.id.first_text_view)).getText().toString());
        // The row that showed the deferred subject has no third line for this one.
        assertEquals("", terza(riga));

        // A tap lists the subject's lessons with their room.
        riga.findViewById(R.id.RelativeLayout1).performClick();
        // The tap opens an AlertDialog whose list holds the subject's lessons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter lezioni = dialog.getListView().getAdapter();
        assertTrue(lezioni.getCount() > 2);
        View prima = lezioni.getView(0, null, dialog.getListView());
        // The first lesson's third line names its room.
        assertEquals("Aula B1", terza(prima));
    }

    /**
     * Reads a row's third text line: deferred-mode text in the subject list, room in the lesson
     * list.
     */
    private static String terza(View riga) {
        return ((TextView) riga.findViewById(R.id.third_text_view)).getText().toString();
    }
}
