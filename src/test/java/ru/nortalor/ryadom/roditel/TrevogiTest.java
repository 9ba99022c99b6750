package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class TrevogiTest extends Stend {

    @Test public void trevogiSemyi() throws Exception {
        semya("", "", 24);
        voyti();
        zapustit();
        long t = otmetka();
        // старая тревога (до отметки) не показывается; новые приходят длинным опросом, когда наступят
        semya("", "{ts:" + (t - 100) + ",type:sos,text:старая},{ts:" + (t + 2) + ",type:sos,text:помогите}"
                + ",{ts:" + (t + 2) + ",type:zashita},{ts:" + (t + 2) + ",type:geofence,transition:enter}"
                + ",{ts:" + (t + 3) + ",type:geofence,transition:exit,text:ушёл}", 24);
        assertTrue(zhdat(() -> vse("Событие в семье").size() == 1));
        assertEquals(1, vse("Ребёнок на месте").size());
        assertEquals(1, vse("Защита на телефоне ребёнка").size());
        assertEquals("помогите", vse("SOS от ребёнка").get(0).extras.getString("android.text"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(vse("SOS от ребёнка").get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(6, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(x -> x.duration().equals(Duration.ofSeconds(30))));
        // family.php отдаёт те же тревоги снова: ни одной второй раз, отметка не назад
        krug();
        assertEquals(5, nm().size());
        assertEquals(t + 3, otmetka());
    }
}
