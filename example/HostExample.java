/*
 * Plays the host form platform for the Qing plug-ins: loads the menu schema into the database,
 * opens the main view, then reads one command a line from standard input and, after each, prints
 * what reached the browser: control calls, forms shown, messages and data returned.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil;
import kd.bos.qing.plugin.appmenu.QingAppMenuUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Runs a line-driven session against the form host: main loads the schema and opens the main view,
 * then each input line goes to run, and the static fields below carry state from one command to
 * the next.
 */
public class HostExample {
    /**
     * Commands cache, cacheset and cacheget read and write this "qing" region with raw string keys
     * and values, the same region QingPagesTest reads.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("qing");

    /**
     * Parent of every page that open creates; set once in main and never replaced.
     */
    private static FormView mainView;
    /**
     * Page that event, click, return and close act on; starts as mainView, and each open replaces
     * it, but close leaves it pointing at the closed page.
     */
    private static FormView current;
    /**
     * Plug-in of the last page opened; null until the first open, so a click before that fails
     * with an error line, as does a click when the plug-in is not a BizAppHomePlugin.
     */
    private static AbstractFormPlugin currentPlugin;
    /**
     * Index of the first client action not yet printed, counted in the one growing list that
     * FormView.getClientActions returns for all pages.
     */
    private static int printed;

