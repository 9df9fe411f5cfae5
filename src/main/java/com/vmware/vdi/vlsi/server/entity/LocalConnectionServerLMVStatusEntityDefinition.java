/*
 * Defines the LMV status entity for a connection server, stored through the SERVER_LMV_PROPERTIES
 * local LDAP store. The name maps to the CN attribute, and the status, pending percentage and last
 * error map to pae- LDAP attributes with INT or STRING transforms.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

/**
 * Definition of LMV status entity for CS.
 */
public class LocalConnectionServerLMVStatusEntityDefinition {
   /**
    * The private constructor means the class only carries static definitions.
    */
   private LocalConnectionServerLMVStatusEntityDefinition() {
   }

   public static final AttrDefn<String>
   LMV_NAME = new AttrDefn("name", new AttrDefn.StoreAttrDefn[]{LDAPAttrDefn.CN_ATTR_DEFN});
   
   /**
    * This attribute passes 0 in the argument position where the percentage and last-error
    * attributes pass null.
    */
   public static final AttrDefn<Integer>
   LMV_STATUS = new AttrDefn("status", "pae-LinkedModeEnabled", LDAPAttrTransform.INT, 0,
         new LDAPAttrDefn.LDAPAttrProperty[0]);

   public static final AttrDefn<Integer>
   LMV_OP_PENDING_PERCENTAGE = new AttrDefn("pendingPercentage", "pae-LinkedModeEnabledPercent",
         LDAPAttrTransform.INT, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   
   public static final AttrDefn<String>
   LMV_LAST_ERROR = new AttrDefn("errorMessageId", "pae-LinkedModeLastError", LDAPAttrTransform.STRING, null,
         new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * Binds the four attribute definitions above to the store factory, so a new LMV attribute has
    * to be added both as a constant and to this array.
    */
   public static final DALEntityDefinition
   CONNECTION_SERVER_LMV_STATUS_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_LMV_PROPERTIES,
         new AttrDefn[]{
         LMV_NAME, 
         LMV_STATUS,
         LMV_OP_PENDING_PERCENTAGE,
         LMV_LAST_ERROR}
   );
}
