package com.vmware.daas.cloneprep.ldap.krb5;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Used to create an in-line configuration to control the logon process. The standard JVM configuration uses a file name to identify
 * the configuration files. This changes that by keeping the configuration in memory.
 */
public class DynamicConfiguration extends Configuration
{
   private final String configName;
   private final AppConfigurationEntry[] configEntries;

   public DynamicConfiguration(String configName, AppConfigurationEntry[] configEntries)
   {
      this.configName = configName;
      this.configEntries = configEntries;
   }

   @Override
   public AppConfigurationEntry[] getAppConfigurationEntry(String configName)
   {
      // Only the single configured name resolves. Every other name gets null, which means there
      // are no entries for that name.
      return configName.equals(this.configName)? configEntries : null;
   }

   /**
    * There is nothing to reload, because the entries live only in memory and are fixed at
    * construction.
    */
   @Override
   public void refresh()
   {
   }
}
