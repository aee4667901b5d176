package app.auth;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the online sign-in service (email and password accounts) whose calls were cut out of the account
 * pages; that service is not served here. This one keeps its accounts in memory and answers each call at once:
 * the success Runnable, or the ErrorCallback with the code the service gives (ERROR_WRONG_PASSWORD, …). It holds
 * no accounts of its own: a run or test adds them with addAccount. As the service does, it asks for a sign-in or
 * reauthentication in the last five minutes before an email, password or account is changed.
 */
public class SignInService {

    private static final long RECENT_LOGIN = 5 * 60 * 1000;

    // An account of the service
    public static class User {
        private String email;
        private String name;
        private String password;

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }
    }

    // The accounts by their email, in lower case
    private final Map<String, User> accounts = new HashMap<>();
    private User currentUser;
    private long signedInAt;

    public void addAccount(String email, String password, String name) {
        User user = new User();
        user.email = email;
        user.password = password;
        user.name = name;
        accounts.put(key(email), user);
    }

    // The signed-in user, or null
    public User getCurrentUser() {
        return currentUser;
    }

    public void signIn(String email, String password, Runnable onSuccess, ErrorCallback onError) {
        User user = accounts.get(key(email));
        if (!isEmail(email)) {
            onError.onError("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (user == null) {
            onError.onError("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        } else if (!user.password.equals(password)) {
            onError.onError("ERROR_WRONG_PASSWORD", "The password is invalid.");
        } else {
            currentUser = user;
            signedInAt = SystemClock.elapsedRealtime();
            onSuccess.run();
        }
    }

    public void signOut() {
        currentUser = null;
    }

    // Signs the current user in again with the password, as a change of email, password or account asks
    public void reauthenticate(String password, Runnable onSuccess, ErrorCallback onError) {
        if (isSignedIn(onError)) {
            signIn(currentUser.email, password, onSuccess, onError);
        }
    }

    // Changes the current user's email and name; a null one stays as it is
    public void updateProfile(String email, String name, Runnable onSuccess, ErrorCallback onError) {
        if (!isSignedIn(onError)) {
            return;
        }
        if (email != null && !email.equalsIgnoreCase(currentUser.email)) {
            if (!isEmail(email)) {
                onError.onError("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
                return;
            }
            if (accounts.containsKey(key(email))) {
                onError.onError("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
                return;
            }
            if (!isRecentLogin(onError)) {
                return;
            }
            accounts.remove(key(currentUser.email));
            currentUser.email = email;
            accounts.put(key(email), currentUser);
        }
        if (name != null) {
            currentUser.name = name;
        }
        onSuccess.run();
    }

    public void updatePassword(String password, Runnable onSuccess, ErrorCallback onError) {
        if (isSignedIn(onError) && isRecentLogin(onError)) {
            if (password.length() < 6) {
                onError.onError("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
                return;
            }
            currentUser.password = password;
            onSuccess.run();
        }
    }

    // Deletes the current user's account and signs it out
    public void delete(Runnable onSuccess, ErrorCallback onError) {
        if (isSignedIn(onError) && isRecentLogin(onError)) {
            accounts.remove(key(currentUser.email));
            currentUser = null;
            onSuccess.run();
        }
    }

    // The service mails a link to reset the account's password; here there is no mail to send
    public void sendPasswordReset(String email, Runnable onSuccess, ErrorCallback onError) {
        if (!isEmail(email)) {
            onError.onError("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        } else if (!accounts.containsKey(key(email))) {
            onError.onError("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        } else {
            onSuccess.run();
        }
    }

    private boolean isSignedIn(ErrorCallback onError) {
        if (currentUser == null) {
            onError.onError("ERROR_NO_SIGNED_IN_USER", "There is no signed in user.");
        }
        return currentUser != null;
    }

    private boolean isRecentLogin(ErrorCallback onError) {
        boolean recent = SystemClock.elapsedRealtime() - signedInAt <= RECENT_LOGIN;
        if (!recent) {
            onError.onError("ERROR_REQUIRES_RECENT_LOGIN", "This operation requires a recent sign-in.");
        }
        return recent;
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String key(String email) {
        return email != null ? email.toLowerCase(Locale.ROOT) : "";
    }
}
