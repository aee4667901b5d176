package app.ui;

import app.base.StyleIds;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog
{
  public LoadingDialog(Context context)
  {
    super(context, StyleIds.loadingDialogTheme);
  }

  public static LoadingDialog showDefault(Context context)
  {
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
    ProgressBar progressBar = new ProgressBar(context);
    dlg.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    dlg.show();
    return dlg;
  }
}
