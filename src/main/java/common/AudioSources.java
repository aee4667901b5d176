package common;

import java.util.ArrayList;

// The app's audio sources; the first is the default
public class AudioSources extends ArrayList<AudioSource> {

    public AudioSource getDefault() {
        return isEmpty() ? null : get(0);
    }

    public String getDefaultId() {
        AudioSource source = getDefault();
        return source != null ? source.getId() : null;
    }
}
