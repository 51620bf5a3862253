/*
 * Buffers changes to objects and publishes them in batches. add() merges each object's change log
 * into one SKMObjectDiff per object id and arms a sender thread. That thread waits until it is
 * armed, sleeps 200 ms so more changes can pile up, and then send() swaps out the buffer and
 * publishes it twice: once as a Thrift objectUpdated call and once as a JSON text message on a JMS
 * topic of the same name. start() must have run for batches to go out; until then diffs only
 * accumulate. The instance is a lazily created singleton.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectChangeLog;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.MethodInfo;
import com.alvotro.skm.om.iface.ObjectNotification;
import com.alvotro.skm.om.iface.ParameterInfo;
import com.alvotro.skm.om.iface.SKMObjectDiff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Collects object changes and sends them as notifications to clients
 */
class NotificationManager {

   /**
    * Used both as the Thrift output protocol topic and as the JMS topic name.
    */
   private static final String OM_N10N_TOPIC = "skm.om.notifications";
   /**
    * Batching delay between the wake-up and the send.
    */
   private static final long N10N_TIMEOUT = 200; // msec
   private static final Logger logger = Logger.getLogger(NotificationManager.class);
   private static NotificationManager instance = null;
   /**
    * Guards the swap of diffCache in send against a concurrent merge in add.
    */
   private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
   /**
    * Pending diff per object id; send replaces the whole map rather than clearing it.
    */
   private ConcurrentMap<Integer, SKMObjectDiff> diffCache = new ConcurrentHashMap<Integer, SKMObjectDiff>();
   private SenderThread senderThread;

   /**
    * synchronized so that two first callers cannot create two instances.
    */
   protected static synchronized NotificationManager getInstance() {
      if (instance == null) {
         instance = new NotificationManager();
      }

      return instance;
   }

   /**
    * A Thread cannot be restarted, so after done() a fresh SenderThread is built.
    */
   public void start() {
      if (senderThread == null || !senderThread.isWorking()) {
         senderThread = new SenderThread();
         senderThread.start();
      }
   }

   public void shutdown() {
      if (senderThread != null) {
         // Diffs still in the cache at this point are not sent.
         senderThread.done();
      }
   }

   /**
    * Objects with notifications off or an empty change log are skipped. Repeated changes to one
    * object merge: if object 7 sets health to "2" and then to "0" before a send, the diff for 7
    * carries only health "0".
    */
   public void add(final ObjectBean object) throws ServiceException {
      if (object.isEnableNotifications()) {
         if (!object.getChangeLog().isEmpty()) {
            rwLock.writeLock().lock();
            SKMObjectDiff objDiff = diffCache.get(object.getObjid());

            if (objDiff == null) {
               objDiff = new SKMObjectDiff();
               changeLog2SKMObjectDiff(objDiff, object);
               diffCache.put(object.getObjid(), objDiff);
            } else {
               changeLog2SKMObjectDiff(objDiff, object);
            }
            rwLock.writeLock().unlock();

            // Without a sender thread, the diff stays cached until start() runs and a later add
            // arms it.
            if (senderThread != null) {
               senderThread.arm();
            }

            if (logger.isDebugEnabled()) {
               logger.debug("NotificationManager.add: objid=" + object.getObjid() + " diff=" + objDiff.toString());
            }
         }
      }
   }

