/*
 * Builds eight plan-setup questions in its constructor and looks them up by their string keys. A
 * question with a required answer applies only while that answer is checked. Question.isApplicable
 * decides this through findAnswer here, so these answer keys tie the questions into a tree.
 */
package app.plan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// The questions asked when setting up a plan
public class Questionnaire {

    private static final String KEY = "Plans_Setup_Question_";

    private final List<Question> questions = new ArrayList<>();

    // The setup questions, each with the first of its answers (all the days) checked, today to start on and a time
    // for each reminder
    public Questionnaire() {
        String dates = KEY + "Assign_Dates_Yes";
        // Assign_Dates is always asked. Its Yes key, kept in dates, gates the start date and
        // weekday questions.
        addQuestion(KEY + "Assign_Dates", AnswerType.RADIO_BUTTONS, null, dates, KEY + "Assign_Dates_No");
        addQuestion(KEY + "Start_Date", AnswerType.RADIO_BUTTONS, dates,
                KEY + "Start_Date_Today", KEY + "Start_Date_Tomorrow", KEY + "Start_Date_Other");
        // The date question has no answers. Its value is today in PlanSetup's date format, fixed
        // when the questionnaire is created.
        addQuestion(KEY + "Start_Date_Specify", AnswerType.DATE, KEY + "Start_Date_Other")
                .getAnswers().setValue(PlanSetup.dateFormat().format(new Date()));
        String day = KEY + "Days_of_Week_";
        addQuestion(KEY + "Days_of_Week", AnswerType.CHECKBOXES, dates, day + "Sunday", day + "Monday",
                day + "Tuesday", day + "Wednesday", day + "Thursday", day + "Friday", day + "Saturday");
        // The first reminder answer reuses the Button_No string rather than a KEY string. Being
        // first, it starts checked, so no time question applies until a Yes answer is chosen.
        addQuestion(KEY + "Reminder", AnswerType.RADIO_BUTTONS, null,
                "Button_No", KEY + "Reminder_Yes_1", KEY + "Reminder_Yes_2");
        // Reminder_Yes_1 enables one time question, and Reminder_Yes_2 enables two, defaulting to
        // 08:00 and 20:00.
        addQuestion(KEY + "Reminder_Time", AnswerType.TIME, KEY + "Reminder_Yes_1").getAnswers().setValue("08:00");
        addQuestion(KEY + "Reminder_Time_1", AnswerType.TIME, KEY + "Reminder_Yes_2").getAnswers().setValue("08:00");
        addQuestion(KEY + "Reminder_Time_2", AnswerType.TIME, KEY + "Reminder_Yes_2").getAnswers().setValue("20:00");
    }

    private Question addQuestion(String text, AnswerType type, String requiredAnswer, String... answers) {
        Question question = new Question(text, type);
        question.setRequiredAnswer(requiredAnswer);
        for (String key : answers) {
            Answer answer = new Answer(key);
            // Every checkbox answer starts checked, so all seven days are chosen. For radio
            // buttons only the first starts checked, because the list is empty only while adding
            // it: Start_Date gets Today checked and Tomorrow and Other unchecked.
            answer.setChecked(type == AnswerType.CHECKBOXES || question.getAnswers().isEmpty());
            question.getAnswers().add(answer);
        }
        questions.add(question);
        return question;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    // The question with the text (string key), or null
    public Question getQuestion(String text) {
        for (Question question : questions) {
            if (question.getText().equals(text)) {
                return question;
            }
        }
        return null;
    }

    // The answer with the text in any question, or null
    public Answer findAnswer(String text) {
        // Returns the first match in question order. Every answer key built above is distinct, so
        // the order does not change the result.
        for (Question question : questions) {
            Answer answer = question.getAnswers().getAnswer(text);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }
}
