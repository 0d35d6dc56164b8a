package es.obreno.tller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BannerPolicyTest {
  @Test public void showsTwiceAtMostAndTheSecondTime15DaysLater() {
    assertTrue(BannerPolicy.shouldNotify(0, "", "2026-06-01"));
    assertFalse(BannerPolicy.shouldNotify(1, "2026-05-18", "2026-06-01"));
    assertTrue(BannerPolicy.shouldNotify(1, "2026-05-17", "2026-06-01"));
    assertFalse(BannerPolicy.shouldNotify(2, "2026-01-01", "2026-06-01"));
    assertFalse(BannerPolicy.shouldNotify(1, "ayer", "2026-06-01"));
  }
}
