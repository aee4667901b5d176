/*
 * Builds and shows a popup panel of settings controls from a SettingsModel. The panel can hold a
 * letter-spacing slider, a line-spacing slider, option rows, entry rows and a row of theme
 * buttons. buildView adds the rows to the popup_content container of the inflated layout, adds up
 * an estimated height, and passes it to showAtStart, which caps the height to the screen and opens
 * the window. User actions go to the hosting activity, which must implement SettingsListener. The
 * popupWindow field is set while a window is open and set back to null on dismiss.
 */
package ui.settings;

import app.base.BaseDrawerActivity;
import app.base.DrawableIds;
import app.base.FontCache;
import app.base.ViewIds;

import app.ui.ColoredTextView;
import app.ui.CustomSeekBar;
import app.ui.FontPreviewView;

import app.util.TextAlignment;

import config.AppConfig;
import config.AppState;

import app.style.FontSpec;

import util.ViewUtils;

import theme.ThemeOption;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import output.CssConstants;

import util.StringUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public abstract class SliderPopupBase {

    /**
     * Callbacks the hosting activity receives: raw slider values, theme changes, and clicks on
     * entry and option rows.
     */
    public interface SettingsListener {
        void onSliderChanged(int value);
        void onSecondSliderChanged(int value);
        void onSettingsChanged();
        void onItemSelected(SettingItem item);
        void onOptionSelected(OptionGroup option);
    }

    /**
     * Starting progress of the first slider. Set it before buildView, because buildView reads it
     * only once.
     */
    private int currentValue;

    /**
     * Despite its name, showAtStart and the update methods subtract this value from the screen
     * height and use it as a vertical offset.
     */
    private int popupWidth;

    private int contentWidth;

    /**
     * Not null only between showPopup and dismissPopup.
     */
    private PopupWindow popupWindow = null;

    private final BaseDrawerActivity context;
    private final AppConfig config;
    private final SettingsListener listener;

    /**
     * Set only when the first slider is built; updateIntLabel writes to it.
     */
    private TextView sliderValueText;

    /**
     * Set only when the second slider is built; updateDecimalLabel writes to it.
     */
    private TextView decimalValueText;

    /**
     * Used both as a row orientation and as a flag for createOptionButton to choose the type of
     * layout params.
     */
    protected final int horizontal = LinearLayout.HORIZONTAL;
    protected final int vertical = LinearLayout.VERTICAL;

    /**
     * The activity is also the listener: if it does not implement SettingsListener, construction
     * fails with a ClassCastException that names the activity.
     */
    public SliderPopupBase(BaseDrawerActivity context, AppConfig config) {
        this.context = context;
        this.config = config;
        try {
            listener = (SettingsListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTextConfigChangeListener");
        }
    }



    private int getSliderBarColor() {
        return getConfigColor("SliderBarColor", Color.LTGRAY);
    }

    private int getSliderProgressColor() {
        return getConfigColor("SliderProgressColor", Color.GRAY);
    }

    private int getTextColor() {
        return getConfigColor("TextColor", Color.DKGRAY);
    }


    private boolean isRightToLeft() {
        return this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private void applyLayoutDirection(CustomSeekBar seekBar) {
        seekBar.setLayoutDirection(this.getLayoutDirection());
    }

    /**
     * Read from the preferences each time, with LTR as the default; every row builder uses it to
     * order its children.
     */
    protected int getLayoutDirection() {
        return  getConfig().getPreferences().getInt("layout-direction",View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * The slider works in hundredths, so 150 is shown as "1.50". Locale.US keeps the decimal
     * separator a dot.
     */
    private void updateDecimalLabel(int value) {
        String formatted = String.format(Locale.US, "%.2f", value / 100d);
        this.decimalValueText.setText(formatted);
    }

    private void updateIntLabel(int value) {
        sliderValueText.setText(Integer.toString(value));
    }

    /**
     * The layout must contain a LinearLayout with the id popup_content; buildView adds every row
     * to it.
     */
    protected abstract int getLayoutResId();

    protected AppState getConfig() {
        return config.getContent();
    }

    protected FontCache getStyler() {
        return FontCache.INSTANCE;
    }

    protected BaseDrawerActivity getContext(){
        return this.context;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Adds theme buttons and returns the height they add to the popup estimate.
     */
    private int addThemeRow(int width, LinearLayout container, SettingsModel model) {

        List<ThemeOption> themeOptions = getConfig().getThemes();
        int h = 0;
        // With one theme or none there is nothing to choose, so only a spacer is added.
        if(themeOptions.size() > 1) {
            int topMargin = model.hasSections() ? dp(16) : dp(10);
            int bottomMargin = dp(12);

            LinearLayout row = new LinearLayout(context);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            rowParams.setMargins(0, topMargin, 0, bottomMargin);
            row.setLayoutParams(rowParams);
            row.setOrientation(horizontal);
            container.addView(row);

            final int itemMargin = dp(4);
            final int itemPadding = dp(4);

            // The width is split evenly between the themes. For example, a width of 1000 px, fixed
            // terms totaling 100 px and 3 themes give 300 px per button; the margins on both sides
            // are then taken out for the inner width.
            int buttonWidth = (width - dp(16) - 12 - dp(10)) / themeOptions.size();
            int innerWidth = buttonWidth - itemMargin * 2;
            int buttonHeight = dp(40);

            for(ThemeOption option : themeOptions) {
                ColoredTextView text = createOptionButton(innerWidth,
                        buttonHeight, itemMargin, itemPadding,horizontal);
                String theme = option.getName();
                addThemeOption(row,text, theme);
            }
            // Counts the button, the row margins and the margins above and below the button.
            h += buttonHeight + topMargin + bottomMargin + itemMargin * 2;

        }
        else {
            // This branch adds a spacer with a 20dp top margin, but h stays 0.
            View placeholder = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMargins(0, dp(20), 0, 0);
            placeholder.setLayoutParams(params);
            container.addView(placeholder);

        }
        return  h;
    }

    /**
     * Adds one entry row of fixed height and returns that height for the popup estimate.
     */
    private int addEntryRow(int padding,  ViewGroup container, SettingItem entry) {

        int defaultHeight = dp(48);
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, defaultHeight));
        // The padding passed in sets only the top gap; the sides get 10dp each.
        row.setPadding(dp(10), padding, dp(10), 0);
        row.setOrientation(horizontal);

        ImageView icon = new ImageView(getContext());

        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(36),MATCH_PARENT));
        icon.setPadding(dp(6), 0, dp(6), 0);
        icon.setImageResource(DrawableIds.entry_icon);

        icon.setColorFilter(getIconColor());

        FontPreviewView tv = new FontPreviewView(getContext());

        tv.setAppDefinition(config);

        tv.setBorder(true);

        tv.setAlignment(TextAlignment.CENTER);

        // The entry's color is used as a key into the theme map, not as a color value; dark gray
        // is used when the key has no value.
        tv.setTextColor(getConfigColor(entry.getColor(), Color.DKGRAY));

        tv.setPaddingTopBottom(dp(9));

        tv.setFontName(config.getContent().getFontSettings().getDefaultFont().getFamily());

        tv.setText(entry.getText());

        // Zero width with weight 1 lets the text fill the space the 36dp icon leaves.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0,MATCH_PARENT, 1);

        // margin
        tvParams.setMargins(isRightToLeft() ? 0 : dp(12), 0, isRightToLeft() ? dp(12) : 0, 0);

        tv.setLayoutParams(tvParams);

        // 设置监听器
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the SettingItem bound to this row to the activity.
                listener.onItemSelected(entry);
            }
        });

        // 添加子视图
        if (isRightToLeft()) {
            // In RTL the text goes first so that the icon ends up on the right.
            row.addView(tv);
            row.addView(icon);
        }
        else {
            row.addView(icon);
            row.addView(tv);
        }
        container.addView(row);
        // Returns the fixed row height; the top padding is not added.
        return defaultHeight;
    }

    /**
     * Builds a row like addEntryRow but for an OptionGroup, with a different icon and the option's
     * own click callback.
     */
    private int addOptionRow(int padding,  LinearLayout container, OptionGroup option) {

        int defaultHeight = dp(48);
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, defaultHeight));
        row.setPadding(dp(10), padding, dp(10), 0);
        row.setOrientation(horizontal);

        ImageView icon = new ImageView(getContext());

        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(36),MATCH_PARENT));
        icon.setPadding(dp(6), 0, dp(6), 0);
        icon.setImageResource(DrawableIds.dots_horizontal_double);

        icon.setColorFilter(getIconColor());

        FontPreviewView tv = new FontPreviewView(getContext());

        tv.setAppDefinition(config);

        tv.setBorder(true);

        tv.setAlignment(TextAlignment.CENTER);

        tv.setTextColor(getConfigColor(option.getColor(), Color.DKGRAY));

        tv.setPaddingTopBottom(dp(9));

        // The group's label is used as the font name for the preview.
        tv.setFontName(option.getLabel());

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0,MATCH_PARENT, 1);

        // margin
        tvParams.setMargins(isRightToLeft() ? 0 : dp(12), 0, isRightToLeft() ? dp(12) : 0, 0);

        tv.setLayoutParams(tvParams);

        // 设置监听器
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the whole OptionGroup to the activity.
                listener.onOptionSelected(option);
            }
        });

        // 添加子视图
        if (isRightToLeft()) {
            row.addView(tv);
            row.addView(icon);
        }
        else {
            row.addView(icon);
            row.addView(tv);
        }
        container.addView(row);
        return defaultHeight;
    }



    /**
     * Adds a row with an icon, a slider and a value label to the parent.
     */
    private SliderRow createSliderRow(ViewGroup parent,int iconId ,  int padding) {
        // The caller gets back a SliderRow, so it can set the range, progress and listener and
        // keep a reference to the label.
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        row.setPadding(dp(10), padding, dp(10), 0);
        row.setOrientation(horizontal);

        ImageView icon = new ImageView(getContext());

        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(36),MATCH_PARENT));
        icon.setPadding(dp(6), 0, dp(6), 0);
        icon.setImageResource(iconId);

        icon.setColorFilter(getIconColor());

        CustomSeekBar seekBar = new CustomSeekBar(getContext());
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0,MATCH_PARENT);
        // Weight 1 gives the slider all the width left over by the icon and the label.
        seekBarParams.weight = 1;
        seekBarParams.setMargins(0, 0, 0, 0);  // margin

        seekBar.setLayoutParams(seekBarParams);

        // 设置内间距
        seekBar.setPadding(dp(2), dp(8), dp(2), dp(8));

        seekBar.setBarColor(getSliderBarColor());

        seekBar.setProgressColor(getSliderProgressColor());

        // 设置 ltr rtl
        applyLayoutDirection(seekBar);

        TextView valueText = new TextView(getContext());
        LinearLayout.LayoutParams valueTextParams = new LinearLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT);
        valueTextParams.setMargins(0, 0, 0, 0);  // margin
        valueText.setLayoutParams(valueTextParams);

        valueText.setGravity(Gravity.CENTER_VERTICAL);

        valueText.setPadding(dp(3), 0, dp(3), 0);   // padding

        valueText.setTextColor(getTextColor());     // color

        valueText.setText("");                      // text

        // RTL reverses the order of all three children, and the slider itself takes the same
        // direction through applyLayoutDirection.
        if(isRightToLeft()){
            row.addView(valueText);
            row.addView(seekBar);
            row.addView(icon);
        }else{
            row.addView(icon);
            row.addView(seekBar);
            row.addView(valueText);
        }

        parent.addView(row);

        SliderRow wrapper = new SliderRow();
        wrapper.setSlider(seekBar);
        wrapper.setValueText(valueText);

        return wrapper;
    }

    /**
     * Wraps the view in a PopupWindow of the given size. Touches outside the window dismiss it.
     */
    private PopupWindow createPopupWindow(View view, int width, int height) {

        // create the popup window
        PopupWindow popupWindow = new PopupWindow(
                view,
                width,
                height
        );

        popupWindow.setOutsideTouchable(true);
        final Drawable transparent = new ColorDrawable(Color.TRANSPARENT);
        // Sets a transparent background drawable for the window.
        popupWindow.setBackgroundDrawable(transparent);

        // 增加销毁
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clears the popupWindow field when the window closes by any route, so
                // isPopupShowing becomes false.
                dismissPopup();
            }
        });

        return popupWindow;
    }

    /**
     * Looks up a color string by key in the current theme map; a missing key gives null, and
     * defaultValue is passed along as the fallback.
     */
    private int getConfigColor(String key, int defaultValue) {
        return ViewUtils.parseColor(this.config.getContent().getTheme().getOrDefault(key, null), defaultValue);
    }

    private int getIconColor() {
        return getConfigColor("TextColor", Color.DKGRAY);
    }

    protected int getPopupWidth() {
        return popupWidth;
    }

    protected PopupWindow getPopupWindow(){ return popupWindow;}

    protected int getContentWidth() {
        return contentWidth;
    }

    protected String getDisplayName(String value) {
        return CssConstants.localize(value);
    }

    /**
     * Reports whether the field is set, which tracks showPopup and dismissPopup calls rather than
     * the window's own state.
     */
    public boolean isPopupShowing() { return this.popupWindow != null; }

    protected int getSelectedColor() {
        return ViewUtils.parseColor(getConfig().getTheme().getOrDefault("ButtonSelectedColor", null), Color.GRAY);
    }

    protected int scaleDimension(int dp) {
        return ViewUtils.dpToPx(context, dp);
    }

    public void setPopupWidth(int width) {
        popupWidth = width;
    }

    public void applyFont(TextView tv, FontSpec spec) {
        FontCache styler = getStyler();
        styler.applyFont(config,tv, spec, context);
    }

    public void setCurrentValue(int value) {
        currentValue = value;
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    /**
     * Caps the height to what fits on the screen, picks the edge, and opens the popup just above
     * popWidth on the y axis.
     */
    protected void showAtStart(View popupView, int width, int height, int gravity) {

        int popWidth = getPopupWidth();
        int contentWidth = getContentWidth();
        int calculatedHeight = ViewUtils.getScreenHeight(getContext());

        // For example, a screen height of 2000 with popWidth 150 and contentWidth 100 gives a cap
        // of 2000 - 150 - 100 - 12 = 1738.
        int maxHeight = calculatedHeight - popWidth - contentWidth - 12;

        height = Math.min(maxHeight, height);

        // For right gravity the window is pushed against the right edge of the screen; otherwise
        // it starts at x 0.
        int xoffset = gravity == Gravity.RIGHT ? ViewUtils.getScreenWidth(getContext()) - width : 0;

        // The y position is popWidth minus 6dp.
        showPopup(popupView, width, height, xoffset, popWidth - dp(6));

    }

    /**
     * Places the popup so that its bottom edge sits near the top of ref, moved down by the offset
     * and 8dp, and never above y 0.
     */
    protected void showBelowView(View popupView, View ref, int width, int height, int gravity) {
        int maxHeight =  Math.min(ViewUtils.getScreenHeight(getContext()) - ref.getHeight(), height);
        // The offset applies only while the activity's action bar is shown.
        int offsetY =  getContext().isActionBarShown() ? getPopupWidth() + getContentWidth() : 0;
        int MIN_HEIGHT = 0;
        int popHeight = maxHeight;
        // For example, a ref top of 1800, a popup height of 600, no offset and 8dp of 24 px gives
        // y = 1224.
        int y  =  Math.max(MIN_HEIGHT, ref.getTop() - popHeight + offsetY + dp(8));
        int x = gravity == Gravity.RIGHT ? ViewUtils.getScreenWidth(getContext()) - width : 0;
        showPopup(popupView, width, popHeight, x, y);
    }


    /**
     * Replaces the popupWindow field with the new window before showing it.
     */
    protected void showPopup(View popupView, int width, int height, int x, int y) {
        popupWindow = createPopupWindow(popupView, width, height);
        // Anchors to the activity's content view with TOP|LEFT, so x and y are measured from the
        // top-left corner.
        popupWindow.showAtLocation(getContext().createContentView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    /**
     * Builds the rows in the order the model sets, adds up their heights, and shows the popup.
     */
    public void buildView(SettingsModel model) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AppState config = getConfig();

        // The popup width is 90% of the screen width; the theme row uses the same width to size
        // its buttons.
        int width = (int) (ViewUtils.getScreenWidth(context) * 0.9);
        int padding = dp(16);
        // The height estimate starts with the 16dp padding and grows as each row is added.
        int height = padding;

        View popupView = inflater.inflate(getLayoutResId(), null);
        // popup_content must be a LinearLayout; every row is added to it.
        LinearLayout contentCtr = popupView.findViewById(ViewIds.popup_content);

        if (model.hasFirstSlider()) {

            int sliderPadding = dp(20);
            SliderRow sliderRow = createSliderRow(contentCtr, DrawableIds.format_letter_spacing, sliderPadding);
            CustomSeekBar slider = sliderRow.getSlider();
            sliderValueText = sliderRow.getValueText();
            // The letter-spacing limits come from the config, but the starting position comes from
            // currentValue.
            slider.setMin(config.getMinLetterSpacing());
            slider.setMax(config.getMaxLetterSpacing());
            slider.setProgress(getCurrentValue());
            updateIntLabel(getCurrentValue());

            // 注册监听器
            slider.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekListener() {

                @Override
                public void onProgressChanged(CustomSeekBar slider, int value) {
                    // The activity is told the raw value before the label is updated.
                    listener.onSliderChanged(value);
                    updateIntLabel(value);
                }

            });

            // Each slider row is counted as 40dp plus its top padding.
            height +=  dp(40) + sliderPadding;
        }

        if (model.hasSecondSlider()) {

            int sliderPadding = dp(6);
            SliderRow sliderRow = createSliderRow(contentCtr, DrawableIds.format_line_spacing, sliderPadding);
            CustomSeekBar slider = sliderRow.getSlider();
            decimalValueText = sliderRow.getValueText();
            slider.setMin(config.getMinLineSpacing());
            slider.setMax(config.getMaxLineSpacing());
            // Unlike the first slider, this one starts from the saved line spacing in the config.
            slider.setProgress(config.getLineSpacing());
            updateDecimalLabel(config.getLineSpacing());

            slider.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekListener() {

                @Override
                public void onProgressChanged(CustomSeekBar slider, int value) {
                    listener.onSecondSliderChanged(value);
                    updateDecimalLabel(value);
                }

            });

            height += dp(40) + sliderPadding;
        }


        // Each section gets its own option row, in list order, with a 12dp top gap.
        if (model.hasSections()) {
            List<OptionGroup> sections = model.getSections();
            for (OptionGroup option : sections) {
                height += addOptionRow(dp(12),  contentCtr, option);
            }
        }

        // item按钮
        List<SettingItem> items = model.getItems();

        // Entry rows come after all option rows.
        for (SettingItem item : items) {
            height += addEntryRow(dp(12),  contentCtr, item);
        }

        // The theme row goes last and adds 0 when there is only one theme.
        height += addThemeRow(width,contentCtr,model);

        contentCtr.setBackgroundColor(getBackgroundColor());

        // Gravity 1 on the model means left; any other value means right.
        showAtStart(popupView, width, height,  model.getGravity() == 1 ? Gravity.LEFT : Gravity.RIGHT);
    }


    /**
     * dp2px
     */
    protected int dp(int value) {
        return ViewUtils.dpToPx(context, value);
    }



    protected int getBackgroundColor() {
        return ViewUtils.parseColor(getConfig().getTheme().getOrDefault("PopupBackgroundColor", null), Color.WHITE);
    }

    /**
     * Styles one theme button with that theme's own background color and adds it to the row.
     */
    public void addThemeOption(LinearLayout parent,ColoredTextView option, String theme) {
        String optionTheme = getConfig().getCurrentTheme();

        // Reads the background color that the given theme sets for "ui.background"; light gray is
        // used when it cannot be parsed.
        String value = getConfig().getStyleValue("ui.background", "background-color",theme);
        int  fillColor = ViewUtils.parseColor(value,Color.LTGRAY);
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);                       // 容器的填充色
        background.setCornerRadius(5.0f);                     // 容器的边框圆角
        // The border is white when the current theme is named "Dark" and gray otherwise.
        int borderColor = optionTheme.equals("Dark") ? Color.WHITE: Color.GRAY;    // 边框的线条颜色
        // The current theme's button gets a 3-pixel border and the others get 1 pixel, so the
        // selection stands out.
        background.setStroke(theme.equals(optionTheme) ? 3 : 1, borderColor);      // 设置边框画笔的宽度(从容器边缘到视图内)
        option.setBackground(background);                        // 设置按钮的背景颜色

        // The click handler reads the theme name back from this tag.
        option.setTag(theme); // tag值
        parent.addView(option);
        setOptionClickListener(option);
    }

    /**
     * Attaches the click handler that applies the theme named in the button's tag.
     */
    protected void setOptionClickListener(ColoredTextView option) {
        // 设置监听器
        option.setOnClickListener(new View.OnClickListener() {

            /**
             * 设置不同的文本样式 当点击响应的按钮的时候
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                if (v != null) {
                    // The tag holds the theme name set by addThemeOption.
                    String theme = (String) v.getTag();
                    if (StringUtils.isNotEmpty(theme)) {
                        AppState config = getConfig();
                        // The theme is switched and the listener told only when a different theme
                        // is chosen.
                        if(!theme.equals(config.getCurrentTheme())){
                            config.setCurrentTheme(theme);
                            listener.onSettingsChanged();
                        }
                        // The popup closes whenever the tag has a name, even if that theme was
                        // already active.
                        dismissPopup();
                    }
                }
            }
        });
    }


    /**
     * Makes a centered, single-line button with equal margins and padding on all sides.
     */
    protected ColoredTextView createOptionButton(int buttonWidth, int buttonHeight, int margin,
                                                 int buttonPadding,int layout) {

        ColoredTextView button = new ColoredTextView(context);

        ViewGroup.MarginLayoutParams params;

        // The params type has to match the parent: LinearLayout params for horizontal rows,
        // RelativeLayout params for anything else.
        if(layout == horizontal){
            params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
            params.setMargins(margin, margin, margin, margin);
        }else{
            params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            params.setMargins(margin,margin, margin, margin);
        }

        button.setLayoutParams(params);

        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        button.setSingleLine();

        button.setGravity(Gravity.CENTER);

        return button;

    }

    /**
     * Resizes an open popup to a new content height, keeping its width and using the same cap as
     * showAtStart.
     */
    protected void updatePopupHeight(int scrollHeight) {
        // Does nothing when no window is open or the height is not positive.
        if (isPopupShowing() && scrollHeight > 0) {

            int width = getPopupWidth();

            int contentWidth = getContentWidth();

            int calculatedHeight = ViewUtils.getScreenHeight(context);

            int maxHeight = calculatedHeight - width - contentWidth - 12;

            int height = Math.min(maxHeight, scrollHeight);

            popupWindow.update(popupWindow.getWidth(), height);
        }
    }

    /**
     * Like updatePopupHeight, but also sets a new width, which must be positive.
     */
    protected void updatePopupSize(int  width, int scrollHeight) {
        if (isPopupShowing() &&scrollHeight > 0 && width > 0) {

            int popWidth = getPopupWidth();

            int contentWidth = getContentWidth();

            int calculatedHeight = ViewUtils.getScreenHeight(context);

            int maxHeight = calculatedHeight - popWidth - contentWidth - 12;

            int height = Math.min(maxHeight, scrollHeight);

            popupWindow.update(width, height);
        }
    }

    /**
     * Closes the window and clears the field; when no window is open, nothing happens.
     */
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

}
