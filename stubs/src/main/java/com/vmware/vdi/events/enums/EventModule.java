// Stand-in for the event library's module names (no registry serves it): written from its callers.
package com.vmware.vdi.events.enums;

public enum EventModule {
   Vlsi;
}
