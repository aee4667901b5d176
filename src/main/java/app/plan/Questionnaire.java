package app.plan;

import java.util.ArrayList;
import java.util.List;

// The questions asked when setting up a plan
public class Questionnaire {

    private final List<Question> questions = new ArrayList<>();

    public Question addQuestion(String text) {
        Question question = new Question(text);
        questions.add(question);
        return question;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    // The question with the text (string key), or null
    public Question getQuestion(String text) {
        for (Question question : questions) {
            if (question.getText().equals(text)) {
                return question;
            }
        }
        return null;
    }

    // The answer with the text in any question, or null
    public Answer findAnswer(String text) {
        for (Question question : questions) {
            Answer answer = question.getAnswers().getAnswer(text);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }
}
