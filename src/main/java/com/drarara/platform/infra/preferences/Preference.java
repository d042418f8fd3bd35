package com.drarara.platform.infra.preferences;

/**
 * A row of the preferences table: a value stored under a user login and a key.
 */
public class Preference {

	private String userLogin;
	private String prefKey;
	private String prefValue;

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public String getPrefKey() {
		return prefKey;
	}

	public void setPrefKey(String prefKey) {
		this.prefKey = prefKey;
	}

	public String getPrefValue() {
		return prefValue;
	}

	public void setPrefValue(String prefValue) {
		this.prefValue = prefValue;
	}
}
