/*
 * Test support: opens pages on the host stand-in as the host does, with a plug-in and an
 * "iframeap" iframe under a main view, and reads back what reached the browser.
 */
package kd.bos.qing.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class HostPages {

    private HostPages() {
    }

    /** A main view with the given page id and a "_submaintab_" tab, opened. */
    public static FormView mainView(String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        FormView main = new FormView(parameter, null);
        main.addControl(new Tab("_submaintab_"));
        main.open();
        return main;
    }

    /** Opens a page under parent with the plug-in, an "iframeap" iframe and the custom params. */
    public static FormView open(FormView parent, AbstractFormPlugin plugin, String pageId, String formId,
            String appId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        FormView view = new FormView(parameter, parent);
        view.addPlugin(plugin);
        view.addControl(new IFrame("iframeap"));
        view.open();
        return view;
    }

    /** The arguments of every recorded client action of the page and kind, oldest first. */
    public static List<Object[]> actions(String pageId, String kind) {
        List<Object[]> found = new ArrayList<>();
        for (FormView.ClientAction action : FormView.getClientActions()) {
            if (action.pageId.equals(pageId) && action.kind.equals(kind)) {
                found.add(action.args);
            }
        }
        return found;
    }

    /** The last form the page showed, or null. */
    public static FormShowParameter lastShown(String pageId) {
        List<Object[]> shown = actions(pageId, "showForm");
        return shown.isEmpty() ? null : (FormShowParameter) shown.get(shown.size() - 1)[0];
    }

    /** The messages posted to the page's control with the key, oldest first. */
    public static List<IFrameMessage> messages(String pageId, String controlKey) {
        List<IFrameMessage> found = new ArrayList<>();
        for (Object[] call : actions(pageId, "invokeControlMethod")) {
            if (controlKey.equals(call[0]) && "postMessage".equals(call[1])) {
                found.add((IFrameMessage) ((Object[]) call[2])[0]);
            }
        }
        return found;
    }

    /** Opens the form the parent showed last as its child and closes it with the data, firing the callback. */
    public static void returnFromShown(FormView parent, Object data) {
        FormView child = new FormView(lastShown(parent.getPageId()), parent);
        child.open();
        child.returnDataToParent(data);
        child.close();
    }
}
