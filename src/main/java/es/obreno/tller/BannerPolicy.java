package es.obreno.tller;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Decides whether the banner is shown, from how often and when it was last shown.
 */
public final class BannerPolicy {
    // Muestra si nunca se mostró; si ya se mostró dos veces no vuelve a
    // salir; si se mostró una vez, solo si han pasado 15 días o más desde
    // entonces. Una fecha ilegible nunca provoca la muestra.
    public static boolean shouldNotify(int shownCount, String lastShownIso, String todayIso) {
        if (shownCount <= 0) return true;
        if (shownCount >= 2) return false;
        try {
            // Counts whole days; a today earlier than the last showing gives a negative count and
            // no banner.
            long days = ChronoUnit.DAYS.between(
                LocalDate.parse(lastShownIso),
                LocalDate.parse(todayIso));
            return days >= 15;
        } catch (Exception x) { return false; }
    }
}
