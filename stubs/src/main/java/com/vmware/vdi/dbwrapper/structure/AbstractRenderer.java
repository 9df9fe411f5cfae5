// Stand-in for the product's database access library (no registry serves it): the SQL dialect of one database type.
package com.vmware.vdi.dbwrapper.structure;

import com.vmware.vdi.dbwrapper.DatabaseConfig.DatabaseType;

public class AbstractRenderer {
   private final DatabaseType type;

   public AbstractRenderer(DatabaseType type) {
      this.type = type;
   }

   /**
    * Oracle folds unquoted names to upper case, so names compared in queries must be upper case.
    */
   public boolean isUpperCaseRequiredForQuery() {
      return type == DatabaseType.ORACLE;
   }
}
