/*
 * Gathers independent static helpers for the library: hex text from bytes, running work on the UI
 * thread, rounded bitmaps, a connectivity check, lenient JSON reading and merging, stream reading,
 * pruning weak-reference lists, parsing store price strings and loading a properties entry from
 * the app's own package file. Most JSON helpers turn org.json exceptions into a null or false
 * result. The only shared state is the precompiled price pattern.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class Utils
{
	/**
	 * Masks each byte to 0..255 and writes it as two lowercase hex digits, padding values below
	 * 0x10 with a leading 0; e.g. bytes 0x0A and 0xFF give "0aff".
	 */
	public static @CheckResult String AsHex( byte [] bytes)
	{
		StringBuilder sb = new StringBuilder( bytes.length * 2);

		for( byte b : bytes)
		{
			final int i = b & 0xff;

			if ( i < 0x10)
				sb.append( "0");

			sb.append( Long.toString( i, 16));
		}

		return sb.toString();
	}

	// runs task on UI thread and waits for it to complete
	public static void RunOnUiThreadSync( Activity activity, final Runnable runnable)
	{
		// On the main thread the task runs inline, since posting it and then waiting would block
		// the very thread that must run it.
		if( Looper.getMainLooper().getThread() == Thread.currentThread())
			runnable.run();
		else
		{
			final AtomicBoolean completed = new AtomicBoolean( false);

			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					runnable.run();
					completed.set( true);

					// Here this is the run object, the same monitor the caller waits on.
					synchronized( this)
					{
						notify();
					}
				}
			};

			// The caller holds run's monitor before posting, so the task's notify cannot happen
			// until the caller is inside wait; the flag covers spurious wakeups.
			synchronized( run)
			{
				activity.runOnUiThread( run);

				try
				{
					while( completed.get() == false)
						run.wait();
				}
				catch( InterruptedException error)
				{
					// On interrupt the wait ends early and the method returns while the task may
					// still be pending on the UI thread.
					error.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs inline on the main thread; otherwise queues the task and returns without waiting for
	 * it.
	 */
	public static void RunOnUiThreadAsync( Activity activity, final @NonNull Runnable runnable)
	{
		if( Looper.getMainLooper().getThread() == Thread.currentThread())
			runnable.run();
		else
			activity.runOnUiThread( runnable);
	}

	/**
	 * Scales the input to width by height, paints a rounded rectangle into a transparent ARGB
	 * bitmap, then draws the scaled image with SRC_IN so only pixels inside the rectangle survive
	 * and the corners stay transparent.
	 */
	public static @CheckResult @NonNull Bitmap GetRoundedCornerBitmap( final @NonNull Bitmap input, int width, int height)
	{
		Bitmap scaledBitmap = Bitmap.createScaledBitmap( input, width, height, true);
		Bitmap output = Bitmap.createBitmap( scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( output);

		final int color = 0xff424242;
		final Paint paint = new Paint();

		final Rect rect  = new Rect( 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
		final RectF rectF = new RectF( rect);
		// Fixed corner radius in pixels, the same whatever the output size.
		final float roundPx = 12.0f;

		paint.setAntiAlias( true);
		canvas.drawARGB( 0, 0, 0, 0);
		paint.setColor( color);
		canvas.drawRoundRect( rectF, roundPx, roundPx, paint);

		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap( scaledBitmap, rect, rect, paint);

		return output;
	}

	public static @CheckResult boolean IsInternetAvailable( Activity activity)
	{
		final ConnectivityManager connectivityManager =
									( ConnectivityManager)activity.getSystemService( Context.CONNECTIVITY_SERVICE);
		// True whenever the system reports an active default network.
		return connectivityManager.getActiveNetworkInfo() != null;
	}

	public static @CheckResult int OptIntFormJson( final @NonNull JSONObject json, final @NonNull String name, int defValue)
	{
		try
		{
			// Falls back to the value's string form when getInt fails. A missing key or a
			// non-numeric value gives defValue.
			return json.getInt( name);
		}
		catch( final @NonNull JSONException error)
		{
			// A missing key gives null here and so defValue; a numeric string outside int range
			// also fails to parse and gives defValue.
			final String value = json.optString( name, null);

			try
			{
				return (value != null) ? Integer.valueOf( value) : defValue;
			}
			catch( final @NonNull NumberFormatException notNumber)
			{
				return defValue;
			}
		}
	}

	/**
	 * Same fallbacks as OptIntFormJson, with long range.
	 */
	public static @CheckResult long OptLongFormJson( final @NonNull JSONObject json, final @NonNull String name, long defValue)
	{
		try
		{
			return json.getLong( name);
		}
		catch( final @NonNull JSONException error)
		{
			final String value = json.optString( name, null);

			try
			{
				return (value != null) ? Long.valueOf( value) : defValue;
			}
			catch( final @NonNull NumberFormatException notNumber)
			{
				return defValue;
			}
		}
	}

	/**
	 * Returns null for malformed text instead of throwing.
	 */
	public static @CheckResult @Nullable JSONObject JSONParse( final @NonNull String data)
	{
		JSONObject parsed = null;

		try
		{
			parsed = new JSONObject( data);
		}
		catch( final @NonNull JSONException error)
		{
		}

		return parsed;
	}

	public static @CheckResult @Nullable JSONObject JSONParse( final @NonNull Bundle data)
	{
		final JSONObject json = new JSONObject();

		// Collections and arrays become JSONArray, maps become JSONObject, other values are stored
		// as they are; org.json's put drops the key when the value is null.
		for( String key : data.keySet())
		{
			try
			{
				final Object object = data.get( key);

				if( object instanceof Collection)
					json.put( key, new JSONArray( (Collection<?>)object));
				else if( (object != null) && object.getClass().isArray())
					json.put( key, new JSONArray( object));
				else if( object instanceof Map)
					json.put( key, new JSONObject( (Map<?, ?>)object));
				else
					json.put( key, object);
			}
			catch( final @NonNull JSONException error)
			{
				// One value org.json rejects, such as a non-finite number, discards the whole
				// result.
				return null;
			}
		}

		return json;
	}

	public static @CheckResult @Nullable JSONArray JSONParseArray( final @NonNull String data)
	{
		JSONArray parsed = null;

		try
		{
			parsed = new JSONArray( data);
		}
		catch( final @NonNull JSONException error)
		{
		}

		return parsed;
	}

	/**
	 * Reports put's JSONException as false, e.g. for a NaN or infinite double.
	 */
	public static boolean JSONPut( final @NonNull JSONObject json, final @NonNull String key, final @Nullable Object value)
	{
		try
		{
			json.put( key, value);
		}
		catch( final @NonNull JSONException error)
		{
			return false;
		}

		return true;
	}

	public static @CheckResult @NonNull JSONObject JSONEmptyIfNull( final @Nullable JSONObject json)
	{
		return (json == null) ? new JSONObject() : json;
	}

	/**
	 * Takes json's "providers" object or a new one, lets each provider rewrite its own entry, and
	 * stores the object back. Each element is cast to Provider. The first failing provider returns
	 * false; entries already written stay, and are visible in json when the object came from it.
	 */
	public static <Type> boolean JSONExtendParams( final @NonNull JSONObject json, final @NonNull Type [] providers)
	{
		JSONObject config = json.optJSONObject( "providers");
		if( config == null)
			config = new JSONObject();

		for( Type raw : providers)
		{
			Provider provider = (Provider)raw;

			if( JSONExtendProviderParams( config, provider) == false)
				return false;
		}

		return JSONPut( json, "providers", config);
	}

	public static boolean JSONExtendProviderParams( final @NonNull JSONObject json, final @NonNull Provider provider)
	{
		try
		{
			// The provider gets its current entry, or null if none, and its result replaces that
			// entry.
			json.put( provider.GetName(), provider.GetParameters( json.optJSONObject( provider.GetName())));
		}
		catch( final @NonNull JSONException error)
		{
			return false;
		}

		return true;
	}

	public static @CheckResult @NonNull String [] GetJSONNames( final @NonNull JSONObject json)
	{
		// names() is null for an empty object, which gives an empty array.
		final JSONArray names = json.names();
		if( names == null)
			return new String[ 0];

		final int        count = names.length();
		final String []  result = new String[ count];

		for( int i = 0; i < count; ++i)
			result[ i] = names.opt( i).toString();

		return result;
	}

	/**
	 * Builds a new object holding every top-level name of source with its value; returns null if
	 * that throws.
	 */
	public static @CheckResult @Nullable JSONObject JSONCopy( final @NonNull JSONObject source)
	{
		final JSONObject copy;

		try
		{
			copy = new JSONObject( source, GetJSONNames( source));
		}
		catch( final @NonNull JSONException ex)
		{
			return null;
		}

		return copy;
	}

	/**
	 * Adds to data each key of source that data lacks, so data's values win; e.g. source {a:1,b:2}
	 * and data {b:3} give {b:3,a:1}. With inPlace the given data object is changed and returned,
	 * otherwise a copy is. Request.Data.Build merges into a copy; ApplyDefaultData merges in place
	 * and keeps the passed object as the new defaults.
	 */
	public static @CheckResult @NonNull JSONObject JSONExtend( final @NonNull JSONObject source,
		final @NonNull JSONObject data, boolean inPlace)
	{
		final JSONObject   result = inPlace ? data : JSONCopy( data);

		// A failed copy stops here with an AssertionError rather than a null result.
		Assert.assertNotNull( result);

		final Iterator<String> iterator = source.keys();

		while( iterator.hasNext())
		{
			final String name = iterator.next();

			if( result.has( name) == false)
				JSONPut( result, name, source.opt( name));
		}

		return result;
	}

	public static @CheckResult @NonNull JSONObject JSONExtend( final @NonNull JSONObject source, final @NonNull JSONObject data)
	{
		return JSONExtend( source, data, false);
	}

	/**
	 * Decodes the stream as UTF-8 in reads of up to 512 characters until end of stream; the stream
	 * is left open for the caller.
	 */
	public static @CheckResult @NonNull String InputStreamToString( @NonNull InputStream stream) throws IOException
	{
		final InputStreamReader reader = new InputStreamReader( stream, "UTF8");
		final StringWriter      writer = new StringWriter();
		final char []           buffer = new char[ 512];

		for( ; ; )
		{
			final int count = reader.read( buffer);
			if( count == -1)
				break;

			writer.write( buffer, 0, count);
		}

		return writer.toString();
	}

	/**
	 * perform returns true to have ForEach remove the item.
	 */
	public interface Action<T>
	{
		public boolean perform( T item);
	}

	/**
	 * Never asks for removal; items leave the list only once their referent is cleared.
	 */
	public static abstract class SimpleAction<T> implements Action<T>
	{
		public abstract void simplePerform( T item);

		@Override
		final public boolean perform( T item)
		{
			simplePerform( item);
			return false;
		}
	}

	/**
	 * Walks the list with its iterator and removes each reference whose referent is gone or whose
	 * action returned true, collecting the removed references into the returned set. The list's
	 * iterator must support remove.
	 */
	public static <T> Set<WeakReference<T>> ForEach( Collection<WeakReference<T>> list, Action<T> action)
	{
		final Set<WeakReference<T>> removedElements = new HashSet<WeakReference<T>>();

		Iterator<WeakReference<T>> iterator = list.iterator();

		while( iterator.hasNext() == true)
		{
			final WeakReference<T> reference = iterator.next();

			final T object = reference.get();

			if( (object == null) || (action.perform( object) == true))
			{
				iterator.remove();
				removedElements.add( reference);
			}
		}

		return removedElements;
	}

	public static class PriceParser
	{
		public static class Price
		{
			private double value = 0d;
			private @NonNull String currency = "";

			public Price()
			{
			}

			public Price( double value, String currency)
			{
				this.value = value;
				this.currency = currency == null ? "" : currency;
			}

			public double GetValue()
			{
				return this.value;
			}

			public String GetCurrency()
			{
				return this.currency;
			}
		}
		private static final String COMMA = ",";
		private static final String DOT = ".";

		/**
		 * The nested brackets form one character class, so after the first digit the match runs
		 * over any mix of digits, dots, commas, whitespace and plus signs; e.g. "US$ 1,234.50"
		 * yields "1,234.50".
		 */
		private static Pattern pricePattern = Pattern.compile( "(\\d+[[\\.,\\s]\\d+]*)");

		/**
		 * Validates store's country code and extracts the price value and the currency code.
		 *
		 * @param priceString    raw price string
		 * @param storeLocaleStr store's country code
		 *
		 * @return object with price value and currency code
		 *
		 * @throws InvalidParameterException
		 */
		public static @NonNull Price Parse( String priceString, String storeLocaleStr) throws InvalidParameterException
		{
			// The country code is paired with English and must resolve to ISO3 codes; the currency
			// comes from that locale, while the number is read from the string alone.
			if( (storeLocaleStr == null) || storeLocaleStr.isEmpty())
				throw new InvalidParameterException( "Received empty or null store country code");

			final Locale storeLocale = new Locale( "en", storeLocaleStr);

			if( ValidateLocale( storeLocale) == false)
				throw new InvalidParameterException( "Received incorrect store country code: " + storeLocaleStr);

			final NumberFormat formatter = NumberFormat.getCurrencyInstance( storeLocale);
			final String currencyStr     = (formatter.getCurrency() != null) ? formatter.getCurrency().getCurrencyCode() : "";
			final double price           = ExtractNumericalPrice( priceString);

			return new Price( price, currencyStr);
		}

		/**
		 * Extracts value from given price string.
		 *
		 * @param priceString price in dedicated country format(inc. price number and currency symbol)
		 *
		 * @return price value as double.
		 *
		 * @throws InvalidParameterException
		 */
		public static double ExtractNumericalPrice( final String priceString) throws InvalidParameterException
		{
			if( priceString == null)
				throw new InvalidParameterException( "Received null instead of a price string.");

			final Matcher m = pricePattern.matcher( priceString);

			if( m.find() == false)
				throw new InvalidParameterException( "Received incorrect price string: " + priceString);

			String priceValue = m.group();

			// Spaces are dropped so "1 234" counts as one number.
			if( priceValue.contains( " "))
				priceValue = priceValue.replace( " ", "");

			final int dotCount   = CountMatchesInString( priceValue, DOT);
			final int commaCount = CountMatchesInString( priceValue, COMMA);
			String thousandBy;
			String decimalSeparator;

			if( (dotCount == 0) && (commaCount == 0))
			{
				thousandBy = "";
				decimalSeparator = "";
			}
			// String has both a comma and periods/dots, so we have to determine real decimal separator
			else if( (dotCount != 0) && (commaCount != 0))
			{
				// The more frequent mark is the thousands separator; "1,234,567.89" has two commas
				// and one dot, so the dot is decimal and the value is 1234567.89.
				if( dotCount != commaCount)
				{
					decimalSeparator = (commaCount > dotCount) ? DOT : COMMA;
					thousandBy = GetAnotherSeparator( decimalSeparator);
				}
				else
				{ // if periods and comma counts are equal
					// With equal counts the mark appearing last is decimal; "1.234,5" gives
					// 1234.5.
					decimalSeparator = ( priceValue.lastIndexOf(DOT) > priceValue.lastIndexOf(COMMA) ) ? DOT : COMMA;
					thousandBy = GetAnotherSeparator( decimalSeparator);
				}
			}
			// If only one type of periods is given
			else
			{
				final String subName = ( dotCount == 0 ) ? COMMA : DOT;
				final int lastIndex  = priceValue.lastIndexOf( subName );

				// A lone mark after "0" is decimal ("0,500" is 0.5); with up to two digits after
				// it, decimal ("12,50" is 12.5); with exactly three, thousands ("1,234" is 1234);
				// with more, decimal ("1,2345" is 1.2345).
				if( (dotCount <= 1) && (commaCount <= 1))
				{
					final String beforeLast = priceValue.substring( 0, lastIndex);
					final String afterLast  = priceValue.substring( lastIndex + 1);
					// check is a decimal separator is comma(thousand is a dot) or dot (thousand is a comma)
					if( beforeLast.equals( "0"))
					{
						decimalSeparator = subName;
						thousandBy = GetAnotherSeparator( subName);
					}
					else if( afterLast.length() <= 2)
					{
						decimalSeparator = subName;
						thousandBy = GetAnotherSeparator( subName);
					}
					else if( afterLast.length() == 3)
					{
						decimalSeparator = GetAnotherSeparator( subName);
						thousandBy = subName;
					}
					else
					{
						decimalSeparator = subName;
						thousandBy = GetAnotherSeparator( subName);
					}
				}
				else
				{
					// A repeated mark of one kind is the thousands separator; "1.234.567" is
					// 1234567.
					decimalSeparator = GetAnotherSeparator( subName);
					thousandBy       = subName;
				}
			}

			priceValue = priceValue.replace( thousandBy, "");

			// parseDouble reads only a dot as decimal point.
			if( decimalSeparator.equals( COMMA))
				priceValue = priceValue.replace( decimalSeparator, DOT);

			try
			{
				return Double.parseDouble( priceValue);
			}
			catch( NumberFormatException ex)
			{
				throw new InvalidParameterException( "Couldn't parse given price string: " + priceString);
			}
		}

		private static int CountMatchesInString( @NonNull String s, @NonNull String subStr)
		{
			return (s.length() - s.replace( subStr, "").length());
		}

		private static String GetAnotherSeparator( @NonNull String separator) throws InvalidParameterException
		{
			if( separator.equals( DOT))
				return COMMA;
			else if( separator.equals( COMMA))
				return DOT;
			else
				throw new InvalidParameterException( "Received unknown separator while parsing price string. " + "Separator: " + separator);
		}

		/**
		 * getISO3Country throws MissingResourceException for an unknown code, which becomes false;
		 * an empty code yields an empty ISO3 string and also false.
		 */
		private static boolean ValidateLocale( @NonNull Locale locale)
		{
			try
			{
				final String isoLanguage = locale.getISO3Language();
				final String isoCountry = locale.getISO3Country();

				return ((isoLanguage != null) && (isoLanguage.isEmpty() == false)
				        && (isoCountry != null) && (isoCountry.isEmpty() == false));
			}
			catch( MissingResourceException ex)
			{
				return false;
			}
		}
	}

	/**
	 * Opens the installed package archive of the current activity's app as a zip and loads the
	 * named entry into the properties. A missing entry or any exception is swallowed, returning
	 * the object with whatever was loaded, usually nothing.
	 */
	public static Properties ReadPropertiesFile( String filename)
	{
		final Properties properties = new Properties();

		try
		{
			final Context context = AdSystem.GetInstance().GetActivity();
			final PackageManager packageManager = context.getPackageManager();
			final ApplicationInfo applicationInfo = packageManager.getApplicationInfo( context.getPackageName(), 0);
			final String appFile = applicationInfo.sourceDir;
			final ZipFile zipFile = new ZipFile( appFile);
			final ZipEntry entry = zipFile.getEntry( filename);

			if( entry != null)
				properties.load( zipFile.getInputStream( entry));

			zipFile.close();
		}
		catch( Exception e)
		{
		}

		return properties;
	}
}
