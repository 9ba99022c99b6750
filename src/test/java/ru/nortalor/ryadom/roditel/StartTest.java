package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

public class StartTest extends Stend {

    @Test public void zapuskIzMainActivity() throws Exception {
        semya("", "", 24);
        voyti();
        long t = sek();
        zapustit();
        Notification n = nm().getNotification(1);
        assertEquals("Слежу за тревогами", tekst(1));
        assertEquals(AlertService.CH_FON, n.getChannelId());
        NotificationManager m = app().getSystemService(NotificationManager.class);
        assertNotNull(m.getNotificationChannel(AlertService.CH_FON));
        assertNotNull(m.getNotificationChannel(AlertService.CH_TREVOGA));
        assertTrue(otmetka() >= t);
        AlarmManager am = app().getSystemService(AlarmManager.class);
        assertTrue(shadowOf(am).peekNextScheduledAlarm().isAllowWhileIdle());
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test public void storozhPodnimaetSluzhbu() throws Exception {
        semya("", "", 24);
        zapustit();
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
        assertNull(shadowOf(app()).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        am.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(am.peekNextScheduledAlarm().getTriggerAtMs() > a.getTriggerAtMs());
    }
}
