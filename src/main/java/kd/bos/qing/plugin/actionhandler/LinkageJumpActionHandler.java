/*
 * Turns a linkageJump event from a Qing analysis into navigation to business forms. doJumpAction
 * checks the event JSON in a fixed order: first a custom target class, then report bill info, then
 * a bizUiId carrying CtrKey, and otherwise the general path; only one of these runs. Key values
 * travel either inline or through the shared distributed cache, and cache entries are removed once
 * read, so each cached id serves a single jump. The bill and general paths open list or edit tabs
 * through QingUtil. The control path fires the analysis control's linkage either locally or
 * through a remote form service call.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.qing.plugin.QingUtil;
import kd.bos.qing.plugin.i18n.Messages;
import kd.bos.qing.plugin.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class LinkageJumpActionHandler implements IQingActionHandler
{
    /**
     * Entries here are keyed either by getGlobalCacheKey or by the request's global session id
     * plus a member key.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                                                                        .getDistributeSessionlessCache("qing");

    private static final Log logger = LogFactory.getLog(LinkageJumpActionHandler.class);

    private static final String MEMBER = "members";

    private static final String IS_STORED_MEMBER = "isStoredMember";

    private static final String PAGE_ID = "pageId";

    private static final String APP_ID = "appId";

    private static final String KEY_CUSTOM_CLASS = "customTargetClass";

    private static final String KEY_CACHEID = "cacheId";

    private static final String KEY_BIZUIID = "bizUiId";

    private static final String KEY_FOREIGN_CACHEDID = "foreignKeyMembersCachedId";

    private static final String KEY_SYSTEM = "System";

    private static final String KEY_CTRKEY = "CtrKey";

    private static final String KEY_FORMID = "FormId";

    private static final String KEY_APPID = "AppId";

    private static final String KEY_BEDITUI = "bEditUi";

    private static final String PK_DATA_TYPE = "pkDataType";

    private static final String KEY_BILLINFO = "rptBillInfo";

    private static final Gson gson = new Gson();

    private static final String KEY_UI_DETAIL = "UI_DETAIL";
    private static final String KEY_UI_APPID = "UI_APPID";
    private static final String KEY_UI_FID = "UI_FID";
    private static final String KEY_UI_ID = "UI_ID";
    private static final String KEY_UI_READ_ONLY = "UI_READ_ONLY";

    @Override
    public String getActionName()
    {
        return "linkageJump";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view)
    {
        doJumpAction(e.getEventArgs(), view, false);
    }

    public void doJumpAction(String eventArgs, IFormView view, boolean fromEmbeddedDesigner)
    {

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // 自定义联查
        String customTargetClass = jsonObject.getString(KEY_CUSTOM_CLASS);
        // A custom target class wins over every other link kind, even when bill info or bizUiId
        // are also present.
        if (StringUtils.isNotEmpty(customTargetClass)) {
            String cacheId = jsonObject.getString(KEY_CACHEID);
            customLink(view, customTargetClass, cacheId);
            return;
        }
        // 联查单据
        String billInfoStr = jsonObject.getString(KEY_BILLINFO);
        if(StringUtils.isNotEmpty(billInfoStr)){
            String cacheId = jsonObject.getString(KEY_CACHEID);
            rptBillLink(view, billInfoStr, cacheId);
            return;
        }

        String bizUiId = jsonObject.getString(KEY_BIZUIID);
        String foreignKeyMembersCachedId = jsonObject.getString(KEY_FOREIGN_CACHEDID);

        // Despite its name, this value is a JSON object rather than a cache id: its members entry
        // holds the key values, or, when isStoredMember is true, a cache key for them.
        @SuppressWarnings("unchecked")
        Map<String, String> linkageDataMap = JSON.parseObject(foreignKeyMembersCachedId, HashMap.class);

        String system = null;
        String ctrKey = null;
        String formId = null;
        String appId = null;
        // bizUiId is a JSON object; without it all four values stay null, and generalLink then
        // does nothing because system is not IERP.
        if (bizUiId != null)
        {
            JSONObject bizUiIdJson = JSON.parseObject(bizUiId);
            system = bizUiIdJson.getString(KEY_SYSTEM);
            ctrKey = bizUiIdJson.getString(KEY_CTRKEY);
            formId = bizUiIdJson.getString(KEY_FORMID);
            appId = bizUiIdJson.getString(KEY_APPID);
        }
        // A control key means the linkage targets a form control, so it takes precedence over the
        // general bill link.
        if (StringUtils.isNotEmpty(ctrKey))
        {
            dynamicBillLink(view, jsonObject, linkageDataMap, ctrKey, formId, appId, fromEmbeddedDesigner);
            return;
        }

        // pkDataType "String" keeps keys as text; any other value, null included, makes
        // generalLink convert them to longs.
        String pkDataType = jsonObject.getString(PK_DATA_TYPE);
        Boolean bEditUi = jsonObject.getBoolean(KEY_BEDITUI);
        generalLink(view, bEditUi, linkageDataMap, system, formId, appId, pkDataType);
    }

    /**
     * Loads the named class, checks that it implements CustomHyperLinkAccessor, builds it through
     * its no-argument constructor, and calls jump with the cached parameters and a context holding
     * only the view. Any failure is shown to the user and logged.
     */
    private static void customLink(IFormView view, String customTargetClass, String cacheId) {
        try {
            String[] classNames = customTargetClass.split("\\.");
            // The simple class name must start with QingRpt: com.x.QingRptSales passes, while
            // com.x.MyQingRpt has the prefix at index 2 and is rejected.
            if (classNames[classNames.length - 1].indexOf("QingRpt") != 0) {
                String message = Messages.getMLS("linkClassError", "自定义联查目标类须以“QingRpt”开头", Messages.ProjectName.BOS_QING_PLUGIN_SHARED);
                throw new IllegalArgumentException(message);
            }
            // Passing false loads the class without running its static initialisers; they run when
            // newInstance creates it, after the type check.
            Class<?> target = Class.forName(customTargetClass, false, LinkageJumpActionHandler.class.getClassLoader());
            if (!CustomHyperLinkAccessor.class.isAssignableFrom(target)) {
                throw new IllegalArgumentException(customTargetClass + " is not a " + CustomHyperLinkAccessor.class.getName());
            }
            CustomHyperLinkAccessor accessor = target.asSubclass(CustomHyperLinkAccessor.class).newInstance();
            Map<String, Object> context = new HashMap<>(1);
            context.put("view", view);
            Map<String, CustomHyperParam> params = new HashMap<>(4);
            // The cached value is a JSON object mapping parameter names to objects that convert to
            // CustomHyperParam; a missing entry leaves params empty, and jump still runs.
            String sMap = (String) cache.get(getGlobalCacheKey(cacheId));
            if (sMap != null) {
                Map<String, JSONObject> temps = (Map<String, JSONObject>) JSON.parseObject(sMap, Map.class);
                if (!temps.isEmpty()) {
                    for (Map.Entry<String, JSONObject> entry : temps.entrySet()) {
                        JSONObject customJsonObj = temps.get(entry.getKey());
                        params.put(entry.getKey(), customJsonObj.toJavaObject(CustomHyperParam.class));
                    }
                }
            }
            accessor.jump(params, context);
        } catch (Exception exception) {
            view.showErrMessage(Messages.getMLS("billLinkageError", "单据联查出错", Messages.ProjectName.BOS_QING_PLUGIN_SHARED), exception.getMessage());
            logger.error("customHyper execute error, customTargetClass:" + customTargetClass, exception);
        } finally {
            // The entry is removed whether or not the jump succeeded, so a cacheId can serve only
            // one jump.
            cache.remove(getGlobalCacheKey(cacheId));
        }

    }

    /**
     * Reads the bill ids cached under cacheId and opens either a single bill in view or edit mode,
     * when UI_DETAIL is true, or a list filtered to all ids. An empty or missing cache entry ends
     * the call silently, though the finally block still removes the key.
     */
    private void rptBillLink(IFormView view, String billInfo, String cacheId){
        try {
            HashMap<String, String> billInfoMap = JSON.parseObject(billInfo, HashMap.class);
            String appId = billInfoMap.get(KEY_UI_APPID);
            String formId = billInfoMap.get(KEY_UI_ID);
            String cachedJson = (String) cache.get(getGlobalCacheKey(cacheId));
            if(StringUtils.isEmpty(cachedJson)){
                return;
            }
            List<?> idList;
            // The first element decides the id type for the whole list: "[12, 34]" gives first
            // item "12", so the array is read from the cache again and parsed as longs [12, 34].
            boolean isNum = isNum(getFirstItem(cachedJson));
            if(isNum){
                JSONArray cachedArray = JSONArray.parseArray((String) cache.get(getGlobalCacheKey(cacheId)));
                idList = cachedArray.toJavaList(Long.class);
            }else{
                // Non-numeric ids are split as plain text after dropping brackets and spaces:
                // "[a1, b2]" becomes [a1, b2].
                cachedJson = cachedJson.replace("[","").replace("]","").replace(" ","");
                idList = new ArrayList<>(Arrays.asList(cachedJson.split(",")));
            }

            Map<String, Object> parameter = new HashMap<>(3);
            // 处理明细表跳转的情况
            if(Boolean.parseBoolean(billInfoMap.get(KEY_UI_DETAIL))){
                parameter.put("formId", formId);
                // Only the first id is opened in the detail case; UI_READ_ONLY true selects VIEW,
                // otherwise EDIT.
                parameter.put("pkId", String.valueOf(idList.get(0)));
                boolean readOnly = Boolean.parseBoolean(billInfoMap.get(KEY_UI_READ_ONLY));
                parameter.put("Status", readOnly ? OperationStatus.VIEW : OperationStatus.EDIT);
                QingUtil.openLinkageEditTab(appId, String.valueOf(idList.get(0)), formId, "FormShowParameter", parameter, view);
            } else {
                String markID = UUID.randomUUID().toString();
                parameter.put("linkQueryPkIds", idList);
                QingUtil.openLinkageListTab(appId, markID, formId, "ListShowParameter", parameter, view);
            }
        } catch (Exception e){
            logger.error("bill linkage error:" + e.getMessage(), e);
            view.showErrMessage(Messages.getMLS("billLinkageError", "单据联查出错", Messages.ProjectName.BOS_QING_PLUGIN_SHARED), e.getMessage());
        } finally {
            cache.remove(getGlobalCacheKey(cacheId));
        }
    }
    /**
     * Prefixes the key with the clusterName system property, so entries are scoped per cluster:
     * clusterName c1 and key k give c1.k; with no property set, the key is used as is.
     */
    private static String getGlobalCacheKey(String key) {
        String clusterName = SystemPropertyUtil.getString("clusterName");
        if(clusterName==null){
            return key;
        }
        return clusterName + "." + key;
    }
    /**
     * Returns the text of the first array element without parsing JSON: "[12,34]" gives "12", the
     * text between the opening bracket and the first comma, and "[12]" gives "12" after stripping
     * brackets. The string is expected to start with a bracket.
     */
    private String getFirstItem(String json){
        int i = json.indexOf(",");
        if(i<0){
            return json.replace("[","").replace("]","");
        }
        return json.substring(1, i);
    }

    /**
     * matches() requires the whole string to be an optional minus sign followed by digits: "-12"
     * passes, while "12.5" and "12 " fail.
     */
    private boolean isNum(String val){
        Pattern pattern = Pattern.compile("^-?[0-9]+");
        return pattern.matcher(val).matches();
    }

    /**
     * Only the IERP system is handled; for any other system the call does nothing. The edit tab
     * opens a single key, while the list tab receives all keys.
     */
    private void generalLink(IFormView view, Boolean bEditUi, Map<String, String> linkageDataMap, String system,
        String formId, String appId, String pkDataType)
    {
        if ("IERP".equals(system))
        {
            appId = validateAppId(appId);
            Map<String, Object> parameter = new HashMap<>();
            JSONArray keyMembers = getKeyMembers(linkageDataMap);
            List<?> linkQueryPkIds;
            if ("String".equals(pkDataType))
            {
                linkQueryPkIds = toStringPkIds(keyMembers);
            }
            else
            {
                linkQueryPkIds = toLongPkIds(keyMembers);
            }

            // Requires at least one key; the edit branch opens this first one.
            String linkagePkId = String.valueOf(linkQueryPkIds.get(0));

            if (bEditUi != null && bEditUi)
            {
                String parameterType = "FormShowParameter";
                parameter.put("formId", formId);
                parameter.put("pkId", linkagePkId);
                parameter.put("Status", OperationStatus.EDIT);
                QingUtil.openLinkageEditTab(appId, linkagePkId, formId, parameterType, parameter, view);
            }
            else
            {
                // A fresh random mark id is created for each list tab opened.
                String markID = UUID.randomUUID().toString();
                String parameterType = "ListShowParameter";
                parameter.put("linkQueryPkIds", linkQueryPkIds);
                QingUtil.openLinkageListTab(appId, markID, formId, parameterType, parameter, view);
            }
        }
    }

    /**
     * Fires linkage on the analysis control ctrKey. When this view holds that control as an
     * IQingAnalysis, it is fired directly. Otherwise, the control's fireLinkageInfo is invoked on
     * page pageId in app appId through the BOS dispatch service, and the forms its result asks for
     * are shown.
     */
    private void dynamicBillLink(IFormView view, JSONObject jsonObject, Map<String, String> linkageDataMap,
        String ctrKey, String formId, String appId, boolean fromEmbeddedDesigner)
    {
        String pageId = jsonObject.getString(PAGE_ID);
        String mserviceAppId = jsonObject.getString(APP_ID);
        // Stored members are removed from the cache when read, so they are read once for both calls.
        JSONArray keyMembers = null;
        try
        {
            Control control = view.getControl(ctrKey);
            if (control instanceof IQingAnalysis)
            {
                keyMembers = getKeyMembers(linkageDataMap);
                List<String> linkQueryPkIds = toStringPkIds(keyMembers);
                // Marks in this view's page cache that linkage is fired by a method call, before
                // the control is invoked.
                view.getPageCache().put("fireQingLinkageByMethodInvoke", Boolean.TRUE.toString());
                ((IQingAnalysis)control).fireLinkageInfo(linkQueryPkIds, view.getPageId(), formId, appId);
                return;
            }
        }
        catch (Exception e)
        {
            // do nothing...
        }

        // control为空，走远程调用
        try
        {
            // Reached when the control is absent, is not an IQingAnalysis, or the local call
            // threw.
            if (keyMembers == null)
            {
                keyMembers = getKeyMembers(linkageDataMap);
            }
            List<String> linkQueryPkIds = toStringPkIds(keyMembers);
            Object[] paramList = {linkQueryPkIds, view.getPageId(), formId, appId};
            // invokeAction takes the page id, control key, method name and the method's arguments;
            // its result is read as a JSON string of client actions.
            Object actionResult = DispatchServiceHelper.invokeBOSService(mserviceAppId, "FormService", "invokeAction",
                new Object[] {pageId, ctrKey, "fireLinkageInfo", paramList, null});
            showFormByActionResult((String)actionResult, view);
        }
        catch (Exception exception)
        {
            logger.error("Fire qing linkage error, appId:" + mserviceAppId + ", pageId:" + pageId, exception);
            view.showErrMessage(Messages.getMLS("billLinkageError", "单据联查出错", Messages.ProjectName.BOS_QING_PLUGIN_SHARED), exception.getMessage());
        }
    }

    /**
     * A master id from the app metadata replaces appId. A value longer than 10 characters, or with
     * no lowercase letter, is then swapped for the app number when one is found. Example: "bos"
     * stays unless its metadata has a master id, while "1ABC" is looked up.
     */
    private String validateAppId(String appId)
    {
        if (StringUtils.isNotEmpty(appId))
        {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            if (appMetadata != null && StringUtils.isNotEmpty(appMetadata.getMasterId()))
            {
                appId = appMetadata.getMasterId();
            }
            if (StringUtils.isNotEmpty(appId))
            {
                Pattern pattern = Pattern.compile("[a-z]");
                Matcher matcher = pattern.matcher(appId);
                if (appId.length() > 10 || !matcher.find())
                {
                    String number = AppMetadataCache.getAppNumberById(appId);
                    if (StringUtils.isNotEmpty(number))
                    {
                        appId = number;
                    }
                }
            }

        }

        return appId;
    }

    /**
     * The members entry is either the JSON array itself or, with isStoredMember true, a key under
     * the request's global session id in the shared cache. That entry is removed after one read,
     * so a second read finds no entry.
     */
    private JSONArray getKeyMembers(Map<String, String> linkageDataMap)
    {
        boolean isStored = Boolean.parseBoolean(linkageDataMap.get(IS_STORED_MEMBER));
        String foreignKeyData = linkageDataMap.get(MEMBER);
        JSONArray keyMembers = new JSONArray();
        if (isStored)
        {
            RequestContext requestContext = RequestContext.get();
            keyMembers =
                JSONArray.parseArray((String)cache.get(requestContext.getGlobalSessionId(), foreignKeyData));
            cache.remove(requestContext.getGlobalSessionId(), foreignKeyData);

        }
        else
        {
            keyMembers = JSONArray.parseArray(foreignKeyData);
        }
        return keyMembers;
    }

    private List<Long> toLongPkIds(JSONArray keyMembers)
    {
        List<Long> linkQueryPkIds = new ArrayList<>(10);

        // The first element's type decides the conversion for every element: with ["12", "x",
        // "34"] each is parsed as text, and x is logged and skipped, giving [12, 34]. Numeric
        // arrays widen Integer values and cast the rest to Long.
        Object member = keyMembers.get(0);
        boolean isStringMember = (member instanceof String);

        for (int index = 0; index < keyMembers.size(); index++)
        {
            member = keyMembers.get(index);
            if (isStringMember)
            {
                try
                {
                    Long foreignKeyMemberLong = Long.valueOf((String)member);
                    linkQueryPkIds.add(foreignKeyMemberLong);
                }
                catch (NumberFormatException exception)
                {
                    logger.error("foreignKeyMember:" + member, exception);
                }
            }
            else if (member instanceof Integer)
            {
                linkQueryPkIds.add(Long.valueOf((Integer)member));
            }
            else
            {
                linkQueryPkIds.add((Long)member);
            }
        }
        return linkQueryPkIds;
    }

    /**
     * Converts each element with String.valueOf; a null array gives an empty list.
     */
    private static List<String> toStringPkIds(JSONArray keyMembers)
    {
        List<String> linkQueryPkIds = new ArrayList<>(10);
        if (keyMembers != null)
        {
            for (int index = 0; index < keyMembers.size(); index++)
            {
                linkQueryPkIds.add(String.valueOf(keyMembers.get(index)));
            }
        }

        return linkQueryPkIds;
    }

    /**
     * Expects a JSON list of action objects. For each one whose a field is setReturnData, every
     * string in its p list is parsed as a FormShowParameter and shown. Parse or show errors are
     * only logged.
     */
    @SuppressWarnings("unchecked")
    private void showFormByActionResult(String actionResult, IFormView view)
    {
        logger.info("Fire qing linkage acrion result:" + actionResult);
        try
        {
            List<Object> resultList = (List<Object>)(gson.fromJson(actionResult, ArrayList.class));
            if (resultList != null)
            {
                for (Object rs : resultList)
                {
                    LinkedTreeMap<String, Object> rsMap = (LinkedTreeMap<String, Object>)rs;
                    if ("setReturnData".equals(rsMap.get("a")))
                    {
                        List<String> rsDatas = (List<String>)rsMap.get("p");
                        for (String rsData : rsDatas)
                        {
                            FormShowParameter formShowParameter = FormShowParameter.fromJsonString(rsData);
                            view.showForm(formShowParameter);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Show form by action result error!", e);
        }
    }
}
