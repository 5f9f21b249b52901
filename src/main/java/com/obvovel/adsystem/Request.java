package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * One HTTP request whose body is built once at construction. Sync sends it on the calling thread
 * and Start sends it on a new worker thread. Either way, the connection's addresses are tried one
 * after another.
 */
@Keep
public class Request
{
	@Nullable private Listener listener = null;

	private final @NonNull String requestString;
	private final @NonNull Connection asConnection;
	@Nullable private Thread     thread = null;

	/**
	 * Index of the next address to try. It is kept between sends, so a later send starts at the
	 * address used last.
	 */
	private int index      = 0;
	/**
	 * Timeout retries left. A negative value retries timeouts without limit, and 0 rethrows the
	 * first timeout. It is decremented in place, so the budget is shared by all sends.
	 */
	private int retryCount = -1;

	private final @NonNull Object listenerLock = new Object();

	@Keep
	public enum ECode
	{
		TIMEOUT( 0),
		NO_INTERNET( 1),
		CANNOT_CONNECT( 2),
		UNRESOLVED_HOST( 3),
		UNKNOWN( 4);

		private final int value;

		ECode( int value)
		{
			this.value = value;
		}

		/**
		 * Returns the declared value rather than ordinal(), so reordering the constants keeps each
		 * number.
		 */
		public int asInt()
		{
			return this.value;
		}
	}

	@Keep
	public static class Listener
	{
		@Keep
		public void OnRequestFailed( @NonNull final Error error)
		{
		}

		@Keep
		public void OnRequestCanceled()
		{
		}

		/**
		 * Returning false stops here, and neither validation callback is called.
		 */
		@Keep
		public boolean OnResponseReceived( @NonNull final Pair<String, String> response)
		{
			return true;
		}

		@Keep
		public void OnResponseValidated( @NonNull final String data)
		{
		}

		@Keep
		public void OnResponseValidationFailed( @NonNull final Pair<String, String> message)
		{
		}
	}

	/**
	 * Source of the request body: raw text if set, otherwise JSON, optionally completed from the
	 * shared static defaults.
	 */
	@Keep
	public static class Data
	{
		/** Holds JSON with default data. */
		static @NonNull JSONObject _defaultData = new JSONObject();
		/** Holds JSON with data. */
		private       @NonNull JSONObject data = new JSONObject();
		/** Used for building request body. If set, scans JSON request and add default params to it if they didn't exist in request. */
		private              boolean addDefaults = true;
		/** Will be used as request body if exists. */
		private              String rawData      = null;

		/**
		 * Resets current default data with given data.
		 *
		 * @param data data to set as default. May be null. In this case new empty JSONObject is set.
		 */
		public static void ResetDefaultData( @Nullable final JSONObject data)
		{
			// Stores a copy, so later edits to the caller's top-level keys don't change the
			// defaults.
			if( data == null)
				_defaultData = new JSONObject();
			else
				_defaultData = Utils.JSONCopy( data);
		}

		/**
		 * Tries to add new JSON fields from given JSONObject to current values. Given object must not be null.
		 *
		 * @param data data to apply.
		 */
		public static void ApplyDefaultData( @NonNull final JSONObject data)
		{
			// Merges in place into the given object: its keys win, the current defaults only fill
			// gaps, and that object itself becomes the new defaults.
			_defaultData = Utils.JSONExtend( _defaultData, data, true);
		}

		/** Default constructor. */
		@Keep
		public Data()
		{
		}

		/**
		 * Constructor for creating object from raw data.
		 *
		 * @param rawData data to set as request body.
		 */
		@Keep
		public Data( @NonNull final String rawData)
		{
			this.rawData = rawData;
		}

		@Keep
		public Data( @NonNull final JSONObject json)
		{
			// Keeps the given object itself, so edits to it before Build show up in the body.
			data = json;
		}

		@Keep
		public Data( @NonNull final JSONObject json, boolean addDefaults)
		{
			data = json;
			this.addDefaults = addDefaults;
		}

		/**
		 * Sets data for creating request body with JSON.
		 *
		 * @param json JSON data. If null is set, empty JSON is created via {@link JSONObject#JSONObject()}.
		 */
		@Keep
		public void SetData( @Nullable final JSONObject json)
		{
			data = (json == null) ? new JSONObject() : json;
		}

		/**
		 * Sets raw data for creating request body ( JSON data will not be used).
		 *
		 * @param rawData raw data.
		 */
		@Keep
		public void SetRawData( @Nullable final String rawData)
		{
			this.rawData = rawData;
		}

		/**
		 * Sets flag of adding default properties.
		 *
		 * @param value true to add properties, false - if not.
		 */
		@Keep
		public void SetAddDefaults( boolean value)
		{
			addDefaults = value;
		}

		/**
		 * Builds and returns request body as string.
		 *
		 * @return data.
		 */
		@Keep
		public @CheckResult @NonNull String Build()
		{
			String result;

			// Raw data wins over JSON. Defaults only fill top-level keys missing from data and
			// never overwrite them.
			if( rawData == null)
			{
				if( addDefaults == true)
					result = Utils.JSONExtend( _defaultData, data).toString();
				else
					result = data.toString();
			}
			else
				result = rawData;

			return result;
		}
	}

