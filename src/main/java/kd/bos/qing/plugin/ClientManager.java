/*
 * Marks Qing clients as closed in the shared "qing" distributed cache when a page is released. A
 * per-page set lists client ids, and setClientsClosed drains that set, writing a closed flag under
 * each client's key. Each flag expires after the configured session timeout. All keys pass through
 * getKey, so they carry the cluster name when one is configured.
 */
package kd.bos.qing.plugin;

import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.qing.plugin.util.StringUtils;

public class ClientManager
{
  private static final String CLUSTER_NAME = "clusterName";
  private static final String PAGE_CLIENT_MAPPING_KEY = "Qing.Page.Client.Mapping.";
  private static final String CLIENT_KEY_PREFIX = "Qing.Client.";
  private static final String CLIENT_CLOSED_KEY_PAGE_RELEASE = "ClientClosed.PageRelease";
  protected static final int DEFAULT_TIMEOUT = 300;
  private static final String DEFAULT_TIMEOUT_KEY = "qing.session.timeout";
  private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
    .getDistributeSessionlessCache("qing");

  /**
   * With clusterName "c1", the key "Qing.Client.42" becomes "c1.Qing.Client.42". Without the
   * property, the key is used unchanged.
   */
  private static String getKey(String key) {
    String clusterName = SystemPropertyUtil.getString(CLUSTER_NAME);
    if (clusterName == null) {
      return key;
    }
    return clusterName + "." + key;
  }

  public static void setClientsClosed(String pageId) {
    if (StringUtils.isBlank(pageId)) {
      return;
    }

    String setKey = PAGE_CLIENT_MAPPING_KEY + pageId;
    String key = getKey(setKey);
    String[] clientIds = cache.getSetValues(key);
    if (clientIds == null) {
      return;
    }
    if (clientIds.length == 0) {
      return;
    }
    // Ids leave the page's set before the flags are written, so releasing the same page twice
    // finds an empty set the second time and stops early.
    cache.removeSetValues(key, clientIds);
    for (String clientId : clientIds) {
      setClientClosed(clientId);
    }
  }

  public static void setClientClosed(String clientID)
  {
    String key = getKey(getCacheKey(clientID));

    // The flag is the field "ClientClosed.PageRelease" set to "TRUE" under the client's key, with
    // the timeout in seconds.
    cache.put(key, CLIENT_CLOSED_KEY_PAGE_RELEASE, "TRUE", getDefaultTimeout(), 
      TimeUnit.SECONDS);
  }

  private static String getCacheKey(String clientID) {
    return CLIENT_KEY_PREFIX + clientID;
  }

  /**
   * The timeout comes from qing.session.timeout in seconds, trimmed before parsing, so " 600 "
   * gives 600. A missing value gives 300, and a non-integer value is logged and also gives 300.
   */
  protected static int getDefaultTimeout() {

    String s = SystemPropertyUtil.getString(DEFAULT_TIMEOUT_KEY);
    if (s != null) {
      try {
        return Integer.parseInt(s.trim());
      } catch (Exception e) {
        LogUtil.error("qing.session.timeout is not legal integer: " + s);
      }
      return DEFAULT_TIMEOUT;
    }

    return DEFAULT_TIMEOUT;
  }
}
