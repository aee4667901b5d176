package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.auth.SignInService;
import app.bundle.RequestBuilder;
import app.common.AudioLoader;
import app.media.composer.MediaSource;
import app.notification.AppNotifier;
import app.plan.PlanReader;

import config.AppConfig;

import java.io.IOException;
import java.io.InputStream;

import library.BookFormat;

import model.Book;
import model.BookContext;
import model.Chapter;

import org.sil.app.lib.common.analytics.Analytics;
import org.xml.sax.SAXException;

import plans.Plan;

// The application: reads the app definition shipped in the assets and serves the configuration built from it
public class AppHost extends Application {

    private static final String APP_DEFINITION = "app-definition.xml";

    private AppConfig appComponent;
    private final MediaSource mediaSource = new MediaSource();
    private final AudioLoader audioLoader = new AudioLoader();
    private final InsetsHandler insetsHandler = new InsetsHandler();
    private final SettingsRepository settingsRepository = new SettingsRepository(this);
    private final SignInService signInService = new SignInService();
    private final Analytics analytics = new Analytics();
    private AppNotifier notifier;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built first: the later steps of onCreate set values on this configuration or hand it on.
        appComponent = new AppConfig(loadProject(), getPackageName());
        settingsRepository.notifyChanged();
        try {
            appComponent.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is installed while it runs, so a failed lookup is a broken
            // state, not a case to handle.
            throw new IllegalStateException("The app is not installed", e);
        }
        appComponent.setTextRenderer(new TextImageRenderer(this));
        notifier = new AppNotifier(this, appComponent);
    }

    private BookContext loadProject() {
        BookContext project = new BookContext();
        RequestBuilder builder = new RequestBuilder();
        builder.setProject(project);
        try (InputStream stream = getAssets().open(APP_DEFINITION)) {
            builder.parse(stream);
        } catch (IOException | SAXException e) {
            // A missing or malformed definition stops the app at startup; it cannot run without
            // one.
            throw new IllegalStateException("Cannot read " + APP_DEFINITION, e);
        }
        // Runs after the parse, since both loaders walk the books and plans the parse put into the
        // project.
        loadBookTexts(project);
        loadPlans(project);
        return project;
    }

    // Each reading plan is read from its file in the assets
    private void loadPlans(BookContext project) {
        for (Plan plan : project.getPlans()) {
            try (InputStream stream = getAssets().open(plan.getFilename())) {
                project.getPlanManager().addPlan(PlanReader.read(plan, stream, project));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + plan.getFilename(), e);
            }
        }
    }

    // Each SFM book, quiz or HTML book is read from its file in the assets when its text is first used; a glossary at once
    private void loadBookTexts(BookContext project) {
        for (Book collection : project.getBookCollections()) {
            for (Chapter book : collection.getBooks()) {
                String filename = book.getFilename();
                // A book with no file name, or in any other format, gets no text source and is
                // never loaded from the assets.
                if (filename != null && (filename.toLowerCase().endsWith(".sfm") || book.hasQuiz() || book.getFormat() == BookFormat.HTML)) {
                    // The source opens the asset afresh on each call, from the file name captured
                    // here.
                    book.setTextSource(() -> getAssets().open(filename));
                    if (book.isGlossary()) {
                        // Loaded before it is added, so the collection gets the glossary with its
                        // entries read.
                        book.load();
                        collection.addGlossary(book);
                    }
                }
            }
        }
    }

    public AppConfig getAppComponent() {
        return appComponent;
    }

    // A web view for the pages of the app, with the given view id
    public AppWebView createWebView(Activity activity, int id) {
        return new AppWebView(activity, id);
    }

    // The app's own preferences, where the reader's choices are saved
    public SharedPreferences getSharedPreferences() {
        // This is the file name of the default shared preferences, so choices saved through the
        // default preferences land here too.
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public AudioLoader getAudioLoader() {
        return audioLoader;
    }

    public InsetsHandler getInsetsHandler() {
        return insetsHandler;
    }

    public SettingsRepository getSettingsRepository() {
        return settingsRepository;
    }

    // The sign-in service the account pages call
    public SignInService getSignInService() {
        return signInService;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    // What posts the app's notifications: the reading plans' reminders
    public AppNotifier getNotifier() {
        // Null until onCreate has run; it is the last thing set there.
        return notifier;
    }

    // The activity a notification opens: the launcher
    public Class getActivityClass() {
        return MainActivity.class;
    }

    public Class getNotificationTarget() {
        return getActivityClass();
    }

    // A notification's small icon (the logo in one colour) and its large icon (the logo)
    public int getNotificationIcon() {
        return DrawableIds.logoTinted;
    }

    public int getDefaultIcon() {
        return DrawableIds.logo;
    }
}
