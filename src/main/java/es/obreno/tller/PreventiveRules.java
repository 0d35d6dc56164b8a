/*
 * Decides whether one vehicle needs a preventive-maintenance reminder from a JSON snapshot of
 * services and the vehicle's own records. evaluate picks an anchor, either the latest preventive
 * service or an external report at least as recent. It then tests elapsed months, kilometres near
 * the target and a date projected from recent odometer readings, which add and number filter.
 */
package es.obreno.tller;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PreventiveRules {
  /**
   * Outcome for one vehicle: key identifies the vehicle and anchor, attention is set when any
   * trigger fires, and estimated is set only when the projection alone fired.
   */
  static final class Result {
    String key;
    boolean attention;
    boolean estimated;
    Result(String key, boolean attention, boolean estimated) {
      this.key = key;
      this.attention = attention;
      this.estimated = estimated;
    }
  }

  /**
   * Returns null when the vehicle has neither a preventive service nor a preventive report, so
   * callers must check for it.
   */
  static Result evaluate(JSONObject data, JSONObject vehicle, LocalDate today) throws Exception {
    JSONArray services = data.getJSONArray("services");
    JSONObject lastPreventive = null;
    String preventiveAt = "";
    for (int i = 0; i < services.length(); i++) {
      JSONObject service = services.getJSONObject(i);
      if (vehicle.optString("id").equals(service.optString("vehicle")) && "preventive".equals(service.optString("kind"))) {
        // Services lacking completedAt compare as midnight of their date; the ISO strings are
        // compared as text, and with >= a later entry wins a tie.
        String at = service.optString("completedAt", service.optString("date") + "T00:00:00");
        if (at.compareTo(preventiveAt) >= 0) { lastPreventive = service; preventiveAt = at; }
      }
    }
    JSONArray reports = vehicle.optJSONArray("preventiveReports");
    JSONObject lastReport = null;
    if (reports != null) for (int i = 0; i < reports.length(); i++) {
      JSONObject report = reports.getJSONObject(i);
      if (lastReport == null || report.optString("reportedAt").compareTo(lastReport.optString("reportedAt")) >= 0) lastReport = report;
    }
    // El último mantenimiento manda sobre un informe externo anterior.
    boolean externalAnchor = lastReport != null && (lastPreventive == null || preventiveAt.compareTo(lastReport.optString("reportedAt")) <= 0);
    // A report is used when it is at least as recent as the last preventive service, ties
    // included; one with neither externalKm nor externalDate is a baseline and reads baselineKm
    // and baselineDate instead.
    boolean baselineAnchor = externalAnchor && lastReport.isNull("externalKm") && lastReport.isNull("externalDate");
    if (!externalAnchor && lastPreventive == null) return null;

    String key = externalAnchor ? "external-" + lastReport.getString("id") : lastPreventive.getString("id");
    String dateKey = baselineAnchor ? "baselineDate" : "externalDate";
    // optString turns an explicit null into the text "null", so a null date counts as absent.
    String anchorDate = externalAnchor ? (lastReport.isNull(dateKey) ? "" : lastReport.optString(dateKey)) : lastPreventive.optString("date", "");
    Long anchorKm = externalAnchor ? number(lastReport, baselineAnchor ? "baselineKm" : "externalKm") : number(lastPreventive, "km");
    // anchor only bounds which readings count; a non-baseline report without externalDate falls
    // back to reportedDate here, while the month rule still uses the empty anchorDate and cannot
    // fire.
    String anchor = externalAnchor && !baselineAnchor && anchorDate.isEmpty() ? lastReport.optString("reportedDate", "") : anchorDate;
    int months = externalAnchor ? 12 : lastPreventive.optInt("months", 12);
    long interval = externalAnchor ? 10000L : lastPreventive.optLong("interval", 10000L);

    boolean dateDue = false;
    // Due when the anchor date plus months lands no later than two weeks from today; months of
    // zero or less, or an unparsable date, leave it false.
    if (months > 0) try { dateDue = !LocalDate.parse(anchorDate).plusMonths(months).isAfter(today.plusDays(14)); }
      catch(Exception ignored){}

    TreeMap<LocalDate, Long> readings = new TreeMap<>(Collections.reverseOrder());
    add(readings, vehicle.optJSONObject("visit"), anchor, anchorKm);
    JSONArray orders = vehicle.optJSONArray("orders");
    if (orders != null) for (int i = 0; i < orders.length(); i++) add(readings, orders.getJSONObject(i), anchor, anchorKm);
    for (int i = 0; i < services.length(); i++) {
      JSONObject service = services.getJSONObject(i);
      if (vehicle.optString("id").equals(service.optString("vehicle"))) add(readings, service, anchor, anchorKm);
    }
    if (anchorKm != null && !anchor.isEmpty()) add(readings, new JSONObject().put("date", anchor).put("km", anchorKm), anchor, anchorKm);

    boolean kmDue = false, estimatedDue = false;
    if (anchorKm != null && interval > 0 && !readings.isEmpty()) {
      long target = anchorKm + interval;
      Map.Entry<LocalDate, Long> latest = readings.firstEntry();
      // Example: anchor 40000 km with interval 10000 gives target 50000; a latest reading of 49600
      // is 400 short, within the 500 km margin, so it is due.
      kmDue = target - latest.getValue() <= 500;
      if (readings.size() >= 2 && target > latest.getValue()) {
        // Takes up to the three newest readings; monotonic requires km not to rise as dates go
        // back.
        List<Map.Entry<LocalDate, Long>> recent = new ArrayList<>(readings.entrySet()).subList(0, Math.min(3, readings.size()));
        boolean monotonic = true;
        for (int i = 1; i < recent.size(); i++) if (recent.get(i).getValue() > recent.get(i - 1).getValue()) monotonic = false;
        Map.Entry<LocalDate, Long> oldest = recent.get(recent.size() - 1);
        long days = ChronoUnit.DAYS.between(oldest.getKey(), latest.getKey());
        // Example: 48000 km sixty days before a latest 49200 km gives 20 km per day; the 800 km
        // left to 50000 take 40 days.
        double perDay = days > 0 ? (double)(latest.getValue() - oldest.getValue()) / days : 0;
        if (monotonic && perDay > 0) {
          long daysLeft = (long)Math.ceil((target - latest.getValue()) / perDay);
          // Projections of 36500 days or more are dropped, so very slow rates never count as due.
          estimatedDue = daysLeft < 36500 && !latest.getKey().plusDays(daysLeft).isAfter(today.plusDays(14));
        }
      }
    }
    return new Result(vehicle.getString("id") + "-" + key, dateDue || kmDue || estimatedDue, estimatedDue && !dateDue && !kmDue);
  }

  /**
   * Accepts only finite, non-negative whole numbers: 12.5, -3 or the string "12000" give null.
   */
  private static Long number(JSONObject item, String key) {
    Object value = item.opt(key);
    if (!(value instanceof Number)) return null;
    double number = ((Number)value).doubleValue();
    return Double.isFinite(number) && number >= 0 && number == Math.floor(number) ? ((Number)value).longValue() : null;
  }

  private static void add(TreeMap<LocalDate, Long> readings, JSONObject item, String anchor, Long anchorKm) {
    try {
      if (item == null) return;
      LocalDate date = LocalDate.parse(item.getString("date"));
      Long km = number(item, "km");
      // Keeps readings on or after the anchor date with km at or above the anchor km; an
      // unparsable anchor throws and drops the reading, and same-day readings keep the larger km.
      if (km != null && (anchor.isEmpty() || !date.isBefore(LocalDate.parse(anchor))) && (anchorKm == null || km >= anchorKm)) {
        readings.put(date, Math.max(km, readings.getOrDefault(date, 0L)));
      }
    } catch(Exception ignored) {}
  }
}
