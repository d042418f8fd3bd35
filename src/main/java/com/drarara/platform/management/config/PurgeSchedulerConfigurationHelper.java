package com.drarara.platform.management.config;

import java.text.MessageFormat;
import java.util.Dictionary;

/**
 * Helper class to read and write the purge scheduler configuration
 *
 * Reads and writes per-branch purge settings in one flat dictionary, keyed by data location name
 * and branch id.
 */
public class PurgeSchedulerConfigurationHelper {

	/**
	 * Keys embed the location name and branch id through MessageFormat, which formats the long for
	 * the default locale. For example, location LOC and branch 1234 give "purgedl.LOC.1,234" in an
	 * English locale. Readers and writers share these formats, so their keys match under the same
	 * locale.
	 * Reads, writes and removal must run under the same locale to hit the same key.
	 */
	// NOT LOCALIZABLE. 0 is dataLocation name, 1 is dataBranch id
	private final static String sDataBranchPurgeLogsKeyFormat = "purgedl.{0}.{1}";
	private final static String sDataBranchCronKeyFormat = "purgedl.cron.{0}.{1}";
	private final static String sDataBranchActiveKeyFormat = "purgedl.active.{0}.{1}";

	/**
	 * Key associated to the data location, the data branch and the type of the purge
	 */
	private final static String sDataBranchTypeKeyFormat = "purgedl.type.{0}.{1}";

	/**
	 * Returns null when the key is absent. A stored value of another type throws
	 * ClassCastException.
	 */
	public static Boolean isPurgeRepositoryLogs(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps) {
		return (Boolean) pConfigProps.get(MessageFormat.format(sDataBranchPurgeLogsKeyFormat, pDataLocName, pDataBranchId));
	}

	public static String getCronSyntax(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps) {
		return (String) pConfigProps.get(MessageFormat.format(sDataBranchCronKeyFormat, pDataLocName, pDataBranchId));
	}

	/**
	 * A stored value that is not an Integer throws ClassCastException.
	 */
	public static int getType(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps) {
		Integer res = (Integer) pConfigProps.get(MessageFormat.format(sDataBranchTypeKeyFormat, pDataLocName, pDataBranchId));
		if (res == null) {
			//The default value is applied only when reading
			// A missing type falls back to 4, while the Boolean getters return null.
			return 4;
		}
		return res;
	}

	public static Boolean isActive(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps) {
		return (Boolean) pConfigProps.get(MessageFormat.format(sDataBranchActiveKeyFormat, pDataLocName, pDataBranchId));
	}

	public static void setPurgeRepositoryLogs(boolean pPurge, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps) {
		pConfigProps.put(MessageFormat.format(sDataBranchPurgeLogsKeyFormat, pDataLocName, pDataBranchId), pPurge);
	}

	public static void setActive(boolean pActive, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps) {
		pConfigProps.put(MessageFormat.format(sDataBranchActiveKeyFormat, pDataLocName, pDataBranchId), pActive);
	}

	public static void setCronSyntax(String pCron, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps) {
		pConfigProps.put(MessageFormat.format(sDataBranchCronKeyFormat, pDataLocName, pDataBranchId), pCron);
	}

	public static void setType(int pType, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps) {
		pConfigProps.put(MessageFormat.format(sDataBranchTypeKeyFormat, pDataLocName, pDataBranchId), pType);
	}

	/**
	 * Removes all four keys for this location and branch. Keys of other branches stay.
	 * Removing an absent key does nothing, so a branch that was never configured is accepted without
	 * error.
	 */
	public static void removeConfiguration(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps) {
		pConfigProps.remove(MessageFormat.format(sDataBranchPurgeLogsKeyFormat, pDataLocName, pDataBranchId));
		pConfigProps.remove(MessageFormat.format(sDataBranchCronKeyFormat, pDataLocName, pDataBranchId));
		pConfigProps.remove(MessageFormat.format(sDataBranchActiveKeyFormat, pDataLocName, pDataBranchId));
		pConfigProps.remove(MessageFormat.format(sDataBranchTypeKeyFormat, pDataLocName, pDataBranchId));
	}
}
