package app.plan;

import java.util.ArrayList;

// The answers of a question; a date or time question keeps its value as text
public class AnswerList extends ArrayList<Answer> {

    private final AnswerType type;
    private String value;

    public AnswerList(AnswerType type) {
        this.type = type;
    }

    public AnswerType getType() {
        return type;
    }

    // The answer with the text (string key), or null
    public Answer getAnswer(String text) {
        for (Answer answer : this) {
            if (answer.getText().equals(text)) {
                return answer;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
