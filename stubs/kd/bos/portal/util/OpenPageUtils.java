// Stand-in for the host platform: opens an app menu's form, or an app's home form, in a new tab.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {

    public static void openApp(String appId, String menuId, Map<String, Object> map, IFormView view) {
        openApp(appId, menuId, map, view, null);
    }

    /** Without a map the app's home form opens under the app's name; else the map's form with its parameter entries. */
    public static void openApp(String appId, String menuId, Map<String, Object> map, IFormView view, String appName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId(appId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (map == null) {
            parameter.setFormId(AppMetadataCache.getAppInfo(appId).getHomeNum());
            parameter.setCaption(appName);
        } else {
            parameter.setFormId((String) map.get("formnumber"));
            Object params = map.get("parameter");
            if (params instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                    parameter.setCustomParam(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        view.showForm(parameter);
    }
}
