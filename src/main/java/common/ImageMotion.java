package common;

// How a picture moves while its page is shown: from one rectangle to another
public class ImageMotion {

    private final String start;
    private final String end;

    public ImageMotion(String start, String end) {
        this.start = start;
        this.end = end;
    }
}
