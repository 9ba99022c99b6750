/*
 * Runs as a foreground service that watches the family account from the parent's phone along two
 * paths. A main-thread Handler fires krug every minute, which starts opros on a new thread to post
 * to family.php and hands a good reply to razobrat. Meanwhile dolgiyOpros loops on its own thread,
 * long-polling trevogi.php for alerts newer than the stored last_alert_ts. Both paths share the
 * ryadom_roditel preferences and meet in the synchronized pokazatTrevogi and trevoga. onCreate
 * must build the channels before startForeground, and rabotaem, set there and cleared in
 * onDestroy, keeps both loops alive.
 */
package ru.nortalor.ryadom.roditel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Фоновая служба: раз в минуту опрашивает сервер и поднимает уведомления при событиях. */
public class AlertService extends Service {

    /**
     * Period of krug in milliseconds; it also paces opros, so three failed polls in a row take
     * about three minutes to show the no-connection text.
     */
    private static final long OPROS = 60_000;
    /**
     * Minimum gap between update checks: 30 × 60,000 ms = 1,800,000 ms, half an hour.
     */
    private static final long PROVERYAT_OBNOVU = 30 * 60_000L;
    private Handler chasy;
    private volatile boolean rabotaem = false;
    /**
     * Consecutive failed family.php polls, reset only by an ok reply; from the third failure on,
     * every further failure rewrites the ongoing notification with the no-connection text until
     * razobrat replaces it.
     */
    private volatile int neudachi = 0;
    private int nomerUvedomleniya = 100;
    private volatile long proverkaObnovleniy = 0; // когда последний раз проверяли, есть ли новая версия
    // точка старше получаса считается устаревшей
    private static final int TOCHKA_USTAREVSHAYA_SEK = 30 * 60;
    // о пропаже с карты напоминаем не чаще раза в два часа
    private static final long TIHO_PROPAL = 2 * 3600_000L;
    private static final long TIHO_ZARYAD    = 3 * 3600_000L; // о низком заряде — не чаще раза в три часа

    /**
     * Runs on the main looper and only starts threads and reposts itself, so nothing here blocks;
     * once rabotaem is false the next run stops reposting, and onDestroy also removes a pending
     * run.
     */
    private final Runnable krug = new Runnable() {
        @Override public void run() {
            // сам сетевой вызов — в отдельном потоке, иначе Android рвёт главный поток.
            new Thread(opros).start();
            // и проверяем обновления (не чаще раза в полчаса)
            proveritObnovlenie();
            if (rabotaem) chasy.postDelayed(this, OPROS);
        }
    };

    /**
     * One family.php poll on a worker thread, under a partial wake lock with a 20-second timeout;
     * the finally block releases it early once the request is done.
     */
    private final Runnable opros = new Runnable() {
        @Override public void run() {
            PowerManager.WakeLock pz = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ryadom:opros");
            try {
                pz.acquire(20_000);
                SharedPreferences p = prefs();
                String id = p.getString("device_id", null), tok = p.getString("token", null);
                // Without a saved device_id and token there is nothing to send, so the whole
                // service stops itself rather than polling.
                if (id == null || tok == null) { stopSelf(); return; }
                Map<String, Object> data = new HashMap<>();
                data.put("device_id", id); data.put("token", tok);
                data.put("app", BuildConfig.VERSION_NAME);
                JSONObject r = Api.post("family.php", data);
                // Api.post gives null only when no reply was obtained; such failures and non-auth
                // error replies are what count towards neudachi.
                if (r == null) {
                    neudachi++;
                    if (neudachi >= 3) obnovitFon("Нет связи с сервером — проверьте интернет");
                    return;
                }
                if (!r.optBoolean("ok", false)) {
                    String err = r.optString("error", "");
                    // These three codes mean the saved login is rejected; any other error is
                    // treated as passing and only counted.
                    if ("bad_token".equals(err) || "no_token".equals(err) || "not_parent".equals(err)) {
                        // вход больше не действует — сбрасываем его и останавливаемся
                        p.edit().remove("token").remove("device_id").apply();
                        trevoga("Вход устарел", "Откройте «Мой ребёнок» и войдите снова", true);
                        stopSelf();
                    } else {
                        neudachi++;
                    }
                    return;
                }
                neudachi = 0;
                razobrat(r, p);
            } catch (Exception ignored) {
            } finally {
                // The isHeld check skips release when the 20-second timeout has already freed the
                // lock.
                try { if (pz.isHeld()) pz.release(); } catch (Exception ignored) {}
            }
        }
    };

