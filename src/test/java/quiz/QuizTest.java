/*
 * Exercises Quiz and its parts through their public calls: scoring and passing against recorded
 * attempts, score-range commentary, how text given to a question or answer is taken as text, image
 * or audio by its file name, the default settings, and the reset that prepareQuiz does before a
 * run.
 */
package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class QuizTest {

    /**
     * Three questions, each with its right answer at index 0 and a wrong one at index 1.
     */
    private static Quiz quizOfThree() {
        Quiz quiz = new Quiz();
        for (String text : new String[] {"Who?", "What?", "Where?"}) {
            Question question = quiz.addQuestion(text);
            question.addAnswer("right", true);
            question.addAnswer("wrong", false);
        }
        return quiz;
    }

    @Test
    public void scoresCorrectlyAnsweredQuestionsAndPassesOnTheBestAttempt() {
        Quiz quiz = quizOfThree();
        quiz.getQuestion(1).setAnsweredCorrectly(true);
        quiz.getQuestion(3).setAnsweredCorrectly(true);
        assertEquals(2, quiz.countCorrect());
        // Two correct answers are not yet a pass: passing is judged on the attempts added below.
        assertFalse(quiz.isPassed());

        // without a required score, half the questions pass
        quiz.addAttempt(0, new Date());
        assertFalse(quiz.isPassed());
        quiz.addAttempt(1, new Date());
        // With three questions a score of 1 passes, and the earlier attempt of 0 does not hold it
        // back.
        assertTrue(quiz.isPassed());

        quiz.setRequiredCorrect(3);
        // A required score of 3 now fails the best attempt of 1 until an attempt of 3 is added.
        assertFalse(quiz.isPassed());
        quiz.addAttempt(3, new Date());
        assertTrue(quiz.isPassed());
    }

    @Test
    public void commentaryMatchesTheScoreRange() {
        CommentaryList commentary = new Quiz().getCommentary();
        commentary.addCommentary("Try again", 0, 1);
        commentary.addCommentary("Well done", 2, 3);
        // Both ends of a range count: 1 falls in 0 to 1, 2 in 2 to 3, and 4 in neither, giving
        // null.
        assertEquals("Try again", commentary.getCommentary(1));
        assertEquals("Well done", commentary.getCommentary(2));
        assertNull(commentary.getCommentary(4));
    }

    @Test
    public void contentIsTextImageOrAudioByItsFileName() {
        Quiz quiz = new Quiz();
        Question image = quiz.addQuestion(" lion.JPG ");
        // The text is trimmed and the extension matched regardless of case, so the question holds
        // an image and no text.
        assertEquals("lion.JPG", image.getImageUrl());
        assertFalse(image.hasText());
        Question audio = quiz.addQuestion("question.mp3");
        assertEquals("question.mp3", audio.getExplanation());
        assertEquals(2, audio.getNumber());

        Answer pictured = image.addAnswer("cat.png", true);
        Answer spoken = image.addAnswer("dog.mp3", false);
        assertEquals("cat.png", pictured.getImageUrl());
        assertEquals("dog.mp3", spoken.getLabel());
        assertEquals("", spoken.getId());
        assertEquals(0, image.getCorrectIndex());
        // A question with image answers lays them out in two columns; the text question below has
        // one.
        assertEquals(2, image.getColumns());

        Question text = quiz.addQuestion("Who?");
        Answer answer = text.addAnswer("Moses", true);
        assertEquals(1, text.getColumns());
        text.setFallbackHint("Read Exodus");
        assertEquals("Read Exodus", text.getHint(answer));
        answer.setHint("hint.mp3");
        // An audio file set as the answer's hint is given back as its explanation.
        assertEquals("hint.mp3", text.getExplanationFor(answer));
        text.setFallbackHint("fallback.m4a");
        assertEquals("fallback.m4a", text.getFallbackExplanation());
    }

    @Test
    public void prepareQuizRenumbersAndClearsAnswers() {
        Quiz quiz = quizOfThree();
        assertFalse(quiz.getSettings().getBoolean("shuffle-questions"));
        assertEquals("2000", quiz.getSettings().getString("auto-advance-delay", null));
        assertEquals(AccessType.DEFAULT, quiz.getAccessType());
        quiz.getSettings().put("access-type", "code");
        assertEquals(AccessType.CODE, quiz.getAccessType());

        Question last = quiz.getQuestion(3);
        last.setAnswered(true);
        last.setAnsweredCorrectly(true);
        quiz.getSettings().setBoolean("shuffle-questions", true);
        quiz.prepareQuiz();
        // prepareQuiz clears the answered flags and keeps numbers 1 to 3 in order even with
        // shuffling on.
        assertFalse(last.isAnswered() || last.isAnsweredCorrectly());
        for (int n = 1; n <= 3; n++) {
            assertEquals(n, quiz.getQuestion(n).getNumber());
        }
        assertTrue(quiz.isLastQuestion(quiz.getQuestion(3)));
        assertFalse(quiz.allAnswered());
        assertNull(quiz.getQuestion(4));
        assertNull(Quiz.parseDate("not a date"));
    }
}
