/* Covers the Qing pages (J1-J5), ClientManager's rules, the app home menu click (J24) and Messages (J28). */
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

public class QingPagesTest {
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("qing");

    private static FormView page(AbstractFormPlugin plugin, String pageId, String formId, String appId, String src) {
        Map<String, Object> params = new HashMap<>();
        params.put("src", src);
        params.put("title", "My Report");
        params.put("appid", appId);
        return open(mainView("m" + pageId), plugin, pageId, formId, appId, params);
    }

    private static String src(String pageId) {
        List<Object[]> calls = actions(pageId, "invokeControlMethod");
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("setSrc", call[1]);
        return (String) ((Object[]) call[2])[0];
    }

    private static String flag(String clientId) {
        return (String) CACHE.get("Qing.Client." + clientId, "ClientClosed.PageRelease");
    }

    @Test
    public void framePageSetsCaptionAndQingUrlWithPageAndAccountParams() {
        RequestContext context = new RequestContext();
        context.setAccountId("acc1");
        context.setTenantId("ten1");
        RequestContext.set(context);
        FormView view = page(new QingFramePlugin(), "pJ1", "qing_frame", "qing", "http://h/qing/a.do?x=1");
        assertEquals("My Report", view.getFormShowParameter().getCaption());
        assertEquals("http://h/qing/a.do?x=1&pageId=pJ1&skin=default&title=My+Report&accountId=acc1&tenantId=ten1",
                src("pJ1"));
        page(new QingFramePlugin(), "pJ1b", "qing_frame", "qing", "http://h/other/a.do");
        assertEquals("http://h/other/a.do", src("pJ1b"));
    }

    @Test
    public void publishPermPageAddsReportAppId() {
        page(new QingPublishPermPlugin(), "pJ2", "qing_rpt_publishperm", "qing_rpt", "");
        assertTrue(src("pJ2").endsWith("/qing/publishPermQuery.do?pageId=pJ2&appID=qing_rpt"), src("pJ2"));
    }

    @Test
    public void resourceLimitPageAddsAnalysisAppId() {
        page(new QingResourceLimitPlugin(), "pJ3", "qing_resource_limit", "qing", "");
        assertTrue(src("pJ3").endsWith("/qing/myResource.do?pageId=pJ3&appID=qing"), src("pJ3"));
    }

    @Test
    public void otherFormIdsAddNoAppId() {
        page(new QingPublishPermPlugin(), "pJ2o", "other", "qing", "");
        page(new QingResourceLimitPlugin(), "pJ3o", "other", "qing", "");
        assertTrue(src("pJ2o").endsWith("/qing/publishPermQuery.do?pageId=pJ2o"), src("pJ2o"));
        assertTrue(src("pJ3o").endsWith("/qing/myResource.do?pageId=pJ3o"), src("pJ3o"));
    }

    @Test
    public void customControlMetaPicksReportOrAnalysisPage() {
        String[][] cases = { { "pJ4a", "f", "qing_rpt", "qing_rpt_iframe_page" },
                { "pJ4b", "qing_rpt_app_menu", "qing", "qing_rpt_iframe_page" },
                { "pJ4c", "f", "qing", "qing_iframe_page" } };
        for (String[] c : cases) {
            page(new QingFramePlugin(), c[0], c[1], c[2], "u");
            Map<?, ?> meta = (Map<?, ?>) ((List<?>) actions(c[0], "open").get(0)[1]).get(0);
            assertEquals(c[3], meta.get("id"), c[0]);
            assertEquals(Boolean.TRUE, meta.get("noLoading"));
        }
    }

    @Test
    public void closingReleasesClientsUnlessDirty() {
        CACHE.addSetValues("Qing.Page.Client.Mapping.pJ5", new String[] { "cJ5a", "cJ5b" });
        page(new QingFramePlugin(), "pJ5", "qing_frame", "qing", "u").close();
        assertEquals("TRUE", flag("cJ5a"));
        assertEquals("TRUE", flag("cJ5b"));

        CACHE.addSetValues("Qing.Page.Client.Mapping.pJ5d", new String[] { "cJ5d" });
        FormView dirty = page(new QingFramePlugin(), "pJ5d", "qing_frame", "qing", "u");
        dirty.fireCustomEvent("c1", "setTabDirtyStatus", "true");
        dirty.close();
        assertTrue(actions("pJ5d", "close").isEmpty());
        assertEquals(1, actions("pJ5d", "activate").size());
        IFrameMessage message = messages("pJ5d", "iframeap").get(0);
        assertEquals("cannotCloseTab", message.getType());
        assertEquals("pJ5d", ((Map<?, ?>) message.getContent()).get("pageId"));
        assertNull(flag("cJ5d"));
    }

