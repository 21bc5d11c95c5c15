/* Covers linkageJump: custom class, report bill, dynamic bill (local control or remote service), general IERP. */
package kd.bos.qing.plugin.actionhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.list.ListShowParameter;
import kd.bos.qing.plugin.HostPages;
import kd.bos.qing.plugin.QingFramePlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

class LinkageJumpActionHandlerTest {

    /**
     * Opens a QingFramePlugin page whose main view id is pageId + "Main". That main id is the
     * suffix seen later in derived page ids such as "7ljDetailMain" and "1ljIerpMain".
     */
    private static FormView page(String pageId) {
        return HostPages.open(HostPages.mainView(pageId + "Main"), new QingFramePlugin(), pageId, "qing_frame",
                "qing", Collections.singletonMap("src", "/x"));
    }

    /**
     * Fires linkageJump from the iframe control and returns the last form the page showed. The
     * tests read the handler's result from that form.
     */
    private static FormShowParameter jump(FormView view, String args) {
        view.fireCustomEvent("iframeap", "linkageJump", args);
        return HostPages.lastShown(view.getPageId());
    }

    /**
     * The handler reads this JSON back from the distributed "qing" cache using the cacheId it
     * receives in the event arguments.
     */
    private static void cache(String key, String json) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("qing").put(key, json);
    }

    @Test
    void customClassGetsCachedParamsAndView() {
        FormView view = page("ljCustom");
        // The cached map holds one parameter "p". QingRptLinkTarget formats it as name=value, so
        // the page records the message "p=v1" and no error message.
        cache("ljCustomCache", "{\"p\":{\"name\":\"p\",\"value\":\"v1\"}}");
        view.fireCustomEvent("iframeap", "linkageJump", "{\"customTargetClass\":\"" + QingRptLinkTarget.class.getName()
                + "\",\"cacheId\":\"ljCustomCache\"}");
        assertEquals("p=v1", HostPages.actions("ljCustom", "showMessage").get(0)[0]);
        assertTrue(HostPages.actions("ljCustom", "showErrMessage").isEmpty());
    }

    @Test
    void customClassNotNamedQingRptShowsErrorAndDoesNotRun() {
        FormView view = page("ljBadClass");
        // OtherTarget's simple name lacks the QingRpt prefix. The handler posts exactly one error
        // and never calls its jump, which would otherwise record the message "ran".
        view.fireCustomEvent("iframeap", "linkageJump",
                "{\"customTargetClass\":\"" + OtherTarget.class.getName() + "\",\"cacheId\":\"ljBadCache\"}");
        assertEquals(1, HostPages.actions("ljBadClass", "showErrMessage").size());
        assertTrue(HostPages.actions("ljBadClass", "showMessage").isEmpty());
    }

    @Test
    void reportBillDetailOpensEditTabViewOrEdit() {
        FormView view = page("ljDetail");
        // %s fills UI_READ_ONLY, so the same arguments drive both the view case and the edit case.
        // UI_DETAIL "true" selects a single bill form rather than a list.
        String args = "{\"cacheId\":\"ljDetailCache\",\"rptBillInfo\":{\"UI_APPID\":\"ap\",\"UI_ID\":\"bill_d\","
                + "\"UI_DETAIL\":\"true\",\"UI_READ_ONLY\":\"%s\"}}";
        // Of the cached ids [7,8], only the first is used. It becomes pkId "7" and the page id "7"
        // + "ljDetailMain", opened in a new main tab.
        cache("ljDetailCache", "[7,8]");
        FormShowParameter shown = jump(view, String.format(args, "true"));
        assertEquals("bill_d", shown.getFormId());
        assertEquals("ap", shown.getAppId());
        assertEquals("7ljDetailMain", shown.getPageId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("bill_d", shown.getCustomParam("formId"));
        assertEquals("7", shown.getCustomParam("pkId"));
        assertEquals(OperationStatus.VIEW, shown.getCustomParam("Status"));
        // With read-only "false" the status switches from VIEW to EDIT. A one-id cache is enough
        // for the detail form.
        cache("ljDetailCache", "[7]");
        assertEquals(OperationStatus.EDIT, jump(view, String.format(args, "false")).getCustomParam("Status"));
    }

    @Test
    void reportBillListKeepsNumberIdsAsLongsAndOthersAsStrings() {
        FormView view = page("ljList");
        // Without UI_DETAIL the bill opens as a ListShowParameter, and the cached ids become its
        // linkQueryPkIds.
        String args = "{\"cacheId\":\"ljListCache\",\"rptBillInfo\":{\"UI_APPID\":\"ap\",\"UI_ID\":\"bill_l\"}}";
        cache("ljListCache", "[1,2]");
        ListShowParameter shown = assertInstanceOf(ListShowParameter.class, jump(view, args));
        assertEquals("bill_l", shown.getBillFormId());
        // Numeric JSON ids [1,2] arrive as the Longs 1L and 2L. The non-numeric "[a, b]" below
        // keeps its ids as the Strings "a" and "b".
        assertEquals(Arrays.asList(1L, 2L), shown.getCustomParam("linkQueryPkIds"));
        cache("ljListCache", "[a, b]");
        assertEquals(Arrays.asList("a", "b"), jump(view, args).getCustomParam("linkQueryPkIds"));
    }

    @Test
    void dynamicBillFiresLinkageOnLocalControl() {
        FormView view = page("ljLocal");
        // A control that implements IQingAnalysis under the CtrKey "ljCtr" makes the handler call
        // fireLinkageInfo locally instead of opening a form.
        view.addControl(new Analysis("ljCtr"));
        view.fireCustomEvent("iframeap", "linkageJump", "{\"bizUiId\":{\"CtrKey\":\"ljCtr\",\"FormId\":\"bill_f\","
                + "\"AppId\":\"ap\"},\"foreignKeyMembersCachedId\":{\"members\":\"[1,2]\"}}");
        List<Object[]> calls = HostPages.actions("ljLocal", "invokeControlMethod");
        // The newest invokeControlMethod action is checked. Its third element holds the argument
        // array: the members parsed to Strings, the current page id, FormId and AppId.
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("ljCtr", call[0]);
        assertEquals(Arrays.asList(Arrays.asList("1", "2"), "ljLocal", "bill_f", "ap"),
                Arrays.asList((Object[]) call[2]));
    }

    @Test
    void dynamicBillWithoutLocalControlShowsFormFromRemoteService() {
        // Registers a stub FormService under the appId carried in the arguments. This page has no
        // "ctr" control, so the handler has to reach the business page through the service.
        DispatchServiceHelper.register("ljRemoteApp", "FormService", new RemoteFormService());
        FormShowParameter shown = jump(page("ljRemote"), "{\"appId\":\"ljRemoteApp\",\"pageId\":\"bizPage\","
                + "\"bizUiId\":{\"CtrKey\":\"ctr\",\"FormId\":\"bill_f\",\"AppId\":\"ap\"},"
                + "\"foreignKeyMembersCachedId\":{\"members\":\"[1,2]\"}}");
        // The shown form is the one the stub returned through setReturnData. Its "call" parameter
        // shows that invokeAction received bizPage, ctr, fireLinkageInfo and the four linkage
        // arguments.
        assertEquals("remote_form", shown.getFormId());
        assertEquals(JSON.parse("[\"bizPage\",\"ctr\",\"fireLinkageInfo\",[\"1\",\"2\"],\"ljRemote\","
                + "\"bill_f\",\"ap\"]"), shown.getCustomParam("call"));
    }

    @Test
    void generalIerpOpensEditTabOrListWithLongIds() {
        FormView view = page("ljIerp");
        // System "IERP" selects the general ERP route. bEditUi chooses between an edit tab, which
        // is given the first member id, and a list, which is given all the ids as Longs.
        String args = "{\"bEditUi\":%s,\"bizUiId\":{\"System\":\"IERP\",\"FormId\":\"bill_g\",\"AppId\":\"ap\"},"
                + "\"foreignKeyMembersCachedId\":{\"members\":\"[1,2]\"}}";
        FormShowParameter edit = jump(view, String.format(args, "true"));
        assertEquals("bill_g", edit.getFormId());
        // The page id is the first member id, 1, prefixed to the main view id "ljIerpMain".
        assertEquals("1ljIerpMain", edit.getPageId());
        assertEquals("1", edit.getCustomParam("pkId"));
        assertEquals(OperationStatus.EDIT, edit.getCustomParam("Status"));
        ListShowParameter list = assertInstanceOf(ListShowParameter.class, jump(view, String.format(args, "false")));
        assertEquals("bill_g", list.getBillFormId());
        assertEquals("ap", list.getAppId());
        assertEquals(Arrays.asList(1L, 2L), list.getCustomParam("linkQueryPkIds"));
    }

    @Test
    void generalIerpKeepsStringIdsAndResolvesAppIdToNumber() {
        // App ljapp1 points to master LJMASTER1, whose number is "ljmaster". The shown appId comes
        // out as "ljmaster", so the id is resolved through the master app's number.
        AppInfo app = new AppInfo();
        app.setId("ljapp1");
        app.setNumber("ljapp1num");
        app.setMasterId("LJMASTER1");
        AppInfo master = new AppInfo();
        master.setId("LJMASTER1");
        master.setNumber("ljmaster");
        AppMetadataCache.putAppInfo(app);
        AppMetadataCache.putAppInfo(master);
        // pkDataType "String" keeps the ids as "1" and "2" instead of converting them to Longs.
        FormShowParameter shown = jump(page("ljIerpStr"), "{\"pkDataType\":\"String\",\"bizUiId\":{\"System\":\"IERP\","
                + "\"FormId\":\"bill_g\",\"AppId\":\"ljapp1\"},\"foreignKeyMembersCachedId\":{\"members\":\"[1,2]\"}}");
        assertEquals("ljmaster", shown.getAppId());
        assertEquals(Arrays.asList("1", "2"), shown.getCustomParam("linkQueryPkIds"));
    }

    /** A custom target whose simple name does not start with "QingRpt". */
    static class OtherTarget implements CustomHyperLinkAccessor {
        @Override
        public void jump(Map<String, CustomHyperParam> params, Map<String, Object> context) {
            ((IFormView) context.get("view")).showMessage("ran");
        }
    }

    /**
     * Test control whose fireLinkageInfo forwards to invokeMethod, so the call can be read back
     * from the page's invokeControlMethod actions.
     */
    static class Analysis extends Control implements IQingAnalysis {
        Analysis(String key) {
            super(key);
        }

        @Override
        public void fireLinkageInfo(List<String> pkIds, String pageId, String formId, String appId) {
            invokeMethod("fireLinkageInfo", pkIds, pageId, formId, appId);
        }
    }

    /**
     * Stub remote service that echoes its inputs in a new FormShowParameter. It returns the form
     * inside a one-entry action list under the action "setReturnData".
     */
    public static class RemoteFormService {
        public String invokeAction(String pageId, String ctrKey, String method, Object[] params, Object x) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId("remote_form");
            form.setCustomParam("call",
                    Arrays.asList(pageId, ctrKey, method, params[0], params[1], params[2], params[3]));
            // The form is serialized twice, so its JSON text sits as a JSON string literal inside
            // the "p" array.
            return "[{\"a\":\"setReturnData\",\"p\":[" + JSON.toJSONString(JSON.toJSONString(form)) + "]}]";
        }
    }
}

/* The target's binary name must start with "QingRpt" after the last dot, so it cannot be nested. */
class QingRptLinkTarget implements CustomHyperLinkAccessor {
    @Override
    public void jump(Map<String, CustomHyperParam> params, Map<String, Object> context) {
        CustomHyperParam param = params.get("p");
        ((IFormView) context.get("view")).showMessage(param.getName() + "=" + param.getValue());
    }
}
