package net.dravonex.nowlogapp.domain;

/**
 * A PDF report to mail out: the recipient address and the file as Base64.
 */
public class Report {
    private String to;
    /**
     * The whole file is held in memory as text. Base64 is about a third larger than the file, so
     * 300 KB becomes 400 KB.
     */
    private String base64;

    public Report() {
        this.to = "";
        this.base64 = "";
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    @Override
    public String toString() {
        // Only the length of the Base64 text, which can be large.
        return "Report{" +
                "to='" + to + '\'' +
                ", base64.length=" + (base64 == null ? 0 : base64.length()) +
                '}';
    }
}
