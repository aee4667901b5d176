/*
 * Gives the account fragments a shared toolkit: access to the sign-in service through the app
 * context, a progress dialog, email format checking, reading text fields without nulls, sending a
 * password reset, theme colours for texts, fields and buttons, and popping back to the account
 * home page. onAttach casts the hosting activity to AccountPageListener, and subclasses reach it
 * through getListener to hand navigation to the host. Colours come from getColorOr with a theme
 * key, a property and a fallback colour.
 */
package app.account;

import app.auth.SignInService;

import app.base.Progress;

import app.dialog.Alignment;

import app.ui2.BaseAudioFragment;
import app.ui2.DialogMessage;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import util.StringUtils;

public abstract class BaseAccountFragment extends BaseAudioFragment {
  
  /**
   * Callbacks the host activity implements; the fragments call them to request navigation, or a
   * profile update that the host carries out.
   */
  public static interface AccountPageListener {
    public void onSignIn();
    public void onSignUp();
    public void onUpdateProfile(String email, String name);
    public void onProfileUnchanged();
    public void onChangePassword();
    public void onDeleteAccount();
    public void onEditProfile();
  }
  

  /**
   * Set only in onAttach, and only when the context is an Activity.
   */
  private AccountPageListener listener;
  
  protected void logError(String msg, String errorCode, String errorMessage) {
    String value;
    
    // Example: msg "Sign In failed: ", message "x" and code "C" log "Sign In failed: x [C]".
    value = errorMessage + " [" + StringUtils.nullToEmpty(errorCode) + "]";
    Log.i("Account", msg + value);
  }
  
  protected boolean isValidEmail(String value) {
    Pattern pattern;
   
    pattern = Pattern.compile("^.+@.+(\\.[^\\.]+)+$");
    return (pattern.matcher(value).matches());
  }
  
  protected String getTextValue(TextInputEditText field) {
    Editable text;
    
    // Returns "" rather than null when the field or its text is missing, so callers can call trim
    // or equals on the result directly.
    text = (field != null) ? field.getText() : null;
    return ((text != null) ? text.toString() : "");
  }
  
  protected void sendPasswordReset(String email) {    
    // An email that isNotEmpty rejects sends nothing and shows nothing. Otherwise progress stays
    // up until the service answers, and both the success and failure callbacks dismiss it.
    if (StringUtils.isNotEmpty(email)) {
      showProgress();
      getSignInService().sendPasswordReset(email, this::dismissProgress, (code, message) -> {
        logError("Password reset failed: ", code, message);
        dismissProgress();
      });
    }
  }
  
  // The signed-in user's email
  protected String getCurrentEmail() {
    SignInService.User user;
    
    showProgress();
    user = getSignInService().getCurrentUser();
    dismissProgress();
    // Returns "" when no user is signed in.
    return ((user != null) ? user.getEmail() : "");
  }
  
  protected Progress showProgress() {
    DialogMessage content;
    
    // A dialog with empty title and message and the INDETERMINATE alignment; callers pair it with
    // a later dismissProgress.
    content = new DialogMessage("", "");
    content.setAlignment(Alignment.INDETERMINATE);
    showProgressDialog(content);
    return (null);
  }
  
  protected SignInService getSignInService() {
    return (getAppContext().getSignInService());
  }
  
  // Back to the account home page once the service has done what was asked: the account pages over it close
  protected void showAccountHome() {
    FragmentManager manager;
    int container;
    
    // Success callbacks route here, so any progress dialog is dismissed first. The loop then pops
    // one entry at a time until the fragment in this fragment's container is an
    // AccountHomeFragment; it also stops when popBackStackImmediate returns false because nothing
    // is left to pop. Example: with home, edit profile and reauthenticate stacked, it pops twice.
    // The manager and container id are read once, before any popping starts.
    dismissProgress();
    manager = getParentFragmentManager();
    container = getId();
    while (!(manager.findFragmentById(container) instanceof AccountHomeFragment) && manager.popBackStackImmediate()) {
    }
  }
  
  protected void styleInputField(TextInputEditText editText, TextInputLayout inputLayout) {
    int textColor, boundColor;
    
    // The hint colour tints both the field's background and its hint text; black and gray are the
    // fallbacks when the theme gives no value.
    textColor = getColorOr("ui.user-account.text", "color", Color.BLACK);
    boundColor = getColorOr("ui.user-account.hint", "color", Color.GRAY);
    editText.setTextColor(textColor);
    editText.setBackgroundTintList(ColorStateList.valueOf(boundColor));
    inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(boundColor));
  }

  protected void styleMajorButton(Button button) {
    int backgroundColor, textColor;
    
    backgroundColor = getColorOr("ui.user-account.button.major", "background-color", Color.WHITE);
    
    // SRC_ATOP recolours the existing background drawable while keeping its shape and alpha.
    button.getBackground().setColorFilter(
        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(backgroundColor, BlendModeCompat.SRC_ATOP));
    
    textColor = getColorOr("ui.user-account.button.major", "color", Color.BLACK);
    button.setTextColor(textColor);
  }
  
  protected void styleMinorButton(Button button) {
    int textColor;
    
    textColor = getColorOr("ui.user-account.button.minor", "color", Color.BLACK);
    button.setTextColor(textColor);
  }

  protected void styleBodyText(TextView textView) {
    int textColor;
    
    textColor = getColorOr("ui.user-account.text", "color", Color.BLACK);
    textView.setTextColor(textColor);
  }

  protected void styleTitleText(TextView textView) {
    int textColor;
    
    textColor = getColorOr("ui.user-account.title", "color", Color.BLACK);
    textView.setTextColor(textColor);
  }
  

  public AccountPageListener getListener() {
    return (listener);
  }  
      
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
      
    // Only Activity contexts are cast; a failed cast is rethrown with a message that names the
    // context.
    if (context instanceof Activity) {
      try {
        this.listener = (AccountPageListener)context;
      } 
      catch (ClassCastException e) {
        throw new ClassCastException(context + " must implement AccountPageListener");
      }
    }
  }

}
