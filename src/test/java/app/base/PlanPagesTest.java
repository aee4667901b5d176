/*
 * Walks the reading plan pages through the main web view by sending the links the pages carry,
 * then checks the plan's settings, schedule, ticks and state. startSetup opens a plan's setup from
 * the menu, and the steps are answered with R-, C- and PLAN- links. The date and time dialogs are
 * set and confirmed through their positive buttons, and the looper is idled so the page is
 * redrawn. Plans of the app definition are found by id. startCanaPlan reads a three-day plan from
 * text, adds it to the plan manager and starts it. The last test reads plan text directly and
 * renders one day.
 */
package app.base;

import static app.base.MainActivityTest.click;
import static app.base.MainActivityTest.html;
import static app.base.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import app.plan.Item;
import app.plan.ItemType;
import app.plan.PlanHtmlPage;
import app.plan.PlanReader;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plan.Schedule;

import common.Settings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import model.BookContext;
import model.BookLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import plans.Plan;

// The reading plan pages, from the launcher's menu, shown in the main page; their links sent as the pages would
@RunWith(RobolectricTestRunner.class)
public class PlanPagesTest {

    @Test
    public void planIsChosenSetUpReadTickedAndStoppedFromTheMenu() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        // This is the same plan object the pages change, so its settings and state can be read
        // after the clicks.
        PlanSetup plan = project(activity).getPlanManager().findPlan("gospel");

        Start.clickMenuEntry(activity, "Reading plans");
        // closed also checks that every div the list opens is closed.
        assertTrue(closed(page).contains("href=\"P-gospel\"") && html(page).contains("John in a week") && html(page).contains("7 days"));
        click(page, "P-gospel");
        assertTrue(closed(page).contains("id=\"PLAN-start\""));

