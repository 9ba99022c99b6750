package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class SemyaTest extends Stend {

    @Test public void statusSemyi() throws Exception {
        long t = sek();
        semya(",{id:c1,name:Маша,role:child,point:" + (t - 125) + "},{id:c2,name:Петя,role:child,point:" + (t - 1900) + "}", "", 24);
        voyti();
        zapustit();
        assertEquals("Маша — на связи, 2 мин назад · Петя — точка устарела", tekst(1));
    }

    @Test public void propalISnovaNaKarte() throws Exception {
        semya(",{id:c2,name:Петя,role:child}", "", 24);
        voyti();
        zapustit();
        assertEquals(1, vse("Петя пропал(а) с карты").size());
        semya(",{id:c2,name:Петя,role:child,point:" + sek() + "}", "", 24);
        krug();
        assertEquals(1, vse("Петя снова на карте").size());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        krug();
        assertEquals(1, vse("Петя снова на карте").size());
    }

    @Test public void nizkiyZaryad() throws Exception {
        long t = sek();
        semya(",{id:c1,name:Маша,role:child,point:" + t + ",battery:15,charging:false}"
                + ",{id:c2,name:Петя,role:child,point:" + t + ",battery:16,charging:false}"
                + ",{id:c3,name:Оля,role:child,point:" + t + ",battery:5,charging:true}", "", 24);
        voyti();
        zapustit();
        assertEquals(1, vse("Заряд у Маша: 15%").size());
        assertEquals(1, nm().size() - 1);
    }

    @Test public void napominaetNeChasche() throws Exception {
        semya(",{id:c2,name:Петя,role:child,battery:10}", "", 24);
        voyti();
        zapustit();
        krug();
        List<String> z = List.of("Петя пропал(а) с карты", "Заряд у Петя: 10%");
        for (String s : z) assertEquals(1, vse(s).size());
        long t = System.currentTimeMillis();
        app().getSharedPreferences("ryadom_roditel", 0).edit()
                .putLong("propal_c2", t - 2 * 3600_000L - 1000).putLong("zaryad_c2", t - 3 * 3600_000L - 1000).commit();
        krug();
        for (String s : z) assertEquals(2, vse(s).size());
    }
}
