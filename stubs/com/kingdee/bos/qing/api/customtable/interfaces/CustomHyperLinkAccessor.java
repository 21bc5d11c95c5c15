// Stand-in for the host platform: a custom hyperlink target that a report names by class.
package com.kingdee.bos.qing.api.customtable.interfaces;

import java.util.Map;

import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

public interface CustomHyperLinkAccessor {

    void jump(Map<String, CustomHyperParam> params, Map<String, Object> context);
}
