/*
 * Questions numbered from 1 by position. addQuestion numbers each new question by the list size
 * after adding it, and getQuestion returns null for a number past the end.
 */
package quiz;

import java.util.ArrayList;

public class QuestionList extends ArrayList {

    public Question addQuestion(String content) {
        Question question = new Question(content);
        add(question);
        question.setNumber(size());
        return question;
    }

    public Question getQuestion(int questionNumber) {
        if (questionNumber <= size()) {
            return (Question) get(questionNumber - 1);
        } else {
            return null;
        }
    }
}
