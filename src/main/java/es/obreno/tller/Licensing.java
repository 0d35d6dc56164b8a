/*
 * Keeps, checks and reports the app's license state on the phone, using files in the no-backup
 * directory. Signed envelopes are checked against an embedded RSA key, and the decoded payload
 * must carry a binding built from ANDROID_ID and a random per-installation ID. status() uses a
 * stored license or a local 30-day trial, together with a clock value kept in SharedPreferences,
 * to decide the reported state and whether writing is allowed. activate() replaces the stored
 * license. verifyRecovery() checks a recovery authorization but does not mark it used;
 * consumeRecovery() must be called separately for that.
 */
package es.obreno.tller;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

public class Licensing {
    /**
     * Base64 DER (X.509 SubjectPublicKeyInfo) RSA public key that validate and verifyRecovery use
     * to check signatures.
     */
    static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsPrrSXMcByI0RmtQ7Jik137iO9uir3FuMQ/ppcSefL835EbJEWBdypXS2uodnUxQ9dPs+nNgq8WW2ZClM8+K4scv4fzjYOqWoNYg1oBDbg0cSAcbB2Bx6MciXyUfyKhMb/Vo0ZFlRoBikxFXtueSXFHwxjbe+1s+fCD/aXEHvfjp9XtuGBMrKC3dG2+SxTOoLYe6UaxM+XUk19eSOlXSmkFdVY+/sl714Zb3Ea6h5MgWu31OCaQUSGgwvQ8yphGKUJS7imvSprbOfkvStUL25n9PjeG6zyvpUVMHnH3c2GkmpucVVETx/9eiEGIT0kyyTt8ubQbX7kvIlpELbw7c2ZBIVooXYGOR7ItbQd8ma6n/+Hpe1i3uih3mPqe+a8OSsaDPQCw9nsd/4cQQXK87mS43tCXIjpvSprpRLwAH5mhiKI0YJYj+IRB4WIb6RbrFhglcEJH0FQv89HHG7B5YydzqfRpkPbY90usPvc8tVT9pFBoqcyAr6gU3FPLpL0TlAgMBAAE=";

    private final Context context;
    /**
     * The license, trial and installation-ID files live here, so Android's automatic backup does
     * not carry them to another device.
     */
    private final File folder;

    Licensing(Context context) {
        this.context = context;
        this.folder = context.getNoBackupFilesDir();
    }

    /**
     * Reads the whole file as UTF-8 and rejects anything over 16,000 bytes. The limit is checked
     * before each chunk is appended: with 12,000 bytes held, a further 4,096-byte read gives
     * 16,096 and throws.
     */
    private String read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (out.size() + read > 16_000) throw new Exception("Archivo inválido");
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    /**
     * The text goes to "<name>.tmp" in folder, is fsynced, then renamed over the target, so a
     * reader sees the old content or the complete new content. The temporary file is always placed
     * in folder, which matches every caller here.
     */
    private void write(File file, String text) throws Exception {
        File temporary = new File(folder, file.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(text.getBytes("UTF-8"));
            stream.getFD().sync();
        }
        if (!temporary.renameTo(file)) throw new Exception("No se guardó la licencia.");
    }

