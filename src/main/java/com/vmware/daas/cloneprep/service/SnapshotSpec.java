/*
 * Input for createSnapshot: the clone's UUID, an rpMoid and the VC connection.
 */
package com.vmware.daas.cloneprep.service;

public class SnapshotSpec {
   public boolean activate;
   public String cloneUuid;
   public String rpMoid;
   public VcConfig.VcConnectionSpec vcSpec;
}
