// Stand-in for the product's usage data (CEIP) service (no registry serves it): CEIP is a host; written from its callers.
package com.vmware.vdi.ceip;

/** Records of a usage report. */
public interface IRecordList {
}
