package app.plan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

// The app's reading plans, and the names of the days and months their pages show
public class DateNames {

    private final List<PlanSetup> plans = new ArrayList<>();

    public void addPlan(PlanSetup plan) {
        plans.add(plan);
    }

    // The plans in one of the states
    public List<PlanSetup> getPlans(EnumSet<?> states) {
        List<PlanSetup> found = new ArrayList<>();
        for (PlanSetup plan : plans) {
            if (states.contains(plan.getState())) {
                found.add(plan);
            }
        }
        return found;
    }

    // The plan with the title (its id), or null
    public PlanSetup findPlan(String title) {
        for (PlanSetup plan : plans) {
            if (plan.getTitle().equals(title)) {
                return plan;
            }
        }
        return null;
    }

    // The short name of the day of the week, e.g. "Mon"
    public String getWeekdayName(Locale locale, Calendar calendar) {
        return new SimpleDateFormat("EEE", locale).format(calendar.getTime());
    }

    // The short name of the month, e.g. "Jan"
    public String getMonthName(Locale locale, Calendar calendar) {
        return new SimpleDateFormat("MMM", locale).format(calendar.getTime());
    }
}
