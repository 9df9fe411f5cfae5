package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.tracker.TrackerAttrTransform;
import com.solbevo.vdi.vlsi.cname.CName;

/**
 * Utility class for health manager and health managed object classes.
 */
public class HealthUtil {

   /**
    * Returns AttrDefn, with given properties provided.
    *
    * @param cname
    *       vDCName
    * @param trackerName
    *       attribute in inventory object
    * @param converter
    *       converter
    * @return
    *       {@link AttrDefn}
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(CName<?> cname, String trackerName,
         TrackerAttrTransform<T> converter) {
      // The cname string becomes the first argument and the tracker attribute name the second, so
      // the two names can differ.
      return new AttrDefn<T>(cname.cname(), trackerName, converter);
   }

   /**
    * Returns AttrDefn, with given properties provided.
    *
    * @param cname
    *       vDCName
    * @param trackableAttr
    *       attribute in inventory object
    * @param converter
    *       converter
    * @return
    *       {@link AttrDefn}
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(CName<?> cname, Enum<?> trackableAttr,
         TrackerAttrTransform<T> converter) {
      // The tracker name comes from the enum's toString(). That is the constant's name unless the
      // enum overrides toString, in which case the override's text is used.
      return new AttrDefn<T>(cname.cname(), trackableAttr.toString(), converter);
   }

   /**
    * Returns AttrDefn, with given properties provided.
    *
    * @param trackerAttr
    *       attribute in inventory object
    * @param converter
    *       converter
    * @return
    *       {@link AttrDefn}
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(String trackerAttr,
         TrackerAttrTransform<T> converter) {
      // With no cname, the first argument is the tracker attribute prefixed with "$". For example,
      // "status" gives "$status" and "status".
      return new AttrDefn<T>("$" + trackerAttr, trackerAttr, converter);
   }

   /**
    * Returns AttrDefn, with given properties provided.
    *
    * @param trackerAttr
    *       attribute in inventory object
    * @param converter
    *       converter
    * @return
    *       {@link AttrDefn}
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(Enum<?> trackerAttr, TrackerAttrTransform<T> converter) {
      // Delegates to the String form, so the same "$" prefix rule applies to the enum's toString()
      // text.
      return createHealthAttrDefn(trackerAttr.toString(), converter);
   }

   /**
    * Returns AttrDefn, with given properties provided.
    *
    * @param cname
    *       vDCName
    * @param converter
    *       converter
    * @return
    *       {@link AttrDefn}
    */
   public static <T> AttrDefn<T> createHealthAttrDefn(CName<?> cname, AttrTransform<T> converter) {
      // No tracker attribute name is passed here, and the converter is a plain AttrTransform
      // rather than a TrackerAttrTransform.
      return new AttrDefn<T>(cname.cname(), converter);
   }

}
