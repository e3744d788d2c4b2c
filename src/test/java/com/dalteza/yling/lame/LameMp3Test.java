/*
 * Writes one second of raw 16-bit audio, converts it with LameMp3, and checks that the output
 * starts like an MP3, with either a frame sync or an ID3 tag. Converting from an empty input path
 * must leave no output file.
 */
package com.dalteza.yling.lame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LameMp3Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsARecordingToMp3() throws Exception {
        // a second of a 440 Hz tone as the recognizer records: 16-bit little-endian mono at 16000 Hz
        File pcm = folder.newFile("voice.pcm");
        byte[] samples = new byte[2 * 16000];
        for (int i = 0; i < 16000; i++) {
            // Amplitude 8000 keeps each sample well inside the short range; each sample is stored
            // low byte first.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            samples[2 * i] = (byte) s;
            samples[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(samples);
        }
        File mp3 = new File(folder.getRoot(), "voice.mp3");
        LameMp3 lame = new LameMp3();
        assertFalse(lame.getLameVersion().isEmpty());

        lame.convert(pcm.getPath(), mp3.getPath());
        byte[] head = Files.readAllBytes(mp3.toPath());
        // A frame sync is eleven set bits: all of the first byte and the top three bits of the
        // second.
        boolean frame = head.length > 1 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
        boolean id3 = head.length > 2 && head[0] == 'I' && head[1] == 'D' && head[2] == '3';
        assertTrue(frame || id3);

        File none = new File(folder.getRoot(), "none.mp3");
        lame.convert("", none.getPath());
        assertFalse(none.exists());
    }
}
