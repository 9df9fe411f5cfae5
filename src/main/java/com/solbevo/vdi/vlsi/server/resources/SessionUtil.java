/*
 * Static helpers for session resources: parsing a session id to find its server DN, checking
 * whether a stored session still exists on its tracked machine, turning tracker tick and epoch
 * values into Calendar times and durations, and formatting user names and SIDs. Tick-based times
 * are millisecond offsets from a machine start tick, anchored to an allocation time given in epoch
 * seconds, and zero stands for an unset value throughout. A feature flag for the session live
 * object store is read once, when the class loads.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.ad.DomainInfo;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SessionUtil {

	/**
	 * Throwing here stops instantiation even through reflection.
	 */
	private SessionUtil() {
		throw new IllegalStateException("SessionUtil is a Utility class");
	}

	/**
	 * A session id must match this pattern in full; group 5, the part between '@' and a later '.',
	 * holds the server DN, and the final ':'-prefixed group is optional.
	 */
	private static final Pattern SESSION_ID_PATTERN = Pattern
			.compile("(.+)\\\\(.+)\\((.*)\\)/(.+)@(.+)\\.(.*):(.+):(\\d+)(?::([^:]+))?");
	private static final int SERVER_DN_PATTERN_GROUP = 5;

	private static final String NVP_CS_DISABLE_SESSION_LIVE_OBJECT_STORE = "cs-disableSessionLiveObjectStore";
	/**
	 * Read once during class initialization, so later changes to the setting are not seen by this
	 * class.
	 */
	private static boolean sessionLiveObjectStoreDisabled = retrieveFeatureFlagForSessionLiveObjectStore();

	private static boolean retrieveFeatureFlagForSessionLiveObjectStore() {
		return CommonConfigCache.getInstance().getBoolNVP(NVP_CS_DISABLE_SESSION_LIVE_OBJECT_STORE, false);
	}

	public static boolean isSessionLiveObjectStoreDisabled() {
		return sessionLiveObjectStoreDisabled;
	}
	public static String convertUserDisplayName(String userName, String domain) {
		DomainInfo domainInfo = DirectoryQueryManager.Factory.getInstance()
				.getDomainInfoByNetbiosOrDnsName(domain);
		String dnsDomain = domainInfo != null ? domainInfo.getDnsName() : null;

		if (dnsDomain == null) {
			dnsDomain = domain;
		}

		if (!StringUtils.isEmpty(userName)) {
			if (!StringUtils.isEmpty(dnsDomain)) {
				return dnsDomain + "\\" + userName;
			}
			return userName;
		}

		return null;
	}

	public static UserOrGroupIdX convertSid(String sid) {
		// SIDs are upper-cased; a null or empty SID gives null.
		return StringUtils.isEmpty(sid) ? null : new UserOrGroupIdX(sid.toUpperCase());
	}

	public static Calendar convertAllocationTime(long allocationSecondsFromEpoch) {
		// Zero means no allocation time was recorded.
		if (allocationSecondsFromEpoch == 0) {
			return null;
		}

		return toCalendar(allocationSecondsFromEpoch * 1000);
	}

	public static Calendar convertLastDisconnectTime(long startTickMs, long lastDisconnectMsFromStartTick,
			long allocationSecondsFromEpoch) {
		// Any zero input is treated as unset. Example: allocation 100 s, start tick 1000 ms and
		// last disconnect tick 6000 ms give 100000 + 5000 = 105000 ms since the epoch.
		if (startTickMs == 0 || lastDisconnectMsFromStartTick == 0 || allocationSecondsFromEpoch == 0) {
			return null;
		}

		return toCalendar(allocationSecondsFromEpoch * 1000 + (lastDisconnectMsFromStartTick - startTickMs));
	}

	public static Long convertLastSessionDurationMs(long startTickMs, long allocationSecondsFromEpoch,
			long lastConnectMsFromStartTick, long lastDisconnectMsFromStartTick) {
		long lastConnectMsFromAllocation;
		if (lastConnectMsFromStartTick == 0 || startTickMs == 0) {
			// 0 means null value. if lastConnectMsFromStartTick is 0 or start tick is not found, then assume zero
			lastConnectMsFromAllocation = 0;
		} else {
			lastConnectMsFromAllocation = lastConnectMsFromStartTick - startTickMs;
		}

		// No recorded disconnect means the session is taken as still connected, so the duration
		// runs from the last connect to now. Example: start tick 1000, connect 3000 and disconnect
		// 8000 give offsets 2000 and 7000, so 5000 ms.
		if (lastDisconnectMsFromStartTick == 0 || startTickMs == 0) {
			return (System.currentTimeMillis() - (allocationSecondsFromEpoch * 1000 + lastConnectMsFromAllocation));
		} else {
			long lastDisconnectMsFromAllocation = lastDisconnectMsFromStartTick - startTickMs;
			if (lastDisconnectMsFromAllocation >= lastConnectMsFromAllocation) {
				return lastDisconnectMsFromAllocation - lastConnectMsFromAllocation;
			} else {
				// weird case in which disconnect is 'before' connect. This is to work this around
				return (System.currentTimeMillis() - (allocationSecondsFromEpoch * 1000 + lastConnectMsFromAllocation));
			}
		}
	}

	/**
	 * Convenience method to convert epoch time into a Calendar object.
	 *
	 * @param time Epoch time
	 * @return Calendar object representing epoch timestamp
	 */
	public static Calendar toCalendar(long time) {
		// Uses the default time zone; Locale.US sets the calendar's week rules.
		Calendar calendar = new GregorianCalendar(Locale.US);
		calendar.setTimeInMillis(time);
		return calendar;
	}

	/**
	 * A stored session is valid only while the tracker's machine for its server DN has a current
	 * state whose session map still holds the session GUID.
	 */
	public static boolean isValidSession(DALObjectStore.DALPartialObject po) {
		String sessionId = po.get(SessionEntityDefinition.SESSION_GUID);
		String serverDn = po.get(SessionEntityDefinition.SESSION_SERVER_DN);
		MachineInformation machine = DesktopTracker.getInstance().getMachineInfoByDn(serverDn);
		if (machine == null || machine.getCurrentState() == null ) {
			return false;
		}
		Map<String, SessionInformation> sessionMap = machine.getCurrentState().getSessionsMap();
		return (sessionMap != null && sessionMap.containsKey(sessionId));
	}

	/**
	 * Ids that do not parse are reported as ObjectNotFound, so callers see a missing session
	 * rather than a format error.
	 */
	public static String getServerDn(String sessionId) {
		Matcher matcher = SESSION_ID_PATTERN.matcher(sessionId);
		if (matcher.matches()) {
			return matcher.group(SERVER_DN_PATTERN_GROUP);
		} else {
			throw new ObjectNotFound(String.format("Session %s not found", sessionId));
		}
	}
}
