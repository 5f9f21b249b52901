package com.obvovel.adsystem;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module for working with the friend list. Allows to send invites to friends, communicate social progress and get
 * "challengers".
 */
@Keep
public class Friends extends Module {
	/**
	 * Upper bound on ids sent in one progress request; RequestFriendsProgress splits longer lists
	 * into chunks of this size.
	 */
	public static final int MAX_FRIENDS = 50;
	@NonNull
	private static final String TAG = "AdSystem: Friends";

	/**
	 * Friends callback interface.
	 */
	@Keep
	public interface IFriends {
		void OnFriendsInviteResponseReceived(int task_id, @NonNull Map<String, EInviteStatus> responses);
		void OnFriendsInviteFailed(int task_id);
		void OnFriendsProgressReceived(int task_id, @NonNull Map<String, byte[]> response);
		void OnFriendsProgressFailed(int task_id);
		void OnFriendsChallengersReceived(int task_id, @NonNull String[] response);
		void OnFriendsChallengersFailed(int task_id);
	}

	/**
	 * The invite status.
	 */
	@Keep
	public enum EInviteStatus {
		/**
		 * The int codes returned by asInt are fixed per constant, so reordering the constants does
		 * not change them.
		 */
		OK(0),
		ALREADY_INVITED(1),
		SELF(2),
		DUPLICATE(3),
		UNKNOWN_ERROR(4);

		private final int value;

		EInviteStatus(int _value) {
			this.value = _value;
		}

		public int asInt() {
			return this.value;
		}
	}

	@NonNull
	private static final HashMap<String, EInviteStatus> text_to_enum = new HashMap<>();
	@NonNull
	private final SparseArray<String> userIds;

	/**
	 * Progress waiting to be sent with the next refresh query; set to null while that copy is in
	 * flight.
	 */
	@Nullable
	private byte[] progress;
	/**
	 * Copy of the progress sent by the refresh with id updatingProgressId, held so it can be
	 * restored if that refresh fails. An id of 0 means nothing is in flight.
	 */
	@Nullable
	private byte[] updatingProgress;
	private int updatingProgressId;
	@Nullable
	final IFriends listener;
	private int nextTaskId;

	/**
	 * Creates new instance of the module.
	 *
	 * @param _c the communicator
	 * @param _l the Friends callback interface instance, may be null.
	 */
	@Keep
	public Friends(@NonNull Communicator _c, @Nullable IFriends _l) {
		super(_c, "Friends");
		this.userIds = new SparseArray<>();
		this.progress = null;
		this.updatingProgress = null;
		this.updatingProgressId = 0;
		this.nextTaskId = 0;
		this.listener = _l;
		// Registered last, so the communicator never sees this module before its fields are set.
		this.PostInit();
	}

	/**
	 * Assigns the internal user ID.
	 *
	 * @param position the position
	 * @param guid     the user GUID string
	 */
	@Keep
	public void SetId(int position, @NonNull String guid) {
		synchronized(this) {
			this.userIds.put(position, guid);
		}
	}

	/**
	 * Removes user ID assigned by {@link #SetId(int, String)}.
	 *
	 * @param position the position
	 */
	@Keep
	public void UnsetId(int position) {
		synchronized(this) {
			this.userIds.remove(position);
		}
	}

