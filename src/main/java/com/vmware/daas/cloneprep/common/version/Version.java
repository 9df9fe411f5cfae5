/*
 * Parses a dot-separated version string into integer parts and compares two versions part by part.
 */
package com.vmware.daas.cloneprep.common.version;

import com.vmware.daas.cloneprep.common.CPException;

import java.util.ArrayList;
import java.util.List;

public class Version {
   public final String versionStr;
   public final List<Integer> versionParts;
   
   public Version(final String versionStr) throws CPException {
      this.versionStr = versionStr;
      
      // A non-numeric or empty part, as in "1..2" or "", makes the constructor throw CPException;
      // split drops trailing empty strings, so "1.2." parses as [1, 2].
      final String[] vArray = versionStr.split("\\.");
      versionParts = new ArrayList<>();
      for(final String part : vArray) {
         try {
            versionParts.add(Integer.parseInt(part));
         } catch (NumberFormatException e) {
            throw new CPException("Version part is not a number. Invalid version string " 
                  + versionStr, e);
         }
      }
   }
   
   /**
    * @return true if this version is less than inputVersion
    * Examples:
    * 
    *  2.3.0 is less than 2.3.1
    *  2.3.0 is less than 2.4
    *  1.1 is less than 2.0
    *  
    */
   public boolean isLessThan(final Version inputVersion) {
      final List<Integer> inputVerParts = inputVersion.versionParts; 
      for (int i = 0; i < inputVerParts.size(); ++i) {
         // When this version runs out of parts first it counts as smaller, so 2.3 is less than
         // 2.3.0; parts beyond the input's length are never examined, so 2.3.0 is not less than
         // 2.3.
         if (versionParts.size() <= i) {
            return true;
         } else if (versionParts.get(i) < inputVerParts.get(i)) {
            return true;
         } else if (versionParts.get(i) > inputVerParts.get(i)) {
            return false;
         }
      }
      return false;
   }
}