    /** Каждые ~полчаса проверяет, не вышла ли новая версия приложения. Уважает свой лимит. */
    private void proveritObnovlenie() {
        long teper = System.currentTimeMillis();
        // The first call always passes because proverkaObnovleniy starts at 0; a check at minute 0
        // then blocks calls until minute 30. The time is stored before the thread starts, so a
        // failed lookup still waits the full half hour.
        if (teper - proverkaObnovleniy < PROVERYAT_OBNOVU) return;
        proverkaObnovleniy = teper;
        new Thread(() -> {
            try {
                JSONObject o = Obnovlenie.naytiObnovlenie(this);
                if (o != null) Obnovlenie.pokazatUvedomlenie(this, o);
            } catch (Exception ignored) {}
        }).start();
    }

    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * START_STICKY asks the system to recreate the service if its process is killed; all setup
     * lives in onCreate, so the intent is not read.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { return START_STICKY; }

    @Override public void onCreate() {
        super.onCreate();
        kanaly();
        // Uses id 1 on CH_FON, which kanaly has just created; obnovitFon later replaces this same
        // notification by reusing id 1.
        startForeground(1, fonovoe("Слежу за тревогами"));
        chasy = new Handler(Looper.getMainLooper());
        rabotaem = true;
        // базовая отметка, чтобы не тащить старые тревоги
        SharedPreferences p = prefs();
        // On a first run the marker is set to now in seconds, so trevogi.php is asked only for
        // alerts from this moment on; later runs keep the stored value and catch up on anything
        // missed meanwhile.
        if (p.getLong("last_alert_ts", 0) == 0) {
            p.edit().putLong("last_alert_ts", System.currentTimeMillis() / 1000).apply();
        }
        chasy.post(krug);
        // и длинный опрос: тревоги приходят сразу, не через минуту.
        new Thread(dolgiyOpros, "ryadom-trevogi").start();
        Storozh.zavesti(this);
    }

    /**
     * Long-poll loop that lets the server hold each request up to 25 seconds. Back-off depends on
     * the outcome: 30 s without credentials, 10 s on a network failure, 15 s on a non-auth error.
     * An auth error ends the loop for good, and a good reply goes straight into the next request.
     */
    private final Runnable dolgiyOpros = new Runnable() {
        @Override public void run() {
            while (rabotaem) {
                SharedPreferences p = prefs();
                String id = p.getString("device_id", null), tok = p.getString("token", null);
                if (id == null || tok == null) { spat(30_000); continue; }
                Map<String, Object> data = new HashMap<>();
                data.put("device_id", id); data.put("token", tok);
                data.put("after", p.getLong("last_alert_ts", 0)); data.put("wait", 25);
                // дольше, чем wait на сервере — иначе оборвём первыми
                JSONObject r = Api.post("trevogi.php", data, 35_000);
                if (r == null) { spat(10_000); continue; }
                if (!r.optBoolean("ok", false)) {
                    String err = r.optString("error", "");
                    // Unlike opros, this path neither clears the login nor stops the service; the
                    // loop just ends and the thread finishes.
                    if ("bad_token".equals(err) || "no_token".equals(err) || "not_parent".equals(err)) return;
                    spat(15_000);
                    continue;
                }
                srazuProVersiyu(p, r);               // версия — сразу, не дожидаясь круга проверки обновлений
                JSONArray alerts = r.optJSONArray("alerts");
                if (alerts != null && alerts.length() > 0) {
                    // не даём процессору уснуть, пока показываем тревоги
                    PowerManager.WakeLock pz = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ryadom:trevoga");
                    try {
                        pz.acquire(20_000);
                        pokazatTrevogi(alerts, p);
                    } catch (Exception ignored) {
                    } finally {
                        try { if (pz.isHeld()) pz.release(); } catch (Exception ignored) {}
                    }
                }
            }
        }
    };

