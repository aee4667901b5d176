package app.plan;

/**
 * A question asked when setting up a plan; its text is a string key. A
 * question may depend on an answer of another question (e.g. the start date
 * is only asked for when the user chose to give one).
 */
public class Question {

    private final String text;
    private final AnswerList answers;
    private String requiredAnswer;

    public Question(String text, AnswerType type) {
        this.text = text;
        this.answers = new AnswerList(type);
    }

    public String getText() {
        return text;
    }

    public String getTextKey() {
        return text;
    }

    public AnswerList getAnswers() {
        return answers;
    }

    // The first checked answer, or null
    public Answer getSelectedAnswer() {
        for (Answer answer : answers) {
            if (answer.isChecked()) {
                return answer;
            }
        }
        return null;
    }

    // Makes the question apply only when the answer (of any question) is checked
    public void setRequiredAnswer(String answerText) {
        this.requiredAnswer = answerText;
    }

    public boolean isApplicable(PlanSetup plan) {
        if (requiredAnswer == null) {
            return true;
        }
        Answer answer = plan.getQuestionnaire().findAnswer(requiredAnswer);
        return answer != null && answer.isChecked();
    }
}
