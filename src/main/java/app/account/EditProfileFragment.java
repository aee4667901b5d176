/*
 * Lets the user edit the profile name and email, prefilled from the current user. saveProfile
 * trims and validates both values, then branches on whether the email changed, compared
 * case-insensitively. If the email is the same, a changed name is saved directly through the
 * service, and an unchanged name only tells the host that nothing changed. If the email is new,
 * the host receives the email and the name through onUpdateProfile, with null for the name when it
 * is unchanged. originalName and originalEmail are captured in loadProfile and serve as the
 * baseline for these comparisons.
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
import app.auth.SignInService;

import util.StringUtils;

public class EditProfileFragment extends BaseAccountFragment {
  private TextInputEditText nameField;
  private TextInputEditText emailField;
  /**
   * The values the service reported when the view was built; they stay null if no user was signed
   * in, and then any entered email counts as changed.
   */
  private String originalEmail;
  private String originalName;

       
  public static EditProfileFragment newInstance() {
    EditProfileFragment fragment;

    fragment = new EditProfileFragment();
    return (fragment);
  }
  
  @Override
  public int getDefaultTab() {
    return (34);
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
    
    rootView = inflater.inflate(LayoutIds.account_edit_profile, container, false);
    
    nameField = (TextInputEditText) rootView.findViewById(ViewIds.name_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.name_layout);
    layout.setHint(translate("Account_Full_Name"));
    styleInputField(nameField, layout);
    
    emailField = (TextInputEditText) rootView.findViewById(ViewIds.email_input);
    layout = (TextInputLayout) rootView.findViewById(ViewIds.email_layout);
    layout.setHint(translate("Account_Email_Address"));
    styleInputField(emailField, layout);
    
    button = (Button) rootView.findViewById(ViewIds.save_changes_button);
    button.setText(translate("Account_Save_Changes_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveProfile();
      }
    });
    styleMajorButton(button);

    button = (Button) rootView.findViewById(ViewIds.delete_account_button);
    button.setText(translate("Account_Delete_Account_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestDeleteAccount();
      }
    });
    styleMinorButton(button);
    
    loadProfile();
    
    return (rootView);
  }
    
  private void loadProfile() {
    SignInService.User user;
    
    showProgress();
    user = getSignInService().getCurrentUser();
    dismissProgress();
    if (user != null) {
      originalName = user.getName();
      originalEmail = user.getEmail();
      nameField.setText(originalName);
      emailField.setText(originalEmail);
    }
  }
  
  /**
   * Stops at the first failure so only one message appears: an empty name is reported first, then
   * an email that isValidEmail rejects.
   */
  private boolean validateProfile(String name, String email) {
    boolean value;
    
    value = true;
    if (StringUtils.isEmpty(name)) {
      showInfo(translate("Account_Change_Profile"), translate("Account_Message_Enter_Name"));
      value = false;
    }
    
    if (value && (!isValidEmail(email))) {
      showInfo(translate("Account_Change_Profile"), translate("Account_Message_Enter_Valid_Email"));
      value = false;
    }
    
    return (value);
  }

  private void saveProfile() {
    String email, name;
    
    // Trimmed so surrounding spaces neither count as a change nor pass as input: "  " becomes ""
    // and fails the name check.
    name = getTextValue(nameField).trim();
    email = getTextValue(emailField).trim();
    if (validateProfile(name, email)) {
      showProgress();
      ErrorCallback callback = new ErrorCallback() {
        @Override
        public void onError(String code, String message) {
          String text;
          
          logError("Change profile user name failed: ", code, message);
          text = translate("Account_Message_Change_Profile_Error") + " " + translate("Account_Message_Check_Internet");
          showInfo(translate("Account_Change_Profile"), text);
        }
      };
 
      if (email.equalsIgnoreCase(originalEmail)) {
        hideKeyboard(nameField);
        hideKeyboard(emailField);
        
        if (!name.equals(originalName)) {
          // onProfileUnchanged is also the success callback here, so the host gets the same signal
          // after a name-only save as when nothing changed; the email argument is null on this
          // path.
          getSignInService().updateProfile(null, name, getListener()::onProfileUnchanged, callback);
          // This return keeps the direct onProfileUnchanged call below for the no-change case
          // only.
          return;
        }
        getListener().onProfileUnchanged();
      }
      else {      
        // A null name tells the host that only the email changed. The email change itself is not
        // made in this class; it goes through the host.
        if (name.equals(originalName))
          name = null;
        getListener().onUpdateProfile(email, name);
      }
    }
  }
  
  private void requestDeleteAccount() {
    getListener().onDeleteAccount();
  }

}
