// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The text form of a stored 16-byte object GUID.
 */
public class ObjectGuidTransform extends AbstractReadOnlySingleAttrTransform<String, byte[]> {
   public ObjectGuidTransform(AttrDefn<byte[]> storedAttr) {
      super(storedAttr);
   }

   public static byte[] toBytes(UUID id) {
      return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
   }

   public static String toGuidString(byte[] guid) {
      if (guid == null || guid.length != 16) {
         return null;
      }
      ByteBuffer b = ByteBuffer.wrap(guid);
      return new UUID(b.getLong(), b.getLong()).toString();
   }

   @Override
   protected String get(byte[] storedValue) {
      return toGuidString(storedValue);
   }
}
