/*
 * Opens a new tab from a Qing iframe request, either a bill list for a given form id or a Qing
 * iframe page at a URL. Missing keys become empty strings, and the application id falls back to
 * the current form's application.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.qing.plugin.QingUtil;

/**
 * 打开容器tab页
 *
 */
public class OpenTabActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "openTab";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        String eventArgs = e.getEventArgs();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String url = jsonObject.containsKey("url") ? jsonObject.getString("url") : "";
        String title = jsonObject.containsKey("title") ? jsonObject.getString("title") : "";
        String appid = jsonObject.containsKey("appId") ? jsonObject.getString("appId") : view.getFormShowParameter().getAppId();
        String markId = jsonObject.containsKey("markId") ? jsonObject.getString("markId") : "";
        // Only the presence of openBillList matters; its value, even false, is not read.
        boolean openBillList = jsonObject.containsKey("openBillList");
        if (openBillList) {//打开单据列表
            String formId = jsonObject.containsKey("formId") ? jsonObject.getString("formId") : "";
            // The form id is passed twice, once for each of the two form arguments of openTab.
            QingUtil.openTab(appid, formId, formId, "ListShowParameter", Collections.<String, String>emptyMap(), view);
        } else {
            // A request with a non-empty markId goes through the separate
            // openQingIFramePageInTabWithMarkId path.
            if (markId == null || "".equals(markId)) {
                QingUtil.openQingIFramePageInTab(appid, url, title, view);
            } else {
                QingUtil.openQingIFramePageInTabWithMarkId(appid, url, title, view, markId);
            }
        }
    }
}
