/*
 * Decides whether a data-space tab identified by clientId may close, and answers the embedded
 * frame with a continue or cannot-close message. Dirty clients are kept in the page cache as a
 * JSON string set under QING_DIRTY_CLIENT_ID_LIST. With checkDirty 0, the client is marked closed
 * and dropped from that set. Otherwise, a client still in the set is refused and left open, and
 * any other client is marked closed. Events without a clientId are ignored.
 */
package kd.bos.qing.plugin.actionhandler;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.qing.plugin.ClientManager;
import kd.bos.util.JSONUtils;

public class CloseDataCloudTabActionHandler implements IQingActionHandler {
	/**
	 * Only 0 is compared; any other checkDirty value, 1 included, takes the dirty-checking path.
	 */
	private static final int DISABLE_CHECK_DIRTY = 0;
	private static final int ENABLE_CHECK_DIRTY  = 1;
	@Override
	public String getActionName() {
		return "closeDcTab";
	}

	@Override
	public void handle(CustomEventArgs e, IFormView view) {
		String eventArgs = e.getEventArgs();
		JSONObject jsonObject = JSONObject.parseObject(eventArgs);
		String clientId = jsonObject.getString("clientId");
		if (null == clientId) {
			return;
		} else {
			try {
				String tabId = jsonObject.getString("tabId");
				int checkDirty = jsonObject.getInteger("checkDirty");
				IPageCache pageCache = view.getService(IPageCache.class);
				String dirtyClientIDStr = pageCache.get(QING_DIRTY_CLIENT_ID_LIST);
				if (checkDirty == DISABLE_CHECK_DIRTY) {
					ClientManager.setClientClosed(clientId);
					if (null != dirtyClientIDStr) {
						HashSet<String> dirtyClientIDs = 
								JSONUtils.cast(dirtyClientIDStr, HashSet.class);
						// Example: with the set [a, b], closing a stores [b]; closing b then
						// empties the set, so the key is removed rather than an empty list being
						// stored.
						dirtyClientIDs.remove(clientId);
						if (dirtyClientIDs.isEmpty()) {
							pageCache.remove(QING_DIRTY_CLIENT_ID_LIST);
						} else {
							pageCache.put(QING_DIRTY_CLIENT_ID_LIST, JSONUtils.toString(dirtyClientIDs));
						}
					}
					sendBackCloseTabResponse(view, clientId, tabId);
				} else {		
					//1、缓存是否存在
					if (null != dirtyClientIDStr) {
						//2、存在，判断缓存中是否包含
						HashSet<String> dirtyClientIDs = 
								JSONUtils.cast(dirtyClientIDStr, HashSet.class);			
						// A dirty client is neither marked closed nor removed from the set, so a
						// later close with checkDirty 0 is still needed.
						if (dirtyClientIDs.contains(clientId)) {
							sendBackNotCloseTabResponse(view, clientId, tabId);
						} else {
							ClientManager.setClientClosed(clientId);
							sendBackCloseTabResponse(view, clientId, tabId);
						}
					} else {
						ClientManager.setClientClosed(clientId);
						sendBackCloseTabResponse(view, clientId, tabId);
					}
				}
			} catch (IOException ioError) {
				// IOException comes from converting the cached set to and from JSON; when it is
				// thrown before a reply, the event is only logged and the frame gets no answer.
				LogUtil.error("handle data cloud dataspace tab close event failed", ioError);
			}
		}
	}
	
	/**
	 * Both replies carry this view's pageId plus the given clientId and tabId, and they differ
	 * only in the message type.
	 */
	private void sendBackNotCloseTabResponse(IFormView view, String clientId, String tabId) {
		IFrameMessage message = new IFrameMessage();
		message.setType("cannotCloseDcTab");
		Map<Object, String> rs = new HashMap<Object, String>();
		rs.put("pageId", view.getPageId());
		rs.put("clientId", clientId);
		rs.put("tabId", tabId);
		message.setContent(rs);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.invokeControlMethod("iframeap", "postMessage", message);		
	}

	private void sendBackCloseTabResponse(IFormView view, String clientId, String tabId) {
		IFrameMessage message = new IFrameMessage();
		message.setType("continueCloseDcTab");
		Map<Object, String> rs = new HashMap<Object, String>();
		rs.put("pageId", view.getPageId());
		rs.put("clientId", clientId);
		rs.put("tabId", tabId);
		message.setContent(rs);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.invokeControlMethod("iframeap", "postMessage", message);		
	}
}
