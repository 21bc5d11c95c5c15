/* Covers the app, cube member, role and user pickers and the replies of their close callbacks. */
package kd.bos.qing.plugin.actionhandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.qing.plugin.HostPages;
import kd.bos.qing.plugin.QingFramePlugin;

class PickerActionHandlersTest {

    private static FormView page(String pageId) {
        return HostPages.open(HostPages.mainView(pageId + "Main"), new QingFramePlugin(), pageId, "qing_frame",
                "qing", Collections.singletonMap("src", "/x"));
    }

    /**
     * Fires the event, asserts that the last form shown on the page is a ListShowParameter, and
     * returns that form cast to the list type.
     */
    private static ListShowParameter list(FormView view, String event, String args) {
        view.fireCustomEvent("iframeap", event, args);
        return assertInstanceOf(ListShowParameter.class, HostPages.lastShown(view.getPageId()));
    }

    /**
     * Wraps one row as the value a list picker hands to its close callback.
     */
    private static ListSelectedRowCollection rows(ListSelectedRow row) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    /**
     * Returns the content of the newest message posted to iframeap, after checking its type. Every
     * reply these tests check carries a map.
     */
    private static Map<?, ?> lastMessage(String pageId, String type) {
        List<IFrameMessage> messages = HostPages.messages(pageId, "iframeap");
        IFrameMessage message = messages.get(messages.size() - 1);
        assertEquals(type, message.getType());
        return (Map<?, ?>) message.getContent();
    }

    /**
     * Builds a DynamicObject with only id and name properties, the shape used here for
     * member-selector results.
     */
    private static DynamicObject object(Object id, String name) {
        DynamicObject object = new DynamicObject(new DynamicObjectType("id", "name"));
        object.set("id", id);
        object.set("name", name);
        return object;
    }

