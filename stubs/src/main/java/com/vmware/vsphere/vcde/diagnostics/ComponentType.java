// Stand-in for the diagnostics component kinds: the service's own counters and the per-operation
// profiles of remote calls.
package com.vmware.vsphere.vcde.diagnostics;

public enum ComponentType {
   TS,
   API_CALL_PROFILE
}
