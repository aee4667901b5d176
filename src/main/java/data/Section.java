package data;

import annotation.Annotation;

import java.util.ArrayList;
import java.util.List;

// A named set of annotations of a chapter (such as the marks of one highlighting colour)
public class Section {

    private final String name;
    private final List<Annotation> annotations = new ArrayList<>();

    public Section(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }
}
