package quiz;

import java.util.Date;

public class Attempt {

    private final int number;
    private final Date date;

    public Attempt(int number, Date date) {
        this.number = number;
        this.date = date;
    }

    public int getNumber() {
        return number;
    }
}
