// Stand-in for the host platform: users' roles and granted permission items, in memory.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A permission holds only where that exact user, app, entity and item was granted; roles grant
 * nothing in this stub.
 */
public class PermissionServiceHelper {
    private static final Map<Long, Set<String>> ROLES = new HashMap<Long, Set<String>>();
    private static final Set<String> GRANTS = new HashSet<String>();

    public static void setRolesByUser(Long userId, Set<String> roleIds) {
        ROLES.put(userId, new HashSet<String>(roleIds));
    }

    public static void grantPermission(Long userId, String appId, String entityNumber, String permItemId) {
        GRANTS.add(userId + "/" + appId + "/" + entityNumber + "/" + permItemId);
    }

    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roleIds = ROLES.get(userId);
        return roleIds == null ? new HashSet<String>() : new HashSet<String>(roleIds);
    }

    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        return GRANTS.contains(userId + "/" + appId + "/" + entityNumber + "/" + permItemId);
    }
}
