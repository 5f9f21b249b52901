package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's addresses and the key that its replies are signed with. A request's body is POSTed
 * as JSON to each address in turn (Request moves through them by index); a reply is valid when its
 * Content-Hash header is the lowercase hex HMAC-SHA256 of its body under _key.
 */
@Keep
public class Connection
{
	/** Addresses used by {@link #Connection()}; Communicator sets them before creating its own. */
	static URL[] _urls = new URL[0];
	/** The app's secret key (parameter 66049). */
	static String _key = "";
	/**
	 * A setting that sends every request to another server (scheme, host and port) with the same
	 * path, e.g. -Dcom.obvovel.adsystem.server=http://127.0.0.1:8080 for a server on this machine.
	 */
	static final String SERVER_PROPERTY = "com.obvovel.adsystem.server";
	/** Timeout retries for SyncRequest (see Request.SetRetryCount). */
	private static final int SYNC_RETRY_COUNT = 2;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final @NonNull URL[] urls;

	@Keep
	public Connection()
	{
		this( _urls);
	}

	@Keep
	public Connection( @NonNull final URL[] urls)
	{
		this.urls = urls;
	}

	@Keep
	public @NonNull Session OpenSession()
	{
		return new Session( this);
	}

	@Keep
	public @NonNull Request Request( @NonNull final Request.Data data)
	{
		return new Request( data, this);
	}

	/** Sends on the calling thread; the validated reply, or null on failure. */
	@Keep
	public @Nullable String SyncRequest( @NonNull final Request.Data data)
	{
		final Request request = Request( data);
		request.SetRetryCount( SYNC_RETRY_COUNT);
		return request.Sync();
	}

	@Keep
	public @NonNull Request RequestStartWithListener( @NonNull final Request.Data data, @Nullable final Request.Listener listener)
	{
		final Request request = Request( data);
		request.SetListener( listener);
		request.Start();
		return request;
	}

	/** Opens the address at index with the body already sent; null past the last address. */
	@Keep
	public @Nullable HttpURLConnection BuildUrlConnection( @NonNull final String body, int index) throws IOException
	{
		if( index < 0 || index >= urls.length)
			return null;
		URL url = urls[index];
		final String server = System.getProperty( SERVER_PROPERTY);
		if( server != null && !server.isEmpty())
			url = new URL( server + url.getFile());
		final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setConnectTimeout( CONNECT_TIMEOUT_MS);
		connection.setReadTimeout( READ_TIMEOUT_MS);
		connection.setUseCaches( false);
		connection.setDoOutput( true);
		connection.setRequestMethod( "POST");
		connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8");
		try( OutputStream out = connection.getOutputStream())
		{
			out.write( body.getBytes( StandardCharsets.UTF_8));
		}
		catch( IOException e)
		{
			// An address that cannot be reached is left to the caller: its getResponseCode fails
			// and it moves to the next address.
		}
		return connection;
	}

	/** The reply's body when its hash (second) matches, otherwise null. */
	@Keep
	public @Nullable String Validate( @NonNull final Pair<String, String> response)
	{
		if( response.first == null || response.second == null)
			return null;
		return Sign( response.first, _key).equalsIgnoreCase( response.second) ? response.first : null;
	}

	/** Lowercase hex HMAC-SHA256 of text under key. */
	public static @NonNull String Sign( @NonNull final String text, @Nullable final String key)
	{
		try
		{
			final Mac mac = Mac.getInstance( "HmacSHA256");
			mac.init( new SecretKeySpec( (key == null ? "" : key).getBytes( StandardCharsets.UTF_8), "HmacSHA256"));
			final StringBuilder hex = new StringBuilder();
			for( byte b : mac.doFinal( text.getBytes( StandardCharsets.UTF_8)))
				hex.append( String.format( "%02x", b));
			return hex.toString();
		}
		catch( Exception e)
		{
			return "";
		}
	}
}
