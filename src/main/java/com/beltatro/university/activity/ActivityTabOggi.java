package com.beltatro.university.activity;

import com.beltatro.university.R;

import java.util.Calendar;

/**
 * ActivityTabTutte limited to this week's lessons, from Monday to Sunday; on a Sunday it shows the
 * following week, as the agenda does.
 */
public class ActivityTabOggi extends ActivityTabTutte {

    @Override
    protected long[] getIntervallo() {
        Calendar c = Calendar.getInstance();
        int giorno = c.get(Calendar.DAY_OF_WEEK);
        c.add(Calendar.DAY_OF_MONTH, giorno == Calendar.SUNDAY ? 1 : Calendar.MONDAY - giorno);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long lunedi = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 7);
        return new long[] {lunedi, c.getTimeInMillis()};
    }

    @Override
    protected int getTitolo() {
        return R.string.eventiSettimana;
    }
}
