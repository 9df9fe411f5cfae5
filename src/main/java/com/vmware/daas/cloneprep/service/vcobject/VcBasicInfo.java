/*
 * A VcObject subtype that adds no fields; VcComputeResource lists its hosts this way.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcBasicInfo extends VcObject {
}
