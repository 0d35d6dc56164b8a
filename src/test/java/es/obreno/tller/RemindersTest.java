package es.obreno.tller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  private static void save(Store store, int revision, String services) throws Exception {
    String data = "{'clients':[],'vehicles':[{'id':'v1','name':'Ibiza','plate':'1234ABC'}],'appointments':[],'services':" + services + "}";
    assertEquals(revision + 1, new JSONObject(store.request("state", "PUT", "{'revision':" + revision + ",'data':" + data + "}")).getJSONObject("data").getInt("revision"));
  }

  @Test public void dueVehicleIsNotifiedOnceAndItsNotificationCancelledOnceServiced() throws Exception {
    StoreTest.device();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    try (Store store = new Store(app)) {
      store.request("setup", "POST", StoreTest.SETUP);
      save(store, 0, "[{'id':'s1','vehicle':'v1','kind':'preventive','date':'" + LocalDate.now().minusMonths(13) + "','km':40000}]");
      assertEquals(Reminders.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(47021).getService().getClassName());

      Reminders.check(app);
      NotificationManager manager = app.getSystemService(NotificationManager.class);
      assertEquals(1, shadowOf(manager).size());
      Notification banner = shadowOf(manager).getNotification("v1".hashCode());
      assertEquals(R.mipmap.icon, banner.getSmallIcon().getResId());
      Intent open = shadowOf(banner.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      assertEquals("v1", open.getStringExtra("vehicle"));

      // Within 15 days of the first banner no new one is posted, and the shown one stays.
      Reminders.check(app);
      assertSame(banner, shadowOf(manager).getNotification("v1".hashCode()));

      save(store, 1, "[{'id':'s2','vehicle':'v1','kind':'preventive','date':'" + LocalDate.now() + "','km':50000}]");
      Reminders.check(app);
      assertEquals(0, shadowOf(manager).size());
    }
  }
}
