// Part of the STAND-IN SERVER (see StubServer.java): not the app's real backend.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State and endpoints of the stand-in server (see StubServer). Every reply is computed from the
 * request and the state held here, loaded from data/*.json. Callers hold this object's lock.
 */
final class Api {
    static final String MEDIA = StubServer.HOST + "/media/";

    /** A failure the app shows: the reply's top-level "Error". */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    static final class User {
        String id, phone = "", passwd = "", touristId = "", wxId = "", wxNick = "", qqId = "", qqNick = "";
        String nick = "", iconName = "", iconUrl = "", birthday = "", inviteCode = "", parent = "";
        int sex, tourist, balance, friendCoins;
        final List<JSONObject> income = new ArrayList<>();   // newest first
        final List<String> collects = new ArrayList<>();     // newest last
        final List<JSONObject> orders = new ArrayList<>();   // newest first
        final Set<String> praised = new HashSet<>(), reported = new HashSet<>(), praisedComments = new HashSet<>(),
                readMessages = new HashSet<>(), pushesShown = new HashSet<>(), pushesGained = new HashSet<>(),
                sprogDone = new HashSet<>();
        final Map<Integer, String[]> lastAccount = new HashMap<>();
        boolean videoOpened;
        // today's state, reset when the day changes
        String day = "";
        final Set<String> dailyDone = new HashSet<>(), onlineTaken = new HashSet<>();
        int readRewards, videoRewards, shares, readSecs, videoSecs;
        long firstSeen, extraSecs, claimBase;
    }

    final File dir;
    final JSONObject cfg;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<JSONObject> jokes = new ArrayList<>();      // oldest first
    final List<JSONObject> comments = new ArrayList<>();   // oldest first, each with "Replies"
    final List<JSONObject> news = new ArrayList<>();       // oldest first
    final Map<String, JSONObject> ads = new LinkedHashMap<>(), products = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, byte[]> icons = new HashMap<>();
    final Map<String, List<String>> log = new HashMap<>();
    final Map<String, List<JSONObject>> records = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 10001, nextCid = 5001, nextReply = 7001, nextIcon = 1;

