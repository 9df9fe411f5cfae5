/*
 * Types the id of a URL redirection, holding only an internal id under the fixed type
 * URLRedirection. A shared, stateless transformer maps stored object id strings to these ids and
 * back. The nested set transform applies it to each element of a set-valued string attribute.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;

import java.util.Set;

public class URLRedirectionIdX extends LocalEntityIdX implements URLRedirectionId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "URLRedirection";
   }

   /**
    * No internal id is passed; construction is left to the superclass's no-argument constructor.
    */
   public URLRedirectionIdX() {
   }

   public URLRedirectionIdX(String internalId) {
      super(internalId);
   }

   public URLRedirectionIdX(URLRedirectionId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and URLRedirectionId values. A null input gives null in both
    * directions.
    */
   private static class URLRedirectionIdTransformer implements EntityIdTransformer<URLRedirectionId> {
      @Override
      public URLRedirectionIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new URLRedirectionIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(URLRedirectionId entityId) {
         if (entityId == null) {
            return null;
         }
         // Other implementations are wrapped by the copy constructor to read their internal id;
         // instances of this class are used as they are.
         URLRedirectionIdX idX = entityId instanceof URLRedirectionIdX ? (URLRedirectionIdX) entityId : new URLRedirectionIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * Stateless, so one instance serves every set transform.
    */
   public static final EntityIdTransformer<URLRedirectionId> TRANSFORMER = new URLRedirectionIdTransformer();

   public static class URLRedirectionIdSetTransform extends ObjectIdSetToEntityIdSetTransform<URLRedirectionId> {
      public URLRedirectionIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
