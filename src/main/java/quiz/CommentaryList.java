/*
 * Ordered score-range messages; getCommentary returns the first entry, in insertion order, whose
 * range matches the count, or null when none does.
 */
package quiz;

import java.util.ArrayList;

public class CommentaryList extends ArrayList {

    public void addCommentary(String message, int min, int max) {
        Commentary commentary = new Commentary(message, min, max);
        add(commentary);
    }

    public String getCommentary(int correctAnswers) {
        for (Commentary commentary : (Iterable<Commentary>) this) {
            if (commentary.matches(correctAnswers)) {
                return commentary.getMessage();
            }
        }
        return null;
    }
}
