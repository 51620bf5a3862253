/*
 * Coordinates Archive-on-Demand requests between a DAO, a bounded lockable cache of request
 * objects, a pool of per-avatar controllers and a notification sender. start loads the current
 * requests into the cache and hands each one to its avatar. As a TimerTask, run then ticks every
 * pooled avatar. Status changes go through dispatch, which locks the cached request, checks the
 * transition table, reconciles size and downloaded, persists, notifies, and drops finished
 * requests from the cache. Avatars are created lazily by avatar id and share this manager and the
 * sender.
 */
package com.alvotro.skm.aod.impl;

import com.alvotro.skm.aod.Request;
import com.alvotro.skm.aod.Request.Status;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class RequestManager extends TimerTask  {
	private static final Logger logger = Logger.getLogger(RequestManager.class);
	/**
	 * Keyed by avatar id; entries are added only through getAvatar and nothing here removes them.
	 */
	private final ConcurrentMap<Integer, AvatarController> avatarPool = new ConcurrentHashMap<Integer, AvatarController>();
	/**
	 * Request objects keyed by request id; get/add serve plain reads, while getAndLock/addAndLock
	 * and unlock bracket changes.
	 */
	private final LockableCache<Integer, Request> rcache = new LockableCache<Integer, Request>(256);
	private final RequestDAO requestDAO;
	private final JMSThriftSender sender;
	
	RequestManager(RequestDAO requestDAO, JMSThriftSender sender) {
		this.requestDAO = requestDAO;
		this.sender = sender;
	}
	
	/**
	 * An avatar with several current requests receives init once for each of them, in DAO order.
	 */
	void start() throws Exception {
		//	Avatar pool is created here while current requests are handed to their avatars.
		for (Request r : requestDAO.getCurrentRequests()) {
			rcache.add(r.getRequestid(), r);
			getAvatar(r).init(r);
		}
	}

	@Override
	public void run() {
		for (AvatarController a : avatarPool.values())
			a.onTimer();
	}

	/**
	 * The cache key is read after persistNewRequest, so it is whatever id the request carries once
	 * the DAO has stored it.
	 */
	Request createRequest(int objid, int startTs, int endTs, int streamNum, int userid, boolean isPrivate) throws Exception {
		Request r = new Request();
		r.setObjid(objid);
		r.setStartTs(startTs);
		r.setEndTs(endTs);
		r.setStreamNum(streamNum);
		r.setUserid(userid);
		r.setStatus(Request.Status.QUEUED);
		r.setPrivate(isPrivate);
		requestDAO.persistNewRequest(r);
		rcache.add(r.getRequestid(),r);
		
		//	Sending update to notification server first
		sender.sendRequestUpdateN10n(r);
		
		//	Sending new request to its avatar
		AvatarController a = getAvatar(r);
		a.notify(r);
		return r;
	}

	void dispatch(int requestid, StatusData data) throws Exception {
		//	Let's lock request object while changing status of request
		Request r = rcache.getAndLock(requestid);
		if (r == null) {
			r = requestDAO.getRequest(requestid);
			if (r == null)
				throw new InvalidArgumentException("Archive-On-Demand request " + requestid + " not found");
			// The object returned by addAndLock is the one changed and unlocked below, not
			// necessarily the instance the DAO returned.
			r = rcache.addAndLock(r.getRequestid(), r);
		}
		
		try {
			//	First, let's identify whether transition is valid or not.
			logger.info(String.format("Request id=%d status: %s => %s", requestid, r.getStatus().name(), data.getStatus().name()));
			// The result is -1 to reject, 0 for no status change, 1 to change without telling the
			// avatar, or 2 to change and tell the avatar.
			int action = transition(r.getStatus(), data.getStatus());
			if (action == -1) {
				logger.error(String.format("Invalid transition requestid=%d: " + " %s => %s", r.getRequestid(),
						r.getStatus().name(), data.getStatus().name()));
				// Only cancel, pause and resume targets get a verb; any other target falls back to
				// the generic message.
				String strAction = null;
				switch (data.getStatus()) {
					case CANCELED: strAction = "cancel"; break;
					case PAUSED: strAction = "pause"; break;
					case QUEUED: strAction = "resume"; break;
				}
				throw new InvalidArgumentException(
						(strAction == null)? "Unable to put request into " + data.getStatus().name() + " state"
								: "Unable to " + strAction + " Archive-on-Demand request");
			}
	
			if (action != 0) {
				//	Next, let's update the database, then notify notification server.
				r.setStatus(data.getStatus());
				r.setProgressAttr(data.getNote(), data.getSize(), data.getDownloaded());
				//	Keep size and downloaded values consistent
				int size = (r.getSize() == null)? 0 : r.getSize();
				int downloaded = (r.getDownloaded() == null)? 0 : r.getDownloaded();
				// Example: COMPLETED with size 500 and downloaded 300 sets downloaded to 500; with
				// downloaded 700 it sets size to 700.
				if (r.getStatus() == Status.COMPLETED) {
					if (downloaded < size)
						r.setDownloaded(size);
					else if (downloaded > size)
						r.setSize(downloaded);
				} else if (r.getStatus() == Status.PROCESSING) {
					// Keeps size above downloaded while downloading; size 0 with downloaded 50
					// becomes 500, and size 2000000 with downloaded 2500000 becomes 3500000.
					if (downloaded > size) {
						if (size == 0)
							r.setSize(downloaded * 10);
						else 
							r.setSize(downloaded + 1000000);
					}
				}
				requestDAO.persistUpdatedRequest(r);
				sender.sendRequestUpdateN10n(r);
		
				//	Removing failed or completed request
				//	from the local cache
				if (r.getStatus() == Status.FAILED || r.getStatus() == Status.COMPLETED) {
					rcache.remove(r.getRequestid());
					//	Force every avatar to refresh its request list
					for (AvatarController a : avatarPool.values())
						a.setRecheck();
				}
		
				//	Notify the avatar owning the request
				if (action == 2 || data.getStatus() == Status.PROCESSING) {
					AvatarController a = getAvatar(r);
					a.notify(r);
				}
			} else if (data.getStatus() == Status.PROCESSING) {
				//	Special case. Request is processing (downloading), but size and downloaded fields
				//	keep being updated. So let's propagate the changes into database and notify no one.
				r.setProgressAttr(data.getNote(), data.getSize(), data.getDownloaded());
				//	Keep size and downloaded values consistent
				int size = (r.getSize() == null)? 0 : r.getSize();
				int downloaded = (r.getDownloaded() == null)? 0 : r.getDownloaded();
				if (downloaded > size) {
					if (size == 0)
						r.setSize(downloaded * 10);
					else 
						r.setSize(downloaded + 1000000);
				}
				requestDAO.persistUpdatedRequest(r);
			}
		} finally {
			// Runs on every path, including a rejected transition or a failing DAO or sender call,
			// so the lock is never left held.
			rcache.unlock(r.getRequestid());
		}
	}

	/**
	 * Same lock, persist, notify order as dispatch, but with no transition check, so a priority
	 * can change in any status.
	 */
	void setPriority(int requestid, int priority) throws Exception {
		Request r = rcache.getAndLock(requestid);
		if (r == null)
			r = rcache.addAndLock(requestid, requestDAO.getRequest(requestid));
		if (r == null)
			throw new InvalidArgumentException("Archive-On-Demand request " + requestid + " not found");
		try {
			r.setPriority(priority);
			requestDAO.persistUpdatedRequest(r);
			sender.sendRequestUpdateN10n(r);
			getAvatar(r).notify(r);
		} finally {
			rcache.unlock(r.getRequestid());
		}
	}

	/**
	 * Loads and caches a missing request, but takes no lock because objid does not change.
	 */
	int getRequestObjid(int requestid) throws Exception {
		Request r = rcache.get(requestid);
		if (r == null) {
			r = requestDAO.getRequest(requestid);
			if (r == null)
				throw new InvalidArgumentException("Archive-On-Demand request " + requestid + " not found");
			//	No need to lock request object as we only retrieving one of its permanent fields.
			r = rcache.add(r.getRequestid(), r);
		}
		return r.getObjid();
	}
	
	void removeRequest(int requestId) {
		rcache.remove(requestId);
	}
	
	/**
	 * QUEUED, PROCESSING and PAUSED accept most targets with 2, and a target equal to the current
	 * status gives 0. Examples: COMPLETED to CANCELED gives 1, CANCELED to QUEUED gives -1, and
	 * FAILED to PROCESSING gives -1.
	 */
	int transition(Request.Status currentStatus, Request.Status newStatus) throws Exception {
		switch (currentStatus) {
		case QUEUED:
			switch (newStatus) {
			case PROCESSING:
			case COMPLETED:
			case CANCELED:
			case PAUSED:
			case FAILED:
				return 2;
			default:
				return 0;
			}

		case PROCESSING:
			switch (newStatus) {
			case COMPLETED:
			case CANCELED:
			case PAUSED:
			case FAILED:
				return 2;
			default:
				return 0;
			}

		case COMPLETED:
			switch (newStatus) {
			case COMPLETED:
				return 0;
			case CANCELED:
				return 1;
			default:
				return -1;
			}
			
		case CANCELED:
			switch (newStatus) {
			case QUEUED:
			case PAUSED:
				return -1;
			default:
				return 0;
			}

		case PAUSED:
			switch (newStatus) {
			case QUEUED:
			case PROCESSING:
			case COMPLETED:
			case CANCELED:
			case FAILED:
				return 2;
			default:
				return 0;
			}

		case FAILED:
			switch (newStatus) {
			case CANCELED:
			case FAILED:
				return 1;
			default:
				return -1;
			}
			
		default: throw new Exception("Unknown request state");
		}
	}
	
	/**
	 * Reads only each avatar's current request, so cached requests that no avatar is working on
	 * are left out.
	 */
	List<Request> getCurrentRequests(int nodeid) throws Exception {
		List<Request> l = new LinkedList<Request>();
		for (AvatarController a : avatarPool.values()) {
			Request r = a.getCurrentRequest();
			if (r != null && r.getNodeid() == nodeid)
				l.add(r);
		}
		return l;
	}
	
	Request getCurrentRequest(int avatarid) throws Exception {
		Request r = requestDAO.getCurrentRequest(avatarid);
		// The object returned by the cache add is the one handed back, so callers share the cached
		// instance.
		return r == null? null : rcache.add(r.getRequestid(), r);
	}
	
	/**
	 * If two threads race, putIfAbsent keeps the first controller and the loser's new instance is
	 * discarded.
	 */
	private AvatarController getAvatar(Request r) throws Exception {
		//	Avatar instance is created on first use and shared afterwards.
		AvatarController a = avatarPool.get(r.getAvatarid());
		if (a == null) {
			AvatarController na = new AvatarController(
					r.getAvatarid(), r.getNodeid(), this, sender); 
			a = avatarPool.putIfAbsent(r.getAvatarid(), na);
			if (a == null)
				a = na;
		}
		return a;
	}

	/**
	 * Cached requests are returned as copies made with the copy constructor. Missing ids are
	 * batched into a single DAO lookup by id alone, and those results follow the cached ones in
	 * the list.
	 */
	public List<Request> getRequests(int[] requestids) throws Exception {
		List<Request> l = new LinkedList<Request>();
		int[] load = new int[requestids.length];
		int size = 0;
		
		for(int requestid : requestids) {
			Request r = rcache.get(requestid);
			if (r == null)
				load[size++] = requestid;
			else
				l.add(new Request(r));
		}
		if (size > 0) {
			EnumSet<Status> statusSet = EnumSet.noneOf(Request.Status.class);
			statusSet.add(Request.Status.QUEUED);
			statusSet.add(Request.Status.PROCESSING);
			l.addAll(requestDAO.getRequests(Arrays.copyOf(load, size),
					null, null, null, null, null, null, null, null));
		}
		return l;
	}
	
	/**
	 * The one-argument constructor leaves note null and both size and downloaded 0.
	 */
	static class StatusData {
		private Request.Status status;
		private String note;
		private int size;
		private int downloaded;
		
		StatusData(Status status) {
			this.status = status;
		}
		
		StatusData(Status status, String message, int size, int downloaded) {
			this.status = status;
			this.note = message;
			this.size = size;
			this.downloaded = downloaded;
		}

		Request.Status getStatus() {
			return status;
		}

		String getNote() {
			return note;
		}

		int getSize() {
			return size;
		}

		int getDownloaded() {
			return downloaded;
		}
	}
}
