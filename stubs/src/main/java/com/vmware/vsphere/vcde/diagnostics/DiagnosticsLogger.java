// Stand-in for a diagnostics logger: records named counters, sampled values and rate samples in
// memory. A component logger also records each value under the operation id that the current
// thread's Activation names, so that an operation's own counters can be read back.
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.activation.Activation;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class DiagnosticsLogger {

   /** A recorded value; rate samples keep their count and total, and the value is their mean. */
   private static final class Metric {
      long value;
      long samples;
      long total;
   }

   private final String operationId;
   private final Map<String, Metric> metrics = new HashMap<>();
   private final Map<String, String> values = new HashMap<>();

   DiagnosticsLogger(final String operationId) {
      this.operationId = operationId;
   }

   public void increment(final String name, final Unit unit) {
      increment(name, unit, 1);
   }

   public void increment(final String name, final Unit unit, final long delta) {
      update(name, metric -> metric.value += delta);
   }

   public void sample(final String name, final Unit unit, final long value) {
      update(name, metric -> metric.value = value);
   }

   public void addRateSample(final String name, final Unit unit, final long value) {
      update(name, metric -> {
         metric.samples++;
         metric.total += value;
         metric.value = metric.total / metric.samples;
      });
   }

   /** Records a text value, such as the name of the profiled call. */
   public synchronized void setValue(final String name, final String value) {
      values.put(name, value);
   }

   /**
    * @return a copy of every recorded value by name
    */
   public synchronized Map<String, String> getMetrics() {
      final Map<String, String> result = new TreeMap<>(values);
      for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
         result.put(entry.getKey(), Long.toString(entry.getValue().value));
      }
      return result;
   }

   synchronized void clear() {
      metrics.clear();
      values.clear();
   }

   /**
    * Applies the change to the named metric of this logger and, for a component logger, to that
    * of the current operation's logger.
    */
   private void update(final String name, final Consumer<Metric> change) {
      synchronized (this) {
         change.accept(metrics.computeIfAbsent(name, n -> new Metric()));
      }
      final DiagnosticsLogger operation = operationLogger();
      if (operation != null) {
         operation.update(name, change);
      }
   }

   private DiagnosticsLogger operationLogger() {
      final String current = Activation.getOperationId();
      if (operationId != null || current == null) {
         return null;
      }
      return DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALL_PROFILE, current);
   }
}
