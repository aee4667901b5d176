package app.base;

import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.dialog.DialogAction;
import app.ui.OnActionListener;
import app.ui2.DialogMessage;
import app.ui2.ItemCallback;
import app.ui2.MessageDialogFragment;

// The activity every page and dialog of the app is shown in
public abstract class BaseDrawerActivity extends AppCompatActivity {

    private static final String MESSAGE_TAG = "message";

    private MessageDialogFragment messageDialog;

    // Immersive: the window covers the whole screen, and hidden system bars come back for a moment on a swipe
    public void enterImmersive() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        systemBars().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Hides the status and navigation bars
    public void hideSystemUi() {
        systemBars().hide(WindowInsetsCompat.Type.systemBars());
    }

    // Leaves immersive: the window's flags and the system bars' behaviour as in any page
    public void setNormalWindowFlags() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        systemBars().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
    }

    // Shows the status and navigation bars
    public void showSystemBars() {
        systemBars().show(WindowInsetsCompat.Type.systemBars());
    }

    private WindowInsetsControllerCompat systemBars() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    // Shows the message in the message dialog, in place of the one shown
    public void showMessageFragment(DialogMessage message) {
        dismissMessage();
        messageDialog = MessageDialogFragment.newInstance(message);
        messageDialog.show(getSupportFragmentManager(), MESSAGE_TAG);
    }

    // Shows the message with a progress bar that updateMessageProgress moves
    public void showMessageFromSettings(DialogMessage message) {
        showMessageFragment(message);
    }

    public void updateMessageProgress(int percent) {
        if (messageDialog != null) {
            messageDialog.updateProgress2(percent);
        }
    }

    public void showMessageWithoutTitle(String text) {
        showMessageFragment(new DialogMessage("", text));
    }

    // Shows the message; the activity stays open when it is closed
    public void showMessageNoFinish(String title, String text) {
        showMessageFragment(new DialogMessage(title, text));
    }

    public void dismissMessage() {
        if (messageDialog != null) {
            messageDialog.dismissAllowingStateLoss();
            messageDialog = null;
        }
    }

    // Shows the message with Yes and No; Yes calls the listener. A blocking message can only be closed by its buttons
    public void showMessageDialog(String title, String text, OnActionListener listener, boolean blocking) {
        DialogMessage message = new DialogMessage(title, text);
        message.enableYesNo();
        message.setCallback(new ItemCallback() {
            @Override
            public void onButtonClicked(MessageDialogFragment sender, DialogAction action) {
                if (action == DialogAction.YES && listener != null) {
                    listener.onAction();
                }
            }
        });
        showMessageFragment(message);
        messageDialog.setCancelable(!blocking);
    }

    public boolean isActionBarShown() {
        ActionBar bar = getSupportActionBar();
        return bar != null && bar.isShowing();
    }

    // Has the window's insets given to the views again, as after the bars were shown or hidden
    public void requestInsets() {
        ViewCompat.requestApplyInsets(getWindow().getDecorView());
    }
}
