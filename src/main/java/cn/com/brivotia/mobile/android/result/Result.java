package cn.com.brivotia.mobile.android.result;

/**
 * Outcome of an SDK operation: a result id ("000000" for success, "IE…" for errors), an optional
 * description and the exception that caused it, if any.
 */
public class Result {
    private String resultID;
    private String resultDesc;
    private Exception exception;
    private Object resultObject;

    public Result(String resultID) {
        this.resultID = resultID;
    }

    public Result(String resultID, String resultDesc) {
        this.resultID = resultID;
        this.resultDesc = resultDesc;
    }

    public Result(String resultID, Exception exception) {
        this.resultID = resultID;
        this.resultDesc = String.valueOf(exception);
        this.exception = exception;
    }

    public String getResultID() {
        return resultID;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public Exception getException() {
        return exception;
    }

    /** A value the operation gives besides its description (getSignCode: the QR code bitmap). */
    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    /** Receives the Result of an operation run in listener form. */
    public interface ResultListener {
        void handleResult(Result result);
    }
}
