// Stand-in for the remote call runtime's string data value.
package com.vmware.vapi.data;

import lombok.Data;

@Data
public class StringValue implements DataValue {
   private final String value;

   @Override
   public StringValue copy() {
      return new StringValue(value);
   }

   /** @return the string itself */
   @Override
   public String toString() {
      return value;
   }
}
