// Stand-in for the configuration store's data type names.
package com.vmware.cis.cm.common;

public enum ScmDataTypes {
   INTEGER,
   STRING
}
