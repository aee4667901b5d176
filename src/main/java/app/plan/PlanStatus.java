package app.plan;

// The state of a reading plan for the user
public enum PlanStatus {
    AVAILABLE,
    STARTED,
    COMPLETED
}
