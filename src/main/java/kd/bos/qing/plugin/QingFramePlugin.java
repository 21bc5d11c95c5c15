/*
 * Generic Qing iframe page whose URL and caption come from the custom params "src" and "title".
 * Before data binding, URLs containing one of the Qing app paths get the page id, theme skin,
 * title and account parameters appended. Any other URL is set on the iframe unchanged.
 */
package kd.bos.qing.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.PreOpenFormEventArgs;

public class QingFramePlugin extends AbstractQingSharedPlugin {
	private static final String TITLE = "title";

	public void beforeBindData(EventObject e) {
		IFormView view = getView();
		String pageId = view.getPageId();
		IFrame iframe = (IFrame) view.getControl("iframeap");

		FormShowParameter parameter = view.getFormShowParameter();
		String title = (String) parameter.getCustomParam(TITLE);
		String src = (String) parameter.getCustomParam("src");

		if ((src.contains("/qing/")) || (src.contains("/qing_rpt/")) || (src.contains("/qing_modeler/"))
				|| (src.contains("/qinganalysis/")) || (src.contains("/qing_dw/"))) {
			// The page id lets the embedded Qing page refer back to this form view.
			src = QingUtil.appendParamToUrl(src, "pageId", pageId);
			src = QingUtil.appendParamToUrl(src, "skin", QingUtil.getQingTheme());
			src = QingUtil.appendParamToUrl(src, TITLE, title);

			src = QingUtil.appendAccountParamToUrl(src);
		}

		QingUtil.setQingIframeSrc(view, iframe, src);
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter parameter = (FormShowParameter) e.getSource();
		String title = (String) parameter.getCustomParam(TITLE);
		// The caption is taken from the same "title" param before the form opens, so the tab and
		// the iframe show the same title.
		parameter.setCaption(title);
	}
}
