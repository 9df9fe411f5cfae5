// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.logcollector.exception;

public class LogCollectorException extends Exception {

}
