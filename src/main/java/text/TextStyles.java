package text;

// The named set of text styles a collection's text is shown in
public class TextStyles {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
