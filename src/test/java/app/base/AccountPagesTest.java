/*
 * Drives the account pages end to end under Robolectric. Before each test the main activity is
 * launched and one account is added to the sign-in service the application holds, with nobody
 * signed in yet. Tests open pages through the options menu, type into and click views by id in
 * whatever fragment the page container holds, and idle the main looper after each click so page
 * changes and dialogs are in place before the next check. Messages are read from the HTML of the
 * message dialog's web view.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import app.account.AccountHomeFragment;
import app.account.DeleteAccountFragment;
import app.account.EditProfileFragment;
import app.account.ReauthenticateFragment;
import app.account.SignInFragment;
import app.auth.SignInService;
import app.ui2.MessageDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The account pages as the launcher's menu and the pages' own buttons open them, over the sign-in stand-in
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    private MainActivity activity;
    private SignInService service;

    @Before
    public void launch() throws Exception {
        activity = (MainActivity) Start.launch();
        // Reached through the application, so the accounts added here are the ones the pages sign
        // in against, and the last test can read the signed-in user straight from it.
        service = ((AppHost) activity.getApplicationContext()).getSignInService();
        service.addAccount("ann@example.org", "secret1", "Ann");
    }

    private void openTab(int tab) {
        shadowOf(activity).clickMenuItem(tab);
        // Menu clicks and fragment changes run through the main looper; without idling, page()
        // would still return the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        // Looked up on every call and never cached, because each navigation puts a different
        // fragment in the container.
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.pageContainer);
    }

    private TextView view(int id) {
        return page().getView().findViewById(id);
    }

    private void type(int id, String text) {
        // Sets the text directly, with no key events; the forms read their fields when their
        // button is clicked.
        view(id).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The text of the message dialog shown, or null
    private String message() {
        // Idles first so that a dialog shown by the last step is attached before its tag is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialogFragment dialog = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message");
        return dialog != null ? MainActivityTest.html(MainActivityTest.webView(dialog.getDialog().getWindow().getDecorView())) : null;
    }

    private void assertMessage(String text) {
        String html = message();
        // The HTML is the failure message, so a missing text shows the whole page; with no dialog,
        // html is null and the check throws.
        assertTrue(html, html.contains("<div class=\"text\">" + text + "</div>"));
    }

    // The home page's page shown: signed in or signed out
    private int homePage() {
        assertTrue(page() instanceof AccountHomeFragment);
        // Yields the id of the switcher's current child, which the tests compare with
        // signed_in_page or signed_out_page; the fragment check before it gives a clear failure
        // instead of a missing view.
        return ((ViewSwitcher) page().getView().findViewById(ViewIds.page_switcher)).getCurrentView().getId();
    }

    private void signIn(String email, String password) {
        type(ViewIds.email_input, email);
        type(ViewIds.password_input, password);
        // The same sign_in_button id exists on the signed-out home page and on the sign-in form,
        // so this click submits only when the form is the page shown.
        click(ViewIds.sign_in_button);
    }

    @Test
    public void accountFromSignInToDelete() {
        // Tab 30 opens the account home page, as the next line checks.
        openTab(30);
        assertEquals(ViewIds.signed_out_page, homePage());
        click(ViewIds.sign_in_button);
        assertTrue(page() instanceof SignInFragment);
        signIn("ann@example.org", "secret1");
        assertEquals(ViewIds.signed_in_page, homePage());
        assertEquals("Ann", view(ViewIds.profile_name).getText().toString());
        assertEquals("ann@example.org", view(ViewIds.profile_email).getText().toString());
        assertNull(message());

        // a new name alone is saved at once
        click(ViewIds.change_profile_button);
        // The edit form opens filled with the current email, so only the changed field needs
        // typing.
        assertEquals("ann@example.org", view(ViewIds.email_input).getText().toString());
        type(ViewIds.name_input, "Ann Lee");
        click(ViewIds.save_changes_button);
        assertEquals("Ann Lee", view(ViewIds.profile_name).getText().toString());

        // a new email asks for the password first
        click(ViewIds.change_profile_button);
        type(ViewIds.email_input, "ann.lee@example.org");
        click(ViewIds.save_changes_button);
        assertTrue(page() instanceof ReauthenticateFragment);
        type(ViewIds.password_input, "secret1");
        click(ViewIds.submit_button);
        // Once the password is given, the email change goes through and the home page shows the
        // new address.
        assertEquals("ann.lee@example.org", view(ViewIds.profile_email).getText().toString());
        // that page is the second step of an email change only: no entry of the menu
        assertNull(shadowOf(activity).getOptionsMenu().findItem(35));

        click(ViewIds.change_password_button);
        type(ViewIds.current_password_input, "secret1");
        type(ViewIds.new_password_input, "secret22");
        type(ViewIds.confirm_password_input, "secret22");
        click(ViewIds.change_password_submit_button);
        assertEquals(ViewIds.signed_in_page, homePage());

        // sign out once it is confirmed; then the new email and password sign in
        click(ViewIds.sign_out_button);
        assertMessage("Do you want to sign out?");
        MessageDialogFragment dialog = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message");
        // The dialog is looked up again because message() returns only its text; the link name is
        // the href of the dialog's sign-out button.
        MainActivityTest.click(MainActivityTest.webView(dialog.getDialog().getWindow().getDecorView()), "button-sign-out");
        assertEquals(ViewIds.signed_out_page, homePage());
        assertNull(message());
        click(ViewIds.sign_in_button);
        // Signing in with the new email and the new password shows that both changes reached the
        // service.
        signIn("ann.lee@example.org", "secret22");
        assertEquals(ViewIds.signed_in_page, homePage());

        click(ViewIds.change_profile_button);
        // The delete button sits on the edit profile page, not on the home page.
        click(ViewIds.delete_account_button);
        assertTrue(page() instanceof DeleteAccountFragment);
        type(ViewIds.password_input, "secret22");
        click(ViewIds.submit_button);
        assertEquals(ViewIds.signed_out_page, homePage());
        click(ViewIds.sign_in_button);
        signIn("ann.lee@example.org", "secret22");
        // The deleted account fails with the same message as a wrong password.
        assertMessage("The email address or password is incorrect.");
    }

    @Test
    public void formsCheckTheirInputBeforeTheService() {
        // Nobody is signed in here: each form rejects its input before the service is called. Tab
        // 32 opens the sign-in form directly.
        openTab(32);
        signIn("", "secret1");
        assertMessage("Please enter your email address and password.");

        openTab(33);
        type(ViewIds.new_password_input, "short");
        type(ViewIds.confirm_password_input, "short");
        click(ViewIds.change_password_submit_button);
        // "short" has 5 characters, one below the minimum of 6, so this fails even though both
        // fields match.
        assertMessage("Please enter a password of at least 6 characters.");
        type(ViewIds.new_password_input, "secret22");
        type(ViewIds.confirm_password_input, "secret23");
        click(ViewIds.change_password_submit_button);
        assertMessage("The passwords do not match.");
        // After a mismatch the confirmation field is emptied.
        assertEquals("", view(ViewIds.confirm_password_input).getText().toString());

        openTab(34);
        type(ViewIds.name_input, "Ann");
        type(ViewIds.email_input, "ann@example");
        click(ViewIds.save_changes_button);
        // An address whose domain has no dot, as typed here, is rejected and the edit form stays
        // shown.
        assertMessage("Please enter a valid email address.");
        assertTrue(page() instanceof EditProfileFragment);

        openTab(36);
        click(ViewIds.submit_button);
        // With an empty password the delete page asks for it instead of calling the service.
        assertMessage("Please enter your password to delete your account.");
    }

    @Test
    public void servicesCodesShowAsThePagesMessage() {
        // A second account exists so that the email change below collides with it.
        service.addAccount("bob@example.org", "secret2", "Bob");
        openTab(30);
        click(ViewIds.sign_in_button);
        signIn("ann@example.org", "wrong-password");
        assertMessage("The email address or password is incorrect.");
        signIn("nobody@example.org", "secret1");
        // A wrong password and an unknown email give the same message, and the sign-in form stays
        // shown.
        assertMessage("The email address or password is incorrect.");
        assertTrue(page() instanceof SignInFragment);

        signIn("ann@example.org", "secret1");
        click(ViewIds.change_profile_button);
        type(ViewIds.email_input, "bob@example.org");
        click(ViewIds.save_changes_button);
        type(ViewIds.password_input, "secret1");
        click(ViewIds.submit_button);
        // The collision is reported only after the password step, and the reauthenticate page
        // stays shown.
        assertMessage("This email address is already used by another account.");
        assertTrue(page() instanceof ReauthenticateFragment);

        openTab(36);
        type(ViewIds.password_input, "wrong-password");
        click(ViewIds.submit_button);
        assertMessage("The account could not be deleted.");
        // The failed delete left the user signed in with the first email, so the rejected email
        // change did not apply either.
        assertEquals("ann@example.org", service.getCurrentUser().getEmail());
    }
}
