/*
 * Robolectric tests that launch the app with Start.launch, open a quiz from the options menu, and
 * drive the quiz page by clicking its WebView links through MainActivityTest.click. Each test
 * checks two things: the HTML the page shows, and the Quiz model it changes, which it reaches
 * through collection. Access rules are changed directly in a quiz's settings map (openAfter, or
 * inline). A menu entry must then be clicked again, which show does, so the page is rebuilt under
 * the new rules. Sounds are counted by recording each data source the shadow media player is asked
 * about.
 */
package app.base;

import static app.base.MainActivityTest.click;
import static app.base.MainActivityTest.html;
import static app.base.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import quiz.Question;
import quiz.Quiz;

@RunWith(RobolectricTestRunner.class)
public class QuizPagesTest {

    /**
     * Goes through the AppHost's component to the project's current book. Changes the tests make
     * to its quizzes are what the next page built from a menu click reads.
     */
    private static Book collection(Activity activity) {
        return ((AppHost) activity.getApplicationContext()).getAppComponent().getProject().getCurrentBook();
    }

    // The quiz is open after the other book's quiz is passed
    private static void openAfter(Activity activity, String quizBook, String bookId) {
        Quiz quiz = collection(activity).getChapter(quizBook).getQuiz();
        quiz.getSettings().put("access-type", "after");
        quiz.getSettings().put("access-after", bookId);
    }

    // The HTML of the main page once the menu entry shows it
    private static String show(Activity activity, String entry) {
        // The page is read from the WebView in the activity's decor view, so the HTML returned is
        // whatever the click loaded there.
        Start.clickMenuEntry(activity, entry);
        return html(webView(activity.getWindow().getDecorView()));
    }

    @Test
    public void theSampleQuizIsAnsweredFromItsMenuEntryToTheScorePage() throws Exception {
        // The provider is installed before the launch so that every media source the app opens is
        // recorded; the list's size is the number of sounds asked for so far.
        List<DataSource> sounds = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(sound -> {
            sounds.add(sound);
            return new ShadowMediaPlayer.MediaInfo();
        });
        Activity activity = Start.launch();
        Start.clickMenuEntry(activity, "John quiz");
        WebView page = webView(activity.getWindow().getDecorView());
        Quiz quiz = collection(activity).getChapter("QZ1").getQuiz();
        // The sample book's first quiz has three questions, and the test walks getQuestion(1) to
        // getQuestion(3) in the order the Q-NEXT link shows them.
        assertEquals(3, quiz.getQuestions().size());

        // a right answer: coloured, its hint shown with the next button
        Question question = quiz.getQuestion(1);
        assertTrue(html(page).contains(question.getText()));
        // Answer links are named by index, so the correct index builds the link, e.g. index 2
        // gives "Q-ANSWER-2".
        int right = question.getCorrectIndex();
        click(page, "Q-ANSWER-" + right);
        assertTrue(question.isAnswered() && question.isAnsweredCorrectly());
        assertEquals(1, sounds.size());
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // A right answer is coloured white on green, and the script goes on to show the
        // explanation and the next button.
        assertTrue(script, script.startsWith("changeAnswerColor('answer-" + right + "', '#FFFFFF', '#2E7D32'); showExplanationAndNextButton(\""));

        // a wrong answer on the next question; a second answer no longer counts
        click(page, "Q-NEXT");
        question = quiz.getQuestion(2);
        assertTrue(html(page).contains(question.getText()));
        // Picks index 0 unless 0 is the correct one, then 1; e.g. a correct index of 0 gives wrong
        // = 1.
        int wrong = question.getCorrectIndex() == 0 ? 1 : 0;
        click(page, "Q-ANSWER-" + wrong);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("changeAnswerColor('answer-" + wrong + "', '#FFFFFF', '#C62828');"));
        // The second click must change nothing: the question stays wrong and no sound is added, so
        // the count is 2, not 3.
        click(page, "Q-ANSWER-" + question.getCorrectIndex());
        assertTrue(question.isAnswered());
        assertFalse(question.isAnsweredCorrectly());
        assertEquals(2, sounds.size());

        click(page, "Q-NEXT");
        click(page, "Q-ANSWER-" + quiz.getQuestion(3).getCorrectIndex());
        // No attempt is recorded while the last question is still on screen; the score page opened
        // by the next Q-NEXT records it.
        assertFalse(quiz.hasAttempts());
        click(page, "Q-NEXT");
        String score = html(page);
        // Questions 1 and 3 were right and 2 wrong, so the score is 2 of 3, which is also the best
        // score and counts as passed.
        assertTrue(score.contains("<span class=\"quiz-score\">2</span>"));
        assertTrue(score.contains("of 3 questions correctly."));
        assertTrue(score.contains("Well done!"));
        assertEquals(2, quiz.getBestScore());
        assertTrue(quiz.isPassed());
    }

    @Test
    public void aClosedQuizShowsTheKeypadOrTheQuizToPassFirst() throws Exception {
        Activity activity = Start.launch();
        Start.clickMenuEntry(activity, "Cana quiz");
        WebView page = webView(activity.getWindow().getDecorView());
        // A quiz with a code shows the keypad page until the right code link is clicked; a wrong
        // code leaves the keypad in place.
        assertTrue(html(page).contains("<body class=\"quiz-keypad\">"));
        click(page, "Q-UNLOCK-4321");
        assertTrue(html(page).contains("<body class=\"quiz-keypad\">"));
        click(page, "Q-UNLOCK-1234");
        assertTrue(html(page).contains("What did Jesus turn into wine?"));

        // after another quiz: locked until that one is passed
        Book collection = collection(activity);
        Quiz quiz = collection.getChapter("QZ2").getQuiz();
        quiz.getSettings().put("access-type", "after");
        quiz.getSettings().put("access-after", "QZ1");
        Start.clickMenuEntry(activity, "Cana quiz");
        assertTrue(html(page).contains("<div class=\"quiz-locked-name\">John quiz</div>"));
        // A recorded attempt with all 3 answers right passes John quiz, so the next click on the
        // menu entry opens Cana quiz.
        collection.getChapter("QZ1").getQuiz().addAttempt(3, new Date());
        Start.clickMenuEntry(activity, "Cana quiz");
        assertTrue(html(page).contains("What did Jesus turn into wine?"));
    }

    // The quizzes to pass first stop at a book that is no quiz: the locked page names John quiz alone
    @Test
    public void aBookWithoutAQuizIsNoQuizToPassFirst() throws Exception {
        Activity activity = Start.launch();
        openAfter(activity, "QZ2", "QZ1");
        openAfter(activity, "QZ1", "JHN");
        String html = show(activity, "Cana quiz");
        // Checks that John quiz is the first locked name listed, starting from where the first
        // locked-name div appears.
        assertTrue(html.startsWith("<div class=\"quiz-locked-name\">John quiz</div>", html.indexOf("<div class=\"quiz-locked-name\">")));
    }

    // Two quizzes that each require the other: the locked page names them once each
    @Test
    public void quizzesThatRequireEachOtherAreNamedOnce() throws Exception {
        Activity activity = Start.launch();
        openAfter(activity, "QZ2", "QZ1");
        openAfter(activity, "QZ1", "QZ2");
        String html = show(activity, "Cana quiz");
        // Each quiz appears once and the list ends right at the body's end, so the mutual
        // requirement adds no repeated names.
        assertTrue(html.contains("<div class=\"quiz-locked-name\">Cana quiz</div>\n<div class=\"quiz-locked-name\">John quiz</div>\n</body>"));
    }
}
