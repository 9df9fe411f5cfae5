/*
 * Represents a connection server's id as a flat internal id, converts it to and from stored object
 * id strings, and can name the local server. The shared transformer maps single values. The nested
 * set transform applies it to an attribute holding a Set<String> of object ids. getLocalInternalId
 * supplies the internal id for the machine this code runs on, so new
 * ConnectionServerIdX(getLocalInternalId()) names that machine.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;

import java.util.Set;

public class ConnectionServerIdX extends LocalEntityIdX implements ConnectionServerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ConnectionServer";
   }

   public ConnectionServerIdX(String internalId) {
      super(internalId);
   }

   public ConnectionServerIdX(ConnectionServerId id) {
      super(id);
   }

   /**
    * The internal id of the connection server this code runs on: its computer name, which names
    * its entry in the directory.
    */
   public static String getLocalInternalId() {
      return WinAuthUtils.getNetBIOSComputerName();
   }

   /**
    * Converts between stored object id strings and ConnectionServerId values. A null input gives null in both
    * directions.
    */
   private static class ConnectionServerIdTransformer implements EntityIdTransformer<ConnectionServerId> {
      @Override
      public ConnectionServerIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ConnectionServerIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(ConnectionServerId entityId) {
         if (entityId == null) {
            return null;
         }
         // ConnectionServerId objects from other implementations pass through the copy constructor
         // before the internal id is read.
         ConnectionServerIdX idX = entityId instanceof ConnectionServerIdX ? (ConnectionServerIdX) entityId : new ConnectionServerIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<ConnectionServerId> TRANSFORMER = new ConnectionServerIdTransformer();

   /**
    * Binds TRANSFORMER to a Set<String> attribute, so each object id string maps to one
    * ConnectionServerId.
    */
   public static class ConnectionServerIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ConnectionServerId> {
      public ConnectionServerIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
