/* Covers the published-menu queries, their preset branches and the workbench order. */
package kd.bos.qing.plugin.appmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * All tests share rows loaded once into the qing database, with every row id prefixed tamu_. Each
 * test sets its own current user and roles before querying.
 */
public class AppMenuUtilTest {

    /**
     * USER reaches entries by a direct grant, by the role tamu_role, by the label tamu_label, and
     * as the owner of tamu_o.
     */
    private static final long USER = 7250901L;
    /**
     * ORDER_USER holds direct grants on d, r, l, o and p and is the creator of every workbench
     * order row.
     */
    private static final long ORDER_USER = 7250905L;

    @BeforeAll
    static void loadRows() {
        sql("RUNSCRIPT FROM 'classpath:/qing-schema.sql'");
        // Nine publish entries. Owner 100000 marks the two preset entries, tamu_p and tamu_x. Only
        // tamu_a belongs to app tapp2, and only tamu_d has a second menu id, m2.
        sql("INSERT INTO T_QING_PUBLISH (FID,FNAME,FTYPE,FSOURCE,FSCHEMAID,FCREATORID,FMODIFIERID,FOWNERID,FPATH)"
                + " VALUES " + pub("d", "n1 direct", "analysis", "7", "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m1','appMenuId2':'m2'}")
                + "," + pub("r", "n2 role", "analysis", "7", "{'appNumber':'tapp1n','appId':'tapp1'}")
                + "," + pub("l", "n3 label", "dashboard", "7", "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m3'}")
                + "," + pub("o", "n4 owned", "extreport", String.valueOf(USER), "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m4'}")
                + "," + pub("p", "n5 preset", "analysis", "100000", "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m5'}")
                + "," + pub("x", "n6 preset rpt", "extreport", "100000", "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m6'}")
                + "," + pub("n", "n0 nobody", "analysis", "7", "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m0'}")
                + "," + pub("a", "n7 other app", "analysis", "7", "{'appNumber':'tapp2n','appId':'tapp2','appMenuId':'m7'}")
                + "," + pub("s", "n8 label other scene", "analysis", "7", "{'appNumber':'tapp1n','appId':'tapp1','appMenuId':'m8'}"));
        sql("INSERT INTO T_QING_PUB_APP_MENU (FID,FAPPID,FAPPMENUID,FAPPMENUID2,FPUBLISHID,FIMGURL) VALUES"
                + " ('tamu_md','tapp1','m1','m2','tamu_d','i'),('tamu_mr','tapp1','m1',NULL,'tamu_r','i'),"
                + "('tamu_ml','tapp1','m3',NULL,'tamu_l','i'),('tamu_mo','tapp1','m4',NULL,'tamu_o','i'),"
                + "('tamu_mp','tapp1','m5',NULL,'tamu_p','i'),('tamu_mx','tapp1','m6',NULL,'tamu_x','i'),"
                + "('tamu_mn','tapp1','m0',NULL,'tamu_n','i'),('tamu_ma','tapp2','m7',NULL,'tamu_a','i'),"
                + "('tamu_ms','tapp1','m8',NULL,'tamu_s','i')");
        // The rows pair FTYPE "0" with user ids, "1" with the role id and "4" with the label id.
        // tamu_n gets no grant at all.
        sql("INSERT INTO T_QING_PERMPUBLISH (FID,FPUBLISHID,FVIEWERID,FTYPE) VALUES"
                + " ('tamu_g1','tamu_d','" + USER + "','0'),('tamu_g2','tamu_r','tamu_role','1'),"
                + "('tamu_g3','tamu_l','tamu_label','4'),('tamu_g4','tamu_a','" + USER + "','0'),"
                + "('tamu_g5','tamu_d','" + ORDER_USER + "','0'),('tamu_g6','tamu_r','" + ORDER_USER + "','0'),"
                + "('tamu_g7','tamu_l','" + ORDER_USER + "','0'),('tamu_g8','tamu_o','" + ORDER_USER + "','0'),"
                + "('tamu_g9','tamu_p','" + ORDER_USER + "','0'),('tamu_g10','tamu_s','tamu_label','4')");
        // The label targets USER, and its only scene is Dashboard. USER therefore sees tamu_l, a
        // dashboard entry, but not tamu_s, an analysis entry with the same label.
        sql("INSERT INTO T_QING_PUBLISH_PERM_TARGET (FID,FPERMLABELID,FTARGETTYPE,FTARGETID)"
                + " VALUES ('tamu_t1','tamu_label','0','" + USER + "')");
        sql("INSERT INTO T_QING_PUBLISH_PERM_OPERATE (FID,FPERMLABELID,FSCENETYPE)"
                + " VALUES ('tamu_s1','tamu_label','Dashboard')");
        // For ORDER_USER, tamu_d is hidden (FHIDDEN "1"). l and p are type 8 with indices 1 and 3,
        // and r is type 9 with index 5.
        sql("INSERT INTO T_QING_WB_PUBLISH_ORDER (FID,FPATH,FPATHINDEX,FHIDDEN,FTYPE,FCREATORID) VALUES"
                + " ('tamu_w1','tamu_d',9,'1','8','" + ORDER_USER + "'),('tamu_w2','tamu_l',1,'0','8','" + ORDER_USER + "'),"
                + "('tamu_w3','tamu_p',3,'0','8','" + ORDER_USER + "'),('tamu_w4','tamu_r',5,'0','9','" + ORDER_USER + "')");
    }

