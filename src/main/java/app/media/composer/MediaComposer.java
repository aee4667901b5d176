/*
 * Builds MP4 files from a request's source media using Android's MediaExtractor, MediaCodec and
 * MediaMuxer, reporting the outcome through a ClipCallback. createAudioClip seeks to a time range
 * of the source's first audio track, decodes it to PCM and re-encodes that range as AAC-LC into an
 * MP4. createVideoClip turns the request's images into a 30 fps H.264 slideshow as long as the
 * source audio, and copies that audio track into the same file without re-encoding. The video is
 * first encoded through the encoder's input Surface with a FrameRenderer; if that pass fails,
 * encodeVideo retries with raw YUV 4:2:0 buffers. All methods are static and share no mutable
 * state, so each call owns its extractor, codecs and muxer and releases them itself.
 */
package app.media.composer;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import model.ImageList;
import model.MediaRequest;
import util.ViewUtils;

public abstract class MediaComposer {

  private static final String TAG = "AB-MediaComposer";

  /**
   * Probes support by creating a decoder for the format's MIME type and configuring it, then
   * releasing it. Any exception from lookup, creation or configure, including a missing MIME key,
   * yields false.
   */
  public static boolean isDecoderSupported(MediaFormat format) {
    try {
      String mime = format.getString(MediaFormat.KEY_MIME);
      MediaCodec codec = MediaCodec.createDecoderByType(mime);
      try {
        codec.configure(format, null, null, 0);
      } finally {
        codec.release();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Asks about Opus at 48 kHz stereo; a decoder that rejects other rates or channel counts can
   * still report true here.
   */
  public static boolean isOpusSupported() {
    MediaFormat opusFormat =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2);
    return isDecoderSupported(opusFormat);
  }

 // AAC-LC encoder matching the decoded PCM format
  private static MediaCodec createAacEncoder(MediaFormat inputFormat) throws IOException {
    MediaFormat out = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
    out.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    // Output bit rate is fixed at 128 kbit/s whatever the input's sample rate or channel count.
    out.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);

    MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    encoder.configure(out, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    Log.i(TAG, "Audio Encoder: " + encoder.getName() + " (" + MediaFormat.MIMETYPE_AUDIO_AAC + ")");
    return encoder;
  }

/**
 * The caller must start the returned decoder; createAudioClip does so before handing it to
 * transcodeAudioRange.
 */
private static MediaCodec createAudioDecoder(MediaFormat fmt) throws IOException {
  String mime = fmt.getString(MediaFormat.KEY_MIME);
  MediaCodec dec = MediaCodec.createDecoderByType(mime);   // any decoder for this MIME
  dec.configure(fmt, null, null, 0);        // no output surface for audio
  Log.i(TAG,"Audio Decoder: "+dec.getName()+" ("+mime+")");
  return dec;
}

  private static FrameRenderer createInputSurfaceRenderer(int w, int h, MediaCodec enc) {
    // MediaCodec only allows createInputSurface after configure and before start, which is why
    // encodeVideo builds the renderer before calling enc.start().
    Surface inputSurface = enc.createInputSurface();
    return new FrameRenderer(inputSurface, w, h);
  }

  private static MediaCodec createVideoEncoder(int w, int h, int fps, boolean useSurface)
      throws IOException {
    MediaFormat fmt = createAvcFormat(w, h, fps, useSurface);
    // The codec is created by name rather than by type, so the choice in selectVideoEncoder
    // decides which implementation runs, including for the buffer path.
    String encoderName = selectVideoEncoder(useSurface).getName();
    MediaCodec enc = MediaCodec.createByCodecName(encoderName);
    enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    return enc;
  }

  private static MediaFormat createAvcFormat(int w, int h, int fps, boolean surface) {
    MediaFormat fmt =
        MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, ((w + 15) / 16) * 16, ((h + 15) / 16) * 16);
    fmt.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
    fmt.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
    fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
    // The Surface colour format makes the encoder read frames from its input Surface; the flexible
    // YUV 4:2:0 format makes it take the planar bytes written by convertBitmapToYuv420.
    fmt.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        surface
            ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    return fmt;
  }

  private static void encodeVideo(
      MediaRequest req,
      ClipCallback callback,
      int w,
      int h,
      long durUs,
      MediaFormat audioFormat,
      MediaExtractor ex,
      String outPath) throws IOException {
    final int fps = 30;
    // Holds the latest failure so it can be rethrown once both passes have failed.
    IOException last = null;
    boolean useSurface = true; // first try full-surface encoder
    // two passes : 0 = surface, 1 = bytebuffer fallback
    for (int pass = 0; pass < 2; pass++) {
      MediaCodec enc = null;
      FrameRenderer renderer = null;
      try {
        enc = createVideoEncoder(w, h, fps, useSurface);
        if (useSurface) {
          renderer = createInputSurfaceRenderer(w, h, enc);
        }
        enc.start();
        // A new muxer is opened for each pass at the request's output path, so a failed first pass
        // does not leave its partial output behind for the second.
        MediaMuxer mux = new MediaMuxer(req.getOutputPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (useSurface) {
          encodeSlideshowSurface(req, durUs, fps, audioFormat, ex, enc, renderer, mux);
        } else {
          encodeSlideshowBuffers(req, durUs, fps, audioFormat, ex, enc, mux);
        }
        if (callback != null) {
          callback.onSuccess("Video created: " + outPath);
        }
        return; // success → leave method
      } catch (IOException | IllegalStateException e) {
        releaseMuxerAndCodec(null, enc, renderer); // the slideshow may have released them: a second release is harmless
        Log.i(TAG,"Failed to create video with selected encoder.");
        last = (e instanceof IOException) ? (IOException) e : new IOException("Encode failed", e);
        Log.w(TAG, "Encoder failed on pass " + pass + " (useSurface=" + useSurface + ")", e);
        // Fall back to buffer path on the *next* iteration
        useSurface = false;
        // Each slideshow method consumes audio samples from the same extractor, so it is rewound
        // before the retry to copy the audio from its start.
        ex.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC); // its audio again from the start
      }
    }
    throw last;
  }

  /**
   * The AAC encoder is not made here because its sample rate and channel count are only known once
   * the decoder reports its output format; transcodeAudioRange creates and releases it.
   */
  public static void createAudioClip(MediaRequest mediaRequest, ClipCallback callback) {
    File srcFile = new File(mediaRequest.getSourcePath());
    File dstFile = new File(mediaRequest.getOutputPath());

    MediaExtractor ex = null;
    MediaCodec dec = null;
    MediaMuxer mux = null;

    try {
      /* ---------- extractor ---------- */
      ex = new MediaExtractor();
      ex.setDataSource(srcFile.getAbsolutePath());
      // Selecting the track also makes the extractor return only that track's samples to
      // transcodeAudioRange.
      MediaFormat inAudioFmt = selectAudioTrack(ex); // MIME e.g. audio/opus
      /* ---------- decoder ---------- */
      dec = createAudioDecoder(inAudioFmt);
      dec.start();

      /* ---------- muxer ---------- */
      mux = new MediaMuxer(dstFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      transcodeAudioRange(
          ex,
          dec,
          /*enc=*/ null, // encoder is initialised later
          mux,
          /*fromMs=*/ mediaRequest.getStartMs(),
          /*toMs=*/ mediaRequest.getEndMs(),
          callback);

      if (callback != null) callback.onSuccess("Audio clip created: " + dstFile);
    } catch (Exception e) {
      if (callback != null) callback.onFailure("Audio clip creation error: " + e);
    } finally {
      // The encoder is passed as null because transcodeAudioRange releases it itself in its own
      // finally block.
      releaseAll(ex, dec, null, mux);
    }
  }

  /**
   * Matches an exact codec name among encoders only and returns null when none matches.
   */
  private static MediaCodecInfo findEncoderByName(MediaCodecList list, String targetName) {
    for (MediaCodecInfo ci : list.getCodecInfos()) {
      if (ci.isEncoder() && ci.getName().equals(targetName)) {
        return ci;
      }
    }
    return null;
  }

  /**
   * Looks only at the AVC capabilities of the codec and reports whether any listed colour format
   * is the Surface format.
   */
  private static boolean supportsSurfaceColorFormat(MediaCodecInfo ci) {
    MediaCodecInfo.CodecCapabilities cap =
        ci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
    boolean supported = false;
    for (int f : cap.colorFormats) {
      if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
        supported = true;
        break;
      }
    }
    return supported;
  }

  /**
   * Writes one planar YUV 4:2:0 frame: a full Y plane of stride × sliceH bytes, then a U plane and
   * a V plane of (stride/2) × (sliceH/2) bytes each, using absolute puts so the buffer position
   * never moves. With stride 1024 and sliceH 768, U starts at 786432, V at 983040 and the frame
   * ends at 1179648, matching frameSize in encodeSlideshowBuffers. Alpha is ignored.
   */
  private static void convertBitmapToYuv420(Bitmap bmp, ByteBuffer dst, int stride, int sliceH) {
    int w = bmp.getWidth(), h = bmp.getHeight();
    int[] pixels = new int[w * h];
    bmp.getPixels(pixels, 0, w, 0, 0, w, h);

    /* ---------------------------------------------------------------
       PASS 1 – fill the logical Y plane
       --------------------------------------------------------------- */
    int p = 0; // index into pixels[]
    int yRow = 0; // running pointer at row start

    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++, p++) {
        int c = pixels[p];
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;

        // Integer BT.601 limited-range luma: white (255,255,255) gives (56100 + 128) >> 8 = 219,
        // plus 16 = 235, while black gives 16.
        int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        dst.put(yRow + col, (byte) (y & 0xFF));
      }

      // pad the *stride gap* for the widened rows
      for (int col = w; col < stride; col++) dst.put(yRow + col, (byte) 16);
      yRow += stride;
    }

