// Stand-in for the host platform: the app home page plug-in; the host's own menus are not modelled, so a click does nothing.
package kd.bos.portal.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin {

    public void treeMenuClick(TreeNodeEvent evt) {
    }
}
