// Stand-in for the backend's gift service: each signed-in user's gifts this month, against a limit.
package stubs.backend;

import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints; the body is the app's access body, whose ID token names the user; without one: 401.
 * PUT  /gift                this month's statistics: {giftsGiven, giftLimit, giftedContent: [{articleId,
 *                           nativeAppTokenUrl}]}
 * POST /gift?articleId=n    gives the article: 201 {articleId, nativeAppTokenUrl}, a new token URL, or the
 *                           earlier one when it was given already; 403 at the limit
 */
final class GiftStub {
    private final SignInStub signIn;
    private volatile int limit = 5;
    /** user and month: article id to its token URL, in the order given */
    private final Map<String, Map<Integer, String>> gifts = new ConcurrentHashMap<>();

    GiftStub(SignInStub signIn) {
        this.signIn = signIn;
    }

    void setLimit(int limit) {
        this.limit = limit;
    }

    /** {status, content type, body}; null when not a gift path. */
    String[] answer(String method, String path, Map<String, String> params, String body, String base) {
        if (!path.equals("/gift") || !(method.equals("PUT") || method.equals("POST"))) return null;
        String user = signIn.subjectOf(SignInStub.field(body, "idToken"));
        if (user == null) return new String[] {"401", "application/json", "{\"error\":\"unauthorized\"}"};
        Map<Integer, String> given = gifts.computeIfAbsent(user + "/" + YearMonth.now(), k -> new LinkedHashMap<>());
        synchronized (given) {
            if (method.equals("POST")) {
                int id = ReadingListStub.parseInt(params.get("articleId"));
                String url = given.get(id);
                if (url == null) {
                    if (given.size() >= limit) return new String[] {"403", "application/json", "{\"error\":\"limit reached\"}"};
                    url = base + "/giftToken/" + UUID.randomUUID();
                    given.put(id, url);
                }
                return new String[] {"201", "application/json", content(id, url)};
            }
            StringBuilder content = new StringBuilder();
            given.forEach((id, url) -> content.append(content.length() > 0 ? "," : "").append(content(id, url)));
            return new String[] {"200", "application/json",
                    "{\"giftsGiven\":" + given.size() + ",\"giftLimit\":" + limit + ",\"giftedContent\":[" + content + "]}"};
        }
    }

    private static String content(int id, String url) {
        return "{\"articleId\":" + id + ",\"nativeAppTokenUrl\":\"" + url + "\"}";
    }
}
