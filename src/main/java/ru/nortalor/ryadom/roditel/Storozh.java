package ru.nortalor.ryadom.roditel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Сторож: раз в четверть часа поднимает службу тревог, если система её убила. */
public class Storozh extends BroadcastReceiver {

    private static final long CHETVERT = 15 * 60_000L;

    /** Заводит будильник, который срабатывает и в режиме сна. */
    public static void zavesti(Context c) {
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, Storozh.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CHETVERT, pi);
    }

    @Override public void onReceive(Context c, Intent i) {
        // работающей службе достаётся только onStartCommand, которая ничего не повторяет
        c.startForegroundService(new Intent(c, AlertService.class));
        zavesti(c);
    }
}
