/*
 * Gives the app its user-account operations, in two kinds, all delegated to one IMSUserAction
 * instance. Local queries (delete a user, read contact details, list signed users, test
 * lock/cert/token state) return that instance's answer directly. Server operations follow a fixed
 * order: a begin step builds the POST parameters; the map is posted to "/" + IMSSdk.APP_NAME + a
 * "/user/..." path through the shared IMSSdk.networkInterface; a matching final step turns the
 * JSON reply into a Result. A null map from the begin step ends the call before any network
 * traffic, and its outcome is read from imsUserAction.getLatestResult(), which is state kept in
 * that shared instance. Each server operation comes in two forms: a blocking one returning a
 * Result, and one reporting through a ResultListener.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSUserAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 用户管理接口类
 */
@Keep
public class UserManager {

	/**
	 * Keeps the begin/final logic and the latest Result for every operation of this manager, so
	 * that getLatestResult refers to the begin call just made on this same instance.
	 */
	private IMSUserAction imsUserAction;

	/**
	 * Each manager builds its own IMSUserAction from the given context, so managers do not share
	 * latest-result state with each other.
	 */
	public UserManager(Context context) {
		imsUserAction = new IMSUserAction(context);
	}

	/**
	 * 用户名删除<br>
	 * （1） 将用户名从注册用户列表中删除；<br>
	 * （2） 将用户名密钥信息从设备中删除。
	 * 
	 * @param userName
	 *            用户名称
	 * @return 是否删除成功
	 */
	public boolean deleteUser(String userName) {
		return imsUserAction.deleteUser(userName);
	}

	/**
	 * 获取用户邮箱（无论该用户是否已经登录）
	 * 
	 * @param userName
	 *            用户名称
	 * @return 用户邮箱
	 */
	public String getEmail(String userName) {
		return imsUserAction.getEmail(userName);
	}

	/**
	 * 获取用户移动电话（无论该用户是否已经登录）
	 * 
	 * @param userName
	 *            用户名称
	 * @return 用户移动电话
	 */
	public String getMobileNo(String userName) {
		return imsUserAction.getMobileNo(userName);
	}

	/**
	 * 获取用户的真实姓名（无论该用户是否已经登录）
	 *
	 * @param userName
	 *            用户名称
	 * @return 用户的真实姓名
	 */
	public String getRealName(String userName) {
		return imsUserAction.getRealName(userName);
	}

	/**
	 * 获取可登录的用户列表
	 * 
	 * @return 列表<br> null 获取失败<br>
	 *         {@code new List<String>} 获取成功
	 */
	public List<String> getSignedUsers() {
		// Delegates as is; a null list signals failure rather than an empty registration list.
		return imsUserAction.getSignedUsers();
	}

	/**
	 * 用户是否证书用户
	 * 
	 * @param userName
	 *            用户名称
	 * @return true 证书用户<br>
	 *         false 非证书用户
	 */
	public boolean isCertUser(String userName) {
		return imsUserAction.isCertUser(userName);
	}

	/**
	 * 用户是否已锁定
	 */
	public boolean isLocked(String userName) {
		return imsUserAction.isLocked(userName);
	}

	/**
	 * 用户是否动态令牌用户
	 * 
	 * @param userName
	 *            用户名称
	 * @return true 动态令牌用户<br>
	 *         false 非动态令牌用户
	 */
	public boolean isTokenUser(String userName) {
		return imsUserAction.isTokenUser(userName);
	}

