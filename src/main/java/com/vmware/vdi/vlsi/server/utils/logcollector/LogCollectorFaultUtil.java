package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.LogCollectorFault;

public class LogCollectorFaultUtil {

   private static final Logger LOG = Logger.getLogger(LogCollectorFaultUtil.class);

   /**
    * Creates a LogCollectorFault with the specified log collector fault code and formatted error message.
    *
    * @param logCollectorFaultCode The fault code for the log collector operation.
    * @param errorMessageFormat The format string for the error message.
    * @param args Arguments referenced by the format specifiers in the format string.
    *
    * @return The fully constructed LogCollectorFault instance.
    */
   public static LogCollectorFault createLogCollectorFault(String logCollectorFaultCode, String errorMessageFormat, Object... args) {
      // The format string goes through String.format, so a literal '%' must be written as "%%". A
      // specifier without a matching argument throws before any fault is built.
      String messageString = String.format(errorMessageFormat, args);

      LogCollectorFault logCollectorFault = null;
      // Every fault created here is logged at error level as it is built, whether or not the
      // caller throws it.
      LOG.error("LogCollectorFault: {}", messageString);
      logCollectorFault = new LogCollectorFault();
      logCollectorFault.setLogCollectorFaultCode(logCollectorFaultCode);
      logCollectorFault.setMessage(messageString);
      logCollectorFault.setErrorMessage(messageString);

      return logCollectorFault;
   }

   /**
    * Creates a LogCollectorFault with internal server error code
    *
    * @param logComponentId the component id.
    * @return instance of LogCollectorFault.
    */
   public static LogCollectorFault createInternalServerError(EntityId logComponentId) {
      // The message has no format specifiers, so no arguments are needed.
      return createLogCollectorFault(
            "INTERNAL_SERVER_ERROR",
            logComponentId,
            null,
            null,
            null,
            "Internal server error has occurred");
   }

   /**
    * Creates a LogCollectorFault with the specified log collector fault code, log collector task state and formatted error message.
    *
    * @param logCollectorFaultCode The fault code for the log collector operation.
    * @param logComponentIdentifier The log collector component identifier.
    * @param logCollectorTaskId The task identifier for the log collector operation
    * @param logCollectorTaskState The state of the log collector operation at the time of fault
    * @param errorMessageFormat The format string for the error message.
    * @param args Arguments referenced by the format specifiers in the format string.
    *
    * @return The fully constructed LogCollectorFault instance.
    */
   public static LogCollectorFault createLogCollectorFault(
         String logCollectorFaultCode,
         EntityId logComponentIdentifier,
         LogCollectorTaskId logCollectorTaskId,
         String logCollectorTaskState,
         UserOrGroupId userId,
         String errorMessageFormat,
         Object... args) {

      // Callers that pass free text use the format "%s" with the text as its argument. This keeps
      // a '%' inside that text from being read as a specifier.
      String messageString = String.format(errorMessageFormat, args);

      LogCollectorFault logCollectorFault = null;
      LOG.error("LogCollectorFault: {}", messageString);
      logCollectorFault = new LogCollectorFault();
      logCollectorFault.setLogCollectorFaultCode(logCollectorFaultCode);
      logCollectorFault.setLogComponentIdentifier(logComponentIdentifier);
      logCollectorFault.setLogCollectorTaskState(logCollectorTaskState);
      logCollectorFault.setLogCollectorTaskId(logCollectorTaskId);
      logCollectorFault.setUserId(userId);
      logCollectorFault.setMessage(messageString);
      logCollectorFault.setErrorMessage(messageString);

      return logCollectorFault;
   }

