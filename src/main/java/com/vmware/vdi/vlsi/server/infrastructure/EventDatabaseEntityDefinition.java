/*
 * Declares how event database settings, admin event monitor settings and event strings map between
 * API field names and LDAP attributes. Stored attributes pair a name with an LDAP attribute, a
 * value transform and a fourth argument. Derived attributes wrap another AttrDefn in a transform,
 * forming chains such as API string to enum to stored string or integer. The DALEntityDefinitions
 * at the end group the public ends of these chains per LDAP object store. Static fields and blocks
 * run in textual order, so each definition must come before anything that refers to it.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.CHANGE_TRACKING_MAP;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.INT;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.MAP;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.STRING;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase.DatabaseType;
import com.vmware.vdi.adamwrapper.objects.EventsDatabase.EventLongevity;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.HostTransform;
import com.vmware.vdi.dal.transform.IntegerToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.EventDatabaseCName.EventDatabaseInfoCName;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;

import java.util.Map;

/**
 * A collection of information on how to store event database related
 * data in LDAP.
 */
public class EventDatabaseEntityDefinition {
   /**
    * Source of the API field names; each cname() call gives the external name of one field.
    */
   private static final EventDatabaseInfoCName INFO_NAME = new EventDatabaseInfoCName();
   
   /**
    * The raw host is held under an internal "$" name in pae-DatabaseHostName. Clients reach it
    * only through DATABASE_SERVER's HostTransform.
    */
   private static final AttrDefn<String> DATABASE_SERVER_STORED =
      new AttrDefn<String>("$databaseServer", "pae-DatabaseHostName", STRING, null);
   
   public static final AttrDefn<String> DATABASE_SERVER =
      new AttrDefn<String>(INFO_NAME.database.server.cname(),
         new HostTransform(DATABASE_SERVER_STORED));

   /**
    * Bottom of the database type chain: the enum's toString form in pae-DatabaseServerType, with
    * SQLSERVER's string as the fourth argument.
    */
   private static final AttrDefn<String> DATABASE_TYPE_STORED = 
      new AttrDefn<String>("$$database.type", "pae-DatabaseServerType",
                                   STRING, DatabaseType.SQLSERVER.toString());

   /**
    * Maps the in-memory database type to the string stored in LDAP.
    */
   
   private static final MapTransform<DatabaseType, String> DATABASE_TYPE_MEMORY_TRANSFORM = 
      new MapTransform<DatabaseType, String>(DATABASE_TYPE_STORED);
   
   static {
      // Entries are added after the transform is created. DATABASE_TYPE_IN_MEMORY holds this same
      // object, so it sees them once initialization has passed this block.
      DATABASE_TYPE_MEMORY_TRANSFORM.add(DatabaseType.MYSQL, DatabaseType.MYSQL.toString());
      DATABASE_TYPE_MEMORY_TRANSFORM.add(DatabaseType.ORACLE, DatabaseType.ORACLE.toString());
      DATABASE_TYPE_MEMORY_TRANSFORM.add(DatabaseType.SQLSERVER, DatabaseType.SQLSERVER.toString());
      DATABASE_TYPE_MEMORY_TRANSFORM.add(DatabaseType.POSTGRESQL, DatabaseType.POSTGRESQL.toString());
   }
   
   /**
    * Middle of the chain, typed as the DatabaseType enum under the internal name "$database.type".
    */
   public static final AttrDefn<DatabaseType> DATABASE_TYPE_IN_MEMORY =
      new AttrDefn<DatabaseType>("$database.type", DATABASE_TYPE_MEMORY_TRANSFORM);

   private static final MapTransform<String, DatabaseType> DATABASE_TYPE_TRANSFORM = 
      new MapTransform<String, DatabaseType>(DATABASE_TYPE_IN_MEMORY);
   
   static {
      // Maps the API string to the enum. For example, "ORACLE" becomes DatabaseType.ORACLE and is
      // then stored as DatabaseType.ORACLE.toString(). A new DatabaseType needs an entry in both
      // this block and the one above.
      DATABASE_TYPE_TRANSFORM.add("MYSQL", DatabaseType.MYSQL);
      DATABASE_TYPE_TRANSFORM.add("ORACLE", DatabaseType.ORACLE);
      DATABASE_TYPE_TRANSFORM.add("SQLSERVER", DatabaseType.SQLSERVER);
      DATABASE_TYPE_TRANSFORM.add("POSTGRESQL", DatabaseType.POSTGRESQL);
   }
   
   /**
    * Top of the type chain under the API name. EVENTDB_ENTITY and EVENTDB_TYPE list this field,
    * not the enum or stored forms.
    */
   private static final AttrDefn<String> DATABASE_TYPE = 
      new AttrDefn<String>(INFO_NAME.database.type.cname(),
                           DATABASE_TYPE_TRANSFORM);
   
