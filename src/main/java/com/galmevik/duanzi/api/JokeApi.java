/*
 * Builds endpoint address strings and JSON request bodies for the joke service. Each Url method
 * appends a fixed path to one base address, and each Params method starts from
 * HttpUtils.buildCommonParams, adds request fields and returns the object's JSON text. Most bodies
 * add a UserId read from the CurrentUser singleton at call time, so a body reflects whichever user
 * is current when it is built. A JSONException from put is swallowed, silently in most methods and
 * printed in a few, and the text built so far is still returned.
 */
package com.galmevik.duanzi.api;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JokeApi {
    
    private static String baseUrl() {
        // Plain http scheme with an explicit port; when these URLs pass through
        // HttpUtils.sendRequest, extractHost takes the host and port from this string for the
        // Referer.
        return "http://api.example:9004/joke/interfaces";
    }
    
    public static String loginUrl() {
        // Every Url method concatenates onto baseUrl, so changing the base moves all endpoints at
        // once while the path suffixes stay fixed.
        return baseUrl() + "/user/login.do";
    }
    
    public static String loginParams(String phoneNumber, String passwd) {
        // The phone number and password go in as ordinary JSON fields next to the common channel
        // and device fields, with no UserId.
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Passwd", passwd);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String registerUrl() {
        return baseUrl() + "/user/register.do";
    }
    
    public static String registerParams(String phoneNumber, String passwd, String identificationCode) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        AppUtils.readAssetConfig(JokeApplication.getAppContext());
        try {
            // Type codes in this class: registration sends 1, WeChat binding 2, QQ binding 3, and
            // touristLoginParams also sends 1.
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Type", 1);
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Passwd", passwd);
            jsonObject.put("IdentificationCode", identificationCode);
            // ParentInviteCode is added only when the current user is a tourist, using the value
            // from AppUtils.readAssetConfig; for any other user the key is absent.
            if (CurrentUser.getInstance().isTourist()) {
                jsonObject.put("ParentInviteCode", AppUtils.readAssetConfig(JokeApplication.getAppContext()));
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * The builders in this class that send OpenId are bindWeChatParams, bindQQParams,
     * thirdLoginFullParams and touristLoginParams.
     */
    public static String thirdPartyLoginUrl() {
        return baseUrl() + "/user/thirdLogin.do";
    }
    
    /**
     * Same fields as bindQQParams except that Type is 2; both also send the current UserId and the
     * tourist-only invite code.
     */
    public static String bindWeChatParams(String openId, String nickName, String iconUrl, int sex) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Type", 2);
            jsonObject.put("OpenId", openId);
            jsonObject.put("NickName", nickName);
            jsonObject.put("IconUrl", iconUrl);
            jsonObject.put("Sex", sex);
            if (CurrentUser.getInstance().isTourist()) {
                jsonObject.put("ParentInviteCode", AppUtils.readAssetConfig(JokeApplication.getAppContext()));
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * Identical to bindWeChatParams apart from Type 3, so the two have to be kept in step when
     * fields are added.
     */
    public static String bindQQParams(String openId, String nickName, String iconUrl, int sex) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Type", 3);
            jsonObject.put("OpenId", openId);
            jsonObject.put("NickName", nickName);
            jsonObject.put("IconUrl", iconUrl);
            jsonObject.put("Sex", sex);
            if (CurrentUser.getInstance().isTourist()) {
                jsonObject.put("ParentInviteCode", AppUtils.readAssetConfig(JokeApplication.getAppContext()));
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * Unlike the bind methods, this reads no UserId, and both Type and ParentInviteCode come from
     * the caller, so the invite code is sent for any user. A null code leaves the key out, because
     * JSONObject.put with a null value removes the name.
     */
    public static String thirdLoginFullParams(String openId, String nickName, String iconUrl, int sex, String parentInviteCode, int type) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("OpenId", openId);
            jsonObject.put("NickName", nickName);
            jsonObject.put("IconUrl", iconUrl);
            jsonObject.put("Sex", sex);
            jsonObject.put("Type", type);
            jsonObject.put("ParentInviteCode", parentInviteCode);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * Builds a tourist identity from openId alone: a fixed nickname, an empty icon URL, Sex 0,
     * IsTourist 1 and Type 1.
     */
    public static String touristLoginParams(String openId) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("OpenId", openId);
            jsonObject.put("NickName", "游客");
            jsonObject.put("IconUrl", "");
            jsonObject.put("Sex", 0);
            jsonObject.put("IsTourist", 1);
            jsonObject.put("Type", 1);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String requestCodeUrl() {
        return baseUrl() + "/user/requestIdentificationCode.do";
    }
    
    /**
     * type is passed through unchanged, so its meaning is set by the callers.
     */
    public static String requestCodeParams(String phoneNumber, int type) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Type", type);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String resetPasswdUrl() {
        return baseUrl() + "/user/resetPasswd.do";
    }
    
    /**
     * Sends the same three phone fields as registerParams but without UserId, Type or the tourist
     * check.
     */
    public static String resetPasswdParams(String phoneNumber, String passwd, String identificationCode) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Passwd", passwd);
            jsonObject.put("IdentificationCode", identificationCode);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * Differs from registerParams by taking the invite code from the caller for any user and by
     * sending no UserId or Type.
     */
    public static String registerWithInviteCodeParams(String phoneNumber, String passwd, String identificationCode, String inviteCode) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Passwd", passwd);
            jsonObject.put("IdentificationCode", identificationCode);
            jsonObject.put("ParentInviteCode", inviteCode);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * 用户模块
     */
    public static String myInfoUrl() {
        return baseUrl() + "/user/myInfo.do";
    }

    public static String myInfoParams() {
        // Adds only UserId to the common fields; incomeDetailParams, friendListParams,
        // friendRuleParams, pushTaskParams, gainShareRewardParams, exchangeRecordParams and
        // reportVideoOpenParams build the same body.
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String bindingUrl() {
        // The path text is used exactly as written, so changing its spelling changes the endpoint
        // that is called.
        return baseUrl() + "/user/bingding.do";
    }

    public static String submitInviteCodeUrl() {
        return baseUrl() + "/user/submitInviteCode.do";
    }

    public static String submitInviteCodeParams(String code) {
        // The code argument is sent as ParentInviteCode along with the current UserId, whether or
        // not the user is a tourist.
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("ParentInviteCode", code);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String messageListUrl() {
        return baseUrl() + "/other/messageList.do";
    }

    public static String messageParams(String maxId) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // The maxId argument is sent under the key MessageId, not MaxId.
            jsonObject.put("MessageId", maxId);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String incomeDetailListUrl() {
        return baseUrl() + "/user/incomeDetailList.do";
    }

    public static String incomeDetailParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String updateUserInfoUrl() {
        return baseUrl() + "/user/updateUserInfo.do";
    }

    /**
     * Birthday and IconName are sent as the strings given, with no format check, and a null value
     * drops its key.
     */
    public static String updateUserInfoParams(String iconName, String nickName, int sex, String birthday) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("IconName", iconName);
            jsonObject.put("NickName", nickName);
            jsonObject.put("Sex", sex);
            jsonObject.put("Birthday", birthday);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String uploadHeadIconUrl() {
        return baseUrl() + "/user/uploadHeadIcon.do";
    }
    
    public static String myCollectUrl() {
        return baseUrl() + "/user/myCollect.do";
    }
    
    public static String collectUrl() {
        return baseUrl() + "/user/collect.do";
    }

    public static String collectListParams(int page) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // page goes out as PageNo, a JSON number, so page 2 gives "PageNo":2.
            jsonObject.put("PageNo", page);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    /**
     * 笑话模块
     */
    public static String jokeListNewUrl() {
        return baseUrl() + "/joke/jokeListNew.do";
    }

    /**
     * The id and time bounds and adStart are strings and appear quoted in the JSON, while method
     * and jokeType are ints and appear unquoted, with jokeType under the key Type. A null bound is
     * dropped, e.g. a null jokeMinId leaves JokeMinId out of the body.
     */
    public static String jokeListNewParams(String jokeMaxId,String jokeMinId,
    		String jokeMaxTime,String jokeMinTime,String adStart,
    		int method,int jokeType) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("JokeMaxId", jokeMaxId);
            jsonObject.put("JokeMinId", jokeMinId);
            jsonObject.put("JokeMaxTime", jokeMaxTime);
            jsonObject.put("JokeMinTime", jokeMinTime);
            jsonObject.put("AdStart", adStart);
            jsonObject.put("Method", method);
            jsonObject.put("Type", jokeType);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String jokeDetailUrl() {
        return baseUrl() + "/joke/jokeDetail.do";
    }

    public static String jokeDetailParams(String jid) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();

        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // The joke id goes under Jid next to the current UserId.
            jsonObject.put("Jid", jid);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String jokeCommentUrl() {
        return baseUrl() + "/joke/jokeComment.do";
    }

    /**
     * Order and PageNo are ints and MaxId is a string, so a maxId of "12" is written quoted as
     * "MaxId":"12".
     */
    public static String jokeCommentListParams(String jid, int order, String maxId, int pageNo) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Jid", jid);
            jsonObject.put("Order", order);
            jsonObject.put("MaxId", maxId);
            jsonObject.put("PageNo", pageNo);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String commentReplyUrl() {
        return baseUrl() + "/joke/commentReply.do";
    }

    public static String commentReplyListParams(String cid, int pageNo) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // Keyed by the comment id Cid rather than the joke id Jid.
            jsonObject.put("Cid", cid);
            jsonObject.put("PageNo", pageNo);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String publishCommentParams(String jid, String content) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Jid", jid);
            // The content is sent as given; JSONObject escapes quotes and control characters when
            // toString runs.
            jsonObject.put("Content", content);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String publishCommentUrl() {
        return baseUrl() + "/joke/publishComment.do";
    }
    
    public static String publishReplyParams(String cid, String content, String toUserId) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Cid", cid);
            jsonObject.put("Content", content);
            // toUserId goes under ToUserId alongside the current UserId from CurrentUser.
            jsonObject.put("ToUserId", toUserId);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String publishReplyUrl() {
        return baseUrl() + "/joke/publishReply.do";
    }
    
    public static String reportCommentPraiseParams(String cid) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // Only the comment id and UserId are added.
            jsonObject.put("Cid", cid);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    
    public static String reportCommentPraiseUrl() {
        // Report endpoints sit under the /report path rather than /joke.
        return baseUrl() + "/report/reportCommentPraise.do";
    }

    public static String reportJokeUrl() {
        return baseUrl() + "/report/reportJoke.do";
    }

    /**
     * type is an int here, so Type is written unquoted, whereas reportParams takes a String type
     * and writes it quoted, e.g. "Type":1 here against "Type":"1" there.
     */
    public static String collectParams(String jid, int type) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Jid", jid);
            jsonObject.put("Type", type);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String reportParams(String jid, String type, String reportType) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Jid", jid);
            jsonObject.put("Type", type);
            // Both Type and ReportType are strings from the caller and are sent without checks.
            jsonObject.put("ReportType", reportType);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * 新闻模块
     */
    public static String newsListUrl() {
        return baseUrl() + "/news/newsList.do";
    }

    /**
     * Same paging shape as jokeListNewParams, minus the id bounds and the Type field.
     */
    public static String newsListParams(String newsMaxTime,String newsMinTime,
    		String adStart,int method) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("NewsMaxTime", newsMaxTime);
            jsonObject.put("NewsMinTime", newsMinTime);
            jsonObject.put("AdStart", adStart);
            jsonObject.put("Method", method);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String newsDetailUrl() {
        return baseUrl() + "/news/newsDetail.do";
    }

    public static String newsDetailParams(String nid) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Nid", nid);
        } catch (JSONException e) {
            // One of the few builders that prints a JSONException instead of ignoring it; the
            // returned text is the same either way.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 广告模块
     */
    public static String adInfoUrl() {
        return baseUrl() + "/ad/adInfo.do";
    }

    public static String adInfoParams(String adId) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // adId is sent as a string under AdId.
            jsonObject.put("AdId", adId);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String reportAdUrl() {
        return baseUrl() + "/report/reportAd.do";
    }

    /**
     * md5 and pkgName are passed through as given; nothing here computes or checks the digest.
     */
    public static String adReportParams(int type, String adId, String pkgName, String md5) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Type", type);
            jsonObject.put("AdId", adId);
            jsonObject.put("PkgName", pkgName);
            jsonObject.put("Md5", md5);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Sends placeId and an int type; the report path for ad places ends in reportAdPlaceNew.do.
     */
    public static String adPlaceParams(String placeId, int type) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("PlaceId", placeId);
            jsonObject.put("Type", type);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String reportAdPlaceUrl() {
        return baseUrl() + "/report/reportAdPlaceNew.do";
    }

    /**
     * 任务模块
     */
    public static String openTimeParams(int time) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // Both this method and reportOpenTimeParams send OpenTime, but only
            // reportOpenTimeParams adds a Type, taken from its taskId.
            jsonObject.put("OpenTime", time);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String reportOpenTimeUrl() {
        return baseUrl() + "/task/reportOpenTime.do";
    }

    public static String allTaskUrl() {
        return baseUrl() + "/task/getAllTask.do";
    }

    public static String gainReadRewardUrl() {
        return baseUrl() + "/task/gainReadReward.do";
    }

    public static String gainReadRewardParams(int type) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // Sends type under Type with UserId; exchangeProductParams builds the same body.
            jsonObject.put("Type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String reportOpenTimeParams(int taskId, int time) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // taskId is stored under the key Type, not under a TaskId key.
            jsonObject.put("Type", taskId);
            jsonObject.put("OpenTime", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 邀请奖励
     */
    public static String friendListUrl() {
        return baseUrl() + "/user/friendList.do";
    }

    public static String friendListParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String friendRuleUrl() {
        return baseUrl()+"/user/friendRule.do";
    }

    public static String friendRuleParams(){
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String pushTaskUrl() {
        return baseUrl()+"/task/push.do";
    }

    public static String pushTaskParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String gainShareRewardUrl() {
        return baseUrl()+"/task/gainShareReward.do";
    }

    public static String gainShareRewardParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String gainPushRewardUrl() {
        return baseUrl()+"/task/gainPushReward.do";
    }

    public static String deviceRegisterUrl() {
        return baseUrl()+"/device/deviceRegister.do";
    }

    /**
     * 兑换
     */
    public static String exchangeProductUrl() {
        return baseUrl()+"/exchange/getExchangeProduct.do";
    }

    public static String exchangeProductParams(int type) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("Type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String submitExchangeUrl() {
        return baseUrl()+"/exchange/submitExchange.do";
    }

    /**
     * productId, account and realName go in as plain string fields next to UserId.
     */
    public static String submitExchangeParams(String productId, String account, String realName)
    {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("ProductId", productId);
            jsonObject.put("Account", account);
            jsonObject.put("RealName", realName);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String exchangeRecordUrl() {
        return baseUrl()+"/exchange/getExchangeRecord.do";
    }

    public static String exchangeRecordParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String upgradeUrl() {
        return baseUrl()+"/other/upgrade.do";
    }

    /**
     * Holds only ChannelId and MobileInfo, with no UserId.
     */
    public static String commonParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        return jsonObject.toString();
    }

    public static String pushParams(String pushId) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            // pushId goes under PushId next to UserId.
            jsonObject.put("PushId", pushId);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public static String reportVideoOpenUrl() {
        return baseUrl()+"/task/reportVideoOpen.do";
    }

    public static String reportVideoOpenParams() {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String reportUserTimeUrl() {
        return baseUrl()+"/report/reportUserTime.do";
    }

    /**
     * time is a boxed Long, so a null removes the UserTime key instead of sending JSON null, and
     * 3600L is written as 3600.
     */
    public static String reportUserTimeParams(Long time) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("UserId", CurrentUser.getInstance().getUserId());
            jsonObject.put("UserTime", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * jsonArray is nested under PackageNameList, with no UserId; because toString serializes it
     * here, later changes to jsonArray do not affect the returned text.
     */
    public static String checkUpgradeParams(JSONArray jsonArray) {
        JSONObject jsonObject = HttpUtils.buildCommonParams();
        try {
            jsonObject.put("PackageNameList", jsonArray);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
    public static String gainOnlineRewardUrl() {
        return baseUrl() + "/task/gainOnlineReward.do";
    }
}
