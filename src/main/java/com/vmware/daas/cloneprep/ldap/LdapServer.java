/*
 * Immutable host and port of one directory server; toString renders it as host:port for log and
 * error messages.
 */
package com.vmware.daas.cloneprep.ldap;

/**
 * One directory server: host and port.
 */
public class LdapServer {
   private final String host;
   private final int port;

   public LdapServer(final String host, final int port) {
      this.host = host;
      this.port = port;
   }

   public String getHost() {
      return host;
   }

   public int getPort() {
      return port;
   }

   @Override
   public String toString() {
      return host + ":" + port;
   }
}
