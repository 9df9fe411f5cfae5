package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;

import org.apache.commons.text.StringEscapeUtils;

public class EscapeXml10Transform extends AbstractSingleAttrTransform<String, String> {
   public EscapeXml10Transform(AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   public String get(String storedValue) {
      // Escaping happens on read only, so "a<b" is stored as given and returned as "a&lt;b". Null
      // stays null.
      return StringEscapeUtils.escapeXml10(storedValue);
   }

   @Override
   protected String update(String newValue, String storedValue) {
      return newValue; //no escaping for update
   }
}
