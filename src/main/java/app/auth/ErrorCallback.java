package app.auth;

// What the sign-in service answers when a call fails: its error code (ERROR_WRONG_PASSWORD, …) and message
public interface ErrorCallback {
    void onError(String code, String message);
}
