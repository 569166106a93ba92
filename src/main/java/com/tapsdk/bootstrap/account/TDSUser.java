/*
 * Extends the LeanCloud user with TapTap login, session-token login, anonymous login, third-party
 * account binding and friendship features, and reports each login, logout, bind and unbind to
 * LoginStatusManager. Each login path asks LeanCloud for a TDSUser, then a doOnNext step tells the
 * listeners only after the server call succeeds. Many inherited account methods (password, phone,
 * email, SMS, sign-up) are overridden or hidden so that they fail with
 * UnsupportedOperationException. Friendship events come through one LiveQuery per user instance,
 * which is built on the first registration and reused after that. The static block must register
 * this subclass before any user is loaded, so that the parent's casts to TDSUser succeed.
 */
package com.tapsdk.bootstrap.account;

import android.app.Activity;
import android.text.TextUtils;

import cn.leancloud.LCException;
import cn.leancloud.LCFriendship;
import cn.leancloud.LCFriendshipRequest;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.LCCallback;
import cn.leancloud.livequery.LiveQuery;
import cn.leancloud.livequery.LiveQueryCompletionHandler;
import cn.leancloud.livequery.LiveQueryEventHandler;

import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.exceptions.TapLoginFailError;
import com.tapsdk.bootstrap.tracker.LoginTrackerHelper;
import com.tapsdk.bootstrap.utils.BootstrapLogger;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.account.AccountUser;
import com.tds.common.account.LoginStatusManager;
import com.tds.common.account.TdsAccount.AccountType;
import com.tds.common.annotation.Keep;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.json.JSONException;
import org.json.JSONObject;

import cn.leancloud.sms.LCSMSOption;

import cn.leancloud.types.LCNull;

import cn.leancloud.annotation.LCClassName;

import io.reactivex.disposables.Disposable;

import com.google.gson.GsonBuilder;

import cn.leancloud.utils.StringUtil;

/**
 * Maps the LeanCloud "_User" class onto this type, so users loaded from the server become TDSUser
 * objects.
 */
@Keep
@LCClassName("_User")
public class TDSUser extends LCUser {

    /**
     * Callbacks fired by the LiveQuery handler in registerFriendshipNotification: one for a new
     * request addressed to this user, and two for a status change on a request this user sent.
     */
    public interface FriendshipNotification {
        void onNewRequestComing(LCFriendshipRequest request);
        void onRequestAccepted(LCFriendshipRequest request);
        void onRequestDeclined(LCFriendshipRequest request);
    }

    /**
     * Key of the user field that holds third-party login data, keyed by platform; getThirdAuth
     * reads it.
     */
    private static final String AUTHDATA_TAG = "authData";
    /**
     * Platform name under which TapTap login data is stored and looked up inside authData.
     */
    private static final String AUTHDATA_PLATFORM_TAP = "taptap";

    /**
     * Keys of the authData map built in onLoginSuccess; NICKNAME and AVATAR are also the user
     * field names that toJSONInfo reads.
     */
    protected static final String TAPTAP_OAUTH_ACCESS_TOKEN= "access_token";
    public static final String TAPTAP_OAUTH_NICKNAME = "nickname";
    protected static final String TAPTAP_OAUTH_USERNAME = "name";
    protected static final String TAPTAP_OAUTH_OPEN_ID = "openid";
    protected static final String TAPTAP_OAUTH_UNION_ID = "unionid";
    protected static final String TAPTAP_OAUTH_GENDER = "gender";
    public static final String TAPTAP_OAUTH_AVATAR = "avatar";
    protected static final String TAPTAP_OAUTH_TOKEN_TYPE = "token_type";
    protected static final String TAPTAP_OAUTH_KID = "kid";
    protected static final String TAPTAP_OAUTH_MAC_KEY = "mac_key";
    protected static final String TAPTAP_OAUTH_MAC_ALGORITHM = "mac_algorithm";

    // 用来管理好友状态的变化
    private LiveQuery friendshipQuery;

    static {
        // LeanCloud builds users of the registered class, so anonymous login yields a TDSUser.
        LCUser.alwaysUseSubUserClass(TDSUser.class);
    }

    public TDSUser() {
    }

    /**
     * Can return null when no user is cached, so the callers in this class check for null before
     * using the result.
     */
    public static TDSUser getCurrentUser() {
        return LCUser.getCurrentUser(TDSUser.class);
    }

    public static TDSUser currentUser() {
        return TDSUser.getCurrentUser();
    }

