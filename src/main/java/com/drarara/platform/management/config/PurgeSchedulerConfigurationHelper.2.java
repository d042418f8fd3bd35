package com.drarara.platform.management.config;

import java.text.MessageFormat;
import java.util.Dictionary;

/**
 * Reads and writes per-branch purge settings in one flat dictionary, keyed by data location name
 * and branch id.
 */
public class PurgeSchedulerConfigurationHelper
{
  /**
   * MessageFormat formats the long id with the default locale's grouping, so id 1234 gives
   * "purgedl.cron.loc.1,234" in English. Reads, writes and removal must run under the same locale
   * to hit the same key.
   */
  private static final String sDataBranchPurgeLogsKeyFormat = "purgedl.{0}.{1}"; // NOT LOCALIZABLE. 0 is dataLocation name, 1 is dataBranch id
  private static final String sDataBranchCronKeyFormat      = "purgedl.cron.{0}.{1}"; // NOT LOCALIZABLE. 0 is dataLocation name, 1 is dataBranch id
  private static final String sDataBranchActiveKeyFormat    = "purgedl.active.{0}.{1}"; // NOT LOCALIZABLE. 0 is dataLocation name, 1 is datBranch id
  private static final String sDataBranchTypeKeyFormat      = "purgedl.type.{0}.{1}"; // NOT LOCALIZABLE. 0 is dataLocation name, 1 is datBranch id

  public static Boolean isPurgeRepositoryLogs(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps)
  {
    // Returns null when the key is absent. A stored value of another type makes the cast throw
    // ClassCastException.
    return (Boolean) pConfigProps.get(MessageFormat.format(sDataBranchPurgeLogsKeyFormat, pDataLocName, pDataBranchId));
  }

  public static String getCronSyntax(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps)
  {
    return (String) pConfigProps.get(MessageFormat.format(sDataBranchCronKeyFormat, pDataLocName, pDataBranchId));
  }

  public static int getType(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps)
  {
    Integer res = (Integer) pConfigProps.get(MessageFormat.format(sDataBranchTypeKeyFormat, pDataLocName, pDataBranchId));
    if (res == null)
    {
      // A missing type falls back to 4, while the Boolean getters return null.
      res = 4;
    }
    return res;
  }

  public static Boolean isActive(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps)
  {
    return (Boolean) pConfigProps.get(MessageFormat.format(sDataBranchActiveKeyFormat, pDataLocName, pDataBranchId));
  }

  public static void setPurgeRepositoryLogs(boolean pPurge, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps)
  {
    pConfigProps.put(MessageFormat.format(sDataBranchPurgeLogsKeyFormat, pDataLocName, pDataBranchId), pPurge);
  }

  public static void setActive(boolean pActive, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps)
  {
    pConfigProps.put(MessageFormat.format(sDataBranchActiveKeyFormat, pDataLocName, pDataBranchId), pActive);
  }

  public static void setCronSyntax(String pCron, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps)
  {
    pConfigProps.put(MessageFormat.format(sDataBranchCronKeyFormat, pDataLocName, pDataBranchId), pCron);
  }

  public static void setType(int pType, String pDataLocName, long pDataBranchId, Dictionary<String, Object> pConfigProps)
  {
    pConfigProps.put(MessageFormat.format(sDataBranchTypeKeyFormat, pDataLocName, pDataBranchId), pType);
  }

  /**
   * Removing an absent key does nothing, so a branch that was never configured is accepted without
   * error.
   */
  public static void removeConfiguration(String pDataLocName, long pDataBranchId, Dictionary<String, ?> pConfigProps)
  {
    pConfigProps.remove(MessageFormat.format(sDataBranchPurgeLogsKeyFormat, pDataLocName, pDataBranchId));
    pConfigProps.remove(MessageFormat.format(sDataBranchCronKeyFormat, pDataLocName, pDataBranchId));
    pConfigProps.remove(MessageFormat.format(sDataBranchActiveKeyFormat, pDataLocName, pDataBranchId));
    pConfigProps.remove(MessageFormat.format(sDataBranchTypeKeyFormat, pDataLocName, pDataBranchId));
  }
}
