/*
 * Hands the custom card chosen in this picker page to the form that opened it and closes the
 * picker.
 */
package kd.bos.qing.plugin.actionhandler;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class SelectCustomcardActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "selectCustomcard";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        AddCardToHomepageActionHandler.returnCardToParent(e, view);
    }
}
