/*
 * Lets a signed-in user change the password by entering the current one and the new one twice. On
 * submit, the new password is checked locally first. The service then reauthenticates with the
 * current password and, only if that succeeds, updates the password and returns to the account
 * home page. Both service steps share one error callback that logs the failure and shows a
 * message. A forgot-password button sends a reset for the signed-in user's email.
 */
package app.account;

import app.base.LayoutIds;
import app.base.ViewIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.auth.ErrorCallback;

import util.StringUtils;

public class ChangePasswordFragment extends BaseAccountFragment {
  /**
   * Captured in onCreateView and read on submit; validateNewPassword also clears them when
   * validation fails.
   */
  private TextInputEditText currentPasswordField;
  private TextInputEditText newPasswordField;
  private TextInputEditText confirmPasswordField;
  
        
  public static ChangePasswordFragment newInstance() {
    ChangePasswordFragment fragment;

    fragment = new ChangePasswordFragment();
    return (fragment);
  }
   
  @Override
  public int getDefaultTab() {
    return (33);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    Button button;
    TextInputLayout layout;
    View rootView;
    
    rootView = inflater.inflate(LayoutIds.account_change_password, container, false);
        
    currentPasswordField = (TextInputEditText) rootView.findViewById(ViewIds.current_password_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.current_password_layout);
    layout.setHint(translate("Account_Current_Password"));
    styleInputField(currentPasswordField, layout);
    
    newPasswordField = (TextInputEditText) rootView.findViewById(ViewIds.new_password_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.new_password_layout);
    layout.setHint(translate("Account_New_Password"));
    styleInputField(newPasswordField, layout);
    
    confirmPasswordField = (TextInputEditText) rootView.findViewById(ViewIds.confirm_password_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.confirm_password_layout);
    layout.setHint(translate("Account_Confirm_New_Password"));
    styleInputField(confirmPasswordField, layout);
    
    button = (Button) rootView.findViewById(ViewIds.change_password_submit_button);
    button.setText(translate("Account_Change_Password"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptPasswordChange();
      }
    });
    styleMajorButton(button);
    
    button = (Button) rootView.findViewById(ViewIds.forgot_password_button);
    button.setText(translate("Account_Forgot_Password"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitForgotPassword();
      }
    });
    styleMinorButton(button);
    
    return (rootView);
  }
  
    
  /**
   * Accepts only a new password of at least 6 characters that equals the confirmation. Example:
   * "abc" clears both fields, while "abcdef" against "abcdeg" clears only the confirmation and
   * keeps the new entry. The current password is not checked here; it is only sent to
   * reauthenticate.
   */
  private boolean validateNewPassword(String newPassword, String confirmPassword) {
    boolean value;
    
    value = true;
    if (StringUtils.isEmpty(newPassword) || (newPassword.length() < 6)) {
      showInfo(translate("Account_Change_Password"), translate("Account_Message_Enter_Valid_Password")); 
      newPasswordField.setText("");
      confirmPasswordField.setText("");
      value = false;
    }
    else if (!newPassword.equals(confirmPassword)) {
      showInfo(translate("Account_Change_Password"), translate("Account_Message_Passwords_Not_Matching")); 
      confirmPasswordField.setText("");
      value = false;
    }
    
    return (value);
  }

  private void attemptPasswordChange() {
    String currentPassword, newPassword, confirmPassword;
          
    currentPassword = getTextValue(currentPasswordField);
    newPassword = getTextValue(newPasswordField);
    confirmPassword = getTextValue(confirmPasswordField);
    
    if (validateNewPassword(newPassword, confirmPassword)) {
      // Shown once for both chained calls; on success showAccountHome dismisses it.
      showProgress();
      ErrorCallback callback = new ErrorCallback() {
        @Override
        public void onError(String code, String message) {
          String text;
          
          logError("Change password failed: ", code, message);
          text = translate("Account_Message_Change_Password_Error") + " " + translate("Account_Message_Check_Internet");
          showInfo(translate("Account_Change_Password"), text);
        }
      };
      // updatePassword runs only inside the reauthenticate success callback, so a wrong current
      // password stops the change. The same callback object reports failures from either step, so
      // the message shown is the same whichever step failed.
      getSignInService().reauthenticate(currentPassword,
          () -> getSignInService().updatePassword(newPassword, this::showAccountHome, callback), callback);
    }
  }

  private void submitForgotPassword() {
    String email;
  
    // Uses the signed-in user's email rather than a typed one; with no user signed in,
    // getCurrentEmail gives "" and sendPasswordReset sends nothing.
    email = getCurrentEmail();
    sendPasswordReset(email);
  }

}
