/* Covers the Qing pages, ClientManager's rules, the app home menu click and Messages. */
package kd.bos.qing.plugin;

import static kd.bos.qing.plugin.HostPages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.qing.plugin.i18n.Messages;

/**
 * Every test shares the static cache and the one global client-action log, so each test uses its
 * own page ids (p1, p5d, p24r and so on) so that lookups by page id see only its own actions.
 */
public class QingPagesTest {
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("qing");

    /**
     * Each page gets a fresh main view with id "m" + pageId; for example, p24r sits under mp24r,
     * where appHomeBlankFormMissingAppAndUnknownMenu expects the showMessage.
     */
    private static FormView page(AbstractFormPlugin plugin, String pageId, String formId, String appId, String src) {
        Map<String, Object> params = new HashMap<>();
        params.put("src", src);
        params.put("title", "My Report");
        params.put("appid", appId);
        return open(mainView("m" + pageId), plugin, pageId, formId, appId, params);
    }

    /**
     * A recorded control call holds [control key, method, argument array], and the page's last
     * call must be setSrc; its first argument is the URL.
     */
    private static String src(String pageId) {
        List<Object[]> calls = actions(pageId, "invokeControlMethod");
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("setSrc", call[1]);
        return (String) ((Object[]) call[2])[0];
    }

    /**
     * Null until release has marked the client.
     */
    private static String flag(String clientId) {
        return (String) CACHE.get("Qing.Client." + clientId, "ClientClosed.PageRelease");
    }

    @Test
    public void framePageSetsCaptionAndQingUrlWithPageAndAccountParams() {
        // The context is set before the page opens because the account and tenant params are read
        // from it while the URL is built.
        RequestContext context = new RequestContext();
        context.setAccountId("acc1");
        context.setTenantId("ten1");
        RequestContext.set(context);
        FormView view = page(new QingFramePlugin(), "p1", "qing_frame", "qing", "http://h/qing/a.do?x=1");
        assertEquals("My Report", view.getFormShowParameter().getCaption());
        // The URL keeps x=1 and gets "&" params in order: pageId, skin (the default theme when no
        // theme is set), title with its space encoded as "+", then account and tenant.
        assertEquals("http://h/qing/a.do?x=1&pageId=p1&skin=default&title=My+Report&accountId=acc1&tenantId=ten1",
                src("p1"));
        page(new QingFramePlugin(), "p1b", "qing_frame", "qing", "http://h/other/a.do");
        // A src that is not under /qing/ is passed through unchanged.
        assertEquals("http://h/other/a.do", src("p1b"));
    }

    @Test
    public void publishPermPageAddsReportAppId() {
        page(new QingPublishPermPlugin(), "p2", "qing_rpt_publishperm", "qing_rpt", "");
        assertTrue(src("p2").endsWith("/qing/publishPermQuery.do?pageId=p2&appID=qing_rpt"), src("p2"));
    }

    @Test
    public void resourceLimitPageAddsAnalysisAppId() {
        page(new QingResourceLimitPlugin(), "p3", "qing_resource_limit", "qing", "");
        assertTrue(src("p3").endsWith("/qing/myResource.do?pageId=p3&appID=qing"), src("p3"));
    }

    @Test
    public void otherFormIdsAddNoAppId() {
        page(new QingPublishPermPlugin(), "p2o", "other", "qing", "");
        page(new QingResourceLimitPlugin(), "p3o", "other", "qing", "");
        assertTrue(src("p2o").endsWith("/qing/publishPermQuery.do?pageId=p2o"), src("p2o"));
        assertTrue(src("p3o").endsWith("/qing/myResource.do?pageId=p3o"), src("p3o"));
    }

