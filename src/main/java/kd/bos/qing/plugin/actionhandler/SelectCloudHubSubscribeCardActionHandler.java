/*
 * Hands the subscription card chosen in this picker page to the form that opened it and closes
 * the picker.
 */
package kd.bos.qing.plugin.actionhandler;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class SelectCloudHubSubscribeCardActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "selectCloudHubSubscribeCard";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        AddCardToHomepageActionHandler.returnCardToParent(e, view);
    }
}
