/*
 * Keeps one workshop's account, login throttling and a single JSON state document in a local
 * SQLite database, and answers string requests with JSON envelopes. request parses the body and
 * hands it to route, which dispatches on the action name and HTTP-style method; a result or a
 * thrown message is wrapped as ok true or false. License, status, recovery, setup and login
 * actions run without a session, while later actions need the in-memory username, and some writes
 * also need a license that allows writing and the owner role. The state row carries a revision
 * counter, so writers must send the revision they last read.
 */
package es.obreno.tller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
  /**
   * username is the session: null means nobody is logged in. It is set by setup and login and
   * cleared by logout, account recovery and a password reset.
   */
  private final Context context; private String username=null;
  Store(Context c){super(c,"tller.db",null,1);context=c;}

  public void onCreate(SQLiteDatabase d){
    // users is keyed by the normalized name, state only ever uses the row with id 1, and attempts
    // stores a failure count plus a block deadline in epoch milliseconds, with 0 meaning not
    // blocked.
    d.execSQL("CREATE TABLE users(username TEXT PRIMARY KEY,role TEXT,salt TEXT,hash TEXT)");
    d.execSQL("CREATE TABLE state(id INTEGER PRIMARY KEY,payload TEXT,revision INTEGER NOT NULL DEFAULT 0)");
    d.execSQL("CREATE TABLE attempts(username TEXT PRIMARY KEY,failures INTEGER,blocked INTEGER)");
  }
  public void onUpgrade(SQLiteDatabase d,int oldVersion,int newVersion){}

  /**
   * Arguments are read as key, value pairs, so object("a","1","b","2") gives {"a":"1","b":"2"}; an
   * odd count makes values[i+1] go out of bounds.
   */
  private JSONObject object(String... values) throws Exception {
    JSONObject o=new JSONObject(); for(int i=0;i<values.length;i+=2) o.put(values[i],values[i+1]); return o;
  }
  /**
   * Locale.ROOT keeps lowercasing independent of the device language, so " Ana " always becomes
   * "ana".
   */
  static String normalized(String v){return v.trim().toLowerCase(Locale.ROOT);}
  /**
   * Returns null when no row matches; check treats a null account as a failed password.
   */
  private JSONObject account(String name) throws Exception {
    try(Cursor c=getReadableDatabase().rawQuery("SELECT role,salt,hash FROM users WHERE username=?",new String[]{name})){
      if(!c.moveToFirst()) return null;
      return object("username",name,"role",c.getString(0),"salt",c.getString(1),"hash",c.getString(2));
    }
  }
  /**
   * PBKDF2 with HMAC-SHA256, 100000 iterations and a 256-bit key yields 32 bytes, which is 44
   * Base64 characters without wrapping. The same password and salt always give the same string,
   * which is what check compares. clearPassword wipes the spec's copy of the characters.
   */
  private String hash(String password,String saltEncoded) throws Exception {
    PBEKeySpec spec=new PBEKeySpec(password.toCharArray(),Base64.decode(saltEncoded,Base64.DEFAULT),ITERATIONS,KEY_LENGTH);
    SecretKeyFactory factory=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); byte[] encoded=factory.generateSecret(spec).getEncoded(); spec.clearPassword();
    return Base64.encodeToString(encoded,Base64.NO_WRAP);
  }
  private static final int ITERATIONS=100000, KEY_LENGTH=256;
  /**
   * A missing account fails without hashing. MessageDigest.isEqual compares the whole arrays, so
   * timing does not depend on where they first differ.
   */
  private boolean check(JSONObject account,String password) throws Exception {
    return account!=null && MessageDigest.isEqual(hash(password,account.getString("salt")).getBytes(StandardCharsets.UTF_8),account.getString("hash").getBytes(StandardCharsets.UTF_8));
  }
  /**
   * Allows 3 to 40 characters from lowercase letters, digits, dot, underscore and hyphen; names
   * are normalized first, so "Ana.Ruiz" passes as "ana.ruiz".
   */
  private boolean validName(String v){return v.matches("[a-z0-9._-]{3,40}");}
  /**
   * Needs 8 to 200 characters with at least one A–Z letter and one digit; (?s) lets the dot cross
   * line breaks, so a password containing a newline is still scanned. "Abcdefg1" passes and
   * "abcdefg1" does not.
   */
  private boolean validPassword(String v){return v.length()>=8&&v.length()<=200&&v.matches("(?s).*[A-Z].*")&&v.matches("(?s).*[0-9].*");}
  /**
   * Each user gets a fresh random 16-byte salt. The plain INSERT fails on an existing name, which
   * is why callers delete the old row first.
   */
  private void createUser(String name,String password,String role) throws Exception {
    if(!validName(name)||!validPassword(password)) throw new Exception("Usa un usuario válido y una contraseña de al menos 8 caracteres, una mayúscula y un número.");
    byte[] saltBytes=new byte[16]; new SecureRandom().nextBytes(saltBytes); String salt=Base64.encodeToString(saltBytes,Base64.NO_WRAP);
    getWritableDatabase().execSQL("INSERT INTO users VALUES(?,?,?,?)",new Object[]{name,role,salt,hash(password,salt)});
  }
  /**
   * With no row the result is data null and revision 0; a row with a NULL payload, as recovery
   * inserts, also gives data null.
   */
  JSONObject state() throws Exception {
    try(Cursor c=getReadableDatabase().rawQuery("SELECT payload,revision FROM state WHERE id=1",null)){
      if(!c.moveToFirst()) return new JSONObject().put("data",JSONObject.NULL).put("revision",0);
      return new JSONObject().put("data",c.isNull(0)?JSONObject.NULL:new JSONObject(c.getString(0))).put("revision",c.getInt(1));
    }
  }
  /**
   * Rejects payloads over 6,500,000 UTF-8 bytes and any payload lacking arrays under the four
   * required keys, before touching the database.
   */
  private void storeState(JSONObject payload,int revision) throws Exception {
    if(payload.toString().getBytes(StandardCharsets.UTF_8).length>6_500_000) throw new Exception("El archivo supera la capacidad.");
    for(String key:new String[]{"clients","vehicles","services","appointments"}) if(!(payload.opt(key) instanceof JSONArray)) throw new Exception("Respaldo inválido.");
    ContentValues values=new ContentValues(); values.put("payload",payload.toString()); values.put("revision",revision+1);
    // Optimistic locking: only writes when the stored revision still matches
    int changed=getWritableDatabase().update("state",values,"id=1 AND revision=?",new String[]{String.valueOf(revision)});
    // Zero rows change when the row is missing or the revision moved: a client that read revision
    // 4 after another write made it 5 matches nothing and gets this error.
    if(changed!=1) throw new Exception("Hubo cambios. Vuelve a abrir la aplicación.");
  }

  /**
   * synchronized serialises all routing on this instance, including reads and writes of username.
   * An empty body becomes an empty object. Any exception, including a null body, turns into ok
   * false; the literal fallback is used only if building that error object itself throws.
   */
  public synchronized String request(String action,String method,String body){
    try{
      JSONObject request=body.isEmpty()?new JSONObject():new JSONObject(body);
      Object data=route(action,method,request); return new JSONObject().put("ok",true).put("data",data).toString();
    }catch(Exception e){
      try{return new JSONObject().put("ok",false).put("error",e.getMessage()).toString();}catch(Exception ignored){return "{\"ok\":false,\"error\":\"No se completó la operación\"}";}
    }
  }
  private Object route(String action,String method,JSONObject body) throws Exception {
    // A new Licensing is built on every request from the stored context.
    Licensing licensing=new Licensing(context);
    if(action.equals("license/activate")){licensing.activate(body.getJSONObject("license"));return new JSONObject().put("ok",true);}
    // configured is false only when there is no state data and no user row; a recovered install
    // with users but a NULL payload counts as configured.
    if(action.equals("status")) return new JSONObject().put("configured",!(state().opt("data")==JSONObject.NULL && countUsers()<=0)).put("user",username==null?JSONObject.NULL:publicUser(username)).put("mode","local").put("license",licensing.status());
    if(action.equals("recovery-public-key")) return new JSONObject().put("publicKey",licensing.publicKey());
    if(action.equals("config")) return new JSONObject().put("serviceUrl","https://service.example");
    // The user swap and the state row commit together. INSERT OR IGNORE keeps any existing data.
    // Failed attempts for the name are cleared with them. The recovery id is consumed only after
    // that commit, and the session is cleared so the new password must be used.
    if(action.equals("recover-account")){JSONObject rec=licensing.verifyRecovery(body.getJSONObject("authorization"));String name=normalized(rec.getString("username"));String password=body.getString("password");if(!validName(name)||!validPassword(password))throw new Exception("Revisa usuario y contraseña.");SQLiteDatabase recoveryDb=getWritableDatabase();recoveryDb.beginTransaction();try{recoveryDb.delete("users",null,null);createUser(name,password,"owner");recoveryDb.delete("attempts","username=?",new String[]{name});recoveryDb.execSQL("INSERT OR IGNORE INTO state(id,revision) VALUES(1,0)");recoveryDb.setTransactionSuccessful();}finally{recoveryDb.endTransaction();}licensing.consumeRecovery(rec.getString("jti"));username=null;return new JSONObject().put("ok",true).put("username",name);}
    // Each consent field is accepted as boolean true or the string "on", as a submitted checkbox
    // sends.
    if(action.equals("setup")){
      if(!body.optBoolean("acceptTerms",false)&&!"on".equals(body.optString("acceptTerms"))) throw new Exception("Acepta los términos.");
      if(!body.optBoolean("acceptPrivacy",false)&&!"on".equals(body.optString("acceptPrivacy"))) throw new Exception("Lee el aviso de privacidad.");
      for(String key:new String[]{"fullName","phone","email","workshopAddress"}) if(body.optString(key).trim().isEmpty()) throw new Exception("Completa los datos del contratante.");
      // Setup refuses once any user exists. The owner and the state row commit together, and the
      // plain state INSERT makes an existing row roll back the new user too; the trial starts only
      // after the commit, and the new owner is logged in.
      if(countUsers()>0) throw new Exception("Esta instalación ya está configurada."); String name=normalized(body.getString("ownerName")); SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{createUser(name,body.getString("ownerPassword"),"owner");db.execSQL("INSERT INTO state(id,revision) VALUES(1,0)");db.setTransactionSuccessful();}finally{db.endTransaction();}licensing.startTrial();username=name;return new JSONObject().put("user",publicUser(name));
    }
    if(action.equals("login")){
      String name=normalized(body.getString("username")); long blocked=0; int failures=0;
      // No attempts row leaves failures and blocked at 0. Unknown names are counted as well.
      // Tracing a block: the fifth failure raises failures from 4 to 5 and stores now plus 900000
      // ms; after that deadline a wrong password resets the count and writes 1 with no block.
      try(Cursor c=getReadableDatabase().rawQuery("SELECT failures,blocked FROM attempts WHERE username=?",new String[]{name})){if(c.moveToFirst()){failures=c.getInt(0);blocked=c.getLong(1);}}
      // An expired block starts the failure count again
      if(blocked>System.currentTimeMillis()) throw new Exception("Demasiados intentos. Espera 15 minutos."); if(blocked>0)failures=0;
      // Five failures block the account for 15 minutes
      if(!check(account(name),body.getString("password"))){ failures++; getWritableDatabase().execSQL("INSERT OR REPLACE INTO attempts VALUES(?,?,?)",new Object[]{name,failures,failures>=5?System.currentTimeMillis()+900000L:0L}); throw new Exception("Usuario o contraseña incorrectos.");}
      // Success clears the name's attempts and then trims the database down to this one account.
      getWritableDatabase().delete("attempts","username=?",new String[]{name}); username=name; singleAccount(); return new JSONObject().put("user",publicUser(name));
    }
    // Every action below needs a session; logout is handled before singleAccount, which otherwise
    // runs on each authenticated request.
    if(username==null) throw new Exception("Inicia sesión para continuar."); if(action.equals("logout")){username=null;return new JSONObject().put("ok",true);} singleAccount();
    JSONObject saved=account(username);
    // The envelope, password check and state read come before the license test, so they still work
    // when writing is not allowed.
    if(action.equals("license/envelope"))return licensing.envelope();
    if(action.equals("verify-password")){if(!check(saved,body.optString("password")))throw new Exception("Contraseña incorrecta.");return new JSONObject().put("ok",true);}
    if(action.equals("state")&&method.equals("GET"))return state();
    boolean licenseOk=licensing.status().getBoolean("canWrite");
    // Only the state, delete-client and reset-data actions are blocked when writing is not
    // allowed; reading state stays available for backups.
    if(!licenseOk&&(action.equals("state")||action.equals("delete-client")||action.equals("reset-data")))throw new Exception("La licencia venció. Puedes consultar y respaldar.");
    // State saves come before the owner check, so any logged-in role may save. The returned
    // revision matches what storeState wrote, and reminders are rescheduled from the saved data.
    if(action.equals("state")&&method.equals("PUT")){int rev=body.getInt("revision");storeState(body.getJSONObject("data"),rev);Reminders.schedule(context);return new JSONObject().put("revision",rev+1);} 
    if(!saved.getString("role").equals("owner")) throw new Exception("Esta operación requiere la cuenta propietaria.");
    // Lists names and roles only, sorted by name.
    if(action.equals("users")&&method.equals("GET")){JSONArray output=new JSONArray();try(Cursor c=getReadableDatabase().rawQuery("SELECT username FROM users ORDER BY username",null)){while(c.moveToNext())output.put(publicUser(c.getString(0)));}return output;}
    // A reset needs the owner password and may target only the caller's own name. Delete and
    // re-create replace the salt and hash in one transaction, the name's attempts are cleared, and
    // the session ends so the new password must be used.
    if(action.equals("users")&&method.equals("POST")) throw new Exception("Esta versión usa una sola cuenta."); if(action.equals("reset-password")){if(!check(saved,body.getString("ownerPassword")))throw new Exception("Clave de propietario incorrecta."); String n=normalized(body.getString("username")),pw=body.getString("password");JSONObject reset=account(n);if(!n.equals(username))throw new Exception("Solo puedes cambiar tu propia contraseña.");if(reset==null||!validPassword(pw))throw new Exception("Revisa el usuario y la nueva contraseña."); SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.delete("users","username=?",new String[]{n});createUser(n,pw,reset.getString("role"));db.delete("attempts","username=?",new String[]{n});db.setTransactionSuccessful();}finally{db.endTransaction();} if(n.equals(username))username=null; return new JSONObject().put("ok",true);}
    // The caller's revision must equal the stored one; storeState checks it again when it writes.
    if(!action.equals("delete-client")&&!action.equals("reset-data")) throw new Exception("Operación no disponible."); JSONObject current=state(); int rev=current.getInt("revision"); if(rev!=body.getInt("revision"))throw new Exception("Hubo cambios. Recarga antes de borrar.");
    JSONObject output=current.getJSONObject("data");
    // reset-data needs the username and password again and keeps only the settings and
    // registration objects on top of empty(). delete-client removes the client, every vehicle
    // whose client field matches, and services, appointments and reminderLog entries naming those
    // vehicles. For example, removing c1 with vehicles v1 and v2 drops every entry whose vehicle
    // is v1 or v2; a missing list becomes empty and other keys are untouched.
    if(action.equals("reset-data")){if(!normalized(body.getString("username")).equals(username)||!check(saved,body.getString("password")))throw new Exception("Usuario o contraseña incorrectos.");JSONObject settings=output.optJSONObject("settings"),registration=output.optJSONObject("registration");output=empty();if(settings!=null)output.put("settings",settings);if(registration!=null)output.put("registration",registration);}else{String clientId=body.getString("clientId");HashSet<String> vehicleIds=new HashSet<>();JSONArray clients=output.getJSONArray("clients"),vehicles=output.getJSONArray("vehicles");JSONArray remainingClients=new JSONArray(),remainingVehicles=new JSONArray();boolean found=false;for(int i=0;i<clients.length();i++){JSONObject item=clients.getJSONObject(i);if(item.getString("id").equals(clientId))found=true;else remainingClients.put(item);}if(!found)throw new Exception("Cliente no encontrado.");for(int i=0;i<vehicles.length();i++){JSONObject item=vehicles.getJSONObject(i);if(item.getString("client").equals(clientId))vehicleIds.add(item.getString("id"));else remainingVehicles.put(item);}output.put("clients",remainingClients).put("vehicles",remainingVehicles);for(String key:new String[]{"services","appointments","reminderLog"}){JSONArray source=output.optJSONArray(key),remaining=new JSONArray();if(source!=null)for(int i=0;i<source.length();i++){JSONObject item=source.getJSONObject(i);if(!vehicleIds.contains(item.optString("vehicle")))remaining.put(item);}output.put(key,remaining);}}
    // storeState re-applies the size and required-array checks before the conditional update.
    storeState(output,rev); return new JSONObject().put("data",output).put("revision",rev+1);
  }
  /**
   * Deletes every other user and makes the session user owner in one transaction, so at most one
   * account stays.
   */
  private void singleAccount(){if(username==null)return;SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.execSQL("DELETE FROM users WHERE username<>?",new Object[]{username});db.execSQL("UPDATE users SET role='owner' WHERE username=?",new Object[]{username});db.setTransactionSuccessful();}finally{db.endTransaction();}}
  private int countUsers(){try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM users",null)){c.moveToFirst();return c.getInt(0);}}
  /**
   * Exposes only the name and role, never the salt or hash.
   */
  private JSONObject publicUser(String name)throws Exception{return object("username",name,"role",account(name).getString("role"));}
  /**
   * Builds seven empty arrays, which include the four keys storeState requires.
   */
  static JSONObject empty()throws Exception{JSONObject o=new JSONObject();for(String key:new String[]{"clients","vehicles","services","appointments","partsCatalog","vehicleCatalog","reminderLog"})o.put(key,new JSONArray());return o;}
}
