/*
 * Opens the page behind an application menu entry in a new tab, given appId and menuId in the
 * request JSON.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.portal.util.OpenPageUtils;

/**
 * 根据menuId打开新的tab页
 *
 */
public class OpenTabWithMenuIdActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "openNewTabWithMenuId";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        String eventArgs = e.getEventArgs();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String appId = jsonObject.containsKey("appId") ? jsonObject.getString("appId") : view.getFormShowParameter().getAppId();
        // A missing menuId stays null and is passed to the cache lookup as is.
        String menuId = jsonObject.containsKey("menuId") ? jsonObject.getString("menuId") : null;

        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
        // Unknown menus are ignored without a message.
        if (menu == null) {
            return;
        }
        String formId = menu.getFormId();
        // A page-type menu needs a form id to open; other menu types may go on without one.
        if ("page".equals(menu.getMenuType()) && StringUtils.isBlank(formId)) {
            return;
        }
        final Map<String, Object> map = new HashMap<>(8);
        map.put("view", view);
        map.put("formnumber", formId);
        map.put("parametertype", menu.getParamType());
        // The menu's params string is parsed as a JSON object; JSONArray inherits parseObject, so
        // the result is not an array.
        map.put("parameter", JSONArray.parseObject(menu.getParams()));
        map.put("menuname", menu.getName());
        map.put("openType", menu.getOpenType());
        map.put("permItem", menu.getPermission());
        // openApp receives the map of the menu's form, parameter and permission data together with
        // the two ids.
        OpenPageUtils.openApp(appId, menuId, map, view);
    }
}
