// Stand-in for the diagnostics units of a recorded value.
package com.vmware.vsphere.vcde.diagnostics;

public enum Unit {
   COUNT,
   COUNTER,
   MILLISECONDS
}
