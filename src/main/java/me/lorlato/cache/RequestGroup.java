package me.lorlato.cache;

import java.util.LinkedList;
import java.util.List;

/**
 * A callback listener that takes a group of AsyncHttpRequest objects and notifies a
 * listener once all of them have finished.<br>
 * <br>
 * In the case that one fails, it cancels the remaining requests (see {@link #cancelAll(boolean)}),
 * unless {@link #setStopOnFailure(boolean)} is set to false.
 */
public final class RequestGroup implements AsyncHttpRequest.RequestCallback {

	public interface CompletionListener {
		void onAllFinished();
	}

	/**
	 * Notified whenever a callback leaves the request list empty.
	 */
	CompletionListener listener;
	private List<AsyncHttpRequest> requests;
	private int pendingCount;
	private boolean stopOnFailure = true;

	public RequestGroup() {
		requests = new LinkedList<AsyncHttpRequest>();
	}

	/**
	 * @param stopOnFailure If set to true, the first failed request cancels the other requests
	 * in the group. Otherwise, will continue until all requests have either failed or succeeded
	 * (in no particular order).
	 */
	public final void setStopOnFailure(final boolean stopOnFailure) {
		this.stopOnFailure = stopOnFailure;
	}

	public final boolean isStopOnFailure() {
		return stopOnFailure;
	}

	/**
	 * Adds an {@link AsyncHttpRequest} to the group.
	 * @param request The request to add to the group (not started yet).
	 */
	public final void addRequest(final AsyncHttpRequest request) {
		// The group replaces each request's callback, so results arrive here.
		request.setCallback(this);
		requests.add(request);
	}

	/**
	 * Call to start all the requests in the group (in no particular order).
	 */
	public final void startAll() {
		this.pendingCount = requests.size();
		for (final AsyncHttpRequest request : requests) {
			request.execute();
		}
	}

	/**
	 * Cancels all pending requests in the group. This does not cancel requests that
	 * have already completed or failed.
	 * @param mayInterruptIfRunning Passed on to each request's cancel.
	 * @return Returns true if all requests were successfully stopped, but false
	 * if not.
	 */
	public final boolean cancelAll( final boolean mayInterruptIfRunning ) {
		boolean returnVal = true;
		// Iterates over a copy because callbacks fired during a cancel may remove from requests.
		// Every request is cancelled, even after one cancel returned false.
		for ( final AsyncHttpRequest request : new LinkedList<AsyncHttpRequest>( requests ) ) {
			returnVal = request.cancel( mayInterruptIfRunning ) && returnVal;
		}
		return returnVal;
	}

	@Override
	public final void onStart( final AsyncHttpRequest request ) { }

	@Override
	public final void onFailure( final AsyncHttpRequest request ) {
		// A finished request leaves the list. The listener fires after failures too, once none
		// remain.
		this.requests.remove( request );
		if ( stopOnFailure ) {
			cancelAll( true ); // cancel all other requests on first failure
		}
		if ( this.requests.size() == 0 && listener != null ) {
			listener.onAllFinished();
		}
	}

	@Override
	public final void onSuccess( final AsyncHttpRequest request ) {
		this.requests.remove( request );
		if ( this.requests.size() == 0 && listener != null ) {
			listener.onAllFinished();
		}
	}
}
