/*
 * Verifies and caches pre-recorded speech clips. findCached checks that an item's recording really
 * belongs to its normalized text and voice, and reuses an entry only if it was built from the
 * current library instance. loadRecording looks the clip up in the RecordingLibrary when its
 * manifest loads, or otherwise in the bundled asset manifest. It then hashes the whole file with
 * SHA-256 against the declared size and hash, and checks the descriptor length. Clips that pass
 * are cached by path. openLibrary creates the library lazily and resets both caches when it does.
 */
package app.audio;

import android.content.res.AssetFileDescriptor;

import com.calrinor.englishmaster.AudioService;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.links.RecordingLibrary;
import app.links.SpeechSynthesizer;

public final class RecordingCache {
    public final AudioService service;
    /**
     * Maps recording path to a verified RecordingEntry. An entry is reused only while its library
     * is still the current one.
     */
    public final ConcurrentHashMap prepared = new ConcurrentHashMap();
    public RecordingLibrary library;
    /**
     * The asset manifest, parsed once into an unmodifiable map from path to SpeechRecording. It
     * stays null until the first asset lookup and is reset whenever a new library is created.
     */
    public Map manifest;

    public RecordingCache(AudioService service) {
        this.service = service;
    }

    /**
     * Produces lowercase hex with two digits per byte. The & 255 turns signed bytes into 0..255,
     * so byte -1 becomes "ff".
     */
    public static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte value : digest) {
            sb.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return sb.toString();
    }

    /**
     * Opens from the library when its manifest loads, otherwise from assets by path. IOExceptions
     * pass through unchanged, and any other failure becomes recording_pack_invalid.
     */
    public final AssetFileDescriptor openDescriptor(SpeechRecording recording, RecordingLibrary library) throws IOException {
        try {
            if (library.loadManifest()) {
                return library.openRecording(library.getValidEntry(recording.id, recording.voice));
            }
            return this.service.getAssets().openFd(recording.path);
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            throw new IOException("recording_pack_invalid", e2);
        }
    }

    /**
     * A null object yields null, and any missing key throws JSONException.
     */
    public static SpeechRecording parseEntry(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        return new SpeechRecording(object.getString("path"), object.getString("sha256"), object.getLong("bytes"), object.getLong("durationMs"), object.getString("voice"), object.getString("contentSha256"));
    }

    /**
     * Synchronized on the cache. Creating a library clears prepared and manifest, so nothing
     * verified against an earlier source is reused.
     */
    public final synchronized RecordingLibrary openLibrary() {
        LibraryPathValidator validator = new LibraryPathValidator();
        if (this.library == null) {
            this.library = new RecordingLibrary(this.service, validator);
            this.prepared.clear();
            this.manifest = null;
        } else {
            // Waits until no other thread holds the library's lock.
            synchronized (this.library) {
            }
        }
        return this.library;
    }

    public final RecordingEntry findCached(SpeechItem speechItem) throws IOException, NoSuchAlgorithmException {
        RecordingLibrary currentLibrary = openLibrary();
        SpeechRecording speechRecording = speechItem.recording;
        String voice = speechItem.voice;
        // A missing recording, a voice differing from the item's, or a text hash unequal to the
        // recording id all fall through to recording_content_mismatch. A null return means the
        // recording is valid but not cached yet.
        if (speechRecording != null && speechRecording.voice.equals(voice)) {
            String normalizedText = Normalizer.normalize(speechItem.text, Normalizer.Form.NFKC).replaceAll("[\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]+", " ").trim();
            if (speechRecording.id.equals(toHex(MessageDigest.getInstance("SHA-256").digest(normalizedText.getBytes(StandardCharsets.UTF_8))))) {
                // The voice name resolved from the item's voice and language must equal the
                // recording's own voice.
                if (!SpeechSynthesizer.VOICE_NAMES[SpeechSynthesizer.findVoiceIndex(voice, speechItem.language)].equals(speechRecording.voice)) {
                    throw new IOException("recording_voice_mismatch");
                }
                RecordingEntry recordingEntry = (RecordingEntry) this.prepared.get(speechRecording.path);
                // Library identity is compared with ==, so entries built from another library
                // instance are treated as absent.
                if (recordingEntry != null && recordingEntry.library == currentLibrary && recordingEntry.recording.isSameAs(speechRecording)) {
                    return recordingEntry;
                }
                return null;
            }
        }
        throw new IOException("recording_content_mismatch");
    }

    public final RecordingEntry loadRecording(SpeechItem speechItem) throws IOException, NoSuchAlgorithmException, JSONException {
        SpeechRecording speechRecording;
        RecordingEntry cachedEntry = findCached(speechItem);
        SpeechRecording requested = speechItem.recording;
        if (cachedEntry != null) {
            return cachedEntry;
        }
        RecordingLibrary currentLibrary = openLibrary();
        boolean fromLibrary;
        try {
            fromLibrary = currentLibrary.loadManifest();
        } catch (FileNotFoundException notFound) {
            throw new IOException("recording_not_in_library", notFound);
        }
        if (fromLibrary) {
            speechRecording = parseEntry(currentLibrary.getValidEntry(requested.id, requested.voice));
        } else {
            if (this.manifest == null) {
                ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
                // The asset manifest is read in 16 KB pieces and capped at 4194304 bytes (4 MiB).
                // The interrupt flag is checked after each read.
                InputStream manifestStream = this.service.getAssets().open("speech-recorded/manifest.json");
                try {
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int read = manifestStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException();
                        }
                        if (manifestBytes.size() + read > 4194304) {
                            throw new IOException("recording_manifest_limit");
                        }
                        manifestBytes.write(buffer, 0, read);
                    }
                } catch (Throwable e) {
                    try {
                        manifestStream.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
                manifestStream.close();
                JSONObject root = new JSONObject(new String(manifestBytes.toByteArray(), StandardCharsets.UTF_8));
                // Only manifest version 1 with baseRate exactly 1.0 is accepted.
                if (root.getInt("version") != 1 || root.getDouble("baseRate") != 1.0) {
                    throw new IOException("recording_manifest_version");
                }
                JSONObject entries = root.getJSONObject("entries");
                // The manifest must list between 1 and 2000 content ids.
                if (entries.length() < 1 || entries.length() > 2000) {
                    throw new IOException("recording_manifest_limit");
                }
                HashMap map = new HashMap();
                Iterator<String> contentKeys = entries.keys();
                while (contentKeys.hasNext()) {
                    String contentId = contentKeys.next();
                    JSONObject voiceGroup = entries.getJSONObject(contentId);
                    RecordingLibrary.checkVoiceGroups(voiceGroup);
                    Iterator<String> voiceKeys = voiceGroup.keys();
                    while (voiceKeys.hasNext()) {
                        String voiceName = voiceKeys.next();
                        SpeechRecording parsedEntry = parseEntry(voiceGroup.getJSONObject(voiceName));
                        String entryId = parsedEntry.id;
                        String entryPath = parsedEntry.path;
                        // Each entry's id must equal its content key and its voice must equal its
                        // voice key. Its path must equal recordingPath(contentId, voiceName) and
                        // be unique across the manifest, because put returning a previous value
                        // means a duplicate.
                        if (!contentId.equals(entryId) || !voiceName.equals(parsedEntry.voice) || !RecordingLibrary.recordingPath(contentId, voiceName).equals(entryPath) || map.put(entryPath, parsedEntry) != null) {
                            throw new IOException("recording_manifest_invalid");
                        }
                    }
                }
                this.manifest = Collections.unmodifiableMap(map);
            }
            // The asset manifest is looked up by path, whereas the library is looked up by id and
            // voice.
            speechRecording = (SpeechRecording) this.manifest.get(requested.path);
        }
        // The manifest entry must be isSameAs the requested recording, so a request cannot point
        // at a different clip than the manifest declares.
        if (speechRecording == null || !speechRecording.isSameAs(requested)) {
            throw new IOException("recording_not_in_library");
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // The file is hashed in 64 KB reads, and the running total is checked on every read. With
        // sizeBytes 100000, two full reads reach 131072, which fails before the rest is read.
        InputStream recording = fromLibrary ? currentLibrary.openRecording(currentLibrary.getValidEntry(speechRecording.id, speechRecording.voice)).createInputStream() : this.service.getAssets().open(speechRecording.path);
        long totalRead = 0L;
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = recording.read(buffer);
                if (read == -1) {
                    break;
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                long newTotal = read + totalRead;
                if (newTotal > speechRecording.sizeBytes) {
                    throw new IOException("recording_integrity_failed");
                }
                messageDigest.update(buffer, 0, read);
                totalRead = newTotal;
            }
        } catch (Throwable e) {
            try {
                recording.close();
            } catch (Throwable closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        recording.close();
        // Both the exact byte count and the hex digest must equal the manifest values.
        if (totalRead != speechRecording.sizeBytes || !toHex(messageDigest.digest()).equals(speechRecording.hash)) {
            throw new IOException("recording_integrity_failed");
        }
        AssetFileDescriptor descriptor = openDescriptor(speechRecording, currentLibrary);
        try {
            // The descriptor used for playback is checked as well: its length must equal the
            // declared size.
            if (descriptor.getLength() != speechRecording.sizeBytes) {
                throw new IOException("recording_integrity_failed");
            }
        } catch (Throwable e) {
            try {
                descriptor.close();
            } catch (Throwable closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        descriptor.close();
        RecordingEntry recordingEntry = new RecordingEntry(speechRecording, currentLibrary);
        // The entry is cached only if openLibrary still returns the library it was verified
        // against. Otherwise it is returned without being stored.
        if (currentLibrary == openLibrary()) {
            this.prepared.put(speechRecording.path, recordingEntry);
        }
        return recordingEntry;
    }
}