    public static TDSUser becomeWithSessionToken(String sessionToken) {
        return TDSUser.becomeWithSessionToken(sessionToken, false);
    }

    /**
     * blockingFirst holds the calling thread until the server answers and rethrows any failure
     * instead of emitting it.
     */
    public static TDSUser becomeWithSessionToken(String sessionToken, boolean shouldCreate) {
        return TDSUser.becomeWithSessionTokenInBackground(sessionToken, shouldCreate).blockingFirst();
    }

    public static Observable<TDSUser> becomeWithSessionTokenInBackground(String sessionToken) {
        return TDSUser.becomeWithSessionTokenInBackground(sessionToken, false);
    }

    /**
     * Passing TDSUser.class makes the parent build the result as this subclass.
     */
    public static Observable<TDSUser> becomeWithSessionTokenInBackground(String sessionToken, boolean shouldCreate) {
        return LCUser.becomeWithSessionTokenInBackground(sessionToken, shouldCreate, TDSUser.class);
    }

    /**
     * Reports a cached, saved user to LoginStatusManager: if authData exists, it goes along with
     * the object id, otherwise only the id is sent. Nothing is sent when there is no user or the
     * user has no object id.
     */
    public static void checkCacheUser() {
        TDSUser user = TDSUser.getCurrentUser();
        if (null != user && !TextUtils.isEmpty(user.getObjectId())) {
            Map<String, Object> map = TDSUser.getThirdAuth(user);
            if (null != map) {
                notifyLoginAndBindToListener(AccountType.TDS, user.getObjectId(), map);
            } else {
                TDSUser.notifyLoginStatusToListener(true);
            }
        }
    }

    /**
     * Returns the "taptap" entry of the current user's authData, or null when there is no user, no
     * object id, no authData, or the entry is not a map; e.g. authData {"taptap": {"openid": ...}}
     * yields the inner map.
     */
    public static Map<String, Object> getAssociatedTapTapAuthData() {
        TDSUser user = TDSUser.getCurrentUser();
        if (null != user && !TextUtils.isEmpty(user.getObjectId())) {
            Map<String, Object> map = TDSUser.getThirdAuth(user);
            if (null != map) {
                Object obj = map.get(TDSUser.AUTHDATA_PLATFORM_TAP);
                if (null != obj && obj instanceof Map) {
                    return (Map<String, Object>)obj;
                }
            }
        }
        return null;
    }

    /**
     * Any exception while reading authData becomes null, so callers need only a null check.
     */
    private static Map<String, Object> getThirdAuth(TDSUser user) {
        Map<String, Object> authData = null;
        try {
            if (null != user) {
                authData = user.getJSONObject(AUTHDATA_TAG);
            }
        } catch (Exception e) {
            authData = null;
        }
        return authData;
    }

    /**
     * 通过token登录
     *
     * @param token token登录
     */
    public static Observable<TDSUser> loginWithSessionToken(String token) {
        // A null or empty token fails through the returned Observable's onError instead of being
        // thrown.
        if (TextUtils.isEmpty(token)) {
            return Observable.error(new RuntimeException("invalid params token : " + token));
        }
        // shouldCreate is true here, unlike the convenience overloads. checkCacheUser then reads
        // the current user, so the notification describes whichever user is cached when this
        // emits.
        return becomeWithSessionTokenInBackground(token, true)
                .doOnNext(new Consumer<TDSUser>() {
                    @Override
                    public void accept(TDSUser user) throws Exception {
                        TDSUser.checkCacheUser();
                    }
                });
    }

