/*
 * Keeps one typed setting per known key in a static registry, which a static block fills with
 * validators and default text. clear puts every setting back to its default. initialize does the
 * same and then overlays the client's name/value pairs, looking up each name as a named key's
 * dotted name or as a public key's name or constant name. Readers call getProperty and cast the
 * result to the type the key's validator produces. All public methods lock on the class, so reads
 * never see a half-applied initialize.
 */
package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPConfigurationException;
import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.config.validators.BooleanValidator;
import com.vmware.daas.cloneprep.config.validators.IntegerValidator;
import com.vmware.daas.cloneprep.config.validators.StringValidator;
import com.vmware.daas.cloneprep.config.validators.TimeSpanValidator;
import java.util.HashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service's settings. Each key has a default; initialize() takes the values the client sends
 * (by the key's dotted name, or a public key's constant name) over those defaults.
 */
public final class ConfigManager {
   private static final CPLogger logger = new CPLogger(ConfigManager.class);

   /**
    * The insertion order is the registration order in the static block, and clear walks the
    * entries in that order; the map is only filled here, and after that only the values of the
    * entries change.
    */
   private static final Map<ConfigKey, ConfigProperty<?>> properties = new LinkedHashMap<>();

   static {
      // Each helper stores the key with a validator for its type and the default text; registering
      // a key twice would keep only the later entry.
      bool(NamedConfigKey.AD_LDAP_FOLLOW_REFERRALS, "false");
      bool(NamedConfigKey.CP_ENABLE_PROFILING, "false");
      bool(NamedConfigKey.CACHE_REFRESH_DATASTORE_STATS, "false");
      bool(NamedConfigKey.VAPI_ENABLED, "true");
      bool(PublicConfigKey.AD_AUTO_GENERATE_KRB5_CONF, "false");
      bool(PublicConfigKey.AD_REORDER_ON_FAILOVER, "true");
      bool(PublicConfigKey.TEARDOWN_ON_LAST_VC, "false");
      bool(PublicConfigKey.KRB5_DISABLE_REFERRALS, "false");

      integer(NamedConfigKey.AD_DNS_LOOKUP_RETRY_COUNT, "3");
      integer(NamedConfigKey.AD_LDAP_CONNECTION_POOL_INITIAL_SIZE, "1");
      integer(NamedConfigKey.AD_LDAP_CONNECTION_POOL_MAX_SIZE, "10");
      integer(NamedConfigKey.AD_OPERATION_MAX_RETRY_NUM, "3");
      integer(NamedConfigKey.AD_OPERATION_RETRY_STEP_SEC, "5");
      integer(NamedConfigKey.WFE_MAX_TASKS, "100");
      integer(NamedConfigKey.WFE_MAX_VC_TASKS, "20");
      integer(NamedConfigKey.WFE_WORK_THREAD_COUNT, "8");
      integer(NamedConfigKey.CACHE_BASIC_REFRESH_RATE, "1");
      integer(NamedConfigKey.CACHE_DATASTORE_REFRESH_RATE, "5");
      integer(NamedConfigKey.CACHE_FULL_REFRESH_RATE, "30");

      string(NamedConfigKey.AD_LDAP_KERBEROS_CONFIG_FILE_PATH, "krb5.conf");

      timeSpan(NamedConfigKey.AD_DNS_LOOKUP_RETRY_INITIAL_INTERVAL, "1s");
      timeSpan(NamedConfigKey.AD_LDAP_DEFUNCT_CONTEXT_TTL, "10m");
      timeSpan(NamedConfigKey.CP_PROGRESS_UPDATE_TIMEOUT, "30s");
      timeSpan(NamedConfigKey.CP_PROGRESS_IDLE_EXPIRATION, "30m");
      timeSpan(NamedConfigKey.INTERNAL_VM_SWEEPER_INITIAL_WAKEUP_INTERVAL, "5m");
      timeSpan(NamedConfigKey.INTERNAL_VM_SWEEPER_WAKEUP_INTERVAL, "30m");
      timeSpan(NamedConfigKey.INTERNAL_FOLDER_PROTECT_WAKEUP_RATE, "30m");
      timeSpan(NamedConfigKey.PARENT_RECOVER_INITIAL_WAKEUP_INTERVAL, "5m");
      timeSpan(NamedConfigKey.PARENT_RECOVER_WAKEUP_INTERVAL, "30m");
      timeSpan(NamedConfigKey.MOVE_INTERNAL_VMS_WAKEUP_INTERVAL, "30m");
      timeSpan(NamedConfigKey.CACHE_REFRESH_WAKEUP_INTERVAL, "1m");
      timeSpan(NamedConfigKey.VC_TASK_TIMEOUT, "30m");
      timeSpan(NamedConfigKey.INTERNAL_TEMPLATE_CUSTOMIZATION_TIMEOUT, "30m");
      timeSpan(NamedConfigKey.INTERNAL_TEMPLATE_POWER_OFF_TIMEOUT, "10m");
      timeSpan(NamedConfigKey.PARENT_TEMPLATE_QUIESCING_TIMEOUT, "10m");
      timeSpan(NamedConfigKey.REPLICA_VM_CUSTOMIZATION_TIMEOUT, "30m");
      timeSpan(NamedConfigKey.REPLICA_VM_SYSPREP_CUSTOMIZATION_TIMEOUT, "30m");
      timeSpan(NamedConfigKey.REPLICA_VM_POWER_OFF_TIMEOUT, "10m");
      timeSpan(NamedConfigKey.CLONE_CUSTOMIZATION_TIMEOUT, "30m");
      timeSpan(PublicConfigKey.AD_LDAP_CONNECT_TIMEOUT, "30s");
      timeSpan(PublicConfigKey.AD_LDAP_RESPONSE_TIMEOUT, "60s");

      // Parses every default once, so getProperty returns real values before any initialize; a
      // default its validator rejects throws IllegalStateException here and stops the class from
      // loading.
      clear();
   }