	/**
	 * Blocking form: httpPost returns the reply JSON directly, so the caller waits for the round
	 * trip. Any exception thrown by the begin, post or final step becomes a Result with code
	 * IE1015 carrying that exception.
	 */
	public Result signUp(String userName, String accountPassword) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.signupBegin(userName, accountPassword);
			// A null map means the begin step refused the input, so nothing is sent and the Result
			// it recorded is returned instead.
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/getUserInfo");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.signupFinal(httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			// Every blocking operation in this class maps unexpected exceptions to this same
			// IE1015 code.
			return new Result("IE1015", e);
		}
	}

	/**
	 * 用户注册
	 * 
	 * @param userName
	 *            用户名称
	 * @param accountPassword
	 *            用户原密码信息
	 * @param listener
	 *            回调监听接口
	 */
	public void signUp(String userName, String accountPassword, final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.signupBegin(userName, accountPassword);
		// Here the listener runs immediately on the caller's thread, before any request is made.
		// This form has no try/catch, so an exception from the begin step or from issuing the
		// request reaches the caller instead of the listener.
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/getUserInfo");
		// The listener is invoked only from inside this callback once the request has been issued.
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				// A transport failure is reported as IE1026 with the network message. The listener
				// is notified before the failure is logged at SEVERE.
				Result errorResult = new Result("IE1026", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "用户签约失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				// The asynchronous path runs the raw reply through decodeFilter, inherited from
				// NetworkCallback, before handing it to the final step.
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.signupFinal(httpResult);
				listener.handleResult(result);
			}
		});

	}

	/**
	 * Same begin/post/final sequence as signUp, against /user/getUserState, with IE1015 for any
	 * exception.
	 */
	public Result getStatusOnLine(String userName) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.statusOnLineBegin(userName);
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/getUserState");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.statusOnLineFinal(httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}
	}

	/**
	 * 获取在线状态<br>
	 * 
	 * @param userName
	 *            用户名称
	 * @param listener
	 *            回调监听接口
	 */
	public void getStatusOnLine(String userName, final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.statusOnLineBegin(userName);
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/getUserState");
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				// Transport failure for the status query is reported as IE1049.
				Result errorResult = new Result("IE1049", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "用户状态获取失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.statusOnLineFinal(httpResult);
				listener.handleResult(result);
			}
		});
	}

	/**
	 * Unlike signUp, the final step also receives userName alongside the server reply.
	 */
	public Result lockUser(String userName) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.lockBegin(userName);
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/lockUser");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.lockFinal(userName, httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}
	}

	/**
	 * 锁定用户
	 * 
	 * @param userName
	 *            用户名称
	 * @param listener
	 *            回调监听接口
	 */
	public void lockUser(final String userName, final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.lockBegin(userName);
		// userName is declared final because the anonymous callback below passes it to lockFinal
		// after the reply arrives.
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/lockUser");
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				// Transport failure for locking is reported as IE1027.
				Result errorResult = new Result("IE1027", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "用户锁定失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.lockFinal(userName, httpResult);
				listener.handleResult(result);
			}
		});

	}

	/**
	 * Posts to /user/unlockUser; accountPassword is consumed only by the begin step, while the
	 * final step receives userName and the reply.
	 */
	public Result unLockUser(String userName, String accountPassword) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.unLockBegin(userName, accountPassword);
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/unlockUser");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.unLockFinal(userName, httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}
	}

	/**
	 * 解锁用户
	 * 
	 * @param userName
	 *            用户名称
	 * @param accountPassword
	 *            用户口令
	 * @param listener
	 *            回调监听接口
	 */
	public void unLockUser(final String userName, String accountPassword, final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.unLockBegin(userName, accountPassword);
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/unlockUser");
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				// Transport failure for unlocking uses IE1049, the same code as the status query
				// and email update.
				Result errorResult = new Result("IE1049", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "用户解锁失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.unLockFinal(userName, httpResult);
				listener.handleResult(result);
			}
		});

	}

	/**
	 * newEmail is passed only to the begin step; the final step receives userName and the reply.
	 */
	public Result updateUserEmail(String userName, String accountPassword, String newEmail) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.updateEmailBegin(userName, accountPassword, newEmail);
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/updateUser");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.updateEmailFinal(userName, httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}
	}

	/**
	 * 更新用户邮箱
	 * 
	 * @param userName
	 *            用户名称
	 * @param accountPassword
	 *            动态口令
	 * @param newEmail
	 *            新邮箱
	 * @param listener
	 *            回调监听接口
	 */
	public void updateUserEmail(final String userName, String accountPassword, final String newEmail,
			final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.updateEmailBegin(userName, accountPassword, newEmail);
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/updateUser");
		// The anonymous callback captures userName, which is why that parameter is final while
		// accountPassword and newEmail are used only before the post.
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				Result errorResult = new Result("IE1049", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.updateEmailFinal(userName, httpResult);
				listener.handleResult(result);
			}
		});
	}

	/**
	 * 添加用户，仅证书用户可通过此方法进行注册
	 * 
	 * @param userName
	 *            用户名称
	 * @param password
	 *            将用于签发证书的密码
	 * @param email
	 *            邮箱信息
	 * @param mobileNo
	 *            移动电话
	 * @param userType
	 *            证书类型
	 * @param keyLevel
	 *            保护级别
	 * @param listener
	 *            回调监听接口
	 */
	public void newUser(final String userName, String password, String email, String mobileNo, int userType,
			int keyLevel, final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.newUserBegin(userName, password, email, mobileNo, userType,
				keyLevel);
		// A refused begin step is reported to the listener synchronously, and no request is sent.
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/newUser");
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				// Transport failure for adding a user is reported as IE1007.
				Result errorResult = new Result("IE1007", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "用户添加失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.newUserFinal(httpResult);
				listener.handleResult(result);
			}
		});

	}

	/**
	 * Blocking counterpart of the listener form above: same begin step and /user/newUser path,
	 * with IE1015 for any exception.
	 */
	public Result newUser(String userName, String password, String email, String mobileNo, int userType,
			int keyLevel) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.newUserBegin(userName, password, email, mobileNo, userType,
					keyLevel);
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/newUser");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.newUserFinal(httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}
	}

	/**
	 * 签发证书（如需获取二维码以供扫描操作信息时使用）<br>
	 * （1） 成功则返回包含签名码的二维码位图图像，业务系统需跟据当前空间显示该图像；<br>
	 * （2） 失败则返回错误信息，需用户根据需求进行二次处理。
	 * 
	 * @param userName
	 *            用户名称
	 * @param appName
	 *            应用名称
	 * @param bmpSideLen
	 *            二维码位图边长
	 * @param listener
	 *            回调监听接口
	 */
	public void getSignCode(final String userName, String appName, int bmpSideLen,
			final Result.ResultListener listener) {
		// 构造请求参数（前置处理）
		Map<String, String> httpParams = imsUserAction.signCodeBegin(userName, appName, bmpSideLen);
		// bmpSideLen is handed to the begin step with the other inputs; the side length is not
		// used again in this method.
		if (httpParams == null) {
			listener.handleResult(imsUserAction.getLatestResult());
			return;
		}

		// 网络请求（与后台交互）
		String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/refreshCode");
		IMSSdk.networkInterface.httpPost(uri, httpParams, new NetworkInterface.NetworkCallback<JSONObject>() {
			@Override
			public void onFailed(String errorMessage) {
				// Transport failure for the sign code request is reported as IE1007, the same code
				// newUser uses.
				Result errorResult = new Result("IE1007", errorMessage);
				listener.handleResult(errorResult);
				IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:".concat(errorMessage));
			}

			@Override
			public void onSucceed(JSONObject jsonObject) {
				JSONObject httpResult = super.decodeFilter(jsonObject);

				// 参数解码（后置处理）
				Result result = imsUserAction.signCodeFinal(httpResult);
				listener.handleResult(result);
			}
		});

	}

	/**
	 * Blocking counterpart posting to /user/refreshCode; signCodeFinal turns the reply into the
	 * returned Result.
	 */
	public Result getSignCode(String userName, String appName, int bmpSideLen) {
		try {
			// 构造请求参数（前置处理）
			Map<String, String> httpParams = imsUserAction.signCodeBegin(userName, appName, bmpSideLen);
			if (httpParams == null) {
				return imsUserAction.getLatestResult();
			}

			// 网络请求（与后台交互）
			String uri = "/".concat(IMSSdk.APP_NAME).concat("/user/refreshCode");
			JSONObject httpResult = IMSSdk.networkInterface.httpPost(uri, httpParams);

			// 参数解码（后置处理）
			return imsUserAction.signCodeFinal(httpResult);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}
	}
}
