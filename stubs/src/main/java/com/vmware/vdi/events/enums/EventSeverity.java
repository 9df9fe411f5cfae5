// Stand-in for the event library's severities (no registry serves it): written from its callers.
package com.vmware.vdi.events.enums;

public enum EventSeverity {
   INFO, WARNING, ERROR;
}
