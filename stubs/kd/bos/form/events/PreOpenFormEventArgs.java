// Stand-in for the host platform: raised before a form opens; the source is its FormShowParameter.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
