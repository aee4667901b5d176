package app.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.account.AccountHomeFragment;
import app.account.BaseAccountFragment;
import app.account.ChangePasswordFragment;
import app.account.DeleteAccountFragment;
import app.account.EditProfileFragment;
import app.account.ReauthenticateFragment;
import app.account.SignInFragment;
import app.feeddata.FeedItem;
import app.media.composer.AudioPlayer;
import app.render.HtmlRenderer;
import app.ui.OnPairSelectedListener;
import app.ui.UrlHandler;
import app.ui2.FeedFragment;
import app.ui2.NavigationListener;
import app.ui2.PdfFragment;
import app.ui2.SettingsFragment;
import app.ui2.ShareFragment;

import config.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import model.Book;
import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.FieldValue;
import model.NoteRegistry;
import model.Passage;

import org.json.JSONObject;

import output.CssConstants;
import output.OutputFormat;

import quiz.AccessType;
import quiz.Answer;
import quiz.Question;
import quiz.Quiz;
import quiz.QuizPageRenderer;

import ui.settings.OptionGroup;
import ui.settings.SettingItem;
import ui.settings.SliderPopupBase;
import ui.settings.TextAppearancePopup;

import util.StringUtils;
import util.ViewUtils;

// The launcher: shows the app's main page, and in its menu each other page of the app
public class MainActivity extends BaseDrawerActivity implements BaseAccountFragment.AccountPageListener, OnPairSelectedListener,
        NavigationListener, SliderPopupBase.SettingsListener {

    private static final class Page {
        final String title;
        final Runnable open;

        Page(String title, Runnable open) {
            this.title = title;
            this.open = open;
        }
    }

    // Ids of the menu's entries that are not pages (the pages' ids are their tab ids)
    private static final int FIRST_ENTRY_ID = 1000;

    // What the menu opens, by id: the pages by their tab ids (the getDefaultTab() of each page), then the other entries
    private final Map<Integer, Page> pages = new LinkedHashMap<>();

    private HtmlRenderer renderer;
    private AppWebView chapterPage;
    private Book book;
    private Chapter chapter;
    private Passage paragraph;
    // Whether the main page shows the chapter (or picture book's page) above, which a swipe turns
    private boolean chapterShown;
    private Chapter quizBook;
    private QuizPageRenderer quizRenderer;
    private Question question;
    private PlanPages plans;
    private final AudioPlayer sounds = new AudioPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);
        setSupportActionBar(findViewById(ViewIds.toolbar));
        AppHost host = (AppHost) getApplicationContext();
        setTitle(host.getAppComponent().getAppName());

        // The main page: the first chapter of the first book
        BookContext project = host.getAppComponent().getProject();
        // Set before the renderer is made and the first chapter rendered.
        project.getSettings().setImageWidth(getResources().getDisplayMetrics().widthPixels);
        renderer = new HtmlRenderer(project, OutputFormat.APP);
        // the pictures a page may show are the files of the assets
        try {
            // "" lists the top folder of the assets.
            renderer.setAnchors(Arrays.asList(getAssets().list("")));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the assets", e);
        }
        chapterPage = host.createWebView(this, View.generateViewId());
        chapterPage.init(new ChapterLinks(), this, null, null);
        ((ViewGroup) findViewById(ViewIds.webViewContainer)).addView(chapterPage.getView());
        // a swipe to the left shows the next chapter or page, to the right the previous one
        GestureDetector swipes = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // Only mostly-horizontal flings count. A leftward fling (negative velocityX) steps
                // forward. The result is false when no page turned.
                return Math.abs(velocityX) > Math.abs(velocityY) && turnPage(velocityX < 0 ? 1 : -1);
            }
        });
        chapterPage.setOnTouchListener((view, event) -> {
            swipes.onTouchEvent(event);
            // Not consumed, so the web view still scrolls and follows its links.
            return false;
        });
        book = project.getCurrentBook();
        // The current book must have at least one entry.
        Chapter first = book.getBooks().get(0);
        showChapter(first, first.getParagraph(1));

        // An entry of the menu for each quiz book
        for (Chapter quizBook : book.getBooks()) {
            if (quizBook.hasQuiz()) {
                addEntry(quizBook.getName(), () -> showQuiz(quizBook));
            }
        }

        // The app's about page, in the web dialog
        addEntry("About", () -> new AboutDialogFragment().show(getSupportFragmentManager(), "about"));

        // The text-appearance popup over the main page: spacing, the text's font, colour themes
        addEntry("Text appearance", () -> new TextAppearancePopup(this, host.getAppComponent()).show(book.getFontFamily(chapter)));

        // The reading plans, shown in the main page
        plans = new PlanPages(this, project, chapterPage, this::openReference, this::leaveChapter);
        // plans is set before any menu entry can run, since the picture-book entries and
        // showChapterAgain call it.
        addEntry(CssConstants.getString("Menu_Plans"), plans::showChooser);
        addEntry(CssConstants.getString("Menu_Plan_Settings"), plans::showConfig);

        // An entry of the menu for each picture book: its first page
        for (Chapter story : book.getBooks()) {
            if (story.isBloom()) {
                addEntry(story.getName(), () -> {
                    plans.hide();
                    showChapter(story, story.getParagraph(1));
                });
            }
        }

        // The account pages
        addPage(30, "Account", AccountHomeFragment::newInstance);

        // The share page, and the pages of the app definition's first feed and first PDF
        addPage(4, "Share", ShareFragment::new);
        AppConfig config = host.getAppComponent();
        if (!config.getFeeds().isEmpty()) {
            FeedItem feed = config.getFeeds().get(0);
            addPage(9, feed.getTitle(), () -> FeedFragment.newInstance(feed.getId()));
        }
        if (!config.getPdfs().isEmpty()) {
            String pdf = config.getPdfs().get(0).getPath(false);
            addPage(8, pdf, () -> PdfFragment.newInstance(pdf));
        }
        addPage(32, "Sign in", SignInFragment::newInstance);
        addPage(33, "Change password", ChangePasswordFragment::newInstance);
        addPage(34, "Edit profile", EditProfileFragment::newInstance);
        addPage(36, "Delete account", DeleteAccountFragment::newInstance);

        // The settings page
        addPage(3, CssConstants.getString("Menu_Settings"), SettingsFragment::new);
    }

    // A font chosen in the font list: saved in the preferences under the list's title, and the chapter shown in it
    @Override
    public void onPairSelected(String name, String font) {
        ((AppHost) getApplicationContext()).getSharedPreferences().edit().putString(name, font).apply();
        keepChoice(name, font);
    }

    // The popup's sliders: the letter spacing (px) and the line spacing (%)
    @Override
    public void onSliderChanged(int value) {
        keepChoice("letter-spacing", String.valueOf(value));
    }

    @Override
    public void onSecondSliderChanged(int value) {
        keepChoice("line-spacing", String.valueOf(value));
    }

    // A theme chosen in the popup, which the popup keeps
    @Override
    public void onSettingsChanged() {
        showChapterAgain();
    }

    // The popup shows no items
    @Override
    public void onItemSelected(SettingItem item) {
    }

    // The popup's font row opens the font list, whose OK comes back to onPairSelected
    @Override
    public void onOptionSelected(OptionGroup option) {
        showFontList(option, this);
    }

    // A choice of the reader kept with the others, which the renderer reads; the chapter shown again with it
    private void keepChoice(String key, String value) {
        ((AppHost) getApplicationContext()).getAppComponent().getContent().getPreferences().setString(key, value);
        showChapterAgain();
    }

    // The chapter rendered afresh, in place of what the main page shows
    private void showChapterAgain() {
        plans.hide();
        plans.dropRenderedChapters();
        showChapter(chapter, paragraph);
    }

    private void showChapter(Chapter chapter, Passage paragraph) {
        this.chapter = chapter;
        this.paragraph = paragraph;
        // Lets turnPage act; leaveChapter clears it while a quiz or plan page is shown.
        chapterShown = true;
        chapterPage.evaluateScript(renderer.renderChapter(book, chapter, paragraph));
        showPictureAndRecordings(paragraph);
    }

    // A picture book's page: its picture above its text (none when it is not in the assets), its recorded sentences
    // played one after another; nothing for a chapter, or for null (no chapter shown)
    private void showPictureAndRecordings(Passage page) {
        Bitmap bitmap = page != null && page.hasImage() ? ViewUtils.loadBitmap(getAssets(), page.getImage()) : null;
        ImageView picture = findViewById(ViewIds.imageView);
        picture.setImageBitmap(bitmap);
        picture.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        List<String> recordings = new ArrayList<>();
        if (page != null && page.getFootnote() != null) {
            for (FieldValue file : page.getFootnote().getFiles()) {
                recordings.add(file.getValue());
            }
        }
        sounds.playAssets(getAssets(), recordings);
    }

    // Shows the next (1) or previous (-1) chapter of the book shown, or page of the picture book; nothing past either
    // end, or while a quiz or plan page is shown
    private boolean turnPage(int step) {
        // The page number plus the step, e.g. page 3 with a left swipe asks for 4. getParagraph
        // gives null past either end, and an introduction is never swiped to.
        Passage next = chapterShown ? chapter.getParagraph(paragraph.getNumber() + step) : null;
        if (next == null || next.isIntroduction()) {
            return false;
        }
        showChapter(chapter, next);
        return true;
    }

    // A quiz or plan page takes the main page: without the chapter's picture and recordings
    private void leaveChapter() {
        chapterShown = false;
        showPictureAndRecordings(null);
    }

    // Answers a link of the chapter page or of its popups: a note in a popup, a reference moves to its chapter;
    // the plan pages answer theirs
    private void openLink(String link) {
        // The plan pages see every link first, with the number of the paragraph shown.
        if (plans.openLink(link, paragraph.getNumber())) {
            return;
        }
        NoteRegistry notes = paragraph.getNotes();
        // A link is "kind-…-index": "F-2" is footnote 2, and "G-1-5" is entry 5 of the glossary of
        // book 1.
        String[] parts = link.split("-");
        int index = StringUtils.toInt(parts[parts.length - 1]);
        switch (parts[0]) {
            case "F":
                showPopup(renderer.renderFootnote(book, notes.getFootnotes().get(index), notes));
                break;
            case "E":
                showPopup(renderer.renderFootnote(book, notes.getEndnotes().get(index), notes));
                break;
            case "X":
                showPopup(renderer.renderCrossref(book, notes.getCrossReferences().get(index), notes));
                break;
            case "G":
                Book module = ((AppHost) getApplicationContext()).getAppComponent().getProject().getBooks().get(StringUtils.toInt(parts[1]));
                showPopup(renderer.renderGlossary(module, module.getGlossary().getEntry(index), notes));
                break;
            case "R":
                openReference(notes.getLocator(index));
                break;
            // a picture: full screen in the image viewer
            case "I":
                startActivity(new Intent(this, AppImageViewerActivity.class)
                        .putExtra("image-filename", Uri.parse(notes.getImage(index)).getLastPathSegment()));
                break;
            case "Q":
                // The whole link is passed, since quiz links carry more than a kind and an index,
                // e.g. "Q-ANSWER-2".
                answerQuiz(link);
                break;
            default:
                break;
        }
    }

    // Shows a quiz book in the main page: its first question, or the locked or keypad page while it is closed to the reader
    private void showQuiz(Chapter quizBook) {
        plans.hide();
        leaveChapter();
        this.quizBook = quizBook;
        quizRenderer = new QuizPageRenderer(((AppHost) getApplicationContext()).getAppComponent().getProject(), book, quizBook);
        Quiz quiz = quizBook.getQuiz();
        Chapter passFirst = book.getChapter(quiz.getAccessAfter());
        // An AFTER quiz is locked while the quiz of the chapter named by getAccessAfter is not
        // passed. A CODE quiz shows the keypad until started, and started is kept on the quiz, so
        // later openings go straight to the questions.
        if (quiz.getAccessType() == AccessType.AFTER && Chapter.hasQuiz(passFirst) && !passFirst.getQuiz().isPassed()) {
            chapterPage.evaluateScript(quizRenderer.renderLockedPage(book, quizBook));
        } else if (quiz.getAccessType() == AccessType.CODE && !quiz.isStarted()) {
            chapterPage.evaluateScript(quizRenderer.renderKeypadPage());
        } else {
            startQuiz();
        }
    }

    private void startQuiz() {
        Quiz quiz = quizBook.getQuiz();
        // Marked started before the first question, so showQuiz skips the keypad from then on.
        quiz.setStarted(true);
        quiz.prepareQuiz();
        showQuestion(quiz.getQuestion(1));
    }

    private void showQuestion(Question question) {
        this.question = question;
        chapterPage.evaluateScript(quizRenderer.renderQuestionPage(question));
    }

    // Answers a link of a quiz page: an answer chosen (the first one counts), the next question, a code typed on the keypad
    private void answerQuiz(String link) {
        Quiz quiz = quizBook.getQuiz();
        if (link.startsWith("Q-UNLOCK-")) {
            // The typed code must equal the "access-code" setting. A wrong code, or no setting
            // (null never equals), leaves the keypad page as it is.
            if (link.substring("Q-UNLOCK-".length()).equals(quiz.getSettings().getString("access-code", null))) {
                startQuiz();
            }
        } else if (link.equals("Q-NEXT")) {
            Question next = quiz.getQuestion(question.getNumber() + 1);
            if (next != null) {
                showQuestion(next);
            } else {
                // Past the last question the attempt is recorded with its count of correct answers
                // and the time, then the score is shown.
                quiz.addAttempt(quiz.countCorrect(), new Date());
                chapterPage.evaluateScript(quizRenderer.renderScorePage());
            }
        } else if (link.startsWith("Q-ANSWER-") && !question.isAnswered()) {
            int index = StringUtils.toInt(link.substring("Q-ANSWER-".length()));
            Answer answer = (Answer) question.getAnswers().get(index);
            question.setAnswered(true);
            question.setAnsweredCorrectly(answer.isCorrect());
            String color = answer.isCorrect() ? "#2E7D32" : "#C62828";
            String hint = question.getHint(answer);
            chapterPage.injectScript("changeAnswerColor('answer-" + index + "', '#FFFFFF', '" + color + "'); "
                    + (StringUtils.isEmpty(hint) ? "showNextButton();"
                    : "showExplanationAndNextButton(" + JSONObject.quote(quizRenderer.formatText(hint)) + ");"));
            playSound(quiz.randomSound(answer.isCorrect()));
        }
    }

    // Plays a sound file of the assets (the quiz goes on without a sound that can't be played)
    private void playSound(String filename) {
        if (sounds.loadAsset(getAssets(), filename)) {
            sounds.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released with the activity.
        sounds.release();
        super.onDestroy();
    }

    // Moves the main page to the chapter of the reference
    private void openReference(BookLocator locator) {
        Chapter target = book.getChapter(locator.getBookId());
        // A reference to a book not in this one, or to a chapter it lacks, is ignored.
        if (target != null && target.getParagraph(locator.getChapter()) != null) {
            showChapter(target, target.getParagraph(locator.getChapter()));
        }
    }

    private void showPopup(String html) {
        AppWebView popup = ((AppHost) getApplicationContext()).createWebView(this, View.generateViewId());
        // Popups get the same link handler, so their links go through openLink as well.
        popup.init(new ChapterLinks(), this, null, null);
        popup.evaluateScript(html);
        new AlertDialog.Builder(this)
                .setView(popup.getView())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private class ChapterLinks extends UrlHandler {

        @Override
        public void openUrl(String url) {
            openLink(url);
        }
    }

    // A page of the menu, shown over the main page
    private void addPage(int tab, String title, Supplier<Fragment> factory) {
        // The factory runs each time the page is opened, so every opening shows a new fragment.
        pages.put(tab, new Page(title, () -> showPage(factory.get())));
    }

    private void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.pageContainer, page)
                .addToBackStack(null)
                .commit();
    }

    // An entry of the menu that shows something else in the main page
    private void addEntry(String title, Runnable open) {
        // Entries are numbered by the count of everything added so far. All entries come before
        // any page, so they get 1000, 1001, …; with two quiz books, About is 1002. Tab ids stay
        // below 1000, so they never collide.
        pages.put(FIRST_ENTRY_ID + pages.size(), new Page(title, open));
    }

    // An item of a page's bottom navigation opens the page of the menu with its id
    @Override
    public boolean onMenuSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        for (Map.Entry<Integer, Page> page : pages.entrySet()) {
            menu.add(Menu.NONE, page.getKey(), Menu.NONE, page.getValue().title);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Page page = pages.get(item.getItemId());
        if (page == null) {
            // Ids not in the map, such as the toolbar's own items, go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        page.open.run();
        return true;
    }

    // The account pages' buttons open the other account pages; there is no sign-up page, so Sign up opens Sign in
    @Override
    public void onSignIn() {
        // These ids must match the tabs given to addPage in onCreate; pages.get gives null for a
        // tab never added.
        pages.get(32).open.run();
    }

    @Override
    public void onSignUp() {
        pages.get(32).open.run();
    }

    @Override
    public void onChangePassword() {
        pages.get(33).open.run();
    }

    @Override
    public void onEditProfile() {
        pages.get(34).open.run();
    }

    @Override
    public void onDeleteAccount() {
        pages.get(36).open.run();
    }

    // A new email (and name, or null when it stays) asks for the password first: the confirm-password page (tab 35),
    // which changes them once it is given; it is no page of the menu
    @Override
    public void onUpdateProfile(String email, String name) {
        dismissMessage();
        showPage(ReauthenticateFragment.newInstance(1, email, name));
    }

    // The profile page is done: back to the page it was opened from
    @Override
    public void onProfileUnchanged() {
        dismissMessage();
        getSupportFragmentManager().popBackStack();
    }
}