   private void send() {
      logger.debug("NotificationManager.send()");

      // An empty cache means nothing is published on this wake-up.
      if (!diffCache.isEmpty()) {
         Map<Integer, SKMObjectDiff> cacheCopy = null;

         try {
            rwLock.writeLock().lock();
            // After the swap, adds go into the fresh map and land in the next batch.
            cacheCopy = diffCache;
            diffCache = new ConcurrentHashMap<Integer, SKMObjectDiff>();
         } finally {
            rwLock.writeLock().unlock();
         }

         if (logger.isDebugEnabled()) {
            logger.debug("NotificationManager.send(): " + cacheCopy.size() + " objects are updated");
         }
         if (cacheCopy != null) {
            ThriftConnector connector = null;

            try {
               connector = ResourceManager.getInstance().getThriftConnectorFactory().getConnector();
               // The whole map goes out in one call, and the connector is closed in finally either
               // way.
               ObjectNotification.Iface notificationService = new ObjectNotification.Client(connector.getOutProtocol(OM_N10N_TOPIC));
               notificationService.objectUpdated(cacheCopy);

               if (logger.isDebugEnabled()) {
                  logger.debug("NotificationManager.flush(): notification=" + cacheCopy.toString());
               }
            } catch (Exception e) {
               // A Thrift failure is only logged and does not stop the JMS send below.
               logger.error("Error sending Object notification", e);
            } finally {
               if (connector != null) {
                  connector.close();
               }
            }

            Connection connection = null;

            try {
               // JSON encoding
               JSONObject rootNode = new JSONObject();
               // The resulting shape is
               // {"ObjectNotification":{"7":{"property":{"health":"0"},"method":{"reset":{"displayname":..,"desc":..,"parameters":[{"name":..,"required":true,"type":..}]}}}}}.
               // Empty sections and null display names or descriptions are left out.
               JSONObject notificationNode = new JSONObject();
               rootNode.put("ObjectNotification", notificationNode);

               for (Map.Entry<Integer, SKMObjectDiff> e : cacheCopy.entrySet()) {
                  JSONObject objdiffNode = new JSONObject();
                  // Object ids become string keys, since JSON keys are strings.
                  notificationNode.put(e.getKey().toString(), objdiffNode);
                  SKMObjectDiff objectdiff = e.getValue();

                  if (objectdiff.getPropertiesSize() > 0) {
                     JSONObject propertyNode = new JSONObject();
                     objdiffNode.put("property", propertyNode);

                     for (Map.Entry<String, String> p : objectdiff.getProperties().entrySet()) {
                        propertyNode.put(p.getKey(), p.getValue());
                     }
                  }
                  
                  if (objectdiff.getMethodsSize() > 0) {
                     JSONObject methodsNode = new JSONObject();
                     objdiffNode.put("method", methodsNode);

                     for (MethodInfo m : objectdiff.getMethods()) {
                        JSONObject methodNode = new JSONObject();
                        methodsNode.put(m.getName(), methodNode);

                        if (m.getDisplayname() != null) {
                           methodNode.put("displayname", m.getDisplayname());
                        }

                        if (m.getDesc() != null) {
                           methodNode.put("desc", m.getDesc());
                        }

                        if (m.getParametersSize() > 0) {
                           JSONArray parametersNode = new JSONArray();
                           methodNode.put("parameters", parametersNode);

                           for (ParameterInfo pi : m.getParameters()) {
                              JSONObject parameterNode = new JSONObject();
                              parametersNode.put(parameterNode);
                              parameterNode.put("name", pi.getName());
                              parameterNode.put("required", pi.isIsrequired());
                              parameterNode.put("type", pi.getType());

                              if (pi.getDesc() != null) {
                                 parameterNode.put("desc", pi.getDesc());
                              }
                           }
                        }
                     }
                  }
               }

               String messagePayload = rootNode.toString();
               if (logger.isDebugEnabled()) {
                  logger.debug("NotificationManager.send(): JSON message: " + messagePayload);
               }

               // JMS send
               connection = ResourceManager.getInstance().getConnectionFactory().createConnection();
               connection.start();

               Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
               Destination destination = session.createTopic(OM_N10N_TOPIC);
               // The producer has no fixed destination; the topic is given with each send.
               MessageProducer producer = session.createProducer(null);
               // With non-persistent delivery, the broker does not store the message to disk.
               producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

               TextMessage message = session.createTextMessage();
               message.setStringProperty("content-type", "application/json");
               message.setText(messagePayload);

               // A new connection is made for each batch and closed in finally.
               producer.send(destination, message);
            } catch (JSONException e) {
               logger.error("Failed to serialize object notification onto JSON", e);
            } catch (JMSException e) {
               logger.error("Failed to send JMS object notification", e);
            } finally {
               if (connection != null) {
                  try {
                     connection.close();
                  } catch (JMSException e) {
                     // A failure to close is ignored; the send outcome has already been logged.
                     ;
                  }
               }
            }
         }
      }
   }

