/*
 * Runs a periodic background job that evaluates each vehicle in the stored state and posts a
 * tappable notification for those needing preventive maintenance. check loads state through Store
 * and asks PreventiveRules about each vehicle. BannerPolicy then decides from per-key counters in
 * shared preferences whether to show a banner, and notifications for vehicles that no longer need
 * attention are cancelled at the end.
 */
package es.obreno.tller;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Revisa cada seis horas los avisos preventivos de los vehículos y los notifica. */
public class Reminders extends JobService {
  private static final int JOB = 47021;
  static void schedule(Context context) {
    JobScheduler scheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
    // Schedules only when no job with this id is pending, so repeated calls keep the existing
    // six-hour period instead of replacing it.
    if (scheduler.getPendingJob(JOB) == null) scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, Reminders.class))
        .setPeriodic(6 * 60 * 60 * 1000L).setPersisted(true).build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    // onStartJob runs on the main thread, so check runs on its own thread; returning true keeps
    // the job alive until jobFinished, which asks for no reschedule even on failure.
    new Thread(() -> { try { check(Reminders.this); } finally { jobFinished(params, false); }}).start();
    return true;
  }

  /**
   * Returning true asks the system to reschedule when it stops the job early.
   */
  @Override public boolean onStopJob(JobParameters params) { return true; }

  /**
   * Synchronized so overlapping runs cannot interleave the read-modify-write of the banner
   * counters; any exception ends the pass silently.
   */
  static synchronized void check(Context context) { try (Store store = new Store(context)) {
    JSONObject state = store.state();
    if (state.isNull("data")) return;
    JSONObject data = state.getJSONObject("data");
    NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel("preventivos", "Mantenimiento preventivo", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Avisos preventivos para preparar WhatsApp al cliente");
    manager.createNotificationChannel(channel);
    // Without the notification permission the pass stops before posting or cancelling anything,
    // leaving the stored active set unchanged.
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

    JSONArray vehicles = data.getJSONArray("vehicles");
    LocalDate today = LocalDate.now();
    SharedPreferences prefs = context.getSharedPreferences("reminders", MODE_PRIVATE);
    Set<String> active = new HashSet<>();
    for (int i = 0; i < vehicles.length(); i++) {
      JSONObject vehicle = vehicles.getJSONObject(i);
      PreventiveRules.Result result = PreventiveRules.evaluate(data, vehicle, today);
      if (result == null || !result.attention) continue;
      String id = vehicle.getString("id"), key = result.key;
      // The notification id is the vehicle id's hash, stored as text in active so later passes can
      // cancel it.
      active.add(String.valueOf(id.hashCode()));
      int banners = prefs.getInt("count:" + key, 0);
      String firstDate = prefs.getString("first:" + key, "");
      if (banners == 0 && !prefs.getString(key, "").isEmpty()) {
        // Formato anterior: migra la fecha guardada al contador de avisos.
        firstDate = prefs.getString(key, "");
        prefs.edit().putInt("count:" + key, 1).putString("first:" + key, firstDate).apply();
        banners = 1;
      }
      // Vehicles needing attention stay in active even when the policy suppresses the banner, so
      // their notification is not cancelled.
      if (!BannerPolicy.shouldNotify(banners, firstDate, today.toString())) continue;

      Intent open = new Intent(context, MainActivity.class).putExtra("vehicle", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Using the vehicle hash as request code with FLAG_UPDATE_CURRENT gives each vehicle its own
      // pending intent carrying its id.
      PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(context, "preventivos")
        .setSmallIcon(R.mipmap.icon)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon))
        .setColor(Color.rgb(40, 87, 126))
        .setContentTitle("+T ller · Preventivo")
        .setContentText(vehicle.optString("name") + " · " + (result.estimated ? "Revisión estimada por recorrido" : "Revisar próximo mantenimiento"))
        .setStyle(new Notification.BigTextStyle().bigText(vehicle.optString("name") + " · " + vehicle.optString("plate") + "\nToca para consultar el detalle del aviso preventivo."))
        .setContentIntent(pending).setAutoCancel(true).build();
      manager.notify(id.hashCode(), notification);
      // Counts the banner just shown and records the first banner date on the first one, feeding
      // the next shouldNotify call.
      prefs.edit().putInt("count:" + key, banners + 1).putString("first:" + key, banners == 0 ? today.toString() : firstDate).apply();
    }
    // Cancels notifications for vehicles active in the previous pass but not in this one.
    for (String id : prefs.getStringSet("active", Collections.emptySet())) if (!active.contains(id)) manager.cancel(Integer.parseInt(id));
    prefs.edit().putStringSet("active", active).apply();
  } catch(Exception ignored) {}}

  private static void addReading(TreeMap<LocalDate, Long> readings, JSONObject value) {
    try {
      if (value == null || !value.has("date") || !value.has("km")) return;
      LocalDate date = LocalDate.parse(value.getString("date"));
      long km = value.getLong("km");
      if (km >= 0) readings.put(date, Math.max(km, readings.getOrDefault(date, 0L)));
    } catch(Exception ignored) {}
  }
}
