// Stand-in for the remote call runtime's structure data value: named fields holding data values.
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class StructValue implements DataValue {
   private final String name;
   private final Map<String, DataValue> fields = new LinkedHashMap<>();

   public void setField(final String field, final DataValue value) {
      fields.put(field, value);
   }

   /**
    * Private here, while the public class lets callers read getField directly.
    */
   private DataValue getField(final String field) {
      final DataValue value = fields.get(field);
      if (value == null) {
         throw new IllegalArgumentException("No field " + field + " in structure " + name);
      }
      return value;
   }

   public String getString(final String field) {
      return ((StringValue) getField(field)).getValue();
   }

   @Override
   public StructValue copy() {
      final StructValue copy = new StructValue(name);
      fields.forEach((field, value) -> copy.setField(field, value.copy()));
      return copy;
   }
}
