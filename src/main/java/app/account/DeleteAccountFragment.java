/*
 * Deletes the signed-in account after the user re-enters the password. deleteAccount reads the
 * field. With a non-empty password it reauthenticates and, only if that succeeds, deletes the
 * account and pops back to the account home page. An empty password shows a message asking for it.
 * A failure in either service step shows the same delete-error message. A forgot-password button
 * sends a reset for the signed-in user's email.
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
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.auth.ErrorCallback;

import util.StringUtils;

public class DeleteAccountFragment extends BaseAccountFragment {
  private TextInputEditText passwordField;

        
  public static DeleteAccountFragment newInstance() {
    DeleteAccountFragment fragment;
    Bundle args;

    fragment = new DeleteAccountFragment();
    // An empty argument Bundle is attached; nothing in this class reads it.
    args = new Bundle();
    
    fragment.setArguments(args);
    return (fragment);
  }
  
  @Override
  public int getDefaultTab() {
    return (36);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Button button;
    TextView textView;
    TextInputLayout layout;
    View rootView;
    
    rootView = inflater.inflate(LayoutIds.account_delete, container, false);
        
    textView = (TextView) rootView.findViewById(ViewIds.delete_account_info);
    textView.setText(translate("Account_Delete_Account_Info"));
    styleBodyText(textView);
    
    passwordField = (TextInputEditText) rootView.findViewById(ViewIds.password_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.password_layout);
    layout.setHint(translate("Account_Password"));
    styleInputField(passwordField, layout);
    
    button = (Button) rootView.findViewById(ViewIds.submit_button);
    button.setText(translate("Account_Delete_Account_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDelete();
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
  
  private void confirmDelete() {    
    // Delegates directly to deleteAccount.
    deleteAccount();
  }
  
  private void deleteAccount() {
    String message, password, title;
    
    password = getTextValue(passwordField);
    // Hidden before the password check, so the keyboard goes away whether the request is sent or
    // the need-password message appears.
    hideKeyboard(passwordField);
    
    if (!StringUtils.isEmpty(password)) {
      showProgress();
      ErrorCallback callback = new ErrorCallback() {
        @Override
        public void onError(String code, String text) {
          String info;
          
          // Only the message text is logged; the code is neither logged nor shown to the user.
          Log.i("Account", "Delete user failed: " + text);
          info = translate("Account_Message_Delete_Account_Error");
          showInfo(translate("Account_Delete_Account_Title"), info);
        }
      };
      // delete runs only after reauthenticate succeeds. On success, showAccountHome pops back to
      // the home page, whose onResume re-reads the current user.
      getSignInService().reauthenticate(password, () -> getSignInService().delete(this::showAccountHome, callback), callback);
      // This return keeps the need-password message for the empty-password case only.
      return;
    }
    
    message = translate("Account_Message_Delete_Account_Need_Password");
    title = translate("Account_Delete_Account_Title");
    showInfo(title, message);
  }
  
  private void submitForgotPassword() {
    String email;
  
    email = getCurrentEmail();
    sendPasswordReset(email);
  }
      
}