    /**
     * Returns a 64-character lowercase hex SHA-256 of "TLLER9|android|<ANDROID_ID>|<installation
     * id>". The installation ID is created on first use, so a new ID changes the binding and
     * stored licenses stop matching. A null or empty ANDROID_ID throws.
     */
    private String binding() throws Exception {
        File installation = new File(folder, "installation-id.txt");
        if (!installation.exists()) write(installation, UUID.randomUUID().toString());
        String androidId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) throw new Exception("No se pudo identificar este teléfono.");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            ("TLLER9|android|" + androidId + "|" + read(installation)).getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two hex digits, so 32 digest bytes give 64
        // characters.
        for (byte value : digest) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    /**
     * The signature covers the UTF-8 bytes of the Base64 payload text itself, not the decoded
     * bytes. Payloads over 12,000 characters are rejected before any crypto runs. Expiry is not
     * checked here; status() handles it.
     */
    private JSONObject validate(JSONObject envelope) throws Exception {
        String payload = envelope.getString("payload");
        if (!"RSA-SHA256".equals(envelope.optString("algorithm")) || payload.length() > 12_000)
            throw new Exception("Formato de licencia inválido.");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, 0))));
        signature.update(payload.getBytes("UTF-8"));
        if (!signature.verify(Base64.decode(envelope.getString("signature"), 0)))
            throw new Exception("La firma de la licencia no es válida.");
        JSONObject data = new JSONObject(new String(Base64.decode(payload, 0), "UTF-8"));
        // Version, product, term, platform and binding are all checked, and every mismatch raises
        // the same message.
        if ((data.optInt("version") != 1 && data.optInt("version") != 2)
            || !"tller".equals(data.optString("product"))
            || (!"permanent".equals(data.optString("term")) && !"monthly".equals(data.optString("term")) && !"trial".equals(data.optString("term")))
            || !"android".equals(data.optString("platform")) || !binding().equals(data.optString("binding")))
            throw new Exception("Esta licencia no corresponde a este teléfono o instalación.");
        return data;
    }


    /**
     * Returns the same Base64 key text as PUBLIC_KEY, wrapped in PEM header lines.
     */
    String publicKey() {
        return "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsPrrSXMcByI0RmtQ7Jik137iO9uir3FuMQ/ppcSefL835EbJEWBdypXS2uodnUxQ9dPs+nNgq8WW2ZClM8+K4scv4fzjYOqWoNYg1oBDbg0cSAcbB2Bx6MciXyUfyKhMb/Vo0ZFlRoBikxFXtueSXFHwxjbe+1s+fCD/aXEHvfjp9XtuGBMrKC3dG2+SxTOoLYe6UaxM+XUk19eSOlXSmkFdVY+/sl714Zb3Ea6h5MgWu31OCaQUSGgwvQ8yphGKUJS7imvSprbOfkvStUL25n9PjeG6zyvpUVMHnH3c2GkmpucVVETx/9eiEGIT0kyyTt8ubQbX7kvIlpELbw7c2ZBIVooXYGOR7ItbQd8ma6n/+Hpe1i3uih3mPqe+a8OSsaDPQCw9nsd/4cQQXK87mS43tCXIjpvSprpRLwAH5mhiKI0YJYj+IRB4WIb6RbrFhglcEJH0FQv89HHG7B5YydzqfRpkPbY90usPvc8tVT9pFBoqcyAr6gU3FPLpL0TlAgMBAAE=\n-----END PUBLIC KEY-----";
    }

    /**
     * The result never goes backwards: with 1,000 stored and a wall clock of 900 it returns 1,000,
     * so setting the clock back cannot lengthen a term. The store is written with apply(), which
     * is asynchronous.
     */
    private long now() {
        SharedPreferences preferences = context.getSharedPreferences("license-v10", Context.MODE_PRIVATE);
        long watermark = Math.max(System.currentTimeMillis(), preferences.getLong("clock", 0));
        preferences.edit().putLong("clock", watermark).apply();
        return watermark;
    }

    /**
     * Does nothing if a trial file already exists, so a trial starts only once while that file
     * remains. The period is 2,592,000,000 ms (30 days). The trial file is written unsigned.
     */
    void startTrial() throws Exception {
        File trial = new File(folder, "trial-v10.json");
        if (trial.exists()) return;
        long end = now() + 30L * 24 * 60 * 60 * 1000;
        write(trial, new JSONObject().put("term", "trial")
            .put("licenseId", "trial-" + binding().substring(0, 16))
            .put("expiresAt", Instant.ofEpochMilli(end).toString()).toString());
    }

    JSONObject status() throws Exception {
        // Request code: "TLLER10." followed by URL-safe, unpadded, unwrapped Base64 of a JSON
        // object with version 2 and the current binding.
        String requestCode = "TLLER10." + Base64.encodeToString(
            new JSONObject().put("version", 2).put("product", "tller")
                .put("platform", "android").put("binding", binding())
                .toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        JSONObject result = new JSONObject().put("active", true).put("canWrite", false)
            .put("state", "unregistered").put("requestCode", requestCode);
        JSONObject data = null;
        File current = new File(folder, "license.json");
        // A stored license that fails to read or validate is ignored silently, and the trial file
        // is tried next.
        if (current.exists()) try { data = validate(new JSONObject(read(current))); } catch (Exception ignored) {}
        File trial = new File(folder, "trial-v10.json");
        // The trial file is not signature-checked. Its term is forced to "trial" whatever the file
        // says.
        if (data == null && trial.exists()) data = new JSONObject(read(trial)).put("term", "trial");
        if (data == null) return result;
        String term = data.optString("term");
        result.put("term", term).put("recurringActive", data.optBoolean("recurringActive", false))
            .put("licenseId", data.optString("licenseId"));
        // Permanent licenses skip every expiry calculation.
        if ("permanent".equals(term)) return result.put("canWrite", true).put("state", "permanent");
        long expires = Instant.parse(data.getString("expiresAt")).toEpochMilli();
        // Monthly licenses get 432,000,000 ms (5 days) of grace after expiresAt; trials get none.
        // A missing expiresAt makes Instant.parse throw out of status().
        long grace = expires + ("trial".equals(term) ? 0 : 5L * 24 * 60 * 60 * 1000);
        long current_time = now();
        long provisional = 0;
        // If provisionalUntil is missing or cannot be parsed, it stays 0 and has no effect.
        try { provisional = Instant.parse(data.optString("provisionalUntil")).toEpochMilli(); } catch (Exception ignored) {}
        result.put("canWrite", current_time <= Math.max(grace, provisional));
        // Example: a monthly license expires at E, with provisional until E+2d and now at E+3d.
        // The check gives "grace", because E+3d is past the provisional time but within E+5d;
        // canWrite stays true until E+5d.
        String state = current_time <= expires ? term : (current_time <= provisional ? "provisional" : (current_time <= grace ? "grace" : "expired"));
        return result.put("state", state).put("expiresAt", data.getString("expiresAt"))
            .put("provisionalUntil", data.optString("provisionalUntil"));
    }

    /**
     * Returns the stored envelope without validating it, or null if there is none.
     */
    JSONObject envelope() throws Exception {
        File current = new File(folder, "license.json");
        return current.exists() ? new JSONObject(read(current)) : null;
    }

    JSONObject verifyRecovery(JSONObject envelope) throws Exception {
        // Recovery is an independently signed authorization, not a normal
        // recurring license.
        String payload = envelope.getString("payload");
        // The envelope checks match validate(); below, purpose, binding, platform, expiry against
        // now() and the used-jti set are checked instead of license terms.
        if (payload.length() > 12_000 || !"RSA-SHA256".equals(envelope.optString("algorithm")))
            throw new Exception("Autorización inválida.");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, 0))));
        signature.update(payload.getBytes("UTF-8"));
        if (!signature.verify(Base64.decode(envelope.getString("signature"), 0)))
            throw new Exception("Firma inválida.");
        JSONObject data = new JSONObject(new String(Base64.decode(payload, 0), "UTF-8"));
        if (!"account-recovery".equals(data.optString("purpose")) ||
            !binding().equals(data.optString("binding")) ||
            !"android".equals(data.optString("platform")) ||
            Instant.parse(data.getString("expiresAt")).toEpochMilli() < now() ||
            context.getSharedPreferences("used-recovery", Context.MODE_PRIVATE)
                .getBoolean(data.getString("jti"), false))
            throw new Exception("Autorización vencida, utilizada o de otro teléfono.");
        return data;
    }

    /**
     * Marks the jti as used. verifyRecovery rejects only jti values recorded here, so a recovery
     * is single-use only if this is called after it succeeds.
     */
    void consumeRecovery(String jti) {
        context.getSharedPreferences("used-recovery", Context.MODE_PRIVATE)
            .edit().putBoolean(jti, true).apply();
    }

    void activate(JSONObject envelope) throws Exception {
        // The new envelope is validated first, so a bad envelope throws before the stored file is
        // touched.
        JSONObject next = validate(envelope);
        File current = new File(folder, "license.json");
        if (current.exists()) {
            try {
                JSONObject existing = validate(new JSONObject(read(current)));
                // A permanent license is never replaced by a non-permanent one, and a monthly
                // license is never replaced by a monthly one that expires earlier.
                if ("permanent".equals(existing.optString("term")) &&
                    !"permanent".equals(next.optString("term")))
                    throw new IllegalStateException(
                        "La licencia permanente no se sustituye por una temporal.");
                if ("monthly".equals(existing.optString("term")) &&
                    "monthly".equals(next.optString("term")) &&
                    Instant.parse(next.getString("expiresAt")).isBefore(
                        Instant.parse(existing.getString("expiresAt"))))
                    throw new IllegalStateException("La autorización es anterior a la vigente.");
            } catch (IllegalStateException error) {
                // Rethrown so the general catch below does not swallow the refusal.
                throw error;
            } catch (Exception ignored) {
                // An unreadable or invalid stored license is replaced.
            }
        }
        // The envelope is stored as received, not the decoded data, so status() checks the
        // signature again on every read.
        write(new File(folder, "license.json"), envelope.toString());
    }
}
