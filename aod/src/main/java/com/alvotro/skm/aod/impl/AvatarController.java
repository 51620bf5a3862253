/*
 * Drives one avatar on one node as a state machine polled by onTimer: CMD_SUBMIT sends the current
 * request, RETRIEVING waits for progress, CMD_CANCEL cancels the node's requests for the avatar,
 * and IDLE does nothing. notify and setRecheck only raise a flag, and the next onTimer clears it,
 * asks the RequestManager which request the avatar should serve, and picks the new state. The
 * deadline stateCheckpointTs gates every action, so a send is repeated when no progress arrives
 * within 60 s.
 */
package com.alvotro.skm.aod.impl;

import com.alvotro.skm.aod.Request;
import com.alvotro.skm.aod.iface.AODException;
import com.alvotro.skm.fw.thrift.jms.RequestTimeoutException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class AvatarController {

    /**
     * RETRIEVING_TIMEOUT is the wait after a send or a PROCESSING update before resending;
     * COMMAND_TIMEOUT is the back-off applied when a send or cancel is attempted.
     */
    protected static final long RETRIEVING_TIMEOUT = 60 * 1000;
    protected static final long COMMAND_TIMEOUT = 30 * 1000;

    protected enum State {
        IDLE,
        RETRIEVING,
        CMD_SUBMIT,
        CMD_CANCEL
    }

    private static final Logger logger = Logger.getLogger(AvatarController.class);

    protected final int nodeid;
    protected final int avatarid;
    protected final JMSThriftSender sender;
    protected final RequestManager requestManager;
    protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set from any thread and consumed by onTimer with compareAndSet, so many notifications
     * between ticks lead to a single recheck.
     */
    protected final AtomicBoolean stateRecheckFlag = new AtomicBoolean(false);

    protected State state = State.IDLE;
    protected long stateCheckpointTs = 0;
    protected Request currentRequest = null;

    AvatarController(int avatarid, int nodeid, RequestManager requestManager, JMSThriftSender sender) {
        this.avatarid = avatarid;
        this.nodeid = nodeid;
        this.requestManager = requestManager;
        this.sender = sender;
    }

    void init() {
        stateRecheckFlag.set(true);
    }

    /**
     * Starts in CMD_SUBMIT with deadline 0, so the next tick sends a separate copy of the request
     * at once.
     */
    void init(Request request) {
        // TODO Check for currentRequest == null
        setState(State.CMD_SUBMIT, 0, new Request(request));
    }

    public void notify(Request request) {
        // Only decides whether a recheck is needed; the only state it changes itself is the
        // current request's status and the RETRIEVING deadline.
        boolean invalidateState = false;

        if (request == null) {
            invalidateState = true;
        } else {
            lock.readLock().lock();
            try {
                Request.Status rstatus = request.getStatus();

                if (currentRequest == null) {
                    if (rstatus == Request.Status.QUEUED || rstatus == Request.Status.PROCESSING) {
                        invalidateState = true;
                    }
                } else {
                    int cmp = request.compareTo(currentRequest);
                    // A lower id triggers a recheck only when it is hot, and a higher id only when
                    // it is hot while the current request is not.
                    if ( cmp < 0 ) {
                        invalidateState = rstatus.isHot();
                    } else if (cmp == 0) {
                        // ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is
                        // released before the write lock is taken; trying to hold both would block
                        // forever.
                        lock.readLock().unlock();
                        lock.writeLock().lock();

                        // the timer may have cleared or replaced the current request while no lock was held
                        if (currentRequest == null || request.compareTo(currentRequest) != 0) {
                            invalidateState = true;
                        } else {
                            if (rstatus.isHot()) {
                                // A hot update changes the plan only if its priority differs, and
                                // a PROCESSING report while RETRIEVING moves the resend deadline
                                // 60 s ahead, e.g. a report at time t gives t+60000 ms.
                                invalidateState = (request.getPriority() != currentRequest.getPriority());
                                if (rstatus == Request.Status.PROCESSING && state == State.RETRIEVING) {
                                    stateCheckpointTs = System.currentTimeMillis() + AvatarController.RETRIEVING_TIMEOUT;
                                }
                            } else {
                                // A final or paused status ends work on the current request, so
                                // the avatar is rechecked.
                                invalidateState = true;
                            }
                            currentRequest.setStatus(rstatus);
                        }
                        lock.writeLock().unlock();
                        // The read lock is taken again so that the unlock in finally stays
                        // balanced.
                        lock.readLock().lock();
                    } else {
                        invalidateState = rstatus.isHot() && !(currentRequest.getStatus().isHot());
                    }
                }
            } finally {
                lock.readLock().unlock();
            }
        }
        if (invalidateState) {
            stateRecheckFlag.set(true);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Invalidate avatar(%d) state:", avatarid));
        }
    }

    public void setRecheck() {
        logger.info("setRecheck()");
        stateRecheckFlag.set(true);
    }

    public void onTimer() {
        // compareAndSet clears the flag before the reload, so a notification that arrives during
        // the reload sets the flag again and is not lost.
        if ( stateRecheckFlag.compareAndSet(true, false) ) {
            logger.info("Recheck FLAG");

            Request currentRequest = null;
            try {
                // The local variable shadows the field: it holds what the manager wants now, while
                // the field holds what the avatar was last given.
                currentRequest = requestManager.getCurrentRequest(avatarid);
                if (currentRequest != null)
                {
                    logger.info("currentRequestId: " + currentRequest.getRequestid());
                    logger.info("this.currentRequestId: " + (this.currentRequest == null ? null : this.currentRequest.getRequestid()));
                }
                else
                {
                    logger.info("currentRequest == null");
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Recheck avatar(%d) status: current.requestid=%s new.requestid=%s",
                                avatarid,
                                (this.currentRequest == null ? "-" : this.currentRequest.getRequestid()),
                                (currentRequest == null ? "-" : currentRequest.getRequestid())));
                }
                if (currentRequest == null) {
                    // With no wanted request, the avatar goes idle if nothing was running or it
                    // already ended; otherwise the running request is cancelled on the node.
                    if (this.currentRequest == null || this.currentRequest.getStatus().isFinal()) {
                        setState(State.IDLE, 0, null);
                    } else {
                        setState(State.CMD_CANCEL, 0, null);
                    }
                } else {
                    setState(State.CMD_SUBMIT, 0, new Request(currentRequest));
                }
            } catch (Exception e) {
                logger.error("Error: " + e);
                // On failure the flag is raised again, so the reload is retried on the next tick.
                stateRecheckFlag.set(true); // restart
            }
        }

        if (state != State.IDLE) {
            long currentTs = System.currentTimeMillis();

            if (currentTs >= stateCheckpointTs) {
                // flip state from RETRIEVING to SUBMIT
                if (state == State.RETRIEVING) {
                    // A RETRIEVING state whose deadline passed without progress falls through and
                    // resends the same request in the same tick.
                    setState(State.CMD_SUBMIT, 0, this.currentRequest);
                }

                if (state == State.CMD_SUBMIT) {
                    try {
                        // The deadline is moved first, so if the send throws, the state stays
                        // CMD_SUBMIT and the send is retried 30 s later unless a recheck changes
                        // the state.
                        stateCheckpointTs = currentTs + AvatarController.COMMAND_TIMEOUT;
                        if (this.currentRequest != null)
                        {
                            // A request already COMPLETED or FAILED is dropped from the manager
                            // instead of being sent, and the avatar goes idle and rechecks.
                            if (this.currentRequest.getStatus() == Request.Status.COMPLETED
                                    || this.currentRequest.getStatus() == Request.Status.FAILED) {
                                logger.info("Request " + this.currentRequest.getRequestid() + " in status " + this.currentRequest.getStatus().name() + " DO NOT SEND!");

                                requestManager.removeRequest(this.currentRequest.getRequestid());
                                this.currentRequest = null;

                                this.currentRequest = null;
                                setState(State.IDLE, 0, null);
                                stateRecheckFlag.set(true);
                            }
                            else
                            {
                                sender.sendAODRequest(this.currentRequest);
                            }
                        }
                        if (this.currentRequest == null)
                        {
                            stateRecheckFlag.set(true);
                        }
                        else
                        {
                            // After a send, the avatar waits up to 60 s for progress before
                            // resending.
                            setState(State.RETRIEVING, System.currentTimeMillis() + AvatarController.RETRIEVING_TIMEOUT, this.currentRequest);
                        }
                    } catch (AODException aodex) {
                        logger.error("AvatarBridge error. Request=" + this.currentRequest.getRequestid() + ": " + aodex.getMessage());
                        try {
                            requestManager.dispatch(this.currentRequest.getRequestid(), new RequestManager.StatusData(Request.Status.FAILED, aodex.getMessage(), 0,0 ));
                        } catch (Exception e) {
                                logger.error("", e);
                        }
                    } catch (RequestTimeoutException te) {
                        logger.error(te.getMessage());
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                } else if (state == State.CMD_CANCEL) {
                    try {
                        stateCheckpointTs = currentTs + AvatarController.COMMAND_TIMEOUT;
                        // Cancels all requests of this avatar on its node; if this throws, the
                        // state stays CMD_CANCEL and the cancel is tried again 30 s later.
                        sender.cancelAODRequests(nodeid, avatarid);
                        setState(State.IDLE, 0, null);
                    } catch (RequestTimeoutException te) {
                            logger.error(te.getMessage());
                    } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    private void setState(State state, long stateCheckpointTs, Request request) {
        // The three fields change together under the write lock, so notify and getCurrentRequest
        // never see a mix of old and new values.
        lock.writeLock().lock();
        this.state = state;
        this.stateCheckpointTs = stateCheckpointTs;
        this.currentRequest = request;
        lock.writeLock().unlock();

        logger.info(String.format("set avatar(%d) status: %s", avatarid, state.name()));
    }

    Request getCurrentRequest() {
        lock.readLock().lock();
        Request request = this.currentRequest;
        lock.readLock().unlock();
        return request;
    }

}
