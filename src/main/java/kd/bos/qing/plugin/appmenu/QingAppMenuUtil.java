/*
 * Builds the JSON list of published menu entries that the current user may open inside a given
 * app. getAppQingMenu gathers the user's roles and runs one SQL query. That query unions entries
 * granted to the user, to the user's roles or through permission labels, and entries the user
 * owns. Holders of the preset role or of the preset-manage permission also get the preset user's
 * entries. Rows become PublishAppMenuBO objects. A per-user order map then hides entries marked
 * hideInDirectory and sorts the rest before serialisation.
 */
package kd.bos.qing.plugin.appmenu;

import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.MapUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.qing.plugin.util.StringUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;

public class QingAppMenuUtil {

    /**
     * Form opened for entries whose publish source is not extreport; QING_REPORT_APP_MENU_PAGE is
     * used for extreport sources.
     */
    public static final String QING_ANALYSIS_APP_MENU_PAGE = "qing_analysis_app_menu";

    public static final String QING_REPORT_APP_MENU_PAGE = "qing_rpt_app_menu";

    public static final String PUBLISH_SOURCE_QING_RPT = "extreport";

    /**
     * Users whose roles include this id get the preset user's entries added (see isInRole).
     */
    public static final String QING_PRESET_ROLE_ID = "0/IWII0D06HW";

    /**
     * Owner id whose published entries form the extra union branch for preset-role or
     * preset-manage users.
     */
    public static final String QING_PRESET_USER_ID = "100000";

    /**
     * 菜单项类型为 AppMenu数据
     */
    public static final int TYPE_APPMENU = 0;

    /**
     * APPID, QING_RPT_PRESETMANAGE and MANAGE_PRESET_GROUP_PERMITEMID are the app, entity and
     * permission item passed to the preset-manage permission check.
     */
    private static String APPID = "qing_rpt";

    private static final String QING_RPT_PRESETMANAGE = "qing_rpt_apphome";

    private static final String MANAGE_PRESET_GROUP_PERMITEMID = "37=775XZ9K5N";


    private static final Log logger = LogFactory.getLog(QingAppMenuUtil.class);

    /**
     * Works on the current request's user. It returns null when any step throws, because the
     * exception is only logged.
     */
    public static String getAppQingMenu(String appId){
        RequestContext requestContext = RequestContext.get();
        String userId = Long.toString(requestContext.getCurrUserId());

        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
        String jsonResult = null;
        try {
            List<PublishAppMenuBO> result = getAppQingMenu(appId, userId, userRoleIds);
            Map<String, Map<String, Object>> orderMap = PublishedAppMenuUtil.loadWorkbenchPublishedAppMenuOrder(userId);
            // Filtering and sorting run only when there are entries and the user has a stored
            // order map; otherwise entries keep the query's name order.
            if (!CollectionUtils.isEmpty(result) && MapUtils.isNotEmpty(orderMap)) {
                filterResult(result, orderMap);
                orderResult(result, orderMap);
            }
            jsonResult = JSONUtils.toString(result);
        }catch (Exception e){
            logger.error("getAPPQingMenu error.", e);
        }
        return jsonResult;
    }

    /**
     * Sorts in place by each entry's publishId, delegating each comparison to
     * PublishedAppMenuUtil.sortPublishId with the same order map.
     */
    private static void orderResult(List<PublishAppMenuBO> result, final Map<String, Map<String, Object>> orderMap) {
        result.sort(new Comparator<QingAppMenuUtil.PublishAppMenuBO>() {
            @Override
            public int compare(PublishAppMenuBO publishAppMenuBO1, PublishAppMenuBO publishAppMenuBO2) {
                String publishId1 = getPublishId(publishAppMenuBO1);
                String publishId2 = getPublishId(publishAppMenuBO2);
                return PublishedAppMenuUtil.sortPublishId(publishId1, publishId2, orderMap);
            }
        });
    }

