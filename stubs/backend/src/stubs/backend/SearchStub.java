// Stand-in for the backend's search: the stored articles whose title or body text holds the query.
package stubs.backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /search?query=q&offset=n&rows=r   {results: [teasers, newest first], totalResults, next}; next is
 *                                       the following page's query ("/?query=q&offset=n+r&rows=r"), null
 *                                       on the last page. The match ignores case and the body's tags.
 */
final class SearchStub {
    private final ContentStore store;

    SearchStub(ContentStore store) {
        this.store = store;
    }

    /** The answer's JSON; null when not the search path. */
    String answer(String path, Map<String, String> params, String base) {
        if (!path.equals("/search")) return null;
        String query = params.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        int offset = Math.max(0, ReadingListStub.parseInt(params.get("offset")));
        int rows = params.containsKey("rows") ? Math.max(1, ReadingListStub.parseInt(params.get("rows"))) : 30;
        List<String[]> hits = new ArrayList<>(); // {id, published date}
        for (String key : store.keys("articles")) {
            String article = store.get(key);
            String id = key.substring("articles/".length());
            if (article == null || !id.matches("\\d{1,9}")) continue;
            String title = ReadingListStub.title(article);
            String body = ReadingListStub.group(article, "\"bodyText\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
            String text = (title + " " + (body == null ? "" : body.replaceAll("<[^>]*>", " "))).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && text.contains(query)) {
                String date = ReadingListStub.group(article, "\"publishedDate\"\\s*:\\s*\"([^\"]*)\"");
                hits.add(new String[] {id, date == null ? "" : date});
            }
        }
        hits.sort(Comparator.comparing((String[] h) -> h[1]).reversed());
        StringBuilder results = new StringBuilder();
        for (String[] hit : hits.subList(Math.min(offset, hits.size()), Math.min(offset + rows, hits.size()))) {
            if (results.length() > 0) results.append(',');
            results.append(ReadingListStub.teaser(store, Integer.parseInt(hit[0]), base));
        }
        String next = offset + rows < hits.size()
                ? "\"/?query=" + URLEncoder.encode(params.get("query"), StandardCharsets.UTF_8) + "&offset=" + (offset + rows) + "&rows=" + rows + "\""
                : "null";
        return "{\"results\":[" + results + "],\"totalResults\":" + hits.size() + ",\"next\":" + next + "}";
    }
}
