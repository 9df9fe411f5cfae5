/*
 * Measures one unit of work at a given level by splitting its lifetime between two stopwatches,
 * running and waiting, which goRun and goWait alternate. The wall-clock start is stamped when the
 * first stopwatch starts, and the end is stamped by end(). Details such as request, task and
 * action ids sit in a map and are copied from a parent entry on construction; setting REQUEST_ID
 * also registers the entry with RequestManager. A static setting read once from configuration can
 * switch profiling off, after which timers and setters do nothing and getters return null, -1 or a
 * fixed message. After end(), getProfile renders a one-line report and toJsonEntry builds a
 * snapshot of the same values.
 */
package com.vmware.daas.cloneprep.common.profiling;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.StopWatch;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.request.RequestManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProfileEntry {

    /**
     * Plain snapshot filled by toJsonEntry; with profiling off the times are -1 and the formatted
     * strings null.
     */
    public static class JsonProfileEntry {

        // ===== Profiled Details =====
        public ProfileLevel level;

        public Map<ProfileField, String> profileDetails;

        // Time fields
        public String formattedStartTime;

        public String formattedEndTime;

        public long end2endTime;

        public long runningTime;

        public long waitTime;
    }

    public static final String SYS_PROFILE_ID = "system";

    /**
     * Chooses which stopwatch, if any, the constructor starts; NO_OP_ON_CREATE leaves both
     * unstarted until goRun or goWait.
     */
    public enum ProfileBehavior {
        RUN_ON_CREATE, WAIT_ON_CREATE, NO_OP_ON_CREATE
    }

    public enum ProfileLevel {
        REQUEST, TASK, ACTION, VC_API, AD_API, PROVIDER_API
    }

    public enum ProfileField {
        REQUEST_ID, REQUEST_NAME, TASK_ID, TASK_NAME, ACTION_NAME, VC_URL, API_NAME, API_VARIANT, AD_FQDN, CLONE_UUID,
        RETRY_COUNT, PROVIDER_URL
    }

    private static class ProfileDetails {

        /** Map of Profile Constant to Profile Value **/
        private final Map<ProfileField, String> profileDetails;

        private ProfileDetails() {
            profileDetails = new HashMap<ProfileField, String>();
        }

        /*** Private Methods ***/

        private String getDetail(ProfileField key) {
            return profileDetails.get(key);
        }

        /**
         * Null keys are rejected but null values are stored, and a repeated key overwrites the
         * earlier value.
         */
        private final void addDetails(ProfileField key, String profileValue) {
            Assert.notNull(key, "PROFILE_CONSTANTS cannot be null");
            profileDetails.put(key, profileValue);
        }

        @Override
        public String toString() {
            StringBuffer strb = new StringBuffer();
            for (Map.Entry<ProfileField, String> e : profileDetails.entrySet()) {
                strb.append(e.getKey().name() + "=" + e.getValue() + " ");
            }
            return profileDetails.toString();
        }
    }

    private static final CPLogger logger = new CPLogger(ProfileEntry.class);

    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Read once when the class loads, so all entries share it for the process's lifetime; most
     * methods return early through isEnabled when it is false.
     */
    private static final boolean doProfiling = (Boolean) ConfigManager.getProperty(NamedConfigKey.CP_ENABLE_PROFILING);

    /**
     * Marks a start or end time not yet recorded, and is also what the time getters return when
     * profiling is off.
     */
    private static final long NOT_SET = -1;

    private ProfileLevel level;

    private ProfileDetails profileDetails;

    private final StopWatch runningTime = new StopWatch();

    private final StopWatch waitingTime = new StopWatch();

    private long startTime = NOT_SET;

    private long endTime = NOT_SET;

    public ProfileEntry(ProfileLevel profileLevel, ProfileBehavior behavior) {
        Assert.notNull(profileLevel, "PROFILE_LEVEL cannot be null");
        level = profileLevel;
        profileDetails = new ProfileDetails();
        // behavior must not be null, because switching on a null enum throws NullPointerException.
        switch (behavior) {
        case RUN_ON_CREATE:
            goRun();
            break;
        case WAIT_ON_CREATE:
            goWait();
            break;
        default:
            // no op
        }
    }

    public ProfileEntry(ProfileLevel profileLevel, ProfileBehavior behavior, ProfileEntry parentEntry) {
        // A timer may already be running from this(...) before the parent's ids are copied; only
        // non-null ids are copied, and copying REQUEST_ID also registers this entry through
        // addProfileDetail.
        this(profileLevel, behavior);
        if (parentEntry != null) {
            if (parentEntry.getProfileDetail(ProfileField.REQUEST_ID) != null) {
                addProfileDetail(ProfileField.REQUEST_ID, parentEntry.getProfileDetail(ProfileField.REQUEST_ID));
            }
            if (parentEntry.getProfileDetail(ProfileField.TASK_ID) != null) {
                addProfileDetail(ProfileField.TASK_ID, parentEntry.getProfileDetail(ProfileField.TASK_ID));
            }
            if (parentEntry.getProfileDetail(ProfileField.ACTION_NAME) != null) {
                addProfileDetail(ProfileField.ACTION_NAME, parentEntry.getProfileDetail(ProfileField.ACTION_NAME));
            }
        }
    }

    /*** Public API ***/

    public ProfileLevel getLevel() {
        return level;
    }

    public String getProfileDetail(ProfileField key) {
        // Returning null when disabled means child constructors copy nothing from a parent.
        if (!ProfileEntry.isEnabled()) {
            return null;
        }
        return profileDetails.getDetail(key);
    }

    public void addProfileDetail(ProfileField key, String value) {
        if (!ProfileEntry.isEnabled()) {
            return;
        }
        // Each REQUEST_ID set calls RequestManager.addProfileEntry, including ids inherited from a
        // parent, so setting it twice calls it twice.
        if (key == ProfileField.REQUEST_ID) {
            RequestManager.getInstance().addProfileEntry(value, this);
        }
        profileDetails.addDetails(key, value);
    }

    public static boolean isEnabled() {
        return doProfiling;
    }

    /*** Private Methods ***/

    private void startOrResume(StopWatch sw) {
        if (!ProfileEntry.isEnabled()) {
            return;
        }
        // startTime is stamped only by the first stopwatch to start, so it marks the first goRun
        // or goWait; a stopwatch that is running and not paused is left alone.
        if (sw.unstarted()) {
            sw.start();
            if (startTime == NOT_SET) {
                startTime = System.currentTimeMillis();
            }
        } else if (sw.paused()) {
            sw.resume();
        }
    }

    private void pause(StopWatch sw) {
        if (!ProfileEntry.isEnabled()) {
            return;
        }
        // Pausing a stopwatch that never started or is already paused does nothing.
        if (sw.running() && !sw.paused()) {
            sw.pause();
        }
    }

    /**
     * Resumes waiting and pauses running so only one side counts at a time; for example, goRun at
     * 0 ms, goWait at 30, goRun at 50 and end at 80 give 60 ms running, 20 ms waiting and 80 ms
     * end to end.
     */
    public void goWait() {
        if (!ProfileEntry.isEnabled()) {
            return;
        }
        try {
            startOrResume(waitingTime);
            pause(runningTime);
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
    }

    public void goRun() {
        if (!ProfileEntry.isEnabled()) {
            return;
        }
        try {
            // StopWatch state errors here and in the other timer methods are logged as warnings
            // rather than thrown.
            startOrResume(runningTime);
            pause(waitingTime);
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
    }

    public boolean isMeasuring() {
        if (!ProfileEntry.isEnabled()) {
            return false;
        }
        return runningTime.running() || waitingTime.running();
    }

    public boolean hasEnded() {
        if (!ProfileEntry.isEnabled()) {
            return true;
        }
        // Ended means end() has set endTime; with profiling off, every entry counts as ended.
        return endTime != NOT_SET;
    }

    public void end() {
        if (!ProfileEntry.isEnabled()) {
            return;
        }
        // endTime is set even if a stopwatch throws, and a second end() overwrites it with the
        // later time.
        try {
            runningTime.forceStop();
            waitingTime.forceStop();
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
        endTime = System.currentTimeMillis();
    }

    public String getFormattedTime(String pattern, long timeStamp) {
        if (!ProfileEntry.isEnabled()) {
            return null;
        }
        // A fresh formatter per call, as SimpleDateFormat is not thread-safe; with NOT_SET the
        // output is the instant one millisecond before the epoch in the local zone.
        SimpleDateFormat prettyPrintFormat = new SimpleDateFormat(pattern);
        return prettyPrintFormat.format(new Date(timeStamp));
    }

    public long getStartTime() {
        if (!ProfileEntry.isEnabled()) {
            return NOT_SET;
        }
        return startTime;
    }

    public long getEndTime() {
        if (!ProfileEntry.isEnabled()) {
            return NOT_SET;
        }
        return endTime;
    }

    public long getRunningTime() {
        if (!ProfileEntry.isEnabled()) {
            return NOT_SET;
        }
        try {
            return runningTime.getElapsedMillis();
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
            // This -1 is the same value as NOT_SET.
            return -1;
        }
    }

    public long getWaitTime() {
        if (!ProfileEntry.isEnabled()) {
            return NOT_SET;
        }
        try {
            return waitingTime.getElapsedMillis();
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
            return -1;
        }
    }

    public long getEndToEndTime() {
        if (!ProfileEntry.isEnabled()) {
            return NOT_SET;
        }
        // Start 1000 and end 1250 give 250; before end() the result is -1 minus the start, and
        // with neither set it is 0.
        return getEndTime() - getStartTime();
    }

    /**
     * No isEnabled check of its own; the getters supply null or -1 when profiling is off.
     */
    public JsonProfileEntry toJsonEntry() {
        JsonProfileEntry jentry = new JsonProfileEntry();
        jentry.level = level;
        // The details map is shared rather than copied, so details added later also appear in the
        // snapshot.
        jentry.profileDetails = profileDetails.profileDetails;
        jentry.formattedStartTime = getFormattedTime(DEFAULT_DATE_PATTERN, getStartTime());
        jentry.formattedEndTime = getFormattedTime(DEFAULT_DATE_PATTERN, getEndTime());
        jentry.end2endTime = getEndToEndTime();
        jentry.runningTime = getRunningTime();
        jentry.waitTime = getWaitTime();
        return jentry;
    }

    /**
     * Returns a string representation of the profile.
     * 
     * NOTE: Currently, there are no separator chars, such as newline, between the profile details of each entry.
     * 
     * @return profile as string
     */
    public String getProfile() {
        if (!ProfileEntry.isEnabled()) {
            return "No Profiling Information available since Profiling is disabled.";
        }
        StringBuffer strb = new StringBuffer();
        strb.append("$Profile: ");
        // A report is built only once both stopwatches are stopped, as end() does; otherwise the
        // warning text is returned in its place.
        if (runningTime.stopped() && waitingTime.stopped()) {
            strb.append("@LEVEL = " + level);
            strb.append(" & @START_TIME = " + getFormattedTime(DEFAULT_DATE_PATTERN, getStartTime()));
            strb.append(" & @END_TIME = " + getFormattedTime(DEFAULT_DATE_PATTERN, getEndTime()));
            strb.append(" & @END2END_MS = " + getEndToEndTime());
            strb.append(" & @RUNNING_MS = " + getRunningTime());
            strb.append(" & @WAITING_MS = " + getWaitTime());
            // Details come out in HashMap iteration order, not the order they were added.
            strb.append(" & @DETAILS = " + profileDetails.toString());
        } else {
            String message = "ProfileEntry must be stopped before report can be generated.";
            logger.warn(message);
            strb.append(message);
        }
        return strb.toString();
    }
}
