/*
 * Wraps java.util.Base64's basic encoder and decoder, turning the decoder's
 * IllegalArgumentException into the checked Base64DecoderException so callers must handle text
 * that is not Base64.
 */
package com.obvovel.adsystem;

import androidx.annotation.NonNull;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public final class Base64
{
	private Base64()
	{
	}

	public static @NonNull String encode( @NonNull final byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString( data);
	}

	public static @NonNull byte[] decode( @NonNull final String text) throws Base64DecoderException
	{
		try
		{
			return java.util.Base64.getDecoder().decode( text);
		}
		catch( IllegalArgumentException e)
		{
			throw new Base64DecoderException( e.getMessage());
		}
	}
}
