/*
 * Wraps one IMSTokenAction to provide OTP token operations: checking a PIN with lockout, changing
 * the PIN, generating OTPs, requesting and updating a seed, and querying user status online. The
 * PIN change, OTP and seed update paths all run verifyPIN first and go on only when it yields
 * result ID "000000". The seed and status paths use a three-step exchange: a *Begin call builds
 * request parameters, httpPost sends them, and a *Final call turns the JSON reply into a Result.
 * Most operations come in two forms: one that reports through a Result.ResultListener and one that
 * returns a Result directly.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSTokenAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * --------------------------------------------------------------------
 * OTP口令模块
 * --------------------------------------------------------------------
 */

@Keep
public class TokenManager {

    /**
     * Created once in the constructor and shared by every method, so all operations work on the
     * token storage reached through the constructor's Context.
     */
    private IMSTokenAction imsTokenAction;

    /**
     * 构造函数
     *
     * @param context Context
     */
    public TokenManager(Context context) {
        // Only the constructor's Context reaches IMSTokenAction; the lock checks in verifyPIN use
        // IMSSdk.mContext instead.
        imsTokenAction = new IMSTokenAction(context);
    }

    /**
     * 修改PIN口令 异步
     *
     * @param userName    账户名 如手机号
     * @param oldPIN      旧pin
     * @param newPIN      新pin
     * @param resultListener 异步回调
     */
    public void changePIN(final String userName, final String oldPIN, final String newPIN, final Result.ResultListener resultListener) {
        // The old PIN is checked through the listener form of verifyPIN, and the change is
        // attempted only inside its callback, so a wrong old PIN never reaches
        // imsTokenAction.changePIN.
        verifyPIN(userName, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (imsTokenAction.changePIN(userName, oldPIN, newPIN)) {
                        // On success the caller gets the same "000000" Result object that
                        // verification produced, not a new one.
                        resultListener.handleResult(result);
                    } else {
                        // Logs the user name with the global IMSError code, message and detail,
                        // then reports IE1012 to the caller.
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                        resultListener.handleResult(new Result("IE1012"));
                    }
                } else {
                    // Any verification outcome other than "000000" (empty input, wrong PIN, lock,
                    // error) is passed through unchanged.
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 清理令牌数据
     *
     * @param userName 账户名
     * @return 清除数据是否成功
     */
    public boolean clearTokenData(String userName) {
        return imsTokenAction.clearTokenData(userName);
    }

    /**
     * 获取otp
     *
     * @param userName  账户名
     * @param PIN       口令
     * @param algorithm 算法
     * @param time      时间偏移
     * @param challenge 挑战值
     * @param digit     otp位数
     * @param step      步长
     * @param resultListener   回调
     */
    public void getOTP(final String userName, final String PIN, final String algorithm, final long time, final String challenge, final int digit, final int step, final Result.ResultListener resultListener) {
        // OTP generation is attempted only after a successful PIN check. The code is returned by
        // writing it into the description of the success Result.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String otp = imsTokenAction.getOTP(userName, PIN, algorithm, time, challenge, digit, step);
                    // A null or empty OTP from imsTokenAction is reported as IE1046 instead of a
                    // success with no code.
                    if (!TextUtils.isEmpty(otp)) {
                        result.setResultDesc(otp);
                        resultListener.handleResult(result);
                    } else {
                        resultListener.handleResult(new Result("IE1046"));
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }


    /**
     * 获取otp
     *
     * @param userName  账户名
     * @param seedID    种子id
     * @param PIN       口令
     * @param algorithm 算法
     * @param time      时间偏移
     * @param challenge 挑战值
     * @param digit     otp位数
     * @param step      步长
     * @param resultListener   回调
     */
    public void getOTPWithSeed(final String userName, final String seedID, final String PIN, final String algorithm, final long time, final String challenge, final int digit, final int step, final Result.ResultListener resultListener) {
        // verifyPINWithID forwards to verifyPIN, so the PIN is checked per user. The seed ID
        // matters only when getOTPWithID selects the seed.
        verifyPINWithID(userName, seedID, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String otp = imsTokenAction.getOTPWithID(userName, seedID, PIN, algorithm, time, challenge, digit, step);
                    if (!TextUtils.isEmpty(otp)) {
                        result.setResultDesc(otp);
                        resultListener.handleResult(result);
                    } else {
                        resultListener.handleResult(new Result("IE1046"));
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 获取用户所有种子ID
     *
     * @param userName 账户名
     * @return 所有种子ID
     */
    public Set<String> getSeedIDs(String userName) {
        // Returns whatever set imsTokenAction gives for this user.
        return imsTokenAction.getSeedIDs(userName);
    }

    /**
     * 获取用户状态,需联网
     *
     * @param userName 账户名
     * @param resultListener 回调
     */
    public void getStatusOnLine(final String userName, final Result.ResultListener resultListener) {
        // A null parameter map means the local step did not produce a request. In that case no
        // network call is made, and the listener receives imsTokenAction.getLatestResult()
        // instead.
        Map<String, String> ApiInParams = imsTokenAction.statusOnLineBegin(userName);
        if (ApiInParams == null) {
            resultListener.handleResult(imsTokenAction.getLatestResult());
            return;
        }
        // The endpoint is built from IMSSdk.APP_NAME. For example, an APP_NAME of "ims" gives
        // "/ims/user/getUserState".
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", ApiInParams, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onFailed(String errorMessage) {
                // The network failure text becomes the description of an IE1029 Result. The
                // listener is notified before the failure is logged.
                Result errorResult = new Result("IE1029", errorMessage);
                resultListener.handleResult(errorResult);
                IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:" + errorMessage);
            }

            @Override
            public void onSucceed(JSONObject jsonObject) {
                // The reply passes through the callback base class's decodeFilter before
                // statusOnLineFinal reads it.
                jsonObject = super.decodeFilter(jsonObject);
                resultListener.handleResult(imsTokenAction.statusOnLineFinal(jsonObject));
            }
        });
    }

    /**
     * 种子文件是否存在
     *
     * @param userName 账户名
     * @return 是否存在
     */
    public boolean isSeedExist(String userName) {
        // Checks by user name only; isSeedExistWithID narrows the check to one seed.
        return imsTokenAction.checkSeedExist(userName);
    }

    /**
     * 种子文件是否存在
     *
     * @param userName 账户名
     * @param seedID   种子ID
     * @return 是否存在
     */
    public boolean isSeedExistWithID(String userName, String seedID) {
        return imsTokenAction.checkSeedExistWithID(userName, seedID);
    }

    /**
     * 申请种子 请求,需联网
     *
     * @param userName 账户名
     * @param PIN      口令
     * @param resultListener 回调
     */
    public void requestSeed(final String userName, final String PIN, final Result.ResultListener resultListener) {
        // Unlike updateSeed, no PIN check is made before the request. The PIN goes straight into
        // seedBegin.
        Map<String, String> ApiInParams = imsTokenAction.seedBegin(userName, PIN);
        if (ApiInParams == null) {
            resultListener.handleResult(imsTokenAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/getOptKey", ApiInParams, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onFailed(String errorMessage) {
                // A failed seed request is reported as IE1030, with the failure text as its
                // description.
                Result errorResult = new Result("IE1030", errorMessage);
                resultListener.handleResult(errorResult);
                IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:" + errorMessage);
            }

            @Override
            public void onSucceed(JSONObject jsonObject) {
                jsonObject = super.decodeFilter(jsonObject);
                // seedFinal receives the same user name and PIN that seedBegin used, together with
                // the decoded reply.
                resultListener.handleResult(imsTokenAction.seedFinal(userName, PIN, jsonObject));
            }
        });
    }


    /**
     * 更新种子 请求,需联网
     *
     * @param userName 账户名
     * @param PIN      口令
     * @param resultListener 回调
     */
    public void updateSeed(final String userName, final String PIN, final Result.ResultListener resultListener) {
        // Verifies the PIN first, then builds parameters with the same seedBegin as requestSeed
        // and posts them to the update endpoint. A network failure uses the same IE1030 code as
        // requestSeed.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    Map<String, String> ApiInParams = imsTokenAction.seedBegin(userName, PIN);
                    if (ApiInParams == null) {
                        resultListener.handleResult(imsTokenAction.getLatestResult());
                        // This return leaves only the verification callback; the listener has
                        // already been given the latest result.
                        return;
                    }
                    IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/updateOptKey", ApiInParams, new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(String errorMessage) {
                            Result errorResult = new Result("IE1030", errorMessage);
                            resultListener.handleResult(errorResult);
                            IMSSdk.mLogger.log(Level.SEVERE, "更新种子失败:" + errorMessage);
                        }

                        @Override
                        public void onSucceed(JSONObject jsonObject) {
                            jsonObject = super.decodeFilter(jsonObject);
                            resultListener.handleResult(imsTokenAction.seedFinal(userName, PIN, jsonObject));
                        }
                    });
                } else {
                    // A failed PIN check stops the update before any parameters are built or sent.
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 验证pin 码,防暴力破解,尝试次数用尽则锁定
     *
     * @param userName 账户名
     * @param PIN      口令
     * @param resultListener   回调
     */
    public void verifyPIN(String userName, String PIN, final Result.ResultListener resultListener) {
        // A null listener leaves nothing to notify, so the empty-argument case is only logged.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || resultListener == null) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{userName});
            if (resultListener != null) {
                resultListener.handleResult(new Result("IE1013"));
            }
            return;
        }
        // The integer code from imsTokenAction is mapped to a Result. Exactly 10000 means success;
        // any other positive value, zero, and negatives are each handled separately below.
        int code = imsTokenAction.verifyPIN(userName, PIN);
        if (IMSTokenAction.PIN_OK == code) {
            resultListener.handleResult(new Result("000000"));
        } else if (code > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(code)});
            resultListener.handleResult(new Result("IE1010", String.valueOf(code)));
        } else if (code == 0) {
            // A code of zero leads to a lock check. An already locked user gets IE1045. Otherwise
            // the user is locked now, and the Result from lockUser is what the caller receives.
            if (new UserManager(IMSSdk.mContext).isLocked(userName)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", userName);
                resultListener.handleResult(new Result("IE1045"));
            } else {
                resultListener.handleResult(new UserManager(IMSSdk.mContext).lockUser(userName));
            }
        } else {
            // Any negative code is treated as an error: the IMSError fields are logged and IE1044
            // is returned.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            resultListener.handleResult(new Result("IE1044"));
        }
    }

    /**
     * 验证pin 码 附带种子id 异步回调
     *
     * @param userName 账户名
     * @param PIN      口令
     * @param resultListener   回调
     */
    public void verifyPINWithID(String userName, String seedID, String PIN, final Result.ResultListener resultListener) {
        // Delegates to verifyPIN with the user name and PIN; the seed ID argument is not passed
        // on.
        verifyPIN(userName, PIN, resultListener);
    }

    /**
     * 修改PIN口令
     *
     * @param userName 账户名
     * @return 验证结果
     */
    public Result changePIN(String userName, String oldPIN, String newPIN) {
        // Same order as the listener form: the old PIN is checked first and the PIN is changed
        // only on "000000". Success here returns a new "000000" Result.
        Result result = verifyPIN(userName, oldPIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            if (imsTokenAction.changePIN(userName, oldPIN, newPIN)) {
                return new Result("000000");
            } else {
                IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                return new Result("IE1012");
            }
        } else {
            return result;
        }
    }

    /**
     * 获取otp
     *
     * @param userName  账户名
     * @param PIN       口令
     * @param algorithm 算法
     * @param time      时间偏移
     * @param challenge 挑战值
     * @param digit     otp位数
     * @param step      步长
     * @return 获取结果
     */
    public Result getOTP(String userName, String PIN, String algorithm, long time, String challenge, int digit, int step) {
        // The listener form puts the OTP into the verification Result. This form returns a new
        // Result whose description is the OTP.
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            String otp = imsTokenAction.getOTP(userName, PIN, algorithm, time, challenge, digit, step);
            if (!TextUtils.isEmpty(otp)) {
                return new Result("000000", otp);
            } else {
                return new Result("IE1046");
            }
        }
        // Reached only when verification did not succeed; the verification Result is returned as
        // is.
        return result;
    }

    /**
     * 更新种子 请求,需联网
     *
     * @param userName 账户名
     * @param PIN      口令
     * @return 种子更新结果
     */
    public Result updateSeed(String userName, String PIN) {
        try {
            // After a successful PIN check this runs the same begin/post/final exchange as the
            // listener form, posting to the update endpoint.
            Result result = verifyPIN(userName, PIN);
            if (TextUtils.equals("000000", result.getResultID())) {
                Map<String, String> ApiInParams = imsTokenAction.seedBegin(userName, PIN);
                if (ApiInParams == null) {
                    return imsTokenAction.getLatestResult();
                }
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/updateOptKey", ApiInParams);
                return imsTokenAction.seedFinal(userName, PIN, jsonObject);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from the check or the seed update becomes IE1015, with the exception
            // attached.
            return new Result("IE1015", e);
        }
    }

    /**
     * 获取用户状态,需联网
     *
     * @param userName 账户名
     * @return 用户状态
     */
    public Result getStatusOnLine(String userName) {
        try {
            // A null map returns the latest result from imsTokenAction without calling the
            // network, the same as in the listener form.
            Map<String, String> ApiInParams = imsTokenAction.statusOnLineBegin(userName);
            if (ApiInParams == null) {
                return imsTokenAction.getLatestResult();
            }
            // The returning overload of httpPost gives the reply directly, and the reply goes
            // straight to statusOnLineFinal. Any exception it throws is caught below as IE1015.
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", ApiInParams);
            return imsTokenAction.statusOnLineFinal(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 申请种子 请求,需联网
     *
     * @param userName 账户名
     * @param PIN      口令
     * @return 种子申请结果
     */
    public Result requestSeed(String userName, String PIN) {
        try {
            Map<String, String> ApiInParams = imsTokenAction.seedBegin(userName, PIN);
            if (ApiInParams == null) {
                return imsTokenAction.getLatestResult();
            }
            // Posts to the same getOptKey endpoint as the listener form of requestSeed, then
            // passes the reply, user name and PIN to seedFinal.
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/getOptKey", ApiInParams);
            return imsTokenAction.seedFinal(userName, PIN, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 验证pin 码,防暴力破解,尝试次数用尽则锁定
     *
     * @param userName 账户名
     * @param PIN      口令
     * @return 验证结果
     */
    public Result verifyPIN(String userName, String PIN) {
        // With no listener to check, only an empty user name or PIN is rejected here, with IE1013.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{userName});
            return new Result("IE1013");
        }
        int code = imsTokenAction.verifyPIN(userName, PIN);
        // The code mapping matches the listener form exactly: 10000 is success, other positives
        // give IE1010 with the code, zero triggers the lock check, and negatives give IE1044.
        if (IMSTokenAction.PIN_OK == code) {
            return new Result("000000");
        } else if (code > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(code)});
            return new Result("IE1010", String.valueOf(code));
        } else if (code == 0) {
            // Each call creates a new UserManager from IMSSdk.mContext, so the lock state is read
            // fresh on every check.
            if (new UserManager(IMSSdk.mContext).isLocked(userName)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", userName);
                return new Result("IE1045");
            } else {
                return new UserManager(IMSSdk.mContext).lockUser(userName);
            }
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{userName, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            return new Result("IE1044");
        }
    }
}
