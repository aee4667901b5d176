package app.base;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialog.DialogAction;
import app.settings.Setting;
import app.ui.OnActionListener;
import app.ui.OnFontChosenListener;
import app.ui.OnPairSelectedListener;
import app.ui2.DialogMessage;
import app.ui2.ItemCallback;
import app.ui2.ListDialogFragment;
import app.ui2.MessageDialogFragment;
import app.ui2.SettingListFragment;
import app.ui2.SettingsBaseFragment;
import app.ui2.TimePickerFragment;

import ui.settings.OptionGroup;

// The activity every page and dialog of the app is shown in
public abstract class BaseDrawerActivity extends AppCompatActivity implements OnFontChosenListener {

    private static final String MESSAGE_TAG = "message";
    private static final String SETTINGS_LIST_TAG = "settings-list";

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
        // A controller for the current window, made on each call.
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    // Shows the message in the message dialog, in place of the one shown
    public void showMessageFragment(DialogMessage message) {
        // Only the latest dialog is kept in messageDialog, so one shown before is closed first.
        dismissMessage();
        messageDialog = MessageDialogFragment.newInstance(message);
        messageDialog.show(getSupportFragmentManager(), MESSAGE_TAG);
    }

    // Shows the message with a progress bar that updateMessageProgress moves
    public void showMessageFromSettings(DialogMessage message) {
        showMessageFragment(message);
    }

    public void updateMessageProgress(int percent) {
        // Null while no message is shown, so progress sent then is dropped.
        if (messageDialog != null) {
            messageDialog.updateProgress(percent);
        }
    }

    public void showMessageWithoutTitle(String text) {
        // The title is empty.
        showMessageFragment(new DialogMessage("", text));
    }

    // Shows the message; the activity stays open when it is closed
    public void showMessageNoFinish(String title, String text) {
        showMessageFragment(new DialogMessage(title, text));
    }

    public void dismissMessage() {
        if (messageDialog != null) {
            // Unlike dismiss, this also works once the activity's state is saved, instead of
            // throwing.
            messageDialog.dismissAllowingStateLoss();
            // Cleared, so that progress updates and a second dismiss do nothing until the next
            // message.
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
                // No, and closing the dialog, do nothing; with a null listener, neither does Yes.
                if (action == DialogAction.YES && listener != null) {
                    listener.onAction();
                }
            }
        });
        showMessageFragment(message);
        // Set after showMessageFragment, because only then does messageDialog hold this message's
        // dialog.
        messageDialog.setCancelable(!blocking);
    }

    // The view the activity's content is shown in; popups are placed over it
    public View createContentView() {
        return findViewById(android.R.id.content);
    }

    public boolean isActionBarShown() {
        // An activity with no action bar counts as not showing it.
        ActionBar bar = getSupportActionBar();
        return bar != null && bar.isShowing();
    }

    // Has the window's insets given to the views again, as after the bars were shown or hidden
    public void requestInsets() {
        ViewCompat.requestApplyInsets(getWindow().getDecorView());
    }

    // Shows the time dialog of the setting; the listener gets the setting with the time chosen
    public void showSettingsTime(Setting setting, OnFontChosenListener listener) {
        // The dialog gets the setting's place in the settings items; List.indexOf gives -1 for a
        // setting not among them.
        TimePickerFragment dialog = TimePickerFragment.newInstance(indexOf(setting));
        dialog.setPresenter(listener);
        dialog.show(getSupportFragmentManager(), "settings-time");
    }

    // Shows the choices of the list setting; the listener gets the setting with the value chosen
    public void showSettingsList(Setting setting, OnFontChosenListener listener) {
        SettingListFragment dialog = SettingListFragment.newInstance(indexOf(setting));
        dialog.setPresenter(listener);
        dialog.show(getSupportFragmentManager(), SETTINGS_LIST_TAG);
    }

    // A setting chosen in its dialog: saved, and shown on the settings page when it is open
    @Override
    public void onSettingChosen(Setting setting) {
        Fragment page = getSupportFragmentManager().findFragmentById(ViewIds.pageContainer);
        // Only one of the two is called: the settings page when it is open, the repository
        // otherwise.
        if (page instanceof SettingsBaseFragment) {
            ((SettingsBaseFragment) page).updateSummary(setting);
        } else {
            ((AppHost) getApplicationContext()).getSettingsRepository().update(setting);
        }
        // Only the list dialog is closed here; the time dialog, under its own tag, is not.
        DialogFragment list = (DialogFragment) getSupportFragmentManager().findFragmentByTag(SETTINGS_LIST_TAG);
        if (list != null) {
            list.dismiss();
        }
    }

    private int indexOf(Setting setting) {
        return ((AppHost) getApplicationContext()).getAppComponent().getSettingItems().indexOf(setting);
    }

    // Shows the font list of the option group; its OK gives the listener the group's title and the font chosen
    public void showFontList(OptionGroup fonts, OnPairSelectedListener listener) {
        ListDialogFragment dialog = ListDialogFragment.newInstance(fonts);
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), "font-list");
    }
}