    /**
     * Removes every entry whose order item has hideInDirectory parsing as true; entries with no
     * order item stay. Removal goes through the iterator, so the list can change during the loop.
     */
    private static void filterResult(List<PublishAppMenuBO> result, Map<String, Map<String, Object>> orderMap) {
        Iterator<PublishAppMenuBO> iterator = result.iterator();
        while (iterator.hasNext()) {
            PublishAppMenuBO appMenuInfo = iterator.next();
            Map<String, Object> publishOrderItem = orderMap.get(getPublishId(appMenuInfo));
            if (publishOrderItem != null
                    && Boolean.parseBoolean(publishOrderItem.get("hideInDirectory").toString())) {
                iterator.remove();
            }
        }
    }

    /**
     * Reads publishId from the entry's form params. It yields "" for a null entry or empty params,
     * and the text "null" when the params lack the key.
     */
    private static String getPublishId(PublishAppMenuBO publishAppMenuBO) {
        String publishId = "";
        if (publishAppMenuBO!= null &&
                MapUtils.isNotEmpty(publishAppMenuBO.getFormParams())) {
            try {
                publishId = String.valueOf(publishAppMenuBO.getFormParams().get("publishId"));
            } catch (Exception e) {
                LogUtil.error("orderResult decodeFromString error,", e);
            }
        }
        return publishId;
    }

