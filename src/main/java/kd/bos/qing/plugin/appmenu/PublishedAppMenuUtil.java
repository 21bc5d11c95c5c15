/*
 * Builds the list of published analysis and report menu entries the current user may see in one
 * app or in several apps, then hides and reorders them by the user's saved workbench order. The
 * public entry points take the user from the request context and the user's roles from the
 * permission service. They run one UNION query over the publish, permission and app-menu tables
 * and turn each row into an AppMenuInfo whose params JSON carries the publishId. That publishId is
 * then looked up in a per-user order map, which drives both the hiding and the sorting. Visibility
 * reaches past direct user and role grants through permission labels, and through publishes owned
 * by the preset user when the user holds the preset role or the preset-group manage permission.
 */
package kd.bos.qing.plugin.appmenu;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.MapUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.qing.plugin.util.StringUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PublishedAppMenuUtil {

    /**
     * Form and entity id given to every entry whose source is not extreport.
     */
    public static final String QING_ANALYSIS_APP_MENU = "qing_analysis_app_menu";
    /**
     * Form and entity id given to entries whose source is extreport.
     */
    public static final String QING_REPORT_APP_MENU = "qing_rpt_app_menu";
    /**
     * isInRole checks whether the user's role set contains this id; the result widens or narrows
     * the query.
     */
    public static final String QING_PRESET_ROLE_ID = "0/IWII0D06HW";
    /**
     * Owner id bound in the extra UNION branch, so publishes owned by this user become visible to
     * preset-role members or preset-group managers.
     */
    public static final String QING_PRESET_USER_ID = "100000";
    /**
     * Passed as publishToType to the label lookup and bound as the string "0", the same publish
     * type that the main query filters with p.FTYPE='0'.
     */
    public static final int TYPE_APPMENU = 0;
    /**
     * App number looked up in AppMetadataCache to get the app id that checkPresetManagePermission
     * needs.
     */
    private static String APPID = "qing_rpt";
    private static final String QING_RPT_PRESETMANAGE = "qing_rpt_apphome";
    private static final String MANAGE_PRESET_GROUP_PERMITEMID = "37=775XZ9K5N";
    /**
     * Keys of each per-publish map built by loadWorkbenchPublishedAppMenuOrder and read by
     * filterResult and sortPublishId.
     */
    private static final String FULL_PATH = "fullPath";
    private static final String PATH_INDEX = "pathIndex";
    private static final String MENU_TYPE = "menuType";
    private static final String HIDE_IN_DIRECTORY = "hideInDirectory";
    private static final Log logger = LogFactory.getLog(PublishedAppMenuUtil.class);


    /**
     * Multi-app entry point: loads the visible entries for all given app ids, drops hidden ones
     * and sorts them by the user's saved order. It returns null when the menu query throws.
     */
    public static List<AppMenuInfo> getPublishedAppQingMenuListByAppIds(ArrayList<String> appIds) {
        RequestContext requestContext = RequestContext.get();
        String userId = Long.toString(requestContext.getCurrUserId());
        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        // Stays null if getPublishedAppQingMenuByAppIds throws, so callers must handle a null
        // return as well as an empty list.
        List<AppMenuInfo> result = null;
        try {
            result = getPublishedAppQingMenuByAppIds(appIds, userId, userRoleIds);
            //对结果进行排序，如果不需要进行排序，则直接返回
            Map<String, Map<String, Object>> orderMap = loadWorkbenchPublishedAppMenuOrder(userId);
            // With no entries or no saved order, the list keeps the name order produced by the SQL
            // ORDER BY.
            if (!CollectionUtils.isEmpty(result) && MapUtils.isNotEmpty(orderMap)) {
                //过滤掉在目录中隐藏的项
                filterResult(result, orderMap);
                //排序
                orderResult(result, orderMap);
            }
        } catch (Exception e) {
            logger.error("getPublishedAPPQingMenu error.", e);
        }
        return result;
    }


    /**
     * Removes in place every entry whose order item is flagged hideInDirectory. Entries with no
     * order item are kept.
     */
    private static void filterResult(List<AppMenuInfo> result, Map<String, Map<String, Object>> orderMap) {
        Iterator<AppMenuInfo> iterator = result.iterator();
        while (iterator.hasNext()) {
            AppMenuInfo appMenuInfo = iterator.next();
            String publishId = getPublishId(appMenuInfo);
            Map<String, Object> publishOrderItem = orderMap.get(publishId);
            // The loader always stores a Boolean under this key, so toString yields "true" or
            // "false".
            if (publishOrderItem != null && Boolean.parseBoolean(publishOrderItem.get(HIDE_IN_DIRECTORY).toString())) {
                // Removing through the iterator avoids the ConcurrentModificationException that a
                // list remove inside the loop would raise.
                iterator.remove();
            }
        }
    }

    private static void orderResult(List<AppMenuInfo> result, Map<String, Map<String, Object>> orderMap) {
        // Sorts the caller's list in place, comparing two entries through the publishIds stored in
        // their params JSON.
        result.sort(new Comparator<AppMenuInfo>() {
            @Override
            public int compare(AppMenuInfo appMenuInfo1, AppMenuInfo appMenuInfo2) {
                String publishId1 = getPublishId(appMenuInfo1);
                String publishId2 = getPublishId(appMenuInfo2);
                return sortPublishId(publishId1, publishId2, orderMap);
            }
        });
    }

    /**
     * Comparator rule. Ids with an order item come before ids without one. Lower menuType comes
     * first. Within the same type, the larger pathIndex comes first. Two ids that both lack an
     * item compare equal, so a stable sort keeps their name order.
     */
    public static int sortPublishId(String publishId1, String publishId2, Map<String, Map<String, Object>> orderMap) {
        Map<String, Object> publishOrderItem1 = orderMap.get(publishId1);
        Map<String, Object> publishOrderItem2 = orderMap.get(publishId2);
        if (MapUtils.isEmpty(publishOrderItem1) && MapUtils.isEmpty(publishOrderItem2)) {
            return 0;
        }
        if (MapUtils.isEmpty(publishOrderItem1)) {
            // Only the first id lacks an item, so it sorts after the second.
            return 1;
        }
        if (MapUtils.isEmpty(publishOrderItem2)) {
            return -1;
        }
        //类型相同的情况下，按照PathIndex从大到小排序
        //类型不同的情况，按照类型从小到大排序
        int menuType1 = (Integer) publishOrderItem1.get(MENU_TYPE);
        int menuType2 = (Integer) publishOrderItem2.get(MENU_TYPE);
        if (menuType1 == menuType2) {
            //取负按照降序排列
            Integer pathIndex1 = (Integer) publishOrderItem1.get(PATH_INDEX);
            Integer pathIndex2 = (Integer) publishOrderItem2.get(PATH_INDEX);
            // Negating turns ascending into descending. With pathIndex 5 against 2, compareTo
            // gives 1, the result is -1, and 5 sorts first.
            return -pathIndex1.compareTo(pathIndex2);
        } else {
            // Example: menuType 8 against 9 returns -1, so type 8 entries always precede type 9
            // entries, whatever their pathIndex.
            return menuType1 < menuType2 ? -1 : 1;
        }
    }


    /**
     * Reads publishId back from the params JSON that the row handlers wrote. Null or blank params,
     * or a JSON parse failure, yield "". A JSON without the key yields the string "null", because
     * String.valueOf gets a null Object.
     */
    private static String getPublishId(AppMenuInfo appMenuInfo) {
        String publishId = "";
        if (appMenuInfo != null && StringUtils.isNotBlank(appMenuInfo.getParams())) {
            try {
                Map<String, Object> map = JsonUtil.decodeFromString(appMenuInfo.getParams(), Map.class);
                publishId = String.valueOf(map.get("publishId"));
            } catch (Exception e) {
                LogUtil.error("orderResult decodeFromString error,", e);
            }
        }
        return publishId;
    }

    public static Map<String, Map<String, Object>> loadWorkbenchPublishedAppMenuOrder(String userId) {
        // Only rows of type 8 or 9 created by this user are loaded. Their FTYPE becomes the
        // menuType used in sorting.
        String sql = "SELECT FPATH, FPATHINDEX, FHIDDEN, FTYPE FROM T_QING_WB_PUBLISH_ORDER WHERE FCREATORID = ? AND FTYPE IN ('8', '9')";
        return DB.query(DBRoute.qing, sql, new Object[]{userId}, new ResultSetHandler<Map<String, Map<String, Object>>>() {
            @Override
            public Map<String, Map<String, Object>> handle(ResultSet rs) throws SQLException {
                // The outer map is keyed by the FPATH column value. If several rows share an
                // FPATH, the row read last replaces the earlier ones.
                Map<String, Map<String, Object>> orderMap = new HashMap<>(16);
                while (rs.next()) {
                    Map<String, Object> orderItemMap = new HashMap<>(4);
                    String fullPath = rs.getString("FPATH");
                    orderItemMap.put(FULL_PATH, fullPath);
                    orderItemMap.put(PATH_INDEX, rs.getInt("FPATHINDEX"));
                    orderItemMap.put(MENU_TYPE, rs.getInt("FTYPE"));
                    // Only the exact string "1" counts as hidden. A null or any other FHIDDEN
                    // value gives false.
                    orderItemMap.put(HIDE_IN_DIRECTORY, "1".equals(rs.getString("FHIDDEN")));
                    orderMap.put(fullPath, orderItemMap);
                }
                return orderMap;
            }
        });
    }


    /**
     * Single-app counterpart of getPublishedAppQingMenuListByAppIds, with the same null-on-failure
     * and filter-then-sort behaviour.
     */
    public static List<AppMenuInfo> getPublishedAppQingMenuList(String appId) {
        RequestContext requestContext = RequestContext.get();
        String userId = Long.toString(requestContext.getCurrUserId());
        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        List<AppMenuInfo> result = null;
        try {
            result = getPublishedAppQingMenu(appId, userId, userRoleIds);
            //对结果进行排序，如果不需要进行排序，则直接返回
            Map<String, Map<String, Object>> orderMap = loadWorkbenchPublishedAppMenuOrder(userId);
            if (!CollectionUtils.isEmpty(result) && MapUtils.isNotEmpty(orderMap)) {
                //过滤掉在目录中隐藏的项
                filterResult(result, orderMap);
                //排序
                orderResult(result, orderMap);
            }
        } catch (Exception e) {
            logger.error("getPublishedAPPQingMenu error.", e);
        }
        return result;
    }

    /**
     * 获取门户
     *
     * @param appId 应用
     * @param userId 用户
     * @param roleIds 角色
     * @return 结果
     */
    private static List<AppMenuInfo> getPublishedAppQingMenu(String appId, String userId, Set<String> roleIds) {
        // The literal null keeps the SQL valid when the user has no roles. IN (null) matches no
        // row and binds no parameter, so the parameter list stays aligned.
        String sqlInQuestion = "null";
        if (roleIds != null && !roleIds.isEmpty()) {
            StringBuilder sqlInQuestionBuilder = new StringBuilder();
            sqlInQuestionBuilder.append("?");
            // The loop starts at 1 because the first placeholder is already appended. Three roles
            // give "?,?,?".
            for (int i = 1; i < roleIds.size(); i++) {
                sqlInQuestionBuilder.append(",?");
            }
            sqlInQuestion = sqlInQuestionBuilder.toString();
        }
        String typeStr = "";
        // The typeStr cases are: preset role without manage permission excludes extreport sources;
        // manage permission without the role keeps only extreport sources; both keep every source;
        // neither adds no preset branch at all.
        boolean isInRole = isInRole(userId);
        // 当在预置角色中且没有预置组权限时，不能看到预置报告
        if (isInRole && !checkPresetManagePermission()) {
            typeStr = " AND p.FSOURCE != 'extreport'";
        } else if (!isInRole && checkPresetManagePermission()
        ) { //如果只有预置组可以来源是报告
            typeStr = " AND p.FSOURCE = 'extreport'";
        }
        String publishIdStr = "";
        // Publishes reachable through the user's permission labels are added as a third grant path
        // in the first branch.
        List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, TYPE_APPMENU);
        boolean hasPublishIds = publishIds != null && publishIds.size() > 0;
        if (hasPublishIds) {
            // With two ids this appends " OR (perm.FTYPE='4' AND perm.fpublishid IN  (?,?) ) "
            // inside the grant parentheses.
            publishIdStr = appendInCondition(" OR (perm.FTYPE='4' AND perm.fpublishid IN ", publishIds.size()) + ") ";
        }

        // The first branch covers direct user grants (FTYPE 0), role grants (FTYPE 1) and label
        // grants (FTYPE 4). The second covers publishes the user owns. UNION and DISTINCT merge
        // duplicates across branches.
        String sql = "SELECT DISTINCT FID, FNAME, FPUBLISHID, FSOURCE, FIMGURL, FSCHEMAID, FPATH " +
                "FROM ( " +
                "SELECT am.FID, p.FNAME, p.FSCHEMAID, P.FSOURCE, p.FPATH, am.FPUBLISHID, am.FIMGURL " +
                "FROM T_QING_PERMPUBLISH perm " +
                "INNER JOIN T_QING_PUBLISH p ON perm.FPUBLISHID=p.FID " +
                "LEFT JOIN T_QING_PUB_APP_MENU am ON am.FPUBLISHID=p.FID " +
                "WHERE p.FTYPE='0' AND ((perm.FVIEWERID=? AND perm.FTYPE='0') OR (perm.FVIEWERID IN (" + sqlInQuestion + ") AND perm.FTYPE='1')" + publishIdStr + ") AND am.FAPPID=? " +
                "UNION " +
                "SELECT am.FID, p.FNAME, p.FSCHEMAID, P.FSOURCE, p.FPATH, am.FPUBLISHID, am.FIMGURL " +
                "FROM T_QING_PUBLISH p " +
                "left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID " +
                "WHERE p.FOWNERID=? AND am.FAPPID=?";
        //如果在预置角色中或有预置组权限，则组合上分析和预置组的来源不同的查询 ，展示在门户中
        if (isInRole || checkPresetManagePermission()) {
            // The third branch is added only in the preset cases, with the source filter chosen
            // above. Its owner placeholder is later bound to QING_PRESET_USER_ID.
            sql += " UNION " +
                    "SELECT am.FID, p.FNAME, p.FSCHEMAID, P.FSOURCE, p.FPATH, am.FPUBLISHID, am.FIMGURL " +
                    "FROM T_QING_PUBLISH p " +
                    "left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID " +
                    "WHERE p.FOWNERID=? AND am.FAPPID=?" + typeStr;
        }

        // Rows whose left-joined app-menu id is missing are dropped. Ordering by name fixes the
        // seq numbers assigned in the handler.
        sql += " ) t " +
                "WHERE t.FID IS NOT NULL " +
                "ORDER BY t.FNAME ASC";
        // Values must be added in the same order as the placeholders appear: user, roles, label
        // publishIds, app, owner user, app, and then preset owner and app if present.
        ArrayList<Object> queryValue = new ArrayList<>();
        queryValue.add(userId);
        // When roles are empty, nothing is added here, which matches the IN (null)
        // placeholder-free case.
        if (roleIds != null && !CollectionUtils.isEmpty(roleIds)) {
            queryValue.addAll(roleIds);
        }
        if (hasPublishIds) {
            queryValue.addAll(publishIds);
        }
        queryValue.add(appId);
        queryValue.add(userId);
        queryValue.add(appId);
        //如果在预置角色中或有预置组权限，则组合上分析和预置组的来源不同的查询的参数
        if (isInRole || checkPresetManagePermission()) {
            queryValue.add(QING_PRESET_USER_ID);
            queryValue.add(appId);
        }
        // Maps each row to an AppMenuInfo. FPATH is expected to hold JSON naming the target app
        // and menu.
        return DB.query(DBRoute.qing, sql, queryValue.toArray(), new ResultSetHandler<List<AppMenuInfo>>() {
            @Override
            public List<AppMenuInfo> handle(ResultSet rs) throws SQLException {
                List<AppMenuInfo> list = new ArrayList<AppMenuInfo>(10);
                // seq follows row order, so it reflects name order, not the workbench order
                // applied later.
                int i = 0;
                while (rs.next()) {
                    AppMenuInfo appMenuInfo = new AppMenuInfo();
                    String fPath = rs.getString("FPATH");
                    JSONObject fPathObject = JSONObject.parseObject(fPath);
                    appMenuInfo.setAppId(fPathObject.getString("appNumber"));

                    // The parent is the deepest menu level present. For
                    // {"appId":"A","appMenuId":"M"} the parent is M. When appMenuId2 is also set,
                    // that is the parent. When neither menu id is set, the parent falls back to
                    // appId.
                    if (StringUtils.isEmpty(fPathObject.getString("appMenuId"))) {
                        appMenuInfo.setParentId(fPathObject.getString("appId"));
                    } else if (StringUtils.isEmpty(fPathObject.getString("appMenuId2"))) {
                        appMenuInfo.setParentId(fPathObject.getString("appMenuId"));
                    } else {
                        appMenuInfo.setParentId(fPathObject.getString("appMenuId2"));
                    }

                    appMenuInfo.setId(rs.getString("FID"));
                    appMenuInfo.setSeq((short) i++);
                    appMenuInfo.setParamType("ListShowParameter");
                    // Cleared here and replaced below by the params JSON.
                    appMenuInfo.setParams(null);
                    appMenuInfo.setOpenType("MainNewTabPage");
                    appMenuInfo.setPermission(null);
                    // 图标
                    appMenuInfo.setNaviVector(rs.getString("FIMGURL"));
                    // The data JSON is assembled by string concatenation, embedding FIMGURL as
                    // naviVector next to a fixed shortcut icon path.
                    appMenuInfo.setData("{\"naviVector\":\"" + rs.getString("FIMGURL") + "\",\"shortcutIcon\":\"" + "/icons/pc/entrance/zjy_ppgz_48_48.png\"}");

                    Map<String, String> name = new HashMap<>();
                    // The name is stored only under zh_CN, and the same LocaleString source feeds
                    // the name, description and form name.
                    name.put("zh_CN", rs.getString("FNAME"));
                    appMenuInfo.setName(LocaleString.fromMap(name));
                    appMenuInfo.setDescription(LocaleString.fromMap(name));
                    appMenuInfo.setFormName(LocaleString.fromMap(name));
                    Map<String, String> params = new HashMap<>();
                    // getPublishId reads this publishId key back when filtering and sorting. The
                    // userId entry is filled from the FID column as the code stands.
                    params.put("publishId", rs.getString("FPUBLISHID"));
                    params.put("caption", rs.getString("FNAME"));
                    params.put("schemaId", rs.getString("FSCHEMAID"));
                    params.put("userId", rs.getString("FID"));
                    appMenuInfo.setParams(JSONObject.toJSONString(params));
                    // The source decides which form opens the entry. Anything other than extreport
                    // opens the analysis form.
                    if ("extreport".equals(rs.getString("FSOURCE"))) {
                        appMenuInfo.setFormId(QING_REPORT_APP_MENU);
                        appMenuInfo.setEntityNumber(QING_REPORT_APP_MENU);
                        appMenuInfo.setShortcutIcon("/icons/pc/application/sjfwy_qbb_48_48.png");
                    } else {
                        appMenuInfo.setFormId(QING_ANALYSIS_APP_MENU);
                        appMenuInfo.setEntityNumber(QING_ANALYSIS_APP_MENU);
                        // For non-report entries, this exact icon class gets its own shortcut
                        // icon. Every other value falls back to the generic analysis icon.
                        if ("kdfont kdfont-yibiaoban".equals(rs.getString("FIMGURL"))) {
                            appMenuInfo.setShortcutIcon("/icons/pc/application/qdy_qdyy_48_48.png");
                        } else {
                            appMenuInfo.setShortcutIcon("/icons/pc/application/qingfenxi_48_48.png");
                        }
                    }
                    list.add(appMenuInfo);
                }
                return list;
            }
        });
    }

    /**
     * Returns ids of publishes granted through any permission label the user or the user's roles
     * hold, optionally restricted to one publish type. It returns an empty list, without a query,
     * when no label applies.
     */
    public static List<String> loadPublishIdFromPermLabel(String userId, Set<String> userRoleIds, Integer publishToType) {
        List<String> permLabelIds = loadAvailablePermLabelId(userId, userRoleIds);
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return Collections.emptyList();
        }

        // Derives a scene type per publish from its own source or, failing that, its schema's
        // source. The EXISTS clause compares this scene type with the operate row's scene type.
        String sql = "SELECT DISTINCT t1.fid, CASE WHEN t1.fsource = 'dashboard' THEN 'Dashboard' " +
                "WHEN t1.fsource = 'extreport' THEN 'Report' " +
                "WHEN t2.fsource = '1' THEN 'Square'" +
                "WHEN t2.fsource = '0' THEN 'Longer' ELSE '' END AS fscenetype " +
                "FROM t_qing_publish t1 LEFT JOIN t_qing_saschema t2 ON t1.fschemaid = t2.fid ";

        List<String> params = new ArrayList<>(10);
        boolean hasWhere = false;
        // hasWhere is still false here, so a non-null type always opens the WHERE clause.
        if (publishToType != null) {
            sql += (hasWhere ? "AND " : "WHERE ") + "t1.ftype = ? ";
            params.add(publishToType.toString());
            hasWhere = true;
        }
        // A publish qualifies only when a type 4 permission row links it to one of the labels.
        sql += (hasWhere ? "AND " : "WHERE ") +
                "EXISTS (SELECT 1" +
                " FROM t_qing_permpublish t3 LEFT JOIN t_qing_publish_perm_operate t4 ON t3.fviewerid = t4.fpermlabelid" +
                " WHERE t3.ftype = '4' AND t3.fpublishid = t1.fid AND t4.fscenetype = CASE WHEN t1.fsource = 'dashboard' THEN 'Dashboard'" +
                " WHEN t1.fsource = 'extreport' THEN 'Report' WHEN t2.fsource = '1' THEN 'Square' WHEN t2.fsource = '0' THEN 'Longer' ELSE '' END" +
                " AND t4.fpermlabelid IN ";
        // Label ids are bound after the optional type value, matching the placeholder order.
        sql = appendInCondition(sql, permLabelIds.size()) + ") ";

        params.addAll(permLabelIds);

        return DB.query(DBRoute.qing, sql, params.toArray(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> publishIds = new ArrayList<>(10);
                while (rs.next()) {
                    publishIds.add(rs.getString("fid"));
                }
                return publishIds;
            }
        });
    }

    /**
     * Collects the distinct label ids whose targets are the user (type 0) or any of the given
     * roles (type 1).
     */
    public static List<String> loadAvailablePermLabelId(String userId, Set<String> userRoleIds) {
        String sql = "SELECT DISTINCT fpermlabelid FROM t_qing_publish_perm_target ";
        List<String> params = new ArrayList<>(10);
        boolean hasWhere = false;
        // When userId is empty and there are no roles, no WHERE clause is added and every label id
        // in the table is returned.
        if (StringUtils.isNotEmpty(userId)) {
            sql += "WHERE (ftargettype = '0' AND ftargetid = ?) ";
            params.add(userId);
            hasWhere = true;
        }
        if (userRoleIds != null && userRoleIds.size() > 0) {
            // OR joins the role condition to the user condition, so a match on either target type
            // qualifies.
            sql += (hasWhere ? "OR " : "WHERE ") + "(ftargettype = '1' AND ftargetid IN ";
            sql = appendInCondition(sql, userRoleIds.size()) + ") ";
            params.addAll(userRoleIds);
        }
        return DB.query(DBRoute.qing, sql, params.toArray(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> permLabelIds = new ArrayList<>(10);
                while (rs.next()) {
                    permLabelIds.add(rs.getString("fpermlabelid"));
                }
                return permLabelIds;
            }
        });
    }

    /**
     * Appends a parenthesised placeholder list. For example, appendInCondition("x IN", 3) returns
     * "x IN (?,?,?) ". A count of 0 gives " () ", so callers only call it with a positive count.
     */
    public static String appendInCondition(String sql, int paramCount) {
        StringBuilder sqlBuilder = new StringBuilder(sql);
        sqlBuilder.append(" (");
        for (int i = 0; i < paramCount; i++) {
            sqlBuilder.append('?');
            if (i < paramCount - 1) {
                sqlBuilder.append(',');
            }
        }
        sqlBuilder.append(") ");
        return sqlBuilder.toString();
    }

    /**
     * Multi-app variant of getPublishedAppQingMenu. The only difference is that each app condition
     * becomes an IN list over appIds, so the whole list is bound once per branch.
     */
    private static List<AppMenuInfo> getPublishedAppQingMenuByAppIds(ArrayList<String> appIds, String userId, Set<String> roleIds) {
        String sqlInQuestion = "null";
        // Builds the app placeholder list once and reuses it in every branch.
        String appIdParams = getListParamStrInSQL(appIds);
        if (roleIds != null && !roleIds.isEmpty()) {
            StringBuilder sqlInQuestionBuilder = new StringBuilder();
            sqlInQuestionBuilder.append("?");
            for (int i = 1; i < roleIds.size(); i++) {
                sqlInQuestionBuilder.append(",?");
            }
            sqlInQuestion = sqlInQuestionBuilder.toString();
        }
        String typeStr = "";
        boolean isInRole = isInRole(userId);
        // 当在预置角色中且没有预置组权限时，不能看到预置报告
        if (isInRole && !checkPresetManagePermission()) {
            typeStr = " AND p.FSOURCE != 'extreport'";
        } else if (!isInRole && checkPresetManagePermission()
        ) { //如果只有预置组可以来源是报告
            typeStr = " AND p.FSOURCE = 'extreport'";
        }
        String publishIdStr = "";
        List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, TYPE_APPMENU);
        boolean hasPublishIds = publishIds != null && publishIds.size() > 0;
        if (hasPublishIds) {
            publishIdStr = appendInCondition(" OR (perm.FTYPE='4' AND perm.fpublishid IN ", publishIds.size()) + ") ";
        }

        String sql = "SELECT DISTINCT FID, FNAME, FPUBLISHID, FSOURCE, FIMGURL, FSCHEMAID, FPATH " +
                "FROM ( " +
                "SELECT am.FID, p.FNAME, p.FSCHEMAID, P.FSOURCE, p.FPATH, am.FPUBLISHID, am.FIMGURL " +
                "FROM T_QING_PERMPUBLISH perm " +
                "INNER JOIN T_QING_PUBLISH p ON perm.FPUBLISHID=p.FID " +
                "LEFT JOIN T_QING_PUB_APP_MENU am ON am.FPUBLISHID=p.FID " +
                "WHERE p.FTYPE='0' AND ((perm.FVIEWERID=? AND perm.FTYPE='0') OR (perm.FVIEWERID IN (" + sqlInQuestion + ") AND perm.FTYPE='1')" + publishIdStr + ") AND am.FAPPID IN (" + appIdParams + ") " +
                "UNION " +
                "SELECT am.FID, p.FNAME, p.FSCHEMAID, P.FSOURCE, p.FPATH, am.FPUBLISHID, am.FIMGURL " +
                "FROM T_QING_PUBLISH p " +
                "left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID " +
                "WHERE p.FOWNERID=? AND am.FAPPID IN (" + appIdParams + ")";
        // Same preset condition and source filter as in the single-app query.
        if (isInRole || checkPresetManagePermission()) {
            sql += " UNION " +
                    "SELECT am.FID, p.FNAME, p.FSCHEMAID, P.FSOURCE, p.FPATH, am.FPUBLISHID, am.FIMGURL " +
                    "FROM T_QING_PUBLISH p " +
                    "left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID " +
                    "WHERE p.FOWNERID=? AND am.FAPPID IN (" + appIdParams + ")" + typeStr;
        }
        sql += " ) t " +
                "WHERE t.FID IS NOT NULL " +
                "ORDER BY t.FNAME ASC";
        ArrayList<Object> queryValue = new ArrayList<>();
        queryValue.add(userId);
        if (roleIds != null && !CollectionUtils.isEmpty(roleIds)) {
            queryValue.addAll(roleIds);
        }
        if (hasPublishIds) {
            queryValue.addAll(publishIds);
        }
        // The app ids are added once for each branch that uses the IN list: twice, or three times
        // when the preset branch is present.
        queryValue.addAll(appIds);
        queryValue.add(userId);
        queryValue.addAll(appIds);
        // This must use the same condition as the branch above, or the parameter count would drift
        // from the placeholders.
        if (isInRole || checkPresetManagePermission()) {
            queryValue.add(QING_PRESET_USER_ID);
            queryValue.addAll(appIds);
        }
        return DB.query(DBRoute.qing, sql, queryValue.toArray(), new ResultSetHandler<List<AppMenuInfo>>() {
            @Override
            public List<AppMenuInfo> handle(ResultSet rs) throws SQLException {
                List<AppMenuInfo> list = new ArrayList<AppMenuInfo>(10);
                int i = 0;
                while (rs.next()) {
                    AppMenuInfo appMenuInfo = new AppMenuInfo();
                    String fPath = rs.getString("FPATH");
                    JSONObject fPathObject = JSONObject.parseObject(fPath);
                    appMenuInfo.setAppId(fPathObject.getString("appNumber"));

                    if (StringUtils.isEmpty(fPathObject.getString("appMenuId"))) {
                        appMenuInfo.setParentId(fPathObject.getString("appId"));
                    } else if (StringUtils.isEmpty(fPathObject.getString("appMenuId2"))) {
                        appMenuInfo.setParentId(fPathObject.getString("appMenuId"));
                    } else {
                        appMenuInfo.setParentId(fPathObject.getString("appMenuId2"));
                    }

                    appMenuInfo.setId(rs.getString("FID"));
                    appMenuInfo.setSeq((short) i++);
                    appMenuInfo.setParamType("ListShowParameter");
                    appMenuInfo.setParams(null);
                    appMenuInfo.setOpenType("MainNewTabPage");
                    appMenuInfo.setPermission(null);
                    // 图标
                    appMenuInfo.setNaviVector(rs.getString("FIMGURL"));
                    appMenuInfo.setData("{\"naviVector\":\"" + rs.getString("FIMGURL") + "\",\"shortcutIcon\":\"" + "/icons/pc/entrance/zjy_ppgz_48_48.png\"}");

                    Map<String, String> name = new HashMap<>();
                    name.put("zh_CN", rs.getString("FNAME"));
                    appMenuInfo.setName(LocaleString.fromMap(name));
                    appMenuInfo.setDescription(LocaleString.fromMap(name));
                    appMenuInfo.setFormName(LocaleString.fromMap(name));
                    Map<String, String> params = new HashMap<>();
                    params.put("publishId", rs.getString("FPUBLISHID"));
                    params.put("caption", rs.getString("FNAME"));
                    params.put("schemaId", rs.getString("FSCHEMAID"));
                    params.put("userId", rs.getString("FID"));
                    appMenuInfo.setParams(JSONObject.toJSONString(params));
                    if ("extreport".equals(rs.getString("FSOURCE"))) {
                        appMenuInfo.setFormId(QING_REPORT_APP_MENU);
                        appMenuInfo.setEntityNumber(QING_REPORT_APP_MENU);
                        appMenuInfo.setShortcutIcon("/icons/pc/application/sjfwy_qbb_48_48.png");
                    } else {
                        appMenuInfo.setFormId(QING_ANALYSIS_APP_MENU);
                        appMenuInfo.setEntityNumber(QING_ANALYSIS_APP_MENU);
                        if ("kdfont kdfont-yibiaoban".equals(rs.getString("FIMGURL"))) {
                            appMenuInfo.setShortcutIcon("/icons/pc/application/qdy_qdyy_48_48.png");
                        } else {
                            appMenuInfo.setShortcutIcon("/icons/pc/application/qingfenxi_48_48.png");
                        }
                    }
                    list.add(appMenuInfo);
                }
                return list;
            }
        });

    }

    /**
     * Looks up the user's roles again through the permission service. A null role set counts as
     * not in the preset role.
     */
    private static boolean isInRole(String userID) {
        boolean isInRole = false;

        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(Long.valueOf(userID));
        if (roleIds != null) {
            isInRole = roleIds.contains(QING_PRESET_ROLE_ID);
        }
        return isInRole;
    }

    /**
     * Returns "null" for a null or empty collection, so IN (null) matches nothing and binds
     * nothing. Otherwise it returns one placeholder per element; two elements give "?,?".
     */
    private static String getListParamStrInSQL(Collection<String> paramList) {
        String sqlInParam = "null";
        if (paramList == null || paramList.isEmpty()) {
            return sqlInParam;
        }
        StringBuilder sqlInParamBuilder = new StringBuilder();
        sqlInParamBuilder.append("?");
        for (int i = 1; i < paramList.size(); i++) {
            sqlInParamBuilder.append(",?");
        }
        sqlInParam = sqlInParamBuilder.toString();
        return sqlInParam;
    }

    /**
     * Checks the current request user for the preset-group permission item on the app home form.
     * Any exception, such as a failed app lookup, is logged and treated as no permission. Each
     * call queries the permission service separately.
     */
    private static boolean checkPresetManagePermission() {
        boolean hasPermission = false;
        try {
            AppInfo app = AppMetadataCache.getAppInfo(APPID);
            RequestContext requestContext = RequestContext.get();
            String userId = Long.toString(requestContext.getCurrUserId());
            hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(userId), app.getId(), QING_RPT_PRESETMANAGE, MANAGE_PRESET_GROUP_PERMITEMID);
        } catch (Exception e) {
            logger.error("获取预置管理权限异常", e);
        }
        return hasPermission;
    }
}
