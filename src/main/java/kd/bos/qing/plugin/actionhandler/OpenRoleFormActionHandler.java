/*
 * Opens the role list as a multi-select lookup and reports the chosen roles back to the Qing
 * iframe. handle limits the list to enabled roles, preselects the ids sent in the request and
 * registers OpenRoleFormClosedCallback. On close, the callback builds an operation flag and an
 * id-to-name map. It posts them with the page id to "iframeap" as a "perm_role" message, and sends
 * the same selection to the "yt01_customcontrolap" control when the view has one.
 */
package kd.bos.qing.plugin.actionhandler;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;

/**
 * 打开容器 - 打开角色选择form，支持多选，返回多个值
 *
 */
public class OpenRoleFormActionHandler implements IQingActionHandler {
    private static final Log logger = LogFactory.getLog(OpenRoleFormActionHandler.class);

    @Override
    public String getActionName() {
        return "openRoleForm";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view) {
        String eventArgs = e.getEventArgs();
        // The same form id serves as the list's bill form and as the callback's second argument.
        String billFormId = "perm_role";
        ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, true);
        param.setMultiSelect(true);
        param.setShowApproved(true);
        param.setShowTitle(false);

        CloseCallBack closeCallBack = new CloseCallBack(OpenRoleFormClosedCallback.class.getName(), billFormId);
        param.setCloseCallBack(closeCallBack);

        List<QFilter> qFilters = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", true);
        qFilters.add(enableFilter);
        // Only rows whose enable field is true are listed.
        param.setListFilterParameter(new ListFilterParameter(qFilters, null));

        // eventArgs is read as a JSON array of role ids to preselect; a parse failure is logged,
        // and the form still opens with nothing preselected.
        try {
            ArrayList array = JSONUtils.cast(eventArgs, ArrayList.class);
            param.setSelectedRows(array.toArray());
        } catch (IOException ex) {
            logger.error("eventArgs:" + eventArgs, ex);
        }

        param.setHasRight(true);

        view.showForm(param);
    }

    public static class OpenRoleFormClosedCallback implements ICloseCallBack {

        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            IFormView view = event.getView();
            String pageId = view.getPageId();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            Map<Object, Object> rs = new HashMap<>(8);
            String operation;
            Map<Object, String> selecteds = new HashMap<>(4);
            // A null return marks cancel; a non-null but empty collection still reports confirm,
            // with an empty map.
            if (selectedRowCollection != null) {
                operation = "confirm";
                for (ListSelectedRow listSelectedRow : selectedRowCollection) {
                    Object id = listSelectedRow.getPrimaryKeyValue();
                    String name = listSelectedRow.getName();
                    // Entries are keyed by primary key, so a row returned twice appears once, with
                    // the last name seen.
                    selecteds.put(id, name);
                }
            } else {
                operation = "cancel";
            }
            rs.put("operation", operation);
            rs.put("selecteds", selecteds);
            rs.put("pageId", pageId);

            IFrameMessage message = new IFrameMessage();
            message.setType("perm_role");
            message.setOrigin(pageId);
            message.setContent(rs);
            proxy.invokeControlMethod("iframeap", "postMessage", message);

            //微分析自定义控件的情况
            try {
                if (view.getControl("yt01_customcontrolap") != null) {
                    Map<String, Object> responseData = new HashMap<>(8);
                    // The custom control receives "bos_role" as its event type, while the iframe
                    // message type is "perm_role".
                    responseData.put("eventType", "bos_role");
                    responseData.put("operation", operation);
                    responseData.put("selecteds", selecteds);
                    proxy.invokeControlMethod("yt01_customcontrolap", "roleSelectionResult", new Object[]{responseData});
                }
            } catch (Exception ex) {

            }

        }

    }


}
