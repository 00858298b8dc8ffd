package cn.com.brivotia.mobile.android;

/**
 * The last error of the SDK's local operations, logged by the managers when an operation fails.
 */
public class IMSError {
    public static int errCode;
    public static String errMessage;
    public static String errDetail;
}
