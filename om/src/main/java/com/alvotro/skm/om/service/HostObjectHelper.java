/*
 * Pushes a change on a parent object out to every object that objectManager lists as its
 * dependant, either by setting one property on each or by deleting each one. Each dependant is
 * handled under its own write lock: change it, queue a notification from its change log, persist
 * it, then clear the log.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;

public class HostObjectHelper {

   private static ObjectManager objectManager = ObjectManager.getInstance();
   private static NotificationManager notificationManager = NotificationManager.getInstance();

   /**
    * A failure on one dependant propagates and leaves the later ones unchanged, but that
    * dependant's lock is still released in finally.
    */
   public static void updateDependents(ObjectBean parentObject, Property property) throws ServiceException {
      for (final ObjectBean object : objectManager.findDependants(parentObject)) {
         try {
            object.getLock().writeLock().lock();
            object.setProperty(property);
            // Must come before the clear, because add reads the change log to build the diff.
            notificationManager.add(object);
            objectManager.persist(object);
            // Clearing stops the same changes from being sent again with the next add.
            object.getChangeLog().clear();
         } finally {
            object.getLock().writeLock().unlock();
         }
      }
   }

   public static void deleteDependents(ObjectBean parentObject) throws ServiceException {
      for (final ObjectBean object : objectManager.findDependants(parentObject)) {
         try {
            object.getLock().writeLock().lock();
            // The deletion is recorded before notify and persist, in the same order as in
            // updateDependents.
            objectManager.delete(object);
            notificationManager.add(object);
            objectManager.persist(object);
            object.getChangeLog().clear();
         } finally {
            object.getLock().writeLock().unlock();
         }
      }
   }
}