   private ConfigManager() {
   }

   private static void bool(final ConfigKey key, final String def) {
      properties.put(key, new ConfigProperty<>(key, new BooleanValidator(), def));
   }

   private static void integer(final ConfigKey key, final String def) {
      properties.put(key, new ConfigProperty<>(key, new IntegerValidator(), def));
   }

   private static void string(final ConfigKey key, final String def) {
      properties.put(key, new ConfigProperty<>(key, new StringValidator(), def));
   }

   private static void timeSpan(final ConfigKey key, final String def) {
      properties.put(key, new ConfigProperty<>(key, new TimeSpanValidator(), def));
   }

   /**
    * Returns null when no named or public key matches the name.
    */
   private static ConfigKey findKey(final String name) {
      ConfigKey key = NamedConfigKey.fromKeyName(name);
      if (key == null) {
         for (PublicConfigKey k : PublicConfigKey.values()) {
            // A public key matches either by its key name or by its enum constant name.
            if (k.getKeyName().equals(name) || k.name().equals(name)) {
               key = k;
            }
         }
      }
      return key;
   }

   /**
    * Sets every key back to its default, then applies the given values. Every invalid value is
    * reported together; the others are kept.
    */
   public static synchronized void initialize(final Map<String, String> initMap)
         throws CPConfigurationException {
      // Resetting first means a key left out of this map drops back to its default rather than
      // keeping a value from an earlier call.
      clear();
      // A null map just leaves every key at its default.
      if (initMap == null) {
         return;
      }
      List<Throwable> causes = new ArrayList<>();
      for (Map.Entry<String, String> e : initMap.entrySet()) {
         ConfigKey key = findKey(e.getKey());
         if (key == null) {
            logger.warn("Ignoring unknown config property {}", e.getKey());
            continue;
         }
         try {
            // A rejected value leaves this key at the default set by clear, because setValue
            // stores only after parsing and validation both pass.
            properties.get(key).setValue(e.getValue());
         } catch (CPInvalidConfigPropertyException ex) {
            causes.add(ex);
         }
      }
      if (!causes.isEmpty()) {
         // Thrown only after every entry has been tried, so the valid values stay applied; each
         // cause is one rejected key.
         throw new CPConfigurationException(causes);
      }
   }

   /**
    * Sets every key back to its default.
    */
   public static synchronized void clear() {
      // The first invalid default ends the loop, and keys after it keep their old values.
      for (ConfigProperty<?> p : properties.values()) {
         try {
            p.reset();
         } catch (CPInvalidConfigPropertyException e) {
            throw new IllegalStateException("Invalid default for " + p.getKey(), e);
         }
      }
   }

   /**
    * Returns null for a key that was never registered here; otherwise the value is whatever type
    * the key's validator parsed, e.g. a TimeSpan for time keys.
    */
   public static synchronized Object getProperty(final ConfigKey key) {
      ConfigProperty<?> p = properties.get(key);
      return p == null ? null : p.getValue();
   }
}
