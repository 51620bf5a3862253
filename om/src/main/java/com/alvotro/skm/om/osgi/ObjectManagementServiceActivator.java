/*
 * Starts the object management service, then schedules a timer that repeatedly calls
 * OMServiceBean.timeout, and builds a bounded thread pool that it hands to an MBusListener. stop()
 * tears these down in the opposite order: the listener goes first and the service goes last. The
 * setters push the injected data source, Thrift connector factory, security service and JMS
 * connection factory into the ResourceManager singleton, where the service classes look them up.
 * Each lifecycle call and each timer tick builds a new OMServiceBean instead of keeping one.
 */
package com.alvotro.skm.om.osgi;

import com.alvotro.skm.fw.mbus.resource.ThriftConnectorFactory;
import com.alvotro.skm.fw.security.SecurityService;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.mbussvc.MBusListener;
import com.alvotro.skm.om.service.OMServiceBean;
import com.alvotro.skm.om.service.ResourceManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Object Management service activator
 */
public class ObjectManagementServiceActivator {

   private static final Logger logger = Logger.getLogger(ObjectManagementServiceActivator.class);

   private static final int CORE_POOL_SIZE = 3;
   private static final int MAX_POOL_SIZE = 10;
   private static final long KEEP_ALIVE_TIME = 10L;
   private static final int MAX_QUEUE_SIZE = 500;

   private MBusListener mbusListener;
   private ThreadPoolExecutor tpExecutor;
   private Timer objectMonitoringTimer;
   /**
    * Also passed to each timer tick as the interval argument of timeout.
    */
   private long objectMonitoringPeriod = 5000; // msec

   public void start() {

      logger.info("ObjectManagementServiceActivator.start(): beginnging initialization");
      // initialize Object Management Service
      try {
         OMServiceBean omservice = new OMServiceBean();
         omservice.startup(false);
      } catch (ServiceException e) {
         e.log(logger, "Failed to initilize Object Management service");
         // Returning here leaves the timer, executor and listener fields null, which is why stop()
         // checks each one for null.
         return; // exit
      }
      objectMonitoringTimer = new Timer("Timer:OMService");
      // The first tick comes after twice the period, 10000 ms with the default, and then one every
      // 5000 ms. Each run reports 5000 ms to timeout.
      objectMonitoringTimer.schedule(new ObjectMonitoringTimeTask(objectMonitoringPeriod), objectMonitoringPeriod * 2, objectMonitoringPeriod);
      tpExecutor = new CustomThreadPoolExecutor();
      mbusListener = new MBusListener(tpExecutor);
      try {
         // A listener failure is only logged; the timer and the pool keep running.
         mbusListener.start();
      } catch (Exception e) {
         logger.error("Failed to start MBusListener", e);
      }

      logger.info("ObjectManagementServiceActivator.start(): started. timer interval is " + objectMonitoringPeriod + " (msec)");
   }

   public void stop() {
      logger.info("ObjectManagementServiceActivator.stop()");
      // shutdown message bus listener
      if (mbusListener != null) {
         // The listener stops first, so no new work reaches the pool before the pool is shut down.
         try {
            mbusListener.stop();
         } catch (Exception e) {
            logger.debug("Failed to stop MBusListener", e);
         }
      }
      logger.info("OM stop(): mbus listener stopped");
      if (tpExecutor != null) {
         logger.info("OM stop(): shutting down ThreadPoolExecutor");
         // shutdown lets tasks already queued still run, but it does not wait for them.
         tpExecutor.shutdown();
      }
      logger.info("OM stop(): ThreadPoolExecutor is stopped");

      if (objectMonitoringTimer != null) {
         logger.info("OM stop(): cancelling monitoring timer");
         // cancel stops future ticks; a tick that is already running is not interrupted.
         objectMonitoringTimer.cancel();
      }
      logger.info("OM stop(): monitoring timer stopped");
      // finally shutdown OMServiceBean
      try {
         logger.info("OM stop(): shutting down OMServiceBean");
         // The service bean is shut down last, after the listener and the timer can no longer call
         // into it.
         OMServiceBean omservice = new OMServiceBean();
         omservice.shutdown();
      } catch (ServiceException e) {
         e.log(logger, "Failed to shutdown Object Management service");
      }
      logger.debug("ObjectManagementServiceActivator.stop() - completed ========================");
   }

   /**
    * The other three setters follow the same pattern. NotificationManager later fetches the Thrift
    * connector factory and the connection factory from ResourceManager, and HealthLogic fetches
    * the security service from it.
    */
   public void setDataSource(DataSource dataSource) {
      ResourceManager.getInstance().setDataSource(dataSource);
   }

   public void setThriftConnectorFactory(ThriftConnectorFactory tcf) {
      ResourceManager.getInstance().setThriftConnectorFactory(tcf);
   }

   public void setSecurityService(SecurityService securityService) {
      ResourceManager.getInstance().setSecurityService(securityService);
   }

   public void setConnectionFactory(ConnectionFactory connectionFactory) {
      ResourceManager.getInstance().setConnectionFactory(connectionFactory);
   }

   private class ObjectMonitoringTimeTask extends TimerTask {

      private long interval;

      public ObjectMonitoringTimeTask(long interval) {
         this.interval = interval;
      }

      @Override
      public void run() {
         // Catching Throwable matters here: an exception that escapes a TimerTask kills the Timer
         // thread and cancels every later tick.
         try {
            OMServiceBean omservice = new OMServiceBean();
            omservice.timeout(interval);
         } catch (Throwable e) {
            logger.error("Failed to perform Object Management service time-based action: " + e.getMessage(), e);
         }
      }
   }

   private class CustomThreadPoolExecutor extends ThreadPoolExecutor {

      public CustomThreadPoolExecutor() {
         // Up to 3 threads take tasks. Once they are busy, tasks queue up to 500, and only when
         // the queue is full are extra threads added, up to 10. With 10 threads busy and 500 tasks
         // queued, execute rejects the task under the default policy. Extra threads end after 10 s
         // idle.
         super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(MAX_QUEUE_SIZE));
         // Keeps the 3 core threads alive while they are idle.
         allowCoreThreadTimeOut(false);
      }
   }
}