    /**
     * roleIds may be null or empty. In that case the role IN list becomes the literal null and no
     * role values are bound.
     */
    private static List<PublishAppMenuBO> getAppQingMenu(final String appId, String userId, Set<String> roleIds) {

        String sqlInQuestion = "null";
        if (roleIds != null && !roleIds.isEmpty()) {
            StringBuilder sqlInQuestionBuilder = new StringBuilder();
            sqlInQuestionBuilder.append("?");
            // Adds one placeholder per role: three roles give "?" and then ",?" twice, "?,?,?".
            for (int i = 1; i < roleIds.size(); i++) {
                sqlInQuestionBuilder.append(",?");
            }
            sqlInQuestion = sqlInQuestionBuilder.toString();
        }
        String typeStr="";
        // Applies only to the preset-user branch. Holders of the preset-manage permission see only
        // its extreport entries. Others, who reach that branch through the preset role, see
        // everything except extreport.
        if(!checkPresetManagePermission()){
            typeStr=" AND p.FSOURCE != 'extreport'";
        }else if (checkPresetManagePermission()){
            typeStr=" AND p.FSOURCE = 'extreport'";
        }

        String publishIdStr = "";
        // Label-granted publish ids of app-menu type add an OR branch for permission rows of type
        // 4 whose publish id is in that list.
        List<String> publishIds = loadPublishIdFromPermLabel(userId, roleIds, TYPE_APPMENU);
        boolean hasPublishIds = publishIds != null && publishIds.size() > 0;
        if (hasPublishIds) {
            // Two ids, for example, produce " OR (perm.FTYPE='4' AND perm.fpublishid IN  (?,?) )
            // ".
            publishIdStr = appendInCondition(" OR (perm.FTYPE='4' AND perm.fpublishid IN ", publishIds.size()) + ") ";
        }

        String sql = "SELECT DISTINCT FID, FAPPID, FAPPMENUID, FAPPMENUID2, FNAME, FPUBLISHID, FCREATORID, FSOURCE, FIMGURL, FSCHEMAID FROM ("
                + " SELECT am.FID, am.FAPPID, am.FAPPMENUID, am.FAPPMENUID2, p.FNAME, p.FSCHEMAID, p.FCREATORID, P.FSOURCE, am.FPUBLISHID, am.FIMGURL FROM T_QING_PERMPUBLISH perm"
                + " INNER JOIN T_QING_PUBLISH p ON perm.FPUBLISHID=p.FID"
                + " LEFT JOIN T_QING_PUB_APP_MENU am ON am.FPUBLISHID=p.FID"
                + " WHERE p.FTYPE='0' AND ((perm.FVIEWERID=? AND perm.FTYPE='0') OR (perm.FVIEWERID IN ("
                + sqlInQuestion + ") AND perm.FTYPE='1')" + publishIdStr + ") AND am.FAPPID=?"
                + " UNION"// 可能会有重复项,需要去掉
                + " SELECT am.FID, am.FAPPID, am.FAPPMENUID, am.FAPPMENUID2, p.FNAME, p.FSCHEMAID, p.FCREATORID, P.FSOURCE, am.FPUBLISHID, am.FIMGURL FROM T_QING_PUBLISH p left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID"
                + "	WHERE p.FOWNERID=? AND am.FAPPID=?";
        // 管理员或有预置管理权限时，追加预置用户发布的菜单
        if (isInRole(userId) || checkPresetManagePermission()) {
            sql += " UNION"
                    + " SELECT am.FID, am.FAPPID, am.FAPPMENUID, am.FAPPMENUID2, p.FNAME, p.FSCHEMAID, p.FMODIFIERID, P.FSOURCE, am.FPUBLISHID, am.FIMGURL FROM T_QING_PUBLISH p left join T_QING_PUB_APP_MENU am on am.FPUBLISHID = p.FID"
                    + "	WHERE p.FOWNERID=? AND am.FAPPID=?" + typeStr;
        }
        // Rows where the app menu left join found nothing have a null FID and are dropped. UNION
        // plus DISTINCT removes repeats of an entry granted several ways, and the result is sorted
        // by name.
        sql += " ) t WHERE t.FID IS NOT NULL ORDER BY t.FNAME ASC";

        // Values are added in this order: user id, each role id, each label-granted publish id,
        // app id, then user id and app id for the owner branch, then the preset user id and app id
        // when that branch was appended.
        ArrayList<Object> queryValue = new ArrayList<>();

        queryValue.add(userId);
        if (roleIds != null && !CollectionUtils.isEmpty(roleIds)) {
            queryValue.addAll(roleIds);
        }
        if (hasPublishIds) {
            queryValue.addAll(publishIds);
        }
        queryValue.add(appId);

        queryValue.add(userId);
        queryValue.add(appId);
        // Re-evaluates the condition used when appending the preset-user SQL branch, so that
        // branch's two values go with it.
        if (isInRole(userId) || checkPresetManagePermission()) {
            queryValue.add(QING_PRESET_USER_ID);
            queryValue.add(appId);
        }

        return DB.query(DBRoute.qing, sql, queryValue.toArray(), new ResultSetHandler<List<PublishAppMenuBO>>(){
            @Override
            public List<PublishAppMenuBO> handle(ResultSet rs) throws SQLException {
                // Builds one entry per row, in the query's name order.
                List<PublishAppMenuBO> list = new ArrayList<PublishAppMenuBO>(10);
                while (rs.next()) {
                    PublishAppMenuBO publishAppMenu = new PublishAppMenuBO();
                    publishAppMenu.setAppId(rs.getString("FAPPID"));
                    String appMenuId = rs.getString("FAPPMENUID");
                    publishAppMenu.setAppMenuId(appMenuId);
                    //如果子菜单ID不为空，当作真实的菜单id用，并且把父菜单ID设置到赋值上去。
                    String appMenuId2 = rs.getString("FAPPMENUID2");
                    // When a sub-menu id exists, it becomes the entry's menu id and FAPPMENUID is
                    // kept as the parent. A row with FAPPMENUID A and FAPPMENUID2 B gives
                    // appMenuId B and parentId A.
                    if (StringUtils.isNotEmpty(appMenuId2)) {
                        publishAppMenu.setAppMenuId(appMenuId2);
                        //获取父菜单的id
                        publishAppMenu.setParentId(appMenuId);
                    }
                    publishAppMenu.setQingMenuId(rs.getString("FID"));
                    publishAppMenu.setQingMenuName(rs.getString("FNAME"));
                    publishAppMenu.setImgUrl(rs.getString("FIMGURL"));
                    String publishSource = rs.getString("FSOURCE");
                    // extreport sources open the report menu form; any other source, or null,
                    // opens the analysis form.
                    publishAppMenu.setFormNumber(getAppMenuPageNumber(publishSource));
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("publishId", rs.getString("FPUBLISHID"));
                    params.put("caption", rs.getString("FNAME"));
                    params.put("schemaId", rs.getString("FSCHEMAID"));
                    // In the preset-user branch this column carries p.FMODIFIERID, because union
                    // columns take the names from the first select.
                    params.put("userId", rs.getString("FCREATORID"));
                    publishAppMenu.setFormParams(params);
                    list.add(publishAppMenu);
                }
                return list;
            }
        });
    }

