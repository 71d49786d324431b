/*
 * Robolectric tests of the speech-infer message: the page sends base64 PCM16 with its sample rate,
 * and the service answers with the bundled model's logits as base64 little-endian floats plus
 * their shape. A second test checks the refusals for a wrong sample rate, a recording that is too
 * short and a request made while another is still running.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.WebMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {

    /** A second of 16 kHz PCM16 whose every sample differs from its neighbours. */
    static short[] samples() {
        short[] samples = new short[16000];
        // Samples run from -10000 to 9999 in steps of 37 modulo 20000, so neighbours always
        // differ; e.g. i = 1 gives -9963.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) ((i * 37) % 20000 - 10000);
        return samples;
    }

    static JSONObject infer(String id, int sampleRate, short[] samples) throws Exception {
        // Two bytes per sample, little-endian, matching how the logits are decoded below.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) pcm.putShort(sample);
        return new JSONObject().put("id", id).put("type", "speech-infer").put("value", new JSONObject()
                .put("sampleRate", sampleRate).put("pcm16Base64", Base64.encodeToString(pcm.array(), Base64.NO_WRAP)));
    }

    @Test
    public void pcmFromThePageComesBackAsTheModelsLogits() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectAudio();
        short[] samples = samples();
        JSONObject reply = page.ask(port, infer("1", 16000, samples));
        JSONObject value = reply.getJSONObject("value");
        // 1500 frames of 320 samples cover 480 000 samples, 30 s at 16 kHz, so the 16 000-sample
        // recording is padded to that length.
        assertEquals(1500, value.getInt("frames"));
        assertEquals(87, value.getInt("classes"));
        assertEquals("mrtech-phoneme-ctc-v1", value.getString("model"));
        assertEquals(16000, value.getInt("sampleRate"));
        assertEquals(16000, value.getInt("sampleCount"));
        ByteBuffer logits = ByteBuffer.wrap(Base64.decode(value.getString("logitsBase64"), Base64.NO_WRAP))
                .order(ByteOrder.LITTLE_ENDIAN);
        // 1500 × 87 floats of 4 bytes each.
        assertEquals(1500 * 87 * 4, logits.capacity());
        // The bundled model reads frame f, class c from sample 320 f + c; the recording is zero-padded.
        for (int[] at : new int[][] {{0, 0}, {7, 42}, {49, 86}}) {
            // E.g. frame 7, class 42 reads sample 7 × 320 + 42 = 2282, whose value is (2282 × 37)
            // % 20000 − 10000 = −5566, at byte (7 × 87 + 42) × 4 = 2604.
            assertEquals(samples[at[0] * 320 + at[1]] / 32768f, logits.getFloat((at[0] * 87 + at[1]) * 4), 0f);
        }
        // Frame 60 reads sample 19 205, past the 16 000 real samples, so it holds padding and must
        // be 0.
        assertEquals(0f, logits.getFloat((60 * 87 + 5) * 4), 0f);
        // The busy flag is cleared once the answer has been sent.
        assertFalse(page.service.speechBusy);
    }

    @Test
    public void wrongRateShortRecordingAndBusyRequestsAreRefused() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectAudio();
        assertEquals("invalid_sample_rate", page.ask(port, infer("1", 44100, samples())).getString("error"));
        // 799 samples at 16 kHz is just under 50 ms of audio.
        assertEquals("recording_limit", page.ask(port, infer("2", 16000, new short[799])).getString("error"));

        // A second request while the first runs is refused; once the first answers, the next one runs.
        port.postMessage(new WebMessage(infer("3", 16000, samples()).toString()));
        assertEquals("pronunciation_busy", page.ask(port, infer("4", 16000, samples())).getString("error"));
        SuitePage.await(() -> SuitePage.received(port).stream().anyMatch(m -> "3".equals(m.optString("id"))));
        assertTrue(page.ask(port, infer("5", 16000, samples())).has("value"));
    }
}
