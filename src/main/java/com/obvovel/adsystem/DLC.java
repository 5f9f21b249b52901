/*
 * Keeps a catalogue of downloadable files and fetches them from a list of base server URLs. Each
 * catalogue entry holds a hash, a sub-folder and a size. The catalogue comes from
 * SharedPreferences or a bundled asset at construction, and a server response can replace it
 * later. Refresh takes server URLs from response data and schedules UpdateDLC when the list
 * version differs from vCode. UpdateDlcFile and DlcFileUpToDate look an entry up by name, return
 * its id at once, and do the disk and network work on a task pushed to the communicator. Results
 * reach the IDLC listener only through callbacks queued on the ad system.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class DLC extends Module
{
	private static final @NonNull String TAG = "AdSystem: DLC";

	/**
	 * Reported to OnDlcFileUpdateFailed; asInt exposes the integer fixed for each constant.
	 */
	@Keep
	public enum EDlcError
	{
		UNKNOWN(0),
		NO_INTERNET_CONNECTION(1),
		INSUFFICIENT_STORAGE_AVAILABLE(2);

		private final int value;

		EDlcError(int value)
		{
			this.value = value;
		}

		public int asInt()
		{
			return value;
		}
	}

	/**
	 * Reading the cache first sets vCode to the cached list version. The bundled asset is then
	 * cached and reloaded only if its version is at least vCode + 1, or any version when vCode is
	 * null. Example: cached vCode "12" gives checkVersion 13, so an asset with DLCV 12 is skipped
	 * and one with 13 replaces the cache.
	 */
	@Keep
	public DLC(final @NonNull Communicator communicator, final @Nullable IDLC listener, final @NonNull Map<Integer, Object> parameters)
	{
		super(communicator, "DLC");

		this.listener = listener;
		this.parameters = parameters;
		boolean loaded = LoadDlcListFromCache();

		if ((SaveDlcListFallbackToCache(null != vCode ? Integer.parseInt(vCode) + 1 : 0) && LoadDlcListFromCache()) || loaded)
			loaded = true;

		PostInit();
		// The notification is queued on the ad system's callback queue rather than invoked here.
		if (loaded)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (null != listener)
						listener.OnDlcListLoadedFromCache();
				}
			});
		}
	}

	/**
	 * Saves the file under the same name it has on the server.
	 */
	@Keep
	public int UpdateDlcFile(final @NonNull String filename, final boolean forceUpdate)
	{
		return UpdateDlcFile(filename, filename, forceUpdate);
	}

	/**
	 * Returns -1 when filename is not in the current list, otherwise the entry's id. The id is
	 * registered in dlcsDownloading and cancel is cleared before the task is queued, so
	 * CancelDlcUpdate already works before the task starts.
	 */
	@Keep
	public int UpdateDlcFile(final @NonNull String filename, final @NonNull String savename, final boolean forceUpdate)
	{
		final DlcObject dlc = dlcs.get(filename);
		if (null == dlc)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.w(TAG, "No dlc with name " + filename);
			return -1;
		}
		dlcsDownloading.put(dlc.id, dlc);
		dlc.cancel = false;
		Communicator().PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				final String fullPath = GetPathToDlcFolder() + savename;

				// Without forceUpdate, a saved file whose MD5 hex equals dlc.crc needs no
				// download.
				if (forceUpdate || !FileExists(fullPath) || GetFileHash(fullPath).compareTo(dlc.crc) != 0)
				{
					// servers is set by a cache load or by Refresh; the assertion fails if neither
					// has happened.
					Assert.assertNotNull(servers);
					final int serverCount = servers.length;
					final String[] urls = new String[serverCount];

					// Each URL is the server base, then the sub-folder (DlcObject always ends it
					// with "/"), then the file name: base "S/" and sub-folder "a/" give
					// "S/a/name".
					for (int s = 0; s < servers.length; s++)
						urls[s] = servers[s] + dlc.subFolder + filename;

					boolean tempFileExists = false;
					File tempFile = null;
					try
					{
						tempFile = new File(fullPath + ".tmp");
						tempFileExists = tempFile.exists();
					}
					catch (Exception ignored)
					{}

					// A ".tmp" file left by an earlier attempt sets the resume offset to its
					// length.
					long currentFileOffset = tempFileExists ? tempFile.length() : 0;
					// size is counted in units of 1000 bytes here, so size 250 means 250000 bytes.
					final long dlcSizeInBytes = dlc.size * 1000;
					boolean success = false;

					// Only the remaining bytes must fit: 250000 expected with 100000 already in
					// ".tmp" needs more than 150000 free bytes.
					if (EnoughSpaceForFile(dlcSizeInBytes - currentFileOffset))
					{
						boolean started = false;
						// Servers are tried in order. The loop ends at the first verified
						// download, on cancel, or on a write failure.
						for (int s = 0; s < serverCount; s++)
						{
							final String url = urls[s];
							// Reset per server, so the error reported on failure comes from the
							// last server tried.
							dlc.error = EDlcError.UNKNOWN;
							if (dlc.cancel)
								break;

							try
							{
								final URL urlObj = new URL(url);
								final URLConnection connection = urlObj.openConnection();
								connection.setUseCaches(false);
								boolean copied = false;
								InputStream input = null;
								OutputStream output = null;

								try
								{
									// Resume a partially downloaded file
									if (tempFileExists)
										connection.setRequestProperty("Range", "bytes=" + currentFileOffset + "-");
									connection.connect();
									// OnDlcFileUpdateStart is queued once per call, on the first
									// server whose connect succeeds.
									if (!started)
									{
										GetAdSystem().AddCallback(new Runnable()
										{
											@Override
											public void run()
											{
												if (null != listener)
													listener.OnDlcFileUpdateStart(dlc.id, dlcSizeInBytes);
											}
										});
										started = true;
									}

									input = new BufferedInputStream(connection.getInputStream());
									// Append mode matches whether a Range header was sent, so
									// resumed bytes follow the existing ones.
									output = new FileOutputStream(fullPath + ".tmp", tempFileExists);

									byte data[] = new byte[1024];
									// Counting starts at the resume offset, so progress values are
									// absolute positions in the file.
									long total = currentFileOffset;
									int count;
									while ((count = input.read(data)) != -1)
									{
										if (dlc.cancel)
											break;

										total += count;
										// The final copy lets the anonymous class capture it. Each
										// read of up to 1024 bytes queues one progress callback,
										// before the chunk is written.
										final long totalClosure = total;
										GetAdSystem().AddCallback(new Runnable()
										{
											@Override
											public void run()
											{
												if (null != listener)
													listener.OnDlcFileUpdateProgress(dlc.id, totalClosure, dlcSizeInBytes);
											}
										});

										try
										{
											output.write(data, 0, count);
										}
										catch (IOException e)
										{
											// Any failed write is reported as a lack of storage.
											dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
											if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
												Log.e(TAG, "Device does not have enough space to download dlc with id: " + dlc.id);
											break;
										}
									}

									// A storage error ends the whole server loop; remaining
									// servers are not tried.
									if (dlc.error == EDlcError.INSUFFICIENT_STORAGE_AVAILABLE)
									{
										output.close();
										input.close();
										break;
									}

									output.flush();
									output.close();
									input.close();

									// Also reached when the read loop stopped for cancellation;
									// the cancel check below handles that case.
									copied = true;
								}
								catch (Exception e)
								{
									// Any exception while connecting, opening streams or reading
									// counts as a connection failure, and the next server is
									// tried.
									dlc.error = EDlcError.NO_INTERNET_CONNECTION;
									if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED))
										Log.e(TAG, "Download(" + filename + ") failed form source: " + url);
									try
									{
										if (output != null)
											output.close();
										if (input != null)
											input.close();
									}
									catch (IOException ignored)
									{}
								}

								if (!dlc.cancel)
								{
									if (copied)
									{
										// The target is replaced only when the downloaded file
										// matches crc. On a mismatch the ".tmp" file is deleted
										// and the next server is tried from the start.
										if (FileExists(fullPath + ".tmp") && GetFileHash(fullPath + ".tmp").compareTo(dlc.crc) == 0)
										{
											// The old file is removed first so the verified ".tmp"
											// file takes its name.
											new File(fullPath).delete();
											new File(fullPath + ".tmp").renameTo(new File(fullPath));
											dlcsDownloading.remove(dlc.id);
											GetAdSystem().AddCallback(new Runnable()
											{
												@Override
												public void run()
												{
													if (null != listener)
														listener.OnDlcFileUpdateComplete(dlc.id, fullPath);
												}
											});
											success = true;
											break;
										}
										else
										{
											new File(fullPath + ".tmp").delete();
											tempFileExists = false;
											currentFileOffset = 0;
										}
									}
								}
								else
									break;

							}
							catch (Exception e)
							{
								dlc.error = EDlcError.NO_INTERNET_CONNECTION;
								if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED))
									Log.e(TAG, "Download(" + filename + ") failed form source: " + url);
							}
						}
					}
					else
						dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;

					// Removed on every outcome, so later CancelDlcUpdate calls for this id do
					// nothing.
					dlcsDownloading.remove(dlc.id);

					// A cancel is reported instead of a failure, and dlc.error is then not
					// delivered.
					if (dlc.cancel)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (null != listener)
									listener.OnDlcFileUpdateCanceled(dlc.id);
							}
						});
					}
					else if (!success)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (null != listener)
									listener.OnDlcFileUpdateFailed(dlc.id, dlc.error);
							}
						});
					}
				}
				else
				{
					// Already current: no network access, only the up-to-date callback.
					dlcsDownloading.remove(dlc.id);
					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if (null != listener)
								listener.OnDlcFileUpdateUpToDate(dlc.id);
						}
					});
				}
			}
		}, 0);

		return dlc.id;
	}

	/**
	 * Only sets a flag. The download task checks it before each server and after each read, so a
	 * cancel takes effect at the next check. Ids not currently downloading are ignored.
	 */
	@Keep
	public void CancelDlcUpdate(final int id)
	{
		final DlcObject dlc = dlcsDownloading.get(id);
		if (null != dlc)
			dlc.cancel = true;
	}

	/**
	 * Checks the catalogue only, not whether the file is on disk.
	 */
	@CheckResult
	@Keep
	public boolean DlcFileExists(final @NonNull String filename)
	{
		return dlcs.containsKey(filename);
	}

	@Keep
	public int DlcFileUpToDate(final @NonNull String filename)
	{
		return DlcFileUpToDate(filename, filename);
	}

	/**
	 * Returns -1 or the entry's id at once. The answer arrives through OnDlcIsFileUpToDate, and a
	 * file missing on disk counts as not up to date.
	 */
	@Keep
	public int DlcFileUpToDate(final @NonNull String filename, final @NonNull String savename)
	{
		final DlcObject dlc = dlcs.get(filename);
		if (null == dlc)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.w(TAG, "No dlc with name " + filename);
			return -1;
		}
		Communicator().PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				final String fullPath = GetPathToDlcFolder() + savename;
				final boolean upToDate = FileExists(fullPath) && GetFileHash(fullPath).compareTo(dlc.crc) == 0;
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (null != listener)
							listener.OnDlcIsFileUpToDate(dlc.id, upToDate);
					}
				});
			}
		}, 0);

		return dlc.id;
	}

	/**
	 * Returns the catalogue size, which the download code multiplies by 1000 to get bytes, or -1
	 * for an unknown name.
	 */
	@CheckResult
	@Keep
	public int DlcFileSize(final @NonNull String filename)
	{
		final DlcObject dlc = dlcs.get(filename);
		if (null == dlc)
			return -1;
		return dlc.size;
	}

	/**
	 * The result always ends with "/" so callers append a file name directly. When external
	 * storage gives no folder, an internal "dlc" folder is created instead.
	 */
	@CheckResult
	@Keep
	public @NonNull String GetPathToDlcFolder()
	{
		File privateDlcFolder = GetAdSystem().GetActivity().getExternalFilesDir("dlc");

		if (privateDlcFolder == null) {
			privateDlcFolder = new File(GetAdSystem().GetActivity().getFilesDir(), "dlc");
			privateDlcFolder.mkdirs();
		}

		Assert.assertNotNull(privateDlcFolder);

		return privateDlcFolder.getAbsolutePath() + "/";
	}

	/**
	 * UpdateDLC replaces the whole map, and volatile makes the new reference visible to download
	 * tasks on other threads.
	 */
	@NonNull
	volatile ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<>();
	/**
	 * Keyed by entry id; an entry stays from UpdateDlcFile until its task finishes.
	 */
	@NonNull
	ConcurrentHashMap<Integer, DlcObject> dlcsDownloading = new ConcurrentHashMap<>();
	@Nullable
	final IDLC listener;

	/**
	 * Base URLs, each joined directly to a sub-folder and file name.
	 */
	@Nullable String[] servers = null;
	/**
	 * Version of the catalogue held; Refresh compares it as a string with the response's DLCV.
	 */
	@Nullable String vCode = null;

	@NonNull
	final Map<Integer, Object> parameters;

	/**
	 * A response with dataResponce 1 and a "Files" object replaces the catalogue. The new
	 * catalogue is cached with the current servers and the configured minimum version, and
	 * OnDlcListUpdated is queued. Any other response leaves everything unchanged, and vCode keeps
	 * its old value when DLCV is absent.
	 */
	public void UpdateDLC()
	{
		final JSONObject json = new JSONObject();

		Utils.JSONPut(json, "cm", "DLC");
		// 66305: app version code
		Utils.JSONPut(json, "vcode", Integer.toString((Integer)parameters.get(Parameters.EKey.DLC_MAX_VERSION)));
        Utils.JSONPut(json, "format", "2");

		Connection().RequestStartWithListener(new Request.Data(json), new Request.Listener()
		{
			@Override
			public void OnResponseValidated(final @NonNull String response)
			{
				final JSONObject json = Utils.JSONParse(response);

				if (null != json)
				{
					if (1 == Utils.OptIntFormJson(json, "dataResponce", 0))
					{
						final JSONObject files = json.optJSONObject("Files");

						if (null != files)
						{
							vCode = json.optString("DLCV", vCode);
							// Filled separately and assigned in one step, so readers never see a
							// partly built map.
							final ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<>();

							for (final Iterator<String> it = files.keys(); it.hasNext(); )
							{
								final String key = it.next();
								final JSONObject object = files.optJSONObject(key);
								dlcs.put(key, new DlcObject(object));
							}
							DLC.this.dlcs = dlcs;

							// 66304: minimal version code
							SaveDlcListToCache(files, vCode, Integer.toString((Integer)parameters.get(Parameters.EKey.DLC_MIN_VERSION)), servers);
							GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (null != listener)
										listener.OnDlcListUpdated();
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Reads key "DLC" + index and Base64-decodes it. Returns null when the key is absent or not
	 * valid Base64, which ends Refresh's scan.
	 */
	@CheckResult
	private @Nullable String GetDlcFromJson(final @NonNull JSONObject json, final long index)
	{
		try
		{
			return new String(Base64.decode(json.getString("DLC" + index)));
		}
		catch (Base64DecoderException | JSONException e)
		{
			return null;
		}
	}

	/**
	 * Caches the catalogue from the bundled asset only if its DLCV is at least checkVersion and
	 * "Files", the "DLC" server array and "min" are all present. Returns whether it wrote the
	 * cache. Lines are joined without separators, which JSON parsing tolerates.
	 */
	private boolean SaveDlcListFallbackToCache(final int checkVersion)
	{
		try
		{
			InputStream is = GetAdSystem().GetActivity().getAssets().open("DLCs.json");

			if (null == is)
				return false;

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
				sb.append(line);

			reader.close();

			final JSONObject json = new JSONObject(sb.toString());

			final String vCode = json.optString("DLCV", null);
			if (null == vCode || checkVersion > Integer.parseInt(vCode))
				return false;

			final String vCodeMin = json.optString("min", null);
			final JSONObject files = json.optJSONObject("Files");
			final JSONArray serversJson = json.optJSONArray("DLC");

			// This local array shadows the field; the field changes only when the constructor
			// reloads the cache afterwards.
			final String servers[] = null != serversJson ? new String[serversJson.length()] : null;
			if (null != serversJson)
			{
				for (int i = 0; i < serversJson.length(); i++)
					servers[i] = serversJson.optString(i);
			}

			if (null == files || null == servers || null == vCodeMin)
				return false;

			SaveDlcListToCache(files, vCode, vCodeMin, servers);
			return true;
		}
		catch (IOException | JSONException ignored)
		{
		}

		return false;
	}

	/**
	 * Servers are written whenever given. Catalogue, version and minimum are written only when all
	 * three are non-null, so Refresh can store servers alone. DLCAppVersion is always stamped,
	 * which ties the cache to the current app build.
	 */
	public void SaveDlcListToCache(@Nullable final JSONObject files, @Nullable final String vCode, @Nullable final String vMinCode, @Nullable final String[] serversArray)
	{
		final StringBuilder servers = new StringBuilder();
		if (null != serversArray)
		{
			for (final String server : serversArray)
				servers.append(server).append(",");
			// Drops the trailing comma, so LoadDlcListFromCache's split yields exactly the given
			// servers.
			servers.setLength(servers.length() - 1);
		}

		// Serialises editors from the constructor, Refresh and response listeners; apply writes
		// asynchronously.
		synchronized (this)
		{
			final SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Activity.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != serversArray)
				editor.putString("DLCServersCache", servers.toString());
			if (null != files && null != vCode && null != vMinCode)
			{
				editor.putString("DLCVMinCache", vMinCode);
				editor.putString("DLCVCache", vCode);
				editor.putString("DLCCache", files.toString());
			}
			editor.putString("DLCAppVersion", Device.APP_VERSION);
			editor.apply();
		}
	}

	/**
	 * Rejects a cache from another app version and clears vCode, so the bundled asset is then
	 * accepted whatever its version. Also rejects a cached minimum below DLC_MIN_VERSION: a cached
	 * "3" with a configured 4 fails. Entries are added into the existing dlcs rather than
	 * replacing it.
	 */
	public boolean LoadDlcListFromCache()
	{
		try
		{
			final SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Activity.MODE_PRIVATE);

			if (!prefs.getString("DLCAppVersion", "-1").equals(Device.APP_VERSION))
			{
				vCode = null;
				return false;
			}

			final int vCodeMin = Integer.valueOf(prefs.getString("DLCVMinCache", "-1"));
			if (vCodeMin < (Integer) parameters.get(Parameters.EKey.DLC_MIN_VERSION))
				return false;

			vCode = prefs.getString("DLCVCache", null);
			final String dlcCache = prefs.getString("DLCCache", null);
			final String servers = prefs.getString("DLCServersCache", null);

			if (null == vCode || null == dlcCache || null == servers)
				return false;

			this.servers = servers.split(",");
			final JSONObject json = new JSONObject(dlcCache);

			for (Iterator<String> it = json.keys(); it.hasNext(); )
			{
				final String key = it.next();
				final JSONObject dlcJson = json.optJSONObject(key);

				final DlcObject dlc = new DlcObject(dlcJson);
				dlcs.put(key, dlc);
			}
			return true;
		}
		catch (JSONException ignored)
		{}
		return false;
	}

	/**
	 * Any exception, such as a security failure, counts as absent.
	 */
	@CheckResult
	private static boolean FileExists(final @NonNull String filePath)
	{
		try
		{
			return new File(filePath).exists();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * MD5 of the whole file, as hex from Utils.AsHex; "" is returned on any error.
	 */
	@CheckResult
	private static @NonNull String GetFileHash(final @NonNull String filePath)
	{
		try
		{
			final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(filePath);
			try
			{
				is = new DigestInputStream(is, md5Digest);
				byte[] buffer = new byte[2048];
				// Reading through the stream feeds the digest
				while (is.read(buffer) != -1){}
			}
			finally
			{
				is.close();
			}
			return Utils.AsHex(md5Digest.digest());
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Every callback is delivered through the ad system's callback queue. Ids match those returned
	 * by UpdateDlcFile and DlcFileUpToDate.
	 */
	@Keep
	public interface IDLC
	{
		void OnDlcListLoadedFromCache();
		void OnDlcListUpdated(); // new list is available in cache
		void OnDlcFileUpdateStart(final int id, final long sizeInBytes);
		void OnDlcFileUpdateProgress(final int id, final long current, final long total);
		void OnDlcFileUpdateComplete(final int id, final @NonNull String fullPath);
		void OnDlcIsFileUpToDate(final int id, final boolean upToDate);
		void OnDlcFileUpdateUpToDate(final int id);
		void OnDlcFileUpdateCanceled(final int id);
		void OnDlcFileUpdateFailed(final int id, final @NonNull EDlcError enumError);
	}

	/**
	 * Reads DLC1, DLC2, … until the first missing or undecodable key: with DLC1 and DLC2 present
	 * and DLC3 absent, two servers result. Finding any replaces servers and caches them alone.
	 * UpdateDLC is then scheduled when no version is held or DLCV, defaulting to "0", differs as a
	 * string.
	 */
	@Override
	public void Refresh(int requestId, final @NonNull JSONObject data)
	{
		final List<String> datas = new LinkedList<>();

		for (long i = 1;; i++)
		{
			final String d = GetDlcFromJson(data, i);
			if (null != d)
				datas.add(d);
			else
				break; // it is the enumeration being over detection
		}
		if (datas.size() != 0)
			SaveDlcListToCache(null, null, null, servers = datas.toArray(new String[datas.size()]));

		if (null == vCode || data.optString("DLCV", "0").compareTo(vCode) != 0)
		{
			Communicator().PushTask(new Runnable()
			{
				@Override
				public void run()
				{
					UpdateDLC();
				}
			}, 0);
		}
	}

	/**
	 * The folder's filesystem must have strictly more free bytes than needed: 100 available blocks
	 * of 4096 bytes give 409600.
	 */
	private boolean EnoughSpaceForFile(final long neededSpaceInBytes)
	{
		StatFs stat = new StatFs(GetPathToDlcFolder());
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong() > neededSpaceInBytes;
	}

	/**
	 * Each construction takes the next number from a static counter, so reloading the catalogue
	 * gives new ids to the same names. "p" always gets "/" appended, so an empty path becomes "/".
	 * error stays null until a download sets it.
	 */
	public static class DlcObject
	{
		private static int nextId = 1;
		public int id = nextId++;
		@NonNull public String crc;
		@NonNull public String subFolder;
		public int size;
		public EDlcError error;
		public boolean cancel;

		public DlcObject(final @NonNull JSONObject json)
		{
			crc = json.optString("h", "");
			subFolder = json.optString("p", "") + "/";
			size = Utils.OptIntFormJson(json, "s", 0);
			cancel = false;
		}
	}
}