    @Test
    public void defaultTimeoutFromSettingElse300() {
        String old = System.getProperty("qing.session.timeout");
        try {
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
        CACHE.addSetValues("Qing.Page.Client.Mapping.pJ5r", new String[] { "cJ5r" });
        ClientManager.setClientsClosed("pJ5r");
        assertEquals("TRUE", flag("cJ5r"));
        CACHE.remove("Qing.Client.cJ5r");
        ClientManager.setClientsClosed("pJ5r");
        assertNull(flag("cJ5r"));

        System.setProperty("clusterName", "cl");
        try {
            CACHE.addSetValues("cl.Qing.Page.Client.Mapping.pJ5c", new String[] { "cJ5c" });
            ClientManager.setClientsClosed("pJ5c");
        } finally {
            System.clearProperty("clusterName");
        }
        assertEquals("TRUE", CACHE.get("cl.Qing.Client.cJ5c", "ClientClosed.PageRelease"));
        assertNull(flag("cJ5c"));
    }

    private static void menu(String id, String formId, String params) {
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId(id);
        menu.setFormId(formId);
        menu.setMenuType("page");
        menu.setParams(params);
        AppMetadataCache.putAppMenuInfo("aJ24", menu);
    }

    private static QingAPPHomePlugin home(String pageId) {
        AppInfo app = new AppInfo();
        app.setId("xJ24");
        app.setNumber("xJ24n");
        app.setName(LocaleString.fromMap(Collections.singletonMap("zh_CN", "X")));
        AppMetadataCache.putAppInfo(app);
        menu("m1", "f1", "{\"k\":\"v\"}");
        menu("mBlank", " ", null);
        menu("mRedir", "fR", "{\"kdRedirect\":{\"appId\":\"xJ24\",\"menuId\":\"m\"}}");
        menu("mLost", "fL", "{\"kdRedirect\":{\"appId\":\"noApp\",\"menuId\":\"m\"}}");
        QingAPPHomePlugin plugin = new QingAPPHomePlugin();
        page(plugin, pageId, "home", "aJ24", "u");
        return plugin;
    }

    /** What reached the browser, on any page, while the node was clicked. */
    private static List<FormView.ClientAction> click(QingAPPHomePlugin plugin, String node) {
        int before = FormView.getClientActions().size();
        plugin.treeMenuClick(new TreeNodeEvent(plugin.getView(), node));
        List<FormView.ClientAction> all = FormView.getClientActions();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private static FormShowParameter shownBy(List<FormView.ClientAction> actions, String pageId) {
        assertEquals(1, actions.size());
        assertEquals(pageId + " showForm", actions.get(0).pageId + " " + actions.get(0).kind);
        return (FormShowParameter) actions.get(0).args[0];
    }

    @Test
    public void appHomeOpensClickedMenuOrItsRedirect() {
        QingAPPHomePlugin plugin = home("pJ24");
        FormShowParameter menu = shownBy(click(plugin, "m1"), "pJ24");
        assertEquals("f1", menu.getFormId());
        assertEquals("aJ24", menu.getAppId());
        assertEquals("v", menu.getCustomParam("k"));
        FormShowParameter redirected = shownBy(click(plugin, "mRedir"), "pJ24");
        assertEquals("fR", redirected.getFormId());
        assertEquals("xJ24", redirected.getAppId());
    }

    @Test
    public void appHomeBlankFormMissingAppAndUnknownMenu() {
        QingAPPHomePlugin plugin = home("pJ24r");
        List<FormView.ClientAction> tip = click(plugin, "mBlank");
        assertEquals(1, tip.size());
        assertEquals("pJ24r showTipNotification", tip.get(0).pageId + " " + tip.get(0).kind);
        List<FormView.ClientAction> lost = click(plugin, "mLost");
        assertEquals(1, lost.size());
        assertEquals("mpJ24r showMessage", lost.get(0).pageId + " " + lost.get(0).kind);
        assertTrue(click(plugin, "unknown").isEmpty());
    }

    @Test
    public void messagesFallBackToDefaultText() {
        assertEquals("Default text",
                Messages.getMLS("no.such.key", "Default text", Messages.ProjectName.BOS_QING_PLUGIN));
    }
}
