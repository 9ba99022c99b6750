package ru.nortalor.ryadom.roditel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** Проверка новой версии на сервере семьи и уведомление о ней. */
public class Obnovlenie {

    // своё место среди уведомлений: новое сообщение о версии заменяет старое
    private static final int NOMER = 50;

    /** versiya с сервера, если она новее установленной; иначе null. */
    public static JSONObject naytiObnovlenie(Context c) throws Exception {
        JSONObject r = Api.post("versiya.php", null);
        JSONObject v = r == null ? null : r.optJSONObject("versiya");
        if (v == null) return null;
        int nashe = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        return v.optInt("code", 0) > nashe ? v : null;
    }

    /** Уведомление «Доступна версия …»; нажатие открывает ссылку на скачивание. */
    public static void pokazatUvedomlenie(Context c, JSONObject v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(v.optString("url", "")));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(c, NOMER, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(c, AlertService.CH_TREVOGA)
                .setContentTitle("Доступна версия " + v.optString("name", ""))
                .setContentText("Нажмите, чтобы скачать")
                .setSmallIcon(R.drawable.ic_stat).setAutoCancel(true).setContentIntent(pi).build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOMER, n);
    }
}
