/*
 * Models one quiz question and its answers, sorting incoming strings by media type: setContent,
 * addAnswer and setFallbackHint each send audio content to an explanation, label or fallback
 * explanation rather than to text or hint. Hint and explanation lookups fall back to question-wide
 * values when the answer has none. The caller sets the answered flags during play and
 * Quiz.prepareQuiz clears them, while columns shapes the answer grid the renderer draws.
 */
package quiz;

import common.MediaType;

import util.StringUtils;

public class Question {

    private int number;
    private String explanation;
    private String text;
    private String imageUrl;
    private String fallbackHint;
    private String fallbackExplanation;
    /**
     * 0 means automatic layout, decided in getColumns; any other value is used as is.
     */
    private int columns = 0;

    private boolean answered = false;
    private boolean answeredCorrectly = false;
    private final AnswerList answers;

    public Question(String content) {
        setContent(content);
        answers = new AnswerList();
    }

    public void setFallbackExplanation(String fallbackExplanation) {
        this.fallbackExplanation = fallbackExplanation;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    // Set the question text, image URL or explanation
    public void setContent(String content) {
        if (content != null) {
            // Media detection sees the trimmed string, and a null content leaves text, image and
            // explanation all unset.
            content = content.trim();
            if (MediaType.isImage(content)) {
                setImageUrl(content);
            } else if (MediaType.isAudio(content)) {
                setExplanation(content);
            } else {
                setText(content);
            }
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    // Add an answer, which is normally text but may be an image URL
    public Answer addAnswer(String content, boolean correct) {
        // Image and audio answers get an empty id, so a text cell for them shows nothing; the
        // image goes in imageUrl and the audio in label.
        if (MediaType.isImage(content)) {
            Answer answer = answers.addAnswer("", correct);
            answer.setImageUrl(content);
            return answer;
        } else if (MediaType.isAudio(content)) {
            Answer answer = answers.addAnswer("", correct);
            answer.setLabel(content);
            return answer;
        } else {
            return answers.addAnswer(content, correct);
        }
    }

    public AnswerList getAnswers() {
        return answers;
    }

    public String getExplanation() {
        return explanation;
    }

    public int getColumns() {
        // Automatic layout gives two columns when the question has an image and more than two
        // answers, or when any answer is an image, and one otherwise. Example: an image question
        // with 3 text answers gets 2 columns.
        if (columns == 0) {
            if ((hasImageUrl() && getAnswers().size() > 2) || getAnswers().hasAnyImage()) {
                return 2;
            } else {
                return 1;
            }
        }
        return columns;
    }

    public String getFallbackHint() {
        return fallbackHint;
    }

    /**
     * Uses the answer's own hint and falls back to the question-wide hint when the answer is null
     * or its hint is null or empty.
     */
    public String getHint(Answer answer) {
        String text = (answer != null) ? answer.getHint() : null;
        if (StringUtils.isEmpty(text)) {
            text = getFallbackHint();
        }
        return text;
    }

    public String getFallbackExplanation() {
        return fallbackExplanation;
    }

    /**
     * Same fallback as getHint, but through the caption, which holds audio hints; answer must not
     * be null here.
     */
    public String getExplanationFor(Answer answer) {
        String text = answer.getCaption();
        if (StringUtils.isEmpty(text)) {
            text = getFallbackExplanation();
        }
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Returns the first correct answer in list order, or null when none is marked correct.
     */
    public Answer getCorrectAnswer() {
        for (Answer answer : (Iterable<Answer>) answers) {
            if (answer.isCorrect()) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Index in the current, possibly shuffled, answer order, or -1 when no answer is correct.
     */
    public int getCorrectIndex() {
        Answer answer = getCorrectAnswer();
        return (answer != null) ? answers.indexOf(answer) : -1;
    }

    public String getText() {
        return text;
    }

    public boolean hasAnswers() {
        return !answers.isEmpty();
    }

    /**
     * True when the question has an explanation or any answer has a label; both fields receive
     * audio content from setContent and addAnswer.
     */
    public boolean hasAnyHint() {
        boolean found = hasExplanation();
        if (!found) {
            for (Answer answer : (Iterable<Answer>) getAnswers()) {
                if (answer.hasLabel()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public boolean hasExplanation() {
        return StringUtils.isNotEmpty(explanation);
    }

    public boolean hasFallbackHint() {
        return StringUtils.isNotEmpty(fallbackHint);
    }

    public boolean hasImageUrl() {
        return StringUtils.isNotEmpty(imageUrl);
    }

    public boolean hasText() {
        return StringUtils.isNotEmpty(text);
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isAnsweredCorrectly() {
        return answeredCorrectly;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setAnsweredCorrectly(boolean answeredCorrectly) {
        this.answeredCorrectly = answeredCorrectly;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setFallbackHint(String fallbackHint) {
        // Audio goes to the fallback explanation, which getExplanationFor reads, and fallbackHint
        // is left unchanged.
        if (MediaType.isAudio(fallbackHint)) {
            setFallbackExplanation(fallbackHint);
        } else {
            this.fallbackHint = fallbackHint;
        }
    }
}
