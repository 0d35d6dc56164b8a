package es.obreno.tller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

public class PreventiveRulesTest {
  private static final LocalDate TODAY = LocalDate.parse("2026-06-01");
  private static final String SERVICE = "{'id':'s1','vehicle':'v1','kind':'preventive','date':'2026-03-01','km':40000}";

  private static PreventiveRules.Result evaluate(String services, String vehicle) throws Exception {
    return PreventiveRules.evaluate(new JSONObject("{'services':" + services + "}"), new JSONObject(vehicle), TODAY);
  }

  @Test public void dueByDateByKmOrOnlyByProjection() throws Exception {
    PreventiveRules.Result byDate = evaluate("[{'id':'s1','vehicle':'v1','kind':'preventive','date':'2025-06-10'}]", "{'id':'v1'}");
    assertTrue(byDate.attention);
    assertFalse(byDate.estimated);
    assertEquals("v1-s1", byDate.key);

    PreventiveRules.Result byKm = evaluate("[" + SERVICE + "]", "{'id':'v1','visit':{'date':'2026-05-20','km':49600}}");
    assertTrue(byKm.attention);
    assertFalse(byKm.estimated);

    // 6,000 km in 61 days leaves 4,000 km, reached on 2026-06-11, within 14 days of today.
    PreventiveRules.Result projected = evaluate("[" + SERVICE + "]", "{'id':'v1','visit':{'date':'2026-05-01','km':46000}}");
    assertTrue(projected.attention);
    assertTrue(projected.estimated);
  }

  @Test public void noProjectionWhenTheOdometerDrops() throws Exception {
    assertFalse(evaluate("[" + SERVICE + "]", "{'id':'v1','visit':{'date':'2026-05-01','km':46000},'orders':[{'date':'2026-04-01','km':47000}]}").attention);
  }

  @Test public void aLaterExternalReportIsTheAnchorAndNoAnchorGivesNoResult() throws Exception {
    PreventiveRules.Result external = evaluate("[" + SERVICE + "]",
        "{'id':'v1','preventiveReports':[{'id':'r1','reportedAt':'2026-04-01T10:00','externalDate':'2025-06-01','externalKm':30000}]}");
    assertEquals("v1-external-r1", external.key);
    assertTrue(external.attention);
    // A null externalDate falls back to reportedDate for readings, so km still counts.
    assertTrue(evaluate("[]", "{'id':'v1','visit':{'date':'2026-05-20','km':49600},"
        + "'preventiveReports':[{'id':'r1','reportedAt':'2026-04-01T10:00','reportedDate':'2026-04-01','externalDate':null,'externalKm':40000}]}").attention);
    assertNull(evaluate("[]", "{'id':'v1'}"));
  }
}
