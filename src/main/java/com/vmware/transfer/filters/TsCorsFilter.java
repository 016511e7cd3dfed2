package com.vmware.transfer.filters;

import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.IPResolverUtil;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * CORS(Cross-Origin Resource Sharing) filter.
 *
 * CORS is a standard mechanism built into web browsers, which allows web pages publish by certain domains
 * to access content from other domains. This filter enables CORS support on Transfer Service. A client
 * from another domain are allowed to access Transfer Service if it matches these conditions:
 *
 *    1) the client is using a valid HTTP method. Simple method(GET and PUT), or OPTIONS.
 *    2) the client's domain is a valid VC address.
 *
 * TODO: the filter only use host part of URI as domain to compare, so it may allow another protocol/port
 * to access transfer service. in another word, an unauthorized vc address with different port can still
 * pass the domain check.
 */
@Component("tsCorsFilter")
public class TsCorsFilter implements Filter {
   private static final Logger logger = LoggerFactory.getLogger(TsCorsFilter.class);

   protected static final String CORS_REQUEST_HEADER_ORIGIN = "Origin";
   protected static final String CORS_REQUEST_HEADER_ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
   protected static final String CORS_REQUEST_HEADER_ACCESS_CONTROL_REQUEST_HEADERS = "Access-Control-Request-Headers";

   protected static final String CORS_RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
   protected static final String CORS_RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
   protected static final String CORS_RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";

   protected static final String CORS_PREFLIGHT_REQUEST_METHOD_OPTIONS = "OPTIONS";

   private static final String CONFIG_TS_CORS_FILTER_VC_LOOKUP_INTERVAL_IN_SECONDS = "ts.corsFilter.vcLookup.intervalInS";

   private static final String CONFIG_TS_CORS_FILTER_ALLOW_ANY = "ts.corsFilter.allowAny";

   private final static int DEFAULT_VC_SERVICE_LOOKUP_INTERVAL_S = 60;

   private LookupManager lookupManager;

   private ConfigurationService configurationService;

   /**
    * Interval between VC service lookups, in seconds.
    */
   private long vcServiceLookupIntervalInS;

   /**
    * Zero makes the first getAllowedHosts call do a lookup; volatile lets the unsynchronized fast
    * path see refreshes.
    */
   private volatile long lastVcServiceLookupNanotime = 0;

   private Set<String> allowedMethods;

   private Set<String> allowedMethodsWithPreflightSupport;

   private Set<String> allowedSchemes;

   /**
    * Stores host names and IPs of the registered VCs, host names in lower case. Replaced whole on
    * each refresh, so readers never see it half filled.
    */
   private volatile Set<String> allowedHosts;

   @Autowired
   public TsCorsFilter(LookupManager lookupManager, @Qualifier("configurationService") ConfigurationService configurationService) {
      this.lookupManager = lookupManager;
      this.configurationService = configurationService;
      
      allowedMethodsWithPreflightSupport = new HashSet<>();
      
      allowedMethods = new HashSet<>();
      allowedMethods.add("GET");
      allowedMethods.add("PUT");
      
      // The preflight set is copied from allowedMethods, so a method added to allowedMethods after
      // this line won't reach it.
      allowedMethodsWithPreflightSupport.addAll(allowedMethods);
      allowedMethodsWithPreflightSupport.add(CORS_PREFLIGHT_REQUEST_METHOD_OPTIONS);

      allowedSchemes = new HashSet<>();
      allowedSchemes.add("http");
      allowedSchemes.add("https");

      allowedHosts = new HashSet<>();
      
      // Read once at construction, so a later change to the interval setting needs a new filter
      // instance.
      vcServiceLookupIntervalInS = this.configurationService.getInt(CONFIG_TS_CORS_FILTER_VC_LOOKUP_INTERVAL_IN_SECONDS, DEFAULT_VC_SERVICE_LOOKUP_INTERVAL_S);
   }

