package app.base;

// A progress shown while the app waits for an answer; the account pages' showProgress gives none back
public class Progress {
}
