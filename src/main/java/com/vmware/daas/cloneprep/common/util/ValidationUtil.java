/*
 * Static argument checks that throw ClonePrepInvalidParamFault, with a message built from the
 * caller's field name, when a value is null, blank, below a minimum, or an empty list or array;
 * the list and array checks reuse the null and blank checks.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ValidationUtil {

   private ValidationUtil() {
   }

   public static void validateNotNull(final Object obj, final String fieldName) throws ClonePrepInvalidParamFault {
      if (obj == null) {
         throw new ClonePrepInvalidParamFault(fieldName + " cannot be null.");
      }
   }

   public static void validateNotBlank(final String str, final String fieldName) throws ClonePrepInvalidParamFault {
      if (StringUtils.isBlank(str)) {
         throw new ClonePrepInvalidParamFault(fieldName + " cannot be blank.");
      }
   }

   /**
    * The test is strictly less-than, so a value equal to min passes; value 0 with min 1 fails with
    * "must be at least 1."
    */
   public static void validateMin(final long value, final long min, final String fieldName) throws ClonePrepInvalidParamFault {
      if (value < min) {
         throw new ClonePrepInvalidParamFault(fieldName + " must be at least " + min + ".");
      }
   }

   public static void validateListNotEmpty(final List<?> list, final String fieldName) throws ClonePrepInvalidParamFault {
      // A null list fails here with "cannot be null." before the emptiness check runs.
      validateNotNull(list, fieldName);

      if (list.isEmpty()) {
         throw new ClonePrepInvalidParamFault(fieldName + " is an empty list.");
      }
   }

   public static void validateNotBlank(final String[] strings, final String fieldName) throws ClonePrepInvalidParamFault {
      validateNotNull(strings, fieldName);
      if (strings.length == 0) {
         throw new ClonePrepInvalidParamFault(fieldName + " is empty.");
      }
      // The first blank element throws, named with its index, such as "names[2] cannot be blank."
      for (int i = 0; i < strings.length; i++) {
         validateNotBlank(strings[i], fieldName + "[" + i + "]");
      }
   }
}
