/*
 * Opens one published app menu entry, given as an entry of QingAppMenuUtil's JSON, in a tab
 * marked by the entry's qingMenuId, with the entry's form params as custom params.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.qing.plugin.QingUtil;
import kd.bos.qing.plugin.appmenu.QingAppMenuUtil.PublishAppMenuBO;

public class OpenAppMenuFormActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "openAppMenuForm";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        PublishAppMenuBO menu = JSON.parseObject(e.getEventArgs(), PublishAppMenuBO.class);
        QingUtil.openTab(menu.getAppId(), menu.getQingMenuId(), menu.getFormNumber(), "FormShowParameter",
                menu.getFormParams(), view);
    }
}
