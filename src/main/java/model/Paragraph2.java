package model;

import common.AudioFile;
import common.ImageMotion;

import java.util.ArrayList;
import java.util.List;

import library.Background;

// A chapter of a book (a page of a story book), with its audio
public class Paragraph2 {

    private final int number;
    private final AudioFile audio = new AudioFile(null);
    private final AudioFile backgroundAudio = new AudioFile(null);
    private final List<AudioFile> phraseAudio = new ArrayList<>();
    private final List<ImageMotion> motions = new ArrayList<>();
    private Background background;
    private String duration;
    private String timing;
    private String imageFilename;
    private String character;

    public Paragraph2(int number) {
        this.number = number;
    }

    public AudioFile getAudio() {
        return audio;
    }

    public AudioFile getBackgroundAudio() {
        return backgroundAudio;
    }

    public AudioFile addPhraseAudio() {
        AudioFile phrase = new AudioFile(null);
        phraseAudio.add(phrase);
        return phrase;
    }

    public List<AudioFile> getPhraseAudio() {
        return phraseAudio;
    }

    public String getTiming() {
        return timing;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void addMotion(ImageMotion motion) {
        motions.add(motion);
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
