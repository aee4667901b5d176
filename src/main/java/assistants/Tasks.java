/*
 * Holds an assistant's tasks; add() creates, appends and returns a blank one.
 */
package assistants;

import java.util.ArrayList;

public class Tasks extends ArrayList<Task> {

    public Task add() {
        Task task = new Task();
        add(task);
        return task;
    }
}
