/*
 * Tracks which client keys of a view have unsaved changes, keeping them as a JSON array in the
 * view's page cache. The handler adds the event key when the event args are "true" and removes it
 * otherwise. isDirtyStatus then reports whether any key is still listed.
 */
package kd.bos.qing.plugin.actionhandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class SetTabDirtyStatusActionHandler implements IQingActionHandler
{
    private static final Log logger = LogFactory.getLog(SetTabDirtyStatusActionHandler.class);

    @Override
    public String getActionName()
    {
        return "setTabDirtyStatus";
    }

    @Override
    public void handle(CustomEventArgs e, IFormView view)
    {
        String eventArgs = e.getEventArgs();
        String clientID = e.getKey();
        IPageCache pageCache = view.getService(IPageCache.class);
        // Absent when no key is dirty, because the entry is removed rather than stored as an empty
        // list.
        String dirtyClientIDStr = pageCache.get(QING_DIRTY_CLIENT_ID_LIST);

        try
        {
            if (dirtyClientIDStr != null)
            {
                ArrayList<String> dirtyClientIDList = JSONUtils.cast(dirtyClientIDStr, ArrayList.class);
                // Only the exact string "true" marks a key dirty; any other value, including null,
                // clears it.
                if ("true".equals(eventArgs))
                {
                    // Keeps the list free of duplicates, so one later removal clears the key. The
                    // cache is rewritten only when the list actually changes.
                    if (!dirtyClientIDList.contains(clientID))
                    {
                        dirtyClientIDList.add(clientID);
                        pageCache.put(QING_DIRTY_CLIENT_ID_LIST, JSONUtils.toString(dirtyClientIDList));
                    }
                }
                else
                {
                    dirtyClientIDList.remove(clientID);
                    // Dropping the whole entry when the last key leaves is what lets isDirtyStatus
                    // test for null alone.
                    if (dirtyClientIDList.isEmpty())
                    {
                        pageCache.remove(QING_DIRTY_CLIENT_ID_LIST);
                    }
                    else
                    {
                        pageCache.put(QING_DIRTY_CLIENT_ID_LIST, JSONUtils.toString(dirtyClientIDList));
                    }
                }
            }
            else if ("true".equals(eventArgs))
            {
                List<String> dirtyClientIDList = new ArrayList<>();
                dirtyClientIDList.add(clientID);
                pageCache.put(QING_DIRTY_CLIENT_ID_LIST, JSONUtils.toString(dirtyClientIDList));
            }
        }
        catch (IOException e1)
        {
            logger.error("cast json fail when setTabDirtyStatus", e1);
        }
    }

    public static boolean isDirtyStatus(IFormView view)
    {
        IPageCache pageCache = view.getService(IPageCache.class);
        String dirtyClientIDStr = pageCache.get(QING_DIRTY_CLIENT_ID_LIST);
        return dirtyClientIDStr != null;
    }
}
