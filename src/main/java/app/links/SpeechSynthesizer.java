/*
 * Turns short English or Arabic text into a 44.1 kHz audio file with a bundled offline TTS engine.
 * On first use synthesizeToFile copies the model files from the app assets into no-backup storage,
 * verifying each against an asset manifest, then builds and sanity-checks the engine, which is
 * reused afterwards. Each request carries a token that must still equal generation. close advances
 * generation and sets cancelled, and checks before setup, after setup, during generation and after
 * saving abort any request whose token is stale.
 */
package app.links;

import android.content.Context;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;
import com.calrinor.englishmaster.AudioService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechSynthesizer implements AutoCloseable {
    /**
     * The three voice tables are parallel by index: display name, language code passed to the
     * engine, and engine speaker id. Speaker ids go up to 7, which is why the engine must report
     * at least eight speakers.
     */
    public static final String[] VOICE_NAMES = new String[] {
            "MrTech English A (F1)", "MrTech English B (M1)", "MrTech English C (F2)",
            "MrTech English D (M2)", "MrTech Arabic (F1)", "MrTech Arabic (M1)",
            "MrTech Arabic (F2)", "MrTech Arabic (M2)", "MrTech English E (F3)",
            "MrTech English F (M3)", "MrTech English G (F4)", "MrTech Arabic (F3)",
            "MrTech Arabic (M3)", "MrTech Arabic (F4)"
    };
    public static final String[] VOICE_LANGUAGES = new String[] {
            "en", "en", "en", "en", "ar", "ar", "ar", "ar", "en", "en", "en", "ar", "ar", "ar"
    };
    public static final int[] VOICE_SIDS = new int[] { 0, 5, 1, 6, 0, 5, 1, 6, 2, 7, 3, 2, 7, 3 };

    public final AtomicLong generation = new AtomicLong();
    public final Context context;
    public OfflineTts engine;
    /**
     * Set by close and never reset, so after close every call fails whatever its token.
     */
    public volatile boolean cancelled;

    public SpeechSynthesizer(AudioService service) {
        context = service.getApplicationContext();
    }

    /**
     * The language must be en or ar, in any case, optionally with a 2–8 letter subtag such as
     * ar-EG. An empty selection picks index 4 for Arabic or 0 otherwise, and a named voice must
     * also match the language, so "MrTech Arabic (M1)" with "en-US" throws.
     */
    public static int findVoiceIndex(String selected, String language) {
        boolean arabic = language != null && language.toLowerCase(Locale.ROOT).startsWith("ar");
        if (language == null || !language.matches("(?i)(en|ar)(-[a-z]{2,8})?")) {
            throw new IllegalArgumentException("invalid_language");
        }
        if (selected == null || selected.isEmpty()) return arabic ? 4 : 0;
        for (int i = 0; i < VOICE_NAMES.length; i++) {
            if (selected.equals(VOICE_NAMES[i]) && arabic == VOICE_LANGUAGES[i].equals("ar")) {
                return i;
            }
        }
        throw new IllegalArgumentException("selected_voice_unavailable");
    }

    public final void checkNotCancelled(long token) {
        if (cancelled || generation.get() != token) {
            throw new IllegalStateException("speech_cancelled");
        }
    }

    public final void synthesizeToFile(String text, String language, String selectedVoice,
            float rate, File output, long token)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Accepts non-blank text of 1 to 350 characters, counted before trimming, and a finite
        // speed from 0.25 to 2.0.
        if (text == null || text.trim().isEmpty() || text.length() > 350) {
            throw new IllegalArgumentException("speech_text_limit");
        }
        if (!Float.isFinite(rate) || rate < 0.25f || rate > 2.0f) {
            throw new IllegalArgumentException("voice_rate_unavailable");
        }
        int voiceIndex = findVoiceIndex(selectedVoice, language);
        // Checked before the slow first-time setup and again after it, so a request cancelled in
        // the meantime does not start generating.
        checkNotCancelled(token);
        if (engine == null) {
            File root = new File(context.getNoBackupFilesDir(), "supertonic3-int8-20260511");
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("bundled_speech_unavailable");
            JSONObject config;
            // The manifest is read fully into memory before it is parsed.
            try (InputStream configInput = context.getAssets().open("speech/manifest.json")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] block = new byte[8192];
                int read;
                while ((read = configInput.read(block)) != -1) buffer.write(block, 0, read);
                config = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
            if (!"supertonic3-int8-20260511".equals(config.getString("id"))) {
                throw new IOException("bundled_speech_unavailable");
            }
            // Copy model files out of the assets, checking size and SHA-256 against the manifest
            JSONArray files = config.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String name = file.getString("name");
                // Names limited to lowercase letters, digits, underscores and dots cannot contain
                // a path separator, so every file stays inside root.
                if (!name.matches("[a-z0-9_.]+")) throw new IOException("bundled_speech_unavailable");
                File destination = new File(root, name);
                // An existing file is kept when its size matches the manifest; only freshly copied
                // files have their hash checked.
                if (destination.isFile() && destination.length() == file.getLong("bytes")) continue;
                // Copying to a .partial file and renaming only on success keeps a truncated or
                // mismatched copy from ever sitting under the final name.
                File partial = new File(root, name + ".partial");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0L;
                try (InputStream input = context.getAssets().open("speech/" + name);
                     OutputStream partialOutput = new FileOutputStream(partial)) {
                    byte[] block = new byte[65536];
                    int read;
                    while ((read = input.read(block)) != -1) {
                        partialOutput.write(block, 0, read);
                        digest.update(block, 0, read);
                        copied += read;
                    }
                }
                if (copied != file.getLong("bytes")) {
                    partial.delete();
                    throw new IOException("bundled_speech_unavailable");
                }
                StringBuilder hex = new StringBuilder();
                // Each byte masked to 0–255 becomes two lowercase hex digits, giving 64 characters
                // to compare with the manifest's sha256 value.
                for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                if (!hex.toString().equals(file.getString("sha256"))) {
                    partial.delete();
                    throw new IOException("bundled_speech_unavailable");
                }
                // The old destination is deleted first so the rename can replace it.
                if ((destination.exists() && !destination.delete()) || !partial.renameTo(destination)) {
                    throw new IOException("bundled_speech_unavailable");
                }
            }
            String base = root.getAbsolutePath() + File.separator;
            OfflineTtsSupertonicModelConfig supertonic = OfflineTtsSupertonicModelConfig.builder()
                    .setDurationPredictor(base + "duration_predictor.int8.onnx")
                    .setTextEncoder(base + "text_encoder.int8.onnx")
                    .setVectorEstimator(base + "vector_estimator.int8.onnx")
                    .setVocoder(base + "vocoder.int8.onnx").setTtsJson(base + "tts.json")
                    .setUnicodeIndexer(base + "unicode_indexer.bin").setVoiceStyle(base + "voice.bin")
                    .build();
            OfflineTtsConfig ttsConfig = OfflineTtsConfig.builder()
                    .setModel(OfflineTtsModelConfig.builder().setSupertonic(supertonic)
                            .setNumThreads(2).setDebug(false).build())
                    .build();
            engine = new OfflineTts(ttsConfig);
            // The engine must produce 44.1 kHz audio and expose speakers 0–7; otherwise it is
            // released and nulled, so the next call retries the setup.
            if (engine.getSampleRate() != 44100 || engine.getNumSpeakers() < 8) {
                engine.release();
                engine = null;
                throw new IOException("bundled_speech_unavailable");
            }
        }
        checkNotCancelled(token);
        GenerationConfig settings = new GenerationConfig();
        settings.setSid(VOICE_SIDS[voiceIndex]);
        settings.setSpeed(rate);
        settings.setNumSteps(8);
        Map<String, String> extra = new HashMap<>();
        extra.put("lang", VOICE_LANGUAGES[voiceIndex]);
        settings.setExtra(extra);
        // The callback lets close stop generation part-way; the text is trimmed before synthesis.
        GeneratedAudio audio = engine.generateWithConfigAndCallback(text.trim(), settings,
                new SpeechCancelCallback(this, token));
        checkNotCancelled(token);
        // Sample-count bounds at 44100 Hz: 2205 samples is 0.05 s and 5292000 is 120 s.
        if (audio == null || audio.getSampleRate() != 44100
                || audio.getSamples().length < 2205 || audio.getSamples().length > 5292000) {
            throw new IOException("speech_synthesis_failed");
        }
        if (!audio.save(output.getAbsolutePath())) {
            throw new IOException("audio_cache_unavailable");
        }
        // A cancel that arrives during saving deletes the fresh file, so no output remains for a
        // stale token.
        try {
            checkNotCancelled(token);
        } catch (RuntimeException error) {
            output.delete();
            throw error;
        }
    }

    @Override
    public final void close() {
        // Advancing generation invalidates every outstanding token, so running callbacks return 0
        // and later checks throw. Callers run this on AudioService.ioExecutor, the single thread that
        // also runs synthesizeToFile, so the engine is never released during setup or generation.
        generation.incrementAndGet();
        cancelled = true;
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

}
