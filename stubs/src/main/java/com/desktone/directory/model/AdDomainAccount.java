// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.desktone.directory.model;

public class AdDomainAccount {

   public Object getStatus() { return null; }
   public Object getLoginName() { return null; }
}
