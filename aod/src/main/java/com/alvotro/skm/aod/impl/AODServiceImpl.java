/*
 * Implements the public request API and the internal status-update API on top of a RequestManager
 * that holds request state, a RequestDAO for database queries, and JMS sender and receiver
 * objects. Each client operation first checks the caller's archive-access credential on the
 * request's object, then hands the work to the manager, and any error is logged and rethrown.
 * After start, the manager also runs as a timer task every 333 ms.
 */
package com.alvotro.skm.aod.impl;

import com.alvotro.skm.aod.AODService;
import com.alvotro.skm.aod.Request;
import com.alvotro.skm.fw.security.Credential;
import com.alvotro.skm.fw.security.SecurityService;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class AODServiceImpl implements AODService, AODServiceInternal {

    private static final Logger logger = Logger.getLogger(AODServiceImpl.class);

    private static final long AVATAR_BUFFER_TIME = 2 * 60 * 1000;

    private final RequestDAO requestDAO;
    private final JMSThriftSender jmsThriftSender;
    private final RequestManager requestManager;
    private final JMSThriftReceiver jmsThriftReceiver;
    private final Timer timer;
    private final TimeZone utcTZ = TimeZone.getTimeZone("UTC");
    private SecurityService securityService;

    /**
     * The manager is built on the same DAO and sender instances that the setters below configure,
     * so that configuration reaches it without separate wiring.
     */
    public AODServiceImpl() {
        this.requestDAO = new RequestDAO();
        this.jmsThriftSender = new JMSThriftSender();
        this.requestManager = new RequestManager(requestDAO, jmsThriftSender);
        this.jmsThriftReceiver = new JMSThriftReceiver(this);
        this.timer = new Timer("AOD-AvatarMonitor");
    }

    @Override
    public Request submitRequest(int objid, int from, int to, int streamNum, boolean isPrivate) throws Exception {
        // A reversed range is swapped rather than rejected, e.g. from=200 to=100 becomes from=100
        // to=200.
        if (from > to) {
            int tmp = from;
            from = to;
            to = tmp;
        }

        // Used only in the debug log, where it is printed in seconds.
        long currentTS = Calendar.getInstance(utcTZ).getTimeInMillis();
        int userid = securityService.getUserid();


        if (logger.isDebugEnabled()) {
            logger.debug(String.format("submitRequest(objid=%d from=%d to=%d stream=%d userid=%d) currentTs=%d",
                                        objid, from, to, streamNum, userid, currentTS/1000));
        }

        // The credential check runs before the request is created, so a refused caller gets an
        // exception and nothing is stored.
        if (!securityService.checkCredential(objid, Credential.CREDENTIAL_ACCESS_ARCHIVE)) {
            throw new Exception("Operation is not allowed");
        }

        Request request = null;
        try {
            request = requestManager.createRequest(objid, from, to, streamNum, userid, isPrivate);
        } catch (Exception e) {
            logException(e, "submitRequest(objid=%d from=%d to=%d stream=%d userid=%d)", objid, from, to, streamNum, userid);
        }
        return request;
    }

    @Override
    public void cancelRequest(int requestid) throws Exception {
        logger.debug("Cancel request " + requestid);

        // The object id comes from the stored request, so rights are checked on the request's own
        // object rather than on anything the caller passes.
        if (!securityService.checkCredential(requestManager.getRequestObjid(requestid), Credential.CREDENTIAL_ACCESS_ARCHIVE)) {
            throw new Exception("Operation is not allowed");
        }

        try {
            requestManager.dispatch(requestid, new RequestManager.StatusData(Request.Status.CANCELED));
        } catch (Exception e) {
            logException(e, "cancelRequest(%d)", requestid);
        }
    }

    @Override
    public void pauseRequest(int requestid) throws Exception {
        logger.debug("Pause request " + requestid);

        if (!securityService.checkCredential(requestManager.getRequestObjid(requestid), Credential.CREDENTIAL_ACCESS_ARCHIVE)) {
            throw new Exception("Operation is not allowed");
        }

        try {
            requestManager.dispatch(requestid, new RequestManager.StatusData(Request.Status.PAUSED));
        } catch (Exception e) {
            logException(e, "pauseRequest(%d)", requestid);
        }
    }

    @Override
    public void resumeRequest(int requestid) throws Exception {
        logger.debug("Resume request " + requestid);

        if (!securityService.checkCredential(requestManager.getRequestObjid(requestid), Credential.CREDENTIAL_ACCESS_ARCHIVE)) {
            throw new Exception("Operation is not allowed");
        }
        try {
            // Resuming sets the request back to QUEUED, not to PROCESSING.
            requestManager.dispatch(requestid, new RequestManager.StatusData(Request.Status.QUEUED));
        } catch (Exception e) {
            logException(e, "resumeRequest(%d)", requestid);
        }
    }

    @Override
    public void setRequestPriority(int requestid, int priority) throws Exception {
        logger.debug(String.format("setRequestPriority(requestid=%d priority=%d)", requestid, priority));

        if (!securityService.checkCredential(requestManager.getRequestObjid(requestid), Credential.CREDENTIAL_ACCESS_ARCHIVE)) {
            throw new Exception("Operation is not allowed");
        }
        try {
            requestManager.setPriority(requestid, priority);
        } catch (Exception e) {
            logException(e, "setRequestPriority(%d)", requestid);
        }
    }

    @Override
    public void updateRequestStatus(int requestid, Request.Status status, String message, int size, int downloaded) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("updateRequestStatus(requestid=%d, status=%s message=%s size=%d downloaded=%d)",
                                       requestid, status.name(), message, size, downloaded));
        }
        try {
            // Unlike the client operations, this has no credential check; the manager applies the
            // status, message and progress values.
            requestManager.dispatch(requestid, new RequestManager.StatusData(status, message, size, downloaded));
        } catch (Exception e) {
            logException(e, "updateRequestStatus(%d)", requestid);
        }
    }

    @Override
    public List<Request> getCurrentRequests(int nodeid) throws Exception {
        logger.debug(String.format("getCurrentRequests(nodeid=%d)", nodeid));
        List<Request> requests = null;
        try {
            requests = requestManager.getCurrentRequests(nodeid);
        } catch (Exception e) {
            logException(e, "getCurrentRequests(%d)", nodeid);
        }
        return requests;
    }

    @Override
    public List<Request> getRequests(int[] requestids, Integer nodeid, Integer avatarid, Integer objid, Integer userid, EnumSet<Request.Status> statusSet, Integer createdFrom, Integer createdTo, Boolean isPrivate) throws Exception{
        List<Request> requests = null;
        try {
            // Only a pure lookup by ids, with every other filter null, goes to the manager; any
            // other combination, including all filters null, is answered by the DAO.
            if (requestids != null && nodeid == null && avatarid == null && objid == null && userid == null && statusSet == null && createdFrom == null && createdTo == null && isPrivate == null) {
                requests = requestManager.getRequests(requestids);
            } else {
                requests = requestDAO.getRequests(requestids, nodeid, avatarid, objid, userid, statusSet, createdFrom, createdTo, isPrivate);
            }
        } catch (Exception e) {
            logException(e, "getRequests(...)");
        }
        return requests;
    }

    /**
     * Always rethrows the original exception after logging, so the callers' return statements are
     * reached only on success; an InvalidArgumentException is logged as a message without a stack
     * trace.
     */
    private void logException(Exception e, String format, Object... args) throws Exception {
        if (e instanceof InvalidArgumentException) {
            logger.error(String.format(format, args) + " - " + e.getMessage());
        } else {
            logger.error(String.format(format, args), e);
        }
        throw e;
    }

    public void start() throws Exception {
        // Order matters: the manager is started before the timer begins running it every 333 ms
        // with no initial delay, and the receiver starts last.
        requestManager.start();
        timer.schedule(requestManager, 0, 333);
        jmsThriftReceiver.start();
        logger.info("Started");
    }

    public void stop() throws Exception {
        // The receiver is stopped before the timer is cancelled; a cancelled Timer cannot take new
        // tasks, so this instance cannot be started again.
        jmsThriftReceiver.stop();
        timer.cancel();
        logger.info("Stopped");
    }

    public void setDataSource(DataSource dataSource) {
        requestDAO.setDataSource(dataSource);
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        // The same factory is given to both the sender and the receiver, and the receiver takes a
        // separate consumer factory through setConsumerConnectionFactory.
        jmsThriftSender.setConnectionFactory(connectionFactory);
        jmsThriftReceiver.setConnectionFactory(connectionFactory);
    }

    public void setConsumerConnectionFactory(ConnectionFactory connectionFactory) {
        jmsThriftReceiver.setConsumerConnectionFactory(connectionFactory);
    }

    public void setSecurityService(SecurityService securityService) {
        // Needed by submitRequest, cancelRequest, pauseRequest, resumeRequest and
        // setRequestPriority; if it is unset, those calls throw NullPointerException.
        this.securityService = securityService;
    }

    public void setNotificationTopicName(String topicName) {
        jmsThriftSender.setNotificationTopicName(topicName);
    }

}