   /*
    * (non-Javadoc)
    *
    * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
    * javax.servlet.ServletResponse, javax.servlet.FilterChain)
    */
   @Override
   public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain) throws IOException, ServletException {
      if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
         HttpServletRequest httpRequest = (HttpServletRequest) request;
         HttpServletResponse httpResponse = (HttpServletResponse) response;

         String origin = httpRequest.getHeader(CORS_REQUEST_HEADER_ORIGIN);
         String method = httpRequest.getMethod();
         
         // Allow-Origin echoes the request's own Origin value rather than a wildcard, and is set
         // only when both origin and method pass.
         if (isOriginAllowed(origin) && isMethodAllowed(method, true)) {
            httpResponse.setHeader(CORS_RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, origin);

            // Only an OPTIONS request is treated as a preflight; it gets the extra method and
            // header answers.
            if (CORS_PREFLIGHT_REQUEST_METHOD_OPTIONS.equals(method)) {
               // Check the requested HTTP method.
               String requestMethod = httpRequest.getHeader(CORS_REQUEST_HEADER_ACCESS_CONTROL_REQUEST_METHOD);

               // An OPTIONS value here is rejected (preflight excluded), so a preflight can only
               // approve GET or PUT.
               if (isMethodAllowed(requestMethod, false)) {
                  // Echo the requested HTTP method.
                  httpResponse.setHeader(CORS_RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_METHODS, requestMethod);
               }

               // Check the requested headers - typical pattern is browser asks if custom HTTP headers allowed.
               String requestHeaders = httpRequest.getHeader(CORS_REQUEST_HEADER_ACCESS_CONTROL_REQUEST_HEADERS);

               // If the requested headers are allowed, echo them. Alternatively we can allow access for especially
               // needed headers.
               if (!StringUtils.isEmpty(requestHeaders)) {
                  logger.debug("Allowing CORS request headers: {}", requestHeaders);
                  // Any non-empty requested header list is echoed back whole, with no per-header
                  // check.
                  httpResponse.setHeader(CORS_RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_HEADERS, requestHeaders);
               }
            }
         }

         // The chain always continues; a refused CORS request is not blocked here, it just gets no
         // CORS headers back.
         chain.doFilter(httpRequest, httpResponse);
      } else {
         // There is no way to determine whether a request is possibly Preflight,
         // possibly Simple without an actual request Origin header -- HTTP just
         // doesn't provide enough information.
         String message = "CORS doesn't support non-HTTP request or response.";
         // Non-HTTP requests are rejected outright rather than passed on.
         throw new ServletException(message);
      }
   }

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
   }

   @Override
   public void destroy() {
   }

   /**
    * Check if the given method is allowed.
    * 
    * @param method the given HTTP method name.
    * @param includePreflight whether include preflight method.
    * @return true if the given method of allowed or include preflight
    */
   private boolean isMethodAllowed(String method, boolean includePreflight) {
      // Null or empty methods are never allowed.
      if (StringUtils.isEmpty(method)) {
         return false;
      }
      
      boolean isAllowed = false;
      if (includePreflight) {
         isAllowed = allowedMethodsWithPreflightSupport.contains(method);
      } else {
         isAllowed = allowedMethods.contains(method);
      }
      
      if (!isAllowed) {
         logger.debug("Method {} is not allowed, include preflight: {}!", method, includePreflight);
      }
      
      return isAllowed;
   }

   /**
    * Check if the given origin is allowed. If configuration property ts.corsFilter.allowAny is set to true, the given
    * origin is allowed. Otherwise, only the origin from the specified VCs are allowed.
    * 
    * @param origin the given origin
    * @return true if the given origin is allowed
    */
   private boolean isOriginAllowed(String origin) {
      // A missing Origin makes this false, so non-CORS requests pass through without CORS headers.
      if (!hasValidOrigin(origin)) {
         // If origin is null, it could be either a null origin or a non-cros request
         if (origin != null) {
            logger.debug("Invalid origin header: {}", origin);
         }
         return false;
      }
      // Read on every request, so allowAny can be toggled at runtime; it skips the scheme and host
      // checks entirely.
      if (configurationService.getBoolean(CONFIG_TS_CORS_FILTER_ALLOW_ANY, false)) {
         logger.debug("ts.corsFilter.allowAny is set to be true, allow any origins");
         return true;
      }

      if (!isOriginHostAllowed(origin)) {
         logger.debug("Origin {} is not allowed!", origin);
         return false;
      }

      return true;
   }

   /**
    * Check if the given origin is valid: not empty, without '%', parsable as URI and with a scheme.
    *
    * @param origin the given origin
    * @return true if the given origin is valid
    */
   private boolean hasValidOrigin(String origin) {
      if (StringUtils.isEmpty(origin)) {
         return false;
      }

      // Any '%' rejects the origin, so percent-encoded hosts never reach URI parsing or DNS
      // resolution.
      if (origin.contains("%")) {
         return false;
      }

      URI originURI;
      try {
         originURI = new URI(origin);
      } catch (URISyntaxException e) {
         return false;
      }

      // A relative value such as "host.example" parses but has no scheme, so it is rejected.
      if (originURI.getScheme() != null) {
         // URI parsed w/o errors and scheme is specified. We can be relatively certain that it is valid.
         return true;
      }

      return false;
   }

   /**
    * Verify if origin's scheme is allowed and its host is among the allowed hosts.
    * TODO: rewrite with proper URI check.
    *
    * @param origin The origin is FQ URI string: http://host.example/path:123
    * @return true if it is, false otherwise
    */
   boolean isOriginHostAllowed(String origin) {
      // Callers must validate the origin first; URI.create throws IllegalArgumentException on
      // unparsable input.
      URI originUri = URI.create(origin);

      if (!allowedSchemes.contains(originUri.getScheme())) {
         logger.debug("Origin scheme: {} is not allowed", originUri.getScheme());
         return false;
      }

      // The host name is compared as given, never by the address it resolves to: any name can be
      // made to resolve to a VC's address.
      String originHost = StringUtils.lowerCase(originUri.getHost(), Locale.ROOT);

      Set<String> allowedHosts = getAllowedHosts();

      if (!allowedHosts.contains(originHost)) {
         logger.debug("Origin: {} is not allowed", origin);
         return false;
      }

      return true;
   }

   /**
    * Checks if we need to updated list of allowed hosts and does it (by querying all registered VCs) if so.
    *
    * We want this to be thread-safe, but don't expect it to be actually called a lot, so we simply
    * synchronize the refresh on this filter.
    *
    * @return new set of alloweds hosts
    */
   private Set<String> getAllowedHosts() {
      long lastLookupNanotime = lastVcServiceLookupNanotime;
      // Compared as a nanoTime difference so wraparound doesn't matter; with the default 60 s the
      // set is refreshed at most once a minute.
      if (System.nanoTime() - lastLookupNanotime < TimeUnit.SECONDS.toNanos(vcServiceLookupIntervalInS)) {
         return allowedHosts;
      }

      // Readers on the fast path keep the set they got; a refresh puts a new one in its place.
      synchronized (this) {
         // Another thread may have refreshed the hosts while this one was waiting
         if (lastVcServiceLookupNanotime > lastLookupNanotime) {
            return allowedHosts;
         }

         Set<String> vcHosts = new HashSet<>();
         for (ServiceRegistration.Info info : lookupAllVcServices()) {
            ServiceRegistration.Endpoint[] endpoints = info.getServiceEndpoints();

            // XXX: assuming that first URI is a VC's IP
            URI uri = endpoints[0].getUrl();

            String vcHost = uri.getHost();
            InetAddress vcAddress = IPResolverUtil.getInetAddress(vcHost);
            if (vcAddress != null) {
               vcHosts.add(vcAddress.getHostAddress());
               vcHosts.add(StringUtils.lowerCase(vcAddress.getHostName(), Locale.ROOT));
            } else {
               logger.warn("VC host ({}) cannot be resolved!", vcHost);
               // An unresolvable VC host is still allowed by its literal name.
               vcHosts.add(StringUtils.lowerCase(vcHost, Locale.ROOT));
            }
         }

         allowedHosts = vcHosts;

         // Stamped only after a successful refill; if the lookup throws, the next request retries.
         lastVcServiceLookupNanotime = System.nanoTime();
      }

      logger.debug("Allowed hosts: {}", allowedHosts);

      return allowedHosts;
   }

   private ServiceRegistration.Info[] lookupAllVcServices() {
      try {
         ServiceRegistration.Info[] services = lookupManager.getVpxdServices(false, false);
         return services;
      } catch (Exception e) {
         // Lookup failures are wrapped unchecked and surface through doFilter to the request.
         throw new RuntimeException("Unable to lookup all available VC services", e);
      }
   }
}
