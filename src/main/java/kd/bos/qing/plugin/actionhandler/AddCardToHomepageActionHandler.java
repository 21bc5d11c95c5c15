/*
 * The page was opened as a card picker: the card chosen in it, the event args parsed as a JSON
 * object, goes back to the form that opened the picker, and the picker closes. The static
 * returnCardToParent serves the other card pickers too.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;

public class AddCardToHomepageActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "addCardToHomepage";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        returnCardToParent(e, view);
    }

    static void returnCardToParent(CustomEventArgs e, IFormView view) {
        JSONObject card = JSONObject.parseObject(e.getEventArgs());
        view.returnDataToParent(card);
        view.close();
    }
}
