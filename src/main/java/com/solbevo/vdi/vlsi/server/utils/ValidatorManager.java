package com.solbevo.vdi.vlsi.server.utils;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Validator;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;

/**
 * Manager class that is responsible for looking up the data store to
 * determine if there are desktops having same name as the input name or not.
 */
public class ValidatorManager {

   private final ViewAPIContext ctx;
   
   public ValidatorManager(ViewAPIContext ctx) {
      this.ctx = ctx;
   }
   
   /**
    * Function : validateName
    * 
    * Purpose of this function is to validate the name provided by the API in the input. 
    * It queries the data store for existing desktop or farm names that are same as the
    * input name in the spec and return true is there is no desktop or name having same
    * name as the input name.
    * 
    * @param spec The Specification that contains the name to be checked.
    * @return Validates the name and returns true is the provided name is unique.
    */
   public Validator.ValidationResponse validateName(Validator.ValidationSpec spec) {
      String type = spec.type;
      
      Validator.ValidationResponse result = new Validator.ValidationResponse();
      // Starts as not unique, so any path that finds a clash or skips the later checks returns
      // false.
      result.isUnique = false;
      
      // If it is a machine type, we need to check if there are machine names with same name.
      if ("MACHINE".equals(type)) {
         // MACHINE names are checked only against desktop names; pool, farm and application names
         // are not consulted.
         result.isUnique = checkExistingNames(spec, DesktopEntityDefinition.DESKTOP_NAME_ENTITY, 
               DesktopEntityDefinition.NAME_PREFIX); 
      } else {
         // First check for farm and desktop names from DesktopTracker.
         // Then check for names from the local DAL store.
         if (checkDesktopAndFarmNames(spec) && 
               checkExistingNames(spec, DesktopEntityDefinition.RDS_NAME_ENTITY, DesktopEntityDefinition.POOL_NAME)) {
            // If it is a DESKTOP or APPLICATION, we need check for duplicate names 
            // for application names in the store
            if ("DESKTOP".equals(type) || "APPLICATION".equals(type)) {
               // Reached only when neither the tracker nor the RDS pool-name store holds the name.
               // The && short-circuits, so the DAL is not queried once the tracker finds a clash.
               // Types other than DESKTOP and APPLICATION are unique at this point.
               result.isUnique = checkExistingNames(spec, ApplicationEntityDefinition.APPLICATION_NAME_ENTITY, 
                     ApplicationEntityDefinition.CN_NAME); 
            } else {
               // In all other cases we may return the request as valid.
               result.isUnique = true;
            }
         }
      }
      return result;
   }
   
   /**
    * Function : checkExistingNames
    * 
    * Purpose of the function is to query the database for a given name
    * in the given database table.
    * 
    * @param spec The specification that is needs to be validated.
    * @param dalEntityDefn A reference to the database table
    * @param attrDefn A reference to the attribute that needs to be checked
    * @return False if names did not avoid duplication, true if there were
    * no duplicates by that name.
    */
   private boolean checkExistingNames(Validator.ValidationSpec spec, DALEntityDefinition dalEntityDefn, 
         AttrDefn<String> attrDefn) {

      DALObjectStore objectStore = dalEntityDefn.getObjectStore(ctx.getDALContext());

      // The match ignores case, so "Pool1" clashes with an existing "pool1".
      AttrFilter filter = AttrFilter.EqualsIgnoreCase(attrDefn, spec.name);
      int count = objectStore.countWithFilter(filter);
      
      // Any match makes the name not unique; only a zero count passes.
      return count <= 0;
   }
   
   /**
    * Checks for application name, Farm name in the DesktopTracker.
    * 
    * @param spec The specification that contains the name to be checked.
    * @return true is there is no duplication for the application name in the
    * desktop tracker.
    */
   private boolean checkDesktopAndFarmNames(Validator.ValidationSpec spec) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      // The name is lowercased before the CN lookup. A null name throws here, before any DAL
      // query.
      String name = spec.name.toLowerCase();

      PoolInformation poolInfo = tracker.getPoolInformationByCn(name);
      
      if (poolInfo != null) {
         // An APPLICATION may share its name with a farm. Any other existing pool with this CN is
         // a clash.
         if ("APPLICATION".equals(spec.type)) {
            if (poolInfo.isFarm()) {
               return true;
            }
         }
         return false;
      }
      return true;
   }
}
