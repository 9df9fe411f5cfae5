/*
 * Static helpers that turn raw session data into API values. They parse the server DN out of a
 * session id, format user names and SIDs, convert tick and epoch times into Calendars and
 * durations, and check a stored session against the desktop tracker's live state. The only state
 * is the compiled session-id pattern and a feature flag read once when the class loads.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.ad.DomainInfo;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;

import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SessionUtil {
   /**
    * Throws, so the class cannot be instantiated even through reflection.
    */
   private SessionUtil() {
      throw new IllegalStateException("SessionUtil is a Utility class");
   }
   private static final Pattern SESSION_ID_PATTERN = Pattern.compile("(.+)\\\\(.+)\\((.*)\\)/(.+)@(.+)\\.(.*):(.+):(\\d+)(?::([^:]+))?");
   // Pattern Groups
   // Server Dn
   private static final int SERVER_DN_PATTERN_GROUP = 5;

   private static final String NVP_CS_DISABLE_SESSION_LIVE_OBJECT_STORE = "cs-disableSessionLiveObjectStore";
   /**
    * Read once at class initialisation, so later changes to the supported-feature map are not
    * seen.
    */
   private static boolean sessionLiveObjectStoreDisabled = retrieveFeatureFlagForSessionLiveObjectStore();

   /**
    * Defaults to false when the feature map is null or has no cs-disableSessionLiveObjectStore
    * entry.
    */
   private static boolean retrieveFeatureFlagForSessionLiveObjectStore() {
      Map<String, String> featureMap = Utility.getSupportedFeatureMap();
      if (featureMap == null) {
         return false;
      } else {
         return Util.getBooleanNVP(featureMap, NVP_CS_DISABLE_SESSION_LIVE_OBJECT_STORE, false);
      }
   }

   public static boolean isSessionLiveObjectStoreDisabled() {
      return sessionLiveObjectStoreDisabled;
   }

   /**
    * Prefers the domain's DNS name and falls back to the given domain when no DomainInfo or DNS
    * name is found. For example, bob in CORP resolved to corp.local gives corp.local\bob. An empty
    * domain gives the bare user name, and an empty user name gives null.
    */
   public static String convertUserDisplayName(String userName, String domain) {
      DomainInfo domainInfo = DirectoryQueryManager.Factory.getInstance().getDomainInfoByNetbiosOrDnsName(domain);
      String dnsDomain = (domainInfo != null) ? domainInfo.getDnsName() : null;
      if (dnsDomain == null) {
         dnsDomain = domain;
      }
      if (!StringUtils.isEmpty(userName)) {
         if (!StringUtils.isEmpty(dnsDomain)) {
            return dnsDomain + "\\" + userName;
         } else {
            return userName;
         }
      } else {
         return null;
      }
   }

   /**
    * Null or empty SIDs give null; any other SID is upper-cased before it is wrapped.
    */
   public static UserOrGroupIdX convertSid(String sid) {
      return StringUtils.isEmpty(sid) ? null : new UserOrGroupIdX(sid.toUpperCase());
   }

   /**
    * Zero means there is no allocation time and yields null; otherwise seconds are scaled to
    * milliseconds, so 1700 s becomes 1700000 ms.
    */
   public static Calendar convertAllocationTime(long allocationSecondsFromEpoch) {
      return allocationSecondsFromEpoch == 0 ? null : toCalendar(allocationSecondsFromEpoch * 1000);
   }

   /**
    * Ticks are relative, so the disconnect offset from the start tick is added to the allocation
    * instant. For example, allocation 1000 s, start tick 5000 and disconnect tick 8000 give
    * 1000000 + 3000 = 1003000 ms.
    */
   public static Calendar convertLastDisconnectTime(long startTickMs, long lastDisconnectMsFromStartTick,
                                                    long allocationSecondsFromEpoch) {
      if (startTickMs == 0 || lastDisconnectMsFromStartTick == 0 || allocationSecondsFromEpoch == 0) {
         return null; //the session is not yet disconnected
      }
      return toCalendar(allocationSecondsFromEpoch * 1000 + (lastDisconnectMsFromStartTick - startTickMs));
   }

   /**
    * For example, start tick 5000, connect tick 6000 and disconnect tick 9000 give offsets of 1000
    * and 4000 and a duration of 3000 ms. When the disconnect is missing or earlier than the
    * connect, the duration runs from the allocation time plus the connect offset up to the current
    * time.
    */
   public static Long convertLastSessionDurationMs(long startTickMs, long allocationSecondsFromEpoch,
                         long lastConnectMsFromStartTick, long lastDisconnectMsFromStartTick) {
      // 1 - Convert the last connect time to ms since allocation
      long lastConnectMsFromAllocation = (lastConnectMsFromStartTick == 0 || startTickMs == 0) ? 0 : lastConnectMsFromStartTick - startTickMs;
      if (lastDisconnectMsFromStartTick != 0 && startTickMs != 0) {
         // 2 - last disconnect is OK
         long lastDisconnectMsFromAllocation = lastDisconnectMsFromStartTick - startTickMs;
         if (lastDisconnectMsFromAllocation >= lastConnectMsFromAllocation) {
            // 2.1 - session is valid
            return lastDisconnectMsFromAllocation - lastConnectMsFromAllocation;
         } else {
            // 2.2 - The session either got connected but not disconnected or the
            // session hasn't been established after all
            return System.currentTimeMillis() - (allocationSecondsFromEpoch * 1000 + lastConnectMsFromAllocation);
         }
      } else {
         // 3 -  The last disconnect time wasn't given => The session is still active.
         return System.currentTimeMillis() - (allocationSecondsFromEpoch * 1000 + lastConnectMsFromAllocation);
      }
   }

   /**
    * Uses the JVM's default time zone and locale.
    */
   public static Calendar toCalendar(long time) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      return calendar;
   }

   /**
    * A stored session counts as valid only if the tracker knows its server DN and that machine's
    * current sessions map has its GUID as a key. A missing machine, state or map gives false.
    */
   public static boolean isValidSession(DALObjectStore.DALPartialObject po){
      String sessionId = po.get(SessionEntityDefinition.SESSION_GUID);
      String machineDn = po.get(SessionEntityDefinition.SESSION_SERVER_DN);
      MachineInformation machine = DesktopTracker.getInstance().getMachineInfoByDn(machineDn);

      if(machine == null || machine.getCurrentState() == null){
         return false;
      }
      Map<String, SessionInformation> sessionsMap = machine.getCurrentState().getSessionsMap();

      return (sessionsMap != null && sessionsMap.containsKey(sessionId));
   }

   /**
    * The whole id must match. Any id that does not fit the pattern is reported as ObjectNotFound,
    * the same exception SessionAccessor.get throws for a missing session.
    */
   public static String getServerDn(String sid) {
      Matcher matcher = SESSION_ID_PATTERN.matcher(sid);
      if (matcher.matches()) {
         return matcher.group(SERVER_DN_PATTERN_GROUP);
      }

      throw new ObjectNotFound(String.format("Session %s not found", sid));
   }
}
