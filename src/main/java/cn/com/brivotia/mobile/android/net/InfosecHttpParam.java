package cn.com.brivotia.mobile.android.net;

/**
 * Settings of one InfosecHttpRequest: the server URL, the trusted CA certificate (PEM text or the
 * path of a PEM file; empty for none) and the local file a download is written to.
 */
public class InfosecHttpParam {
    private String serverURL;
    private String caFile;
    private String filePath;

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String caFile) {
        this.caFile = caFile;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
