/*
 * Wraps one static AsyncHttpClient shared by every caller, with a persistent cookie store tied to
 * the application context, and adds the stored access token to each request's form parameters.
 * Posts hand their replies to AsyncResponsehandler, or AsyncResponsehandler4Bind for card binding,
 * together with the caller's JsonCallBack. A static list of bound cards is shared too: initCards
 * hands out that same list and refreshes it in place from /v1/cards/users, while
 * initCardsAndGetICCID refreshes it and then reports one card's alias to the GetCardsCallBack.
 * Changing the token empties the list, dropping the previous token's cards.
 */
package com.app.chonglangbao.utils;

import android.content.Context;
import android.text.TextUtils;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.inter.GetCardsCallBack;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.BindCard;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP请求工具：所有实例共用一个客户端、token 和绑定卡缓存；应答经 AsyncResponsehandler 解密
 */
public class HttpClientUtil {

    private static final AsyncHttpClient client = new AsyncHttpClient();
    private static Context cookieContext;
    private static HttpClientUtil self;
    private static String token;
    /** 当前用户绑定的卡，原地刷新，调用方持有的引用随之更新 */
    private static final List<BindCard.CardsEntity> cards = new ArrayList<BindCard.CardsEntity>();

    private Context context;
    private GetCardsCallBack listener;

    public static synchronized HttpClientUtil getInstance(Context c) {
        if (self == null) {
            self = new HttpClientUtil();
        }
        // Every call replaces the stored context, so post and postBindIccid use whichever context
        // asked last.
        self.context = c;
        Context app = c.getApplicationContext();
        // The cookie store is rebuilt only when the application context differs from the one seen
        // before.
        if (cookieContext != app) {
            cookieContext = app;
            client.setCookieStore(new PersistentCookieStore(app));
        }
        return self;
    }

    public AsyncHttpClient getClient() {
        return client;
    }

    public void setToken(String t) {
        // A null-safe comparison: cards are cleared only when the token really changes, including
        // to or from null; setting the same token again keeps them.
        if (t == null ? token != null : !t.equals(token)) {
            cards.clear();
        }
        token = t;
    }

    public static String getToken() {
        return token;
    }

    private static RequestParams toParams(Map<String, Object> map) {
        RequestParams params = new RequestParams();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (e.getValue() != null) {
                    // Null values are skipped and all others are sent in string form, e.g. Integer
                    // 5 as "5".
                    params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        // The stored token is added as access_token unless there is none or the caller already
        // supplied that key.
        if (!TextUtils.isEmpty(token) && !params.has("access_token")) {
            params.put("access_token", token);
        }
        return params;
    }

    public void post(String url, HashMap<String, Object> params, JsonCallBack callBack) {
        client.post(context, url, toParams(params), new AsyncResponsehandler(callBack, context));
    }

    public void postBindIccid(String url, HashMap<String, Object> params, JsonCallBack callBack) {
        client.post(context, url, toParams(params), new AsyncResponsehandler4Bind(callBack, context));
    }

    public void postFile(String url, String field, File file, Context c, JsonCallBack callBack) {
        // Starts from the token-only parameters and then adds the file part.
        RequestParams params = toParams(null);
        try {
            params.put(field, file);
        } catch (Exception e) {
            // If the file cannot be added, the callback gets a failure with the exception at once
            // and nothing is sent.
            callBack.onJSONResponse(false, null, e);
            return;
        }
        client.post(c, url, params, new AsyncResponsehandler(callBack, c));
    }

    /**
     * 返回缓存的绑定卡列表，并在已登录时从服务器异步刷新
     */
    public List<BindCard.CardsEntity> initCards(Context c) {
        // Returns the list straight away, usually before the refresh finishes; callers see the new
        // cards later through the same reference.
        loadCards(c, null);
        return cards;
    }

    private void loadCards(Context c, final JsonCallBack done) {
        // Without a token nothing is requested, and a waiting callback gets a failure with no
        // response and no error.
        if (TextUtils.isEmpty(token)) {
            if (done != null) {
                done.onJSONResponse(false, null, null);
            }
            return;
        }
        client.post(c, HttpRequestManager.getWCURL("/v1/cards/users"), toParams(null), new AsyncResponsehandler(new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject response, Throwable error) {
                if (isSuccess) {
                    // Gson maps the whole reply onto BindCard, and only its cards are kept.
                    List<BindCard.CardsEntity> list = new Gson().fromJson(response.toString(), BindCard.class).getCards();
                    // The list is cleared only after a successful reply, so a failed refresh
                    // leaves the old cards in place; a successful reply with no cards empties it.
                    cards.clear();
                    if (list != null) {
                        cards.addAll(list);
                    }
                }
                if (done != null) {
                    // The waiting callback is told after the list is updated, and on failure as
                    // well.
                    done.onJSONResponse(isSuccess, response, error);
                }
            }
        }, c));
    }

    public String getAliasByICCID(String iccid, List<BindCard.CardsEntity> list) {
        if (list != null && iccid != null) {
            for (BindCard.CardsEntity card : list) {
                // The search key is trimmed but stored ICCIDs are compared as they are. The first
                // match wins, and null means no match or no list.
                if (iccid.trim().equals(card.getIccid())) {
                    return card.getAlias();
                }
            }
        }
        return null;
    }

    public void setFListener(GetCardsCallBack listener) {
        this.listener = listener;
    }

    /**
     * 刷新绑定卡后找出 cardEntry（"iccid" 或 "iccid(alias)"）的别名，交给监听者
     */
    public void initCardsAndGetICCID(Context c, String cardEntry) {
        // Cuts off the alias part: "123(home)" gives "123", and an entry without "(" stays whole.
        final String iccid = cardEntry.split("[(]")[0];
        loadCards(c, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject response, Throwable error) {
                // Runs after the refresh whatever its outcome, so after a failure the alias comes
                // from the old list.
                String alias = getAliasByICCID(iccid, cards);
                if (listener != null) {
                    // A missing alias is reported as an empty string.
                    listener.dataChange(HttpClientUtil.this, alias == null ? "" : alias);
                }
            }
        });
    }
}
