package ru.nortalor.ryadom.roditel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import server.SemyaServer;

/** Общее для тестов и Zapusk: стенд сервера семьи на loopback, вход, запуск службы как в приложении. */
@RunWith(RobolectricTestRunner.class)
public abstract class Stend {

    static SemyaServer server;
    static File semya;
    static int port;
    ServiceController<AlertService> sluzhba;

    /** Один стенд на JVM: Api.BASE читается один раз. */
    static void podnyat(File f) throws Exception {
        if (server != null) return;
        semya = f;
        podnyatSnova();
        System.setProperty("ryadom.api", "http://127.0.0.1:" + port + "/");
    }

    static void podnyatSnova() throws Exception { server = new SemyaServer(semya, port); port = server.port(); }

    /** Семья для теста: мама (вход d1/t1), дети и тревоги (JSON без кавычек, org.json его читает), версия. */
    static void semya(String deti, String trevogi, int versiya) throws Exception {
        if (semya == null) { File f = File.createTempFile("semya", ".json"); f.deleteOnExit(); podnyat(f); }
        Files.write(semya.toPath(), ("{members:[{id:p1,name:Мама,role:parent,device_id:d1,token:t1}" + deti + "],alerts:["
                + trevogi + "],versiya:{code:" + versiya + ",name:'3.4',url:'https://ryadom.example/v.apk'}}").getBytes(StandardCharsets.UTF_8));
    }

    static long sek() { return System.currentTimeMillis() / 1000; }

    static long otmetka() { return app().getSharedPreferences("ryadom_roditel", 0).getLong("last_alert_ts", 0); }

    /** Вход, как его сохраняет приложение: device_id и token первого родителя из файла семьи. */
    static void voyti() throws Exception {
        JSONArray m = new JSONObject(new String(Files.readAllBytes(semya.toPath()), StandardCharsets.UTF_8)).getJSONArray("members");
        for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.getJSONObject(i);
            if ("parent".equals(x.optString("role"))) {
                app().getSharedPreferences("ryadom_roditel", 0).edit()
                        .putString("device_id", x.getString("device_id")).putString("token", x.getString("token")).commit();
                return;
            }
        }
    }

    /** Как на устройстве: MainActivity просит службу, служба создаётся; ждёт её первого круга. */
    void zapustit() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent i = shadowOf(app()).getNextStartedService();
        sluzhba = Robolectric.buildService(AlertService.class, i).create();
        shadowOf(Looper.getMainLooper()).idle();
        dozhdat(null);
    }

    /** Следующий круг: главный цикл уходит на минуту вперёд. */
    static void krug() throws InterruptedException {
        PowerManager.WakeLock bylo = ShadowPowerManager.getLatestWakeLock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        dozhdat(bylo);
    }

    /** Круг кончен, когда его новый wake lock взят и отпущен. */
    static void dozhdat(PowerManager.WakeLock bylo) throws InterruptedException {
        assertTrue(zhdat(() -> {
            PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
            return w != null && w != bylo && shadowOf(w).getTimesHeld() > 0 && !w.isHeld();
        }));
    }

    /** Служба уничтожена; перезапуск стенда обрывает её длинный опрос, чтобы он не забрал тревоги следующего теста. */
    @After public void ubrat() throws Exception {
        if (sluzhba != null) sluzhba.destroy();
        server.stop();
        podnyatSnova();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static ShadowNotificationManager nm() { return shadowOf(app().getSystemService(NotificationManager.class)); }

    /** Уведомления с таким заголовком. */
    static List<Notification> vse(String zag) {
        List<Notification> l = new ArrayList<>();
        for (Notification n : nm().getAllNotifications())
            if (zag.equals(n.extras.getString(Notification.EXTRA_TITLE))) l.add(n);
        return l;
    }

    static String tekst(int id) { return nm().getNotification(id).extras.getString(Notification.EXTRA_TEXT); }

    /** Ждёт условия до 10 секунд: опросы идут в настоящих потоках. */
    static boolean zhdat(BooleanSupplier u) throws InterruptedException {
        for (int i = 0; i < 100 && !u.getAsBoolean(); i++) Thread.sleep(100);
        return u.getAsBoolean();
    }
}
