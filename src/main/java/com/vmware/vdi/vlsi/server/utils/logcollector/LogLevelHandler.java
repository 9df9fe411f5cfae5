/*
 * Builds the parameter map for getting, setting or resetting a component's log levels, and turns
 * the component's reply map into a LogLevelInfo. getLogLevels and setLogLevels pick an operation
 * and hand it to sendMessage, which each subclass implements along with getComponent.
 * getMessageParams builds the outgoing map and parseResponse reads the reply. Every message
 * carries version 2 parameters, and when isAgent is set the older single-level parameter is added
 * to the same map. Invalid input, error replies and missing required reply values all surface as a
 * LogCollectorFault built with entityId.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.logcollector.constants.LogLevelUtils;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.fault.LogCollectorFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.FeatureLogLevelInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogLevelInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogLevelSpec;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class LogLevelHandler {
   private static final Logger log = Logger.getLogger(LogLevelHandler.class);
   /**
    * These reply keys may be absent or empty, and get returns null for them instead of throwing an
    * invalid data fault.
    */
   private static final List<String> optionalAttributes = new ArrayList<>();
   /**
    * These are the levels offered for the single "all" feature when a reply has no per-feature
    * data.
    */
   private static final List<String> supportedLogLevels_V1;

   static {
      optionalAttributes.add("lastModifiedTime");
      optionalAttributes.add("associatedFeatures");

      supportedLogLevels_V1 = new ArrayList<>();
      supportedLogLevels_V1.add(LogLevelUtils.LogLevels.INFO.toString());
      supportedLogLevels_V1.add(LogLevelUtils.LogLevels.DEBUG.toString());
      supportedLogLevels_V1.add(LogLevelUtils.LogLevels.TRACE.toString());
   }

   /**
    * This field is not assigned in this class. When it is true, getMessageParams also adds the
    * older LogLevel parameter.
    */
   protected boolean isAgent;
   /**
    * Identifies the component in every fault this class builds. It is not assigned in this class.
    */
   protected EntityIdX entityId;

   public abstract String getComponent();

   public LogLevelInfo getLogLevels() throws LogCollectorFault {
      return sendMessage(LogLevelUtils.LogLevelOp.GET, null);
   }

   /**
    * A reset ignores every other field of the spec and sends no spec. The spec must not be null,
    * because isReset is read first.
    */
   public LogLevelInfo setLogLevels(LogLevelSpec spec) throws LogCollectorFault {
      if (spec.isReset()) {
         return sendMessage(LogLevelUtils.LogLevelOp.RESET, null);
      } else {
         return sendMessage(LogLevelUtils.LogLevelOp.SET, spec);
      }
   }

   public abstract LogLevelInfo sendMessage(LogLevelUtils.LogLevelOp op, LogLevelSpec spec) throws LogCollectorFault;

   public Map<String, Object> getMessageParams(LogLevelUtils.LogLevelOp op, LogLevelSpec spec) throws LogCollectorFault {
      Map<String, Object> messageParams = new HashMap<>();
      // Version 2 parameters are written first, which also validates a SET spec before the V1 step
      // reads its feature key.
      this.getMessageParamsV2(op, spec, messageParams);

      // For Agents, the older V1 params are added as well
      if (isAgent) {
         // The two versions use different keys (Version, Reset and Features against LogLevel), so
         // adding V1 never overwrites a V2 entry.
         this.getMessageParamsV1(op, spec, messageParams);
      }

      return messageParams;
   }

   private void getMessageParamsV2(LogLevelUtils.LogLevelOp op, LogLevelSpec spec, Map<String, Object> messageParams) throws LogCollectorFault {
      // Add version for the new params added
      messageParams.put("Version", "2");
      // GET matches no case, so its map holds only Version.
      switch (op) {
         case RESET: {
            messageParams.put("Reset", String.valueOf(true));
            break;
         }
         case SET: {
            validateFeatureKey(spec);
            validateLogLevel(spec.getLogLevel());
            // Construct the param for the features
            Map<String, String> featureMap = new HashMap<>();
            // This builds a single-entry map; for example, feature key "all" at DEBUG gives
            // Features = {all=DEBUG}.
            featureMap.put(spec.getFeatureKey(), spec.getLogLevel());
            messageParams.put("Features", featureMap);
            break;
         }
      }
   }

   private void getMessageParamsV1(LogLevelUtils.LogLevelOp op, LogLevelSpec spec, Map<String, Object> messageParams) throws LogCollectorFault {
      // Fallback params for Agent components
      switch (op) {
         case RESET: {
            // Older agents get a reset as the explicit level DEBUG, alongside Reset=true from the
            // V2 step.
            messageParams.put("LogLevel", LogLevelUtils.LogLevels.DEBUG.toString());
            break;
         }
         case SET: {
            // Only a SET of the "all" feature, in any letter case, has a V1 form, so a per-feature
            // SET reaches agents only through the Features entry. The key is known to be non-null
            // because the V2 step has already validated it.
            if (spec.getFeatureKey().equalsIgnoreCase("all")) {
               validateLogLevel(spec.getLogLevel());
               messageParams.put("LogLevel", spec.getLogLevel());
            }
         }
      }
   }

   private void validateFeatureKey(LogLevelSpec spec) throws LogCollectorFault {
      String featureKey = spec.getFeatureKey();
      if (featureKey == null || featureKey.isEmpty()) {
         throw LogCollectorFaultUtil.createInvalidParameterFault(this.entityId,
                                                                 String.format("Invalid feature key provided : %s", featureKey));
      }
   }

   private void validateLogLevel(String logLevel) throws LogCollectorFault {
      try {
         // valueOf is case-sensitive. It throws NullPointerException for null and
         // IllegalArgumentException for an unknown name, and both are caught so that they end in
         // the fault below.
         LogLevelUtils.LogLevels ll = LogLevelUtils.LogLevels.valueOf(logLevel);

         // Only these four levels are accepted. Any other valid constant leaves the switch and
         // also reaches the fault, so for example "debug" or CUSTOM is rejected.
         switch (ll) {
            case DEBUG:
            case INFO:
            case TRACE:
            case VERBOSE:
               return;
         }
      } catch (NullPointerException | IllegalArgumentException e) {
         //nothing here - exception will be thrown from below
      }
      throw LogCollectorFaultUtil.createInvalidParameterFault(this.entityId,
                                                              String.format("Invalid log level provided : %s", logLevel));
   }

   public LogLevelInfo parseResponse(LogLevelUtils.LogLevelOp op, Map<String, Object> response) throws LogCollectorFault {
      // A missing or empty reply is treated as no response, before any error keys are looked at.
      if (response == null || response.isEmpty()) {
         throw LogCollectorFaultUtil.createLogLevelNoResponseFault(entityId, null);
      }
      // Any error key in the reply throws here, so the parsing below sees only successful replies.
      checkForError(op, response);

      LogLevelInfo logLevelInfo = new LogLevelInfo();

      // Response with per-feature data
      Map<String, Object> featureMap = (Map<String, Object>) response.get("featureData");
      if (null != featureMap) {
         List<FeatureLogLevelInfo> featureLevelsList = new ArrayList<>();
         for (Entry<String, Object> entry : featureMap.entrySet()) {
            FeatureLogLevelInfo featureInfo = getFeatureInfo(entry);
            featureLevelsList.add(featureInfo);
         }
         // lastModifiedTime is read from the top level of the reply, not from a feature entry. It
         // is set only when it is non-empty, and its text must parse as a long.
         Object lastModifiedTime = response.get("lastModifiedTime");
         if (null != lastModifiedTime && !lastModifiedTime.toString().isEmpty()) {
            Long lastModTime = Long.parseLong(lastModifiedTime.toString());
            logLevelInfo.setLastModifiedTime(lastModTime);
         }
         logLevelInfo.featurewiseLogLevelsList = featureLevelsList.toArray(new FeatureLogLevelInfo[featureLevelsList.size()]);
      } else { // Single log level response, reported as "all" features
         // The V1 key "LogLevel" is used here, and the level is reported as one "all" feature with
         // the fixed V1 level list.
         String logLevel = processLogLevel(response, false);
         FeatureLogLevelInfo allFeatureInfo = new FeatureLogLevelInfo();
         allFeatureInfo.setFeatureKey("all");
         allFeatureInfo.setFeatureDisplayName("All Features");
         allFeatureInfo.setLogLevel(logLevel);
         allFeatureInfo.setSupportedLogLevels(supportedLogLevels_V1.toArray(new String[supportedLogLevels_V1.size()]));
         logLevelInfo.setFeaturewiseLogLevelsList(new FeatureLogLevelInfo[]{allFeatureInfo});
      }
      return logLevelInfo;
   }

   private FeatureLogLevelInfo getFeatureInfo(Entry<String, Object> entry) throws LogCollectorFault {
      FeatureLogLevelInfo featureInfo = new FeatureLogLevelInfo();
      Map<String, Object> featureInfoMap = (Map<String, Object>) entry.getValue();

      // The key is mapped first because getFeatureDisplayName checks it for "all", so a servercore
      // entry needs no display name.
      featureInfo.setFeatureKey(getFeatureKey(entry.getKey()));

      featureInfo.setFeatureDisplayName(getFeatureDisplayName(featureInfo, featureInfoMap));

      featureInfo.setLogLevel(processLogLevel(featureInfoMap, true));

      // associatedFeatures is optional and becomes null when it is absent or empty.
      // supportedLogLevels is required, so a missing value throws an invalid data fault. Both are
      // split on commas; for example, "INFO,DEBUG" gives two entries.
      featureInfo.setAssociatedFeatureList((String[]) this.get(featureInfoMap, "associatedFeatures", true));

      featureInfo.setSupportedLogLevels((String[]) this.get(featureInfoMap, "supportedLogLevels", true));

      return featureInfo;
   }

   private String getFeatureKey(String featureKey) {
      // the "servercore" feature is reported as "all"
      return "servercore".equalsIgnoreCase(featureKey) ? "all" : featureKey;
   }

   private String getFeatureDisplayName(FeatureLogLevelInfo featureInfo, Map<String, Object> featureInfoMap) throws LogCollectorFault {
      if ("all".equals(featureInfo.getFeatureKey())) {
         return "All Features";
      }

      return this.get(featureInfoMap, "featureDisplayName").toString();
   }

   private String processLogLevel(Map<String, Object> featureInfoMap, boolean useV2Key) throws LogCollectorFault {
      // The level is upper-cased before matching, so a reported "debug" comes back as DEBUG. A
      // value starting with the text of PARTIAL or UNKNOWN becomes CUSTOM, and NORMAL becomes
      // INFO.
      final String logLevel = this.get(featureInfoMap, useV2Key? "logLevel" : "LogLevel").toString().toUpperCase();

      if (logLevel.startsWith(LogLevelUtils.LogLevels.PARTIAL.toString()) || logLevel.startsWith(LogLevelUtils.LogLevels.UNKNOWN.toString())) {
         return LogLevelUtils.LogLevels.CUSTOM.toString();
      } else if (logLevel.equals(LogLevelUtils.LogLevels.NORMAL.toString())) {
         return LogLevelUtils.LogLevels.INFO.toString();
      } else {
         return logLevel;
      }
   }

   private Object get(Map<String, Object> map, String key) throws LogCollectorFault{
      return get(map, key, false);
   }

   private Object get(Map<String, Object> map, String key, boolean split) throws LogCollectorFault {
      Object value = map.get(key);
      // Optional keys never throw. Split values that are absent or empty give null, and unsplit
      // values are returned as found, possibly null.
      if (optionalAttributes.contains(key)) {
         if (split) {
            return null != value && !value.toString().isEmpty() ? value.toString().split(",") : null;
         } else {
            return value;
         }
      } else {
         // Required keys must be present with a non-empty string form; for example, a
         // featureDisplayName of "" throws an invalid data fault naming the key.
         if (value == null || value.toString().isEmpty()) {
            throw LogCollectorFaultUtil.createInvalidDataFault(entityId, String.format("Invalid value received for %s", key));
         } else {
            return split ? value.toString().split(",") : value;
         }
      }
   }

   private void checkForError(LogLevelUtils.LogLevelOp op, Map<String, Object> response) throws LogCollectorFault {
      Object errorCode = response.get("ErrorCode");
      Object errorMsg = response.get("Error");
      // Either key alone counts as an error, and only a reply with neither key passes.
      if (null == errorCode && null == errorMsg) {
         return;
      }
      log.debug("Received error from {} for {} operation. Error Code: {}, Error msg: {}",
                new Object[]{getComponent(), op, errorCode, errorMsg});
      if (null != errorCode) {
         // The three recognized codes map to specific faults, and any other code gives an internal
         // server error.
         switch (LogLevelUtils.LogLevelError.fromErrorCode(errorCode)) {
            case NO_RESPONSE:
               throw LogCollectorFaultUtil.createLogLevelNoResponseFault(entityId, errorMsg);
            case ERROR_INVALID_DATA:
               throw LogCollectorFaultUtil.createInvalidDataFault(entityId, errorMsg);
            case ERROR_INVALID_PARAMETER:
               throw LogCollectorFaultUtil.createInvalidParameterFault(entityId, errorMsg);
            default:
               throw LogCollectorFaultUtil.createInternalServerError(entityId);
         }
      } else {
         // An Error message without an ErrorCode cannot be classified, so it becomes an internal
         // server error.
         throw LogCollectorFaultUtil.createInternalServerError(entityId);
      }
   }

}
