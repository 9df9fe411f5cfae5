// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class EventFilterSpec {

   protected EventFilterSpecByEntity entity;
   protected EventFilterSpecByTime time;
   protected List<String> eventTypeId;

   public EventFilterSpecByEntity getEntity() {
      return entity;
   }

   public void setEntity(EventFilterSpecByEntity value) {
      this.entity = value;
   }

   public EventFilterSpecByTime getTime() {
      return time;
   }

   public void setTime(EventFilterSpecByTime value) {
      this.time = value;
   }

   public List<String> getEventTypeId() {
      if (eventTypeId == null) {
         eventTypeId = new ArrayList<>();
      }
      return eventTypeId;
   }
}
