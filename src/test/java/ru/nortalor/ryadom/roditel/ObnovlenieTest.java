package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;

public class ObnovlenieTest extends Stend {

    static final String NOVAYA = "Доступна версия 3.4";

    @Test public void novayaVersiya() throws Exception {
        semya("", "", 25);
        voyti();
        zapustit();
        assertTrue(zhdat(() -> vse(NOVAYA).size() == 1));
        assertEquals("https://ryadom.example/v.apk", shadowOf(vse(NOVAYA).get(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test public void versiyaIzTrevogRazNaVersiyu() throws Exception {
        semya("", "", 24);
        voyti();
        zapustit();
        long t = otmetka();
        String a = "{ts:" + (t + 1) + ",type:x}";
        semya("", a, 24);
        // версия 24 не новее нашей
        assertTrue(zhdat(() -> vse("Событие в семье").size() == 1));
        Thread.sleep(1000);
        assertTrue(vse(NOVAYA).isEmpty());
        // проверка раз в полчаса уже была: сообщить о 25 может только ответ trevogi.php
        a += ",{ts:" + (t + 2) + ",type:x}";
        semya("", a, 25);
        assertTrue(zhdat(() -> vse(NOVAYA).size() == 1));
        app().getSystemService(NotificationManager.class).cancelAll();
        semya("", a + ",{ts:" + (t + 3) + ",type:x}", 25);
        assertTrue(zhdat(() -> vse("Событие в семье").size() == 1));
        Thread.sleep(1000);
        assertTrue(vse(NOVAYA).isEmpty());
    }
}