    /* pad the rows that exist only because sliceH > h */
    for (int row = h; row < sliceH; row++) {
      int base = row * stride;
      for (int col = 0; col < stride; col++) dst.put(base + col, (byte) 16);
    }

    /* ---------------------------------------------------------------
       PASS 2 – build U & V planes
       --------------------------------------------------------------- */
    int uOff = stride * sliceH; // start of U plane
    int vOff = uOff + (stride / 2) * (sliceH / 2); // start of V plane
    int chromaStride = stride / 2;
    int chromaRows = sliceH / 2;

    // Chroma is subsampled by taking only the top-left pixel of each 2×2 block rather than
    // averaging; indices past the bitmap are clamped to its last row and column.
    for (int cy = 0; cy < chromaRows; cy++) {
      for (int cx = 0; cx < chromaStride; cx++) {
        /* --- sample the top-left pixel of each 2×2 block,
              clamped to the bitmap edges                    */
        int srcX0 = Math.min(cx * 2, w - 1);

        int pix = pixels[Math.min(cy * 2, h - 1) * w + srcX0]; // TL sample

        int r = (pix >> 16) & 0xFF;
        int g = (pix >> 8) & 0xFF;
        int b = pix & 0xFF;

        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

        dst.put(uOff + cy * chromaStride + cx, (byte) (u & 0xFF));
        dst.put(vOff + cy * chromaStride + cx, (byte) (v & 0xFF));
      }

      // right-edge padding *inside the stride* → neutral grey (128)
      int uBase = uOff + cy * chromaStride;
      int vBase = vOff + cy * chromaStride;
      // Chroma columns from (w + 1) / 2 onward lie outside the image and are overwritten with 128,
      // which means no colour; for w = 1000 that starts at column 500.
      for (int cx = (w + 1) / 2; cx < chromaStride; cx++) {
        dst.put(uBase + cx, (byte) 0x80);
        dst.put(vBase + cx, (byte) 0x80);
      }
    }

