/*
 * Module stores a communicator, a name and the AdSystem instance taken at construction, and gives
 * subclasses shortcuts to the communicator, its default connection, new sessions and test mode.
 * PostInit registers the module with the communicator and Release removes it. Friends calls
 * PostInit as the last step of its constructor, after its own fields are set. The refresh hooks do
 * nothing or pass the query through, so a subclass overrides only those it needs.
 */
package com.obvovel.adsystem;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Base class for ADSystem modules.
 */
@Keep
public abstract class Module {
	@NonNull
	private final Communicator communicator;
	@NonNull
	private final String name;
	@NonNull
	private final AdSystem adSystem;

	@Keep
	public Module(@NonNull Communicator _c, @NonNull String _name) {
		this.communicator = _c;
		this.name = _name;
		// GetInstance is read once here, so GetAdSystem keeps returning this same instance.
		this.adSystem = AdSystem.GetInstance();
	}

	@Keep
	public void PostInit() {
		this.communicator.SetModule(this);
	}

	@CallSuper
	@Keep
	public void Release() {
		// CallSuper makes overriding subclasses call this, so the communicator always drops the
		// module.
		this.communicator.RemoveModule(this);
	}

	@CheckResult
	@Keep
	@NonNull
	public Communicator Communicator() {
		return this.communicator;
	}

	@CheckResult
	@Keep
	@NonNull
	public Connection Connection() {
		return this.communicator.DefaultConnection();
	}

	@CheckResult
	@Keep
	@NonNull
	public Session OpenSession() {
		return this.Connection().OpenSession();
	}

	@CheckResult
	@Keep
	public boolean IsTestMode() {
		return this.communicator.IsTestMode();
	}

	@CheckResult
	@Keep
	@NonNull
	public String GetName() {
		return this.name;
	}

	@CheckResult
	@NonNull
	public AdSystem GetAdSystem() {
		return this.adSystem;
	}

	public void Start() {
	}

	public void OnLanguageChanged(@NonNull String _language) {
	}

	@NonNull
	public JSONObject BuildRefreshQuery(int _request_id, @NonNull JSONObject _query, boolean _test_mode) {
		// Passes the query through unchanged; Friends adds user ids and progress data here.
		return _query;
	}

	public void Refresh(int _request_id, @NonNull JSONObject _data) {
	}

	public void RefreshFailed(int _request_id) {
	}

	public void RefreshFromCache(@NonNull JSONObject _data, long _saved_on, long _saved_uptime) {
	}
}
