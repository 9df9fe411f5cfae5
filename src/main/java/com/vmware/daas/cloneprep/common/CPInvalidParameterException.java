package com.vmware.daas.cloneprep.common;

/**
 * Encapsulates exceptions related to invalid parameter of a function.
 */
public class CPInvalidParameterException extends CPRuntimeException {

   private static final long serialVersionUID = 4509018887066669117L;

   /**
    * Reasons for invalid parameters.
    * <ul>
    * <li>NullOrEmpty - Null or empty parameter</li>
    * <li>NullOrEmptyExpected - Null or empty parameter expected</li>
    * <li>OutOfRange - Parameter is out of range</li>
    * <li>ValidationFailure - Parameter fails validation</li>
    * <li>DoesNotExist - Parameter does not exist</li>
    * <li>AlreadyExists - Parameter expected to be not present already</li>
    * </ul>
    */
   public static enum Reason {
      NullOrEmpty, OutOfRange, ValidationFailure, DoesNotExist, AlreadyExists, NullOrEmptyExpected
   }

   private final String paramName;
   /**
    * Not final: setExceptionReason can change it after construction.
    */
   private Reason reason;

   /**
    * Leaves the message null. toString still reports reason and param.
    */
   public CPInvalidParameterException(final String paramName, final Reason reason) {
      super();
      this.paramName = paramName;
      this.reason = reason;
   }

   public CPInvalidParameterException(final String message, final String paramName,
                                      final Reason reason) {
      super(message);
      this.paramName = paramName;
      this.reason = reason;
   }

   /**
    * Get the name of the offending parameter.
    */
   public String getParamName() {
      return paramName;
   }

   /**
    * Get the reason for this exception.
    */
   public Reason getExceptionReason() throws Exception {
      return reason;
   }

   /**
    * Sets the reason for this exception.
    */
   public void setExceptionReason(final Reason value) {
      reason = value;
   }

   @Override
   public String toString() {
      // A null reason or param prints as "null".
      return super.toString() +
             ", reason: " + reason +
             ", param: " + paramName;
   }
}
