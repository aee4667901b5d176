/*
 * Builds and shows a progress dialog in code with the app's loading dialog theme. Every static
 * helper ends in createAndShow. It sets the title, cancelability and cancel listener and adds a
 * progress bar. A text line is added only for a non-empty message. It then shows the dialog and
 * returns it for the caller to dismiss.
 */
package app.ui;

import app.base.StyleIds;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends Dialog
{
  public LoadingDialog(Context context)
  {
    super(context, StyleIds.loadingDialogTheme);
  }

  public static LoadingDialog showDefault(Context context)
  {
    // Empty title and message, not cancelable, and progress false, so setIndeterminate(false) is
    // applied to the bar.
    return showMessage(context, "", "", false);
  }

  public static LoadingDialog showMessage(Context context, CharSequence title, CharSequence message, boolean progress)
  {
    return createAndShow(context, title, message, progress, false, null);
  }

  public static LoadingDialog createAndShow(Context context, CharSequence title, CharSequence message, boolean progress,
      boolean cancelable, DialogInterface.OnCancelListener cancelListener)
  {
    LoadingDialog dlg = new LoadingDialog(context);
    dlg.setTitle(title);
    dlg.setCancelable(cancelable);
    dlg.setOnCancelListener(cancelListener);
    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    ProgressBar progressBar = new ProgressBar(context);
    // The progress flag decides whether the bar is indeterminate.
    progressBar.setIndeterminate(progress);
    layout.addView(progressBar);
    // A null or empty message adds no text view, leaving only the bar.
    if (message != null && message.length() > 0) {
      TextView text = new TextView(context);
      text.setText(message);
      layout.addView(text);
    }
    dlg.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    dlg.show();
    return dlg;
  }
}
