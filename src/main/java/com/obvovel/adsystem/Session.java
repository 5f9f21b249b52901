/*
 * Runs one request at a time over a Connection and turns that request's outcome into session
 * callbacks that carry the user data given with it. Request() clears the previous request's
 * listener and cancels it, then starts a new one with the session itself as listener. Each of the
 * four outcome handlers clears the stored request and user data under the lock. It then calls the
 * session listener outside the lock, on the request's worker thread.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class Session extends Request.Listener
{
	@Nullable private       Listener listener = null;
	@Nullable private       Request  request = null;
	/**
	 * Handed back with the outcome of the request it came with, then reset to null.
	 */
	@Nullable private       Object   userData = null;

	/**
	 * Guards listener, request and userData, which are touched from the caller's thread and from
	 * the request's worker thread.
	 */
	@NonNull private final Object                       lock = new Object();
	@NonNull private final Connection connection;

	/**
	 * Copied into each new request; Request treats a negative count as no limit on timeout retries
	 * and zero as no retries.
	 */
	private int retryCount = -1;

	@Keep
	public static class Listener
	{
		@Keep
		public void OnSessionUpdated( @NonNull final String data, @Nullable final Object userData)
		{

		}

		@Keep
		public void OnSessionFailed( @NonNull final Error error, @Nullable final Object userData)
		{

		}

		@Keep
		public void OnSessionCanceled( @Nullable final Object userData)
		{

		}
	}

	@Keep
	public Session( @NonNull final Connection connection)
	{
		this.connection = connection;
	}

	@Keep
	public void SetListener( @Nullable Listener listener)
	{
		synchronized( lock)
		{
			this.listener = listener;
		}
	}

	@Keep
	public void SetRetryCount( int retries)
	{
		// Takes effect only for requests started later; a request already running keeps its own
		// count.
		retryCount = retries;
	}

	@Keep
	public void Request( @NonNull final Request.Data request)
	{
		Request( request, null);
	}

	@Keep
	public void Request( @NonNull final Request.Data request, @Nullable final Object userData)
	{
		synchronized( lock)
		{
			if( this.request != null)
			{
				// Cleared before cancelling, so the old request's cancel callback finds no
				// listener and is not reported against the new request.
				this.request.SetListener( null);
				this.request.Cancel();
			}

			this.userData = userData;

			this.request = this.connection.Request( request);
			this.request.SetRetryCount( retryCount);
			this.request.SetListener( this);
			this.request.Start();
		}
	}

	@Keep
	public void Cancel()
	{
		synchronized( lock)
		{
			if( this.request == null)
				return;

			// The session stays the request's listener, so OnSessionCanceled still arrives with
			// the current userData. The request is kept until then, so a new Request detaches it
			// and its late cancel isn't reported for the new one.
			this.request.Cancel();
		}
	}

	@Override
	public void OnRequestCanceled()
	{
		final Listener listener;
		final Object userData;

		synchronized( lock)
		{
			listener = this.listener;
			userData = this.userData;
			this.userData = null;

			this.request = null;
		}

		if( listener != null)
			listener.OnSessionCanceled( userData);
	}

	@Override
	public void OnRequestFailed( @NonNull final Error error)
	{
		final Listener listener;
		final Object userData;

		synchronized( lock)
		{
			listener = this.listener;
			userData = this.userData;
			this.userData = null;

			this.request = null;
		}

		if( listener != null)
			listener.OnSessionFailed( error, userData);
	}

	/**
	 * OnResponseReceived keeps its default true, so each response goes on to validation and then
	 * to this method or the next.
	 */
	@Override
	public void OnResponseValidationFailed( @NonNull final Pair<String, String> message)
	{
		final Listener listener;
		final Object userData;

		synchronized( lock)
		{
			listener = this.listener;
			userData = this.userData;
			this.userData = null;

			this.request = null;
		}

		final Error error = new Error( "Couldn't validate response");

		if( listener != null)
			listener.OnSessionFailed( error, userData);
	}

	@Override
	public void OnResponseValidated( @NonNull final String data)
	{
		final Listener listener;
		final Object userData;

		synchronized( lock)
		{
			listener = this.listener;
			userData = this.userData;
			this.userData = null;

			this.request = null;
		}

		if( listener != null)
			listener.OnSessionUpdated( data, userData);
	}
};
