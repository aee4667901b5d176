package app.base;

import app.render.HtmlRenderer;
import app.ui2.WebDialogFragment;

import config.AppConfig;

import model.BookContext;
import model.NoteRegistry;

import output.OutputFormat;

// The about page of the app (its name and its text's copyright), written by the chapter renderer, in the web dialog
public class AboutDialogFragment extends WebDialogFragment {

    @Override
    protected void onContentLoaded() {
        AppConfig config = ((AppHost) requireContext().getApplicationContext()).getAppComponent();
        BookContext project = config.getProject();
        String text = config.getAppName() + "\n\n---\n" + project.getCurrentBook().getTextStore().getText("copyright-text");
        // A new, empty note registry, so the about page holds no chapter's notes.
        getWebView().evaluateScript(new HtmlRenderer(project, OutputFormat.APP).renderAbout(text, new NoteRegistry()));
    }
}
