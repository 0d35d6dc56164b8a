package es.obreno.tller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static WebView page(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void startShowsThePageWhoseInterfaceReachesOneStore() throws Exception {
    StoreTest.device();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.getAssets().open("index.html").close();
    assertEquals("file:///android_asset/index.html", shadowOf(page(activity)).getLastLoadedUrl());
    MainActivity bridge = (MainActivity) shadowOf(page(activity)).getJavascriptInterface("app");
    assertFalse(new JSONObject(bridge.request("status", "GET", "")).getJSONObject("data").getBoolean("configured"));
    assertTrue(new JSONObject(bridge.request("setup", "POST", StoreTest.SETUP)).getBoolean("ok"));
    assertTrue(new JSONObject(bridge.request("state", "GET", "")).getBoolean("ok"));
  }

  @Test public void reminderIntentOpensItsVehicleOnThePage() {
    Intent open = new Intent(StoreTest.device(), MainActivity.class).putExtra("vehicle", "v 1");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("file:///android_asset/index.html?vehicle=v%201", shadowOf(page(controller.get())).getLastLoadedUrl());
    controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("vehicle", "v2"));
    assertEquals("file:///android_asset/index.html?vehicle=v2", shadowOf(page(controller.get())).getLastLoadedUrl());
  }
}
