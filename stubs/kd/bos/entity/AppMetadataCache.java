// Stand-in for the host platform: the registered apps and their menus, in memory.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new HashMap<String, AppInfo>();
    private static final Map<String, AppMenuInfo> MENUS = new HashMap<String, AppMenuInfo>();

    public static void putAppInfo(AppInfo app) {
        APPS.put(app.getId(), app);
        APPS.put(app.getNumber(), app);
    }

    public static void putAppMenuInfo(String appId, AppMenuInfo menu) {
        MENUS.put(appId + "/" + menu.getId(), menu);
    }

    /** Finds an app by its number or by its id. */
    public static AppInfo getAppInfo(String numberOrId) {
        return APPS.get(numberOrId);
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return MENUS.get(appId + "/" + menuId);
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = APPS.get(appId);
        return app == null || !appId.equals(app.getId()) ? null : app.getNumber();
    }
}
