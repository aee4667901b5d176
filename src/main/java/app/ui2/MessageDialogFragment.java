/*
 * Web dialog that renders a DialogMessage as HTML and reacts to commands the page sends back as
 * links. Button links notify the model's callback and close the dialog. Checkbox links update the
 * page, when dialog scripts are enabled, and notify the callback. Height links resize the window
 * to the measured content. The model is written to the saved state under "model" and read back
 * when the system recreates the fragment, but the callback is not restored with it. A dialog with
 * a callback does not close on an outside tap.
 */
package app.ui2;

import app.dialog.DialogAction;

import app.html.MessageHtmlBuilder;

import util.StringUtils;

import util.ViewUtils;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

public class MessageDialogFragment extends WebDialogFragment {
    private DialogMessage model;
    private int measuredHeight = 0;

    /**
     * Public no-argument constructor the fragment framework uses when it recreates the dialog; the
     * model then comes from saved state.
     */
    public MessageDialogFragment() {

    }

    private String buildMessageHtml() {
        DialogMessage model = getModel();
        MessageHtmlBuilder builder = new MessageHtmlBuilder(getSession());
        return builder.build(
                model.getTitle(),
                model.getMessage(),
                model.getItems(),
                model.getFlags(),
                model.getAlignment());
    }

    public static MessageDialogFragment newInstance(DialogMessage model) {
        MessageDialogFragment f = new MessageDialogFragment();
        f.setModel(model);
        return f;
    }

    public DialogMessage getModel() {
        return model;
    }

    public void setModel(DialogMessage model) {
        this.model = model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // made again by the system (as after a rotation): the model it had, which the state saved
        if (model == null && savedInstanceState != null) {
            model = (DialogMessage) savedInstanceState.getSerializable("model");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("model", model);
    }

    public void updateProgress(int percent) {
        // Values up to 5 show as 5, everything else is rounded to a multiple of 5
        percent = percent > 0 && percent <= 5 ? 5 : Math.round(percent / 5f) * 5;
        String script = "updateProgress(" + percent + ");";
        getWebView().injectScript(script);
    }

    @Override
    protected void onContentLoaded() {
        // Any load in progress is stopped, then the built HTML is passed to evaluateScript; this
        // runs on every start and configuration change.
        String html = buildMessageHtml();
        getWebView().stopLoading();
        getWebView().evaluateScript(html);
    }

    @Override
    protected void onPageFinished() {

    }

    @Override
    protected String getBodyId() {
        return "body.message";
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getHeight() {
        // A reported content height wins, capped at the screen height. Without one, half the
        // screen is used, but at least 750 and at most 90% of the screen. For example, a 2000 px
        // screen gives 1000, a 1000 px screen gives 750 and an 800 px screen gives 720.
        int height = ViewUtils.getScreenHeight(getActivity());
        if (measuredHeight > 0) {
            return Math.min(measuredHeight, height);
        }
        return Math.min(Math.max(height * 50 / 100, 750), (int) (height * 0.9));
    }

    @Override
    protected int getWidth() {
        int width = ViewUtils.getScreenWidth(getActivity());
        double factor = 0.9;
        // 90% of the screen width, so a 1080 px screen gives 972.
        return (int) (width * factor);
    }

    @Override
    protected void handleLink(String url) {
        // For a button command, the text after "button-" is mapped to a DialogAction with fromKey.
        // The callback, if any, is told of the action, and the dialog closes whether or not a
        // callback exists.
        String code = StringUtils.extractCommand(url);
        if (code.startsWith("button-")) {
            String key = code.substring("button-".length());
            DialogAction action = DialogAction.fromKey(key);
            if (getModel().hasCallback()) {
                getModel().getCallback().onButtonClicked(this, action);
            }
            closeDialog();
            return;
        } else if (code.startsWith("checkbox-")) {
            // The index comes from parsing the whole command with parseNumber, and the box counts
            // as checked unless the command contains "unchecked".
            int position = StringUtils.parseNumber(code);
            boolean checked = !code.contains("unchecked");
            // The page is only updated by script when dialog scripts are enabled, but the callback
            // is notified either way.
            if (getSession().getContent().isDialogScriptsEnabled()) {
                String script = "changeCheckbox(" + position + ", " + Boolean.toString(checked) + ")";
                getWebView().injectScript(script);
            }
            if (getModel().hasCallback()) {
                getModel().getCallback().onCheckboxChanged(this, position, checked);
            }
            return;
        } else if (code.startsWith("measure-height-")) {
            int contentHeight = StringUtils.parseNumber(code);
            // The page reports its height in dp, which is converted to pixels. The window is only
            // resized for a positive value, but the field is stored either way, and getHeight
            // ignores values of 0 or less.
            measuredHeight = dpToPx(contentHeight);
            if (measuredHeight > 0) {
                applyWindowLayout();
            }
            Log.i("Measure Height", contentHeight + " - " + measuredHeight);
            return;
        }
    }

    @Override
    protected boolean showCloseButton() {
        return false;
    }

    @Override
    protected boolean isCanceledOnTouchOutside() {
        // Dialogs that carry a callback do not close on an outside tap; those without one do.
        return !getModel().hasCallback();
    }
}
