package common;

// How a picture moves while its page is shown: from one rectangle to another
public class ImageMotion {

    private String start;
    private String end;

    public ImageMotion(String start, String end) {
        this.start = start;
        this.end = end;
    }

    // A motion whose rectangles are set one by one
    public ImageMotion() {
    }

    public void setInitialRect(String start) {
        this.start = start;
    }

    public void setFinalRect(String end) {
        this.end = end;
    }
}
