package app.plan;

// How a setup question is answered: one of its answers, any of them, a date or a time
public enum AnswerType {
    RADIO_BUTTONS,
    CHECKBOXES,
    DATE,
    TIME
}
