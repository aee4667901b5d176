package quiz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import util.StringUtils;

// Reads a quiz book's text into its quiz, one marker a line as in the SFM books:
//   \qu  a question: its text, or the file name of its picture or recording
//   \ar  a right answer, \aw a wrong one (text or a picture's file name)
//   \ah  the hint shown for the answer above; \qh the question's hint, for answers without one
//   \sc  min-max message: what the score page says for a score from min to max
// Other lines (\id ...) are skipped. A question left empty, or without a right answer, is left out.
public class QuizReader {

    private Quiz quiz;
    private Question question;
    private Answer answer;

    public void read(InputStream stream, Quiz quiz) throws IOException {
        this.quiz = quiz;
        quiz.resetQuiz();
        BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            int space = line.indexOf(' ');
            String marker = space > 0 ? line.substring(0, space) : line;
            String text = space > 0 ? line.substring(space + 1).trim() : "";
            switch (marker) {
                case "\\qu":
                    endQuestion();
                    question = text.isEmpty() ? null : quiz.addQuestion(text);
                    break;
                case "\\ar":
                case "\\aw":
                    answer = question != null && !text.isEmpty() ? question.addAnswer(text, marker.equals("\\ar")) : null;
                    break;
                case "\\ah":
                    if (answer != null) {
                        answer.setHint(text);
                    }
                    break;
                case "\\qh":
                    if (question != null) {
                        question.setFallbackHint(text);
                    }
                    break;
                case "\\sc":
                    int end = text.indexOf(' ');
                    if (end > 0) {
                        String range = text.substring(0, end);
                        quiz.getCommentary().addCommentary(text.substring(end + 1).trim(),
                                StringUtils.getRangeStart(range), StringUtils.getRangeEnd(range));
                    }
                    break;
                default:
                    break;
            }
        }
        endQuestion();
    }

    // Leaves out the question read last if it has no right answer
    private void endQuestion() {
        if (question != null && question.getCorrectAnswer() == null) {
            quiz.getQuestions().remove(question);
        }
        question = null;
        answer = null;
    }
}
