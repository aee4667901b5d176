/*
 * Asks for the password again before a profile change that needs it, then makes that change.
 * newInstance stores a task number in the arguments and, for task 1, the new email and name as
 * well. On submit, the task is read back and reauthenticate runs only for task 1. reauthenticate
 * checks the password with the service and, if that succeeds, calls updateProfile with the stored
 * email and name and then pops back to the account home page. The error callback maps two service
 * codes, for an email already in use and an invalid email, to specific messages and gives every
 * other code a generic one.
 */
package app.account;

import app.base.LayoutIds;
import app.base.ViewIds;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.auth.ErrorCallback;

public class ReauthenticateFragment extends BaseAccountFragment {
  private TextInputEditText passwordField;
       
  public static ReauthenticateFragment newInstance(int task, String email, String name) {
    ReauthenticateFragment fragment;
    Bundle args;

    fragment = new ReauthenticateFragment();
    
    args = new Bundle();
    // Email and name are stored only when task is 1, which is the only value
    // submitReauthentication acts on.
    args.putInt("task", task);
    
    if (task == 1) {
      args.putString("email", email);
      args.putString("name", name);
    }
    
    fragment.setArguments(args);
    return (fragment);
  }
  
  @Override
  public int getDefaultTab() {
    return (35);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Button button;
    TextInputLayout layout;
    View rootView;
    
    rootView = inflater.inflate(LayoutIds.account_reauthenticate, container, false);
    
    passwordField = (TextInputEditText) rootView.findViewById(ViewIds.password_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.password_layout);
    layout.setHint(translate("Account_Password"));
    styleInputField(passwordField, layout);
    
    button = (Button) rootView.findViewById(ViewIds.submit_button);
    button.setText(translate("Button_Submit"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitReauthentication();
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
        
  private void submitReauthentication() {
    int task;
    
    task = getArguments().getInt("task");
    // Any task other than 1 does nothing on submit.
    switch (task) {
      case 1:
        reauthenticate();
        break;
    }
  }
  
  private void reauthenticate() {
    String email, name, password;
       
    email = getArguments().getString("email", null);
    // name may be null; it is passed to updateProfile as stored.
    name = getArguments().getString("name", null);
    
    password = getTextValue(passwordField);
    hideKeyboard(passwordField);
    
    showProgress();
    ErrorCallback callback = new ErrorCallback() {
      @Override
      public void onError(String code, String message) {
        String text;
        
        Log.i("Account", "Change profile email address failed: " + message);
        // The codes are compared as exact strings. This callback also handles reauthenticate
        // failures, so a wrong password falls through to the generic message.
        if ("ERROR_EMAIL_ALREADY_IN_USE".equals(code)) {
          showInfo(translate("Account_Change_Profile"), translate("Account_Message_Email_Already_In_Use"));
          return;
        }
        if ("ERROR_INVALID_EMAIL".equals(code)) {
          showInfo(translate("Account_Change_Profile"), translate("Account_Message_Enter_Valid_Email"));
          return;
        }
        text = translate("Account_Message_Change_Profile_Error") + " " + translate("Account_Message_Check_Internet");
        showInfo(translate("Account_Change_Profile"), text);
      }
    };
    // With a null email, nothing is sent to the service.
    if (email != null)
      getSignInService().reauthenticate(password,
          () -> getSignInService().updateProfile(email, name, this::showAccountHome, callback), callback);
  }
  
  private void submitForgotPassword() {
    String email;
  
    // Uses the signed-in user's email, not a typed one.
    email = getCurrentEmail();
    sendPasswordReset(email);
  }
}
