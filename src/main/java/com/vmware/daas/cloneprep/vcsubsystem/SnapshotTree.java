/*
 * Converts vSphere VirtualMachineSnapshotTree lists into SnapshotTree nodes by recursing through
 * the child lists. Each node copies the name, description, snapshot moId, creation time and id,
 * and maps the power state. The find methods search depth-first from a node and return the first
 * match by id, creation time or moId. transform turns a node into a VcSnapshot for outside use.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.External;
import com.vmware.daas.cloneprep.service.vcobject.VcObject;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.vim25hic.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to return the snapshot data
 */
public class SnapshotTree implements External<VcSnapshot> {

   private final String name;
   private final String description;
   private final String moId;
   private final Date  utcCreateTime;
   private final VirtualMachine.PowerState  state;
   private final String snapshotId;
   private final List<SnapshotTree> children;

   /**
    * Null or empty input returns a new empty list, so leaf nodes get empty children lists rather
    * than null. A power state other than the three mapped ones throws CPInternalErrorException,
    * which aborts the whole conversion.
    */
   public static List<SnapshotTree> getSnapshots(List<VirtualMachineSnapshotTree> snapshots)
   {
      if (snapshots == null || snapshots.isEmpty())
      {
         return new ArrayList<>();
      }

      List<SnapshotTree> result = new ArrayList<>();
      for(VirtualMachineSnapshotTree treeNode : snapshots)
      {

         VirtualMachine.PowerState powerState = null;
         switch(treeNode.getState())
         {
            case POWERED_OFF:
               powerState = VirtualMachine.PowerState.PowerOff;
               break;
            case POWERED_ON:
               powerState = VirtualMachine.PowerState.PowerOn;
               break;
            case SUSPENDED:
               powerState = VirtualMachine.PowerState.Suspended;
               break;
            default:
               throw new CPInternalErrorException("Handle power state " + treeNode.getState());

         }
         List<SnapshotTree> children = getSnapshots(treeNode.getChildSnapshotList());
         // The creation time is converted through GregorianCalendar to a millisecond Date, and the
         // id is stored as its string form, which findSnapshotById compares against.
         SnapshotTree item = new SnapshotTree(treeNode.getName(),
                                              treeNode.getDescription(),
                                              treeNode.getSnapshot().getValue(),
                                              treeNode.getCreateTime().toGregorianCalendar().getTime(),
                                              powerState,
                                              treeNode.getId().toString(),
                                              children);

         result.add(item);
      }

      return result;
   }

   protected SnapshotTree(String name,
                          String description,
                          String moId,
                          Date createTime,
                          VirtualMachine.PowerState powerState,
                          String snapshotId,
                          List<SnapshotTree> children)
   {
      this.name           = name;
      this.description    = description;
      this.moId           = moId;
      this.state          = powerState;
      this.snapshotId     = snapshotId;
      this.children       = children;
      this.utcCreateTime  = createTime;
   }

   /**
    * Milliseconds since the epoch, as used by findSnapshotByCreateTime and transform.
    */
   public long getCreateTime()
   {
      return  utcCreateTime.getTime();
   }

   public String getMoid()
   {
      return this.moId;
   }

   public String getName()
   {
      return this.name;
   }

   public String getDescription()
   {
      return description;
   }

   public String getSnapshotId()
   {
      return snapshotId;
   }

   public List<SnapshotTree> getChildren()
   {
      return children;
   }

   /**
    * Pre-order search: this node is checked first, then each child subtree in list order, and the
    * first hit is returned; null means no match. StringUtils.equals treats two nulls as equal.
    */
   public SnapshotTree findSnapshotById(String snapshotId)
   {
      // Base Case
      if (StringUtils.equals(snapshotId, this.snapshotId))
      {
         return this;
      }

      if (children == null || children.isEmpty())
      {
         return null;
      }

      for(SnapshotTree child : children)
      {
         SnapshotTree sst = child.findSnapshotById(snapshotId);
         if (sst != null)
         {
            return sst;
         }
      }


      return null;
   }

   /**
    * Matches only on exactly equal milliseconds. Example: 1500 matches a node whose Date is 1500
    * ms, but not one at 1501.
    */
   public SnapshotTree findSnapshotByCreateTime(long createTime)
   {
      // Base Case
      if (new Date(createTime).equals(utcCreateTime))
      {
         return this;
      }

      if (children == null || children.isEmpty())
      {
         return null;
      }

      for(SnapshotTree child : children)
      {
         SnapshotTree sst = child.findSnapshotByCreateTime(createTime);
         if (sst != null)
         {
            return sst;
         }
      }


      return null;
   }

   public SnapshotTree findSnapshotByMoId(String moid)
   {
      // Base Case
      if (StringUtils.equals(moId, moid))
      {
         return this;
      }

      if (children == null || children.isEmpty())
      {
         return null;
      }

      for(SnapshotTree child : children)
      {
         SnapshotTree sst = child.findSnapshotByMoId(moid);
         if (sst != null)
         {
            return sst;
         }
      }


      return null;
   }

   /**
    * The shared VcObject fields are filled first, then the snapshot fields id, description and
    * createTime.
    */
   @Override
   public VcSnapshot transform()
   {
      VcSnapshot ret;
      ret = new VcSnapshot();
      transform(ret);
      ret.id              = this.getSnapshotId();
      ret.description     = this.getDescription();
      ret.createTime      = getCreateTime();
      return ret;
   }

   @Override
   public void transform(VcObject vcObj)
   {
      // The parent fields are cleared because a node does not record its parent.
      vcObj.parentType = null;
      vcObj.parentMoid = null;
      vcObj.moid       = getMoid();
      vcObj.name       = getName();
   }
}
