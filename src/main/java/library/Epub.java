package library;

// The EPUB made of a collection or a book; its file is its cover image
public class Epub {

    private String filename;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
