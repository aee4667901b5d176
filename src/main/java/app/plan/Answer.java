package app.plan;

// A possible answer to a plan setup question; its text is a string key
public class Answer {

    private final String text;
    private boolean checked;

    public Answer(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    // The string key of the answer's label: its text
    public String getLabelKey() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
