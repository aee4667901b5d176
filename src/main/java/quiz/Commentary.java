package quiz;

// A message shown for a score from min to max correct answers
public class Commentary {

    private final String message;
    private final int min;
    private final int max;

    public Commentary(String message, int min, int max) {
        this.message = message;
        this.min = min;
        this.max = max;
    }

    public boolean matches(int correctAnswers) {
        return correctAnswers >= min && correctAnswers <= max;
    }

    public String getMessage() {
        return message;
    }
}
