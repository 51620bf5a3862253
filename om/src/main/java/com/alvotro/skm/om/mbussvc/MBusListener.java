/*
 * Runs on the master node only, receiving matching request messages from M-Bus and handing each
 * one to the injected executor as an MBusThriftWork. start launches a background thread that
 * executes run, which loops while the volatile started flag is set. When no connected Messenger
 * exists, the loop opens one through openMessenger, and if that fails it sleeps and retries. After
 * a receive failure it closes and drops the messenger, so the next pass reconnects. stop clears
 * the flag and closes the messenger.
 */
package com.alvotro.skm.om.mbussvc;

import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

public class MBusListener implements Runnable {
	/**
	 * Milliseconds to sleep after a failed connection attempt before the loop tries again.
	 */
	private static final int RECONNECT_TIMEOUT = 10000;
	private static final String MASTER_CONF_FILE = "/opt/sarch/var/conf/master/s_master";
	private static final Logger log = Logger.getLogger(MBusListener.class);
	
	private Messenger messenger = null;
	private String brokerAddress = "s_master";
	private int brokerPort = 10000;
	private String topicStr = "skm.om";
	/**
	 * Evaluated once per instance and used twice: as the subscription topic in openMessenger, and
	 * as the device ID that run requires on every accepted message.
	 */
	private String topic = MBusServiceHelper.getServiceDeviceIPId(topicStr);
	private Executor executor;
	/**
	 * Volatile because start and stop write it from the caller's thread while the listener thread
	 * reads it on every loop pass.
	 */
	private volatile boolean started = false;
	
	public MBusListener(Executor executor) {
		this.executor = executor;
	}
	/**
	 * Start the M-Bus listening thread (only on the master node)
	 */
	public void start() throws Exception {
		// On a non-master node no thread is created and the call only logs; no exception is
		// thrown.
		if ( isSKMMasterHost() ) {
			Thread  t = new Thread(this);
			started = true;
			t.start();
		} else 
			log.error("MBusListener does not run on non-master node");
	}
	
    public void stop() throws Exception {
    	log.debug("Stop request received");
    	started = false;
    	if ( messenger != null )
    		messenger.close();
	}
	
    /**
     * Receive request messages from M-Bus and hand them over to the executor
     */
    @Override
    public void run() {
    	Messenger.Message message;
    	while (started) {
    		// A missing or disconnected messenger sends this pass to the reconnect branch.
    		if ( (messenger != null) && messenger.isConnected() ) {
    			try {
    				message = messenger.recv(0);
    				// Messages are accepted only if all three header fields equal 16384 and the
    				// device ID equals topic; anything else is dropped without logging.
    				if ((message != null) && (message.ctxType.intValue() == 16384) &&
    					    (message.evtType.intValue() == 16384) && (message.procLvl.intValue() == 16384) &&
    					    topic.equals(message.getDevID())) {
    					log.debug("Trying to process message: "+message);
    					try {
    						MBusThriftWork work = new MBusThriftWork(message);
    		    			executor.execute(work);
    		    		} catch (RejectedExecutionException re) {
    		    			log.error("Failed to process incoming message", re);
    		    		}
    				}
    			} catch (Exception e) {
    				// Once stop has cleared the flag, a receive error is not logged, but the
    				// messenger is still closed and dropped.
    				if ( started ) {
    					log.error("Receiving message error", e);
    				}
    				messenger.close();
    				messenger = null;
    			}
    		} else {
    			try {
    				messenger = openMessenger();
    			} catch (Exception e) {
    				try{
    					// The loop sleeps only when opening fails. An interrupt cuts the wait
    					// short, and the loop then rechecks started.
    					Thread.sleep(RECONNECT_TIMEOUT);
    				} catch (InterruptedException ie) {
    				}
    			}
    		}
    	}
    	if ( messenger != null )
    		messenger.close(); // opened while stop() was called
    	log.info("stopped");
    }
    
	/**
	 * Open and initialize Messenger connection
	 * @return created connection
	 * @throws Exception
	 */
	protected Messenger openMessenger() throws Exception {
		try {
			Messenger messenger = new Messenger(brokerAddress, brokerPort, null); 
			// Subscribes with the same three header values and topic that run filters on. A
			// refused subscription closes the new messenger before throwing.
			if ( ! messenger.subscribe(messenger.new Message(16384, 
					16384, 16384, topic)) ) {
				messenger.close();
				throw new Exception("Could not subscribe for '"+topicStr+"' messages");
			}
			log.info("Connected to "+brokerAddress+":"+brokerPort);
			return messenger;
		} catch (Exception e) {
			log.error("Failed to open connection : "+e.getMessage()+" ["+brokerAddress+":"+brokerPort+"]");
			// The exception is rethrown after logging so that run's reconnect branch sleeps before
			// the next attempt.
			throw e;
		}
	}
	
	/**
	 * Master status depends only on whether MASTER_CONF_FILE exists; its contents are never read.
	 */
	public boolean isSKMMasterHost() {
		File masterConfFile = new File(MASTER_CONF_FILE);
		return masterConfFile.exists();
	}
	
}
