/*
 * Opens a bundle jar once in the constructor, reads the symbolic name and version from its
 * manifest's main attributes, and keeps them for the getters. Either value stays null when the
 * manifest or header is missing or the jar cannot be read, and read failures are logged rather
 * than thrown.
 */
package com.drarara.platform.management.osgi;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads bundle information from a bundle file.
 * 
 */
public class BundleInfo {

	private static final Logger sLogger;

	private String mSymbolicName;
	private Version mVersion;

	static {
		sLogger = LoggerFactory.getLogger(BundleInfo.class);
	}

	/**
	 * The constructor.
	 * 
	 * @param pBundleFile
	 *            The bundle file to analyze.
	 */
	public BundleInfo(File pBundleFile) {

		JarFile jar = null;
		try {
			jar = new JarFile(pBundleFile);
			final Manifest manifest = jar.getManifest();
			if (manifest != null) {
				final Attributes attribs = manifest.getMainAttributes();
				this.mSymbolicName = attribs.getValue(Constants.BUNDLE_SYMBOLICNAME);
				if (this.mSymbolicName != null) {
					// The header may carry directives after a semicolon, so "a.b;singleton:=true"
					// is cut down to "a.b".
					final int paramPos = this.mSymbolicName.indexOf(';');
					if (paramPos != -1) {
						this.mSymbolicName = this.mSymbolicName.substring(0, paramPos);
					}
				}
				final String version = attribs.getValue(Constants.BUNDLE_VERSION);
				if (version != null) {
					// A malformed version string makes parseVersion throw
					// IllegalArgumentException, which is not caught here.
					this.mVersion = Version.parseVersion(version);
				}
			}

		} catch (final IOException ioe) {
			sLogger.warn("Cannot extract symbolic name of bundle file {}", pBundleFile, ioe); //$NON-NLS-1$
		} finally {
			// The jar is still null when the JarFile constructor failed, so there is nothing to
			// close.
			if (jar != null) {
				try {
					jar.close();
				} catch (final IOException ioe) {
					// The fields are already set by now, so a failed close is only logged.
					sLogger.debug("Cannot close the jar", ioe); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @return The bundle symbolic name.
	 */
	public String getSymbolicName() {
		return this.mSymbolicName;
	}

	/**
	 * @return The bundle version.
	 */
	public Version getVersion() {
		return this.mVersion;
	}
}
