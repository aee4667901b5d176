/*
 * Feeds QuizReader a tagged UTF-8 text and checks which questions, answers, hints and score
 * commentaries end up in the quiz: questions that are empty or have no usable right answer are
 * dropped, and the rest are numbered in order.
 */
package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class QuizReaderTest {

    @Test
    public void leavesOutEmptyQuestionsAndQuestionsWithoutARightAnswer() throws Exception {
        // The text opens with a byte order mark and must still be read.
        String text = "\uFEFF\\id QZ9\n"
                + "\\qu Who was sent from God?\n"
                + "\\aw Elijah\n"
                + "\\ar John\n"
                + "\\ah John 1:6\n"
                + "\\qu\n"
                + "\\ar An answer to no question\n"
                + "\\qu Only wrong answers?\n"
                + "\\aw Yes\n"
                + "\\ar\n"
                + "\\qu No answers at all?\n"
                + "\\qu lamb.png\n"
                + "\\aw wolf.png\n"
                + "\\ar sheep.png\n"
                + "\\qh John 1:29\n"
                + "\\sc 0-1 Try again.\n"
                + "\\sc 2 All right!\n"
                + "\\sc nothing\n";
        Quiz quiz = new Quiz();
        // A question already in the quiz; the count of two below shows it is not kept after the
        // read.
        quiz.addQuestion("left from before");
        new QuizReader().read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), quiz);

        // Five \qu tags give two questions: the empty one, the one whose \ar is empty and the one
        // with no answers are left out.
        assertEquals(2, quiz.getQuestions().size());
        Question first = quiz.getQuestion(1);
        assertEquals("Who was sent from God?", first.getText());
        // Elijah is the wrong answer at index 0, so John, the right one, is at index 1.
        assertEquals(1, first.getCorrectIndex());
        assertEquals("John 1:6", first.getHint(first.getCorrectAnswer()));
        assertNull(first.getHint((Answer) first.getAnswers().get(0)));

        Question second = quiz.getQuestion(2);
        // Second although it came from the fifth \qu, so numbering counts only the kept questions.
        assertEquals(2, second.getNumber());
        assertEquals("lamb.png", second.getImageUrl());
        assertEquals("sheep.png", second.getCorrectAnswer().getImageUrl());
        // The right answer has no \ah of its own, so the question's \qh is given as its hint.
        assertEquals("John 1:29", second.getHint(second.getCorrectAnswer()));
        assertFalse(second.hasText());

        assertEquals("Try again.", quiz.getCommentary().getCommentary(0));
        assertEquals("All right!", quiz.getCommentary().getCommentary(2));
        // The \sc line with no score is not added.
        assertEquals(2, quiz.getCommentary().size());
    }
}
