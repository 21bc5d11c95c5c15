// Stand-in for the host platform: an iframe control.
package kd.bos.form.control;

public class IFrame extends Control {

    public IFrame(String key) {
        super(key);
    }

    public void setSrc(String src) {
        invokeMethod("setSrc", src);
    }
}
