package ru.nortalor.ryadom.roditel;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Звуки тревог на потоке будильника: слышно и в беззвучном режиме. Зовётся из фоновых потоков. */
public class Sirena {

    /** n коротких сигналов. */
    public static void pikni(Context c, int n) {
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        try {
            for (int i = 0; i < n; i++) { tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150); Thread.sleep(300); }
        } catch (InterruptedException ignored) {
        } finally { tg.release(); }
    }

    /** Громкая сирена на заданное число секунд; не ждёт её конца. */
    public static void vklyuchit(Context c, int sek) {
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, sek * 1000);
        new Thread(() -> { try { Thread.sleep(sek * 1000L); } catch (InterruptedException ignored) {} tg.release(); }).start();
    }
}