    /**
     * Interruption is swallowed, so the loop keeps going and only rabotaem can end it.
     */
    private void spat(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /** Заглядывает в versiya, что пришла вместе с trevogi.php, и если уже вышла свежая сборка —
     *  уведомляет сразу. Раз на версию — чтобы не тревожить на каждом круге. */
    private void srazuProVersiyu(SharedPreferences p, JSONObject r) {
        try {
            JSONObject v = r.optJSONObject("versiya");
            if (v == null) return;
            int svezhaya = v.optInt("code", 0);
            int nashe = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Only a strictly newer code goes on: server 25 against installed 24 proceeds, 24 or
            // lower returns. A missing code reads as 0 and never passes.
            if (svezhaya <= nashe) return;
            if (p.getInt("uvedomili_o_versii", 0) == svezhaya) return;   // об этой уже сказали
            // The code is saved before the lookup runs, so a failed lookup is not repeated for
            // that version here; proveritObnovlenie still checks every half hour.
            p.edit().putInt("uvedomili_o_versii", svezhaya).apply();
            new Thread(() -> {
                try {
                    JSONObject o = Obnovlenie.naytiObnovlenie(this);
                    if (o != null) Obnovlenie.pokazatUvedomlenie(this, o);
                } catch (Exception ignored) {}
            }).start();
        } catch (Exception ignored) {}
    }

    /**
     * Shows each alert whose ts is newer than last_alert_ts, then moves the marker to the largest
     * ts seen, so the same batch arriving again from either loop shows nothing. E.g. last = 100
     * with ts 120, 90, 150: 120 and 150 are shown, 90 is skipped, and the marker becomes 150.
     * Alerts without ts read as 0 and are skipped. Returns whether anything new was shown.
     */
    private synchronized boolean pokazatTrevogi(JSONArray alerts, SharedPreferences p) {
        if (alerts == null || alerts.length() == 0) return false;
        long last = p.getLong("last_alert_ts", 0), max = last;
        boolean bylo = false;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i); if (a == null) continue;
            long ts = a.optLong("ts", 0);
            if (ts <= last) continue;                      // уже показано
            if (ts > max) max = ts;
            bylo = true;
            // The type picks the sound: zashita calls Sirena.pikni with 3, geofence enter with 2,
            // sos turns on Sirena.vklyuchit. Anything else, including a geofence exit, only gets a
            // notification.
            boolean sos = "sos".equals(a.optString("type", ""));
            if ("zashita".equals(a.optString("type", ""))) {
                // на телефоне ребёнка меняют настройки защиты
                Sirena.pikni(this, 3);
                trevoga("Защита на телефоне ребёнка",
                        a.optString("text", "Меняют настройки защиты"), false);
            } else if ("geofence".equals(a.optString("type", ""))
                    && "enter".equals(a.optString("transition", ""))) {
                // ребёнок пришёл в место — короткий сигнал, не сирена
                Sirena.pikni(this, 2);
                trevoga("Ребёнок на месте", a.optString("text", "Пришёл"), false);
            } else {
                if (sos) Sirena.vklyuchit(this, 30);
                trevoga(sos ? "SOS от ребёнка" : "Событие в семье",
                        a.optString("text", "Новое событие"), sos);
            }
        }
        // Written once after the loop, so the marker never moves backwards and one apply covers
        // the whole batch.
        if (max > last) p.edit().putLong("last_alert_ts", max).apply();
        return bylo;
    }

    /**
     * Handles a good family.php reply: first its alerts, then each member with role child,
     * building the ongoing notification text. Per child id, propal_flag_ remembers whether it was
     * last seen as lost, while propal_ and zaryad_ hold the times of the last lost and low-battery
     * alerts for throttling.
     */
    private void razobrat(JSONObject r, SharedPreferences p) {
        long teper = System.currentTimeMillis();
        pokazatTrevogi(r.optJSONArray("alerts"), p);
        // состояние детей: на связи или точка устарела
        JSONArray mem = r.optJSONArray("members");
        StringBuilder sv = new StringBuilder();
        if (mem != null) for (int i = 0; i < mem.length(); i++) {
            JSONObject m = mem.optJSONObject(i); if (m == null) continue;
            if (!"child".equals(m.optString("role", ""))) continue;
            String name = m.optString("name", "Ребёнок");
            JSONObject pos = m.optJSONObject("pos");
            // A missing pos or ago becomes 999999 seconds, far beyond the 1800-second limit, so
            // such a child counts as lost.
            int ago = pos == null ? 999999 : pos.optInt("ago", 999999);
            if (pos != null && ago <= TOCHKA_USTAREVSHAYA_SEK) {
                // если раньше считали пропавшим — сообщаем, что снова на связи
                if (p.getBoolean("propal_flag_" + m.optString("id", ""), false)) {
                    p.edit().putBoolean("propal_flag_" + m.optString("id", ""), false).apply();
                    Sirena.pikni(this, 2);
                    trevoga(name + " снова на карте", "Связь вернулась, место обновилось " + minut(ago) + " назад", false);
                }
                if (sv.length() > 0) sv.append(" · ");
                sv.append(name).append(" — на связи, ").append(minut(ago)).append(" назад");
            } else {
                // An unset key reads as 0, so the first loss alerts at once, and the next only
                // after more than two hours. The flag below is set on every stale poll, so the
                // back-on-map message fires once per recovery.
                if (teper - p.getLong("propal_" + m.optString("id", ""), 0) > TIHO_PROPAL) {
                    p.edit().putLong("propal_" + m.optString("id", ""), teper).apply();
                    trevoga(name + " пропал(а) с карты",
                            pos == null ? "Точки нет вообще. Телефон выключен, без интернета или без геолокации."
                                        : "Последняя точка " + minut(ago) + " назад. Телефон мог выключиться или потерять связь.",
                            false);
                }
                p.edit().putBoolean("propal_flag_" + m.optString("id", ""), true).apply();
                if (sv.length() > 0) sv.append(" · ");
                sv.append(name).append(" — точка устарела");
            }
            // низкий заряд без зарядки — предупреждаем, пока телефон не выключился
            if (!m.isNull("battery")) {
                int procent = m.optInt("battery", 100);
                boolean zaryazhaetsya = m.optBoolean("charging", false);
                // Alerts only at 15% or below while not charging, at most once per three hours per
                // child. A missing charging field counts as not charging, and a null or absent
                // battery skips the check.
                if (procent <= 15 && !zaryazhaetsya && teper - p.getLong("zaryad_" + m.optString("id", ""), 0) > TIHO_ZARYAD) {
                    p.edit().putLong("zaryad_" + m.optString("id", ""), teper).apply();
                    trevoga("Заряд у " + name + ": " + procent + "%",
                            "Скоро телефон выключится и пропадёт с карты", false);
                }
            }
        }
        // Rewrites notification id 1, falling back to the startup text when no child was listed.
        obnovitFon(sv.length() > 0 ? sv.toString() : "Слежу за тревогами");
    }

    /**
     * Rounds down: 45 gives меньше минуты, 150 gives 2 мин, 5400 gives 1 ч.
     */
    private String minut(int s) {
        if (s < 3600) return s < 60 ? "меньше минуты" : (s / 60) + " мин";
        return (s / 3600) + " ч";
    }

    // ---- уведомления ----

    public static final String CH_FON = "ryadom_fon", CH_TREVOGA = "ryadom_trevoga";

    /**
     * Runs on every onCreate; re-creating a channel with an existing id keeps the user's settings
     * for it.
     */
    private void kanaly() {
        NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel fon = new NotificationChannel(CH_FON, "Мой ребёнок — работа в фоне", NotificationManager.IMPORTANCE_MIN);
        fon.setDescription("Тихое уведомление: приложение следит за тревогами");
        fon.setShowBadge(false);
        m.createNotificationChannel(fon);

        NotificationChannel tr = new NotificationChannel(CH_TREVOGA, "Мой ребёнок — тревоги", NotificationManager.IMPORTANCE_HIGH);
        tr.setDescription("SOS, выход из места, пропажа с карты, низкий заряд");
        tr.enableVibration(true);
        m.createNotificationChannel(tr);
    }

    /**
     * Every notification opens MainActivity through this; with request code 0 and
     * FLAG_UPDATE_CURRENT they all share one PendingIntent.
     */
    private PendingIntent otkryt() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification fonovoe(String text) {
        return new Notification.Builder(this, CH_FON)
                .setContentTitle("Мой ребёнок").setContentText(text)
                .setSmallIcon(R.drawable.ic_stat).setOngoing(true).setContentIntent(otkryt()).build();
    }

    private void obnovitFon(String text) {
        NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        m.notify(1, fonovoe(text));
    }

    private synchronized void trevoga(String zag, String text, boolean sos) {
        NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b = new Notification.Builder(this, CH_TREVOGA)
                .setContentTitle(zag).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_stat).setAutoCancel(true).setContentIntent(otkryt());
        // Alerts passed with sos set, including the expired-login one from opros, get the alarm
        // category and a colorized look.
        if (sos) b.setCategory(Notification.CATEGORY_ALARM).setColor(0xFFC4483B).setColorized(true);
        // Alert ids start at 101, so each alert stays separate and never replaces id 1. Both loops
        // call this, hence synchronized. The counter restarts from 100 when the service is recreated.
        m.notify(++nomerUvedomleniya, b.build());
    }

    /**
     * One preferences file shared by the main thread and both worker loops.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("ryadom_roditel", MODE_PRIVATE);
    }

    @Override public void onDestroy() {
        // Stops krug from reposting and ends dolgiyOpros after its current request or sleep, which
        // can take up to 35 seconds.
        rabotaem = false;
        if (chasy != null) chasy.removeCallbacks(krug);
        super.onDestroy();
    }
}
