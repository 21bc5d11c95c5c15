// Stand-in for the host platform: a tab container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        invokeMethod("activeTab", tabKey);
    }
}
