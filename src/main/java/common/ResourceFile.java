package common;

// A file of the app (a style sheet or a script) and, once it is read, its text
public class ResourceFile {

    private final String fileName;
    private String content;

    public ResourceFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean hasContent() {
        return content != null && !content.isEmpty();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
