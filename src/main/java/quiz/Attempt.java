/*
 * Records the score and date of one attempt; only the score is read back.
 */
package quiz;

import java.util.Date;

public class Attempt {

    private final int score;
    private final Date date;

    public Attempt(int score, Date date) {
        this.score = score;
        this.date = date;
    }

    public int getScore() {
        return score;
    }
}
