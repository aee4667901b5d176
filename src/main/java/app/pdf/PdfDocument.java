package app.pdf;

import util.FileUtils;

// A PDF file that the app definition names; it ships in the assets' "pdf" folder
public class PdfDocument {

    private final String filename;

    public PdfDocument(String filename) {
        this.filename = filename;
    }

    // The path in the assets, or with folder false the file's name alone
    public String getPath(boolean folder) {
        return folder ? FileUtils.combinePath("pdf", filename) : filename;
    }
}
