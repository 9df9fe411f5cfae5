/*
 * Describes a JAAS login entry for the JDK Krb5LoginModule with the REQUIRED flag. Its options are
 * set by chained setters. create starts each entry with an empty HashMap. The setters write into
 * the same map object that was passed to the superclass constructor.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

public class Krb5LoginModuleConfigEntry extends AppConfigurationEntry {

   /**
    * JAAS loads the login module by this class name.
    */
   private static final String DEFAULT_LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule";
   /**
    * REQUIRED means this module must succeed for the whole login to succeed.
    */
   private static final LoginModuleControlFlag DEFAULT_CONTROL_FLAG = LoginModuleControlFlag.REQUIRED;

   /**
    * The option map holds only strings, so boolean options are stored as "true" or "false".
    */
   private static final String KLM_TRUE = "true";
   private static final String KLM_FALSE = "false";

   /**
    * KLM Boolean debug option.
    */
   private static final String KLM_DEBUG = "debug";

   /**
    * KLM Boolean refreshKrb5Config option.
    */
   private static final String KLM_REFRESH_KRB5_CONFIG = "refreshKrb5Config";

   /**
    * KLM Boolean doNotPrompt option.
    */
   private static final String KLM_DO_NOT_PROMPT = "doNotPrompt";

   /**
    * KLM String keyTab option.
    */
   private static final String KLM_KEYTAB = "keyTab";

   /**
    * KLM String principal option.
    */
   private static final String KLM_PRINCIPAL = "principal";

   /**
    * KLM Boolean storeKey option.
    */
   private static final String KLM_STORE_KEY = "storeKey";

   /**
    * KLM String ticketCache option.
    */
   private static final String KLM_TICKET_CACHE = "ticketCache";

   /**
    * KLM Boolean useKeyTab option.
    */
   private static final String KLM_USE_KEYTAB = "useKeyTab";

   /**
    * KLM Boolean useTicketCache option.
    */
   private static final String KLM_USE_TICKET_CACHE = "useTicketCache";

   /**
    * Keeps a reference to the map given to super, so setters can add options after construction.
    */
   private final Map<String, String> options;

   /**
    * Private; instances come only from create.
    */
   private Krb5LoginModuleConfigEntry(String loginModuleName, LoginModuleControlFlag controlFlag, Map<String,String> options)
   {
      super(loginModuleName, controlFlag, options);
      this.options = options;
   }


   public static Krb5LoginModuleConfigEntry create()
   {
      // A new map for each entry, so two entries never share options.
      HashMap<String, String> options = new HashMap<>();
      Krb5LoginModuleConfigEntry kc = new Krb5LoginModuleConfigEntry(DEFAULT_LOGIN_MODULE_NAME, DEFAULT_CONTROL_FLAG, options);
      return kc;
   }

   public Krb5LoginModuleConfigEntry setDebug(boolean value)
   {
      return setBooleanOption(KLM_DEBUG, value);
   }

   /**
    * Makes the login module reload the Kerberos configuration file before logging in.
    */
   public Krb5LoginModuleConfigEntry setRefreshkrb5Config(boolean value)
   {
      return setBooleanOption(KLM_REFRESH_KRB5_CONFIG, value);
   }

   /**
    * When true, the login module does not prompt for a password.
    */
   public Krb5LoginModuleConfigEntry setDoNotPrompt(boolean value)
   {
      return setBooleanOption(KLM_DO_NOT_PROMPT, value);
   }

   /**
    * Also sets useKeyTab: setKeyTab("a.keytab") leaves keyTab=a.keytab and useKeyTab=true.
    */
   public Krb5LoginModuleConfigEntry setKeyTab(String keyTabFilename)
   {
      options.put(KLM_KEYTAB, keyTabFilename);
      setUseKeyTab(true);
      return this;
   }

   public Krb5LoginModuleConfigEntry setPrincipal(String principal)
   {
      options.put(KLM_PRINCIPAL, principal);
      return this;
   }

   public Krb5LoginModuleConfigEntry setStoreKey(boolean value)
   {
      return setBooleanOption(KLM_STORE_KEY, value);
   }

   /**
    * Like setKeyTab, this also turns on the matching flag, useTicketCache=true.
    */
   public Krb5LoginModuleConfigEntry setTicketCache(String filename)
   {
      options.put(KLM_TICKET_CACHE, filename);
      setUseTicketCache(true);
      return this;
   }

   public Krb5LoginModuleConfigEntry setUseKeyTab(boolean value)
   {
      return setBooleanOption(KLM_USE_KEYTAB, value);
   }

   public Krb5LoginModuleConfigEntry setUseTicketCache(boolean value)
   {
      return setBooleanOption(KLM_USE_TICKET_CACHE, value);
   }

   /**
    * A second call with the same key overwrites the earlier value; it returns this so calls can be
    * chained.
    */
   public Krb5LoginModuleConfigEntry setBooleanOption(String key, boolean value)
   {
      options.put(key, value ? KLM_TRUE : KLM_FALSE);
      return this;
   }

}
