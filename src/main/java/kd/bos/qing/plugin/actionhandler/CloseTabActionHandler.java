/*
 * Closes the page whose Qing iframe asked for it. The host then runs the page's beforeClosed, so
 * a page with unsaved changes stays open and a clean one releases its clients.
 */
package kd.bos.qing.plugin.actionhandler;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class CloseTabActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "closeTab";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        view.close();
    }
}
