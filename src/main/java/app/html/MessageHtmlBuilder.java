/*
 * Builds the message dialog page in one pass: styles in theme colours, two scripts and an onload
 * handler, then title, text, a checkbox link per item, a progress bar and a button row. The page
 * reports to its host only by navigating. A click loads a checkbox or button href. On load the
 * page navigates to measure-height-N, where N is the content height in CSS pixels rounded up. The
 * host drives the page back by calling updateProgress and changeCheckbox, which find elements by
 * the ids written here.
 */
package app.html;

import static app.render.BaseRenderer.formatForHtml;

import app.dialog.Alignment;
import app.dialog.DialogAction;

import config.AppConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import output.CssConstants;

import theme.ThemeContext;

// Writes the message dialog's page: title, text, checkboxes, progress bar and buttons, with the links the dialog
// answers (button-<key>, checkbox-N[-unchecked], measure-height-N) and the scripts it calls (updateProgress, changeCheckbox)
public class MessageHtmlBuilder {

    private final AppConfig config;

    public MessageHtmlBuilder(AppConfig config) {
        this.config = config;
    }

    public String build(String title, String message, List items, EnumSet flags, Alignment alignment) {
        ThemeContext theme = config.getTheme();
        // The bar is hidden until updateProgress sets display to block, unless the indeterminate
        // class makes it show and animate from the start. A checkbox's state is only its CSS
        // class, which swaps the ::before glyph. changeCheckbox also rewrites the href: a checked
        // box links to checkbox-N-unchecked and an unchecked one to checkbox-N.
        StringBuilder html = HtmlPage.head()
                .append("body { margin: 0; padding: 12px; font-family: sans-serif; background-color: ")
                .append(HtmlPage.value(theme, "body.message", "background-color", "#FFFFFF")).append("; color: ")
                .append(HtmlPage.value(theme, "body.message", "color", "#000000")).append("; }\n")
                .append(".title { font-weight: bold; font-size: 120%; margin-bottom: 8px; }\n")
                .append(".checkbox { display: block; margin: 8px 0; color: inherit; text-decoration: none; }\n")
                .append(".checkbox .box::before { content: '\\2610'; margin-right: 8px; }\n")
                .append(".checkbox.checked .box::before { content: '\\2611'; }\n")
                .append(".progress { display: none; height: 6px; margin: 12px 0; background-color: #DDDDDD; overflow: hidden; }\n")
                .append(".progress div { width: 0; height: 100%; background-color: #808080; }\n")
                .append(".progress.indeterminate { display: block; }\n")
                .append(".progress.indeterminate div { width: 30%; animation: slide 1.2s linear infinite; }\n")
                .append("@keyframes slide { from { margin-left: -30%; } to { margin-left: 100%; } }\n")
                .append(".buttons { text-align: right; margin-top: 12px; }\n")
                .append(".button { margin-left: 24px; color: inherit; text-decoration: none; text-transform: uppercase; }\n")
                .append("</style>\n<script>\n")
                .append("function updateProgress(percent) {\n")
                .append("  var bar = document.getElementById('progress');\n")
                .append("  bar.style.display = 'block';\n")
                .append("  bar.firstChild.style.width = percent + '%';\n}\n")
                .append("function changeCheckbox(index, checked) {\n")
                .append("  var box = document.getElementById('checkbox-' + index);\n")
                .append("  box.className = checked ? 'checkbox checked' : 'checkbox';\n")
                .append("  box.setAttribute('href', 'checkbox-' + index + (checked ? '-unchecked' : ''));\n}\n")
                .append("window.onload = function() {\n")
                .append("  window.location.href = 'measure-height-' + Math.ceil(document.documentElement.scrollHeight);\n};\n")
                .append("</script>\n</head>\n<body class=\"message\">\n");
        // A null or empty title or message writes no div at all. formatForHtml escapes markup
        // characters and turns line breaks into <br/>.
        if (title != null && !title.isEmpty()) {
            html.append("<div class=\"title\">").append(formatForHtml(title)).append("</div>\n");
        }
        if (message != null && !message.isEmpty()) {
            html.append("<div class=\"text\">").append(formatForHtml(message)).append("</div>\n");
        }
        // Items may be any objects; String.valueOf gives their text, and "null" for a null item.
        // Index i is both the id and the href number, so changeCheckbox(i, ...) reaches item i.
        // Every box starts unchecked.
        for (int i = 0; i < items.size(); i++) {
            html.append("<a id=\"checkbox-").append(i).append("\" class=\"checkbox\" href=\"checkbox-").append(i)
                    .append("\"><span class=\"box\"></span>").append(formatForHtml(String.valueOf(items.get(i)))).append("</a>\n");
        }
        // The bar is always written, so updateProgress always finds #progress. Its firstChild is
        // the inner div only because nothing, not even whitespace, stands between the two tags.
        html.append("<div id=\"progress\" class=\"progress")
                .append(alignment == Alignment.INDETERMINATE ? " indeterminate" : "").append("\"><div></div></div>\n");
        // Buttons follow the EnumSet's iteration order, which is the enum's declaration order
        // (SIGN_OUT, CANCEL, YES, NO), not the order the caller added them. flags must hold only
        // DialogAction values, or the cast throws ClassCastException.
        if (!flags.isEmpty()) {
            html.append("<div class=\"buttons\">");
            for (Object flag : flags) {
                DialogAction action = (DialogAction) flag;
                html.append("<a class=\"button\" href=\"button-").append(action.getKey()).append("\">")
                        .append(formatForHtml(CssConstants.translate(labelId(action)))).append("</a>");
            }
            html.append("</div>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }

    // The string of a button: "Button_Yes", "Button_Sign_Out"
    private static String labelId(DialogAction action) {
        // Each underscore-separated word keeps its first letter as written and lowercases the rest
        // with Locale.ROOT, so the id does not change with the device's language.
        StringBuilder id = new StringBuilder("Button");
        for (String word : action.name().split("_")) {
            id.append('_').append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return id.toString();
    }
}
