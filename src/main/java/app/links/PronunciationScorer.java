/*
 * Turns a base64 16 kHz 16-bit little-endian PCM recording from a JSON request into per-frame CTC
 * logits. The samples are scaled to floats and zero-padded to a fixed 480,000-sample (30 s) input.
 * A model copied from assets into no-backup storage is checked against the byte count and SHA-256
 * of the first "files" entry in a bundled manifest. The model runs through ONNX Runtime on input
 * "pcm", and its 1×1500×87 output comes back as base64 little-endian floats with metadata. Bad
 * input raises IllegalArgumentException with short codes, while model problems raise IOException.
 * Each call re-reads the manifest and builds a fresh session.
 */
package app.links;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PronunciationScorer {
  /**
   * FRAMES and CTC_CLASSES fix the required output shape; MAX_BYTES is 320,000 samples, i.e. 20 s
   * at 16 kHz.
   */
  private static final int CTC_CLASSES = 87, FRAMES = 1500, MAX_BYTES = 640_000;

  public static JSONObject assessPronunciation(Context context, JSONObject request)
      throws OrtException, IOException, NoSuchAlgorithmException, JSONException {
    // optInt yields 0 when the key is absent, so a missing rate is rejected too.
    if (request.optInt("sampleRate") != 16000) throw new IllegalArgumentException("invalid_sample_rate");
    var encoded = request.optString("pcm16Base64");
    // upper bound on the Base64 length of MAX_BYTES of PCM
    if (encoded.isEmpty() || encoded.length() > 853336)
      throw new IllegalArgumentException("recording_limit");
    byte[] bytes;
    try {
      // Base64.decode signals malformed input with IllegalArgumentException, which is remapped to
      // a fixed code.
      bytes = Base64.decode(encoded, Base64.NO_WRAP);
    } catch (IllegalArgumentException failure) {
      throw new IllegalArgumentException("invalid_recording");
    }
    // 1600 bytes is 800 samples (50 ms); odd lengths are rejected because each sample takes two
    // bytes.
    if (bytes.length < 1600 || bytes.length > MAX_BYTES || (bytes.length & 1) != 0)
      throw new IllegalArgumentException("recording_limit");
    var samples = bytes.length / 2;
    // Sized for the model's fixed input; because MAX_BYTES caps samples at 320,000, the fill loop
    // below never overflows it.
    var input =
        ByteBuffer.allocateDirect(480_000 * Float.BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    var source = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // Signed samples are divided by 32768 into [-1, 1), e.g. -32768 → -1.0 and 16384 → 0.5.
    for (int i = 0; i < samples; i++) input.put(source.getShort() / 32768f);
    // zero-pad to the model's fixed input length
    while (input.position() < 480_000) input.put(0);
    // Resets the position to 0 so the tensor is built from the start of the buffer rather than its
    // end.
    input.rewind();
    JSONObject manifest;
    try (var stream = context.getAssets().open("speech/assessment-manifest.json");
        var buffer = new ByteArrayOutputStream()) {
      var data = new byte[8192];
      for (int read; (read = stream.read(data)) != -1; ) buffer.write(data, 0, read);
      manifest = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
    }
    var expected = manifest.getJSONArray("files").getJSONObject(0);
    var directory = new File(context.getNoBackupFilesDir(), "mrtech-phoneme-ctc-v1");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("pronunciation_model_unavailable");
    var model = new File(directory, "pronunciation-v1.onnx");
    // An existing file of the expected length is reused without rehashing; only a missing or
    // wrong-sized file triggers a copy.
    if (!model.isFile() || model.length() != expected.getLong("bytes")) {
      // The copy lands in a partial file first, so a failed copy never sits under the final model
      // name.
      var temporary = new File(directory, "model.partial");
      // Hashing happens in the same pass as writing, so the digest covers exactly the bytes
      // written.
      var digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      try (var modelAsset = context.getAssets().open("speech/pronunciation-v1.onnx");
          var target = new FileOutputStream(temporary)) {
        var data = new byte[65536];
        for (int read; (read = modelAsset.read(data)) != -1; ) {
          target.write(data, 0, read);
          digest.update(data, 0, read);
          total += read;
        }
      }
      var actual = new StringBuilder();
      // Masking with 0xff turns a signed byte such as -1 into "ff" instead of "ffffffff".
      for (var value : digest.digest())
        actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      if (total != expected.getLong("bytes") || !actual.toString().equals(expected.getString("sha256"))) {
        temporary.delete();
        throw new IOException("pronunciation_model_unavailable");
      }
      // The old wrong-sized model is removed so the verified copy can take its name.
      if (model.exists() && !model.delete()) throw new IOException("pronunciation_model_unavailable");
      if (!temporary.renameTo(model)) throw new IOException("pronunciation_model_unavailable");
    }
    var environment = OrtEnvironment.getEnvironment();
    try (var options = new OrtSession.SessionOptions()) {
      options.setIntraOpNumThreads(2);
      options.setInterOpNumThreads(1);
      // Session, tensor and result are all closed on exit, so the output must be copied out before
      // the JSON is returned.
      try (var session = environment.createSession(model.getAbsolutePath(), options);
          var tensor = OnnxTensor.createTensor(environment, input, new long[] {1, 480_000});
          var result = session.run(Collections.singletonMap("pcm", tensor))) {
        var output = (OnnxTensor) result.get(0);
        if (!Arrays.equals(output.getInfo().getShape(), new long[] {1, FRAMES, CTC_CLASSES}))
          throw new IOException("pronunciation_model_invalid");
        var values = output.getFloatBuffer();
        // The heap buffer holds 1500 × 87 × 4 = 522,000 bytes, written little-endian whatever the
        // native order; a matching shape fills it exactly.
        var logits =
            ByteBuffer.allocate(FRAMES * CTC_CLASSES * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        while (values.hasRemaining()) {
          var value = values.get();
          // Any NaN or infinity makes the whole result unusable rather than being passed on.
          if (!Float.isFinite(value)) throw new IOException("pronunciation_model_invalid");
          logits.putFloat(value);
        }
        // sampleCount is the count before padding, letting the caller tell real audio from zero
        // fill.
        return new JSONObject()
            .put("logitsBase64", Base64.encodeToString(logits.array(), Base64.NO_WRAP))
            .put("frames", FRAMES)
            .put("classes", CTC_CLASSES)
            .put("model", "mrtech-phoneme-ctc-v1")
            .put("sampleRate", 16000)
            .put("sampleCount", samples);
      }
    }
  }
}
