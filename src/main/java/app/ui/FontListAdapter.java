/*
 * RecyclerView adapter that lists font names, each row a check-mark icon beside a preview of that
 * name drawn in its own font. When no names are passed in, the list is built from the app config's
 * fonts and sorted by full name. selectedPosition is shared by binding, selectFont and row clicks.
 * The bound row at that index shows a tinted check mark. A click moves the mark, updates the index
 * and reports the chosen name to the listener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.base.DrawableIds;
import font.FontFace;
import font.FontFaceList;
import util.ViewUtils;
import config.AppConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter
{
    private final RecyclerView recyclerView;
    private final Context context;
    private final AppConfig appDefinition;
    /**
     * Raw list of String font names; rows index into it by adapter position.
     */
    private List fontNames;
    private OnFontSelectedListener fontSelectionListener;
    /**
     * Adapter index of the checked row, 0 until a font is selected or clicked.
     */
    private int selectedPosition = 0;
    private int iconColor = Color.BLACK;
    /**
     * Applied to each preview only when its row is created, so it must be set before rows are
     * built to reach them.
     */
    private int textColor = Color.BLACK;

    public FontListAdapter(RecyclerView rv, Context context, AppConfig appDef, List fontNames)
    {
        this.recyclerView = rv;
        this.context = context;
        this.appDefinition = appDef;
        this.fontNames = fontNames;
        // A null or empty list is replaced by names taken from the app config.
        if (fontNames == null || fontNames.isEmpty()) {
            sortFontNames();
        }
    }

    private int toPixels(int size)
    {
        return ViewUtils.dpToPx(context, size);
    }

    private int getItemHeightPx()
    {
        return toPixels(48);
    }

    private int getPaddingRightPx()
    {
        return toPixels(16);
    }

    private int getTextColor()
    {
        return textColor;
    }

    private int getIconColor()
    {
        return iconColor;
    }

    @Override
    public int getItemCount()
    {
        return fontNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((FontViewHolder)holder, position);
    }

    /**
     * The name is applied in a layout listener that removes itself on its first call, so it runs
     * once, after the preview's next layout; the position is captured at bind time. The check mark
     * is set at once from selectedPosition.
     */
    public void bindItem(FontViewHolder holder, int position)
    {
        holder.getPreview().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom)
            {
                v.removeOnLayoutChangeListener(this);
                FontPreviewView fontView = (FontPreviewView)v;
                String name = (String)fontNames.get(position);
                setFontNameOn(fontView, name);
            }
        });
        updateIcon(holder.getIcon(), position == selectedPosition);
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Each row is built in code: 48 dp tall, padded 20 dp left and 16 dp right, with a 24 dp
        // icon column and a preview that takes the remaining width through weight 1.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getItemHeightPx());
        layout.setLayoutParams(params);
        layout.setPadding(toPixels(20), 0, getPaddingRightPx(), 0);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView icon = new ImageView(context);
        params = new LinearLayout.LayoutParams(toPixels(24), LinearLayout.LayoutParams.MATCH_PARENT);
        icon.setLayoutParams(params);
        layout.addView(icon);
        FontPreviewView fontSample = new FontPreviewView(context);
        fontSample.setAppDefinition(appDefinition);
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        fontSample.setLayoutParams(params);
        fontSample.setAdjustViewBounds(true);
        fontSample.setTextColor(getTextColor());
        layout.addView(fontSample);

        // Resolves the theme's selectableItemBackground so rows show the standard pressed
        // feedback.
        TypedValue typeValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typeValue, true);
        layout.setBackgroundResource(typeValue.resourceId);
        return new FontViewHolder(layout, icon, fontSample);
    }

    public void setFontSelectionListener(OnFontSelectedListener listener)
    {
        fontSelectionListener = listener;
    }

    private void setFontNameOn(FontPreviewView fontView, String fontName)
    {
        fontView.setFontName(fontName);
    }

    private String getFontName(int position)
    {
        return (String)fontNames.get(position);
    }

    /**
     * Takes the distinct names and sorts them in place by each face's full name, falling back to
     * the raw name when no face matches. Example: "b" whose full name is "Alpha" sorts before "a"
     * whose full name is "Zeta". Collections.sort needs the list from distinctNames to be
     * modifiable.
     */
    private void sortFontNames()
    {
        fontNames = appDefinition.getContent().getFonts().distinctNames();
        Collections.sort(fontNames, new Comparator<String>() {
            @Override
            public int compare(String a, String b)
            {
                FontFaceList fontList = appDefinition.getContent().getFonts();
                FontFace fontA = fontList.findByName(a);
                FontFace fontB = fontList.findByName(b);
                String nameA = (fontA != null ? fontA.getFullName() : a);
                String nameB = (fontB != null ? fontB.getFullName() : b);
                return nameA.compareTo(nameB);
            }
        });
    }

    /**
     * A selected row gets the check-mark drawable tinted with the icon colour; any other row shows
     * no image.
     */
    private void updateIcon(ImageView icon, boolean isSelected)
    {
        if (isSelected) {
            icon.setImageDrawable(ViewUtils.tintDrawable(ResourcesCompat.getDrawable(context.getResources(), DrawableIds.checkMark, null),
                getIconColor()));
        }
        else {
            icon.setImageDrawable(null);
        }
    }

    /**
     * An unknown name selects the first row. Only the index changes and the list scrolls to it;
     * check marks follow the index when rows are bound again.
     */
    public void selectFont(String fontName)
    {
        selectedPosition = fontNames.indexOf(fontName);
        if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        recyclerView.scrollToPosition(selectedPosition);
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setIconColor(int color)
    {
        iconColor = color;
    }

    public interface OnFontSelectedListener {
        public void onFontSelected(View view, String name);
    }

    /**
     * Holds a row's icon and preview and handles clicks on the whole row.
     */
    public class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView icon;
        private final FontPreviewView preview;

        public FontViewHolder(View itemView, ImageView icon, FontPreviewView preview)
        {
            super(itemView);
            this.icon = icon;
            this.preview = preview;
            itemView.setOnClickListener(this);
        }

        public FontPreviewView getPreview()
        {
            return preview;
        }

        public ImageView getIcon()
        {
            return icon;
        }

        @Override
        public void onClick(View view)
        {
            // With no listener set, a click does nothing, not even moving the check mark.
            if (fontSelectionListener != null) {
                // The previous row is found only if it is currently laid out; otherwise null comes
                // back and its icon is refreshed the next time it is bound.
                FontViewHolder oldItem = (FontViewHolder)recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                if (oldItem != null) {
                    updateIcon(oldItem.getIcon(), false);
                }
                updateIcon(getIcon(), true);
                // getBindingAdapterPosition gives this row's current index, which becomes the new
                // selection and picks the name to report.
                selectedPosition = getBindingAdapterPosition();
                String name = getFontName(selectedPosition);
                fontSelectionListener.onFontSelected(view, name);
            }
        }
    }
}
