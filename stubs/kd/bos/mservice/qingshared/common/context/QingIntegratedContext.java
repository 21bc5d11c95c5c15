// Stand-in for the host platform: the analysis context of a page embedded in the form platform.
package kd.bos.mservice.qingshared.common.context;

import com.kingdee.bos.qing.common.context.QingContext;

public class QingIntegratedContext extends QingContext {
}
