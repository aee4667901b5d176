/*
 * Shows the account home screen as two pages in a ViewSwitcher. One page is for a signed-out user,
 * with sign-in and sign-up buttons. The other is for a signed-in user, with the profile name and
 * email and buttons to sign out, edit the profile or change the password. onCreateView inflates
 * the layout, sets translated texts and theme colours on every widget, and keeps the switcher,
 * both pages and the two profile text views in fields for updatePage. updatePage asks the sign-in
 * service for the current user and flips the switcher to the matching page; it runs at view
 * creation, on every resume and after a confirmed sign-out.
 */
package app.account;

import app.auth.SignInService;

import app.base.LayoutIds;
import app.base.ViewIds;

import app.ui2.DialogMessage;
import app.ui2.ItemCallback;
import app.ui2.MessageDialogFragment;

import app.dialog.DialogAction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.EnumSet;

public class AccountHomeFragment extends BaseAccountFragment {
  /**
   * updatePage compares pageSwitcher.getCurrentView() against these two page views by identity, so
   * they must come from the same inflation as the switcher.
   */
  private View signedInPage;
  private View signedOutPage;
  private ViewSwitcher pageSwitcher;
  private TextView profileEmailView;
  private TextView profileNameView;
  
  
  /**
   * Sets no arguments Bundle; everything shown is read from the sign-in service when the view is
   * built or resumed.
   */
  public static AccountHomeFragment newInstance() {
    AccountHomeFragment fragment;

    fragment = new AccountHomeFragment();
    return (fragment);
  }
  
  @Override
  public int getDefaultTab() {
    // A fixed value per fragment: the account fragments here return 30, 32, 33, 34, 35 and 36, one
    // value each.
    return (30);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    TextView textView;
    Button button;
    View rootView;
    
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container itself.
    rootView = inflater.inflate(LayoutIds.account_home, container, false);
    
    pageSwitcher = (ViewSwitcher) rootView.findViewById(ViewIds.page_switcher);
    signedOutPage = rootView.findViewById(ViewIds.signed_out_page);
    signedInPage = rootView.findViewById(ViewIds.signed_in_page);
    
    // Signed out page
    textView = (TextView) rootView.findViewById(ViewIds.login_heading);
    textView.setText(translate("Account_Login_Page_Heading"));
    styleTitleText(textView);
    
    textView = (TextView) rootView.findViewById(ViewIds.login_info);
    textView.setText(translate("Account_Login_Page_Info"));
    styleBodyText(textView);
    
    button = (Button) rootView.findViewById(ViewIds.sign_in_button);
    button.setText(translate("Account_Sign_In_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signIn();
      }
    });
    styleMajorButton(button);
    
    button = (Button) rootView.findViewById(ViewIds.sign_up_button);
    button.setText(translate("Account_Sign_Up_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signUp();
      }
    });
    styleMajorButton(button);
    
    // Signed in page
    textView = (TextView) rootView.findViewById(ViewIds.profile_name);
    // No text is set here; updatePage fills these two views from the current user each time it
    // finds one.
    profileNameView = textView;
    styleTitleText(textView);
    
    textView = (TextView) rootView.findViewById(ViewIds.profile_email);
    profileEmailView = textView;
    styleBodyText(textView);

    textView = (TextView) rootView.findViewById(ViewIds.logged_in_info);
    textView.setText(translate("Account_Logged_In_Page_Info"));
    styleBodyText(textView);
    
    button = (Button) rootView.findViewById(ViewIds.sign_out_button);
    button.setText(translate("Account_Sign_Out_Button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmSignOut();
      }
    });
    styleMajorButton(button);
    
    button = (Button) rootView.findViewById(ViewIds.change_profile_button);
    button.setText(translate("Account_Change_Profile"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editProfile();
      }
    });
    styleMinorButton(button);
    
    button = (Button) rootView.findViewById(ViewIds.change_password_button);
    button.setText(translate("Account_Change_Password"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        changePassword();
      }
    });
    styleMinorButton(button);
    
    // Runs before the view is returned so the switcher already holds the right page on first
    // display.
    updatePage();
    
    return (rootView);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Checks again on every resume because sign-in, sign-up and profile changes are started
    // through the listener and can change the current user while this fragment is not showing.
    updatePage();
  }


  /**
   * Offers SIGN_OUT and CANCEL; only SIGN_OUT is acted on in the callback, so any other action
   * leaves the user signed in and the page unchanged.
   */
  private void confirmSignOut() {
    String message, title;
    DialogMessage model;
    EnumSet<DialogAction> flags;
    
    title = translate("Account_Sign_Out_Button");
    message = translate("Account_Sign_Out_Button_Confirmation");
    model = new DialogMessage(title, message);
    
    flags = model.getFlags();
    flags.add(DialogAction.SIGN_OUT);
    flags.add(DialogAction.CANCEL);
    
    model.setCallback(new ItemCallback() {
      @Override
      public void onButtonClicked(MessageDialogFragment dialog, DialogAction action) {
        if (action == DialogAction.SIGN_OUT) {
          showProgress();
          // signOut is called with no completion callback, and updatePage runs straight after it
          // returns; updatePage's own dismissProgress call is the one that follows this
          // showProgress.
          getSignInService().signOut();
          updatePage();
        }
      }
    });
    showDialog(model);
  }
  
  /**
   * Moves the switcher only when the wrong page is showing, because showNext and showPrevious each
   * move one step. Example: a user is signed in while signedOutPage shows, so name and email are
   * filled and showNext brings up signedInPage; a second call sees signedInPage and only refreshes
   * the texts.
   */
  private void updatePage() {
    View view;
    SignInService.User user;
    
    // The current page is read before the service call, and the result decides which way to flip.
    view = pageSwitcher.getCurrentView();
    showProgress();
    user = getSignInService().getCurrentUser();
    dismissProgress();
    if (user != null) {
      profileNameView.setText(user.getName());
      profileEmailView.setText(user.getEmail());
      if (view != signedInPage)
        pageSwitcher.showNext();
    }
    else if (view != signedOutPage)
      pageSwitcher.showPrevious();
  }

  /**
   * These four handlers only forward to the host's listener; opening the next page is left to the
   * host.
   */
  private void signIn() {
    getListener().onSignIn();
  }

  private void signUp() {
    getListener().onSignUp();
  }

  private void changePassword() {
    getListener().onChangePassword();
  }

  private void editProfile() {
    getListener().onEditProfile();
  }
  
}
