/*
 * One session object carries the whole exchange, so each status shows how the server treats it at
 * that point: 401 before any valid login, 200 with both settings sections after one, and 401 again
 * after logout.
 */
package com.vmware.vdi.vlsi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Starts the server as its main does and drives the REST front: login, a manager's call, logout.
 */
public class VlsiServerMainTest {
   @Test
   public void servesRestCallsInALoggedInSession() throws Exception {
      VlsiSession session = new VlsiSession();
      // A refused login must not let later calls through: the manager call right after it answers
      // 401.
      assertEquals(401, session.login("VDI", "administrator", "wrong").statusCode());
      assertEquals(401, session.post("/GlobalSettings/get", "{}").statusCode());

      assertEquals(200, session.login("VDI", "administrator", "Admin-Pass1").statusCode());
      HttpResponse<String> response = session.post("/GlobalSettings/get", "{}");
      assertEquals(200, response.statusCode(), response.body());
      // Only the opening of each object is matched, so the test checks that both sections are
      // present without depending on their fields.
      assertTrue(response.body().contains("\"dataRecoveryPasswordData\":{"), response.body());
      assertTrue(response.body().contains("\"generalData\":{"), response.body());

      // The logout answer is not checked; the 401 that follows shows the session has ended.
      session.post("/logout", "{}");
      assertEquals(401, session.post("/GlobalSettings/get", "{}").statusCode());
   }
}
