package app.base;

import android.app.Application;

import app.bundle.RequestBuilder;

import config.AppConfig;

import java.io.IOException;
import java.io.InputStream;

import model.BookContext;

import org.xml.sax.SAXException;

// The application: reads the app definition shipped in the assets and serves the configuration built from it
public class AppHost extends Application {

    private static final String APP_DEFINITION = "app-definition.xml";

    private AppConfig appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = new AppConfig(loadProject());
    }

    private BookContext loadProject() {
        BookContext project = new BookContext();
        RequestBuilder builder = new RequestBuilder();
        builder.setConfig(project);
        try (InputStream stream = getAssets().open(APP_DEFINITION)) {
            builder.parse(stream);
        } catch (IOException | SAXException e) {
            throw new IllegalStateException("Cannot read " + APP_DEFINITION, e);
        }
        return project;
    }

    public AppConfig getAppComponent() {
        return appComponent;
    }
}
