package es.obreno.tller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  static final String SETUP = "{'acceptTerms':'on','acceptPrivacy':'on','fullName':'Ana Pérez','phone':'600000000',"
      + "'email':'ana@taller.es','workshopAddress':'Calle Mayor 1','ownerName':' Ana ','ownerPassword':'Clave1234'}";
  static final String DATA = "{'clients':[{'id':'c1'},{'id':'c2'}],'vehicles':[{'id':'v1','client':'c1'},{'id':'v2','client':'c2'}],"
      + "'services':[{'id':'s1','vehicle':'v1'},{'id':'s2','vehicle':'v2'},{'id':'s3'}],'appointments':[{'vehicle':'v1'}],"
      + "'reminderLog':[{'vehicle':'v1'},{'vehicle':'v2'}],'settings':{'name':'Taller'},'registration':{'id':'r1'}}";
  private Store store;

  /** A phone always has an ANDROID_ID; Robolectric gets one here, as the device would give it. */
  static Context device() {
    Context context = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");
    return context;
  }

  @Before public void open() { store = new Store(device()); }

  @After public void close() { store.close(); }

  private JSONObject ok(String action, String method, String body) throws Exception {
    JSONObject answer = new JSONObject(store.request(action, method, body));
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    return answer.optJSONObject("data");
  }

  private String refused(String action, String method, String body) throws Exception {
    JSONObject answer = new JSONObject(store.request(action, method, body));
    assertFalse(answer.toString(), answer.getBoolean("ok"));
    return answer.getString("error");
  }

  @Test public void setupStartsTheTrialOnceAndNeedsTermsAndContractor() throws Exception {
    assertEquals("Acepta los términos.", refused("setup", "POST", SETUP.replace("'acceptTerms':'on',", "")));
    assertEquals("Completa los datos del contratante.", refused("setup", "POST", SETUP.replace("600000000", " ")));
    assertFalse(ok("status", "GET", "").getBoolean("configured"));
    assertEquals("ana", ok("setup", "POST", SETUP).getJSONObject("user").getString("username"));
    JSONObject status = ok("status", "GET", "");
    assertTrue(status.getBoolean("configured"));
    assertEquals("owner", status.getJSONObject("user").getString("role"));
    assertEquals("trial", status.getJSONObject("license").getString("state"));
    assertTrue(status.getJSONObject("license").getString("requestCode").startsWith("TLLER10."));
    assertEquals("Esta instalación ya está configurada.", refused("setup", "POST", SETUP));
  }

  @Test public void loginLogoutAndLockoutAfterFiveFailures() throws Exception {
    ok("setup", "POST", SETUP);
    ok("logout", "POST", "");
    assertEquals("Inicia sesión para continuar.", refused("state", "GET", ""));
    ok("login", "POST", "{'username':'ANA','password':'Clave1234'}");
    ok("state", "GET", "");
    ok("logout", "POST", "");
    for (int i = 0; i < 5; i++) assertEquals("Usuario o contraseña incorrectos.", refused("login", "POST", "{'username':'ana','password':'Mala1234'}"));
    assertEquals("Demasiados intentos. Espera 15 minutos.", refused("login", "POST", "{'username':'ana','password':'Clave1234'}"));
  }

  @Test public void stateIsSavedOnlyAtTheCurrentRevision() throws Exception {
    ok("setup", "POST", SETUP);
    assertTrue(ok("state", "GET", "").isNull("data"));
    // The page sends the revision as the text of its field.
    assertEquals(1, ok("state", "PUT", "{'revision':'0','data':" + DATA + "}").getInt("revision"));
    JSONObject state = ok("state", "GET", "");
    assertEquals(1, state.getInt("revision"));
    assertEquals(2, state.getJSONObject("data").getJSONArray("clients").length());
    assertEquals("Hubo cambios. Vuelve a abrir la aplicación.", refused("state", "PUT", "{'revision':0,'data':" + DATA + "}"));
    assertEquals("Respaldo inválido.", refused("state", "PUT", "{'revision':1,'data':{'clients':[]}}"));
  }

  @Test public void deletingAClientTakesItsVehiclesAndTheirRecords() throws Exception {
    ok("setup", "POST", SETUP);
    ok("state", "PUT", "{'revision':0,'data':" + DATA + "}");
    assertEquals("Hubo cambios. Recarga antes de borrar.", refused("delete-client", "POST", "{'revision':0,'clientId':'c1'}"));
    assertEquals("Cliente no encontrado.", refused("delete-client", "POST", "{'revision':1,'clientId':'c9'}"));
    JSONObject answer = ok("delete-client", "POST", "{'revision':1,'clientId':'c1'}");
    assertEquals(2, answer.getInt("revision"));
    JSONObject data = answer.getJSONObject("data");
    assertEquals("[{\"id\":\"c2\"}]", data.getJSONArray("clients").toString());
    assertEquals("[{\"id\":\"v2\",\"client\":\"c2\"}]", data.getJSONArray("vehicles").toString());
    assertEquals("[{\"id\":\"s2\",\"vehicle\":\"v2\"},{\"id\":\"s3\"}]", data.getJSONArray("services").toString());
    assertEquals(0, data.getJSONArray("appointments").length());
    assertEquals("[{\"vehicle\":\"v2\"}]", data.getJSONArray("reminderLog").toString());
    assertEquals(2, ok("state", "GET", "").getJSONObject("data").getJSONArray("services").length());
  }

  @Test public void resetDataKeepsSettingsAndRegistration() throws Exception {
    ok("setup", "POST", SETUP);
    ok("state", "PUT", "{'revision':0,'data':" + DATA + "}");
    assertEquals("Usuario o contraseña incorrectos.", refused("reset-data", "POST", "{'revision':1,'username':'ana','password':'Mala1234'}"));
    JSONObject data = ok("reset-data", "POST", "{'revision':1,'username':'ana','password':'Clave1234'}").getJSONObject("data");
    assertEquals(0, data.getJSONArray("clients").length());
    assertEquals(0, data.getJSONArray("partsCatalog").length());
    assertEquals("Taller", data.getJSONObject("settings").getString("name"));
    assertEquals("r1", data.getJSONObject("registration").getString("id"));
  }

  @Test public void passwordIsVerifiedAndChangedOnlyForOneself() throws Exception {
    ok("setup", "POST", SETUP);
    assertEquals("Contraseña incorrecta.", refused("verify-password", "POST", "{'password':'Mala1234'}"));
    ok("verify-password", "POST", "{'password':'Clave1234'}");
    assertEquals("Clave de propietario incorrecta.", refused("reset-password", "POST", "{'ownerPassword':'Mala1234','username':'ana','password':'Nueva1234'}"));
    assertEquals("Solo puedes cambiar tu propia contraseña.", refused("reset-password", "POST", "{'ownerPassword':'Clave1234','username':'luis','password':'Nueva1234'}"));
    assertEquals("Revisa el usuario y la nueva contraseña.", refused("reset-password", "POST", "{'ownerPassword':'Clave1234','username':'ana','password':'corta'}"));
    ok("reset-password", "POST", "{'ownerPassword':'Clave1234','username':'ana','password':'Nueva1234'}");
    assertEquals("Inicia sesión para continuar.", refused("verify-password", "POST", "{'password':'Nueva1234'}"));
    assertEquals("Usuario o contraseña incorrectos.", refused("login", "POST", "{'username':'ana','password':'Clave1234'}"));
    ok("login", "POST", "{'username':'ana','password':'Nueva1234'}");
  }

  @Test public void usersAreListedAndNoneCanBeAdded() throws Exception {
    ok("setup", "POST", SETUP);
    assertEquals("[{\"username\":\"ana\",\"role\":\"owner\"}]", new JSONObject(store.request("users", "GET", "")).getJSONArray("data").toString());
    assertEquals("Esta versión usa una sola cuenta.", refused("users", "POST", "{'username':'luis','password':'Clave1234'}"));
  }

  @Test public void licenceNeedsAValidSignatureAndAnExpiredOneOnlyReads() throws Exception {
    ok("setup", "POST", SETUP);
    String forged = "{'license':{'algorithm':'RSA-SHA256','payload':'eyJ0ZXJtIjoicGVybWFuZW50In0=','signature':'" + "A".repeat(512) + "'}}";
    assertEquals("La firma de la licencia no es válida.", refused("license/activate", "POST", forged));
    assertTrue(new JSONObject(store.request("license/envelope", "GET", "")).isNull("data"));
    assertEquals("trial", ok("status", "GET", "").getJSONObject("license").getString("state"));
    try (FileWriter trial = new FileWriter(new File(device().getNoBackupFilesDir(), "trial-v10.json"))) {
      trial.write("{\"term\":\"trial\",\"licenseId\":\"trial-test\",\"expiresAt\":\"2020-01-01T00:00:00Z\"}");
    }
    JSONObject licence = ok("status", "GET", "").getJSONObject("license");
    assertEquals("expired", licence.getString("state"));
    assertFalse(licence.getBoolean("canWrite"));
    assertEquals("La licencia venció. Puedes consultar y respaldar.", refused("state", "PUT", "{'revision':0,'data':" + DATA + "}"));
    assertEquals("La licencia venció. Puedes consultar y respaldar.", refused("delete-client", "POST", "{'revision':0,'clientId':'c1'}"));
    ok("state", "GET", "");
  }

  @Test public void recoveryNeedsAValidSignatureAndServiceDetailsAnswer() throws Exception {
    ok("setup", "POST", SETUP);
    String forged = "{'authorization':{'algorithm':'RSA-SHA256','payload':'e30=','signature':'" + "A".repeat(512) + "'},'password':'Nueva1234'}";
    assertEquals("Firma inválida.", refused("recover-account", "POST", forged));
    ok("login", "POST", "{'username':'ana','password':'Clave1234'}");
    assertTrue(ok("recovery-public-key", "GET", "").getString("publicKey").startsWith("-----BEGIN PUBLIC KEY-----\nMIIB"));
    assertEquals("https://service.example", ok("config", "GET", "").getString("serviceUrl"));
  }
}