    public static void main(String[] args) throws Exception {
        // The schema is loaded before any view opens, so plug-ins opened later find their tables.
        DB.execute(DBRoute.qing, "RUNSCRIPT FROM 'classpath:/qing-schema.sql'");
        FormShowParameter mainParameter = new FormShowParameter();
        mainParameter.setPageId("main");
        mainView = new FormView(mainParameter, null);
        mainView.addControl(new Tab("_submaintab_"));
        mainView.open();
        current = mainView;
        // Starts the count after the main view's own actions, so these are never echoed.
        printed = FormView.getClientActions().size();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing command only prints an error, and the loop goes on; actions it recorded
            // before failing are still printed below.
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            List<FormView.ClientAction> actions = FormView.getClientActions();
            // Prints only the actions added since the last command, on any page, in the order
            // recorded.
            for (; printed < actions.size(); printed++) {
                System.out.println("  " + actions.get(printed));
            }
        }
    }

    private static void run(String line) throws Exception {
        // For example, "login 7 t1 a1 r1,r2" gives words[0] "login", rest "7 t1 a1 r1,r2" and
        // parts ["7", "t1", "a1", "r1,r2"]; commands that take JSON split rest themselves with a
        // limit, so the JSON may hold spaces.
        String[] words = line.split(" ", 2);
        // With no argument, rest is "" and parts is [""], so a command that reads parts[1] throws,
        // and main prints that as an error.
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] parts = rest.split(" ");
        switch (words[0]) {
        case "login":
            RequestContext context = new RequestContext();
            context.setCurrUserId(Long.parseLong(parts[0]));
            context.setTenantId(parts[1]);
            context.setAccountId(parts[2]);
            RequestContext.set(context);
            // Roles are a comma list in the fourth word; when it is omitted the user's role set is
            // replaced by an empty one.
            List<String> roles = parts.length > 3 ? Arrays.asList(parts[3].split(",")) : new ArrayList<String>();
            PermissionServiceHelper.setRolesByUser(Long.valueOf(parts[0]), new HashSet<String>(roles));
            break;
        case "grant":
            PermissionServiceHelper.grantPermission(Long.valueOf(parts[0]), parts[1], parts[2], parts[3]);
            break;
        case "app":
            AppMetadataCache.putAppInfo(JSON.parseObject(rest, AppInfo.class));
            break;
        case "appmenu":
            String[] menu = rest.split(" ", 2);
            // Format is "appmenu <appId> <json>"; the limit of 2 keeps the whole JSON in menu[1].
            AppMetadataCache.putAppMenuInfo(menu[0], JSON.parseObject(menu[1], AppMenuInfo.class));
            break;
        case "sql":
            DB.execute(DBRoute.qing, rest);
            break;
        case "cache":
            String[] entry = rest.split(" ", 2);
            CACHE.put(entry[0], entry[1]);
            break;
        case "cacheset":
            // For example "cacheset Qing.Page.Client.Mapping.p5 c5a,c5b" adds two members, as the
            // test does.
            CACHE.addSetValues(parts[0], parts[1].split(","));
            break;
        case "cacheget":
            // With one word the plain key is read; a second word reads that field under the key.
            System.out.println("  " + (parts.length > 1 ? CACHE.get(parts[0], parts[1]) : CACHE.get(parts[0])));
            break;
        case "open":
            // A limit of 5 keeps the optional custom-params JSON whole in the fifth part.
            open(rest.split(" ", 5));
            break;
        case "event":
            String[] event = rest.split(" ", 3);
            // The first two words are swapped, so "event setTabDirtyStatus c1 true" makes the
            // test's call fireCustomEvent("c1", "setTabDirtyStatus", "true"); the third part,
            // which may contain spaces, is the event args, or null when it is missing.
            current.fireCustomEvent(event[1], event[0], event.length > 2 ? event[2] : null);
            break;
        // The rest of the line is the node id; the cast requires the last opened plug-in to be a
        // BizAppHomePlugin.
        case "click":
            ((BizAppHomePlugin) currentPlugin).treeMenuClick(new TreeNodeEvent(current, rest));
            break;
        case "return":
            returnToCurrent(rest);
            break;
        case "close":
            current.close();
            break;
        case "menus":
            // Each app is looked up alone first, then all of them in one batch call, so the
            // per-app and batch results can be compared.
            ArrayList<String> appIds = new ArrayList<String>(Arrays.asList(rest.split(",")));
            for (String appId : appIds) {
                System.out.println("  getAppQingMenu " + appId + ": " + QingAppMenuUtil.getAppQingMenu(appId));
                System.out.println("  getPublishedAppQingMenuList " + appId + ": "
                        + JSON.toJSONString(PublishedAppMenuUtil.getPublishedAppQingMenuList(appId)));
            }
            System.out.println("  getPublishedAppQingMenuListByAppIds: "
                    + JSON.toJSONString(PublishedAppMenuUtil.getPublishedAppQingMenuListByAppIds(appIds)));
            break;
        default:
            System.out.println("  unknown command: " + words[0]);
        }
    }

    /** open <pluginClass> <pageId> <formId> <appId> [<customParams json>] */
    private static void open(String[] parts) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(parts[1]);
        parameter.setFormId(parts[2]);
        parameter.setAppId(parts[3]);
        // Each top-level key of the JSON becomes a custom param with its parsed value, so a nested
        // object stays a JSONObject.
        if (parts.length > 4) {
            JSONObject params = JSON.parseObject(parts[4]);
            for (String key : params.keySet()) {
                parameter.setCustomParam(key, params.get(key));
            }
        }
        // The parent is always mainView, not current, so pages opened one after another are
        // siblings.
        FormView view = new FormView(parameter, mainView);
        // The class is loaded by name and built with its no-argument constructor; it must extend
        // AbstractFormPlugin, or the cast throws.
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(parts[0]).newInstance();
        view.addPlugin(plugin);
        view.addControl(new IFrame("iframeap"));
        // State points at the new page before open runs, so it does so even if open throws.
        current = view;
        currentPlugin = plugin;
        view.open();
    }

    /** Opens the form that the current page showed last as its child and closes it with the given data. */
    private static void returnToCurrent(String json) {
        FormShowParameter shown = null;
        // Scans every recorded action; a later showForm by the current page overwrites an earlier
        // one, so the last form shown wins.
        for (FormView.ClientAction action : FormView.getClientActions()) {
            if (action.pageId.equals(current.getPageId()) && "showForm".equals(action.kind)) {
                shown = (FormShowParameter) action.args[0];
            }
        }
        if (shown == null) {
            System.out.println("  the current page has shown no form");
            return;
        }
        Object data = null;
        // A list form turns a JSON array into selected rows; for example
        // [{"primaryKeyValue":1,"number":"N1","name":"A"}] gives one row with key 1.
        if (shown instanceof ListShowParameter && !json.isEmpty()) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object item : JSON.parseArray(json)) {
                JSONObject row = (JSONObject) item;
                rows.add(new ListSelectedRow(row.get("primaryKeyValue"), row.getString("number"), row.getString("name")));
            }
            data = rows;
        } else if (!json.isEmpty()) {
            data = JSON.parse(json);
        }
        // The child is rebuilt from the very parameter that was shown, under current, so closing
        // it after returnDataToParent delivers the data to that parameter's close callback.
        FormView child = new FormView(shown, current);
        child.open();
        child.returnDataToParent(data);
        child.close();
    }
}
