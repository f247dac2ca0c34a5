/*
 * Fetches Google News RSS search results for a topic and turns them into at most eight text lines,
 * newest first. fetchHeadlines first builds a URL limited to the last three days, falls back to an
 * unlimited search when nothing parses, and joins the lines with newlines. parseItems pulls out
 * items by regex through extractTag and stripHtml, formats pubDate in Italian, and drops older
 * items when enough recent ones exist.
 */
package it.gemini.watch;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Notiziario in diretta (Google News RSS). */
public abstract class NewsFeed {
    /**
     * CDATA is unwrapped first so any markup inside it is stripped too; tags become spaces, then
     * named entities and then decimal ones are decoded, so "&#233;" becomes "é". Runs of
     * whitespace collapse to one space.
     */
    public static String stripHtml(String s) {
        if (s == null) s = "";
        s = s.replaceAll("(?s)<!\\[CDATA\\[(.*?)\\]\\]>", "$1");
        s = s.replaceAll("<[^>]+>", " ");
        s = s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ");
        Matcher m = Pattern.compile("&#(\\d+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            char c = (char) Integer.parseInt(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Turns a language code into the hl/gl/ceid parameters. Portuguese uses Brazil only when the
     * locale tag is exactly "pt-BR", and an unknown or null language falls back to Italian.
     */
    public static String localeParams(String lang) {
        if ("en".equals(lang)) return "hl=en-US&gl=US&ceid=US:en";
        if ("es".equals(lang)) return "hl=es&gl=ES&ceid=ES:es";
        if ("fr".equals(lang)) return "hl=fr&gl=FR&ceid=FR:fr";
        if ("pt".equals(lang)) return "pt-BR".equals(Localizer.getLocaleTag()) ? "hl=pt-BR&gl=BR&ceid=BR:pt-419" : "hl=pt-PT&gl=PT&ceid=PT:pt-150";
        if ("bg".equals(lang)) return "hl=bg&gl=BG&ceid=BG:bg";
        if ("tr".equals(lang)) return "hl=tr&gl=TR&ceid=TR:tr";
        if ("de".equals(lang)) return "hl=de&gl=DE&ceid=DE:de";
        return "hl=it&gl=IT&ceid=IT:it";
    }

    public static String fetchHeadlines(String query, String locale) throws Exception {
        String url = buildFeedUrl(query, locale, true);
        List<String> out = parseItems(GeminiClient.requestOrThrow(url));
        // One retry without the three-day limit; if that also parses nothing, the result is "".
        if (out.isEmpty()) {
            out = parseItems(GeminiClient.requestOrThrow(buildFeedUrl(query, locale, false)));
        }
        return TextUtils.join("\n", out);
    }

    public static List<String> parseItems(String xml) {
        List<long[]> order = new ArrayList();
        List<String> items = new ArrayList();
        Matcher mi = Pattern.compile("(?s)<item>(.*?)</item>").matcher(xml);
        DateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        DateFormat it = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ITALIAN);
        // Collects at most 25 items that have a non-empty title; any later items are ignored.
        while (mi.find() && items.size() < 25) {
            String item = mi.group(1);
            String title = extractTag(item, "title");
            if (title.length() != 0) {
                String src = extractTag(item, "source");
                String ts = "";
                // An item whose pubDate is missing or can't be parsed keeps time 0 and no
                // timestamp, so it sorts last.
                long byTime = 0;
                try {
                    Date d = rfc.parse(extractTag(item, "pubDate"));
                    if (d != null) {
                        ts = " [" + it.format(d) + "]";
                        byTime = d.getTime();
                    }
                } catch (Exception e) {
                }
                // Each pair holds the time and the index into items, so sorting reorders the
                // indices and leaves the strings in place.
                order.add(new long[]{byTime, (long) items.size()});
                String suffix = "";
                // The source is appended unless the title already ends with it.
                if (src.length() > 0 && !title.endsWith(src)) {
                    suffix = " (" + src + ")";
                }
                items.add("- " + title + suffix + ts);
            }
        }
        // Dalla notizia piu recente alla piu vecchia
        Collections.sort(order, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(b[0], a[0]);
            }
        });
        // 604800000 ms is seven days.
        long weekAgo = System.currentTimeMillis() - 604800000;
        int recentCount = 0;
        for (long[] o : order) {
            if (o[0] > weekAgo) recentCount++;
        }
        List<String> out = new ArrayList();
        for (long[] o2 : order) {
            if (out.size() >= 8) {
                break;
            }
            // With three or more items from the last week, older ones are skipped; with fewer,
            // every item is kept in date order. For example, 2 recent and 10 old items give the
            // first 8 by date, while 5 recent items give just those 5.
            if (recentCount < 3 || o2[0] > weekAgo) {
                out.add(items.get((int) o2[1]));
            }
        }
        return out;
    }

    public static String extractTag(String xml, String tag) {
        // The tag may carry attributes, and only the first occurrence, matched non-greedily, is
        // returned; a missing tag gives "".
        Matcher m = Pattern.compile("(?s)<" + tag + "[^>]*>(.*?)</" + tag + ">").matcher(xml);
        return m.find() ? stripHtml(m.group(1)) : "";
    }

    /**
     * " when:3d" is added before encoding, so "meteo" becomes "meteo+when%3A3d".
     */
    public static String buildFeedUrl(String topic, String locale, boolean recent) throws UnsupportedEncodingException {
        String whenPart = recent ? " when:3d" : "";
        String tags = localeParams(locale);
        String q = URLEncoder.encode(topic + whenPart, "UTF-8");
        return "https://news.google.com/rss/search?" + tags + "&q=" + q;
    }
}
