/*
 * Holds one answer choice: an id that doubles as its shown text, a correct flag fixed at
 * construction, and an optional label, hint, caption and image URL that callers set afterwards.
 * Each has-method treats null and empty alike.
 */
package quiz;

import common.MediaType;

import util.StringUtils;

public class Answer {

    private String label;
    private String hint;
    private String caption;
    private String imageUrl;
    private final String id;
    /**
     * Question.getCorrectAnswer returns the first answer in list order where this is true.
     */
    private final boolean correct;

    public Answer(String id, boolean correct) {
        this.id = id;
        this.correct = correct;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public String getCaption() {
        return caption;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getId() {
        return id;
    }

    public boolean hasLabel() {
        return StringUtils.isNotEmpty(label);
    }

    public boolean hasHint() {
        return StringUtils.isNotEmpty(hint);
    }

    public boolean hasCaption() {
        return StringUtils.isNotEmpty(caption);
    }

    public boolean hasImageUrl() {
        return StringUtils.isNotEmpty(imageUrl);
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Audio content goes to the caption instead, so hint holds only non-audio text and getHint
     * stays empty for such input.
     */
    public void setHint(String hint) {
        if (MediaType.isAudio(hint)) {
            setCaption(hint);
        } else {
            this.hint = hint;
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
