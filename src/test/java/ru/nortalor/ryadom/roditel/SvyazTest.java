package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import java.util.Set;

import org.junit.Test;

public class SvyazTest extends Stend {

    static final String NET = "Нет связи с сервером — проверьте интернет";

    @Test public void netSvyazi() throws Exception {
        semya("", "", 24);
        voyti();
        zapustit();
        try {
            server.stop();
            krug();
            krug();
            podnyatSnova();
            krug();   // удачный круг сбрасывает счёт
            server.stop();
            krug();
            krug();
            assertEquals("Слежу за тревогами", tekst(1));
            krug();
            assertEquals(NET, tekst(1));
        } finally {
            podnyatSnova();
        }
    }

    @Test public void vhodUstarel() throws Exception {
        semya("", "", 24);
        SharedPreferences p = app().getSharedPreferences("ryadom_roditel", 0);
        p.edit().putString("device_id", "d1").putString("token", "staryy").commit();
        Set<Thread> bylo = Thread.getAllStackTraces().keySet();
        zapustit();
        assertEquals(1, vse("Вход устарел").size());
        assertNull(p.getString("token", null));
        assertNull(p.getString("device_id", null));
        assertTrue(shadowOf(sluzhba.get()).isStoppedBySelf());
        // длинный опрос тоже кончается на этой ошибке
        assertTrue(zhdat(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(x -> "ryadom-trevogi".equals(x.getName()) && !bylo.contains(x))));
    }
}