    @Test
    public void customControlMetaPicksReportOrAnalysisPage() {
        // Each row is pageId, formId, appId and the expected meta id: app qing_rpt or form
        // qing_rpt_app_menu gives the report page, and anything else gives qing_iframe_page.
        String[][] cases = { { "p4a", "f", "qing_rpt", "qing_rpt_iframe_page" },
                { "p4b", "qing_rpt_app_menu", "qing", "qing_rpt_iframe_page" },
                { "p4c", "f", "qing", "qing_iframe_page" } };
        for (String[] c : cases) {
            page(new QingFramePlugin(), c[0], c[1], c[2], "u");
            // The second argument of the page's first "open" action is a list of metas; only the
            // first one is checked.
            Map<?, ?> meta = (Map<?, ?>) ((List<?>) actions(c[0], "open").get(0)[1]).get(0);
            assertEquals(c[3], meta.get("id"), c[0]);
            assertEquals(Boolean.TRUE, meta.get("noLoading"));
        }
    }

    @Test
    public void closingReleasesClientsUnlessDirty() {
        // The mapping is seeded before the page opens, so a clean close marks both clients "TRUE".
        CACHE.addSetValues("Qing.Page.Client.Mapping.p5", new String[] { "c5a", "c5b" });
        page(new QingFramePlugin(), "p5", "qing_frame", "qing", "u").close();
        assertEquals("TRUE", flag("c5a"));
        assertEquals("TRUE", flag("c5b"));

        CACHE.addSetValues("Qing.Page.Client.Mapping.p5d", new String[] { "c5d" });
        FormView dirty = page(new QingFramePlugin(), "p5d", "qing_frame", "qing", "u");
        // After setTabDirtyStatus "true", close is refused: no close action, one activate, a
        // cannotCloseTab message naming p5d, and c5d stays unmarked.
        dirty.fireCustomEvent("c1", "setTabDirtyStatus", "true");
        dirty.close();
        assertTrue(actions("p5d", "close").isEmpty());
        assertEquals(1, actions("p5d", "activate").size());
        IFrameMessage message = messages("p5d", "iframeap").get(0);
        assertEquals("cannotCloseTab", message.getType());
        assertEquals("p5d", ((Map<?, ?>) message.getContent()).get("pageId"));
        assertNull(flag("c5d"));
    }

    @Test
    public void defaultTimeoutFromSettingElse300() {
        String old = System.getProperty("qing.session.timeout");
        try {
            // Surrounding spaces are trimmed, so " 600 " gives 600; a non-number or a missing
            // setting falls back to 300.
            System.setProperty("qing.session.timeout", " 600 ");
            assertEquals(600, ClientManager.getDefaultTimeout());
            System.setProperty("qing.session.timeout", "abc");
            assertEquals(300, ClientManager.getDefaultTimeout());
            System.clearProperty("qing.session.timeout");
            assertEquals(300, ClientManager.getDefaultTimeout());
        } finally {
            if (old != null) {
                System.setProperty("qing.session.timeout", old);
            }
        }
    }

    @Test
    public void releaseDrainsPageSetAndUsesClusterPrefix() {
        CACHE.addSetValues("Qing.Page.Client.Mapping.p5r", new String[] { "c5r" });
        ClientManager.setClientsClosed("p5r");
        assertEquals("TRUE", flag("c5r"));
        CACHE.remove("Qing.Client.c5r");
        // The second release finds the set drained by the first, so the removed client stays
        // unmarked.
        ClientManager.setClientsClosed("p5r");
        assertNull(flag("c5r"));

        // With clusterName "cl", both the mapping key and the client key carry the "cl." prefix,
        // and the unprefixed key is never written.
        System.setProperty("clusterName", "cl");
        try {
            CACHE.addSetValues("cl.Qing.Page.Client.Mapping.p5c", new String[] { "c5c" });
            ClientManager.setClientsClosed("p5c");
        } finally {
            System.clearProperty("clusterName");
        }
        assertEquals("TRUE", CACHE.get("cl.Qing.Client.c5c", "ClientClosed.PageRelease"));
        assertNull(flag("c5c"));
    }

