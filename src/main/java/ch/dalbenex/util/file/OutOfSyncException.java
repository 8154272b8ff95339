package ch.dalbenex.util.file;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Exception which is thrown when a file is out of sync.
 */
public class OutOfSyncException extends IOException {

    private static final long serialVersionUID = 1L;
    /**
     * Transient: after deserialization the field is null and getMessage falls back.
     */
    @Nullable
    private final transient IAsFile fFile;

    public OutOfSyncException(final IAsFile asFile) {
        fFile = asFile;
    }
    @Override
    public String getMessage() {
        // No message is passed to super, so this returns null.
        if (fFile == null) {
            return super.getMessage();
        }
        return "The file " + fFile + " is out of sync!";
    }
}