   /**
    * Stored directly as an int in pae-DatabasePortNumber, with no derived layer on top.
    */
   public static final AttrDefn<Integer> DATABASE_PORT = 
      new AttrDefn<Integer>(INFO_NAME.database.port.cname(), 
                            "pae-DatabasePortNumber", INT, 1433);
   
   public static final AttrDefn<String> DATABASE_NAME = 
      new AttrDefn<String>(INFO_NAME.database.name.cname(),
                           "pae-DatabaseName", STRING, null);
   
   public static final AttrDefn<String>  DATABASE_USERNAME= 
      new AttrDefn<String>(INFO_NAME.database.userName.cname(),
                           "pae-DatabaseUsername", STRING, null);
   
   /**
    * The password string as stored, under an internal name. No entity below lists it directly;
    * only REDACTED_PASSWORD is listed.
    */
   public static final AttrDefn<String> DATABASE_PASSWORD = 
      new AttrDefn<String>("$database.password", "pae-DatabasePassword",
                           STRING, null);
   
   /**
    * API-facing password field of type SecureString, converted to and from DATABASE_PASSWORD by
    * PasswordTransform.
    */
   public static final AttrDefn<SecureString> REDACTED_PASSWORD = 
      new AttrDefn<SecureString>(INFO_NAME.database.password.cname(), 
                 new PasswordTransform(DATABASE_PASSWORD));
   
   public static final AttrDefn<String> DATABASE_TABLEPREFIX = 
      new AttrDefn<String>(INFO_NAME.database.tablePrefix.cname(),
                           "pae-DatabaseTablePrefix", STRING, null);
   
   public static final AttrDefn<Integer> DATABASE_QUERY_TIMEOUT = 
      new AttrDefn<Integer>(INFO_NAME.database.queryTimeout.cname(),
                            "pae-DatabaseQueryTimeoutInSecs", INT, 120);
   
   /**
    * Although it carries the _STORED suffix, this field is public, uses the API name and maps
    * straight onto pae-TimingProfilerDataLongevity.
    */
   public static final AttrDefn<Integer> DATABASE_TIMING_PROFILER_DATA_STORED = 
      new AttrDefn<Integer>(INFO_NAME.settings.timingProfilerDataLongevity.cname(),
                            "pae-TimingProfilerDataLongevity", INT,
                            7);
      
   /**
    * Bottom of the event longevity chain: an int in pae-EventDatabaseEventLongevity. Its fourth
    * argument, 5, is the code the block below pairs with THREE_MONTHS.
    */
   private static final AttrDefn<Integer> DATABASE_SHOW_EVENTS_FOR_STORED =
         new AttrDefn<Integer>("$settings.showEventsForTime", "pae-EventDatabaseEventLongevity",
                               INT, 5 );

   private static final MapTransform<EventLongevity, Integer> DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY =
         new MapTransform<EventLongevity, Integer>(DATABASE_SHOW_EVENTS_FOR_STORED);
   
