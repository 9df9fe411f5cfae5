// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventFilterSpecByTime {

   protected XMLGregorianCalendar beginTime;

   public XMLGregorianCalendar getBeginTime() {
      return beginTime;
   }

   public void setBeginTime(XMLGregorianCalendar value) {
      this.beginTime = value;
   }
}
