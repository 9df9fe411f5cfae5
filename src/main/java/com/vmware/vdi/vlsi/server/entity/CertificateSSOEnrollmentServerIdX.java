/*
 * Represents a certificate SSO enrollment server's id as a flat internal id and maps it to and
 * from stored object id strings. The private transformer does the mapping, and its single instance
 * is published as TRANSFORMER. The nested transform binds that instance to one string-valued
 * attribute, so reading the attribute yields an id and writing it stores getInternalId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

public class CertificateSSOEnrollmentServerIdX extends LocalEntityIdX implements CertificateSSOEnrollmentServerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "CertificateSSOEnrollmentServer";
   }

   public CertificateSSOEnrollmentServerIdX(String internalId) {
      super(internalId);
   }

   public CertificateSSOEnrollmentServerIdX(CertificateSSOEnrollmentServerId id) {
      super(id);
   }

   /**
    * Converts between stored object id strings and CertificateSSOEnrollmentServerId values. A null input gives null in both
    * directions.
    */
   private static class CertificateSSOEnrollmentServerIdTransformer implements EntityIdTransformer<CertificateSSOEnrollmentServerId> {
      @Override
      public CertificateSSOEnrollmentServerIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new CertificateSSOEnrollmentServerIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(CertificateSSOEnrollmentServerId entityId) {
         if (entityId == null) {
            return null;
         }
         // An id from another implementation is copied into this class so getInternalId is
         // available; a CertificateSSOEnrollmentServerIdX is reused directly, without a copy.
         CertificateSSOEnrollmentServerIdX idX = entityId instanceof CertificateSSOEnrollmentServerIdX ? (CertificateSSOEnrollmentServerIdX) entityId : new CertificateSSOEnrollmentServerIdX(entityId);
         return idX.getInternalId();
      }
   }

   /**
    * The transformer has no fields, so one instance serves every transform.
    */
   public static final EntityIdTransformer<CertificateSSOEnrollmentServerId> TRANSFORMER = new CertificateSSOEnrollmentServerIdTransformer();

   /**
    * Pass the AttrDefn of the string attribute that stores the server's object id.
    */
   public static class CertificateSSOEnrollmentServerIdTransform extends ObjectIdToEntityIdTransform<CertificateSSOEnrollmentServerId> {
      public CertificateSSOEnrollmentServerIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
}
