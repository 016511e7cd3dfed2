// Stand-in for the diagnostics stress service base class; it offers no operation that the project
// calls.
package com.vmware.vsphere.vcde.diagnostics.impl;

public class StressServiceImpl {
}
