/*
 * Base form plugin shared by the Qing pages. It forwards client custom events to
 * QingActionDispatcher and registers an iframe custom control whose page id depends on the form
 * being opened. On close, it either blocks the close while SetTabDirtyStatusActionHandler reports
 * the view dirty, or releases the page's clients through ClientManager. Subclasses inherit these
 * hooks and add their own iframe source setup.
 */
package kd.bos.qing.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.qing.plugin.actionhandler.QingActionDispatcher;
import kd.bos.qing.plugin.actionhandler.SetTabDirtyStatusActionHandler;

public class AbstractQingSharedPlugin extends AbstractFormPlugin {

	public static final String QING_ANALYSIS_APPID = "qing";

	public static final String QING_REPORT_APPID = "qing_rpt";

	public static final String QING_MODELER_APPID = "qing_modeler";

	public static final String QING_DW_APPID = "qing_dw";

	public static final String QING_ANALYSIS_IFRAME_PAGE = "qing_iframe_page";

	public static final String QING_REPORT_IFRAME_PAGE = "qing_rpt_iframe_page";

	public static final String QING_REPORT_APP_MENU_PAGE = "qing_rpt_app_menu";

	public void customEvent(CustomEventArgs e) {
		QingActionDispatcher.dispatch(e, getView());
	}

	public void beforeClosed(BeforeClosedEvent e) {
		IFormView view = getView();

		// While the view is dirty, the close is cancelled and the tab is activated. The "iframeap"
		// control is sent a "cannotCloseTab" message carrying this page id, and clients are not
		// released on this path.
		if (SetTabDirtyStatusActionHandler.isDirtyStatus(view)) {
			e.setCancel(true);
			view.activate();
			IFrameMessage message = new IFrameMessage();
			message.setType("cannotCloseTab");
			Map<Object, String> rs = new HashMap<>();
			rs.put("pageId", view.getPageId());
			message.setContent(rs);
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);

			proxy.invokeControlMethod("iframeap", "postMessage", new Object[] { message });
			return;
		}
		// Only a close that is not cancelled above reaches this release of the page's cached
		// clients.
		pageRelease(null);
	}

	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		Map<String, Object> mapEntry = new HashMap<>();
		// The report iframe page is chosen when the app id is "qing_rpt" or the form is the report
		// app menu. Any other source, including null or a non-FormShowParameter, keeps the
		// analysis page.
		String iframePage = QING_ANALYSIS_IFRAME_PAGE;
		if ((e.getSource() != null) && ((e.getSource() instanceof FormShowParameter))) {
			FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
			if ((QING_REPORT_APPID.equals(formShowParameter.getAppId())) || (QING_REPORT_APP_MENU_PAGE.equals(formShowParameter.getFormId()))) {
				iframePage = QING_REPORT_IFRAME_PAGE;
			}
		}
		mapEntry.put("id", iframePage);
		mapEntry.put("noLoading", Boolean.TRUE);
		e.getItems().add(mapEntry);
		super.loadCustomControlMetas(e);
	}

	/**
	 * beforeClosed calls this with null, and the event argument is never read.
	 */
	public void pageRelease(EventObject e) {
		IFormView view = getView();
		String pageId = view.getPageId();
		ClientManager.setClientsClosed(pageId);
	}
}
