/*
 * Ordered list of Answer objects. addAnswer creates and appends one, then returns it so the caller
 * can set more fields. Each hasAny check stops at the first answer with that field set and gives
 * false for an empty list.
 */
package quiz;

import java.util.ArrayList;

public class AnswerList extends ArrayList {

    public Answer addAnswer(String id, boolean correct) {
        Answer answer = new Answer(id, correct);
        add(answer);
        return answer;
    }

    public boolean hasAnyHint() {
        for (Answer answer : (Iterable<Answer>) this) {
            if (answer.hasHint()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyCaption() {
        for (Answer answer : (Iterable<Answer>) this) {
            if (answer.hasCaption()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyImage() {
        for (Answer answer : (Iterable<Answer>) this) {
            if (answer.hasImageUrl()) {
                return true;
            }
        }
        return false;
    }
}
