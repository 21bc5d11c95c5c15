/*
 * App home plugin for Qing that opens a clicked menu tree node from the menu metadata of the app
 * passed as custom param "appid". For a known menu, it builds the open-page parameter map and
 * first tries a redirect configured under the menu's "kdRedirect" params. Only if no redirect
 * applies does it open the menu itself. Menus not found fall back to BizAppHomePlugin's handling.
 */
package kd.bos.qing.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.qing.plugin.util.StringUtils;

public class QingAPPHomePlugin extends BizAppHomePlugin {

	public void treeMenuClick(TreeNodeEvent evt) {
		String appID = (String) getView().getFormShowParameter().getCustomParam("appid");

		String checkedNodeID = evt.getNodeId().toString();

		AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);

		if (menu != null) {
			String formId = menu.getFormId();
			// A page-type menu with no bound form cannot be opened, so the user gets a tip and
			// nothing opens.
			if (("page".equals(menu.getMenuType())) && (StringUtils.isBlank(formId))) {
				getView().showTipNotification(ResManager.loadKDString(
						"没有绑定菜单对应的页面，请前往开发者门户菜单管理中设置！", "BizAppHomePlugin_10",
						"bos-portal-plugin", new Object[0]));
				return;
			}

			Map<String, Object> map = new HashMap<>();
			map.put("view", getView());
			map.put("formnumber", formId);
			map.put("parametertype", menu.getParamType());
			map.put("parameter", JSONArray.parseObject(menu.getParams()));
			map.put("menuname", menu.getName());
			map.put("openType", menu.getOpenType());
			map.put("permItem", menu.getPermission());
			// A true result means the redirect path already opened a page or showed an error, so
			// the default open is skipped.
			if (!redirectAppOrPage(appID, checkedNodeID, map, getView())) {
				OpenPageUtils.openApp(appID, checkedNodeID, map, getView());
			}
		} else {
			super.treeMenuClick(evt);
		}
	}

	/**
	 * Returns true whenever the params hold a "kdRedirect" object with a non-blank appId, whether
	 * it opens the target or reports a missing app. A failed lookup, empty params or a blank appId
	 * return false. For example, {"kdRedirect":{"appId":"x","menuId":"m"}} opens menu m of app x
	 * with the caller's map plus app name and home number. Omitting menuId opens app x's home with
	 * no map.
	 */
	private static boolean redirectAppOrPage(String appId, String menuId, Map<String, Object> map, IFormView myappView) {
		AppMenuInfo menu = null;
		try {
			menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
		} catch (Exception ignored) {
		}
		if (menu != null) {
			JSONObject params = JSONArray.parseObject(menu.getParams());
			if ((params != null) && (params.size() > 0)) {
				JSONObject paramRedirect = params.getJSONObject("kdRedirect");
				if (paramRedirect != null) {
					String redirectAppId = paramRedirect.getString("appId");
					String redirectMenuId = paramRedirect.getString("menuId");
					if (StringUtils.isNotBlank(redirectAppId)) {
						AppInfo app = AppMetadataCache.getAppInfo(redirectAppId);
						if (app == null) {
							myappView.getMainView().showMessage(ResManager.loadKDString(
									"配置了跳转应用,但应用信息不存在。", "OpenPageUtils_11",
									"bos-portal-plugin", new Object[0]));
							return true;
						}
						map.put("appname", app.getName().getLocaleValue());
						map.put("appmainnumber", app.getHomeNum());
						if (StringUtils.isNotBlank(redirectMenuId)) {
							OpenPageUtils.openApp(redirectAppId, redirectMenuId, map, myappView, "");
							return true;
						}
						OpenPageUtils.openApp(redirectAppId, null, null, myappView, app.getName().getLocaleValue());
						return true;
					}
				}
			}
		}
		return false;
	}
}
