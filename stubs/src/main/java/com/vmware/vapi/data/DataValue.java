// Stand-in for the remote call runtime's dynamic data value.
package com.vmware.vapi.data;

/**
 * The public interface also declares getType and accept, which this stub lacks.
 */
public interface DataValue {

   /** @return a deep copy */
   DataValue copy();
}