   /**
    * Creates a LogCollector fault with Log collector component not found error.
    *
    * @param logCollectorComponentId The log collector component id.
    * @param argumentName The argument name.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createLogCollectorComponentNotFoundFault(EntityId logCollectorComponentId, String argumentName) {
      return createLogCollectorFault(
            "LOG_COLLECTOR_COMPONENT_ID_NOT_FOUND",
            logCollectorComponentId,
            null,
            null,
            null,
            "Invalid log collector component is specified for argument: %s",
            argumentName);
   }

   public static LogCollectorFault createUserIdNotFoundFault(UserOrGroupId userId, EntityId logComponentId) {
      return createLogCollectorFault(
            "LOG_COLLECTOR_USER_ID_NOT_FOUND",
            logComponentId,
            null,
            null,
            userId,
            "User %s not found.",
            userId);
   }

   /**
    * Creates a LogCollector fault with Filter type invalid error.
    *
    * @param logCollectorComponentId The log collector component id.
    * @param argumentName The argument name.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createFilterTypeNotFoundFault(EntityId logCollectorComponentId, String argumentName) {
      return createLogCollectorFault(
            "LOG_COLLECTOR_FILTER_TYPE_INVALID",
            logCollectorComponentId,
            null,
            null,
            null,
            "Invalid log collector filter type is specified for argument: %s ",
            argumentName);
   }

   /**
    * Creates a LogCollector fault with Component type invalid error.
    *
    * @param logCollectorComponentId The log collector component id.
    * @param argumentName The argument name.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createComponentTypeInvalidFault(EntityId logCollectorComponentId, String argumentName) {
      return createLogCollectorFault(
            "LOG_COLLECTOR_COMPONENT_TYPE_INVALID",
            logCollectorComponentId,
            null,
            null,
            null,
            "Invalid log collector component type is specified for argument: %s ",
            argumentName);
   }

    /**
    * Creates a LogCollector fault with Log collector task id does not exist error.
    *
    * @param logCollectorComponentId The log collector component id.
    * @param logCollectorTaskId The log collector task id that does not exist.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createTaskIdNotFoundFault(EntityId logCollectorComponentId, LogCollectorTaskId logCollectorTaskId) {
      return createLogCollectorFault(
            "LOG_COLLECTOR_TASK_ID_NOT_FOUND",
            logCollectorComponentId,
            logCollectorTaskId,
            null,
            null,
            "Log collector task not found.");
   }

   /**
    * Creates a LogCollector fault with Log collector component not found error.
    *
    * @param brokerCN The componentCN to be found
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createLogCollectorComponentNotFoundFault(String brokerCN) {
      // This overload leaves the component id, task id, task state and user unset on the fault.
      // Only the code and message are filled.
      return createLogCollectorFault(
            "LOG_COLLECTOR_COMPONENT_ID_NOT_FOUND",
            "Log collector component %s not found.",
            brokerCN);
   }

   /**
    * Creates LogCollectorFault with loglevel no response error code
    *
    * @param errorMsg the error message.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createLogLevelNoResponseFault(EntityId logComponentId, Object errorMsg) {
      // A null message, or one whose toString is empty, falls back to the default text.
      String error = "No response received";
      if(null != errorMsg && !errorMsg.toString().isEmpty()) {
         error = errorMsg.toString();
      }
      return createLogCollectorFault("NO_RESPONSE", logComponentId, null, null, null, "%s", error);
   }

   /**
    * Creates LogCollectorFault with loglevel invalid data error code
    *
    * @param errorMsg the error message.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createInvalidDataFault(EntityId logComponentId, Object errorMsg) {
      String error = "Invalid data received";
      if(null != errorMsg && !errorMsg.toString().isEmpty()) {
         error = errorMsg.toString();
      }
      return createLogCollectorFault("LOG_LEVEL_INVALID_DATA", logComponentId, null, null, null, "%s", error);
   }

   /**
    * Creates LogCollectorFault with loglevel invalid parameter error code
    *
    * @param errorMsg the error message.
    * @return The instance of LogCollectorFault
    */
   public static LogCollectorFault createInvalidParameterFault(EntityId logComponentId, Object errorMsg) {
      String error = "Invalid paramater provided";
      if(null != errorMsg && !errorMsg.toString().isEmpty()) {
         error = errorMsg.toString();
      }
      return createLogCollectorFault("LOG_LEVEL_INVALID_PARAMETER", logComponentId, null, null, null, "%s", error);
   }

   private LogCollectorFaultUtil() {
   }
}
