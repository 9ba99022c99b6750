package ru.nortalor.ryadom.roditel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Запуск приложения под Robolectric против стенда из stubs/: -Dsemya=файл семьи, -Dminut=минуты.
 * Делает только то, что сделало бы устройство, и печатает каждое новое или изменённое уведомление.
 */
public class Zapusk extends Stend {

    @Test public void zapusk() throws Exception {
        podnyat(new File(System.getProperty("semya", "stubs/semya.json")));
        voyti();
        zapustit();
        Map<Integer, String> bylo = new HashMap<>();
        long nachalo = System.currentTimeMillis(), shli = 0, konec = nachalo + Long.getLong("minut", 3) * 60_000;
        while (System.currentTimeMillis() < konec) {
            // главный цикл идёт вровень с настоящим временем
            long teper = System.currentTimeMillis() - nachalo;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(teper - shli));
            shli = teper;
            for (StatusBarNotification sb : nm().getActiveNotifications()) {
                Notification n = sb.getNotification();
                String s = n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
                if (!s.equals(bylo.put(sb.getId(), s))) System.out.println("[" + teper / 1000 + " с] #" + sb.getId() + " " + s);
            }
            Thread.sleep(200);
        }
    }
}