    /**
     * Registers a page-type menu under app a24, the app the home page opens with.
     */
    private static void menu(String id, String formId, String params) {
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId(id);
        menu.setFormId(formId);
        menu.setMenuType("page");
        menu.setParams(params);
        AppMetadataCache.putAppMenuInfo("a24", menu);
    }

    /**
     * Four menus cover the cases: plain with params, a blank form id, a redirect to the registered
     * app x24, and a redirect to the unregistered app noApp.
     */
    private static QingAPPHomePlugin home(String pageId) {
        AppInfo app = new AppInfo();
        app.setId("x24");
        app.setNumber("x24n");
        app.setName(LocaleString.fromMap(Collections.singletonMap("zh_CN", "X")));
        AppMetadataCache.putAppInfo(app);
        menu("m1", "f1", "{\"k\":\"v\"}");
        menu("mBlank", " ", null);
        menu("mRedir", "fR", "{\"kdRedirect\":{\"appId\":\"x24\",\"menuId\":\"m\"}}");
        menu("mLost", "fL", "{\"kdRedirect\":{\"appId\":\"noApp\",\"menuId\":\"m\"}}");
        QingAPPHomePlugin plugin = new QingAPPHomePlugin();
        page(plugin, pageId, "home", "a24", "u");
        return plugin;
    }

    /** What reached the browser, on any page, while the node was clicked. */
    private static List<FormView.ClientAction> click(QingAPPHomePlugin plugin, String node) {
        // The log length before the click marks where the new actions start; everything after it
        // is returned, whatever page it is on.
        int before = FormView.getClientActions().size();
        plugin.treeMenuClick(new TreeNodeEvent(plugin.getView(), node));
        List<FormView.ClientAction> all = FormView.getClientActions();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    /**
     * Exactly one action is allowed, and it must be a showForm on the given page.
     */
    private static FormShowParameter shownBy(List<FormView.ClientAction> actions, String pageId) {
        assertEquals(1, actions.size());
        assertEquals(pageId + " showForm", actions.get(0).pageId + " " + actions.get(0).kind);
        return (FormShowParameter) actions.get(0).args[0];
    }

    @Test
    public void appHomeOpensClickedMenuOrItsRedirect() {
        QingAPPHomePlugin plugin = home("p24");
        FormShowParameter menu = shownBy(click(plugin, "m1"), "p24");
        assertEquals("f1", menu.getFormId());
        assertEquals("a24", menu.getAppId());
        assertEquals("v", menu.getCustomParam("k"));
        // A redirect keeps the menu's own form fR but takes the app from kdRedirect, so x24
        // replaces a24.
        FormShowParameter redirected = shownBy(click(plugin, "mRedir"), "p24");
        assertEquals("fR", redirected.getFormId());
        assertEquals("x24", redirected.getAppId());
    }

    @Test
    public void appHomeBlankFormMissingAppAndUnknownMenu() {
        QingAPPHomePlugin plugin = home("p24r");
        // A form id of " " only gives a tip on the home page, a redirect to a missing app gives a
        // message on the main view, and an unknown node shows nothing.
        List<FormView.ClientAction> tip = click(plugin, "mBlank");
        assertEquals(1, tip.size());
        assertEquals("p24r showTipNotification", tip.get(0).pageId + " " + tip.get(0).kind);
        List<FormView.ClientAction> lost = click(plugin, "mLost");
        assertEquals(1, lost.size());
        assertEquals("mp24r showMessage", lost.get(0).pageId + " " + lost.get(0).kind);
        assertTrue(click(plugin, "unknown").isEmpty());
    }

    @Test
    public void messagesFallBackToDefaultText() {
        // An unknown key falls back to the given default text.
        assertEquals("Default text",
                Messages.getMLS("no.such.key", "Default text", Messages.ProjectName.BOS_QING_PLUGIN));
    }
}
