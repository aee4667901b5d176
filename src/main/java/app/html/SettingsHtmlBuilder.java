/*
 * Builds two pages from the app config: the list of all settings, and the choices page of one list
 * setting. Both start with head(style), which takes the colours of their own body class and falls
 * back to the body's. Each setting is an anchor whose href I-n carries its index in
 * getSettingItems. Each choice is an anchor L-n with its index in getValues. The settings page
 * exposes changeCheckbox and changeSummary, which reach setting-n and summary-n by the ids written
 * here.
 */
package app.html;

import static app.render.BaseRenderer.formatForHtml;

import app.settings.Setting;
import app.settings.SettingList;

import config.AppConfig;

import output.CssConstants;

import theme.ThemeContext;

// Writes the settings page (each setting a link I-n, with the scripts changeCheckbox and changeSummary the page calls)
// and the choices of a list setting (each a link L-n)
public class SettingsHtmlBuilder {

    private final AppConfig config;

    public SettingsHtmlBuilder(AppConfig config) {
        this.config = config;
    }

    public String build() {
        StringBuilder html = head("body.settings")
                .append("<script>\n")
                .append("function changeCheckbox(index, checked) {\n")
                .append("  document.getElementById('setting-' + index).className = checked ? 'setting checked' : 'setting';\n}\n")
                .append("function changeSummary(index, summary) {\n")
                .append("  document.getElementById('summary-' + index).textContent = summary;\n}\n")
                .append("</script>\n</head>\n<body class=\"settings\">\n");
        SettingList settings = config.getSettingItems();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            // Only checkbox settings can start with the checked class; other types never get it
            // here.
            boolean checked = setting.getType() == Setting.Type.CHECKBOX && setting.isChecked();
            html.append("<a id=\"setting-").append(i).append("\" class=\"setting").append(checked ? " checked" : "")
                    .append("\" href=\"I-").append(i).append("\">");
            // Only checkboxes get the box span, so the ☐/☑ glyph that the .checked rule swaps
            // appears on checkbox settings alone.
            if (setting.getType() == Setting.Type.CHECKBOX) {
                html.append("<span class=\"box\"></span>");
            }
            // The title is a string id that is translated, while the summary is escaped as text
            // but not translated.
            html.append("<span class=\"title\">").append(text(setting.getTitle())).append("</span>")
                    .append("<span id=\"summary-").append(i).append("\" class=\"summary\">").append(formatForHtml(setting.getSummary()))
                    .append("</span></a>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }

    // The choices of the list setting, the chosen one marked
    public String buildSettingList(Setting setting) {
        StringBuilder html = head("body.settings-list")
                .append("</head>\n<body class=\"settings-list\">\n<div class=\"title\">").append(text(setting.getTitle())).append("</div>\n");
        String[] values = setting.getValues();
        String[] labels = setting.getLabels();
        // A choice is marked when its value equals the setting's current value. With no match
        // nothing is marked, and duplicate values mark each copy. When labels is shorter than
        // values, the value itself is passed through translate in place of a label.
        for (int i = 0; i < values.length; i++) {
            html.append("<a class=\"choice").append(values[i].equals(setting.getValue()) ? " checked" : "").append("\" href=\"L-")
                    .append(i).append("\"><span class=\"radio\"></span>").append(text(i < labels.length ? labels[i] : values[i]))
                    .append("</a>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }

    // The page's head up to its scripts, in the colours of the page's style (else the body's)
    private StringBuilder head(String style) {
        ThemeContext theme = config.getTheme();
        return HtmlPage.head()
                .append("body { margin: 0; padding: 8px 16px; font-family: sans-serif; background-color: ")
                .append(HtmlPage.value(theme, style, "background-color", "#FFFFFF")).append("; color: ")
                .append(HtmlPage.value(theme, style, "color", "#000000")).append("; }\n")
                .append("a { display: block; padding: 12px 0; color: inherit; text-decoration: none; }\n")
                .append(".title { display: block; font-weight: bold; }\n")
                .append(".summary { display: block; opacity: 0.7; }\n")
                .append(".box { float: right; }\n.box::before { content: '\\2610'; }\n.checked .box::before { content: '\\2611'; }\n")
                .append(".radio::before { content: '\\25CB'; margin-right: 12px; }\n.checked .radio::before { content: '\\25C9'; }\n")
                .append("</style>\n");
    }

    // The app's string of that id, as HTML
    private static String text(String id) {
        // Translates first and escapes second, so markup characters in a translated string show as
        // text.
        return formatForHtml(CssConstants.translate(id));
    }
}
