/*
 * Holds a quiz's questions, score commentary, settings, feedback sounds and past attempts.
 * prepareQuiz must run before each play to reorder the questions and answers and clear the
 * answered flags. During play the caller marks questions answered, countCorrect reads those flags
 * for the score page, and isPassed judges the stored attempts rather than the current run.
 */
package quiz;

import common.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Quiz {

    private int requiredCorrect = 0;
    private boolean started = false;

    private final QuestionList questions;
    private final CommentaryList commentary;
    private final Settings settings;
    private final List rightSounds;
    private final List wrongSounds;
    private final AttemptList attempts;

    public Quiz() {
        questions = new QuestionList();
        commentary = new CommentaryList();
        settings = new Settings();
        rightSounds = new ArrayList();
        wrongSounds = new ArrayList();
        attempts = new AttemptList();
        initDefaults();
    }

    /**
     * Returns null when the string does not match the yyyy-MM-dd HH:mm:ss pattern.
     */
    public static Date parseDate(String string) {
        try {
            SimpleDateFormat dateFormat = createDateFormat();
            return dateFormat.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Fixed pattern and US locale, so parsing does not depend on the device locale; a new
     * formatter is made on each call.
     */
    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
    
    /**
     * Settings in place before any quiz data is loaded: question shuffling off, auto-advance off,
     * and an auto-advance delay of 2000.
     */
    private void initDefaults() {
        settings.setBoolean("shuffle-questions", false);
        settings.setBoolean("auto-advance", false);
        settings.setInteger("auto-advance-delay", 2000);
    }

    public boolean isStarted() {
        return started;
    }

    public void setRequiredCorrect(int requiredCorrect) {
        this.requiredCorrect = requiredCorrect;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Question addQuestion(String content) {
        return questions.addQuestion(content);
    }

    public void addAttempt(int score, Date date) {
        Attempt attempt = new Attempt(score, date);
        attempts.add(attempt);
    }

    /**
     * Clears only questions and commentary; settings, sounds, attempts and the required count
     * stay.
     */
    public void resetQuiz() {
        questions.clear();
        commentary.clear();
    }

    public String getAccessAfter() {
        return settings.getString("access-after", "");
    }

    /**
     * A missing setting reads as default, and an unrecognised value gives null.
     */
    public AccessType getAccessType() {
        return AccessType.fromValue(settings.getString("access-type", AccessType.DEFAULT.getValue()));
    }

    /**
     * Picks uniformly from the configured list for the outcome, or from a one-item list holding
     * the built-in file name when that list is empty, so nextInt never receives zero.
     */
    public String randomSound(boolean correct) {
        List sounds;
        if (correct) {
            if (hasRightSounds()) {
                sounds = getRightSounds();
            } else {
                sounds = new ArrayList();
                sounds.add("quiz-right-answer.mp3");
            }
        } else {
            if (hasWrongSounds()) {
                sounds = getWrongSounds();
            } else {
                sounds = new ArrayList();
                sounds.add("quiz-wrong-answer.mp3");
            }
        }
        return (String) sounds.get(new Random().nextInt(sounds.size()));
    }

    public CommentaryList getCommentary() {
        return commentary;
    }

    /**
     * Counts the questions flagged as answered correctly in the current run.
     */
    public int countCorrect() {
        int result = 0;
        for (Question question : (Iterable<Question>) getQuestions()) {
            if (question.isAnsweredCorrectly()) {
                result++;
            }
        }
        return result;
    }

    public Settings getSettings() {
        return settings;
    }

    public int getBestScore() {
        return attempts.getBestScore();
    }

    public int getRequiredCorrect() {
        return requiredCorrect;
    }

    public Question getQuestion(int questionNumber) {
        return questions.getQuestion(questionNumber);
    }

    public QuestionList getQuestions() {
        return questions;
    }

    public List getRightSounds() {
        return rightSounds;
    }

    public List getWrongSounds() {
        return wrongSounds;
    }

    public boolean hasRequiredCorrect() {
        return requiredCorrect > 0;
    }

    public boolean hasRightSounds() {
        return !rightSounds.isEmpty();
    }

    public boolean hasAttempts() {
        return !attempts.isEmpty();
    }

    public boolean hasWrongSounds() {
        return !wrongSounds.isEmpty();
    }

    /**
     * Shuffles the question order only when shuffle-questions is on, but always shuffles each
     * question's answers. Renumbering from 1 is needed because numbers were set in add order; for
     * example, after a shuffle puts the third-added question first, that question becomes number
     * 1.
     */
    public void prepareQuiz() {
        if (getSettings().getBoolean("shuffle-questions")) {
            Collections.shuffle(getQuestions());
        }

        int number = 1;
        for (Object node : getQuestions()) {
            Question question = (Question) node;
            question.setNumber(number);
            question.setAnswered(false);
            question.setAnsweredCorrectly(false);
            Collections.shuffle(question.getAnswers());
            number++;
        }
    }

    /**
     * True when every question is flagged answered; an empty quiz counts as all answered because 0
     * equals 0.
     */
    public boolean allAnswered() {
        int answered = 0;
        for (Question question : (Iterable<Question>) getQuestions()) {
            if (question.isAnswered()) {
                answered++;
            }
        }
        return answered == getQuestions().size();
    }

    /**
     * Compares list positions; with an empty list both sides are -1, so the result is true.
     */
    public boolean isLastQuestion(Question question) {
        int questionIndex = getQuestions().indexOf(question);
        int lastQuestionIndex = getQuestions().size() - 1;
        return questionIndex == lastQuestionIndex;
    }

    /**
     * Uses the best stored attempt, not the current run. With a required count above 0 the best
     * score must reach it; otherwise it must reach half the question count, rounded down, so 5
     * questions need 2. With no attempts the result is false.
     */
    public boolean isPassed() {
        if (hasAttempts()) {
            if (hasRequiredCorrect()) {
                return getBestScore() >= getRequiredCorrect();
            } else if (getBestScore() >= getQuestions().size() / 2) {
                return true;
            }
        }
        return false;
    }
}
