/*
 * Holds the details of a search for the file of an audio or video item: an id, an AudioSource, the
 * media kind and a field value. All four are set once in the constructor and only read through
 * getters afterwards. The class implements ComposerState, so it can be passed wherever that state
 * type is expected.
 */
package app.media.composer;

import common.AudioSource;

import composer.ComposerState;

import model.FieldValue;
import model.MediaKind;

// A search for the file of an audio or video item, from its source
public class FileRequest implements ComposerState {

    private final int id;
    private final AudioSource permissionRequest;
    private final MediaKind kind;
    private final FieldValue fieldValue;

    public FileRequest(int id, AudioSource permissionRequest, MediaKind kind, FieldValue fieldValue) {
        this.id = id;
        this.permissionRequest = permissionRequest;
        this.kind = kind;
        this.fieldValue = fieldValue;
    }

    public int getId() {
        return id;
    }

    public AudioSource getPermissionRequest() {
        return permissionRequest;
    }

    public MediaKind getKind() {
        return kind;
    }

    public FieldValue getFieldValue() {
        return fieldValue;
    }
}
