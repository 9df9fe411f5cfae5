// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import javax.xml.datatype.XMLGregorianCalendar;

public class CustomizationSpecInfo {

   protected String name;
   protected String description;
   protected String type;
   protected XMLGregorianCalendar lastUpdateTime;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String value) {
      this.description = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public XMLGregorianCalendar getLastUpdateTime() {
      return lastUpdateTime;
   }

   public void setLastUpdateTime(XMLGregorianCalendar value) {
      this.lastUpdateTime = value;
   }
}
