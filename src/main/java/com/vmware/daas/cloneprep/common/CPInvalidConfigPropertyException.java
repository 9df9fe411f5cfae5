/*
 * Checked exception naming one bad configuration property by key and value;
 * CPConfigurationException reads both when it builds its combined message.
 */
package com.vmware.daas.cloneprep.common;

public class CPInvalidConfigPropertyException extends Exception {
   private String propKey;
   private String propValue;

   public CPInvalidConfigPropertyException(final String propKey, final Object propValue,
                                           final String message) {
      this(propKey, propValue, message, null);
   }

   public CPInvalidConfigPropertyException(final String propKey, final Object propValue,
                                           final String message, final Throwable cause) {
      super(message, cause);
      this.propKey = propKey;
      // The value is kept as its string form so any object can be reported, and a null value stays
      // null rather than becoming "null".
      this.propValue = propValue == null ? null : propValue.toString();
   }

   public String getPropertyKey() {
      return propKey;
   }

   public String getPropertyValue() {
      return propValue;
   }
}