    @Test
    void appChooserShowsAppListAndPostsChosenApp() {
        // Registering the app lets the handler map the number pkapp1 to the id pkAppId1, which
        // becomes the preselected row.
        AppInfo app = new AppInfo();
        app.setId("pkAppId1");
        app.setNumber("pkapp1");
        app.setName(LocaleString.fromMap(Collections.singletonMap("zh_CN", "App One")));
        AppMetadataCache.putAppInfo(app);
        FormView view = page("pkApp");
        ListShowParameter shown = list(view, "openAppChooseForm", "{\"appId\":\"pkapp1\"}");
        assertEquals("bos_devportal_app_layout", shown.getBillFormId());
        assertEquals("bos_devp_apptreelistf7", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertFalse(shown.isMultiSelect());
        assertArrayEquals(new Object[] {"pkAppId1"}, shown.getSelectedRows());
        // Closes the list with one selected row. The reply carries the app id, its zh_CN name, its
        // number and the page id.
        HostPages.returnFromShown(view, rows(new ListSelectedRow("pkAppId1", "pkapp1", "x")));
        Map<String, String> expected = new HashMap<>();
        expected.put("appId", "pkAppId1");
        expected.put("appName", "App One");
        expected.put("appNumber", "pkapp1");
        expected.put("pageId", "pkApp");
        assertEquals(expected, lastMessage("pkApp", "openAppChooseForm"));
    }

    @Test
    void appChooserCancelPostsNothing() {
        FormView view = page("pkAppCancel");
        list(view, "openAppChooseForm", "{}");
        // A null close value means cancel, and the app chooser posts nothing for it.
        HostPages.returnFromShown(view, null);
        assertTrue(HostPages.messages("pkAppCancel", "iframeap").isEmpty());
    }

    @Test
    void mddSelectorShowsArgsAndPostsSelection() {
        FormView view = page("pkMdd");
        // cubeId is missing from these arguments and reaches the selector as an empty string.
        // multiSelect is passed through as a Boolean.
        view.fireCustomEvent("iframeap", "openERPCloudMDDParildFilterChooseForm",
                "{\"appId\":\"a\",\"cubeNumber\":\"c\",\"dimensionNumber\":\"d\",\"multiSelect\":true}");
        FormShowParameter shown = HostPages.lastShown("pkMdd");
        assertEquals("qing_mdd_member_selector", shown.getFormId());
        assertEquals("a", shown.getCustomParam("appId"));
        assertEquals("c", shown.getCustomParam("cubeNumber"));
        assertEquals("d", shown.getCustomParam("dimensionNumber"));
        assertEquals("", shown.getCustomParam("cubeId"));
        assertEquals(Boolean.TRUE, shown.getCustomParam("multiSelect"));
        // A plain String result is posted unchanged as "selected", together with the page id.
        HostPages.returnFromShown(view, "m1,m2");
        Map<?, ?> content = lastMessage("pkMdd", "openERPCloudMDDParildFilterChooseForm");
        assertEquals("m1,m2", content.get("selected"));
        assertEquals("pkMdd", content.get("pageId"));
    }

    @Test
    void mddSelectionIsEncodedByReturnType() {
        FormView view = page("pkMddTypes");
        view.fireCustomEvent("iframeap", "openERPCloudMDDParildFilterChooseForm", "{}");
        String type = "openERPCloudMDDParildFilterChooseForm";
        // A single DynamicObject is posted as a JSON object string. A collection, below, is posted
        // as a JSON array of such objects.
        HostPages.returnFromShown(view, object(1, "n"));
        assertEquals(JSON.parse("{\"id\":1,\"name\":\"n\"}"), JSON.parse((String) lastMessage("pkMddTypes", type)
                .get("selected")));
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(object(1, "n"));
        collection.add(object(2, "m"));
        HostPages.returnFromShown(view, collection);
        assertEquals(JSON.parse("[{\"id\":1,\"name\":\"n\"},{\"id\":2,\"name\":\"m\"}]"),
                JSON.parse((String) lastMessage("pkMddTypes", type).get("selected")));
        // Setting the property to "false" still yields the same JSON object for a DynamicObject.
        // The finally block clears the property so it cannot leak into other tests.
        System.setProperty("qing.mdd.query.member.dynamic.obj.handle", "false");
        try {
            HostPages.returnFromShown(view, object(3, "k"));
        } finally {
            System.clearProperty("qing.mdd.query.member.dynamic.obj.handle");
        }
        assertEquals(JSON.parse("{\"id\":3,\"name\":\"k\"}"), JSON.parse((String) lastMessage("pkMddTypes", type)
                .get("selected")));
        // The message count is taken before a null return so the test can show that a null result
        // posts nothing.
        int posted = HostPages.messages("pkMddTypes", "iframeap").size();
        HostPages.returnFromShown(view, null);
        assertEquals(posted, HostPages.messages("pkMddTypes", "iframeap").size());
    }

    @Test
    void roleFormListsEnabledRolesAndPostsChoice() {
        FormView view = page("pkRole");
        // The arguments are a JSON array of preselected role ids. The list is multi-select and
        // filtered to enabled roles.
        ListShowParameter shown = list(view, "openRoleForm", "[\"r1\",\"r2\"]");
        assertEquals("perm_role", shown.getBillFormId());
        assertTrue(shown.isMultiSelect());
        QFilter filter = shown.getListFilterParameter().getQFilters().get(0);
        assertEquals("enable=true", filter.getProperty() + filter.getCp() + filter.getValue());
        assertArrayEquals(new Object[] {"r1", "r2"}, shown.getSelectedRows());
        // The reply maps each selected id to the third ListSelectedRow constructor argument, here
        // "Role One", with operation "confirm".
        HostPages.returnFromShown(view, rows(new ListSelectedRow("r1", "R1", "Role One")));
        Map<?, ?> content = lastMessage("pkRole", "perm_role");
        assertEquals("confirm", content.get("operation"));
        assertEquals(Collections.singletonMap("r1", "Role One"), content.get("selecteds"));
        assertEquals("pkRole", content.get("pageId"));
    }

    @Test
    void roleFormOpensWithBadArgsAndReportsCancel() {
        FormView view = page("pkRoleBad");
        // Arguments that cannot be parsed still open the list, but with no preselection. Unlike
        // the app chooser, cancelling posts operation "cancel" with an empty selection map.
        assertNull(list(view, "openRoleForm", "not json").getSelectedRows());
        HostPages.returnFromShown(view, null);
        Map<?, ?> content = lastMessage("pkRoleBad", "perm_role");
        assertEquals("cancel", content.get("operation"));
        assertEquals(Collections.emptyMap(), content.get("selecteds"));
    }

    @Test
    void userFormIsSingleSelectOnRequestAndPostsChoice() {
        FormView view = page("pkUser");
        // arrUserId is itself a JSON string nested inside the arguments. isSingle true turns
        // multi-select off.
        ListShowParameter shown = list(view, "openUserForm", "{\"isSingle\":true,\"arrUserId\":\"[\\\"u1\\\"]\"}");
        assertEquals("bos_user", shown.getBillFormId());
        assertFalse(shown.isMultiSelect());
        assertArrayEquals(new Object[] {"u1"}, shown.getSelectedRows());
        HostPages.returnFromShown(view, rows(new ListSelectedRow("u1", "U1", "User One")));
        Map<?, ?> content = lastMessage("pkUser", "bos_user");
        assertEquals("confirm", content.get("operation"));
        assertEquals(Collections.singletonMap("u1", "User One"), content.get("selecteds"));
    }

    @Test
    void userCancelAlsoReachesCustomControl() {
        FormView view = page("pkUserCtl");
        // With a control keyed yt01_customcontrolap on the page, the user reply also reaches that
        // control as a userSelectionResult call. This happens even on cancel.
        view.addControl(new Control("yt01_customcontrolap"));
        // Without isSingle the user list defaults to multi-select.
        assertTrue(list(view, "openUserForm", "{}").isMultiSelect());
        HostPages.returnFromShown(view, null);
        assertEquals("cancel", lastMessage("pkUserCtl", "bos_user").get("operation"));
        List<Object[]> calls = HostPages.actions("pkUserCtl", "invokeControlMethod");
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("yt01_customcontrolap", call[0]);
        assertEquals("userSelectionResult", call[1]);
        Map<?, ?> data = (Map<?, ?>) ((Object[]) call[2])[0];
        assertEquals("bos_user", data.get("eventType"));
        assertEquals("cancel", data.get("operation"));
    }
}
