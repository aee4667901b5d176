/*
 * List of Attempt objects whose best score is the highest one, or 0 when empty or when no score
 * exceeds 0.
 */
package quiz;

import java.util.ArrayList;
import java.util.Iterator;

public class AttemptList extends ArrayList {

    public int getBestScore() {
        int bestScore = 0;
        for (Iterator i = iterator(); i.hasNext(); ) {
            Attempt attempt = (Attempt) i.next();
            if (attempt.getScore() > bestScore) {
                bestScore = attempt.getScore();
            }
        }
        return bestScore;
    }
}
