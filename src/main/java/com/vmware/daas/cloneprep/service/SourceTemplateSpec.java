/*
 * Identifies the master VM and the snapshot to clone from, along with its customization spec name
 * and type.
 */
package com.vmware.daas.cloneprep.service;

public class SourceTemplateSpec {
   public String customizationSpecName;
   public String customizationType;
   public long snapshotCreateTime;
   public String snapshotId;
   public String versionId;
   public String vmInstanceUuid;
   public String vmMoId;
   public String vmUUID;
}
