/* Covers the tab and card custom events (J6-J11, J17-J23) fired on a QingFramePlugin page. */
package kd.bos.qing.plugin.actionhandler;

import static kd.bos.qing.plugin.HostPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.qing.plugin.QingFramePlugin;

public class TabActionHandlersTest {

    private static FormView page(String pageId) {
        Map<String, Object> params = new HashMap<>();
        params.put("src", "u");
        return open(mainView("m" + pageId), new QingFramePlugin(), pageId, "qing_frame", "app1", params);
    }

    private static IFrameMessage last(String pageId) {
        List<IFrameMessage> found = messages(pageId, "iframeap");
        return found.get(found.size() - 1);
    }

    private static Object content(String pageId, String key) {
        return ((Map<?, ?>) last(pageId).getContent()).get(key);
    }

    private static Object flag(String clientId) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("qing")
                .get("Qing.Client." + clientId, "ClientClosed.PageRelease");
    }

    private static boolean closed(String pageId) {
        return !actions(pageId, "close").isEmpty();
    }

    @Test
    public void dirtyTabCannotCloseUntilClean() {
        FormView view = page("pJ6");
        view.fireCustomEvent("c1", "setTabDirtyStatus", "true");
        view.close();
        assertFalse(closed("pJ6"));
        view.fireCustomEvent("c1", "setTabDirtyStatus", "false");
        view.close();
        assertTrue(closed("pJ6"));
    }

    @Test
    public void dirtyListAddsOnceAndDropsEntryWhenEmpty() {
        FormView view = page("pJ6r");
        view.fireCustomEvent("c1", "setTabDirtyStatus", "true");
        view.fireCustomEvent("c1", "setTabDirtyStatus", "true");
        view.fireCustomEvent("c2", "setTabDirtyStatus", "true");
        assertEquals("[\"c1\",\"c2\"]", view.getPageCache().get("QingDirtyClientIDList"));
        view.fireCustomEvent("c1", "setTabDirtyStatus", "false");
        assertEquals("[\"c2\"]", view.getPageCache().get("QingDirtyClientIDList"));
        view.fireCustomEvent("c2", "setTabDirtyStatus", "false");
        assertNull(view.getPageCache().get("QingDirtyClientIDList"));
    }

    @Test
    public void activeTabPostsDataAndActivatesMainTab() {
        FormView view = page("pJ7");
        view.fireCustomEvent("k", "activeTab", "{\"activePageId\":\"mpJ7\",\"data\":\"{\\\"msgType\\\":\\\"refresh\\\"}\"}");
        assertEquals("refresh", last("mpJ7").getType());
        assertEquals("mpJ7", content("mpJ7", "pageId"));
        Object[] call = actions("mpJ7", "invokeControlMethod").get(1);
        assertEquals("_submaintab_ activeTab appmiantab", call[0] + " " + call[1] + " " + ((Object[]) call[2])[0]);
        assertEquals("mpJ7", actions("pJ7", "sendFormAction").get(0)[0]);
    }

    private static void closeDc(FormView view, String clientId, int checkDirty) {
        view.fireCustomEvent("k", "closeDcTab",
                "{\"clientId\":\"" + clientId + "\",\"tabId\":\"t1\",\"checkDirty\":" + checkDirty + "}");
    }

    @Test
    public void closeDcTabClosesClientAndReplies() {
        FormView view = page("pJ8");
        closeDc(view, "dJ8", 0);
        assertEquals("TRUE", flag("dJ8"));
        assertEquals("continueCloseDcTab", last("pJ8").getType());
        assertEquals("dJ8 t1 pJ8", content("pJ8", "clientId") + " " + content("pJ8", "tabId") + " "
                + content("pJ8", "pageId"));
    }

    @Test
    public void closeDcTabChecksDirtyOnlyWhenAsked() {
        FormView view = page("pJ8r");
        view.fireCustomEvent("dJ8a", "setTabDirtyStatus", "true");
        closeDc(view, "dJ8a", 1);
        assertEquals("cannotCloseDcTab", last("pJ8r").getType());
        assertNull(flag("dJ8a"));
        closeDc(view, "dJ8b", 1);
        assertEquals("continueCloseDcTab", last("pJ8r").getType());
        assertEquals("TRUE", flag("dJ8b"));
        closeDc(view, "dJ8a", 0);
        assertEquals("continueCloseDcTab", last("pJ8r").getType());
        assertEquals("TRUE", flag("dJ8a"));
        assertNull(view.getPageCache().get("QingDirtyClientIDList"));
        closeDc(view, "dJ8c", 1);
        assertEquals("TRUE", flag("dJ8c"));
    }

    @Test
    public void openTabShowsBillListOrIframePage() {
        FormView view = page("pJ9");
        view.fireCustomEvent("k", "openTab", "{\"openBillList\":true,\"formId\":\"bd1\",\"appId\":\"a9\"}");
        ListShowParameter list = (ListShowParameter) lastShown("pJ9");
        assertEquals("bd1 bd1mpJ9 a9", list.getBillFormId() + " " + list.getPageId() + " " + list.getAppId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        view.fireCustomEvent("k", "openTab", "{\"url\":\"http://q\",\"title\":\"T\"}");
        FormShowParameter frame = lastShown("pJ9");
        assertEquals("qing_frame app1 http://q T", frame.getFormId() + " " + frame.getAppId() + " "
                + frame.getCustomParam("src") + " " + frame.getCustomParam("title"));
        assertNull(frame.getPageId());
        view.fireCustomEvent("k", "openTab", "{\"url\":\"http://q\",\"title\":\"T\",\"markId\":\"mk\"}");
        assertEquals("mkmpJ9", lastShown("pJ9").getPageId());
        assertEquals("qing_frame", lastShown("pJ9").getFormId());
    }

    @Test
    public void openNewTabWithFormIdShowsBillList() {
        page("pJ10").fireCustomEvent("k", "openNewTabWithFormId", "{\"formId\":\"bd2\"}");
        ListShowParameter list = (ListShowParameter) lastShown("pJ10");
        assertEquals("bd2 bd2mpJ10 app1", list.getBillFormId() + " " + list.getPageId() + " " + list.getAppId());
    }

    @Test
    public void openNewTabWithMenuIdOpensKnownMenuOnly() {
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId("mJ11");
        menu.setFormId("fJ11");
        menu.setParams("{\"p\":\"1\"}");
        AppMetadataCache.putAppMenuInfo("aJ11", menu);
        FormView view = page("pJ11");
        view.fireCustomEvent("k", "openNewTabWithMenuId", "{\"appId\":\"aJ11\",\"menuId\":\"mJ11\"}");
        FormShowParameter shown = lastShown("pJ11");
        assertEquals("fJ11 aJ11 1", shown.getFormId() + " " + shown.getAppId() + " " + shown.getCustomParam("p"));
        view.fireCustomEvent("k", "openNewTabWithMenuId", "{\"appId\":\"aJ11\",\"menuId\":\"none\"}");
        assertEquals(1, actions("pJ11", "showForm").size());
    }

    @Test
    public void cardPickersReturnCardToParentAndClose() {
        for (String event : new String[] { "addCardToHomepage", "selectCloudHubSubscribeCard", "selectCustomcard" }) {
            page(event).fireCustomEvent("k", event, "{\"cardId\":\"" + event + "\"}");
            assertTrue(closed(event), event);
            Map<?, ?> card = (Map<?, ?>) actions("m" + event, "returnData").get(0)[0];
            assertEquals(event, card.get("cardId"));
        }
    }

    @Test
    public void closeTabClosesPage() {
        page("pJ18").fireCustomEvent("k", "closeTab", null);
        assertTrue(closed("pJ18"));
    }

    @Test
    public void homepageCardGetsNewPageIdEachCall() {
        FormView view = page("pJ19");
        view.fireCustomEvent("k", "getHomepageCardNewPageId", null);
        String first = (String) content("pJ19", "newPageId");
        assertEquals("getHomepageCardNewPageId pJ19", last("pJ19").getType() + " " + content("pJ19", "pageId"));
        assertTrue(first.matches("[0-9a-f]{32}"), first);
        view.fireCustomEvent("k", "getHomepageCardNewPageId", null);
        assertNotEquals(first, content("pJ19", "newPageId"));
    }

    @Test
    public void openAppMenuFormShowsMenuFormInMarkedTab() {
        page("pJ20").fireCustomEvent("k", "openAppMenuForm",
                "{\"appId\":\"a20\",\"qingMenuId\":\"qm\",\"formNumber\":\"fn\",\"formParams\":{\"x\":\"y\"}}");
        FormShowParameter shown = lastShown("pJ20");
        assertEquals("fn a20 qmmpJ20 y", shown.getFormId() + " " + shown.getAppId() + " " + shown.getPageId() + " "
                + shown.getCustomParam("x"));
    }

    @Test
    public void gaiPrivacyAgreementRepliesWhetherAgreed() {
        FormView view = page("pJ23");
        view.fireCustomEvent("k", "openGaiPrivacyAgreement", null);
        FormShowParameter shown = lastShown("pJ23");
        assertEquals("qing_gai_privacy_agreement", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        returnFromShown(view, Boolean.TRUE);
        assertEquals("openGaiPrivacyAgreement pJ23 true", last("pJ23").getType() + " " + content("pJ23", "pageId")
                + " " + content("pJ23", "agreed"));
        view.fireCustomEvent("k", "openGaiPrivacyAgreement", null);
        returnFromShown(view, null);
        assertEquals(false, content("pJ23", "agreed"));
    }
}
