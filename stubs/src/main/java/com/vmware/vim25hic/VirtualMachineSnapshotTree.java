// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Holds only these seven fields; the vSphere API type also carries others, such as vm and
 * quiesced, which this stub lacks.
 */
public class VirtualMachineSnapshotTree {

   protected ManagedObjectReference snapshot;
   protected Integer id;
   protected String name;
   protected String description;
   protected XMLGregorianCalendar createTime;
   protected VirtualMachinePowerState state;
   protected List<VirtualMachineSnapshotTree> childSnapshotList;

   public ManagedObjectReference getSnapshot() {
      return snapshot;
   }

   public void setSnapshot(ManagedObjectReference value) {
      this.snapshot = value;
   }

   public Integer getId() {
      return id;
   }

   public void setId(Integer value) {
      this.id = value;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String value) {
      this.description = value;
   }

   public XMLGregorianCalendar getCreateTime() {
      return createTime;
   }

   public void setCreateTime(XMLGregorianCalendar value) {
      this.createTime = value;
   }

   public VirtualMachinePowerState getState() {
      return state;
   }

   public void setState(VirtualMachinePowerState value) {
      this.state = value;
   }

   public List<VirtualMachineSnapshotTree> getChildSnapshotList() {
      if (childSnapshotList == null) {
         childSnapshotList = new ArrayList<>();
      }
      return childSnapshotList;
   }
}
