package app.html;

import theme.ThemeContext;

// What the app's own pages (the message dialog's, the settings', the feed's) share: the head before their styles,
// and a style's colours
public class HtmlPage {

    // The page's head from its doctype up to its styles' first rule
    public static StringBuilder head() {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/>")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n<style>\n");
    }

    // A property of the page's style, else of the body's, in the theme's colours; the fallback when neither sets it
    public static String value(ThemeContext theme, String style, String property, String fallback) {
        String value = theme.getStyleValue(style, property);
        if (value == null) {
            value = theme.getStyleValue("body", property);
        }
        return value != null ? value : fallback;
    }
}
