// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class GuestProcessInfo {

   protected String name;
   protected long pid;
   protected String owner;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public long getPid() {
      return pid;
   }

   public void setPid(long value) {
      this.pid = value;
   }

   public String getOwner() {
      return owner;
   }

   public void setOwner(String value) {
      this.owner = value;
   }
}
