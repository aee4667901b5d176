package app.base;

import android.app.DatePickerDialog;

import app.plan.Answer;
import app.plan.Item;
import app.plan.PlanHtmlPage;
import app.plan.PlanSection;
import app.plan.PlanSetup;
import app.plan.PlanState;
import app.plan.PlanStatus;
import app.plan.Question;
import app.plan.ScheduleEntry;
import app.plan.SetupStep;
import app.settings.Setting;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.Passage;

import org.json.JSONObject;

import util.StringUtils;

// The reading plan pages, shown in the main page's web view: the chooser, a plan's details, its setup questions,
// its days and its settings; answers their links and those of the chapter page's plan progress block
class PlanPages {

    // The request of the permission to post the plans' reminders
    private static final int REMINDER_PERMISSION_REQUEST = 204;

    private final BaseDrawerActivity activity;
    private final BookContext project;
    private final AppWebView page;
    private final Consumer<BookLocator> openReference;
    // Called when a plan page takes the main page
    private final Runnable leaveChapter;
    private final PlanHtmlPage renderer;

    // Whether a plan page is shown (else the chapter page is)
    private boolean shown;
    /**
     * The plan the pages are about: the one chosen last on the chooser, or the one read from when
     * a progress link is followed
     */
    private PlanSetup plan;
    /**
     * What the current setup run is for; askNextQuestion picks the questions by it
     */
    private SetupStep step;
    // The setup question shown, null on the other pages
    private Question question;
    // The number of the schedule entry whose day is shown
    private int day;

    PlanPages(BaseDrawerActivity activity, BookContext project, AppWebView page, Consumer<BookLocator> openReference,
            Runnable leaveChapter) {
        this.activity = activity;
        this.project = project;
        this.page = page;
        this.openReference = openReference;
        this.leaveChapter = leaveChapter;
        this.renderer = new PlanHtmlPage(project);
    }

    // The app's plans to choose from
    void showChooser() {
        question = null;
        // Plans of every status are listed
        show(renderer.renderChooser(EnumSet.allOf(PlanStatus.class)));
    }

    // The settings of the plan chosen last (the chooser while there is none)
    void showConfig() {
        question = null;
        if (plan == null) {
            showChooser();
        } else {
            show(renderer.renderConfig());
        }
    }