   /**
    * Properties merge by name, so a later value overwrites an earlier one. A non-empty method list
    * instead replaces the previous methods wholesale through unsetMethods, so the diff lists only
    * the most recently reported methods.
    */
   private void changeLog2SKMObjectDiff(SKMObjectDiff objDiff, final ObjectBean object) {
      if (!object.getChangeLog().getProperties().isEmpty()) {
         for (Map.Entry<String, ObjectChangeLog.PropertyChangeData> pcdEntry : object.getChangeLog().getProperties().entrySet()) {
            objDiff.putToProperties(pcdEntry.getKey(), pcdEntry.getValue().value);
         }
      }

      if (!object.getChangeLog().getMethods().isEmpty()) {
         objDiff.unsetMethods();

         for (MethodDesc method : object.getChangeLog().getMethods()) {
            MethodInfo methodInfo = new MethodInfo();
            methodInfo.setName(method.getName());
            methodInfo.setDisplayname(method.getDisplayName());
            methodInfo.setDesc(method.getDescription());

            // Methods without parameters get no parameter list, and send() then leaves that list
            // out of the JSON.
            if (method.getParameters().length > 0) {
               MethodDesc.ParameterDesc[] params = method.getParameters();

               for (int j = 0; j < params.length; j++) {
                  ParameterInfo parameterInfo = new ParameterInfo();
                  parameterInfo.setName(params[j].getName());
                  parameterInfo.setDesc(params[j].getDescription());
                  parameterInfo.setType(params[j].getType());
                  parameterInfo.setIsrequired(params[j].isRequired());
                  methodInfo.addToParameters(parameterInfo);
               }
            }

            objDiff.addToMethods(methodInfo);
         }
      }
   }

   /**
    * A worker that sleeps until arm() is called, waits N10N_TIMEOUT, and then calls send().
    * isWorking limits it to one start and ends the loop; armed collapses many arms into one
    * wake-up.
    */
   private class SenderThread extends java.lang.Thread {

      private AtomicBoolean isWorking = new AtomicBoolean(false);
      private AtomicBoolean armed = new AtomicBoolean(false);
      private Object syncObject = new Object();

      public SenderThread() {
         super();
      }

      @Override
      public void start() {
         // compareAndSet makes a second start a no-op instead of an IllegalThreadStateException.
         if (isWorking.compareAndSet(false, true)) {
            super.start();
         }
      }

      public boolean isWorking() {
         return isWorking.get();
      }

      public void arm() {
         // Only the first arm since the last send notifies the thread; later arms find the flag
         // already set and return at once.
         if (armed.compareAndSet(false, true)) {
            synchronized (syncObject) {
               logger.debug("NotificationManager.SenderThread.run(): wake up sender");
               syncObject.notify();
            }
         }
      }

      public void done() {
         isWorking.set(false);
         // The interrupt breaks out of wait or sleep, so the loop sees isWorking false and ends.
         this.interrupt();
      }

      @Override
      public void run() {
         while (isWorking.get()) {
            try {
               synchronized (syncObject) {
                  // The loop skips waiting when an arm arrived before wait was reached, and it
                  // also covers spurious wakeups.
                  while (!armed.get()) {
                     syncObject.wait();
                  }
               }
               // collect further changes before sending
               Thread.sleep(N10N_TIMEOUT);
               // Cleared only after the sleep, so adds made during the sleep do not notify again.
               // Their diffs are already in the cache and go out with this send.
               armed.set(false);
               send();
            } catch (InterruptedException e) {
               // Restores the interrupt flag; after done() the isWorking check then ends the loop.
               this.interrupt();
            }
         }
      }
   }
}