    Api(File dir) throws IOException, JSONException {
        this.dir = dir;
        cfg = read("config.json");
        JSONArray us = read("users.json").getJSONArray("Users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getString("UserId");
            u.phone = o.optString("PhoneNumber");
            u.passwd = o.optString("Passwd");
            u.wxId = o.optString("WxOpenId");
            u.wxNick = o.optString("WxNickName");
            u.qqId = o.optString("QqOpenId");
            u.qqNick = o.optString("QqNickName");
            u.nick = o.optString("NickName");
            u.iconName = o.optString("IconName");
            u.sex = o.optInt("Sex");
            u.birthday = o.optString("Birthday");
            u.inviteCode = o.optString("InviteCode");
            u.parent = o.optString("ParentInviteCode");
            u.balance = o.optInt("Balance");
            u.friendCoins = o.optInt("FriendCoins");
            for (String jid : strings(o.optJSONArray("Collects"))) u.collects.add(jid);
            for (JSONObject e : objects(o.optJSONArray("Income"))) u.income.add(0, e);
            for (JSONObject e : objects(o.optJSONArray("Orders"))) u.orders.add(0, e);
            users.put(u.id, u);
            nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
        }
        for (User u : users.values()) {
            for (JSONObject t : objects(cfg.getJSONArray("SprogTasks"))) {
                if (sprogMet(u, t.getString("Key"))) u.sprogDone.add(t.getString("Key")); // earned before the seed
            }
        }
        JSONObject j = read("jokes.json");
        jokes.addAll(objects(j.getJSONArray("Jokes")));
        comments.addAll(objects(j.getJSONArray("Comments")));
        for (JSONObject c : comments) {
            if (!c.has("Replies")) c.put("Replies", new JSONArray());
            nextCid = Math.max(nextCid, c.getInt("Cid") + 1);
            for (JSONObject r : objects(c.getJSONArray("Replies"))) nextReply = Math.max(nextReply, r.getInt("Id") + 1);
        }
        news.addAll(objects(read("news.json").getJSONArray("News")));
        for (JSONObject a : objects(cfg.getJSONArray("Ads"))) ads.put(a.getString("AdId"), a);
        for (JSONObject p : objects(cfg.getJSONArray("Products"))) products.put(p.getString("ProductId"), p);
    }

    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "data/" + name).toPath()), StandardCharsets.UTF_8));
    }

    /** One API call; null for an unknown endpoint. */
    JSONObject call(String path, JSONObject q) {
        log.computeIfAbsent(path, k -> new ArrayList<>()).add(String.valueOf(q));
        JSONObject r = new JSONObject();
        try {
            if (q == null) throw new Fail("参数错误");
            switch (path) {
                case "/user/login.do": login(q, r); break;
                case "/user/register.do": register(q, r); break;
                case "/user/requestIdentificationCode.do": requestCode(q); break;
                case "/user/resetPasswd.do": resetPasswd(q); break;
                case "/user/thirdLogin.do": thirdLogin(q, r); break;
                case "/user/myInfo.do": myInfo(q, r); break;
                case "/user/updateUserInfo.do": updateUserInfo(q); break;
                case "/user/submitInviteCode.do": submitInviteCode(q); break;
                case "/user/bingding.do": binding(q); break;
                case "/user/incomeDetailList.do": r.put("IncomeDetailList", new JSONArray(need(q).income)); break;
                case "/user/friendRule.do": r.put("FriendAmount", String.valueOf(need(q).friendCoins)); break;
                case "/user/friendList.do": friendList(q, r); break;
                case "/user/collect.do": collect(q, r); break;
                case "/user/myCollect.do": myCollect(q, r); break;
                case "/joke/jokeListNew.do": jokeList(q, r); break;
                case "/joke/jokeDetail.do": jokeDetail(q, r); break;
                case "/joke/jokeComment.do": jokeComment(q, r); break;
                case "/joke/commentReply.do": commentReply(q, r); break;
                case "/joke/publishComment.do": publishComment(q); break;
                case "/joke/publishReply.do": publishReply(q); break;
                case "/report/reportCommentPraise.do": praiseComment(q); break;
                case "/report/reportJoke.do": reportJoke(q, r); break;
                case "/news/newsList.do": newsList(q, r); break;
                case "/news/newsDetail.do": newsDetail(q, r); break;
                case "/task/getAllTask.do": allTasks(q, r); break;
                case "/task/gainOnlineReward.do": onlineReward(q, r); break;
                case "/task/gainReadReward.do": readReward(q, r); break;
                case "/task/gainShareReward.do": shareReward(q, r); break;
                case "/task/gainPushReward.do": pushReward(q, r); break;
                case "/task/reportOpenTime.do": openTime(q, r); break;
                case "/task/reportVideoOpen.do": videoOpen(q, r); break;
                case "/task/push.do": push(q, r); break;
                case "/other/upgrade.do": upgrade(q, r); break;
                case "/other/messageList.do": messages(q, r); break;
                case "/device/deviceRegister.do": deviceRegister(q); break;
                case "/ad/adInfo.do": adInfo(q, r); break;
                case "/report/reportAd.do": store("reportAd", q, "Type", "AdId", "PkgName", "Md5"); break;
                case "/report/reportAdPlaceNew.do": store("reportAdPlace", q, "PlaceId", "Type"); break;
                case "/report/reportUserTime.do": store("reportUserTime", q, "UserTime"); break;
                case "/exchange/getExchangeProduct.do": exchangeProducts(q, r); break;
                case "/exchange/submitExchange.do": submitExchange(q); break;
                case "/exchange/getExchangeRecord.do": r.put("List", new JSONArray(need(q).orders)); break;
                default: return null;
            }
        } catch (Fail f) {
            r = error(f.getMessage());
        } catch (JSONException e) {
            r = error("服务器错误: " + e.getMessage());
        }
        return r;
    }

    private static JSONObject error(String message) {
        JSONObject r = new JSONObject();
        try {
            r.put("Error", message);
        } catch (JSONException ignored) {
            // a string value always goes in
        }
        return r;
    }

    // ---- accounts

    private void login(JSONObject q, JSONObject r) throws JSONException {
        User u = byPhone(q.optString("PhoneNumber"));
        if (u == null) throw new Fail("该手机号未注册");
        if (!u.passwd.equals(q.optString("Passwd"))) throw new Fail("密码错误");
        r.put("UserId", u.id);
    }

    private void requestCode(JSONObject q) {
        String phone = phone(q);
        int digits = 4 + random.nextInt(3);
        int low = (int) Math.pow(10, digits - 1);
        codes.put(phone, String.valueOf(low + random.nextInt(9 * low)));
    }

    private void register(JSONObject q, JSONObject r) throws JSONException {
        String phone = phone(q);
        if (byPhone(phone) != null) throw new Fail("该手机号已注册");
        String passwd = passwd(q);
        code(phone, q);
        User u = users.get(q.optString("UserId"));
        if (u == null || u.tourist != 1) {
            u = newUser("");
        } else if ("游客".equals(u.nick)) {
            u.nick = "用户" + phone.substring(7);
        }
        u.phone = phone;
        u.passwd = passwd;
        u.tourist = 0;
        if (u.nick.isEmpty()) u.nick = "用户" + phone.substring(7);
        link(u, q.optString("ParentInviteCode"));
        checkTasks(u);
        r.put("UserId", u.id);
    }

    private void resetPasswd(JSONObject q) {
        String phone = phone(q);
        User u = byPhone(phone);
        if (u == null) throw new Fail("该手机号未注册");
        String passwd = passwd(q);
        code(phone, q);
        u.passwd = passwd;
    }

    private void thirdLogin(JSONObject q, JSONObject r) throws JSONException {
        String openId = q.optString("OpenId");
        if (q.optInt("IsTourist") == 1) {
            User u = null;
            for (User x : users.values()) {
                if (x.tourist == 1 && !openId.isEmpty() && x.touristId.equals(openId)) u = x;
            }
            if (u == null) {
                u = newUser(q.optString("NickName", "游客"));
                u.tourist = 1;
                u.touristId = openId;
            }
            r.put("UserId", u.id);
            return;
        }
        int type = q.optInt("Type");
        if (type != 1 && type != 2) throw new Fail("不支持的登录方式");
        if (openId.isEmpty()) throw new Fail("授权失败，请重试");
        User u = byOpenId(type == 1, openId);
        if (u == null) {
            u = newUser(q.optString("NickName"));
            if (type == 1) {
                u.wxId = openId;
                u.wxNick = u.nick;
            } else {
                u.qqId = openId;
                u.qqNick = u.nick;
            }
            u.iconUrl = q.optString("IconUrl");
            u.sex = q.optInt("Sex");
            link(u, q.optString("ParentInviteCode"));
            checkTasks(u);
        }
        r.put("UserId", u.id);
    }

    private void myInfo(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        r.put("FriendShareUrl", StubServer.HOST + "/page/invite");
        r.put("FriendShareIcon", MEDIA + cfg.getString("ShareIcon"));
        r.put("FriendShareDesc", cfg.getString("FriendShareDesc"));
        r.put("FriendShareTitle", cfg.getString("FriendShareTitle"));
        r.put("BannerUrl", MEDIA + cfg.getString("Banner"));
        r.put("InviteCode", u.inviteCode);
        r.put("ParentInviteCode", u.parent);
        r.put("IsTourist", u.tourist);
        r.put("Balance", u.balance);
        r.put("DailyAmount", dailyAmount(u));
        r.put("NickName", u.nick);
        r.put("Icon", icon(u));
        r.put("IconName", u.iconName);
        r.put("Sex", u.sex);
        r.put("Birthday", u.birthday);
        r.put("MobileNumber", u.phone);
        r.put("WxNickName", u.wxNick);
        r.put("QqNickName", u.qqNick);
    }

    private void updateUserInfo(JSONObject q) {
        User u = need(q);
        String icon = q.optString("IconName");
        if (!icon.isEmpty() && !icon.equals(u.iconName)) {
            if (media(icon) == null) throw new Fail("头像不存在，请重新上传");
            u.iconName = icon;
        }
        String nick = q.optString("NickName").trim();
        if (nick.length() > 20) throw new Fail("昵称不能超过20个字");
        if (!nick.isEmpty()) u.nick = nick;
        if (q.has("Sex")) {
            int sex = q.optInt("Sex", -1);
            if (sex < 0 || sex > 2) throw new Fail("性别有误");
            u.sex = sex;
        }
        String birthday = q.optString("Birthday");
        if (!birthday.isEmpty()) {
            if (!birthday.matches("\\d{4}/\\d{1,2}/\\d{1,2}")) throw new Fail("生日格式有误");
            u.birthday = birthday;
        }
    }

    /** The avatar upload: raw image bytes in, the stored name out ("error" for an empty body). */
    String upload(byte[] body) {
        log.computeIfAbsent("/user/uploadHeadIcon.do", k -> new ArrayList<>()).add("{\"bytes\":" + body.length + "}");
        if (body.length == 0) return "error";
        String name = "h" + nextIcon++ + ".png";
        icons.put(name, body);
        return name;
    }

    private void submitInviteCode(JSONObject q) {
        User u = need(q);
        String code = q.optString("ParentInviteCode").trim();
        if (!u.parent.isEmpty()) throw new Fail("已经填写过邀请码");
        if (code.isEmpty()) throw new Fail("请输入邀请码");
        if (code.equalsIgnoreCase(u.inviteCode)) throw new Fail("不能填写自己的邀请码");
        if (!link(u, code)) throw new Fail("邀请码不存在");
        checkTasks(u);
    }

    private void binding(JSONObject q) {
        User u = need(q);
        int type = q.optInt("Type");
        if (type == 1) {
            String phone = phone(q);
            User other = byPhone(phone);
            if (other != null && other != u) throw new Fail("该手机号已绑定其他账号");
            String passwd = passwd(q);
            code(phone, q);
            u.phone = phone;
            u.passwd = passwd;
            link(u, q.optString("ParentInviteCode"));
        } else if (type == 2 || type == 3) {
            String openId = q.optString("OpenId");
            if (openId.isEmpty()) throw new Fail("授权失败，请重试");
            User other = byOpenId(type == 2, openId);
            if (other != null && other != u) throw new Fail(type == 2 ? "该微信已绑定其他账号" : "该QQ已绑定其他账号");
            if (type == 2) {
                u.wxId = openId;
                u.wxNick = q.optString("NickName");
            } else {
                u.qqId = openId;
                u.qqNick = q.optString("NickName");
            }
            if (u.iconName.isEmpty() && u.iconUrl.isEmpty()) u.iconUrl = q.optString("IconUrl");
        } else {
            throw new Fail("不支持的绑定方式");
        }
        u.tourist = 0;
        checkTasks(u);
    }

    private void friendList(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        JSONArray list = new JSONArray();
        for (User f : users.values()) {
            if (!u.inviteCode.isEmpty() && f.parent.equalsIgnoreCase(u.inviteCode)) {
                list.put(new JSONObject().put("icon_url", icon(f)).put("NickName", f.nick).put("UserId", f.id));
            }
        }
        r.put("FriendList", list);
    }

    private void collect(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        String jid = joke(q.optString("Jid")).getString("Jid");
        int type = q.optInt("Type");
        if (type == 1) {
            r.put("Message", u.collects.contains(jid) ? "已经收藏过了" : "收藏成功");
            if (!u.collects.contains(jid)) u.collects.add(jid);
            r.put("Collect", 1);
        } else if (type == 2) {
            u.collects.remove(jid);
            r.put("Message", "已取消收藏");
            r.put("Collect", 0);
        } else {
            throw new Fail("不支持的操作");
        }
    }

    private void myCollect(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        List<JSONObject> list = new ArrayList<>();
        for (int i = u.collects.size() - 1; i >= 0; i--) {
            JSONObject j = findJoke(u.collects.get(i));
            if (j != null) list.add(jokeJson(j, u));
        }
        r.put("CollectList", new JSONArray(pageOf(list, q.optInt("PageNo", 1), size("Collect"))));
        paths(r);
    }

    // ---- jokes, comments

    private void jokeList(JSONObject q, JSONObject r) throws JSONException {
        User u = user(q);
        int type = q.optInt("Type");
        if (type != 0 && type != 3 && type != 5) throw new Fail("频道不存在");
        List<JSONObject> pool = new ArrayList<>();
        for (JSONObject j : jokes) {
            int t = j.getInt("Type");
            if (type == 0 || (type == 3) == (t == 3)) pool.add(j);
        }
        String[] c = {q.optString("JokeMaxId"), q.optString("JokeMinId"), q.optString("JokeMaxTime"), q.optString("JokeMinTime")};
        List<JSONObject> page = feed(pool, "Jid", c, q.optInt("Method", 1), size("Joke"));
        JSONArray list = new JSONArray();
        for (JSONObject j : page) list.put(jokeJson(j, u));
        int adStart = adStart(q);
        if (type == 0 && !page.isEmpty()) {
            insert(list, Math.min(3, list.length()), adRow(adAt(adStart)));
            adStart = (adStart + 1) % ads.size();
        }
        r.put("JokeList", list);
        r.put("JokeMaxId", c[0]).put("JokeMinId", c[1]).put("JokeMaxTime", c[2]).put("JokeMinTime", c[3]);
        r.put("AdStart", String.valueOf(adStart));
        paths(r);
    }

    private void jokeDetail(JSONObject q, JSONObject r) throws JSONException {
        User u = user(q);
        JSONObject j = jokeJson(joke(q.optString("Jid")), u);
        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
            String k = it.next();
            r.put(k, j.get(k));
        }
        r.put("Collect", u != null && u.collects.contains(j.getString("Jid")) ? 1 : 0);
    }

    private void jokeComment(JSONObject q, JSONObject r) throws JSONException {
        String jid = joke(q.optString("Jid")).getString("Jid");
        String maxId = q.optString("MaxId");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.getString("Jid").equals(jid) && (maxId.isEmpty() || num(c.getString("Cid")) <= num(maxId))) list.add(c);
        }
        final boolean hot = q.optInt("Order", 1) == 1;
        Collections.sort(list, (a, b) -> {
            int d = hot ? Integer.compare(b.optInt("PraiseCount"), a.optInt("PraiseCount")) : 0;
            return d != 0 ? d : Long.compare(num(b.optString("Cid")), num(a.optString("Cid")));
        });
        JSONArray out = new JSONArray();
        for (JSONObject c : pageOf(list, q.optInt("PageNo", 1), size("Comment"))) {
            User a = users.get(c.getString("UserId"));
            out.put(new JSONObject().put("Cid", c.getString("Cid")).put("IconName", icon(a)).put("NickName", a == null ? "" : a.nick)
                    .put("Content", c.getString("Content")).put("SubTime", c.getString("SubTime")).put("UserId", c.getString("UserId"))
                    .put("PraiseCount", c.optInt("PraiseCount")).put("ReplyCount", c.getJSONArray("Replies").length()));
        }
        r.put("CommentList", out);
    }

    private void commentReply(JSONObject q, JSONObject r) throws JSONException {
        JSONObject c = comment(q.optString("Cid"));
        JSONArray out = new JSONArray();
        for (JSONObject x : pageOf(objects(c.getJSONArray("Replies")), q.optInt("PageNo", 1), size("Reply"))) {
            User from = users.get(x.getString("UserId")), to = users.get(x.optString("ToUserId"));
            out.put(new JSONObject(x.toString()).put("UserName", from == null ? "" : from.nick).put("ToUserName", to == null ? "" : to.nick));
        }
        r.put("ReplyList", out);
    }

    private void publishComment(JSONObject q) throws JSONException {
        User u = need(q);
        String jid = joke(q.optString("Jid")).getString("Jid");
        String content = content(q);
        comments.add(new JSONObject().put("Cid", String.valueOf(nextCid++)).put("Jid", jid).put("UserId", u.id)
                .put("Content", content).put("SubTime", now()).put("PraiseCount", 0).put("Replies", new JSONArray()));
        JSONObject task = task("DailyTasks", "comment");
        if (u.dailyDone.add("comment")) addCoins(u, task.getInt("Amount"), task.getString("TaskName"));
    }

    private void publishReply(JSONObject q) throws JSONException {
        User u = need(q);
        JSONObject c = comment(q.optString("Cid"));
        String content = content(q);
        String to = q.optString("ToUserId");
        if (!to.isEmpty() && !users.containsKey(to)) throw new Fail("回复的用户不存在");
        c.getJSONArray("Replies").put(new JSONObject().put("Id", String.valueOf(nextReply++)).put("UserId", u.id)
                .put("ToUserId", to).put("Content", content).put("SubTime", now()));
    }

    private void praiseComment(JSONObject q) throws JSONException {
        User u = need(q);
        JSONObject c = comment(q.optString("Cid"));
        if (!u.praisedComments.add(c.getString("Cid"))) throw new Fail("已经赞过了");
        c.put("PraiseCount", c.optInt("PraiseCount") + 1);
    }

    private void reportJoke(JSONObject q, JSONObject r) throws JSONException {
        User u = user(q);
        JSONObject j = joke(q.optString("Jid"));
        String jid = j.getString("Jid");
        int type = q.optInt("Type");
        if (type == 1) {
            j.put("ShareCount", j.optInt("ShareCount") + 1);
        } else if (type == 2) {
            if (u == null) throw new Fail("请先登录");
            if (!u.praised.add(jid)) throw new Fail("已经赞过了");
            j.put("PraiseCount", j.optInt("PraiseCount") + 1);
        } else if (type == 3) {
            if (u == null) throw new Fail("请先登录");
            if (q.optString("ReportType").isEmpty()) throw new Fail("请选择举报原因");
            if (!u.reported.add(jid)) throw new Fail("已经举报过了");
            store("reportJoke", q, "Jid", "ReportType");
            r.put("Message", "举报成功");
        } else {
            throw new Fail("不支持的操作");
        }
    }

    // ---- news

    private void newsList(JSONObject q, JSONObject r) throws JSONException {
        String[] c = {"", "", q.optString("NewsMaxTime"), q.optString("NewsMinTime")};
        List<JSONObject> page = feed(news, null, c, q.optInt("Method", 1), size("News"));
        JSONArray list = new JSONArray();
        for (JSONObject n : page) list.put(newsJson(n));
        int adStart = adStart(q);
        if (!page.isEmpty()) {
            insert(list, Math.min(2, list.length()), adRow(adAt(adStart)));
            adStart = (adStart + 1) % ads.size();
        }
        r.put("NewsList", list);
        r.put("NewsMaxTime", c[2]).put("NewsMinTime", c[3]).put("AdStart", String.valueOf(adStart));
        paths(r);
    }

    private void newsDetail(JSONObject q, JSONObject r) throws JSONException {
        int at = -1;
        for (int i = 0; i < news.size(); i++) if (news.get(i).getString("Nid").equals(q.optString("Nid"))) at = i;
        if (at < 0) throw new Fail("新闻不存在");
        JSONObject n = news.get(at);
        r.put("Nid", n.getString("Nid")).put("Title", n.getString("Title")).put("Source", n.getString("Source"))
                .put("SubTime", n.getString("SubTime")).put("NewsDetailList", n.getJSONArray("NewsDetailList"));
        JSONArray related = new JSONArray();
        for (int k = 1; k <= news.size() - 1 && related.length() < 3; k++) related.put(newsJson(news.get((at + k) % news.size())));
        r.put("newsList", related);
        r.put("BannerMap", adRow(adAt(at)));
        paths(r);
    }

    // ---- tasks and coins

    private void allTasks(JSONObject q, JSONObject r) throws JSONException {
        User u = user(q);
        int times = cfg.getInt("ReadRewardTimes");
        r.put("HasNextJoke", u == null || u.readRewards < times ? 1 : 0);
        r.put("HasNextVideo", u == null || u.videoRewards < times ? 1 : 0);
        r.put("ReadRewardSecond", cfg.getInt("ReadRewardSecond"));
        for (String list : new String[]{"SprogTaskList", "DailyTaskList"}) {
            JSONArray out = new JSONArray();
            for (JSONObject t : objects(cfg.getJSONArray(list.startsWith("Sprog") ? "SprogTasks" : "DailyTasks"))) {
                String key = t.getString("Key");
                boolean done = u != null && (list.startsWith("Sprog") ? u.sprogDone.contains(key) : u.dailyDone.contains(key));
                out.put(new JSONObject().put("Status", done ? 1 : 0).put("Type", t.getInt("Type")).put("TaskName", t.getString("TaskName"))
                        .put("Desc", t.getString("Desc")).put("Amount", String.valueOf(t.getInt("Amount"))));
            }
            r.put(list, out);
        }
        JSONArray online = new JSONArray();
        for (JSONObject o : objects(cfg.getJSONArray("OnlineRewards"))) {
            online.put(new JSONObject().put("Id", o.getString("Id")).put("Status", u != null && u.onlineTaken.contains(o.getString("Id")) ? 1 : 0)
                    .put("OpenTime", o.getInt("OpenTime")).put("Coins", o.getInt("Coins")));
        }
        r.put("onlineRewardList", online);
    }

    /** Due when the user has been online OpenTime seconds since the last claim (the app counts the same way). */
    private void onlineReward(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        int openTime = q.optInt("OpenTime", -1);
        JSONObject due = null;
        boolean taken = false;
        for (JSONObject o : objects(cfg.getJSONArray("OnlineRewards"))) {
            if (o.getInt("OpenTime") != openTime) continue;
            if (u.onlineTaken.contains(o.getString("Id"))) taken = true;
            else if (due == null) due = o;
        }
        if (due == null) throw new Fail(taken ? "该奖励已领取" : "没有这个在线奖励");
        long online = online(u);
        if (online - u.claimBase < openTime) throw new Fail("在线时间未到，还差" + (openTime - (online - u.claimBase)) + "秒");
        u.onlineTaken.add(due.getString("Id"));
        u.claimBase = online;
        addCoins(u, due.getInt("Coins"), "在线奖励");
        r.put("Coins", due.getInt("Coins"));
    }

    private void readReward(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        int type = q.optInt("Type");
        if (type != 1 && type != 2) throw new Fail("不支持的奖励类型");
        int times = cfg.getInt("ReadRewardTimes");
        int done = type == 1 ? u.videoRewards : u.readRewards;
        if (done >= times) {
            r.put("Error", "今日阅读奖励已领完").put("HasNext", 0);
            return;
        }
        done++;
        if (type == 1) u.videoRewards = done;
        else u.readRewards = done;
        addCoins(u, cfg.getInt("ReadRewardCoins"), type == 1 ? "观看视频奖励" : "阅读段子奖励");
        r.put("Coins", cfg.getInt("ReadRewardCoins")).put("HasNext", done < times ? 1 : 0);
    }

    private void shareReward(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        JSONObject t = task("DailyTasks", "share");
        if (u.shares >= t.getInt("Times")) throw new Fail("今日分享奖励已领完");
        if (++u.shares >= t.getInt("Times")) u.dailyDone.add("share");
        addCoins(u, t.getInt("Amount"), "分享奖励");
        r.put("Coins", t.getInt("Amount"));
    }

    private void pushReward(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        JSONObject p = null;
        for (JSONObject o : objects(cfg.getJSONArray("Pushes"))) if (o.getString("PushId").equals(q.optString("PushId"))) p = o;
        if (p == null) throw new Fail("推送不存在");
        if (!u.pushesGained.add(p.getString("PushId"))) throw new Fail("已经领取过了");
        addCoins(u, p.getInt("Reward"), "推送奖励");
        store("pushGain", q, "PushId");
        r.put("Coins", p.getInt("Reward"));
    }

    /** Reading (Type 1) or video (Type 2) seconds; crossing a daily task's threshold pays it. */
    private void openTime(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        int type = q.optInt("Type"), secs = Math.max(0, q.optInt("OpenTime"));
        if (type != 1 && type != 2) throw new Fail("不支持的类型");
        String key = type == 1 ? "read" : "watch";
        int total = type == 1 ? (u.readSecs += secs) : (u.videoSecs += secs);
        JSONObject t = task("DailyTasks", key);
        if (total >= t.getInt("Seconds") && u.dailyDone.add(key)) {
            addCoins(u, t.getInt("Amount"), t.getString("TaskName"));
            r.put("Coins", t.getInt("Amount"));
        }
    }

    private void videoOpen(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        u.videoOpened = true;
        int coins = checkTasks(u);
        if (coins > 0) r.put("Coins", coins);
    }

    private void push(JSONObject q, JSONObject r) throws JSONException {
        User u = user(q);
        if (u == null) return;
        for (JSONObject p : objects(cfg.getJSONArray("Pushes"))) {
            if (u.pushesShown.add(p.getString("PushId"))) {
                r.put("PushMap", new JSONObject().put("PushId", p.getString("PushId")).put("Tilte", p.getString("Tilte"))
                        .put("Description", p.getString("Description")).put("Reward", p.getInt("Reward"))
                        .put("Image", MEDIA + p.getString("Image")).put("Click_url", StubServer.HOST + "/page/push?id=" + p.getString("PushId")));
                return;
            }
        }
    }

    private void upgrade(JSONObject q, JSONObject r) throws JSONException {
        JSONObject up = cfg.getJSONObject("Upgrade");
        JSONObject mobile = q.optJSONObject("MobileInfo");
        boolean newer = newer(up.getString("Version"), mobile == null ? "" : mobile.optString("Version"));
        r.put("Force", newer ? up.getInt("Force") : 0).put("Version", up.getString("Version"));
        r.put("DownloadUrl", newer ? MEDIA + up.getString("File") : "").put("Introduce", newer ? up.getString("Introduce") : "");
    }

    private void messages(JSONObject q, JSONObject r) throws JSONException {
        User u = user(q);
        String id = q.optString("MessageId");
        List<JSONObject> all = objects(cfg.getJSONArray("Messages"));
        if (!id.isEmpty()) {
            for (JSONObject m : all) {
                if (m.getString("MessageId").equals(id)) {
                    if (u != null) u.readMessages.add(id);
                    r.put("MessageId", id).put("Title", m.getString("Title")).put("CreateTime", m.getString("CreateTime")).put("Content", m.getString("Content"));
                    return;
                }
            }
            throw new Fail("消息不存在");
        }
        JSONArray list = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject m = all.get(i);
            list.put(new JSONObject().put("MessageId", m.getString("MessageId")).put("Title", m.getString("Title"))
                    .put("Abstract", m.getString("Abstract")).put("CreateTime", m.getString("CreateTime"))
                    .put("IsNew", u != null && u.readMessages.contains(m.getString("MessageId")) ? 0 : 1));
        }
        r.put("MessageList", list);
    }

    private void deviceRegister(JSONObject q) throws JSONException {
        JSONObject mobile = q.optJSONObject("MobileInfo");
        JSONObject rec = store("deviceRegister", q, "PackageNameList");
        rec.put("Imei", mobile == null ? "" : mobile.optString("Imei"));
    }

    private void adInfo(JSONObject q, JSONObject r) throws JSONException {
        JSONObject a = ads.get(q.optString("AdId"));
        if (a == null) throw new Fail("广告不存在");
        JSONObject row = adRow(a);
        r.put("AdInfo", new JSONObject().put("AdId", a.getString("AdId")).put("Title", a.getString("Title")).put("Desc", a.getString("Desc"))
                .put("Icon", MEDIA + a.getString("Icon")).put("Introduce", a.getString("Introduce")).put("CpcClickUrl", row.getString("CpcClickUrl"))
                .put("FileName", row.optString("PkgUrl")).put("PackageName", a.getString("PkgName"))
                .put("PackageSize", row.optLong("PkgSize")).put("Md5", row.optString("Md5")));
        JSONArray images = new JSONArray();
        for (String s : strings(a.getJSONArray("Images"))) images.put(new JSONObject().put("Image", MEDIA + s));
        r.put("ImageList", images);
    }

    private void exchangeProducts(JSONObject q, JSONObject r) throws JSONException {
        User u = need(q);
        int type = q.optInt("Type");
        JSONArray list = new JSONArray();
        for (JSONObject p : products.values()) {
            if (p.getInt("Type") != type) continue;
            list.put(new JSONObject().put("ProductId", p.getString("ProductId")).put("Name", p.getString("Name"))
                    .put("PayCoins", String.valueOf(p.getInt("PayCoins"))).put("StockBalance", String.valueOf(p.getInt("Stock"))));
        }
        String[] last = u.lastAccount.get(type);
        r.put("List", list).put("Account", last == null ? "" : last[0]).put("RealName", last == null ? "" : last[1]);
    }

    private void submitExchange(JSONObject q) throws JSONException {
        User u = need(q);
        JSONObject p = products.get(q.optString("ProductId"));
        if (p == null) throw new Fail("商品不存在");
        String account = q.optString("Account").trim(), realName = q.optString("RealName").trim();
        int type = p.getInt("Type"), price = p.getInt("PayCoins");
        if (account.isEmpty()) throw new Fail("请填写账号");
        if (type == 3 && realName.isEmpty()) throw new Fail("请填写真实姓名");
        if (p.getInt("Stock") <= 0) throw new Fail("库存不足");
        if (u.balance < price) throw new Fail("金币不足");
        p.put("Stock", p.getInt("Stock") - 1);
        String name = cfg.getJSONArray("TypeNames").getString(type) + p.getString("Name");
        addCoins(u, -price, "兑换" + name);
        u.lastAccount.put(type, new String[]{account, realName});
        JSONObject order = new JSONObject().put("Status", "审核中").put("ProductName", p.getString("Name")).put("DateTime", now())
                .put("Account", account).put("PayCoins", String.valueOf(price)).put("Message", "").put("Type", String.valueOf(type))
                .put("ProductId", p.getString("ProductId"));
        u.orders.add(0, order);
        store("exchange", q, "ProductId", "Account", "RealName");
    }

    // ---- pages and media

    byte[] media(String name) {
        if (icons.containsKey(name)) return icons.get(name);
        if (!name.matches("[A-Za-z0-9._-]+")) return null;
        File f = new File(dir, "media/" + name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Web pages the replies point at: a joke's share page, the invite page, an ad page, a push page. */
    String page(String name, Map<String, String> q) throws JSONException {
        String title, body;
        if (name.equals("joke")) {
            JSONObject j = findJoke(String.valueOf(q.get("jid")));
            if (j == null) return null;
            title = "今日段子";
            body = esc(j.getString("Text"));
        } else if (name.equals("invite")) {
            User u = users.get(String.valueOf(q.get("user_id")));
            if (u == null) return null;
            title = cfg.getString("FriendShareTitle");
            body = esc(cfg.getString("FriendShareDesc")) + "<br/>邀请码：<b>" + esc(u.inviteCode) + "</b>";
        } else if (name.equals("ad")) {
            JSONObject a = ads.get(String.valueOf(q.get("id")));
            if (a == null) return null;
            title = a.getString("Title");
            body = esc(a.getString("Introduce"));
        } else if (name.equals("push")) {
            JSONObject p = null;
            for (JSONObject o : objects(cfg.getJSONArray("Pushes"))) if (o.getString("PushId").equals(q.get("id"))) p = o;
            if (p == null) return null;
            title = p.getString("Tilte");
            body = esc(p.getString("Description"));
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3><p>" + body + "</p></body></html>";
    }

    // ---- helpers

    /** The user named by UserId, or null; a known user is counted online from the first request of the day. */
    User user(JSONObject q) {
        User u = users.get(q.optString("UserId"));
        if (u != null) touch(u);
        return u;
    }

    private User need(JSONObject q) {
        if (q.optString("UserId").isEmpty()) throw new Fail("请先登录");
        User u = user(q);
        if (u == null) throw new Fail("用户不存在，请重新登录");
        return u;
    }

    void touch(User u) {
        long now = System.currentTimeMillis();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
        if (!day.equals(u.day)) {
            u.day = day;
            u.dailyDone.clear();
            u.onlineTaken.clear();
            u.readRewards = u.videoRewards = u.shares = u.readSecs = u.videoSecs = 0;
            u.firstSeen = now;
            u.extraSecs = u.claimBase = 0;
        }
    }

    private long online(User u) {
        return (System.currentTimeMillis() - u.firstSeen) / 1000 + u.extraSecs;
    }

    private User newUser(String nick) {
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.nick = nick.isEmpty() ? "用户" + u.id : nick;
        String code;
        do {
            code = Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
        } while (byInviteCode(code) != null);
        u.inviteCode = code;
        users.put(u.id, u);
        touch(u);
        return u;
    }

    /** Sets u's inviter when the code names another user and u has none; the inviter is paid. */
    private boolean link(User u, String code) {
        User inviter = byInviteCode(code.trim());
        if (inviter == null || inviter == u || !u.parent.isEmpty()) return false;
        u.parent = inviter.inviteCode;
        int reward = cfg.optInt("InviteReward");
        addCoins(inviter, reward, "邀请好友奖励");
        inviter.friendCoins += reward;
        return true;
    }

    private boolean sprogMet(User u, String key) {
        switch (key) {
            case "phone": return !u.phone.isEmpty() && u.tourist == 0;
            case "wechat": return !u.wxId.isEmpty();
            case "invite": return !u.parent.isEmpty();
            case "video": return u.videoOpened;
            default: return false;
        }
    }

    /** Pays every newcomer task whose condition now holds; returns the coins paid. */
    private int checkTasks(User u) {
        int paid = 0;
        try {
            for (JSONObject t : objects(cfg.getJSONArray("SprogTasks"))) {
                String key = t.getString("Key");
                if (!u.sprogDone.contains(key) && sprogMet(u, key)) {
                    u.sprogDone.add(key);
                    addCoins(u, t.getInt("Amount"), t.getString("TaskName"));
                    paid += t.getInt("Amount");
                }
            }
        } catch (JSONException e) {
            throw new Fail("任务配置有误");
        }
        return paid;
    }

    private void addCoins(User u, int coins, String desc) {
        u.balance += coins;
        try {
            u.income.add(0, new JSONObject().put("Time", now()).put("Coins", (coins >= 0 ? "+" : "") + coins).put("Desc", desc));
        } catch (JSONException ignored) {
            // plain values
        }
    }

    private int dailyAmount(User u) {
        String today = now().substring(0, 10);
        int sum = 0;
        for (JSONObject e : u.income) {
            int c = (int) num(e.optString("Coins").replace("+", ""));
            if (e.optString("Time").startsWith(today) && c > 0) sum += c;
        }
        return sum;
    }

    /** Keeps a stored record of an accepted report, with the user and the time. */
    private JSONObject store(String kind, JSONObject q, String... keys) {
        JSONObject rec = new JSONObject();
        try {
            rec.put("UserId", q.optString("UserId")).put("Time", now());
            for (String k : keys) if (q.has(k)) rec.put(k, q.get(k));
        } catch (JSONException ignored) {
            // values come from a parsed object
        }
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(rec);
        return rec;
    }

    /**
     * A newest-first page from items kept oldest first. c = {maxId, minId, maxTime, minTime} as sent;
     * Method 1 takes items newer than the max cursor, Method 2 items older than the min cursor (no
     * cursor: the newest items). c is rewritten with the cursors that span everything the app holds.
     */
    private List<JSONObject> feed(List<JSONObject> items, String idKey, String[] c, int method, int n) throws JSONException {
        boolean older = method == 2 && !(c[1] + c[3]).isEmpty(), newer = method != 2 && !(c[0] + c[2]).isEmpty();
        List<JSONObject> page = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0 && page.size() < n; i--) {
            JSONObject o = items.get(i);
            if (older && cmp(o, idKey, c[1], c[3]) >= 0) continue;
            if (newer && cmp(o, idKey, c[0], c[2]) <= 0) continue;
            page.add(o);
        }
        if (page.isEmpty()) return page;
        JSONObject first = page.get(0), last = page.get(page.size() - 1);
        String firstId = idKey == null ? "" : first.getString(idKey), lastId = idKey == null ? "" : last.getString(idKey);
        if (method == 2) {
            c[1] = lastId;
            c[3] = last.getString("SubTime");
            if ((c[0] + c[2]).isEmpty()) {
                c[0] = firstId;
                c[2] = first.getString("SubTime");
            }
        } else {
            c[0] = firstId;
            c[2] = first.getString("SubTime");
            if ((c[1] + c[3]).isEmpty()) {
                c[1] = lastId;
                c[3] = last.getString("SubTime");
            }
        }
        return page;
    }

    /** Compares an item with a cursor: by id when the cursor has one, else by time. */
    private static int cmp(JSONObject o, String idKey, String id, String time) throws JSONException {
        if (idKey != null && !id.isEmpty()) return Long.compare(num(o.getString(idKey)), num(id));
        return o.getString("SubTime").compareTo(time);
    }

    private static <T> List<T> pageOf(List<T> list, int pageNo, int size) {
        int from = Math.max(0, (pageNo - 1) * size);
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private JSONObject jokeJson(JSONObject j, User u) throws JSONException {
        JSONObject o = new JSONObject(j.toString());
        User a = users.get(j.optString("UserId"));
        o.put("NickName", a == null ? "" : a.nick).put("Icon", icon(a));
        int count = 0;
        for (JSONObject c : comments) if (c.getString("Jid").equals(j.getString("Jid"))) count++;
        o.put("CommentCount", count).put("IsPraise", u != null && u.praised.contains(j.getString("Jid")) ? 1 : 0).put("IsAd", 0);
        return o;
    }

    private JSONObject newsJson(JSONObject n) throws JSONException {
        JSONObject o = new JSONObject(n.toString());
        o.remove("NewsDetailList");
        return o.put("IsAd", 0);
    }

    private JSONObject adRow(JSONObject a) throws JSONException {
        JSONObject o = new JSONObject().put("IsAd", 1).put("AdId", a.getString("AdId")).put("PlaceId", a.getString("PlaceId"))
                .put("ClickType", a.getInt("ClickType")).put("RadioType", a.getInt("RadioType")).put("ShowType", a.getInt("ShowType"))
                .put("Title", a.getString("Title")).put("Desc", a.getString("Desc")).put("RadioUrl", MEDIA + a.getString("Radio"))
                .put("CpcClickUrl", StubServer.HOST + "/page/ad?id=" + a.getString("AdId"));
        String pkg = a.optString("Pkg");
        byte[] file = pkg.isEmpty() ? null : media(pkg);
        if (file != null) {
            o.put("PkgUrl", MEDIA + pkg).put("PkgName", a.getString("PkgName")).put("PkgSize", file.length).put("Md5", md5(file));
        }
        JSONArray images = new JSONArray();
        for (String s : strings(a.getJSONArray("Images"))) images.put(new JSONObject().put("Image", MEDIA + s));
        return o.put("AdPlaceImageList", images);
    }

    private JSONObject adAt(int i) {
        List<JSONObject> list = new ArrayList<>(ads.values());
        return list.get(Math.floorMod(i, list.size()));
    }

    private static int adStart(JSONObject q) {
        try {
            return Math.max(0, Integer.parseInt(q.optString("AdStart").trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void paths(JSONObject r) throws JSONException {
        r.put("ShareUrl", StubServer.HOST + "/page/joke").put("ShareIcon", MEDIA + cfg.getString("ShareIcon"))
                .put("VideoPath", MEDIA).put("SmallImagePath", MEDIA).put("BigImagePath", MEDIA);
    }

    private String icon(User u) {
        if (u == null) return MEDIA + "avatar.png";
        if (!u.iconName.isEmpty()) return MEDIA + u.iconName;
        return u.iconUrl.isEmpty() ? MEDIA + "avatar.png" : u.iconUrl;
    }

    private JSONObject findJoke(String jid) throws JSONException {
        for (JSONObject j : jokes) if (j.getString("Jid").equals(jid)) return j;
        return null;
    }

    private JSONObject joke(String jid) throws JSONException {
        JSONObject j = findJoke(jid);
        if (j == null) throw new Fail("段子不存在");
        return j;
    }

    private JSONObject comment(String cid) throws JSONException {
        for (JSONObject c : comments) if (c.getString("Cid").equals(cid)) return c;
        throw new Fail("评论不存在");
    }

    private JSONObject task(String list, String key) throws JSONException {
        for (JSONObject t : objects(cfg.getJSONArray(list))) if (t.getString("Key").equals(key)) return t;
        throw new Fail("任务不存在");
    }

    private int size(String key) throws JSONException {
        return cfg.getJSONObject("PageSize").getInt(key);
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (!phone.isEmpty() && phone.equals(u.phone)) return u;
        return null;
    }

    private User byOpenId(boolean wechat, String openId) {
        for (User u : users.values()) if (openId.equals(wechat ? u.wxId : u.qqId)) return u;
        return null;
    }

    private User byInviteCode(String code) {
        for (User u : users.values()) if (!code.isEmpty() && code.equalsIgnoreCase(u.inviteCode)) return u;
        return null;
    }

    private static String phone(JSONObject q) {
        String phone = q.optString("PhoneNumber").trim();
        if (!phone.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
        return phone;
    }

    private static String passwd(JSONObject q) {
        String p = q.optString("Passwd");
        if (p.length() < 6 || p.length() > 15) throw new Fail("密码长度应为6-15位");
        return p;
    }

    /** Checks the phone's last code and uses it up. */
    private void code(String phone, JSONObject q) {
        String code = codes.get(phone);
        if (code == null || !code.equals(q.optString("IdentificationCode").trim())) throw new Fail("验证码错误");
        codes.remove(phone);
    }

    private static String content(JSONObject q) {
        String c = q.optString("Content").trim();
        if (c.isEmpty()) throw new Fail("内容不能为空");
        if (c.length() > 500) throw new Fail("内容不能超过500字");
        return c;
    }

    /** True when version a is later than b (dotted numbers; an empty b is older than anything). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i]) : 0, r = i < y.length ? num(y[i]) : 0;
            if (p != r) return p > r;
        }
        return false;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void insert(JSONArray a, int at, Object value) throws JSONException {
        for (int i = a.length(); i > at; i--) a.put(i, a.get(i - 1));
        a.put(at, value);
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }
}
