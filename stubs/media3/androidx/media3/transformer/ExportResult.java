// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
package androidx.media3.transformer;

public final class ExportResult {
    /** Size of the written output, or -1 when the export failed. */
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
