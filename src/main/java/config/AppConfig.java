package config;

import app.AppDefinition;

import model.BookContext;

// The app's configuration: the project read from the app definition
public class AppConfig {

    private final BookContext project;

    public AppConfig(BookContext project) {
        this.project = project;
    }

    public BookContext getProject() {
        return project;
    }

    public AppDefinition getDefinition() {
        return project.getAppDefinition();
    }

    public String getAppName() {
        return getDefinition().getAppName();
    }
}
