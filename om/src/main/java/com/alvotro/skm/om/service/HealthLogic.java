package com.alvotro.skm.om.service;

import com.alvotro.skm.fw.security.AuditEntry;
import com.alvotro.skm.fw.security.AuditService;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;

/**
 * Logic to manage "health" property for objects
 */
public class HealthLogic {

   /**
    * Health states are stored as numeric strings in the "health" property value; healthToString
    * turns them into display labels.
    */
   public static final String STATE_UNKNOWN = "0";
   public static final String STATE_STARTING = "1";
   public static final String STATE_OK = "2";
   public static final String STATE_OFF = "3";

   public static final String HEALTH_PROP = "health";

   protected static final int AUDIT_CAT_DEVICE_HEALTH = 29; 

   /**
    * Creates "health" property for the object
    *
    * @param object Object to set health status
    */
   public static void init(ObjectBean object, boolean isObjectOn) throws ServiceException {
      //1. "health" property
      object.setProperty(new Property(HEALTH_PROP, isObjectOn ? STATE_UNKNOWN : STATE_OFF)); 
   }

   public static void setHealth(ObjectBean object, boolean isObjectOn, String health) throws ServiceException {
      //1. "health" property
      object.setProperty(new Property(HEALTH_PROP, isObjectOn ? health : STATE_OFF)); 
   }

   /**
    * Evaluate object health and update object heath property
    *
    * @param object Object to notify health monitor
    * @param lastUpdate time in millis when health property was updated last
    * @param expInterval health-check interval for the property
    */
   public static void onTimer(ObjectBean object, long lastUpdate, long expInterval) throws ServiceException {
      //if the status "OK" and there is no event from the device, set to "Unknown"
      if (STATE_OK.equals(object.getPropertyValue(HEALTH_PROP))) {
         // Only OK decays to Unknown, and only once the interval has strictly passed. With
         // lastUpdate 10000 and expInterval 5000, the state stays OK at time 15000 and becomes
         // Unknown at 15001.
         if (lastUpdate + expInterval < System.currentTimeMillis()) {
            object.setProperty(new Property(HEALTH_PROP, STATE_UNKNOWN));
         }
      }
   }

   /**
    * Notify health monitor that object on-off status was changed
    *
    * @param object The object that went on or offline
    * @param isObjectOn on or off
    */
   public static void onObjectOnOff(ObjectBean object, boolean isObjectOn) throws ServiceException {
      // Going off always forces Off. Coming on lifts only Off to Unknown, so a repeated on notice
      // leaves OK or Starting as they are.
      if (!isObjectOn) { //def. Turn Off
         object.setProperty(new Property(HEALTH_PROP, STATE_OFF));
      } else { //def. If on apply to only off status
         if (isObjectOn && STATE_OFF.equals(object.getPropertyValue(HEALTH_PROP))) {
            object.setProperty(new Property(HEALTH_PROP, STATE_UNKNOWN));
         }
      }
   }

   /**
    * Notify health monitor that object health was changed
    *
    * @param object The object whose health changed
    * @param oldValue Previous health status
    * @param newValue New health status
    * @param isOldValueDefault whether the previous value was the default one (no audit entry then)
    */
   public static void onHealthUpdate(ObjectBean object, String oldValue, String newValue, boolean isOldValueDefault) {

      // A change away from the default value writes no audit entry.
      if (!isOldValueDefault) {
         String newHValue = healthToString(newValue);

         // Any failure, from looking up the service through to submit, is swallowed, so a health
         // change never fails because of auditing.
         try {
            AuditService audit = ResourceManager.getInstance().getSecurityService();
            AuditEntry ae = audit.createEntry(AUDIT_CAT_DEVICE_HEALTH, object.getObjid());
            ae.addParameter(newHValue);

            // With no previous value, only the new label is recorded and no change detail is
            // added.
            if (oldValue != null)
               ae.addDetail(new String[]{"@AC", HEALTH_PROP, healthToString(oldValue), newHValue});

            audit.submit(ae);
         } catch (Exception ignore) {
            // audit failures are ignored
         }
      }
   }

   /**
    * Any value other than the four states maps to "Unknown". A null argument throws
    * NullPointerException, since equals is called on it.
    */
   public static String healthToString(String healthStatus) {
      if (healthStatus.equals(STATE_UNKNOWN)) {
         return "Unknown";
      } else {
         if (healthStatus.equals(STATE_STARTING)) {
            return "Starting";
         } else {
            if (healthStatus.equals(STATE_OK)) {
               return "OK";
            } else {
               if (healthStatus.equals(STATE_OFF)) {
                  return "Off";
               } else {
                  return "Unknown";
               }
            }
         }
      }
   }
}
