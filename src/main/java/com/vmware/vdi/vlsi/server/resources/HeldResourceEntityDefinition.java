/*
 * Declares the static data-access definitions for held users or groups and for held resources,
 * which are stored in the local LDAP store. Each entity definition pairs a store configuration
 * with one change-tracking set attribute. For users or groups this is the member SIDs, and for
 * resources it is the member DNs. The class only holds constants and cannot be instantiated.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;

/**
 * Entity definition class
 */
public class HeldResourceEntityDefinition {
   private static final String ENTITY_DEF_CLASS = "Entity definition class";

   public static final String HELD_USERS_AND_GROUPS_CN = "HeldUsersAndGroups";
   public static final String HELD_RESOURCES_CN = "HeldResources";

   /**
    * Throws even when reached by reflection, so no instance can exist.
    */
   private HeldResourceEntityDefinition(){
      throw new IllegalStateException(ENTITY_DEF_CLASS);
   }

   // Special attributes aliases
   public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS = new AttrDefn<>("$members",
               new LDAPAttrDefn("member", LDAPAttrTransform.SID_CHANGE_TRACKING_SET, new HashChangeTrackingSet()));


   /**
    * Maps the alias $machineDns to the LDAP pae-MemberDN attribute, read as a DN change-tracking
    * set with an empty HashChangeTrackingSet as its default.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> MACHINE_DNS = new AttrDefn<>("$machineDns",
               "pae-MemberDN", LDAPAttrTransform.DN_CHANGE_TRACKING_SET, new HashChangeTrackingSet());


   /**
    *  HELD users or groups
   */
   public static final DALEntityDefinition HELD_USERS_OR_GROUPS = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.HELD_USERS_OR_GROUPS_CONFIG, MEMBER_SIDS);


  /**
   *  HELD EntityDefinition for held resources specified in MemberDN
   */
   public static final DALEntityDefinition HELD_RESOURCES = new DALEntityDefinition(
      LocalLDAPObjectStoreFactories.HELD_RESOURCE_CONFIG, MACHINE_DNS);

}
