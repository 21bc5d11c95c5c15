// Stand-in for the host platform: a message posted into an iframe control's page.
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private Object content;
    private String origin;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
