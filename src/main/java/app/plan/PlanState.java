package app.plan;

/**
 * Holds the current plan, section and item.
 */
public class PlanState {

    private PlanSetup plan;
    private PlanSection section;
    private Item item;

    /**
     * Clears the plan state.
     */
    public void clear() {
        plan = null;
        section = null;
        item = null;
    }

    /**
     * Returns the current plan.
     *
     * @return  The plan
     */
    public PlanSetup getPlan() {
        return plan;
    }

    /**
     * Returns the current section.
     *
     * @return  The section
     */
    public PlanSection getSection() {
        return section;
    }

    /**
     * Returns the current plan item.
     *
     * @return  The plan item
     */
    public Item getItem() {
        return item;
    }

    /**
     * Sets the plan state.
     *
     * @param plan      The plan
     * @param section   The section
     * @param item      The plan item
     */
    public void set(PlanSetup plan, PlanSection section, Item item) {
        this.plan = plan;
        this.section = section;
        this.item = item;
    }

    /**
     * Sets the current plan item.
     *
     * @param item  The plan item
     */
    public void setItem(Item item) {
        this.item = item;
    }
}
