/*
 * Reports the library version by joining four constant parts as major.minor.patch followed by a
 * hyphen and the prerelease tag.
 */
package com.obvovel.adsystem;

public class Version
{
	private static final String VERSION_PRERELEASE = "alpha.28";
	private static final String VERSION_MAJOR      = "5";
	private static final String VERSION_MINOR      = "1";
	private static final String VERSION_PATCH      = "0";

	public static String GetVersion()
	{
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH + "-" + VERSION_PRERELEASE;
	}
}
