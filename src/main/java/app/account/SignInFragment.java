/*
 * Signs a user in with email and password. signIn reads both fields and requires both to be
 * non-empty, then hides the keyboard, shows progress and calls the service. On success it pops
 * back to the account home page, which re-reads the current user on resume. Failures are logged.
 * The codes for an invalid email, an unknown user and a wrong password share one
 * incorrect-credentials message, and any other code gets the generic sign-in error. Forgot
 * password sends a reset to the email typed into the field.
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

public class SignInFragment extends BaseAccountFragment {
  private TextInputEditText emailField;
  private TextInputEditText passwordField;

        
  public static SignInFragment newInstance() {
    SignInFragment fragment;

    fragment = new SignInFragment();
    return (fragment);
  }
   
  @Override
  public int getDefaultTab() {
    return (32);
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
    
    rootView = inflater.inflate(LayoutIds.account_sign_in, container, false);
        
    emailField = (TextInputEditText) rootView.findViewById(ViewIds.email_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.email_layout);
    layout.setHint(translate("Account_Email_Address"));
    styleInputField(emailField, layout);
    
    passwordField = (TextInputEditText) rootView.findViewById(ViewIds.password_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.password_layout);
    layout.setHint(translate("Account_Password"));
    styleInputField(passwordField, layout);
    
    button = (Button) rootView.findViewById(ViewIds.sign_in_button);
    button.setText(translate("Account_Sign_In_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signIn();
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
   * Checks only that both values are non-empty; the email format is not checked here, and the
   * service can answer ERROR_INVALID_EMAIL.
   */
  private boolean validateCredentials(String email, String password) {
    if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(password))
      return (true);
    
    showInfo(translate("Account_Sign_In_Title"), translate("Account_Message_Enter_Email_And_Password")); 
    return (false);
  }
  
  private void submitForgotPassword() {
    String email;
    
    // Reads the typed email untrimmed; an empty field sends nothing and shows no message.
    email = getTextValue(emailField);
    sendPasswordReset(email);
  }

  private void signIn() {
    String email, password;
          
    email = getTextValue(emailField);
    password = getTextValue(passwordField);
    if (validateCredentials(email, password) == false)
      return;
    
    hideKeyboard(emailField);
    hideKeyboard(passwordField);
    showProgress();
    ErrorCallback callback = new ErrorCallback() {
      @Override
      public void onError(String code, String message) {
        String text;
        
        logError("Sign In failed: ", code, message);
        // Example: the code "ERROR_WRONG_PASSWORD" skips this block and shows the incorrect email
        // or password message. A null code, or any code outside the three, gets the sign-in error
        // followed by the check-internet hint.
        if (!"ERROR_INVALID_EMAIL".equals(code) && !"ERROR_USER_NOT_FOUND".equals(code)
            && !"ERROR_WRONG_PASSWORD".equals(code)) {
          text = translate("Account_Message_Sign_In_Error") + " " + translate("Account_Message_Check_Internet");
          showInfo(translate("Account_Sign_In_Title"), text);
          return;
        }
        showInfo(translate("Account_Sign_In_Title"), translate("Account_Message_Incorrect_Email_Password"));
      }
    };
    // The email is sent exactly as typed, without trimming; success goes through showAccountHome.
    getSignInService().signIn(email, password, this::showAccountHome, callback);
  }

}
