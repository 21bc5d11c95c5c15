/*
 * Opens the user list as a lookup for picking users and reports the chosen users back to the Qing
 * iframe. handle reads optional flags from the request JSON, lists only enabled users, preselects
 * the ids in arrUserId and registers OpenUserFormClosedCallback. On close, the callback posts a
 * "bos_user" message with the operation, an id-to-name map and the page id to "iframeap". It
 * forwards the same selection to "yt01_customcontrolap" when that control exists.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.qing.plugin.util.StringUtils;
import kd.bos.util.JSONUtils;

/**
 * 打开容器 - 打开用户选择form，支持多选，返回多个值
 *
 */
public class OpenUserFormActionHandler implements IQingActionHandler {

    @Override
    public String getActionName() {
        return "openUserForm";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        String eventArgs = e.getEventArgs();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String billFormId = "bos_user";
        ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, true);
        // Multi-select is the default; only an explicit isSingle of true turns it off.
        boolean multiSelect = true;
        if (jsonObject.containsKey("isSingle")) {
            if (jsonObject.getBoolean("isSingle")) {
                multiSelect = false;
            }
        }
        param.setMultiSelect(multiSelect);
        //请求带上 isShowDisabledFilter 时启用 F7 过滤点击
        if (jsonObject.containsKey("isShowDisabledFilter")) {
            // If isShowDisabledFilter is present but false, the parameter keeps its default.
            if (jsonObject.getBoolean("isShowDisabledFilter")) {
                param.setF7ClickByFilter(true);
            }
        }

        param.setShowApproved(true);
        param.setShowTitle(false);

        CloseCallBack closeCallBack = new CloseCallBack(OpenUserFormClosedCallback.class.getName(), billFormId);
        param.setCloseCallBack(closeCallBack);


        List<QFilter> qFilters = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", true);
        qFilters.add(enableFilter);
        // Only rows whose enable field is true are listed.
        param.setListFilterParameter(new ListFilterParameter(qFilters, null));

        try {
            // arrUserId is a JSON array string nested inside the request. Without it, or on an
            // IOException from parsing, the list opens without preselection.
            String arrUserId = jsonObject.getString("arrUserId");
            if (StringUtils.isNotEmpty(arrUserId)) {
                ArrayList array = JSONUtils.cast(arrUserId, ArrayList.class);
                param.setSelectedRows(array.toArray());
            }
        } catch (IOException ignored) {
        }

        param.setHasRight(true);

        view.showForm(param);
    }

    public static class OpenUserFormClosedCallback implements ICloseCallBack {

        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            IFormView view = event.getView();
            String pageId = view.getPageId();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            Map<Object, Object> rs = new HashMap<>(8);
            String operation;
            Map<Object, String> selecteds = new HashMap<>(4);
            // A null return reports cancel; a non-null empty collection reports confirm, with an
            // empty map.
            if (selectedRowCollection != null) {
                operation = "confirm";
                for (ListSelectedRow listSelectedRow : selectedRowCollection) {
                    Object id = listSelectedRow.getPrimaryKeyValue();
                    String name = listSelectedRow.getName();
                    // Entries are keyed by primary key, so repeated rows collapse to one entry.
                    selecteds.put(id, name);
                }
            } else {
                operation = "cancel";
            }
            rs.put("operation", operation);
            rs.put("selecteds", selecteds);
            rs.put("pageId", pageId);

            IFrameMessage message = new IFrameMessage();
            message.setType("bos_user");
            message.setOrigin(pageId);
            message.setContent(rs);
            proxy.invokeControlMethod("iframeap", "postMessage", message);

            //微分析自定义控件的情况
            try {
                if (view.getControl("yt01_customcontrolap") != null) {
                    Map<String, Object> responseData = new HashMap<>(8);
                    responseData.put("eventType", "bos_user");
                    responseData.put("operation", operation);
                    responseData.put("selecteds", selecteds);
                    proxy.invokeControlMethod("yt01_customcontrolap", "userSelectionResult", new Object[]{responseData});
                }
            } catch (Exception ignored) {
            }

        }

    }


}