        // read on set days, from a day chosen in the date dialog, on Mondays and Thursdays, with one reminder
        click(page, "PLAN-start");
        assertTrue(html(page).contains("Do you want to read on set days?"));
        click(page, "PLAN-next");
        click(page, "R-2");
        click(page, "PLAN-next");
        click(page, "PLAN-date");
        // The date link opens a DatePickerDialog. Its positive button confirms the date, and
        // idling the looper runs the callback that redraws the step.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2030, Calendar.JANUARY, 7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(page).contains("id=\"PLAN-date\">07 January 2030<"));
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Thursday"));
        // Unticking days 0, 2, 3, 5 and 6 leaves days 1 and 4, which the settings later record as
        // -2--5--.
        for (int day : new int[] {0, 2, 3, 5, 6}) {
            click(page, "C-" + day);
        }
        click(page, "PLAN-next");
        click(page, "R-1");
        click(page, "PLAN-next");
        assertTrue(html(page).contains("id=\"PLAN-time\">08:00<"));
        click(page, "PLAN-time");
        // The time dialog belongs to the DialogFragment tagged settings-time, so it is reached
        // through the activity's fragment manager.
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("settings-time")).getDialog();
        time.updateTime(6, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(page).contains("id=\"PLAN-time\">06:30<"));
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Plan started"));
        Settings settings = plan.getSettings();
        // One string checks five settings at once: the start date, the days of the week with a
        // dash for each day left out, the first reminder on, the second off, and the first
        // reminder's time.
        assertEquals("2030-01-07 -2--5-- true false 06:30", settings.getString("start-date") + " " + settings.getString("days-of-week")
                + " " + settings.getString("reminder-1") + " " + settings.getString("reminder-2") + " " + settings.getString("reminder-time-1"));
        assertTrue(plan.isStarted());

        // the days fall on Mondays and Thursdays, the days between have nothing to read
        Schedule schedule = plan.getSchedule();
        // There is one schedule entry per calendar day from the start. Reading days fall on
        // entries 1, 4, 8, 11, 15, 18 and 22, so plan day 2 is entry 4, a Thursday, and plan day 7
        // is entry 22. Entry 5, the Friday, has no plan day.
        assertEquals(2, schedule.getEntry(4).getDay().getNumber());
        assertEquals(Calendar.THURSDAY, day(schedule.getEntry(4).getDate()));
        assertNull(schedule.getEntry(5).getDay());
        assertEquals(7, schedule.getEntry(22).getDay().getNumber());

        click(page, "PLAN-continue");
        String day1 = closed(page);
        // The day page links to other days, D-4 among them, shows the weekday names, and has a
        // script that walks the table's rows.
        assertTrue(day1.contains("id=\"D-4\"") && day1.contains("Mon") && day1.contains("getElementsByTagName('tr')"));
        assertTrue(day1.contains("<tr class=\"plan-item\" id=\"R-2\">") && day1.contains("John 1:1-5") && day1.contains("John 1:14"));
        click(page, "D-2");
        // D-2 is answered by script run in the page rather than by a new page load, so the last
        // evaluated JavaScript is read.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("No reading on this day"));
        click(page, "D-1");

        // a passage read from the plan: the chapter page shows the plan's progress below it, with the next reading
        click(page, "R-2");
        String chapter = html(page);
        assertTrue(chapter.contains("In the beginning was the Word") && chapter.contains("id=\"plan-progress\""));
        assertTrue(chapter.contains("Next reading") && chapter.contains("John 1:14"));

        // the next reading ticked on the day's page: the progress no longer offers it
        click(page, "PLAN-view");
        click(page, "C-3");
        // C-3 ticks item 3 of day 1, the next reading; the tick is drawn by script replacing the
        // container's HTML, not by a reload.
        Item read = plan.getDay(1).getItems().get(3);
        assertTrue(read.isChecked());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("replaceHtmlInsideContainer"));
        click(page, "R-2");
        // With that reading ticked, the block offers no next reading and links back to the plan
        // instead.
        assertFalse(html(page).contains("Next reading"));
        assertTrue(html(page).contains("href=\"PLAN-view\""));

        // stopped from the plan's settings: nothing read, no progress on the chapter page
        Start.clickMenuEntry(activity, "Plan settings");
        assertTrue(html(page).contains("id=\"PLAN-stop\""));
        click(page, "PLAN-stop");
        assertEquals(PlanStatus.AVAILABLE, plan.getState());
        // Stopping returns the plan to available and clears its ticks as well.
        assertFalse(read.isChecked());
        assertTrue(html(page).contains("href=\"P-gospel\""));
        assertFalse(project(activity).hasActivePlan());
    }

    @Test
    public void setupWithoutDatesThenEachSettingsStepThenEveryItemTicked() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        PlanSetup plan = project(activity).getPlanManager().findPlan("gospel");
        startSetup(activity, page, "gospel");
        click(page, "R-1");
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Do you want to be reminded to read?"));
        click(page, "R-2");
        click(page, "PLAN-next");
        assertTrue(html(page).contains("first reminder"));
        click(page, "PLAN-next");
        assertTrue(html(page).contains("second reminder"));
        click(page, "PLAN-next");
        // The second reminder's time stays at its starting 20:00, because its step was passed
        // unchanged.
        assertEquals("false 20:00", plan.getSettings().getString("assign-dates") + " " + plan.getSettings().getString("reminder-time-2"));
        // Without dates, the schedule's entries are the seven plan days, with no date on any of
        // them.
        assertNull(plan.getSchedule().getEntry(1).getDate());
        assertEquals(7, plan.getSchedule().getEntries().size());

        Start.clickMenuEntry(activity, "Plan settings");
        // Plan settings offers the reminders and the dates as separate steps; R-0 turns the
        // reminders off.
        click(page, "PLAN-setup-reminders");
        assertTrue(html(page).contains("Do you want to be reminded to read?"));
        click(page, "R-0");
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Reminders set"));
        assertEquals("false", plan.getSettings().getString("reminder-1"));

        Start.clickMenuEntry(activity, "Plan settings");
        // Today's day of the year is read before the change and again after it.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        click(page, "PLAN-setup-dates");
        assertTrue(html(page).contains("Do you want to read on set days?"));
        // R-0 and the steps passed as they stand leave every day of the week, with the first entry
        // dated today.
        click(page, "R-0");
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Dates changed"));
        assertEquals("1234567", plan.getSettings().getString("days-of-week"));
        int first = dayOfYear(plan.getSchedule().getEntry(1).getDate());
        assertTrue(first == today || first == Calendar.getInstance().get(Calendar.DAY_OF_YEAR));  // a run past midnight

        // every reading and note ticked (headings have nothing to read): the plan is completed
        click(page, "PLAN-continue");
        // Each day page is opened, and every item that is not a heading is ticked by its index in
        // the day's item list.
        for (int day = 1; day <= 7; day++) {
            click(page, "D-" + day);
            for (int i = 0; i < plan.getDay(day).getItems().size(); i++) {
                if (plan.getDay(day).getItems().get(i).getType() != ItemType.HEADING) {
                    click(page, "C-" + i);
                }
            }
        }
        assertEquals(PlanStatus.COMPLETED, plan.getState());
        Start.clickMenuEntry(activity, "Reading plans");
        click(page, "P-gospel");
        // The completed plan's page shows when it was completed and offers to start again;
        // starting again clears the ticks.
        assertTrue(html(page).contains("Completed on") && html(page).contains("Start again"));
        click(page, "PLAN-start");
        // Item 2 of day 1 was ticked in the loop above.
        assertFalse(plan.getDay(1).getItems().get(2).isChecked());
    }

    // No day of the week ticked reads as every day: the schedule is built, one day after another
    @Test(timeout = 120000)
    public void noDayOfTheWeekTickedReadsAsEveryDay() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        PlanSetup plan = project(activity).getPlanManager().findPlan("gospel");
        startSetup(activity, page, "gospel");
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        for (int day = 0; day < 7; day++) {
            click(page, "C-" + day);
        }
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        // Seven dashes record that no day is ticked, yet the schedule still holds the plan's seven
        // days.
        assertEquals("-------", plan.getSettings().getString("days-of-week"));
        click(page, "PLAN-continue");
        assertTrue(html(page).contains("id=\"D-1\""));
        assertEquals(7, plan.getSchedule().getEntries().size());
    }

    // A later reading day's reminder is on that day at its time, whatever the time now (00:00 has always passed today)
    @Test
    public void reminderOfALaterReadingDayIsOnThatDay() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        PlanSetup plan = project(activity).getPlanManager().findPlan("gospel");
        startSetup(activity, page, "gospel");
        click(page, "PLAN-next");
        click(page, "R-1");
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        click(page, "R-1");
        click(page, "PLAN-next");
        click(page, "PLAN-time");
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("settings-time")).getDialog();
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(page, "PLAN-next");
        assertTrue(html(page).contains("Plan started"));
        // The start date parsed to milliseconds is that day's 00:00, which is the reminder's time,
        // so the next alarm must equal it exactly.
        long tomorrow = PlanSetup.parseDate(plan.getSettings().getString("start-date")).getTime();
        assertEquals(tomorrow, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    // A plan of our own: the chapter page's progress block stands after the reading's last verse
    @Test
    public void progressBlockFollowsTheReadingsLastVerse() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        startCanaPlan(activity, page);
        click(page, "R-0");
        String chapter = html(page);
        int block = chapter.indexOf("id=\"plan-progress\"");
        // The block must come after the reading's text and before the text that follows it in the
        // chapter.
        assertTrue(chapter.indexOf("overcome it") < block && block < chapter.indexOf("There came a man"));
    }

    // A reading over two chapters is named whole; its block's Continue reading opens its next chapter
    @Test
    public void readingOverTwoChaptersIsNamedWholeAndContinued() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        BookContext project = project(activity);
        // A range over two chapters is written with an em dash between its chapter and verse
        // pairs.
        assertEquals("John 1:4—2:3", project.formatReference(project.getMainBook(), new BookLocator("JHN 1:4-2:3")));
        startCanaPlan(activity, page);
        click(page, "D-3");
        // Day 3 reads JHN 1-2, which the day's script names John 1—2.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("John 1—2"));
        click(page, "R-0");
        assertTrue(html(page).contains("Continue reading") && html(page).contains("John 1—2"));
        // PLAN-continue opens chapter 2, and the progress block is still shown there.
        click(page, "PLAN-continue");
        assertTrue(html(page).contains("The wedding at Cana") && html(page).contains("id=\"plan-progress\""));
    }

    // Moving on by the block's buttons ticks the reading read; the last one completes the plan
    @Test
    public void blockButtonsTickTheReadingAndCompleteThePlan() throws Exception {
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        PlanSetup plan = startCanaPlan(activity, page);
        // Days 2 and 3 are ticked first, so day 1's reading is the last one left, and PLAN-next
        // from its block ticks it.
        click(page, "D-2");
        click(page, "C-0");
        click(page, "D-3");
        click(page, "C-0");
        click(page, "D-1");
        click(page, "R-0");
        click(page, "PLAN-next");
        assertTrue(plan.getDay(1).getItems().get(0).isChecked());
        assertTrue(html(page).contains("The wedding at Cana") && html(page).contains("Congratulations!"));
        click(page, "PLAN-view");
        assertEquals(PlanStatus.COMPLETED, plan.getState());
    }

    @Test
    public void readerNumbersTheDaysAndKeepsADayWithoutItems() throws Exception {
        Plan source = new Plan("short");
        source.setDays(3);
        // After a comment line come three days: one with a heading and a reading, one with no
        // items, and one with a note.
        String text = "# a comment\nday\nheading First\nread JHN 1:1\nday\n\nday\nnote Rest\n";
        BookContext project = new BookContext();
        PlanSetup plan = PlanReader.read(source, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), project);
        // Days are numbered in the order of their day lines, and the empty day keeps its number.
        assertEquals(3, plan.getDayCount());
        assertEquals(2, plan.getDay(2).getNumber());
        assertEquals(3, plan.getDay(3).getNumber());
        assertTrue(plan.getDay(2).getItems().isEmpty());
        // Item 1 of day 1 comes after the heading; its label holds the reference as written.
        assertEquals("JHN 1:1", plan.getDay(1).getItems().get(1).getLabel().getText("en"));

        String day = new PlanHtmlPage(project).renderDay(plan, 2);
        // An empty day renders an empty container and no item rows.
        assertTrue(day.contains("id=\"container\">\n</div>") && !day.contains("plan-item\""));
    }

    // A plan of our own, added as the app adds those of its definition, started without dates or reminders: its first
    // day shown
    private static PlanSetup startCanaPlan(Activity activity, WebView page) throws Exception {
        Plan source = new Plan("cana");
        source.setDays(3);
        // Day 1 reads passages in chapters 1 and 2, day 2 one passage in chapter 2, and day 3 all
        // of chapters 1 and 2.
        String text = "day\nread JHN 1:4-5\nread JHN 2:1-2\nday\nread JHN 2:3-5\nday\nread JHN 1-2\n";
        BookContext project = project(activity);
        PlanSetup plan = PlanReader.read(source, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), project);
        // Adding the plan to the project's manager lists it among the reading plans, reached as
        // P-cana.
        project.getPlanManager().addPlan(plan);
        startSetup(activity, page, "cana");
        // R-1 takes no set days, and the reminder step is passed; PLAN-continue then shows the
        // first day.
        click(page, "R-1");
        click(page, "PLAN-next");
        click(page, "PLAN-next");
        click(page, "PLAN-continue");
        return plan;
    }

    // The setup of a plan, from the menu
    private static void startSetup(Activity activity, WebView page, String id) {
        Start.clickMenuEntry(activity, "Reading plans");
        click(page, "P-" + id);
        click(page, "PLAN-start");
    }

    /**
     * The project held by the app component, the one the pages read and change.
     */
    private static BookContext project(Activity activity) {
        return ((AppHost) activity.getApplicationContext()).getAppComponent().getProject();
    }

    // The page's HTML, checked to close each div it opens
    private static String closed(WebView page) {
        String html = html(page);
        // split with limit -1 keeps trailing empty parts, so each array is one longer than its
        // number of matches. Two div tags and two closing tags give 3 and 3.
        assertEquals(html.split("<div", -1).length, html.split("</div>", -1).length);
        return html;
    }

    /**
     * The day of the week in the default time zone, as Calendar.SUNDAY to Calendar.SATURDAY.
     */
    private static int day(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    private static int dayOfYear(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
