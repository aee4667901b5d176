package common;

// A file that holds part of a book's text
public class BookFile extends ResourceFile {

    private String obfuscation;
    private String index;

    public BookFile(String name) {
        super(name);
    }

    public void setObfuscation(String obfuscation) {
        this.obfuscation = obfuscation;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