    /**
     * Registers a one-shot result handler with TapTap, then starts the TapTap authorization. On
     * success the TapTap token and profile are exchanged for a LeanCloud user. Cancel, TapTap
     * error and LeanCloud error all reach callback.onFail as a TapLoginFailError. A null callback
     * stops the request before anything starts.
     */
    public static void loginWithTapTap(Activity activity, final Callback<TDSUser> callback, String... permissions) {
        if (null == callback) {
            BootstrapLogger.e("callback is null, ignore signin request.");
            return;
        }
        // The handler has to be registered before startTapLogin, otherwise a result that comes
        // back quickly would have no receiver.
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginCancel() {
                LCObject.logger.w("signinWithTaptap Cancelled");
                LoginTrackerHelper.authorizationCancel();
                if (null != callback) {
                    callback.onFail(new TapLoginFailError("login is cancelled."));
                }
            }

            @Override
            public void onLoginError(AccountGlobalError error) {
                LCObject.logger.w("signinWithTaptap Failed. cause: " + error.getMessage());
                LoginTrackerHelper.authorizationFail(error.getMessage());
                if (null != callback) {
                    callback.onFail(new TapLoginFailError(error.getMessage()));
                }
            }

            @Override
            public void onLoginSuccess(AccessToken token) {
                LCObject.logger.i("signinWithTapTap authorization succeed");
                LoginTrackerHelper.authorizationSuccess();

                // The profile is read after authorization succeeds; its openid, unionid, name and
                // avatar join the token fields in the map sent to the server.
                Profile profile = TapLoginHelper.getCurrentProfile();
                Map<String, Object> authData = new HashMap<>();
                authData.put(TDSUser.TAPTAP_OAUTH_ACCESS_TOKEN, token.access_token);
                authData.put(TDSUser.TAPTAP_OAUTH_KID, token.kid);
                authData.put(TDSUser.TAPTAP_OAUTH_MAC_KEY, token.mac_key);
                authData.put(TDSUser.TAPTAP_OAUTH_TOKEN_TYPE, token.token_type);
                authData.put(TDSUser.TAPTAP_OAUTH_MAC_ALGORITHM, token.mac_algorithm);
                authData.put(TDSUser.TAPTAP_OAUTH_OPEN_ID, profile.getOpenid());
                authData.put(TDSUser.TAPTAP_OAUTH_UNION_ID, profile.getUnionid());
                authData.put(TDSUser.TAPTAP_OAUTH_USERNAME, profile.getName());
                authData.put(TDSUser.TAPTAP_OAUTH_AVATAR, profile.getAvatar());
                // Logs in under the "taptap" platform. loginWithAuthData itself notifies
                // LoginStatusManager before onNext hands the user to the caller.
                TDSUser.loginWithAuthData(authData, TDSUser.AUTHDATA_PLATFORM_TAP)
                        .subscribe(new Observer<TDSUser>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(TDSUser tdsUser) {
                                LCObject.logger.i("TDSUser login succeed");
                                if (null != callback) {
                                    callback.onSuccess(tdsUser);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Server failures keep only their message, wrapped in a
                                // TapLoginFailError.
                                LCObject.logger.w("TDSUser login Failed. cause: " + e.getMessage());
                                if (null != callback) {
                                    callback.onFail(new TapLoginFailError(e.getMessage()));
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        });
        // The tracker records the start after the login flow has been launched.
        TapLoginHelper.startTapLogin(activity, permissions);
        LoginTrackerHelper.authorizationStart();
    }

    /**
     * 匿名登录
     */
    public static Observable<? extends TDSUser> logInAnonymously() {
        // The parent creates the anonymous user as a TDSUser, the class registered above.
        return LCUser.logInAnonymously()
                .map(new Function<LCUser, TDSUser>() {
                    @Override
                    public TDSUser apply(LCUser lcUser) throws Exception {
                        return (TDSUser)lcUser;
                    }
                })
                .doOnNext(new Consumer<TDSUser>() {
                    @Override
                    public void accept(TDSUser user) throws Exception {
                        // notifyLoginStatusToListener reads the current user's object id, so this
                        // relies on the anonymous user already being current when doOnNext runs.
                        TDSUser.notifyLoginStatusToListener(true);
                    }
                });
    }

    /**
     * A failure in TapTap logout is swallowed so that the LeanCloud logout and the logout
     * notification still run, in that order.
     */
    public static void logOut() {
        try {
            TapLoginHelper.logout();
        } catch (Exception e) {
        }
        LCUser.logOut();
        notifyLoginStatusToListener(false);
    }

    /**
     * After a successful login, the listener gets the new object id together with the same
     * platform and authData map that were passed in.
     */
    public static Observable<TDSUser> loginWithAuthData(final Map<String, Object> authData, final String platform) {
        return LCUser.loginWithAuthData(TDSUser.class, authData, platform)
                .doOnNext(new Consumer<TDSUser>() {
                    @Override
                    public void accept(TDSUser user) throws Exception {
                        notifyLoginAndBindToListener(AccountType.TDS, user.getObjectId(), platform, authData);
                    }
                });
    }

    /**
     * Same as the two-argument form, but with the union-id options passed to the server; the
     * listener still sees only platform and authData.
     */
    public static Observable<TDSUser> loginWithAuthData(final Map<String, Object> authData, final String platform,
            final String unionId, final String unionIdPlatform, final boolean unionMainAccount) {
        return LCUser.loginWithAuthData(TDSUser.class, authData, platform, unionId, unionIdPlatform, unionMainAccount)
                .doOnNext(new Consumer<TDSUser>() {
                    @Override
                    public void accept(TDSUser user) throws Exception {
                        notifyLoginAndBindToListener(AccountType.TDS, user.getObjectId(), platform, authData);
                    }
                });
    }

    /**
     * These account operations are blocked: each returns an Observable that fails at once, so the
     * error reaches the subscriber's onError instead of being thrown to the caller.
     */
    public static <T extends LCUser> Observable<T> logIn(String username, String password, Class<T> clazz) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static <T extends LCUser> Observable<T> loginByMobilePhoneNumber(String mPhoneNumber, String mPassword, Class<T> clazz) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<? extends LCUser> loginByMobilePhoneNumber(String mPhoneNumber, String mPassword) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<? extends LCUser> loginByEmail(String email, String password) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<? extends LCUser> loginBySMSCode(String mPhoneNumber, String mCode) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static <T extends LCUser> Observable<T> loginBySMSCode(String mPhoneNumber, String mCode, Class<T> clazz) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestLoginSmsCodeInBackground(String mPhoneNumber) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestLoginSmsCodeInBackground(String mPhoneNumber, String context) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static <T extends LCUser> Observable<T> signUpOrLoginByMobilePhoneInBackground(String mPhoneNumber, String mCode, Class<T> clazz) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    /**
     * Password reset and phone verification or update are blocked the same way, with an immediate
     * UnsupportedOperationException through onError.
     */
    public static Observable<LCNull> requestPasswordResetBySmsCodeInBackground(String mPhoneNumber) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestPasswordResetBySmsCodeInBackground(String mPhoneNumber, String context) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestMobilePhoneVerifyInBackground(String mPhoneNumber) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestMobilePhoneVerifyInBackground(String mPhoneNumber, String context) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> verifyMobilePhoneInBackground(String code) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestSMSCodeForUpdatingPhoneNumberInBackground(String mPhoneNumber, LCSMSOption option) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> requestSMSCodeForUpdatingPhoneNumberInBackground(LCUser user, String mPhoneNumber, LCSMSOption option) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> verifySMSCodeForUpdatingPhoneNumberInBackground(String mPhoneNumber, String code) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }

    public static Observable<LCNull> verifySMSCodeForUpdatingPhoneNumberInBackground(LCUser user, String mPhoneNumber, String code) {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }


    /**
     * 接受好友请求
     */
    @Override
    public Observable<LCFriendshipRequest> acceptFriendshipRequest(LCFriendshipRequest request, Map<String, Object> attributes) {
        return super.acceptFriendshipRequest(null, request, attributes);
    }

    /**
     * 异步申请添加好友
     *
     * @param friend     被申请成为好友的用户
     */
    public Observable<LCFriendshipRequest> applyFriendshipInBackground(TDSUser friend, Map<String, Object> attributes) {
        // Narrows the friend parameter to TDSUser and delegates to the parent unchanged.
        return super.applyFriendshipInBackground(friend, attributes);
    }

    /**
     * 异步关联第三方帐号
     *
     * @param authData     第三方用户标识
     * @param platform     第三方用户平台
     */
    @Override
    public Observable<LCUser> associateWithAuthData(final Map<String, Object> authData, final String platform) {
        // On success the returned user replaces the cached current user (second argument true)
        // before listeners hear of the bind, and the bind notification carries the caller's
        // platform and authData.
        return super.associateWithAuthData(authData, platform)
                .doOnNext(new Consumer<LCUser>() {
                    @Override
                    public void accept(LCUser lcUser) throws Exception {
                        changeCurrentUser(lcUser, true);
                        notifyBindSuccessToListener(platform, authData);
                    }
                });
    }

    @Override
    public Observable<LCUser> associateWithAuthData(final Map<String, Object> authData, final String platform,
                                                 final String unionId, final String unionIdPlatform,
                                                 final boolean unionMainAccount) {
        // Union-id form of the bind; the side effects and their order match the two-argument form.
        return super.associateWithAuthData(authData, platform, unionId, unionIdPlatform, unionMainAccount)
                .doOnNext(new Consumer<LCUser>() {
                    @Override
                    public void accept(LCUser lcUser) throws Exception {
                        changeCurrentUser(lcUser, true);
                        notifyBindSuccessToListener(platform, authData);
                    }
                });
    }

    /**
     * 取消关联
     *
     * @param platform 第三方用户平台
     */
    @Override
    public Observable<LCUser> dissociateWithAuthData(final String platform) {
        // Updates the cached current user first, then reports the unbind for the platform to
        // LoginStatusManager.
        return super.dissociateWithAuthData(platform)
                .doOnNext(new Consumer<LCUser>() {
                    @Override
                    public void accept(LCUser lcUser) throws Exception {
                        changeCurrentUser(lcUser, true);
                        LoginStatusManager.notifyUnBindSuccess(platform);
                    }
                });
    }

    /**
     * 拒绝好友请求
     *
     * @param request 请求
     */
    @Override
    public Observable<LCFriendshipRequest> declineFriendshipRequest(LCFriendshipRequest request) {
        return super.declineFriendshipRequest(null, request);
    }

    /**
     * 删除好友请求
     *
     * @param request 请求
     */
    public Observable<Boolean> deleteFriendshipRequest(LCFriendshipRequest request) {
        // A null request emits FALSE without any server call. A successful delete maps to TRUE,
        // and a failed delete arrives through onError, so FALSE never means a failed delete.
        if (request == null) {
            return Observable.just(Boolean.FALSE);
        }
        return request.deleteInBackground()
                .map(new Function<LCNull, Boolean>() {
                    @Override
                    public Boolean apply(LCNull lcNull) throws Exception {
                        return Boolean.TRUE;
                    }
                });
    }

    /**
     * Takes the parent's friendship query and keeps only rows whose friendStatus is true.
     */
    public LCQuery<LCFriendship> friendshipQuery() {
        LCQuery<LCFriendship> query = super.friendshipQuery(false);
        query.whereEqualTo("friendStatus", Boolean.TRUE);
        return query;
    }

    @Override
    public LCQuery<LCFriendshipRequest> friendshipRequestQuery(int status, boolean includeUser, boolean includeFriend) {
        return super.friendshipRequestQuery(status, includeUser, includeFriend);
    }

    /**
     * The preconditions (non-null notify, saved and authenticated user) report failure through
     * callback.internalDone and return before any subscription. The LiveQuery is built once per
     * instance and reused, but the handler is replaced and the subscription renewed on every call.
     */
    public void registerFriendshipNotification(final FriendshipNotification notify, final LCCallback<LCNull> callback) {
        if (null == notify) {
            if (null != callback) {
                callback.internalDone(new LCException(new IllegalArgumentException("FriendshipNotification is null")));
            }
            return;
        }
        if (StringUtil.isEmpty(getObjectId()) || !isAuthenticated()) {
            if (null != callback) {
                callback.internalDone(new LCException(new IllegalStateException("current user is not authenticated.")));
            }
            return;
        }
        if (friendshipQuery == null) {
            // Matches requests where this user is either the "user" or the "friend" side, so the
            // subscription sees both requests sent and requests received.
            LCQuery<LCFriendshipRequest> queryUser = new LCQuery<>("_FriendshipRequest");
            queryUser.whereEqualTo("user", this);
            LCQuery<LCFriendshipRequest> queryFriend = new LCQuery<>("_FriendshipRequest");
            queryFriend.whereEqualTo("friend", this);
            List<LCQuery<LCFriendshipRequest>> queryList = Arrays.asList(queryUser, queryFriend);
            LCQuery<LCFriendshipRequest> query = LCQuery.or(queryList);
            friendshipQuery = LiveQuery.initWith(query);
        }
        // Setting the handler replaces any earlier one, so only the notify from the latest
        // registration receives events.
        friendshipQuery.setHandler(new LiveQueryEventHandler() {
            @Override
            public void onObjectCreated(LCObject lcObject) {
                // 新好友请求
                if (null != lcObject && lcObject instanceof LCFriendshipRequest) {
                    LCFriendshipRequest request = (LCFriendshipRequest)lcObject;
                    // 对新请求进行过滤
                    if (null != request.getFriend() && request.getFriend().getObjectId().equals(TDSUser.this.getObjectId())) {
                        notify.onNewRequestComing(request);
                    }
                }
            }
            @Override
            public void onObjectUpdated(LCObject lcObject, List<String> updatedKeys) {
                // 对方 accept 或 decline
                if (null != lcObject && lcObject instanceof LCFriendshipRequest && null != updatedKeys && updatedKeys.contains("status")) {
                    LCFriendshipRequest request = (LCFriendshipRequest)lcObject;
                    // 对方通过本人的好友请求
                    if (null == request.getSourceUser() || !request.getSourceUser().getObjectId().equals(TDSUser.this.getObjectId())) {
                        return;
                    }
                    String status = request.getString("status");
                    // Matched without regard to case; any status other than accepted or declined
                    // fires nothing.
                    if ("accepted".equalsIgnoreCase(status)) {
                        notify.onRequestAccepted(request);
                    } else if ("declined".equalsIgnoreCase(status)) {
                        notify.onRequestDeclined(request);
                    }
                }
            }
        }); // end setHandler
        // The callback receives the subscribe result's exception unchanged.
        friendshipQuery.subscribe(new LiveQueryCompletionHandler() {
            @Override
            public void done(LCException e) {
                if (null != callback) {
                    callback.internalDone(e);
                }
            }
        });

    }

    /**
     * An empty handler is installed before unsubscribing, so events that arrive during the
     * unsubscribe are dropped. The query object is kept and reused by the next registration.
     * Without a query, the callback completes at once with null.
     */
    public void unregisterFriendshipNotification(final LCCallback<LCNull> callback) {
        if (null != friendshipQuery) {
            friendshipQuery.setHandler(new LiveQueryEventHandler() {

            });
            friendshipQuery.unsubscribe(new LiveQueryCompletionHandler() {
                @Override
                public void done(LCException e) {
                    if (null != callback) {
                        callback.internalDone(e);
                    }
                }
            });
        } else {
            if (null != callback) {
                callback.internalDone(null);
            }
        }
    }

    @Override
    public void signUp() {
        // Unlike signUpInBackground, this throws synchronously to the caller.
        throw new UnsupportedOperationException("request is not supported.");
    }

    @Override
    public Observable<LCUser> signUpInBackground() {
        return Observable.error(new UnsupportedOperationException("request is not supported."));
    }


    /**
     * The true branch dereferences the current user, so a logged-in user is required when it is
     * called; false reports a TDS logout.
     */
    private static void notifyLoginStatusToListener(boolean isTDSLoggedIn) {
        if (isTDSLoggedIn) {
            LoginStatusManager.notifyLoginSuccess(AccountType.TDS
                    , TDSUser.getCurrentUser().getObjectId());
        } else {
            LoginStatusManager.notifyLogout(AccountType.TDS);
        }
    }

    /**
     * Builds the account record without a platform; checkCacheUser uses this with the whole
     * authData map.
     */
    private static void notifyLoginAndBindToListener(AccountType type, String objectId, Map<String, Object> info) {
        LoginStatusManager.notifyLoginSuccess(new AccountUser(type, objectId, info));
    }

    /**
     * Builds the account record with the login platform; used by both loginWithAuthData forms.
     */
    private static void notifyLoginAndBindToListener(AccountType type, String objectId, String platform, Map<String, Object> info) {
        LoginStatusManager.notifyLoginSuccess(new AccountUser(type, objectId, platform, info));
    }

    private static void notifyBindSuccessToListener(String platform, Map<String, Object> info) {
        LoginStatusManager.notifyBindSuccess(platform, info);
    }

    /**
     * Builds a flat JSON string of the user. Because org.json drops a key whose value is null,
     * fields that are missing on the user are left out. serverData is embedded as a Gson-produced
     * string, not as a nested object.
     */
    public String toJSONInfo() {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("uuid", getObjectId());
            userJson.put("userName", getUsername());
            userJson.put("phoneNumber", getMobilePhoneNumber());
            userJson.put("email", getEmail());
            userJson.put("sessionToken", getSessionToken());
            userJson.put("isMobilePhoneVerified", isMobilePhoneVerified());
            userJson.put("isAuthenticated", isAuthenticated());
            userJson.put("isAnonymous", isAnonymous());
            userJson.put("shortId", get("shortId"));
            userJson.put("nickName", get(TAPTAP_OAUTH_NICKNAME));
            userJson.put("avatar", get(TAPTAP_OAUTH_AVATAR));
            userJson.put("serverData", new GsonBuilder()
                    .create()
                    .toJson(getServerData()));
        } catch (JSONException e) {
            // A JSONException is printed, and the fields put before it are still returned.
            e.printStackTrace();
        }
        return userJson.toString();
    }
}
