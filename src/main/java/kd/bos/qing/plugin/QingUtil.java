/*
 * Helpers shared by the Qing plug-ins: building Qing page URLs from the host address, theme and
 * account settings, pointing an iframe at a URL, and opening forms, bill lists and Qing iframe
 * pages in new main tabs. A tab opened with a mark id gets the page id mark id plus the main
 * view's page id, so the same mark re-opens the same tab.
 */
package kd.bos.qing.plugin;

import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.list.ListShowParameter;

public class QingUtil {

	private static final String QING_FRAME_FORM_ID = "qing_frame";

	public static String getQingURL(String path) {
		String contextUrl = SystemPropertyUtil.getString("domain.contextUrl");
		return (contextUrl == null ? "" : contextUrl) + path;
	}

	/**
	 * Adds name=value with "?" or "&", the value URL-encoded as UTF-8; a null value is added as
	 * empty.
	 */
	public static String appendParamToUrl(String url, String name, String value) {
		try {
			String encoded = URLEncoder.encode(value == null ? "" : value, "UTF-8");
			return url + (url.contains("?") ? "&" : "?") + name + "=" + encoded;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getQingTheme() {
		String theme = SystemPropertyUtil.getString("qing.theme");
		return theme == null ? "default" : theme;
	}

	public static String appendAccountParamToUrl(String url) {
		RequestContext context = RequestContext.get();
		url = appendParamToUrl(url, "accountId", context.getAccountId());
		return appendParamToUrl(url, "tenantId", context.getTenantId());
	}

	public static void setQingIframeSrc(IFormView view, IFrame iframe, String src) {
		iframe.setSrc(src);
	}

	public static void openTab(String appId, String markId, String formId, String parameterType,
			Map<String, String> params, IFormView view) {
		showInMainNewTab(appId, markId, formId, parameterType, params, view);
	}

	public static void openLinkageEditTab(String appId, String pkId, String formId, String parameterType,
			Map<String, Object> params, IFormView view) {
		showInMainNewTab(appId, pkId, formId, parameterType, params, view);
	}

	public static void openLinkageListTab(String appId, String markId, String formId, String parameterType,
			Map<String, Object> params, IFormView view) {
		showInMainNewTab(appId, markId, formId, parameterType, params, view);
	}

	/**
	 * Without a mark id no page id is set, so each call opens a new tab.
	 */
	public static void openQingIFramePageInTab(String appId, String url, String title, IFormView view) {
		openQingIFramePageInTabWithMarkId(appId, url, title, view, null);
	}

	public static void openQingIFramePageInTabWithMarkId(String appId, String url, String title, IFormView view,
			String markId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("src", url);
		params.put("title", title);
		showInMainNewTab(appId, markId, QING_FRAME_FORM_ID, "FormShowParameter", params, view);
	}

	private static void showInMainNewTab(String appId, String markId, String formId, String parameterType,
			Map<String, ?> params, IFormView view) {
		FormShowParameter parameter;
		if ("ListShowParameter".equals(parameterType)) {
			ListShowParameter listParameter = new ListShowParameter();
			listParameter.setBillFormId(formId);
			parameter = listParameter;
		} else {
			parameter = new FormShowParameter();
			parameter.setFormId(formId);
		}
		parameter.setAppId(appId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (markId != null) {
			parameter.setPageId(markId + view.getMainView().getPageId());
		}
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			parameter.setCustomParam(entry.getKey(), entry.getValue());
		}
		view.showForm(parameter);
	}
}
