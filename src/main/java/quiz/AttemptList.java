package quiz;

import java.util.ArrayList;
import java.util.Iterator;

public class AttemptList extends ArrayList {

    public int getMaxNumber() {
        int maxNumber = 0;
        for (Iterator i = iterator(); i.hasNext(); ) {
            Attempt attempt = (Attempt) i.next();
            if (attempt.getNumber() > maxNumber) {
                maxNumber = attempt.getNumber();
            }
        }
        return maxNumber;
    }
}
