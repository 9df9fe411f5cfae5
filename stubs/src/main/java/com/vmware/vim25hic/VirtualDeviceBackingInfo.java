// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualDeviceBackingInfo implements java.io.Serializable {
}
