package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.vlsi.cname.CName;

public class HealthUtil {
   /**
    * Create attribute definition for trackerAttrName using specified cname and
    * with the transform.
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(
      CName<?> name,
      String trackerAttrName, TrackerAttrTransform<T> transform) {
      // The cname comes from the supplied name alone and need not match the tracker attribute
      // name.
      return new AttrDefn<T>(name.cname(), trackerAttrName, transform);
   }

   /**
    * Create attribute definition for value and with the transform.
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(
      CName<?> name,
      Enum<?> trackerAttrName, TrackerAttrTransform<T> transform) {
      // The tracker attribute name comes from the enum's toString(), not name(), so an enum that
      // overrides toString changes the key used.
      return new AttrDefn<T>(name.cname(), trackerAttrName.toString(), transform);
   }

   /**
    * Create attribute definition for trackerAttrName and with the transform.
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(
      String trackerAttrName, TrackerAttrTransform<T> transform) {
      // With no cname given, one is made by prefixing "$" to the tracker attribute name. For
      // example, "status" gives cname "$status" over tracker attribute "status".
      return new AttrDefn<T>("$" + trackerAttrName, trackerAttrName, transform);
   }

   /**
    * Create attribute definition for value and with the transform.
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(
      Enum<?> trackerAttrName, TrackerAttrTransform<T> transform) {
      return createHealthAttrDefn(trackerAttrName.toString(), transform);
   }

   /**
    * Create attribute definition using specified cname and with the
    * transform.
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(
      CName<?> name,
      AttrTransform<T> transform) {
      return new AttrDefn<T>(name.cname(), transform);
   }
}