    // Answers a link of a plan page, or a PLAN- link of the chapter page (which shows the chapter of that number);
    // false if the link is not theirs
    boolean openLink(String link, int chapterShown) {
        // While the chapter page has the main page, only the progress block's links are answered
        if (!shown) {
            return openProgressLink(link, chapterShown);
        }
        // Links are "P-<title>", "D-<n>", "R-<n>", "C-<n>" or a whole "PLAN-..." name. The limit
        // of 2 keeps later dashes in the second part, and the index is read from the last part, so
        // "D-3" gives 3
        String[] parts = link.split("-", 2);
        int index = StringUtils.toInt(parts[parts.length - 1]);
        // PLAN- links match as a whole, the others by their letter before the first dash
        switch (link.startsWith("PLAN-") ? link : parts[0]) {
            case "P":
                // The rest of the link, dashes included, is the plan's title
                plan = project.getPlanManager().findPlan(parts[1]);
                show(renderer.renderDetails(plan));
                break;
            case "PLAN-start":
                // Starting a completed plan again begins it with nothing read
                if (plan.getState() == PlanStatus.COMPLETED) {
                    plan.uncheckAll();
                }
                startSetup(SetupStep.START);
                break;
            case "PLAN-setup-dates":
                startSetup(SetupStep.DATES);
                break;
            case "PLAN-setup-reminders":
                startSetup(SetupStep.REMINDERS);
                break;
            case "PLAN-next":
                askNextQuestion();
                break;
            case "PLAN-date":
                pickDate();
                break;
            case "PLAN-time":
                pickTime();
                break;
            case "PLAN-continue":
                ScheduleEntry open = plan.getSchedule().findOpenEntry();
                // The first entry with something left to read, else day 1 when there is none
                showDay(open != null ? open.getNumber() : 1);
                break;
            case "PLAN-stop":
                plan.setState(PlanStatus.AVAILABLE);
                plan.uncheckAll();
                // The reading state is cleared only when it follows the plan being stopped
                if (project.getPlanState().getPlan() == plan) {
                    project.getPlanState().clear();
                    dropRenderedChapters();
                }
                ((AppHost) activity.getApplicationContext()).getNotifier().prepare();
                showChooser();
                break;
            case "D":
                // n is a schedule entry number, not a position in a list
                day = index;
                showItems();
                break;
            case "R":
                // On a question page R is a radio answer: only the answer at the index stays
                // checked. On a day page it opens the item at the index
                if (question != null) {
                    List<Answer> answers = question.getAnswers();
                    for (int i = 0; i < answers.size(); i++) {
                        answers.get(i).setChecked(i == index);
                    }
                    show(renderer.renderQuestion(plan, question));
                } else {
                    readItem(getDay(), getDay().getItems().get(index));
                }
                break;
            case "C":
                // On a question page C toggles a checkbox answer; on a day page it ticks or
                // unticks the item and redraws only the items
                if (question != null) {
                    Answer answer = question.getAnswers().get(index);
                    answer.setChecked(!answer.isChecked());
                    show(renderer.renderQuestion(plan, question));
                } else {
                    Item item = getDay().getItems().get(index);
                    check(item, !item.isChecked());
                    showItems();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    // The links of the plan progress block below a passage read from a plan: the passage's next chapter, the next
    // passage or the plan's day (both tick the passage read), close
    private boolean openProgressLink(String link, int chapterShown) {
        PlanState state = project.getPlanState();
        // No plan is being read from, so the link is not the plan's
        if (state.getPlan() == null) {
            return false;
        }
        plan = state.getPlan();
        switch (link) {
            case "PLAN-continue":
                // The chapter after the one shown, in the book of the item being read
                openReference.accept(new BookLocator(state.getItem().getReference().getBookId(), chapterShown + 1, ""));
                return true;
            case "PLAN-next":
                check(state.getItem(), true);
                // readItem does nothing when there is no next item with a passage
                readItem(state.getSection(), state.getSection().getNextItem(state.getItem()));
                return true;
            case "PLAN-view":
                check(state.getItem(), true);
                showDay(plan.getSchedule().getEntryForDay(state.getSection()).getNumber());
                return true;
            case "PLAN-close":
                state.getItem().setActive(false);
                // The cached chapters were rendered with the block, so they are rendered again
                dropRenderedChapters();
                page.injectScript("hidePlanProgressBlock()");
                return true;
            default:
                return false;
        }
    }

    // Ticks an item read (or clears it); the plan is completed when nothing is left to read, started again when
    // something is
    private void check(Item item, boolean checked) {
        item.setChecked(checked);
        // Cached chapters show the ticks, so they are rendered again
        dropRenderedChapters();
        // No open day left completes the plan; unticking an item of a completed plan starts it
        // again
        if (plan.getFirstOpenDay() == null) {
            plan.setState(PlanStatus.COMPLETED);
        } else if (plan.getState() == PlanStatus.COMPLETED) {
            plan.setState(PlanStatus.STARTED);
        }
    }

    // Another view takes the main page
    void hide() {
        shown = false;
    }

    // The time dialog of the app's reminder time setting, at the reminder question's answer; the time chosen becomes
    // the answer, which the end of the setup keeps in the plan's settings
    private void pickTime() {
        // Only the setting keyed "reminder-time" is used; its dialog opens at the answer's time
        for (Setting setting : ((AppHost) activity.getApplicationContext()).getAppComponent().getSettingItems()) {
            if (setting.getKey().equals("reminder-time")) {
                setting.setValue(question.getAnswers().getValue());
                activity.showSettingsTime(setting, chosen -> {
                    question.getAnswers().setValue(chosen.getValue());
                    show(renderer.renderQuestion(plan, question));
                });
            }
        }
    }

    private void pickDate() {
        Calendar calendar = Calendar.getInstance();
        // The dialog opens at the answer's date, or today when the answer gives none
        Date date = PlanSetup.parseDate(question.getAnswers().getValue());
        if (date != null) {
            calendar.setTime(date);
        }
        new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            // Calendar and the dialog both count months from 0, so the month passes as it is
            calendar.set(year, month, dayOfMonth);
            question.getAnswers().setValue(PlanSetup.dateFormat().format(calendar.getTime()));
            show(renderer.renderQuestion(plan, question));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void startSetup(SetupStep step) {
        this.step = step;
        // With no question, askNextQuestion starts from the first one
        question = null;
        askNextQuestion();
    }

    // Shows the next question of the setup that applies; after the last one, the answers make the plan's settings
    private void askNextQuestion() {
        List<Question> questions = plan.getQuestionnaire().getQuestions();
        // indexOf gives -1 for null, so the search then starts at 0
        for (int i = questions.indexOf(question) + 1; i < questions.size(); i++) {
            Question next = questions.get(i);
            // Reminder questions are told by their text key. START asks every question, REMINDERS
            // only reminder ones, DATES only the others, and each only if it applies to the plan
            boolean reminder = next.getTextKey().startsWith("Plans_Setup_Question_Reminder");
            if ((step == SetupStep.START || reminder == (step == SetupStep.REMINDERS)) && next.isApplicable(plan)) {
                question = next;
                show(renderer.renderQuestion(plan, question));
                return;
            }
        }
        // Past the last question, the answers become the plan's settings
        question = null;
        plan.applyAnswers();
        if (step == SetupStep.START) {
            plan.setState(PlanStatus.STARTED);
            // Only START sets the start date; changing dates or reminders keeps it
            plan.setStartDate(new Date());
            plan.setStartDateText(plan.getSettings().getString("start-date"));
        }
        // the alarm of the plan's next reminder, and the permission to post it
        ((AppHost) activity.getApplicationContext()).getNotifier().prepare();
        // The permission is asked for only when there is a reminder to post
        if (plan.getReminderDate() != null) {
            new PermissionHelper(activity).ensureNotificationPermission(REMINDER_PERMISSION_REQUEST);
        }
        show(renderer.renderSetup(plan, step));
    }

    private void showDay(int number) {
        day = number;
        show(renderer.renderDay(plan, day));
    }

    private PlanSection getDay() {
        // day is an entry number; the day's section is that entry's
        return plan.getSchedule().getEntry(day).getDay();
    }

    // Replaces the items of the day page with those of the day shown
    private void showItems() {
        String items = renderer.renderItems(plan.getSchedule().getEntry(day));
        // Quoted as a JSON string, so the HTML passes as one script argument
        page.injectScript("replaceHtmlInsideContainer(" + JSONObject.quote(items) + ")");
    }

    // Opens the passage of an item in the main page, below which the chapter page shows the plan's progress
    private void readItem(PlanSection section, Item item) {
        // Headings and notes have no passage, so nothing opens
        if (item == null || item.getReference() == null) {
            return;
        }
        PlanState state = project.getPlanState();
        // Only one item is active at a time
        if (state.getItem() != null) {
            state.getItem().setActive(false);
        }
        item.setActive(true);
        state.set(plan, section, item);
        dropRenderedChapters();
        // Set after show() would have set it, so links are answered as progress links from now on
        shown = false;
        openReference.accept(item.getReference());
    }

    // The chapters show the plan's progress: those rendered before it changed are rendered again
    void dropRenderedChapters() {
        // Every passage of every book of the current one, not only the chapter shown
        for (Chapter book : project.getCurrentBook().getBooks()) {
            for (Passage chapter : book.getParagraphs()) {
                chapter.setCachedHtml(null);
            }
        }
    }

    private void show(String html) {
        // Set before leaving the chapter, so later links reach openLink's plan branch
        shown = true;
        leaveChapter.run();
        page.evaluateScript(html);
    }
}
