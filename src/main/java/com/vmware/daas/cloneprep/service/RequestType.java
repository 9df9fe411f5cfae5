/*
 * The kinds of request a RequestProgress can report, including INTERNAL work.
 */
package com.vmware.daas.cloneprep.service;

public enum RequestType {
   ACTIVATE,
   DELETE,
   FINALIZE,
   INTERNAL,
   POWEROFF,
   POWERON,
   PRIME,
   PROVISION,
   REFRESH,
   RESET,
   RESTART,
   RESYNC,
   SHUTDOWN,
   UNPRIME
}
