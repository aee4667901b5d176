package app.plan;

// What the setup questions of a plan are asked for: starting it, or changing its dates or its reminders
public enum SetupStep {
    /**
     * Asks every question; DATES and REMINDERS ask only their own kind
     */
    START,
    DATES,
    REMINDERS
}
