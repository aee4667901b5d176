package app.media.composer;

import app.model.PermissionRequest;

import composer.ComposerState;

import model.FieldValue;
import model.MediaKind;

// A search for the file of an audio or video item, from its source
public class FileRequest implements ComposerState {

    private final int id;
    private final PermissionRequest permissionRequest;
    private final MediaKind kind;
    private final FieldValue fieldValue;

    public FileRequest(int id, PermissionRequest permissionRequest, MediaKind kind, FieldValue fieldValue) {
        this.id = id;
        this.permissionRequest = permissionRequest;
        this.kind = kind;
        this.fieldValue = fieldValue;
    }

    public int getId() {
        return id;
    }

    public PermissionRequest getPermissionRequest() {
        return permissionRequest;
    }

    public MediaKind getKind() {
        return kind;
    }

    public FieldValue getFieldValue() {
        return fieldValue;
    }
}
