// Stand-in for the remote call runtime's HTTP front: calls the provider beans as their host would.
// POST <servlet path>/<bean>/<operation> with a JSON array of the operation's arguments that come
// before its AsyncContext; the answer is the JSON result, or an error body.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ApiServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   private static final Logger logger = LoggerFactory.getLogger(ApiServlet.class);

   /**
    * Optional request header naming the operation id of the call; the diagnostics recorded while
    * the call and the transfers it starts run are kept under that id.
    */
   public static final String OPERATION_ID_HEADER = "X-Operation-Id";

   private static final long RESULT_TIMEOUT_SECONDS = 60;

   private final BeanFactory beans;

   private final ObjectMapper mapper = new ObjectMapper()
         .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

   /**
    * @param beans where the bean named in the request path is looked up
    */
   public ApiServlet(final BeanFactory beans) {
      this.beans = beans;
   }

   @Override
   protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
         throws IOException {
      final String path = request.getPathInfo() == null ? "" : request.getPathInfo();
      final String[] parts = path.replaceFirst("^/", "").split("/");

      final JsonNode body;
      try {
         final JsonNode read = mapper.readTree(request.getInputStream());
         body = (read == null || read.isMissingNode()) ? mapper.createArrayNode() : read;
      } catch (IOException e) {
         writeError(response, new InvalidArgument(messages("The request body is not JSON: " + e.getMessage())));
         return;
      }
      if (!body.isArray()) {
         writeError(response, new InvalidArgument(messages("The request body must be a JSON array of arguments.")));
         return;
      }

      final Object bean = (parts.length == 2 && beans.containsBean(parts[0])) ? beans.getBean(parts[0]) : null;
      final Method method = bean == null ? null : findOperation(bean, parts[1], body.size());
      if (method == null) {
         writeError(response, new NotFound(messages("Unknown operation " + path + " with " + body.size() + " arguments")));
         return;
      }

      final Object[] args = new Object[body.size() + 1];
      final Type[] types = method.getGenericParameterTypes();
      try {
         for (int i = 0; i < body.size(); i++) {
            args[i] = mapper.convertValue(body.get(i), mapper.constructType(types[i]));
         }
      } catch (IllegalArgumentException e) {
         writeError(response, new InvalidArgument(messages("Bad argument: " + e.getMessage())));
         return;
      }

      final AsyncContext<Object> context = new AsyncContext<>();
      args[body.size()] = context;
      final String opId = request.getHeader(OPERATION_ID_HEADER);
      Activation.set(UUID.randomUUID().toString(), opId);
      final Object result;
      try {
         if (opId != null) {
            DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALL_PROFILE, opId)
                  .setValue("api_name", parts[0] + "." + parts[1]);
         }
         method.invoke(bean, args);
         result = context.waitForResult(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (InvocationTargetException e) {
         writeError(response, e.getCause());
         return;
      } catch (TimeoutException | InterruptedException | IllegalAccessException | RuntimeException e) {
         writeError(response, e);
         return;
      } finally {
         Activation.clear();
      }

      final byte[] json;
      try {
         json = mapper.writeValueAsBytes(result);
      } catch (IOException e) {
         writeError(response, e);
         return;
      }
      write(response, HttpServletResponse.SC_OK, json);
   }

   /**
    * The public method of that name whose last parameter is the AsyncContext and which takes the
    * given number of arguments before it.
    */
   private static Method findOperation(final Object bean, final String name, final int argCount) {
      for (Method method : bean.getClass().getMethods()) {
         final Class<?>[] params = method.getParameterTypes();
         if (method.getName().equals(name) && params.length == argCount + 1
               && params[argCount] == AsyncContext.class) {
            return method;
         }
      }
      return null;
   }

   private void writeError(final HttpServletResponse response, final Throwable error) throws IOException {
      final Error vapiError;
      if (error instanceof Error) {
         vapiError = (Error) error;
      } else {
         logger.warn("Call failed", error);
         vapiError = new com.vmware.vapi.std.errors.InternalServerError(messages(String.valueOf(error)));
      }
      final int status = vapiError instanceof NotFound ? HttpServletResponse.SC_NOT_FOUND
            : vapiError instanceof InvalidArgument ? HttpServletResponse.SC_BAD_REQUEST
            : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      final Map<String, Object> body = new LinkedHashMap<>();
      body.put("error", vapiError.getClass().getSimpleName());
      body.put("messages", vapiError.getMessages().stream()
            .map(LocalizableMessage::getDefaultMessage).collect(Collectors.toList()));
      write(response, status, mapper.writeValueAsBytes(body));
   }

   private static void write(final HttpServletResponse response, final int status, final byte[] json)
         throws IOException {
      response.setStatus(status);
      response.setContentType("application/json;charset=UTF-8");
      response.setContentLength(json.length);
      response.getOutputStream().write(json);
   }

   private static List<LocalizableMessage> messages(final String text) {
      return Collections.singletonList(
            new LocalizableMessage("remote.call.error", text, Collections.<String>emptyList()));
   }
}
