/*
 * Opens a bill list tab for the form id in the request JSON, under the request's appId or, when
 * that key is absent, the current form's application. The form id fills both form arguments of
 * QingUtil.openTab, and a missing formId becomes an empty string.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.qing.plugin.QingUtil;

/**
 * 根据formId打开新页签
 *
 */
public class OpenTabWithFormIdActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "openNewTabWithFormId";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        String eventArgs = e.getEventArgs();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String appid = jsonObject.containsKey("appId") ? jsonObject.getString("appId") : view.getFormShowParameter().getAppId();
        String formId = jsonObject.containsKey("formId") ? jsonObject.getString("formId") : "";
        QingUtil.openTab(appid, formId, formId, "ListShowParameter", Collections.<String, String>emptyMap(), view);
    }
}
