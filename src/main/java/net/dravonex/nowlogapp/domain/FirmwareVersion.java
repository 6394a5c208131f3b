/*
 * Describes one firmware file by its download URL, version text and upload time, all set field by
 * field after construction.
 */
package net.dravonex.nowlogapp.domain;

/**
 * One firmware file in blob storage. uploadDate is its last-modified time in epoch milliseconds.
 */
public class FirmwareVersion {
    private String url;
    private String firmwareVersion;
    /**
     * A long, since epoch milliseconds do not fit in an int; it stays 0, the epoch itself, until
     * set.
     */
    private long uploadDate;

    public FirmwareVersion() {
        this.url = "";
        this.firmwareVersion = "";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public long getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(long uploadDate) {
        this.uploadDate = uploadDate;
    }

    @Override
    public String toString() {
        // Shows uploadDate as the raw millisecond count, not as a formatted date.
        return "FirmwareVersion{" +
                "url='" + url + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", uploadDate=" + uploadDate +
                '}';
    }
}
