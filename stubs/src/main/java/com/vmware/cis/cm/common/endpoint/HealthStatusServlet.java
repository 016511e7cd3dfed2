// Stand-in for the health endpoint: GET answers 200 with the generator's status as JSON,
// {"status":"GREEN","messages":[]}; a generator that fails gives RED.
package com.vmware.cis.cm.common.endpoint;

import com.vmware.vcde.common.services.cm.health.HealthStatusGenerator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

public class HealthStatusServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   /** Health statuses, from best to worst. */
   public enum Status {
      GREEN,
      YELLOW,
      RED
   }

   public static class StatusInfo {

      private final Status status;
      private final List<String> messages;

      public StatusInfo(final Status status, final List<String> messages) {
         this.status = status;
         this.messages = messages;
      }

      public Status getStatus() {
         return status;
      }

      public List<String> getMessages() {
         return messages;
      }
   }

   private final transient HealthStatusGenerator generator;
   private final transient ObjectMapper mapper = new ObjectMapper();

   public HealthStatusServlet(final HealthStatusGenerator generator) {
      this.generator = generator;
   }

   @Override
   protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      StatusInfo status;
      try {
         status = generator.call();
      } catch (Exception e) {
         status = new StatusInfo(Status.RED, Collections.singletonList(String.valueOf(e)));
      }
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/json;charset=UTF-8");
      mapper.writeValue(response.getOutputStream(), status);
   }
}