	/**
	 * Invites friends to game.
	 * <br><br>
	 * Possible async callbacks:
	 * <br>
	 * {@link IFriends#OnFriendsInviteResponseReceived(int, Map)}<br>
	 * {@link IFriends#OnFriendsInviteFailed(int)}
	 *
	 * @param my_user_id position of the user id assigned to the current user by {@link #SetId(int, String)}.
	 * @param friends    array of friend ids to invite.
	 * @param pointtype  the point's pack identifier.
	 * @return int task id, or 0 if the current user has no id.
	 */
	@Keep
	public int InviteFriends(int my_user_id, @NonNull String[] friends, final int pointtype) {
		final String user_id = this.userIds.get(my_user_id);
		if (user_id == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.e(TAG, "Cannot invite friends: not logged in.");
			}
			// Returning 0 tells the caller no task was queued; task ids start at 1 because
			// nextTaskId is pre-incremented.
			return 0;
		}
		int task_id = ++this.nextTaskId;
		Communicator().PushTask(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject q = new JSONObject();

					q.put("cm", "invite");
					q.put("fbid", user_id);
					// Arrays.asList wraps the caller's array without copying, so changes made to
					// it before the task runs reach the request.
					q.put("fbtarget", new JSONArray(Arrays.asList(friends)));
					q.put("ptype", "" + pointtype);
					String response = Connection().SyncRequest(new Request.Data(q));
					if (response == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								IFriends l = Friends.this.listener;
								if (l != null) {
									l.OnFriendsInviteFailed(task_id);
								}
							}
						});
						return;
					}
					JSONObject j = Utils.JSONParse(response);
					JSONObject j_status = j != null ? j.optJSONObject("Status") : null;
					if (j_status == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								IFriends l = Friends.this.listener;
								if (l != null) {
									l.OnFriendsInviteFailed(task_id);
								}
							}
						});
						return;
					}
					Iterator<String> i = j_status.keys();
					Map<String, EInviteStatus> result = new HashMap<>();
					while (i.hasNext()) {
						String key = i.next();
						// Any status text missing from text_to_enum, including a non-string value,
						// is reported as UNKNOWN_ERROR.
						EInviteStatus code = text_to_enum.get(j_status.optString(key));
						if (code == null) {
							code = EInviteStatus.UNKNOWN_ERROR;
						}
						result.put(key, code);
					}
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							IFriends l = Friends.this.listener;
							if (l != null) {
								l.OnFriendsInviteResponseReceived(task_id, result);
							}
						}
					});
				}
				catch (Throwable e) {
					// An exception here is only logged, and neither invite callback fires for this
					// task.
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.d(TAG, "Exception while performing task!");
						e.printStackTrace();
					}
				}
			}
		}, 0);
		return task_id;
	}

	/**
	 * Imports social game progress to ADSystem.
	 * @param progress_data array of bytes containing social game progress data.
	 */
	@Keep
	public void SetProgress(@NonNull byte[] progress_data) {
		synchronized(this) {
			this.progress = progress_data;
		}
	}

	/**
	 * Requests social game progress for specified sortuser_ids.
	 * @param sortuser_ids array of player's GUIDs/FIDs.
	 * @return int task id.
	 * <br><br>
	 * Possible async callbacks:
	 * <br>
	 * {@link IFriends#OnFriendsProgressReceived(int, Map)}<br>
	 * {@link IFriends#OnFriendsProgressFailed(int)}
	 */
	@Keep
	public int RequestFriendsProgress(@NonNull String[] sortuser_ids) {
		final int task_id = ++this.nextTaskId;
		Communicator().PushTask(new Runnable() {
			@Override
			public void run() {
				Map<String, byte[]> result = new HashMap<>();
				int start_index = 0;
				// Ids are requested in chunks of at most MAX_FRIENDS
				while(start_index < sortuser_ids.length) {
					int end_index = start_index + MAX_FRIENDS;
					String[] current_part = Arrays.copyOfRange(sortuser_ids, start_index, Math.min(end_index, sortuser_ids.length));
					JSONObject q = new JSONObject();

					Utils.JSONPut(q, "cm", "fp");
					Utils.JSONPut(q, "fbtarget", new JSONArray(Arrays.asList(current_part)));

					String response = Connection().SyncRequest(new Request.Data(q));
					if(response == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								IFriends l = Friends.this.listener;
								if (l != null) {
									l.OnFriendsProgressFailed(task_id);
								}
							}
						});
						// One failed chunk reports failure for the whole task, and results from
						// earlier chunks are dropped.
						return;
					}

					JSONObject j_status = Utils.JSONParse(response);
					if (j_status == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								IFriends l = Friends.this.listener;
								if (l != null) {
									l.OnFriendsProgressFailed(task_id);
								}
							}
						});
						return;
					}

					Iterator<String> i = j_status.keys();
					while (i.hasNext()) {
						String key = i.next();
						byte[] value;
						try {
							value = Base64.decode(j_status.optString(key));
						}
						catch(Base64DecoderException e) {
							// A value that is not valid Base64 is kept as an empty array, so the
							// key is still present in the result.
							value = new byte[0];
						}
						result.put(key, value);
					}
					start_index = end_index;
				}
				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						IFriends l = Friends.this.listener;
						if (l != null) {
							l.OnFriendsProgressReceived(task_id, result);
						}
					}
				});
			}
		}, 0);
		return task_id;
	}

	/**
	 * Requests challengers for the user id assigned at position 0.
	 * @return int task id, or 0 if no user id is assigned at position 0.
	 * <br><br>
	 * Possible async callbacks:
	 * <br>
	 * {@link IFriends#OnFriendsChallengersReceived(int, String[])}<br>
	 * {@link IFriends#OnFriendsChallengersFailed(int)}
	 */
	@Keep
	public int GetChallengers() {
		// Challengers are always requested for the id at position 0, whatever other positions are
		// assigned.
		final String user_id = this.userIds.get(0);
		if (user_id == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.e(TAG, "Cannot get challengers: not logged in.");
			}
			return 0;
		}
		final int task_id = ++this.nextTaskId;
		Communicator().PushTask(new Runnable() {
			@Override
			public void run() {
				JSONObject q = new JSONObject();

				Utils.JSONPut(q, "cm", "pl");
				Utils.JSONPut(q, "fbid", user_id);

				String response = Connection().SyncRequest(new Request.Data(q));
				if(response == null) {
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							IFriends l = Friends.this.listener;
							if (l != null) {
								l.OnFriendsChallengersFailed(task_id);
							}
						}
					});
					return;
				}

				JSONArray j_status = Utils.JSONParseArray(response);
				if (j_status == null) {
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							IFriends l = Friends.this.listener;
							if (l != null) {
								l.OnFriendsChallengersFailed(task_id);
							}
						}
					});
					return;
				}

				List<String> result_list = new ArrayList<>();
				for(int i = 0; i < j_status.length(); i++) {
					result_list.add(j_status.optString(i));
				}
				String[] result = result_list.toArray(new String[result_list.size()]);

				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						IFriends l = Friends.this.listener;
						if (l != null) {
							l.OnFriendsChallengersReceived(task_id, result);
						}
					}
				});
			}
		}, 0);
		return task_id;
	}

	@Override
	public void Refresh(final int _request_id, @NonNull JSONObject _data) {
		synchronized(this) {
			// On success the sent progress is discarded. An id of 0 never matches because 0 marks
			// "no upload in flight".
			if((_request_id != 0) && (_request_id == this.updatingProgressId)) {
				this.updatingProgress = null;
				this.updatingProgressId = 0;
			}
		}
	}

	@Override
	public void RefreshFailed(final int _request_id) {
		synchronized(this) {
			if(_request_id == this.updatingProgressId) {
				// Progress restored only if SetProgress gave nothing newer while the request was
				// running; newer data wins.
				if(this.progress == null) {
					this.progress = this.updatingProgress;
				}
				this.updatingProgress = null;
				this.updatingProgressId = 0;
			}
		}
	}

	@Override
	@NonNull
	public JSONObject BuildRefreshQuery(final int _request_id, @NonNull JSONObject _query, boolean _test_mode) {
		byte[] progress = null;
		synchronized(this) {
			// Progress is claimed only when no upload is in flight and some user id exists;
			// otherwise it stays queued for a later query.
			if((this.updatingProgress == null) && (this.progress != null) && (this.userIds.size() > 0)) {
				this.updatingProgress = this.progress;
				progress = this.progress;
				this.progress = null;
				this.updatingProgressId = _request_id;
			}
			// fbid is a single string for one id, an array for several, and left out when no id
			// is set.
			if (this.userIds.size() == 1) {
				Utils.JSONPut(_query, "fbid", this.userIds.valueAt(0));
			}
			else if (this.userIds.size() > 1) {
				JSONArray j_ids = new JSONArray();
				for (int i = 0; i < this.userIds.size(); i++) {
					j_ids.put(this.userIds.valueAt(i));
				}
				Utils.JSONPut(_query, "fbid", j_ids);
			}
		}
		if (progress != null) {
			Utils.JSONPut(_query, "progress", Base64.encode(progress));
		}
		return _query;
	}

	static {
		text_to_enum.put("ok", EInviteStatus.OK);
		text_to_enum.put("invited", EInviteStatus.ALREADY_INVITED);
		text_to_enum.put("self", EInviteStatus.SELF);
		text_to_enum.put("duplicate", EInviteStatus.DUPLICATE);
	}
}
