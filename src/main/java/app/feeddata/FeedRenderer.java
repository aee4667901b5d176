/*
 * Builds one HTML page for a feed. The page starts with the shared head from HtmlPage and takes
 * its body colours from the current theme, falling back to black on white. It then writes one
 * block per entry and closes the document. The config is kept and the theme is read again on each
 * render, so a theme change shows on the next call.
 */
package app.feeddata;

import android.text.TextUtils;

import app.html.HtmlPage;

import config.AppConfig;

import rss.FeedItem.Entry;

import theme.ThemeContext;

// Writes the feed page: each entry's title as a link to its page, its date and its text (the feed's HTML)
public class FeedRenderer {

    private final AppConfig config;

    public FeedRenderer(AppConfig config) {
        this.config = config;
    }

    public String render(FeedItem feed) {
        ThemeContext theme = config.getTheme();
        StringBuilder html = HtmlPage.head()
                .append("body { font-family: sans-serif; color: ").append(HtmlPage.value(theme, "body", "color", "#000000"))
                .append("; background-color: ").append(HtmlPage.value(theme, "body", "background-color", "#FFFFFF")).append("; }\n")
                .append(".entry { margin-bottom: 16px; }\n.title { font-weight: bold; }\n.date { font-size: 80%; opacity: 0.7; }\n")
                .append("</style>\n</head>\n<body class=\"feed\">\n");
        // Entries are written in the order getEntries gives them. An empty list still yields a
        // complete page with an empty body.
        for (Entry entry : feed.getEntries()) {
            // Link, title and date are HTML-encoded, so markup characters in them show as text.
            // The description is appended as it stands, so its own tags render.
            html.append("<div class=\"entry\"><a class=\"title\" href=\"").append(TextUtils.htmlEncode(entry.link)).append("\">")
                    .append(TextUtils.htmlEncode(entry.title)).append("</a>\n<div class=\"date\">")
                    .append(TextUtils.htmlEncode(entry.date)).append("</div>\n<div class=\"text\">")
                    .append(entry.description).append("</div></div>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }
}