   static {
      // Each longevity gets a fixed code from 0 to 6. Changing a code would make values already
      // stored in LDAP read back as a different longevity.
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.ONE_WEEK, 0);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.TWO_WEEKS, 1);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.THREE_WEEKS, 2);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.ONE_MONTH, 3);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.TWO_MONTHS, 4);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.THREE_MONTHS, 5);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY.add(EventLongevity.SIX_MONTHS, 6);
   }
   public static final AttrDefn<EventLongevity> DATABASE_SHOW_EVENTS_FOR_IN_MEMORY =
      new AttrDefn<EventLongevity>("$$settings.showEventsForTime", 
                                   DATABASE_SHOW_EVENTS_FOR_TRANSFORM_TO_MEMORY);
         
   private static final MapTransform<String, EventLongevity> DATABASE_SHOW_EVENTS_FOR_TRANSFORM =
         new MapTransform<String, EventLongevity>(DATABASE_SHOW_EVENTS_FOR_IN_MEMORY);
   
   static {
      // For example, a client sending "TWO_MONTHS" gets EventLongevity.TWO_MONTHS, which is stored
      // as 4.
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("ONE_WEEK", EventLongevity.ONE_WEEK);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("TWO_WEEKS", EventLongevity.TWO_WEEKS);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("THREE_WEEKS", EventLongevity.THREE_WEEKS);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("ONE_MONTH", EventLongevity.ONE_MONTH);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("TWO_MONTHS", EventLongevity.TWO_MONTHS);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("THREE_MONTHS", EventLongevity.THREE_MONTHS);
      DATABASE_SHOW_EVENTS_FOR_TRANSFORM.add("SIX_MONTHS", EventLongevity.SIX_MONTHS);
   }

   public static final AttrDefn<String> DATABASE_SHOW_EVENTS_FOR =
         new AttrDefn<String>(INFO_NAME.settings.showEventsForTime.cname(),
                              DATABASE_SHOW_EVENTS_FOR_TRANSFORM);

   /**
    * Shared name/value map in pae-NameValuePair. The two settings below each live as a single
    * entry of this one attribute.
    */
   public static final AttrDefn<ChangeTrackingMap<String, String>> NAME_VALUE_PAIR =
      new AttrDefn<ChangeTrackingMap<String, String>>("$nameValuePair",
         "pae-NameValuePair", CHANGE_TRACKING_MAP, null);
   
   /**
    * Supplies ChangeTrackingMap objects to both MapEntryTransforms below.
    */
   private static MapEntryTransform.Factory<ChangeTrackingMap<String, String>> emptyMapFactory = 
      MapEntryTransform.getChangeTrackingMapFactory();

   /**
    * Reads and writes the "Event Notification" entry of NAME_VALUE_PAIR. The extra "2 days"
    * argument is one of the strings the block below maps, to 2.
    */
   private static final AttrDefn<String> DATABASE_CLASSIFY_EVENTS_AS_NEW_STORED =
      new AttrDefn<String>("$settings.classifyEventsAsNewForDays", (MapEntryTransform<String, ChangeTrackingMap<String, String>>) new MapEntryTransform<String, ChangeTrackingMap<String, String>>(
         NAME_VALUE_PAIR, "Event Notification", "2 days", emptyMapFactory));

   private static final MapTransform<Integer, String> DATABASE_CLASSIFY_EVENTS_AS_NEW_TRANSFORM =
         new MapTransform<Integer, String>(DATABASE_CLASSIFY_EVENTS_AS_NEW_STORED);
   
   static {
      // Only 1 to 3 days have string forms here; for example, 3 is kept in the map entry as "3
      // days".
      DATABASE_CLASSIFY_EVENTS_AS_NEW_TRANSFORM.add(1, "1 day");
      DATABASE_CLASSIFY_EVENTS_AS_NEW_TRANSFORM.add(2, "2 days");
      DATABASE_CLASSIFY_EVENTS_AS_NEW_TRANSFORM.add(3, "3 days");
   }

   public static final AttrDefn<Integer> DATABASE_CLASSIFY_EVENTS_AS_NEW_DAYS =
      new AttrDefn<Integer>(INFO_NAME.settings.classifyEventsAsNewForDays.cname(), 
                            DATABASE_CLASSIFY_EVENTS_AS_NEW_TRANSFORM);

   /**
    * Uses the same map with the entry key "AdminEventCount". Unlike the entry above, it passes no
    * extra value argument.
    */
   private static final AttrDefn<String> ADMIN_EVENTS_COUNT_STORED =
      new AttrDefn<String>("$settings.adminEventCount", (MapEntryTransform<String, ChangeTrackingMap<String, String>>) 
         new MapEntryTransform<String, ChangeTrackingMap<String, String>>(
            NAME_VALUE_PAIR, "AdminEventCount", emptyMapFactory));

   /**
    * Exposes the count as an Integer through IntegerToStringTransform over the string map entry,
    * with 2000 as the transform's second argument.
    */
   public static final AttrDefn<Integer> ADMIN_EVENTS_COUNT =
      new AttrDefn<Integer>(INFO_NAME.settings.adminEventsCount.cname(),
                            new IntegerToStringTransform(ADMIN_EVENTS_COUNT_STORED, 2000));
   
   /**
    * Main event database entity. It lists only API-facing attributes; the internal ones are
    * reached through their transforms.
    */
   public static final DALEntityDefinition EVENTDB_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.EVENT_DATABASE,
                              DATABASE_SERVER,
                              DATABASE_TYPE,
                              DATABASE_PORT,
                              DATABASE_NAME,
                              DATABASE_USERNAME,
                              REDACTED_PASSWORD,
                              DATABASE_TABLEPREFIX,
                              DATABASE_SHOW_EVENTS_FOR,
                              DATABASE_QUERY_TIMEOUT,
                              DATABASE_TIMING_PROFILER_DATA_STORED);

   /**
    * Narrower definition on the same store that covers only the database type.
    */
   public static final DALEntityDefinition EVENTDB_TYPE = 
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.EVENT_DATABASE, DATABASE_TYPE);
   
   /**
    * These settings are kept on the admin event monitor store, not the event database store, and
    * both are backed by NAME_VALUE_PAIR.
    */
   public static final DALEntityDefinition EVENTDB_EVENTMONITOR_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.ADMIN_EVENT_MONITOR,
                                                     DATABASE_CLASSIFY_EVENTS_AS_NEW_DAYS, ADMIN_EVENTS_COUNT);
   
   /**
    * Map of event strings from pae-EventString, grouped by EVENT_TEMPLATES on the localization
    * templates store.
    */
   public static final AttrDefn<Map<String, String>> EVENT_MESSAGES = 
      new AttrDefn<Map<String, String>>("$eventStrings",
                                        "pae-EventString", MAP, null);
   
   public static final DALEntityDefinition EVENT_TEMPLATES = 
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.EVENT_LOCALIZATION_TEMPLATES, EVENT_MESSAGES);
}
