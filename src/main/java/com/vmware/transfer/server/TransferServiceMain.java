/*
 * Builds the Spring context, then wires its beans into an embedded Jetty server under the context
 * path /ts and starts it. The context is refreshed before any servlet is added because the CORS
 * filter, the health generator and the port all come from its beans. It is also published as the
 * root web application context, so code that holds only the servlet context can find it. A
 * lifecycle listener ties closing the context to stopping the server, so callers only ever stop
 * the server.
 */
package com.vmware.transfer.server;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.transfer.cm.healthstatus.TsHealthStatusGenerator;
import com.vmware.transfer.servlet.HttpTransferServlet;
import com.vmware.vapi.bindings.server.ApiServlet;
import com.vmware.vcde.configuration.ConfigurationService;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the transfer service: the Spring context, then an embedded Jetty serving the context
 * path /ts with the data servlet, the remote call endpoint and the health status.
 */
public class TransferServiceMain {

   private static final String DEFAULT_PROFILE = "cls-enterprise";

   public static void main(final String[] args) throws Exception {
      // join blocks the main thread until the server stops; start has already returned a running
      // server.
      start().join();
   }

   /**
    * Starts the service on the port of the setting transfersvc.http.port; stopping the returned
    * server closes the Spring context.
    */
   public static Server start() throws Exception {
      final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
      handler.setContextPath("/ts");

      final AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
      // Only a default profile: a profile activated explicitly, for example through
      // spring.profiles.active, replaces cls-enterprise.
      context.getEnvironment().setDefaultProfiles(DEFAULT_PROFILE);
      context.register(TransferServiceConfig.class);
      // Set before refresh so that beans built during refresh can see the Jetty servlet context.
      context.setServletContext(handler.getServletContext());
      context.refresh();
      handler.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);

      final FilterHolder corsFilter = new FilterHolder(context.getBean("tsCorsFilter", Filter.class));
      // The filter needs async support as well, because a request can go async only if every
      // filter in its chain allows it.
      corsFilter.setAsyncSupported(true);
      // The filter covers only the data path, and only original requests, not forwards or async
      // dispatches.
      handler.addFilter(corsFilter, "/data/*", EnumSet.of(DispatcherType.REQUEST));
      final ServletHolder dataServlet = new ServletHolder(new HttpTransferServlet());
      dataServlet.setAsyncSupported(true);
      handler.addServlet(dataServlet, "/data/*");
      handler.addServlet(new ServletHolder(new ApiServlet(context)), "/api/*");
      handler.addServlet(new ServletHolder(
            new HealthStatusServlet(context.getBean(TsHealthStatusGenerator.class))), "/health");

      // 8080 is passed as the fallback for when the setting is absent.
      final int port = context.getBean("configurationService", ConfigurationService.class)
            .getInt("transfersvc.http.port", 8080);
      final Server server = new Server(port);
      server.setHandler(handler);
      server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
         @Override
         public void lifeCycleStopped(final LifeCycle event) {
            context.close();
         }
      });
      server.start();
      return server;
   }
}
