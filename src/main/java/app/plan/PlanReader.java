package app.plan;

import common.Languages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import model.BookContext;
import model.BookLocator;

import plans.Plan;

/**
 * Reads a reading plan of the app definition from its file, one line at a time: "day" starts the
 * next day; "heading text" and "note text" add lines shown as written; "read reference" adds a
 * passage of the main book collection (e.g. "read JHN 1:1-18"). Other lines are comments.
 */
public class PlanReader {

    public static PlanSetup read(Plan plan, InputStream stream, BookContext project) throws IOException {
        PlanSetup setup = new PlanSetup();
        // The plan's id serves as both title and code; the title is how the plans are found
        setup.setTitle(plan.getId());
        setup.setCode(plan.getId());
        setup.setDayCount(plan.getDays());
        setup.getLocalizedTitle().putAll(plan.getTitle());
        setup.getImage().setFileName(plan.getImageInfo().getFilename());

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        PlanSection day = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // The keyword, then the rest of the line as one text: "read JHN 1:1-18" gives "read"
            // and "JHN 1:1-18". A blank line gives one empty part, which no case matches
            String[] parts = line.trim().split("\\s+", 2);
            String text = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "day":
                    day = setup.addDay();
                    break;
                case "heading":
                    day.addHeading().getLabel().put(Languages.DEFAULT, text);
                    break;
                case "note":
                    day.addNotes().getLabel().put(Languages.DEFAULT, text);
                    break;
                case "read":
                    // The label is the reference formatted for the main book; the raw text is what
                    // addText gets
                    String reference = project.formatReference(project.getMainBook(), new BookLocator(text));
                    day.addText(text).getLabel().put(Languages.DEFAULT, reference);
                    break;
                default:
                    // blank lines and comments
                    break;
            }
        }
        // Marks the plan as read from the app definition
        setup.setGenerated(true);
        return setup;
    }
}