    /* bottom padding rows for U / V */
    for (int cy = (h + 1) / 2; cy < chromaRows; cy++) {
      int uBase = uOff + cy * chromaStride;
      int vBase = vOff + cy * chromaStride;
      for (int cx = 0; cx < chromaStride; cx++) {
        dst.put(uBase + cx, (byte) 0x80);
        dst.put(vBase + cx, (byte) 0x80);
      }
    }
  }

  /* ------------------------------------------------------------------ */
  /*  createVideoClip() – SURFACE + BUFFER fallback                      */
  /* ------------------------------------------------------------------ */
  public static void createVideoClip(MediaRequest mediaRequest, ClipCallback callback) {
    // The slideshow needs at least one image, since both encode paths start from the first cached
    // bitmap.
    if (!mediaRequest.hasImages()) {
      if (callback != null) callback.onFailure("Image list empty");
      return;
    }

    final String src = mediaRequest.getSourcePath();
    final String dst = mediaRequest.getOutputPath();

    MediaExtractor extractor = null;

    try {
      /* ---- pull metadata from source file ---- */
      extractor = new MediaExtractor();
      extractor.setDataSource(src);
      MediaFormat audioFmt = selectAudioTrack(extractor);
      // The audio track's duration sets the video's length, so the slideshow runs as long as the
      // source audio.
      long audioDurUs = audioFmt.getLong(MediaFormat.KEY_DURATION);
      int w = 1024, h = 1024;
      final Bitmap decoded =
          ViewUtils.decodeScaledBitmap(mediaRequest.getImages().get(0).getSource(), w, h);
      // The encoder size comes from the decoded first image rather than the 1024 × 1024 bound, so
      // all later images are scaled toward that size.
      w = decoded.getWidth();
      h = decoded.getHeight();
      encodeVideo(mediaRequest, callback, w, h, audioDurUs, audioFmt, extractor, dst);
    } catch (Exception e) {
      if (callback != null) callback.onFailure("Video creation error: " + e);
    } finally {
      if (extractor != null) extractor.release();
    }
  }

  /**
   * Decodes every image up front, in list order, so frame feeding can switch images by index
   * without decoding mid-encode.
   */
  private static Bitmap[] loadScaledBitmaps(ImageList images, int w, int h) {
    Bitmap[] bitmaps = new Bitmap[images.size()];
    for (int i = 0; i < images.size(); i++) {
      bitmaps[i] = ViewUtils.decodeScaledBitmap(images.get(i).getSource(), w, h);
    }
    return bitmaps;
  }

  private static void transcodeAudioRange(
      MediaExtractor ex,
      MediaCodec dec,
      MediaCodec enc,
      MediaMuxer mux,
      long fromMs,
      long toMs,
      ClipCallback callback)
      throws IOException {

    final long fromUs = fromMs * 1_000L;
    final long toUs = toMs * 1_000L;
    // Seeking to a sync sample may land before the start, so the loop below advances until the
    // first sample at or after fromUs.
    ex.seekTo(fromUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    while (ex.getSampleTime() >= 0 && ex.getSampleTime() < fromUs) ex.advance();

    MediaCodec.BufferInfo dbi = new MediaCodec.BufferInfo();
    MediaCodec.BufferInfo ebi = new MediaCodec.BufferInfo();

    boolean decEOS = false, encEOS = false, decInput = false;
    boolean encInputEOS = false;
    // When the encoder cannot accept all of a decoded buffer, that buffer is kept here and dbi
    // keeps its remaining offset and size, so the next iteration resumes it instead of dequeuing
    // new output.
    int pendingIdx = -1; // decoder output the encoder has not taken all of yet
    int aTrack = -1;
    boolean mxStarted = false;
    int written = 0;

    long lastSec = -1;
    // Whole seconds in the range, used to cap progress reports: 1500 to 4500 ms gives 3.
    long totalSec = (toMs - fromMs) / 1000;

    try {
      while (!encEOS || !decEOS) {

        // ---------------- feed decoder ----------------
        if (!decInput) {
          int inIdx = dec.dequeueInputBuffer(10_000);
          if (inIdx >= 0) {
            ByteBuffer in = dec.getInputBuffer(inIdx);
            int n = ex.readSampleData(in, 0);
            long t = ex.getSampleTime();
            // Input ends when the extractor has no more data, reports no sample time, or reaches
            // the end bound; a sample at exactly toUs is excluded.
            if (n <= 0 || t < 0 || t >= toUs) {
              dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              decInput = true;
            } else {
              dec.queueInputBuffer(inIdx, 0, n, t, 0);
              ex.advance();
            }
          }
        }

        // ---------------- drain decoder → encoder ----------------
        if (!decEOS) {
          // While a buffer is pending, dbi is deliberately left untouched because it still
          // describes that buffer's unconsumed bytes.
          int outIdx = pendingIdx >= 0 ? pendingIdx : dec.dequeueOutputBuffer(dbi, 10_000);

          if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The encoder is created from the decoder's first output format, so its sample rate
            // and channel count match the PCM; later format changes do not replace it.
            if (enc == null) {
              enc = createAacEncoder(dec.getOutputFormat());
              enc.start();
            }
            // Skipping the rest of this iteration also skips the encoder drain, which is harmless
            // because the new encoder has no output yet.
            continue;
          } else if (outIdx >= 0) {
            ByteBuffer out = dec.getOutputBuffer(outIdx);
            boolean decEOSFlag = (dbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

            // Before the encoder exists this loop does not run, so the decoded buffer is held as
            // pending rather than lost.
            while (dbi.size > 0 && enc != null) {
              int inIdx = enc.dequeueInputBuffer(10_000);
              if (inIdx < 0) break;

              ByteBuffer in = enc.getInputBuffer(inIdx);
              in.clear();
              // A decoded buffer larger than the encoder's input is split: 8192 bytes into
              // 4096-byte inputs gives two chunks, both stamped with the same time, and only the
              // chunk that empties an end-of-stream buffer carries the flag.
              int chunk = Math.min(dbi.size, in.capacity());
              out.limit(dbi.offset + chunk).position(dbi.offset);
              in.put(out);

              // Times are shifted so the clip starts at zero: with fromMs 1500, a sample at
              // 2,000,000 µs is queued at 500,000 µs.
              long pts = dbi.presentationTimeUs - fromUs;
              enc.queueInputBuffer(
                  inIdx,
                  0,
                  chunk,
                  pts,
                  decEOSFlag && chunk == dbi.size ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
              if (decEOSFlag && chunk == dbi.size) encInputEOS = true;

              if (callback != null) {
                long sec = pts / 1_000_000;
                // Reports each whole second once, and never beyond totalSec, so progress runs from
                // 0 to the range length in seconds.
                if (sec != lastSec && sec <= totalSec) {
                  callback.onProgress("Encoding...", (int) sec);
                  lastSec = sec;
                }
              }

              dbi.offset += chunk;
              dbi.size -= chunk;
            }
            // The decoder buffer is returned only once fully consumed, and decoder end of stream
            // is recorded only then, so no PCM is dropped.
            pendingIdx = dbi.size > 0 ? outIdx : -1;
            if (dbi.size == 0) {
              dec.releaseOutputBuffer(outIdx, false);
              if (decEOSFlag) decEOS = true;
            }
          }
        }

        // ---------------- forward EOS to encoder ----------------
        if (decEOS && !encEOS && !encInputEOS && enc != null) {
          // already EOS flagged via last chunk above, but safeguard
          int inIdx = enc.dequeueInputBuffer(10_000);
          if (inIdx >= 0) {
            enc.queueInputBuffer(
                inIdx, 0, 0, dbi.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            encInputEOS = true;
          }
        }

        // ---------------- drain encoder → muxer ----------------
        if (enc != null) {
          while (true) {
            // Zero timeout drains whatever is ready without blocking the feed steps above.
            int encIdx = enc.dequeueOutputBuffer(ebi, 0);

            if (encIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              if (!mxStarted) {
                // The muxer holds only this one track, so it can start as soon as the encoder's
                // format is known; earlier output is not written.
                aTrack = mux.addTrack(enc.getOutputFormat());
                mux.start();
                mxStarted = true;
              }
            } else if (encIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
              break; // need more decoded data
            } else if (encIdx >= 0) {
              ByteBuffer out = enc.getOutputBuffer(encIdx);
              if (ebi.size > 0 && mxStarted) {
                out.position(ebi.offset).limit(ebi.offset + ebi.size);
                mux.writeSampleData(aTrack, out, ebi);
                written++;
              }
              encEOS |= (ebi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
              enc.releaseOutputBuffer(encIdx, false);
            }
          }
        }
      }
    } finally {
      releaseAll(null, null, enc, null); // the encoder made in the loop
    }

    // Throws before stopping the muxer when no AAC frame was written; the caller's releaseAll
    // still releases it.
    if (written == 0) throw new IOException("No AAC frames reached muxer – aborting.");
    if (mxStarted) mux.stop();
  }

  /* ================================================================== */
  /* BUFFER-COPY slideshow (createVideoClip) fallback                   */
  /* ================================================================== */

  /** Fallback path that feeds the encoder with raw I-420 frames; bitmaps are drawn sequentially. */
  private static void encodeSlideshowBuffers(
      MediaRequest mediaRequest,
      long durUs,
      int fps,
      MediaFormat audioFormat,
      MediaExtractor exAudio,
      MediaCodec enc,
      MediaMuxer mux) throws IOException {

    MediaCodec.BufferInfo vbi = new MediaCodec.BufferInfo();

    /* -------- determine plane layout -------- */
    MediaFormat inFmt = enc.getInputFormat();
    int w = inFmt.getInteger(MediaFormat.KEY_WIDTH);
    int h = inFmt.getInteger(MediaFormat.KEY_HEIGHT);
    // The encoder's input format may give a stride and slice height larger than the frame; when
    // absent the plain width and height are used, so the plane offsets in convertBitmapToYuv420
    // match the encoder's layout.
    int stride = inFmt.containsKey(MediaFormat.KEY_STRIDE) ? inFmt.getInteger(MediaFormat.KEY_STRIDE) : w;
    int sliceH = inFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? inFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : h;

    /* YUV-420 size (Y + U + V) */
    final int frameSize = stride * sliceH * 3 / 2;
    int idx;
    ByteBuffer yuvBuf;

    final ImageList imgs = mediaRequest.getImages();
    Bitmap[] cache = new Bitmap[imgs.size()];
    for (int i = 0; i < cache.length; i++)
      cache[i] = ViewUtils.decodeScaledBitmap(imgs.get(i).getSource(), w, h);

    Bitmap frame = cache[0];
    // endUs is the cumulative end time of the image now shown, in microseconds; it grows by each
    // next image's duration as the cursor moves on.
    long endUs = imgs.get(0).getDurationMs() * 1_000L;
    MediaCodec.BufferInfo aBi = new MediaCodec.BufferInfo();
    ByteBuffer muxBuf = ByteBuffer.allocateDirect(256 * 1024);

    long pts = 0;
    final long frameDur = 1_000_000L / fps;

    boolean encEOS = false, aTrackDone = false, mxStarted = false;
    boolean inputEOS = false; // EOS queued: no more frames
    int vTrack = -1, aTrack = -1;

    int iCache = 0; // frame‑cache cursor

    Log.i(TAG, "Processing slideshow via buffers (I-420)");
    try {
      /* ================= main loop ================= */
      while (!encEOS || !aTrackDone) {

        /* -------- feed video frames -------- */
        if (!inputEOS) {
          idx = enc.dequeueInputBuffer(10_000);
          if (idx >= 0) {
            yuvBuf = enc.getInputBuffer(idx);
            if (yuvBuf.capacity() < frameSize) {
              throw new IOException(
                  "Encoder input buffer too small (" + yuvBuf.capacity() + " < " + frameSize + ")");
            }
            yuvBuf.clear();
            // Every frame is converted afresh even when the image has not changed.
            convertBitmapToYuv420(frame, yuvBuf, stride, sliceH);
            enc.queueInputBuffer(idx, 0, frameSize, pts, 0);
            pts += frameDur;

            // The last image has no successor, so it keeps being shown until the total duration is
            // reached.
            if (pts >= endUs && iCache + 1 < cache.length) {
              frame = cache[++iCache];
              endUs += imgs.get(iCache).getDurationMs() * 1_000L;
            }
            // End of stream needs a second free input buffer; if none is free, the loop feeds
            // another frame on a later iteration and tries again.
            if (pts >= durUs && !encEOS) {
              idx = enc.dequeueInputBuffer(10_000);
              if (idx >= 0) {
                enc.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEOS = true;
              }
            }
          }
        }

        /* -------- drain video encoder -------- */
        while (true) {
          idx = enc.dequeueOutputBuffer(vbi, 10_000);
          if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) break;
          else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // MediaMuxer requires every track before start, so the video and copied audio tracks
            // are added together once the encoder's real output format is known.
            vTrack = mux.addTrack(enc.getOutputFormat());
            aTrack = mux.addTrack(audioFormat);
            mux.start();
            mxStarted = true;
          } else if (idx >= 0) {
            if (vbi.size > 0 && mxStarted) {
              ByteBuffer out = enc.getOutputBuffer(idx);
              mux.writeSampleData(vTrack, out, vbi);
            }
            if ((vbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) encEOS = true;
            enc.releaseOutputBuffer(idx, false);
          }
        }

        /* -------- stream audio -------- */
        if (!aTrackDone && mxStarted) {
          muxBuf.clear();
          int size = exAudio.readSampleData(muxBuf, 0);
          if (size < 0) {
            aTrackDone = true;
          } else {
            // Negative sample times are clamped to zero for the muxer.
            long aPts = Math.max(0L, exAudio.getSampleTime());
            aBi.set(0, size, aPts, exAudio.getSampleFlags());
            muxBuf.limit(size);
            mux.writeSampleData(aTrack, muxBuf, aBi);
            exAudio.advance();
          }
        }
      }
      if (mxStarted) mux.stop();
    } finally {
      // Releases the muxer and encoder even on failure; a second release by encodeVideo's catch
      // block is covered there.
      releaseMuxerAndCodec(mux, enc, null);
    }
  }

  /* ================================================================== */
  /* SURFACE slideshow (image → per‑frame) for createVideoClip          */
  /* ================================================================== */

  /** Encodes the slideshow through the encoder's input Surface and copies the source audio track. */
  private static void encodeSlideshowSurface(
      MediaRequest mediaRequest,
      long durUs,
      int fps,
      MediaFormat audioFormat,
      MediaExtractor exAudio,
      MediaCodec enc,
      FrameRenderer pen,
      MediaMuxer mux) {
    final ImageList imgs = mediaRequest.getImages();
    // Bitmaps are bounded by 1024 × 1024 rather than the encoder's size; drawing them to the
    // Surface is left to FrameRenderer.
    Bitmap[] cache = loadScaledBitmaps(imgs, 1024, 1024);
    Bitmap current = cache[0];
    int cIdx = 0;
    // With a single image the switch time is Long.MAX_VALUE, so that image is drawn for the whole
    // duration.
    long nextChange = imgs.size() > 1 ? imgs.get(0).getDurationMs() * 1_000L : Long.MAX_VALUE;
    // Frame spacing in microseconds: at 30 fps, 1,000,000 / 30 = 33,333.
    final long FPS_INTERVAL = 1_000_000L / fps;

    // State variables
    MediaCodec.BufferInfo vbi = new MediaCodec.BufferInfo();
    MediaCodec.BufferInfo aBi = new MediaCodec.BufferInfo();
    ByteBuffer muxBuf = ByteBuffer.allocateDirect(256 * 1024);
    boolean vEOS = false;
    boolean aEOS = false;
    boolean muxStarted = false;
    long presentationTimeUs = 0;
    int durationAccMs = 0;
    int audioTrack = -1;
    int videoTrack = -1;

    Log.i(TAG, "Processing Slideshow Video using Surface...");

    try {
      while (true) {
        // exit condition – everything drained
        if (vEOS && aEOS) break;

        /* ------------------------------------------------------------------
         * 1.  FEED VIDEO FRAMES
         * ------------------------------------------------------------------ */
        if (!vEOS) {
          if (presentationTimeUs < durUs) {
            /* -- change image when its display window expired -- */
            if (presentationTimeUs >= nextChange) {
              durationAccMs += imgs.get(cIdx).getDurationMs();
              int next = cIdx + 1;
              // bitmap shown from now on
              current = cache[next];
              // the last image stays until the end
              nextChange =
                  (next + 1 < imgs.size())
                      ? (durationAccMs + imgs.get(next).getDurationMs()) * 1_000L
                      : Long.MAX_VALUE;
              cIdx = next;
            }
            pen.drawBitmap(current);
            pen.setPresentationTime(presentationTimeUs * 1_000L); // µs ✶ 1000 → ns
            pen.swapBuffers();
            presentationTimeUs += FPS_INTERVAL;
          } else {
            // End of stream for Surface input is signalled on the codec rather than by queueing an
            // empty buffer; vEOS set here only stops feeding, and the drain below may set it again
            // when the flagged output arrives.
            enc.signalEndOfInputStream();
            vEOS = true;
          }
        }

        /* ------------------------------------------------------------------
         * 2.  DRAIN ENCODER (H.264) → MUXER
         * ------------------------------------------------------------------ */
        int encIdx = enc.dequeueOutputBuffer(vbi, 0);
        if (encIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          videoTrack = mux.addTrack(enc.getOutputFormat());
          audioTrack = mux.addTrack(audioFormat);
          mux.start();
          muxStarted = true;
        } else if (encIdx >= 0) {
          if (vbi.size > 0 && muxStarted) {
            ByteBuffer out = enc.getOutputBuffer(encIdx);
            out.position(vbi.offset);
            out.limit(vbi.offset + vbi.size);
            mux.writeSampleData(videoTrack, out, vbi);
          }
          enc.releaseOutputBuffer(encIdx, false);
          if ((vbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) vEOS = true;
        }

        /* ------------------------------------------------------------------
         * 3.  FEED AUDIO SAMPLES → MUXER
         * ------------------------------------------------------------------ */
        if (!aEOS && muxStarted) {
          muxBuf.clear();
          int size = exAudio.readSampleData(muxBuf, 0);
          if (size < 0) {
            aEOS = true; // end of audio
          } else {
            long aPts = Math.max(0L, exAudio.getSampleTime());
            aBi.set(0, size, aPts, exAudio.getSampleFlags());
            muxBuf.limit(size);
            mux.writeSampleData(audioTrack, muxBuf, aBi);
            exAudio.advance();
          }
        }
      }
      if (muxStarted) mux.stop();
    } finally {
      releaseMuxerAndCodec(mux, enc, pen);
    }
  }

  /**
   * Each argument may be null. stop() is attempted first, and an IllegalStateException, as from a
   * codec that was never started or is already stopped, is swallowed so release() still runs.
   */
  private static void releaseAll(MediaExtractor ex, MediaCodec dec, MediaCodec enc, MediaMuxer mux) {
    if (ex != null) ex.release();
    if (dec != null) {
      try {
        dec.stop();
      } catch (IllegalStateException ignored) {
      }
      dec.release();
    }
    if (enc != null) {
      try {
        enc.stop();
      } catch (IllegalStateException ignored) {
      }
      enc.release();
    }
    if (mux != null) mux.release();
  }

  /**
   * Releases the muxer first, then stops and releases the encoder with the finally ensuring
   * release, and the renderer last; any argument may be null.
   */
  private static void releaseMuxerAndCodec(MediaMuxer mux, MediaCodec enc, FrameRenderer pen) {
    if (mux != null) mux.release();
    if (enc != null)
      try {
        enc.stop();
      } catch (IllegalStateException ignore) {
      } finally {
        enc.release();
      }
    if (pen != null) pen.release();
  }

  /**
   * Picks the first track whose MIME type starts with "audio/", leaving later audio tracks unused.
   */
  private static MediaFormat selectAudioTrack(MediaExtractor ex) throws IOException {
    for (int i = 0; i < ex.getTrackCount(); i++) {
      MediaFormat f = ex.getTrackFormat(i);
      String mimetype = f.getString(MediaFormat.KEY_MIME);
      if (mimetype != null && mimetype.startsWith("audio/")) {
        ex.selectTrack(i);
        return f;
      }
    }
    throw new IOException("No audio track found in source file");
  }

  private static MediaCodecInfo selectVideoEncoder(boolean requireSurface) {
    // Prefer the Codec 2.0 software AVC encoder
    MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    // When this encoder exists it is returned for both the Surface and buffer paths, without
    // checking its colour formats.
    MediaCodecInfo info = findEncoderByName(mcl, "c2.android.avc.encoder");
    if (info != null) {
      Log.i(TAG,"Video Encoder: Use c2.android.avc.encoder (Surface)");
      return info;
    }
    // Fallback: any AVC encoder that can take a Surface (if needed)
    MediaCodecInfo softwareEncoder = null;
    for (MediaCodecInfo ci : mcl.getCodecInfos()) {
      if (!ci.isEncoder()) continue;
      if (!Arrays.asList(ci.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_AVC)) continue;

      // With requireSurface false this branch never matches, so the buffer path returns the named
      // software encoder if listed, and null when neither check applies.
      if (requireSurface && supportsSurfaceColorFormat(ci)) {
        Log.i(TAG,"Video Encoder: Use " + ci.getName() + " (Surface)");
        return ci;
      }
      if ("OMX.google.h264.encoder".equals(ci.getName())) {
        Log.i(TAG,"Video Encoder: Use Google software encoder for YUV path");
        softwareEncoder = ci; // Google software fallback
      }
    }
    return softwareEncoder;
  }
}
