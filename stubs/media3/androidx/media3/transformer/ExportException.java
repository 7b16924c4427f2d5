// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) { super(message, cause); }
}
