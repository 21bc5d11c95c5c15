/* Covers the tab and card custom events fired on a QingFramePlugin page. */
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

    /**
     * Every page opens in app "app1" under the main view "m" + pageId. app1 is the default appId
     * seen in openTab and openNewTabWithFormId.
     */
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

    /**
     * Reads the ClientClosed.PageRelease field stored for a client in the "qing" cache. It holds
     * "TRUE" once closeDcTab has released that client and is null otherwise.
     */
    private static Object flag(String clientId) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("qing")
                .get("Qing.Client." + clientId, "ClientClosed.PageRelease");
    }

    /**
     * A page counts as closed once a close action has been recorded for it.
     */
    private static boolean closed(String pageId) {
        return !actions(pageId, "close").isEmpty();
    }

    @Test
    public void dirtyTabCannotCloseUntilClean() {
        FormView view = page("p6");
        // The event key is the client id. While any client is marked dirty, close leaves the page
        // open; once the last dirty client is cleared, close succeeds.
        view.fireCustomEvent("c1", "setTabDirtyStatus", "true");
        view.close();
        assertFalse(closed("p6"));
        view.fireCustomEvent("c1", "setTabDirtyStatus", "false");
        view.close();
        assertTrue(closed("p6"));
    }

    @Test
    public void dirtyListAddsOnceAndDropsEntryWhenEmpty() {
        FormView view = page("p6r");
        // Marking c1 twice stores it only once. The dirty list is kept as a JSON array in the page
        // cache, and the entry is removed entirely when the list empties.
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
        FormView view = page("p7");
        // "data" is a JSON string whose msgType becomes the type of the message posted to the
        // active page mp7.
        view.fireCustomEvent("k", "activeTab", "{\"activePageId\":\"mp7\",\"data\":\"{\\\"msgType\\\":\\\"refresh\\\"}\"}");
        assertEquals("refresh", last("mp7").getType());
        assertEquals("mp7", content("mp7", "pageId"));
        // Only the second invokeControlMethod on mp7 is checked: it activates "appmiantab" on
        // "_submaintab_". The sendFormAction recorded on p7 names mp7 as its target.
        Object[] call = actions("mp7", "invokeControlMethod").get(1);
        assertEquals("_submaintab_ activeTab appmiantab", call[0] + " " + call[1] + " " + ((Object[]) call[2])[0]);
        assertEquals("mp7", actions("p7", "sendFormAction").get(0)[0]);
    }

    /**
     * checkDirty is sent as the number 0 or 1.
     */
    private static void closeDc(FormView view, String clientId, int checkDirty) {
        view.fireCustomEvent("k", "closeDcTab",
                "{\"clientId\":\"" + clientId + "\",\"tabId\":\"t1\",\"checkDirty\":" + checkDirty + "}");
    }

    @Test
    public void closeDcTabClosesClientAndReplies() {
        FormView view = page("p8");
        // A clean client closes straight away: its flag becomes "TRUE" and the reply echoes
        // clientId, tabId and pageId.
        closeDc(view, "d8", 0);
        assertEquals("TRUE", flag("d8"));
        assertEquals("continueCloseDcTab", last("p8").getType());
        assertEquals("d8 t1 p8", content("p8", "clientId") + " " + content("p8", "tabId") + " "
                + content("p8", "pageId"));
    }

    @Test
    public void closeDcTabChecksDirtyOnlyWhenAsked() {
        FormView view = page("p8r");
        view.fireCustomEvent("d8a", "setTabDirtyStatus", "true");
        // A dirty client with checkDirty 1 gets cannotCloseDcTab and stays unreleased. Client d8b
        // was never marked dirty, so it closes.
        closeDc(view, "d8a", 1);
        assertEquals("cannotCloseDcTab", last("p8r").getType());
        assertNull(flag("d8a"));
        closeDc(view, "d8b", 1);
        assertEquals("continueCloseDcTab", last("p8r").getType());
        assertEquals("TRUE", flag("d8b"));
        // checkDirty 0 closes a dirty client and removes it from the dirty list. Because that list
        // is then empty, its cache entry is dropped.
        closeDc(view, "d8a", 0);
        assertEquals("continueCloseDcTab", last("p8r").getType());
        assertEquals("TRUE", flag("d8a"));
        assertNull(view.getPageCache().get("QingDirtyClientIDList"));
        closeDc(view, "d8c", 1);
        assertEquals("TRUE", flag("d8c"));
    }

    @Test
    public void openTabShowsBillListOrIframePage() {
        FormView view = page("p9");
        // openBillList opens a list in a new main tab whose page id is formId + the main view id
        // "mp9".
        view.fireCustomEvent("k", "openTab", "{\"openBillList\":true,\"formId\":\"bd1\",\"appId\":\"a9\"}");
        ListShowParameter list = (ListShowParameter) lastShown("p9");
        assertEquals("bd1 bd1mp9 a9", list.getBillFormId() + " " + list.getPageId() + " " + list.getAppId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // Without openBillList a qing_frame page opens in the page's own app, with src and title
        // taken from the arguments. It gets no fixed page id unless markId is given, in which case
        // the id is markId + "mp9".
        view.fireCustomEvent("k", "openTab", "{\"url\":\"http://q\",\"title\":\"T\"}");
        FormShowParameter frame = lastShown("p9");
        assertEquals("qing_frame app1 http://q T", frame.getFormId() + " " + frame.getAppId() + " "
                + frame.getCustomParam("src") + " " + frame.getCustomParam("title"));
        assertNull(frame.getPageId());
        view.fireCustomEvent("k", "openTab", "{\"url\":\"http://q\",\"title\":\"T\",\"markId\":\"mk\"}");
        assertEquals("mkmp9", lastShown("p9").getPageId());
        assertEquals("qing_frame", lastShown("p9").getFormId());
    }

    @Test
    public void openNewTabWithFormIdShowsBillList() {
        // appId is missing from these arguments, so the list falls back to the page's app "app1".
        page("p10").fireCustomEvent("k", "openNewTabWithFormId", "{\"formId\":\"bd2\"}");
        ListShowParameter list = (ListShowParameter) lastShown("p10");
        assertEquals("bd2 bd2mp10 app1", list.getBillFormId() + " " + list.getPageId() + " " + list.getAppId());
    }

    @Test
    public void openNewTabWithMenuIdOpensKnownMenuOnly() {
        // The menu's params JSON is expanded into custom parameters, so "p" becomes "1". An
        // unknown menuId shows nothing, so showForm is recorded once in total.
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId("m11");
        menu.setFormId("f11");
        menu.setParams("{\"p\":\"1\"}");
        AppMetadataCache.putAppMenuInfo("a11", menu);
        FormView view = page("p11");
        view.fireCustomEvent("k", "openNewTabWithMenuId", "{\"appId\":\"a11\",\"menuId\":\"m11\"}");
        FormShowParameter shown = lastShown("p11");
        assertEquals("f11 a11 1", shown.getFormId() + " " + shown.getAppId() + " " + shown.getCustomParam("p"));
        view.fireCustomEvent("k", "openNewTabWithMenuId", "{\"appId\":\"a11\",\"menuId\":\"none\"}");
        assertEquals(1, actions("p11", "showForm").size());
    }

    @Test
    public void cardPickersReturnCardToParentAndClose() {
        // Each card event is fired on a page named after the event. The argument map is returned
        // to the parent view "m" + event through returnData, and the page is closed.
        for (String event : new String[] { "addCardToHomepage", "selectCloudHubSubscribeCard", "selectCustomcard" }) {
            page(event).fireCustomEvent("k", event, "{\"cardId\":\"" + event + "\"}");
            assertTrue(closed(event), event);
            Map<?, ?> card = (Map<?, ?>) actions("m" + event, "returnData").get(0)[0];
            assertEquals(event, card.get("cardId"));
        }
    }

    @Test
    public void closeTabClosesPage() {
        page("p18").fireCustomEvent("k", "closeTab", null);
        assertTrue(closed("p18"));
    }

    @Test
    public void homepageCardGetsNewPageIdEachCall() {
        FormView view = page("p19");
        view.fireCustomEvent("k", "getHomepageCardNewPageId", null);
        // Each call replies with a fresh 32-character lowercase hex id together with the page id.
        // A second call yields a different id.
        String first = (String) content("p19", "newPageId");
        assertEquals("getHomepageCardNewPageId p19", last("p19").getType() + " " + content("p19", "pageId"));
        assertTrue(first.matches("[0-9a-f]{32}"), first);
        view.fireCustomEvent("k", "getHomepageCardNewPageId", null);
        assertNotEquals(first, content("p19", "newPageId"));
    }

    @Test
    public void openAppMenuFormShowsMenuFormInMarkedTab() {
        // formParams entries become custom parameters. The page id is qingMenuId + the main view
        // id, here "qm" + "mp20".
        page("p20").fireCustomEvent("k", "openAppMenuForm",
                "{\"appId\":\"a20\",\"qingMenuId\":\"qm\",\"formNumber\":\"fn\",\"formParams\":{\"x\":\"y\"}}");
        FormShowParameter shown = lastShown("p20");
        assertEquals("fn a20 qmmp20 y", shown.getFormId() + " " + shown.getAppId() + " " + shown.getPageId() + " "
                + shown.getCustomParam("x"));
    }

    @Test
    public void gaiPrivacyAgreementRepliesWhetherAgreed() {
        FormView view = page("p23");
        view.fireCustomEvent("k", "openGaiPrivacyAgreement", null);
        FormShowParameter shown = lastShown("p23");
        assertEquals("qing_gai_privacy_agreement", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // A TRUE close value is reported as agreed true. A null close value is reported as agreed
        // false.
        returnFromShown(view, Boolean.TRUE);
        assertEquals("openGaiPrivacyAgreement p23 true", last("p23").getType() + " " + content("p23", "pageId")
                + " " + content("p23", "agreed"));
        view.fireCustomEvent("k", "openGaiPrivacyAgreement", null);
        returnFromShown(view, null);
        assertEquals(false, content("p23", "agreed"));
    }
}
