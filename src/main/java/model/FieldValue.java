package model;

// The value of a field of the book, such as its language or one audio file of a chapter
public class FieldValue {

    private final String value;

    public FieldValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }
}