    private static String pub(String id, String name, String source, String owner, String path) {
        // Builds one T_QING_PUBLISH value tuple with FTYPE "0" and schema "sc". Single quotes in
        // the path are turned into double quotes so the JSON fits inside the SQL string literal.
        return "('tamu_" + id + "','" + name + "','0','" + source + "','sc','c" + id + "','m" + id + "','" + owner
                + "','" + path.replace('\'', '"') + "')";
    }

    private static void sql(String statement) {
        DB.execute(DBRoute.qing, statement);
    }

    /**
     * Sets the current user in a new RequestContext and replaces that user's roles in
     * PermissionServiceHelper.
     */
    private static void login(long userId, String... roles) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        RequestContext.set(ctx);
        PermissionServiceHelper.setRolesByUser(userId, new HashSet<>(Arrays.asList(roles)));
    }

    private static List<String> names(String json) {
        List<String> names = new ArrayList<>();
        for (Object item : JSON.parseArray(json)) {
            names.add(((JSONObject) item).getString("qingMenuName"));
        }
        return names;
    }

    private static List<String> names(List<AppMenuInfo> menus) {
        List<String> names = new ArrayList<>();
        for (AppMenuInfo menu : menus) {
            names.add(menu.getName().getLocaleValue());
        }
        return names;
    }

    @Test
    void getAppQingMenuListsGrantedEntriesByName() {
        login(USER, "tamu_role");
        JSONArray menus = JSON.parseArray(QingAppMenuUtil.getAppQingMenu("tapp1"));
        // Results are sorted by name. n0 has no grant, n7 belongs to another app, n8's label scene
        // does not match, and the two preset entries need the preset role or rpt permission.
        assertEquals(Arrays.asList("n1 direct", "n2 role", "n3 label", "n4 owned"), names(menus.toJSONString()));
        JSONObject direct = menus.getJSONObject(0);
        assertEquals("tamu_md", direct.getString("qingMenuId"));
        // An entry with a second menu id reports appMenuId m2 and parentId m1. Without one,
        // appMenuId is the first menu id and parentId is absent.
        assertEquals("m2", direct.getString("appMenuId"));
        assertEquals("m1", direct.getString("parentId"));
        assertEquals("tamu_d", direct.getJSONObject("formParams").getString("publishId"));
        assertEquals("qing_analysis_app_menu", direct.getString("formNumber"));
        assertEquals("m1", menus.getJSONObject(1).getString("appMenuId"));
        assertNull(menus.getJSONObject(1).getString("parentId"));
        // Analysis and dashboard sources use qing_analysis_app_menu. extreport uses
        // qing_rpt_app_menu.
        assertEquals("qing_rpt_app_menu", menus.getJSONObject(3).getString("formNumber"));
    }

    @Test
    void publishedMenuListBuildsMenuInfos() {
        login(USER, "tamu_role");
        List<AppMenuInfo> menus = PublishedAppMenuUtil.getPublishedAppQingMenuList("tapp1");
        assertEquals(Arrays.asList("n1 direct", "n2 role", "n3 label", "n4 owned"), names(menus));
        AppMenuInfo direct = menus.get(0);
        assertEquals("tamu_md", direct.getId());
        // The menu info's appId is the app number tapp1n. The parent is m2 for d and the app id
        // tapp1 for r, whose path has no appMenuId, even though the JSON list gives r appMenuId
        // m1.
        assertEquals("tapp1n", direct.getAppId());
        assertEquals("tamu_d", JSON.parseObject(direct.getParams()).getString("publishId"));
        assertEquals(Arrays.asList("m2", "tapp1", "m3", "m4"), Arrays.asList(direct.getParentId(),
                menus.get(1).getParentId(), menus.get(2).getParentId(), menus.get(3).getParentId()));
        assertEquals("qing_analysis_app_menu", menus.get(2).getFormId());
        assertEquals("qing_rpt_app_menu", menus.get(3).getFormId());
    }

    @Test
    void publishedMenuListByAppIdsCoversEveryApp() {
        login(USER, "tamu_role");
        List<AppMenuInfo> menus = PublishedAppMenuUtil.getPublishedAppQingMenuListByAppIds(
                new ArrayList<>(Arrays.asList("tapp1", "tapp2")));
        // tapp2's entry follows all of tapp1's entries and carries tapp2n as its appId and m7 as
        // its parent.
        assertEquals(Arrays.asList("n1 direct", "n2 role", "n3 label", "n4 owned", "n7 other app"), names(menus));
        assertEquals("tapp2n", menus.get(4).getAppId());
        assertEquals("m7", menus.get(4).getParentId());
    }

    @Test
    void presetBranchesFollowRoleAndManagePermission() {
        // Reuses a cached qing_rpt app when one exists, otherwise registers one. The permission
        // grants below are keyed by that app's id.
        AppInfo rpt = AppMetadataCache.getAppInfo("qing_rpt");
        if (rpt == null) {
            rpt = new AppInfo();
            rpt.setId("tamu_rptapp");
            rpt.setNumber("qing_rpt");
            AppMetadataCache.putAppInfo(rpt);
        }
        String role = QingAppMenuUtil.QING_PRESET_ROLE_ID;
        PermissionServiceHelper.grantPermission(7250903L, rpt.getId(), "qing_rpt_apphome", "37=775XZ9K5N");
        PermissionServiceHelper.grantPermission(7250904L, rpt.getId(), "qing_rpt_apphome", "37=775XZ9K5N");
        // The preset role alone yields only the analysis preset n5. The rpt permission alone,
        // below, yields only the extreport preset n6.
        login(7250902L, role);
        assertEquals(Arrays.asList("n5 preset"), names(QingAppMenuUtil.getAppQingMenu("tapp1")));
        assertEquals(Arrays.asList("n5 preset"), names(PublishedAppMenuUtil.getPublishedAppQingMenuList("tapp1")));
        login(7250903L);
        assertEquals(Arrays.asList("n6 preset rpt"), names(QingAppMenuUtil.getAppQingMenu("tapp1")));
        assertEquals(Arrays.asList("n6 preset rpt"), names(PublishedAppMenuUtil.getPublishedAppQingMenuList("tapp1")));
        // With both the role and the permission, the JSON query still returns only n6, while the
        // menu-info list returns n5 and n6.
        login(7250904L, role);
        assertEquals(Arrays.asList("n6 preset rpt"), names(QingAppMenuUtil.getAppQingMenu("tapp1")));
        assertEquals(Arrays.asList("n5 preset", "n6 preset rpt"),
                names(PublishedAppMenuUtil.getPublishedAppQingMenuList("tapp1")));
        // A user with no grants, roles or permissions gets "[]" from one query and an empty list
        // from the other.
        login(7250906L);
        assertEquals("[]", QingAppMenuUtil.getAppQingMenu("tapp1"));
        assertTrue(PublishedAppMenuUtil.getPublishedAppQingMenuList("tapp1").isEmpty());
    }

    @Test
    void workbenchOrderHidesAndSortsEntries() {
        login(ORDER_USER);
        // Hidden d is dropped. Type-8 entries come first, higher pathIndex first: p (3), then l
        // (1). Type-9 r follows, and o, which has no order row, comes last.
        List<String> expected = Arrays.asList("n5 preset", "n3 label", "n2 role", "n4 owned");
        assertEquals(expected, names(QingAppMenuUtil.getAppQingMenu("tapp1")));
        assertEquals(expected, names(PublishedAppMenuUtil.getPublishedAppQingMenuList("tapp1")));
        assertEquals(expected, names(PublishedAppMenuUtil.getPublishedAppQingMenuListByAppIds(
                new ArrayList<>(Arrays.asList("tapp1", "tapp2")))));
    }

    @Test
    void sortPublishIdRanksOrderItems() {
        Map<String, Map<String, Object>> order = new HashMap<>();
        order.put("a", item(8, 1));
        order.put("b", item(8, 5));
        order.put("c", item(9, 7));
        // Ids missing from the order compare equal, and a present id ranks before a missing one.
        // Type 8 ranks before type 9, and within a type the higher pathIndex wins: b (5) before a
        // (1).
        assertEquals(0, PublishedAppMenuUtil.sortPublishId("x", "y", order));
        assertEquals(1, PublishedAppMenuUtil.sortPublishId("x", "a", order));
        assertEquals(-1, PublishedAppMenuUtil.sortPublishId("a", "x", order));
        assertEquals(-1, PublishedAppMenuUtil.sortPublishId("a", "c", order));
        assertEquals(1, PublishedAppMenuUtil.sortPublishId("c", "b", order));
        assertEquals(-1, PublishedAppMenuUtil.sortPublishId("b", "a", order));
        assertEquals(1, PublishedAppMenuUtil.sortPublishId("a", "b", order));
        assertEquals(0, PublishedAppMenuUtil.sortPublishId("a", "a", order));
    }

    private static Map<String, Object> item(int menuType, int pathIndex) {
        Map<String, Object> item = new HashMap<>();
        item.put("menuType", menuType);
        item.put("pathIndex", pathIndex);
        return item;
    }
}
