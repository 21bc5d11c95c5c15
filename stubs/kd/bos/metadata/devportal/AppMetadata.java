// Stand-in for the host platform: the design-time metadata of an app.
package kd.bos.metadata.devportal;

public class AppMetadata {
    private String masterId;

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }
}
