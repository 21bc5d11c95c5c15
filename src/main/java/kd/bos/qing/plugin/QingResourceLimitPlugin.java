/*
 * Points the iframe at the Qing "my resource" page, tagged with this page id. An appID is also
 * appended by form id: "qing_rpt" for the report resource limit form, "qing" for the analysis one,
 * and none otherwise. The inherited beforeBindData runs after the source is set.
 */
package kd.bos.qing.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.IFrame;

public class QingResourceLimitPlugin extends AbstractQingSharedPlugin {

	public void beforeBindData(EventObject e) {
		IFormView view = getView();
		String pageId = view.getPageId();
		String sUrl = QingUtil.getQingURL("/qing/myResource.do");
		sUrl = QingUtil.appendParamToUrl(sUrl, "pageId", pageId);

		FormShowParameter parameter = view.getFormShowParameter();
		if ("qing_rpt_resource_limit".equals(parameter.getFormId()))
			sUrl = QingUtil.appendParamToUrl(sUrl, "appID", QING_REPORT_APPID);
		else if ("qing_resource_limit".equals(parameter.getFormId())) {
			sUrl = QingUtil.appendParamToUrl(sUrl, "appID", QING_ANALYSIS_APPID);
		}

		IFrame frame = (IFrame) view.getControl("iframeap");
		QingUtil.setQingIframeSrc(view, frame, sUrl);
		super.beforeBindData(e);
	}
}
