/*
 * Prepares a picked photo or video for chat upload. It copies the content URI into a cache temp
 * file on a background thread, tells image from video, and then either re-encodes the image as a
 * JPEG of at most 1.5 MiB or passes the video to a Media3 Transformer on the main thread for an
 * H.264/AAC MP4 of at most 20 MiB. The fields source and output hold temp files this object still
 * owns. The closed flag, set by close(), makes later steps discard their files and skip the
 * callback. Call prepare once, then close when the result is no longer wanted.
 */
package com.veltavio.guesthousemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeChatUpload {
    /**
     * Results reach the receiver here; a file passed to done is the receiver's to delete, and
     * status carries video progress text.
     */
    interface Callback {
        void done(File output, String mimeType);
        void failed(String message);
        void status(String message);
    }

    private final Context context;
    /**
     * A single thread keeps the copy and the probing off the main thread; shutdownNow in close
     * interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because close writes it on the main thread while the worker reads it between copy
     * chunks.
     */
    private volatile boolean closed;
    /**
     * Non-null only while an export runs; the progress poller stops once it is cleared.
     */
    private Transformer transformer;
    /**
     * source is the copied input and output is a produced file not yet delivered; close deletes
     * whichever is still held.
     */
    private File source, output;

    NativeChatUpload(Context context) {
        // Only the application context is kept, so the worker and transformer outlive no caller
        // screen.
        this.context = context.getApplicationContext();
    }

    void prepare(Uri uri, File cache, Callback callback) {
        worker.execute(() -> {
            try {
                // The mkdirs result is ignored; if the directory still cannot be used,
                // createTempFile throws into the catch below.
                cache.mkdirs();
                source = File.createTempFile("source-", ".tmp", cache);
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(source)) {
                    if (in == null) throw new IOException("파일을 열지 못했습니다.");
                    // The total is checked before writing, so a 100 MiB+ input stops at the first
                    // 32 KiB chunk that crosses the limit, and close stops the copy at the next
                    // chunk.
                    byte[] buffer = new byte[32768]; int read; long total = 0;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        if (closed) throw new IOException("취소되었습니다.");
                        if (total > 104857600L) throw new IOException("원본 파일은 100MB 이하로 선택해주세요.");
                        out.write(buffer, 0, read);
                    }
                }
                String type = context.getContentResolver().getType(uri);
                // With no type or a generic binary type, a bounds-only decode of the copy decides;
                // anything not decodable as an image is treated as video and left for the metadata
                // probe to reject.
                if (type == null || "application/octet-stream".equals(type)) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(source.getPath(), bounds);
                    type = bounds.outWidth > 0 ? "image/unknown" : "video/unknown";
                }
                if (type.startsWith("image/")) {
                    // Output is set before the post so that a close in between deletes the image;
                    // the posted task clears output before handing it over.
                    File image = compressImage(cache); source.delete(); source = null; output = image;
                    main.post(() -> { if (!closed) { output = null; callback.done(image, "image/jpeg"); } else image.delete(); });
                } else if (type.startsWith("video/")) {
                    MediaMetadataRetriever r = new MediaMetadataRetriever();
                    long duration; int width, height;
                    try {
                        r.setDataSource(source.getPath());
                        // A missing metadata value makes parsing throw, which ends in the catch
                        // below as a normal failure.
                        duration = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        width = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        height = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        String rotate = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        // For 90 or 270 degrees the sides are swapped so width and height describe
                        // the frame as shown, which the height target below depends on.
                        if ("90".equals(rotate) || "270".equals(rotate)) { int value = width; width = height; height = value; }
                    } finally { r.release(); }
                    // 180000 ms is three minutes; a zero or unreadable-as-positive duration is
                    // also rejected.
                    if (duration <= 0 || duration > 180000L) throw new IOException("동영상은 3분 이하로 선택해주세요.");
                    // Scales so the longer side is at most 1280 and applies that to the height,
                    // rounded down to even: 1920x1080 gives 720, portrait 1080x1920 gives 1280,
                    // and 640x480 stays 480.
                    int target = Math.max(2, ((int)(height * Math.min(1f, 1280f / Math.max(width, height))) / 2) * 2);
                    // Spread the size budget over the duration, leaving room for the audio track
                    int bitrate = (int)Math.max(150000.0, Math.min(2_500_000.0, (140_928_614.4 / (duration / 1000.0)) - 64000.0));
                    // Example budgets: 60 s gives 2,348,810 − 64,000 = 2,284,810 bps, 180 s gives
                    // 718,937, and 10 s is capped at 2,500,000. Export is posted to the main
                    // thread because the Transformer is built, started and polled there.
                    main.post(() -> export(cache, target, bitrate, 0, callback));
                } else throw new IOException("사진이나 동영상을 선택해주세요.");
            } catch (Exception e) {
                if (source != null) source.delete();
                // Failures are reported only if the caller has not closed; an exception without a
                // message gets the generic text.
                main.post(() -> { if (!closed) callback.failed(e.getMessage() == null ? "파일을 준비하지 못했습니다." : e.getMessage()); });
            }
        });
    }

    /**
     * Needs source to hold the copied file; returns a JPEG in cache that the caller then owns.
     */
    private File compressImage(File cache) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("사진을 열지 못했습니다. JPG·PNG 사진으로 다시 선택해주세요.");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Longer side divided by 1920, so 4000x3000 decodes with sample 2 to about 2000x1500; the
        // decoder rounds the sample down to a power of two.
        decode.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1920);
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), decode);
        if (bitmap == null) throw new IOException("사진을 읽지 못했습니다.");
        try {
            int orientation;
            try {
                // Unreadable EXIF is treated as normal orientation rather than failing the photo.
                orientation = new ExifInterface(source.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
            Matrix matrix = new Matrix();
            // Orientation values not listed leave the identity matrix, so the pixels stay as
            // decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same bitmap for an identity matrix, so it is recycled
            // only when a new one was made.
            if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }
            // For example, 2000x1500 gives scale 0.96 and 1920x1440; images already within 1920
            // are not scaled.
            float scale = Math.min(1f, 1920f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth()*scale)), Math.max(1, Math.round(bitmap.getHeight()*scale)), true);
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            // JPEG has no alpha, so transparent areas are flattened onto white instead of turning
            // black.
            if (bitmap.hasAlpha()) {
                Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(opaque); canvas.drawColor(Color.WHITE); canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle(); bitmap = opaque;
            }
            File output = File.createTempFile("photo-", ".jpg", cache);
            // Quality steps down until the file is at most 716,800 bytes; if none reaches it, the
            // quality-46 result is kept.
            for (int quality : new int[]{86, 76, 66, 56, 46}) {
                try (FileOutputStream stream = new FileOutputStream(output)) { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream); }
                if (output.length() <= 716800L) break;
            }
            // Up to 1,572,864 bytes is still accepted; under 3 bytes means the encoder wrote
            // nothing usable.
            if (output.length() < 3 || output.length() > 1572864L) { output.delete(); throw new IOException("사진을 1.5MB 이하로 압축하지 못했습니다."); }
            return output;
        } finally { bitmap.recycle(); }
    }

    /**
     * attempt is 0 for the first pass and 1 for the single smaller retry.
     */
    private void export(File cache, int dimension, int videoBitrate, int attempt, Callback callback) {
        if (closed) return;
        try {
            // Creating then deleting the temp file reserves a unique name that the Transformer
            // writes itself.
            output = File.createTempFile("video-", ".mp4", cache); output.delete();
            File target = output;
            EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(source)))
                    .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(Presentation.createForHeight(dimension)))).build();
            DefaultEncoderFactory factory = new DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder().setBitrate(videoBitrate).build())
                    .setRequestedAudioEncoderSettings(new AudioEncoderSettings.Builder().setBitrate(64000).build()).build();
            // Forces H.264 video and AAC audio at 64 kbps, matching the audio allowance in the
            // bitrate budget.
            transformer = new Transformer.Builder(context).setVideoMimeType("video/avc").setAudioMimeType("audio/mp4a-latm")
                    .setEncoderFactory(factory).addListener(new Transformer.Listener() {
                        @Override public void onCompleted(Composition composition, ExportResult result) {
                            transformer = null;
                            if (closed) { target.delete(); return; }
                            // A first pass over 20,971,520 bytes is retried once at height at most
                            // 480 and half the bitrate, for example 1,000,000 becoming 500,000,
                            // with a floor of 100,000.
                            if (target.length() > 20971520L && attempt == 0) {
                                target.delete();
                                export(cache, Math.min(dimension, 480), Math.max(100000, videoBitrate/2), 1, callback);
                                return;
                            }
                            // The source is deleted only here, after no retry is needed, because a
                            // retry re-reads it.
                            if (source != null) source.delete(); source = null;
                            // After the retry or an empty export, an oversized result is a failure
                            // rather than a retry.
                            if (target.length() == 0 || target.length() > 20971520L) {
                                target.delete(); callback.failed("동영상을 20MB 이하로 압축하지 못했습니다. 길이를 줄여 다시 선택해주세요.");
                            } else { output = null; callback.done(target, "video/mp4"); }
                        }
                        @Override public void onError(Composition composition, ExportResult result, ExportException exception) {
                            transformer = null; target.delete(); if (source != null) source.delete(); source = null;
                            if (!closed) callback.failed("이 동영상을 압축하지 못했습니다. 다른 영상으로 다시 시도해주세요.");
                        }
                    }).build();
            transformer.start(item, target.getPath());
            // Polls progress every 500 ms and reschedules itself until the export ends or close
            // removes it.
            main.post(new Runnable() {
                @Override public void run() {
                    if (closed || transformer == null) return;
                    ProgressHolder holder = new ProgressHolder();
                    int state = transformer.getProgress(holder);
                    callback.status(state == Transformer.PROGRESS_STATE_AVAILABLE ?
                            "동영상 압축 중… " + holder.progress + "%" : "동영상 압축 중…");
                    main.postDelayed(this, 500);
                }
            });
        } catch (Exception e) {
            if (output != null) output.delete(); if (source != null) source.delete(); transformer = null;
            if (!closed) callback.failed("동영상 압축을 시작하지 못했습니다. 다시 선택해주세요.");
        }
    }

    /**
     * Must run on the main thread, where the Transformer lives; it sets the flag first so
     * in-flight posts and listeners drop their work.
     */
    void close() {
        closed = true;
        if (transformer != null) { transformer.cancel(); transformer = null; }
        // Drops pending posts, including an undelivered image result and the progress poller.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (source != null) source.delete();
        // An output handed to the callback belongs to the receiver and is no longer held here, so
        // only an unfinished or undelivered file is removed.
        if (output != null) output.delete();
    }
}
