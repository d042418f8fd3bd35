package com.drarara.platform.infra.plugins;

/**
 * A row of the plugins table: a plugin bundle jar with its symbolic name and version.
 */
public class PlatformPlugin {

	private String symbolicName;
	private String version;
	private byte[] jar;

	public String getSymbolicName() {
		return symbolicName;
	}

	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte[] getJar() {
		return jar;
	}

	public void setJar(byte[] jar) {
		this.jar = jar;
	}
}