    private static String getAppMenuPageNumber(String publishSource) {
        if (publishSource != null && PUBLISH_SOURCE_QING_RPT.equals(publishSource)) {
            return QING_REPORT_APP_MENU_PAGE;
        }
        return QING_ANALYSIS_APP_MENU_PAGE;
    }

    /**
     * 用户是否是管理员
     */
    private static boolean isInRole(String userID) {
        boolean isInRole = false;
        // True only when the user's roles include QING_PRESET_ROLE_ID; a null role set gives
        // false.
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(Long.valueOf(userID));// 获取该用户的所有角色id
        if (roleIds != null) {
            isInRole = roleIds.contains(QING_PRESET_ROLE_ID);
        }
        return isInRole;
    }

    /**
     * 是否有预置管理菜单权限
     */
    private static boolean checkPresetManagePermission() {
        boolean hasPermission = false;
        // Checks the current request's user rather than a passed-in id. Any exception, such as a
        // failed app lookup, is logged and read as no permission.
        try {
            AppInfo app = AppMetadataCache.getAppInfo(APPID);
            RequestContext requestContext = RequestContext.get();
            String userId = Long.toString(requestContext.getCurrUserId());
            hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(userId), app.getId(),
                    QING_RPT_PRESETMANAGE, MANAGE_PRESET_GROUP_PERMITEMID);
        } catch (Exception e) {
            logger.error("获取预置管理权限异常", e);
        }

