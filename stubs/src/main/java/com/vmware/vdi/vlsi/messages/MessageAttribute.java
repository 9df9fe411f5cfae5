// Stand-in for the VLSI bindings' message attribute names (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.messages;

public enum MessageAttribute {
   CONCURRENT_OPERATION_NAME,
   ERROR_TEXT,
   NODE_NAME,
   REMOTE_SERVER_ADDRESS,
   TASK_ID
}