	@Keep
	public Request( @NonNull final Data data, @NonNull final Connection connection)
	{
		asConnection = connection;
		// The body is built once here, so later changes to the Data or the defaults don't affect
		// this request.
		requestString = data.Build();
	}

	@Keep
	public void SetListener( @Nullable Listener listener)
	{
		synchronized( listenerLock)
		{
			this.listener = listener;
		}
	}

	@Keep
	public void SetRetryCount( int retries)
	{
		retryCount = retries;
	}

	@Keep
	public @CheckResult @Nullable String Sync()
	{
		final Pair<String, String> response = SyncWithoutValidation();
		// Null when sending failed; otherwise whatever Validate returns for the response.
		return (response == null) ? null : asConnection.Validate( response);
	}

	@Keep
	public @CheckResult @Nullable Pair<String, String> SyncWithoutValidation()
	{
		try
		{
			// Runs on the calling thread. Every IOException, cancellation included, becomes a null
			// result.
			return SendRequest();
		}
		catch( IOException error)
		{
		}

		return null;
	}

	@Keep
	public	void Start()
	{
		// Callbacks run on this worker thread while listenerLock is held. The failure and cancel
		// paths clear the listener, so each is reported at most once.
		thread = new Thread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					Pair<String, String> response = null;

					// SocketTimeoutException is an InterruptedIOException, so its clause must come
					// first or timeouts would be reported as cancellations.
					try
					{
						response = SendRequest();
					}
					catch( SocketTimeoutException error)
					{
						synchronized( listenerLock)
						{
							if( listener != null)
								listener.OnRequestFailed( new Error( "Couldn't get response", error));

							listener = null;
						}
						return;
					}
					catch( InterruptedIOException ex)
					{
						synchronized( listenerLock)
						{
							if( listener != null)
								listener.OnRequestCanceled();

							listener = null;
						}
						return;
					}
					catch( IOException error)
					{
						synchronized( listenerLock)
						{
							if( listener != null)
								listener.OnRequestFailed( new Error( "Couldn't get response", error));

							listener = null;
						}
						return;
					}

					synchronized( listenerLock)
					{
						if( listener == null)
							return;
						if( listener.OnResponseReceived( response) == false)
							return;

						// A null result from Validate counts as failed validation.
						final String validData = asConnection.Validate( response);
						if( validData != null)
							listener.OnResponseValidated( validData);
						else
							listener.OnResponseValidationFailed( response);
					}
				}
			}
		);

		thread.start();
	}

	@Keep
	public void Cancel()
	{
		// Read into a local so the null check and the interrupt see the same thread. Before Start
		// this does nothing.
		final Thread thread = this.thread;
		if( thread == null)
			return;

		// Only sets the interrupt flag. SendRequest sees it at its next loop check and throws
		// InterruptedIOException, which Start reports as OnRequestCanceled.
		thread.interrupt();
	}

	private @CheckResult @NonNull Pair<String, String> SendRequest() throws IOException
	{
		// A null connection means there is no address at this index.
		HttpURLConnection urlConnection = asConnection.BuildUrlConnection( requestString, index);

		// Thread.interrupted() also clears the flag. Leaving the loop this way means cancellation.
		while( Thread.interrupted() == false)
		{
			if( urlConnection == null)
				throw new IOException( "No addresses provided");

			boolean isTimeout = false;

			try
			{
				final int responseCode = urlConnection.getResponseCode();

				// A 504 is handled as a timeout, so it counts against retryCount and can lead to
				// starting over.
				if( responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
					throw new SocketTimeoutException( "504 Gateway timeout");

				final InputStream stream = urlConnection.getInputStream();
				final String response = Utils.InputStreamToString( stream);
				// A missing Content-Hash header is returned as an empty string.
				final String hash = urlConnection.getHeaderField( "Content-Hash");

				return Pair.create( response, (hash == null) ? "" : hash);
			}
			catch( SocketTimeoutException ex)
			{
				// Example: retryCount 2 lets two timeouts pass and rethrows the third.
				if( retryCount == 0)
					throw ex;
				if( retryCount > 0)
					-- retryCount;

				isTimeout = true;
			}
			catch( IOException ex)
			{
			}

			// Any failure, timeout or not, moves on to the next address.
			urlConnection = asConnection.BuildUrlConnection( requestString, ++ index);
			if( urlConnection != null)
				continue;

			// Only the last address's outcome decides. If it timed out, all addresses are tried
			// again from the first; otherwise the round ends with an error, and the next send
			// starts from the first address too.
			if( isTimeout == false)
			{
				index = 0;
				throw new IOException( "No more addresses");
			}

			// after a timeout, start over from the first address
			index = 0;
			urlConnection = asConnection.BuildUrlConnection( requestString, index);
		}

		throw new InterruptedIOException( "Canceled");
	}
};