        return hasPermission;
    }

    /**
     * 计划在应用中心的展示类
     */
    public static class PublishAppMenuBO{
        /**
         * 菜单项的主键ID
         */
        private String qingMenuId;
        /**
         * 应用ID
         */
        private String appId;
        /**
         * 应用菜单在ERP中的id
         */
        private String appMenuId;
        /**
         * 应用菜单的父id
         */
        private String parentId;
        /**
         * 菜单项的名称
         */
        private String qingMenuName;
        /**
         * 图片的URL，可空
         */
        private String imgUrl;
        /**
         * Form opened for the entry, chosen from the publish source.
         */
        private String formNumber;
        /**
         * Holds publishId, caption, schemaId and userId for the opened form; publishId also keys
         * the filtering and sorting.
         */
        private Map<String, String> formParams;
        public String getQingMenuId() {
            return qingMenuId;
        }
        public void setQingMenuId(String qingMenuId) {
            this.qingMenuId = qingMenuId;
        }
        public String getAppId() {
            return appId;
        }
        public void setAppId(String appId) {
            this.appId = appId;
        }
        public String getAppMenuId() {
            return appMenuId;
        }
        public void setAppMenuId(String appMenuId) {
            this.appMenuId = appMenuId;
        }
        public String getQingMenuName() {
            return qingMenuName;
        }
        public void setQingMenuName(String qingMenuName) {
            this.qingMenuName = qingMenuName;
        }
        public String getImgUrl() {
            return imgUrl;
        }
        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }
        public String getFormNumber() {
            return formNumber;
        }
        public void setFormNumber(String formNumber) {
            this.formNumber = formNumber;
        }
        public Map<String, String> getFormParams() {
            return formParams;
        }
        public void setFormParams(Map<String, String> formParams) {
            this.formParams = formParams;
        }
        public String getParentId() {
            return parentId;
        }
        public void setParentId(String parentId) {
            this.parentId = parentId;
        }
    }

    /**
     * 根据用户ID或者角色ID从权限标签中加载可访问的计划ID
     */
    public static List<String> loadPublishIdFromPermLabel(String userId, Set<String> userRoleIds, Integer publishToType) {
        // With no accessible label the query is skipped and an empty list is returned.
        List<String> permLabelIds = loadAvailablePermLabelId(userId, userRoleIds);
        if (CollectionUtils.isEmpty(permLabelIds)) {
            return Collections.emptyList();
        }
        // Derives a scene type per publish. It is Dashboard or Report from the publish source,
        // otherwise Square or Longer from schema source '1' or '0', otherwise empty.
        String sql = "SELECT DISTINCT t1.fid, " +
                "CASE WHEN t1.fsource = 'dashboard' THEN 'Dashboard' " +
                "WHEN t1.fsource = 'extreport' THEN 'Report' " +
                "WHEN t2.fsource = '1' THEN 'Square'" +
                "WHEN t2.fsource = '0' THEN 'Longer' ELSE '' " +
                "END AS fscenetype " +
                "FROM t_qing_publish t1 " +
                "LEFT JOIN t_qing_saschema t2 ON t1.fschemaid = t2.fid ";
        List<String> params = new ArrayList<String>(10);

        boolean hasWhere = false;
        // A null type adds no type filter. hasWhere starts false, so the first condition always
        // opens with WHERE.
        if (publishToType != null) {
            sql += (hasWhere ? "AND " : "WHERE ") + "t1.ftype = ? ";
            params.add(publishToType.toString());
            hasWhere = true;
        }
        // Keeps a publish only if a type-4 permission row links it to one of the accessible
        // labels, comparing that label's scene type with the same derived scene type.
        sql += (hasWhere ? "AND " : "WHERE ") + "EXISTS (SELECT 1 FROM t_qing_permpublish t3 " +
                "LEFT JOIN t_qing_publish_perm_operate t4 ON t3.fviewerid = t4.fpermlabelid " +
                "WHERE t3.ftype = '4' AND t3.fpublishid = t1.fid " +
                "AND t4.fscenetype = CASE WHEN t1.fsource = 'dashboard' THEN 'Dashboard' WHEN t1.fsource = 'extreport' THEN 'Report' " +
                "WHEN t2.fsource = '1' THEN 'Square' WHEN t2.fsource = '0' THEN 'Longer' ELSE '' END AND t4.fpermlabelid IN ";
        sql = appendInCondition(sql, permLabelIds.size()) + ") ";
        params.addAll(permLabelIds);

        // Collects the fid of every returned row.
        return DB.query(DBRoute.qing, sql, params.toArray(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> publishIds = new ArrayList<String>(10);
                while (rs.next()) {
                    publishIds.add(rs.getString("fid"));
                }
                return publishIds;
            }
        });
    }

    /**
     * 根据用户ID或者角色ID获取该用户可访问的所有权限标签ID
     */
    public static List<String> loadAvailablePermLabelId(String userId, Set<String> userRoleIds) {
        // DISTINCT makes a label reached through both the user and a role appear once.
        String sql = "SELECT DISTINCT fpermlabelid FROM t_qing_publish_perm_target ";
        List<String> params = new ArrayList<String>(10);

        boolean hasWhere = false;
        // The user match and the role match are joined by OR. With neither supplied, no WHERE is
        // added and every label id in the table is returned.
        if (StringUtils.isNotEmpty(userId)) {
            sql += "WHERE (ftargettype = '0' AND ftargetid = ?) ";
            params.add(userId);
            hasWhere = true;
        }
        if (userRoleIds != null && userRoleIds.size() > 0) {
            sql += (hasWhere ? "OR " : "WHERE ") + "(ftargettype = '1' AND ftargetid IN ";
            sql = appendInCondition(sql, userRoleIds.size()) + ") ";
            params.addAll(userRoleIds);
        }

        return DB.query(DBRoute.qing, sql, params.toArray(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> permLabelIds = new ArrayList<String>(10);
                while (rs.next()) {
                    permLabelIds.add(rs.getString("fpermlabelid"));
                }
                return permLabelIds;
            }
        });
    }

    /**
     * 拼接IN查询条件的占位符
     */
    public static String appendInCondition(String sql, int paramCount) {
        // Appends " (" plus the placeholders plus ") " to sql: ("IN", 3) gives "IN (?,?,?) ". A
        // count of zero gives empty parentheses, so the callers here invoke it only with a
        // non-empty list.
        StringBuilder sqlBuilder = new StringBuilder(sql);
        sqlBuilder.append(" (");
        for(int i = 0; i < paramCount; i++) {
            sqlBuilder.append('?');
            if(i < paramCount - 1) {
                sqlBuilder.append(',');
            }
        }
        sqlBuilder.append(") ");
        return sqlBuilder.toString();
    }
}
