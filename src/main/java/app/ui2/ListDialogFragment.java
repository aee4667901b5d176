/*
 * Dialog that lists items with FontListAdapter in a RecyclerView, lets the user pick one, and
 * reports the pick only when OK is pressed. newInstance fills the items, sets the title from the
 * option group's key and sets the initial selection from its label. Picking a row only updates
 * selectedValue. onConfirm dismisses the dialog and passes the title and selection to the
 * listener, while Cancel just dismisses. The window's size and gravity depend on the screen and
 * the optional topMargin argument, and are reapplied on start and on every configuration change.
 */
package app.ui2;

import app.base.LayoutIds;
import app.base.ViewIds;

import app.style.FontSpec;

import theme.ThemeContext;

import app.ui.FontListAdapter;
import app.ui.OnPairSelectedListener;

import util.ViewUtils;

import ui.settings.OptionGroup;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ListDialogFragment extends BaseDialogFragment {
    /**
     * Starts as an empty string, so no selection reports "" rather than null, unless
     * setSelectedValue is given null.
     */
    private String selectedValue = "";
    private OnPairSelectedListener listener;
    private int topMargin;
    private String title;
    private List items;

    /**
     * OK and Cancel share one typeface and one text color taken from the "ui.dialog.button" style.
     * The typeface is applied only when the styler finds one, so otherwise the buttons keep the
     * font from the layout.
     */
    private void setupButtons(View v) {

        FontSpec spec = getSession().getContent().getStyleSheet().getStyle("ui.dialog.button");
        Typeface tf = getStyler().getTypefaceForNode(getContext(), getSession(), spec);
        int color = getColor("ui.dialog.button", "color");
        Button okButton = v.findViewById(ViewIds.positiveButton);
        okButton.setText(translate("Button_OK"));
        if (tf != null) okButton.setTypeface(tf);
        okButton.setTextColor(color);

        okButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                onConfirm();

            }
        });

        Button cancelButton = v.findViewById(ViewIds.negativeButton);
        cancelButton.setText(translate("Button_Cancel"));
        if (tf != null) cancelButton.setTypeface(tf);
        cancelButton.setTextColor(color);

        cancelButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private int getSliderColor() {
        return getThemeColor("SliderProgressColor", Color.GRAY);
    }

    /**
     * Looks the item up in the theme with a null default, and parseColor then falls back to
     * defaultValue.
     */
    private int getThemeColor(String item, int defaultValue) {
        ThemeContext theme = getSession().getContent().getTheme();
        return ViewUtils.parseColor(theme.getOrDefault(item, null), defaultValue);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Width and height come from the current screen size, so they are computed again after
        // rotation.
        applyWindowLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key, so without this argument there is no top
            // margin.
            topMargin = arguments.getInt("topMargin");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // With the dismissed flag set to true, applyWindowLayout leaves the dim behind the dialog
        // in place.
        setDismissed(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.listDialog, container, false);
        LinearLayout listContainer = v.findViewById(ViewIds.listDialogContainer);
        int color = ViewUtils.parseColor(getSession().getTheme().getStyleValue(getBodyId(), "background-color"), Color.WHITE);

        RecyclerView rv = new RecyclerView(getActivity());
        // A height of 0 with weight 1 makes the list take the space left over in listContainer.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        p.setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        rv.setLayoutParams(p);
        listContainer.addView(rv, 0);

        rv.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(getActivity());

        rv.setLayoutManager(mLayoutManager);

        FontListAdapter adapter = new FontListAdapter(
                rv, getActivity(), getSession(), getItems());
        adapter.setTextColor(getTextColor());
        adapter.setIconColor(getSliderColor());
        // Preselects the current value so the list opens showing it.
        adapter.selectFont(getSelectedValue());

        adapter.setFontSelectionListener(new FontListAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected(View view, String font) {
                // Only records the choice; nothing is reported until OK calls onConfirm.
                selectedValue = font;
            }
        });

        rv.setAdapter(adapter);

        v.setBackgroundColor(color);

        // getDialog may return null, so the outside-touch rule is only set when a dialog exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
        }

        setupButtons(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyWindowLayout();
    }

    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    public static ListDialogFragment newInstance(OptionGroup optionGroup) {
        ListDialogFragment f = new ListDialogFragment();
        f.setItems(optionGroup.getItems());
        f.setTitle(optionGroup.getKey());
        // The group's label serves as the initially selected value.
        f.setSelectedValue(optionGroup.getLabel());
        return f;
    }

    protected void onConfirm() {
        // The dialog is dismissed before the listener runs; the listener is optional.
        dismiss();
        if (listener != null) {
            listener.onPairSelected(getTitle(), getSelectedValue());
        }
    }

    protected String getBodyId() {
        return "body.settings-list";
    }

    /**
     * Height uses the screen minus topMargin: half of it in landscape and 80% in portrait. For
     * example, a 2000 px screen with topMargin 200 gives h = 1800, so 900 in landscape and 1440 in
     * portrait.
     */
    protected int getHeight() {
        int h = ViewUtils.getScreenHeight(getActivity()) - topMargin;
        if (isLandscape()) return h / 2;
        else return (int) (h * 0.8);
    }

    /**
     * Width is 90% of the screen in landscape and 50% in portrait; a 1000 px wide screen gives 900
     * or 500.
     */
    protected int getWidth() {
        int w = ViewUtils.getScreenWidth(getActivity());
        return (int) (w * (isLandscape() ? 0.9 : 0.5));
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Applies gravity, width and height from the overridable getters. getDialog and getWindow can
     * both be null, and each null skips the update.
     */
    protected void applyWindowLayout() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = getGravity();
                params.width = getWidth();
                params.height = getHeight();
                window.setAttributes(params);
                // The dim behind the window is cleared only when the dismissed flag is false.
                if (!getDismissed()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        }
    }

    private int getTextColor() {
        return getThemeColor("TextColor", Color.BLACK);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setListener(OnPairSelectedListener listener) {
        this.listener = listener;
    }
}
