// Stand-in for the backend's reading-list service: each signed-in user's list, kept in memory.
package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints; the body is the app's access body, whose ID token (one the sign-in stand-in issued and
 * has not ended) names the user; without one: 401.
 * PUT    /readingListWithPaging?offset=n   a page of the list, newest first: {offsetCurrent, offsetNext
 *                                          (null on the last page), readingListItems: [{frapiArticle,
 *                                          savedTimeInMillisecondsSinceEpoch}]}
 * PUT    /readingListEntry/{id}            puts the article on the list; answers "true"
 * DELETE /readingListEntry/{id}            204, or 404 when it is not on the list
 * DELETE /readingList                      204: the list is empty
 */
final class ReadingListStub {
    /** Small, so that the stand-in's few articles already make more than one page. */
    static final int PAGE_SIZE = 3;

    private final ContentStore store;
    private final SignInStub signIn;
    /** user: article id to the time it was saved, oldest first */
    private final Map<String, LinkedHashMap<Integer, Long>> lists = new ConcurrentHashMap<>();

    ReadingListStub(ContentStore store, SignInStub signIn) {
        this.store = store;
        this.signIn = signIn;
    }

    /** {status, content type, body}; null when not a reading-list path. */
    String[] answer(String method, String path, Map<String, String> params, String body, String base) {
        boolean page = path.equals("/readingListWithPaging") && method.equals("PUT");
        boolean clear = path.equals("/readingList") && method.equals("DELETE");
        Matcher entry = Pattern.compile("/readingListEntry/(\\d+)").matcher(path);
        boolean isEntry = entry.matches() && (method.equals("PUT") || method.equals("DELETE"));
        if (!page && !clear && !isEntry) return null;
        String user = signIn.subjectOf(SignInStub.field(body, "idToken"));
        if (user == null) return new String[] {"401", "application/json", "{\"error\":\"unauthorized\"}"};
        LinkedHashMap<Integer, Long> list = lists.computeIfAbsent(user, u -> new LinkedHashMap<>());
        synchronized (list) {
            if (clear) {
                list.clear();
                return new String[] {"204", "text/plain", ""};
            }
            if (isEntry) {
                int id = Integer.parseInt(entry.group(1));
                if (method.equals("PUT")) {
                    list.remove(id);
                    list.put(id, System.currentTimeMillis());
                    return new String[] {"200", "text/plain", "true"};
                }
                return list.remove(id) != null ? new String[] {"204", "text/plain", ""} : new String[] {"404", "text/plain", ""};
            }
            int offset = Math.max(0, parseInt(params.get("offset")));
            List<Map.Entry<Integer, Long>> newestFirst = new ArrayList<>(list.entrySet());
            java.util.Collections.reverse(newestFirst);
            StringBuilder items = new StringBuilder();
            for (Map.Entry<Integer, Long> e : newestFirst.subList(Math.min(offset, newestFirst.size()), Math.min(offset + PAGE_SIZE, newestFirst.size()))) {
                if (items.length() > 0) items.append(',');
                items.append("{\"frapiArticle\":").append(teaser(store, e.getKey(), base))
                        .append(",\"savedTimeInMillisecondsSinceEpoch\":").append(e.getValue()).append('}');
            }
            String next = offset + PAGE_SIZE < newestFirst.size() ? String.valueOf(offset + PAGE_SIZE) : "null";
            return new String[] {"200", "application/json; charset=utf-8",
                    "{\"offsetCurrent\":" + offset + ",\"offsetNext\":" + next + ",\"readingListItems\":[" + items + "]}"};
        }
    }

    /** A teaser of a stored article (title, kicker, teaser, date, link); an unknown id has only its id. */
    static String teaser(ContentStore store, int id, String base) {
        String article = store.get("articles/" + id);
        StringBuilder out = new StringBuilder("{\"id\":" + id + ",\"link\":\"" + base + "/content/article/" + id + "\"");
        if (article != null) {
            append(out, "title", title(article));
            append(out, "kicker", group(article, "\"kicker\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""));
            append(out, "teaser", group(article, "\"teasers\"\\s*:\\s*\\{\\s*\"default\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""));
            append(out, "date", group(article, "\"publishedDate\"\\s*:\\s*\"([^\"]*)\""));
        }
        return out.append('}').toString();
    }

    private static void append(StringBuilder out, String name, String value) {
        if (value != null) out.append(",\"").append(name).append("\":\"").append(value).append('"');
    }

    /** A stored article's default title. */
    static String title(String article) {
        return group(article, "\"titles\"\\s*:\\s*\\{\\s*\"default\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    }

    static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
