// Stand-in for the event library's forwarder (no registry serves it): type codes of stored event arguments.
package com.vmware.vdi.events.server.forwarders.database;

public enum DataTypeRefs {
   INT, STRING, TIMESTAMP, BOOLEAN, BINARY_BLOB, STRING_BLOB;
}
