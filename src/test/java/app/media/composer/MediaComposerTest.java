/*
 * Runs MediaComposer's audio and video clip builders against Robolectric's media shadows and
 * checks the output file's bytes and the callback's reports. Source audio is registered with
 * ShadowMediaExtractor under a path that does not exist on disk. The callback records each report
 * as a string, in call order, and the tests compare that list and the file contents. One test
 * swaps in a counting codec shadow to check that each codec made is released. Another registers a
 * software AVC encoder that copies its input, so the video frames land in the file unchanged.
 */
package app.media.composer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.ImageList;
import model.MediaRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

// Robolectric's codecs pass the bytes through and its muxer writes the samples as they come,
// so a clip's file holds what went through the encoder
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaComposerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<String> reports = new ArrayList<>();

    /**
     * Each report is prefixed with its kind, so one list shows the kinds, their order and their
     * messages.
     */
    private final ClipCallback callback = new ClipCallback() {
        public void onSuccess(String message) {
            reports.add("success " + message);
        }

        public void onFailure(String message) {
            reports.add("failure " + message);
        }

        public void onProgress(String message, int seconds) {
            reports.add("progress " + message + " " + seconds);
        }
    };

    // A source file with one audio track of the given bytes, lasting one second
    private static String source(byte[] audio) {
        String path = "/sdcard/Music/source.ogg";
        // Opus at 48 kHz in two channels; the duration is in microseconds, so 1_000_000 is one
        // second.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, audio);
        return path;
    }

    /**
     * Byte i is cast from the index and wraps past 127 (index 200 becomes -56), so the pattern
     * repeats every 256 bytes and a shifted or dropped buffer changes the comparison.
     */
    private static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /**
     * Writes a 32x32 bitmap of a single colour as a PNG into the temporary folder and returns its
     * path.
     */
    private String picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void audioClipFromTheStartWritesTheTrackAndReportsProgressAndSuccess() throws Exception {
        byte[] audio = audio(3000); // more than one codec buffer (512 bytes)
        String out = new File(folder.getRoot(), "clip.m4a").getPath();

        MediaComposer.createAudioClip(new MediaRequest(source(audio), out, 0, 5000), callback);

        // A single progress report at 0 seconds comes before the success report.
        assertEquals(List.of("progress Encoding... 0", "success Audio clip created: " + out), reports);
        // Because the codecs pass the bytes through, the clip's file equals the source track byte
        // for byte.
        assertArrayEquals(audio, Files.readAllBytes(new File(out).toPath()));
    }

    // Robolectric's codec, counting the codecs made and not yet released
    @Implements(MediaCodec.class)
    public static class CountingMediaCodec extends ShadowMediaCodec {
        /**
         * Static because Robolectric creates the shadow instances itself; each test that uses it
         * must reset it first.
         */
        static int open;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            // Counted after the shadow's own constructor has run.
            open++;
        }

        @Implementation
        protected void native_release() {
            // Only decrements the count; the inherited release is not called.
            open--;
        }
    }

    @Test
    @Config(shadows = CountingMediaCodec.class)
    public void audioClipReleasesItsDecoderAndEncoder() throws Exception {
        String out = new File(folder.getRoot(), "clip.m4a").getPath();
        // Reset because the static count carries over from earlier tests.
        CountingMediaCodec.open = 0;

        MediaComposer.createAudioClip(new MediaRequest(source(audio(3000)), out, 0, 5000), callback);

        assertEquals("success Audio clip created: " + out, reports.get(reports.size() - 1));
        // Zero means every codec constructed during the clip reached native_release.
        assertEquals(0, CountingMediaCodec.open);
    }

    @Test
    public void videoClipOfTwoPicturesFallsBackToBuffersAndShowsEachForItsTime() throws Exception {
        // the software AVC encoder, with input buffers big enough for a 32x32 frame
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Registers the encoder with 4096-byte buffers, larger than a 1536-byte 32x32 frame; the
        // lambda copies each input buffer to the output unchanged.
        ShadowMediaCodec.addEncoder("c2.android.avc.encoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ImageList images = new ImageList();
        // The two images of 500 each add up to the one-second length of the source audio.
        images.add(new ImageList.Image(picture("red.png", Color.RED), 500));
        images.add(new ImageList.Image(picture("blue.png", Color.BLUE), 500));
        byte[] audio = audio(1000);
        String out = new File(folder.getRoot(), "clip.mp4").getPath();

        MediaComposer.createVideoClip(new MediaRequest(source(audio), out, images), callback);

        assertEquals(List.of("success Video created: " + out), reports);
        // 31 frames of 32x32 YUV 4:2:0 (one second at 30 fps, the last reaching past it), the audio after the first
        int frame = 32 * 32 * 3 / 2;
        byte[] written = Files.readAllBytes(new File(out).toPath());
        // 31 * 1536 + 1000 = 47616 + 1000 = 48616 bytes.
        assertEquals(31 * frame + audio.length, written.length);
        assertEquals(82, written[0]); // red's luma
        // The audio sits between frame 0 and frame 1, so frame n (n of at least 1) starts at
        // audio.length + n * frame; frame 15 starts at 1000 + 15 * 1536 = 24040.
        assertEquals(82, written[audio.length + 15 * frame]); // frame 15, just before 0.5 s
        assertEquals(41, written[audio.length + 16 * frame]); // frame 16, at 0.53 s: blue's luma
        assertEquals(41, written[audio.length + 30 * frame]);
    }

    @Test
    public void aSourceWithNoAudioOrNoPicturesReportsFailure() throws Exception {
        String out = new File(folder.getRoot(), "clip.m4a").getPath();
        ImageList images = new ImageList();
        images.add(new ImageList.Image(picture("red.png", Color.RED), 500));

        // No track was registered for the missing path, so the extractor finds no audio track in
        // it.
        MediaComposer.createAudioClip(new MediaRequest("/sdcard/Music/missing.ogg", out, 0, 5000), callback);
        MediaComposer.createVideoClip(new MediaRequest("/sdcard/Music/missing.ogg", out, images), callback);
        // This source has audio, but the image list is empty.
        MediaComposer.createVideoClip(new MediaRequest(source(audio(10)), out, new ImageList()), callback);

        // Each call ends in exactly one failure report, with no progress report before it. The
        // empty-list failure carries no error prefix or exception text, unlike the two
        // missing-audio failures.
        assertEquals(List.of("failure Audio clip creation error: java.io.IOException: No audio track found in source file",
                "failure Video creation error: java.io.IOException: No audio track found in source file",
                "failure Image list empty"), reports);
    }
}
