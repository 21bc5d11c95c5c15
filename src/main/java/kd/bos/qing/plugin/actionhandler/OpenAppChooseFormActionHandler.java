/*
 * Opens a modal, single-select application picker for a Qing iframe request and reports the chosen
 * application back to the page. handle builds the list parameters, tries to preselect the
 * application named by the request's appId, and registers OpenAppChooseFormClosedCallback by class
 * name. When the picker closes, the callback looks up the chosen row's number in the application
 * metadata cache. It posts the application's id, name and number with the page id to the
 * "iframeap" control, then sends the same data to "yt01_customcontrolap" when the view has that
 * control.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.qing.plugin.i18n.Messages;

/**
 * 打开容器 - 打开应用选择form，只返回一个值
 *
 */
public class OpenAppChooseFormActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        // Action key that routes the custom event to this handler; the callback posts its message
        // with the same type string so the page can match the reply.
        return "openAppChooseForm";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        // 固定参数
        parameter.setLookUp(true);
        parameter.setBillFormId("bos_devportal_app_layout");
        parameter.setStatus(OperationStatus.VIEW);
        // Modal dialog with a fixed inline size of 960 by 580 pixels.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(styleCss);

        String formId = "bos_devportal_app_layout";
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        parameter.setFormId(formConfig.getF7ListFormId());

        // 通用参数
        parameter.setMultiSelect(false);
        parameter.setShowTitle(false);
        parameter.setHasRight(true);
        parameter.setCaption(Messages.getMLS("QingUtil_8", "应用选择",
                Messages.ProjectName.BOS_QING_PLUGIN_SHARED));

        parameter.setFormId("bos_devp_apptreelistf7");
        parameter.setCustomParam("runtime", false);

        // The callback is found by its class name when the picker closes, so renaming or moving
        // the nested class would stop the reply.
        CloseCallBack callBack = new CloseCallBack(OpenAppChooseFormClosedCallback.class.getName(), "bos_devp_apptreelistf7");
        parameter.setCloseCallBack(callBack);

        //设置默认选中的应用
        try {
            String eventArgs = e.getEventArgs();
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            String appId = jsonObject.getString("appId");
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            parameter.setSelectedRow(appInfo.getId());
        } catch (Exception ignored) {
        }
        view.showForm(parameter);
    }


    public static class OpenAppChooseFormClosedCallback implements ICloseCallBack {

        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            IFormView view = event.getView();
            String pageId = view.getPageId();

            IFrameMessage message = new IFrameMessage();
            message.setType("openAppChooseForm");
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            // Closing without a selection posts nothing, so the page gets no reply at all on
            // cancel.
            if (selectedRowCollection == null || selectedRowCollection.isEmpty()) {
                //do nothing
                return;
            }

            // handle turns multi-select off, so only the first row is read.
            ListSelectedRow listSelectedRow = selectedRowCollection.get(0);
            String appNumber = listSelectedRow.getNumber();
            // The row's number, not its primary key, is the cache lookup key here; the primary key
            // is sent separately as appId.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            String appName = appInfo.getName().getLocaleValue();

            Map<String, String> rs = new HashMap<>();
            rs.put("appId", String.valueOf(listSelectedRow.getPrimaryKeyValue()));
            rs.put("appName", appName);
            rs.put("appNumber", appNumber);
            rs.put("pageId", pageId);
            message.setContent(rs);

            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.invokeControlMethod("iframeap", "postMessage", message);

            //微分析自定义控件的情况
            try {
                if (view.getControl("yt01_customcontrolap") != null) {
                    Map<String, Object> responseData = new HashMap<>(8);
                    responseData.put("appId", String.valueOf(listSelectedRow.getPrimaryKeyValue()));
                    responseData.put("appName", appName);
                    responseData.put("appNumber", appNumber);
                    responseData.put("pageId", pageId);
                    proxy.invokeControlMethod("yt01_customcontrolap", "appSelectionResult", new Object[]{responseData});
                }
            } catch (Exception ex) {

            }
        }
    }
}
