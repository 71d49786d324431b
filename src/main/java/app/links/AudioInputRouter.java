/*
 * Routes an AudioRecord to a chosen input and, while in use, puts the AudioManager into
 * communication mode on a matching device. enableCommunication saves the prior mode and
 * communication device, registers the hot-plug callback and picks a route. attachRecord sets the
 * record's preferred input and posts the resolved device name to the session's recorder. Device
 * changes schedule the debounced refreshTask on the main looper. close undoes what was set and
 * restores the saved state, and the closed flag, checked under the object lock, turns later attach
 * or enable calls into no-ops.
 */
package app.links;

import app.audio.RecordingTask;
import app.audio.Session;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.update.DialogRunnable;

import com.calrinor.suite.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AudioInputRouter implements AutoCloseable {
    public final AudioManager audioManager;
    public final AudioDeviceChangeCallback deviceCallback = new AudioDeviceChangeCallback(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Session session;
    public final DialogRunnable refreshTask = new DialogRunnable(this, 1);
    /**
     * Mode captured by enableCommunication and put back by close.
     */
    public int savedMode;
    /**
     * Communication device active before enableCommunication, captured on API 31+ only; close
     * reinstates it only when the saved mode was already in-communication.
     */
    public AudioDeviceInfo savedCommDevice;
    /**
     * Either empty, meaning no preference, or "native:" followed by an input device id;
     * findPreferredDevice blanks it once that device is gone.
     */
    public String preferredAddress;
    /**
     * Set by enableCommunication; close undoes audio state only when it is true.
     */
    public boolean callbackRegistered;
    /**
     * Tracks whether this router started Bluetooth SCO before API 31, so start and stop are each
     * issued once per state change.
     */
    public boolean bluetoothScoOn;
    public boolean closed;
    public AudioRecord record;
    /**
     * Id of the communication device this router set, or -1 for none; the change listener waits
     * for this id, and close clears the device only when it is non-negative.
     */
    public int commDeviceId = -1;

    public AudioInputRouter(MainActivity activity, String preferredAddress, Session session) {
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.preferredAddress = preferredAddress != null ? preferredAddress : "";
        this.session = session;
    }

    /**
     * Headset-style types eligible as communication routes; BLE headsets count only on API 31+,
     * where that type constant exists.
     */
    public static boolean isCommunicationDeviceType(int type) {
         return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                 || type == AudioDeviceInfo.TYPE_USB_HEADSET
                 || type == AudioDeviceInfo.TYPE_USB_DEVICE
                 || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                 && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /**
     * Ranks types for automatic selection: wired or USB 3, BLE headset 2, SCO 1, anything else 0.
     * Callers replace their pick only on a strictly higher rank, so among equal ranks the first
     * listed device wins; for example [SCO, USB headset] yields the USB headset because 3 > 1.
     */
    public static int devicePriority(int type) {
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE) return 3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 2;
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? 1 : 0;
    }

    /**
     * Devices match on type alone before API 28 or when either address is empty; otherwise the
     * addresses must also be equal, so two SCO headsets with different addresses do not match.
     */
    public static boolean isSameDevice(AudioDeviceInfo left, AudioDeviceInfo right) {
        return left.getType() == right.getType()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || left.getAddress().isEmpty() || right.getAddress().isEmpty()
                || left.getAddress().equals(right.getAddress()));
    }

    /**
     * Locking makes setting and routing the record atomic with close; after close the candidate is
     * ignored.
     */
    public void attachRecord(AudioRecord candidate) {
        synchronized (this) {
            if (closed) return;
            record = candidate;
            applyPreferredDevice();
        }
    }

    /**
     * Picks the input: the explicit preference if present, otherwise the input matching the active
     * communication device (API 31+), otherwise the highest-ranked headset-type input. A null
     * target passed to setPreferredDevice drops any earlier preference and leaves routing to the
     * system.
     */
    public final void applyPreferredDevice() {
         if (record == null) return;
         // Runtime failures from the audio APIs are swallowed, so a routing problem leaves the
         // record on its current input and skips the name report.
         try {
             AudioDeviceInfo target = findPreferredDevice();
             if (target == null) {
                 AudioDeviceInfo active = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                         ? audioManager.getCommunicationDevice() : null;
                 for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                    if (device.isSource() && (active != null
                            ? isSameDevice(device, active) : isCommunicationDeviceType(device.getType()))
                            && (target == null || devicePriority(device.getType())
                            > devicePriority(target.getType()))) {
                        target = device;
                    }
                }
            }
            record.setPreferredDevice(target);
            AudioDeviceInfo routed = record.getRoutedDevice();
            if (session != null) {
                // The actually routed device is reported when known, otherwise the requested one,
                // and an empty name when there is neither.
                AudioDeviceInfo shown = routed != null ? routed : target;
                String name = shown == null ? "" : shown.getProductName().toString();
                session.recorder.mainHandler.post(new RecordingTask(session.recorder,
                        session.generation, session.token, name, 3));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Saves the current mode and communication device before changing them so close can restore
     * both, then blocks the caller until the new route is live or a time bound passes.
     */
    public void enableCommunication() throws InterruptedException {
        synchronized (this) {
            if (closed) return;
            savedMode = audioManager.getMode();
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                savedCommDevice = audioManager.getCommunicationDevice();
            }
            // Set before registering so close knows to undo the registration and the mode change.
            callbackRegistered = true;
            audioManager.registerAudioDeviceCallback(deviceCallback, handler);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            applyCommunicationDevice();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Wait up to three seconds for the chosen communication device to become active
            CountDownLatch changed = new CountDownLatch(1);
            // The listener is registered before the current device is read, so a change landing
            // between the read and the registration still counts the latch down.
            CommunicationDeviceListener listener = new CommunicationDeviceListener(this, changed);
            // Callbacks run on the main looper through MainThreadExecutor; calling this method on
            // the main thread would block that looper, leaving only the pre-check able to release
            // the wait.
            audioManager.addOnCommunicationDeviceChangedListener(
                    new MainThreadExecutor(this), listener);
            try {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                // No device was set, or it is already active, so the wait ends at once.
                if (commDeviceId < 0 || (current != null && current.getId() == commDeviceId)) {
                     changed.countDown();
                }
                // A timeout is not an error; the method simply returns after three seconds.
                changed.await(3, TimeUnit.SECONDS);
            } finally {
                // Removed in finally so an interrupted wait does not leave the listener
                // registered.
                audioManager.removeOnCommunicationDeviceChangedListener(listener);
            }
        } else if (bluetoothScoOn) {
            // Give the Bluetooth SCO link time to connect
            Thread.sleep(650L);
        }
    }

    /**
     * Chooses the output side of the route. The preferred input is matched by type and address
     * against the available communication devices (API 31+) or the outputs; with no preference the
     * highest-ranked headset-type candidate wins.
     */
    public final void applyCommunicationDevice() {
         AudioDeviceInfo preferred = findPreferredDevice();
         List<AudioDeviceInfo> candidates = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? audioManager.getAvailableCommunicationDevices()
                : Arrays.asList(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
         AudioDeviceInfo chosen = null;
          if (preferred != null) {
              for (AudioDeviceInfo candidate : candidates) {
                  if (isSameDevice(preferred, candidate)) {
                     chosen = candidate;
                     break;
                 }
             }
             // A built-in mic preference with no matching candidate falls back to the built-in
             // speaker.
             if (chosen == null && preferred.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                 for (AudioDeviceInfo candidate : candidates) {
                     if (candidate.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                         chosen = candidate;
                         break;
                     }
                 }
             }
         } else {
               for (AudioDeviceInfo candidate : candidates) {
                    if (isCommunicationDeviceType(candidate.getType())
                            && (chosen == null || devicePriority(candidate.getType())
                            > devicePriority(chosen.getType()))) {
                        chosen = candidate;
                     }
                 }
          }
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (chosen != null) {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                // When the device is already current only its id is recorded, and no set call is
                // made.
                if (current != null && current.getId() == chosen.getId()) {
                    commDeviceId = chosen.getId();
                } else if (audioManager.setCommunicationDevice(chosen)) {
                    commDeviceId = chosen.getId();
                }
            } else if (commDeviceId >= 0) {
                audioManager.clearCommunicationDevice();
                commDeviceId = -1;
            }
        } else {
            // Before API 31 routing is done by switching Bluetooth SCO on or off, and
            // bluetoothScoOn makes repeat calls no-ops when the wanted state is already in place.
            boolean wantSco = chosen != null && chosen.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            if (wantSco && !bluetoothScoOn) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                bluetoothScoOn = true;
            } else if (!wantSco && bluetoothScoOn) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                bluetoothScoOn = false;
            }
        }
    }

    /**
     * Returns the input whose id matches the "native:<id>" preference. When none matches, the
     * preference is erased for good, so later selections fall back to automatic choice.
     */
    public final AudioDeviceInfo findPreferredDevice() {
        if (preferredAddress.isEmpty()) return null;
           for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
              if (preferredAddress.equals("native:" + device.getId())) return device;
          }
          preferredAddress = "";
          return null;
    }

    /**
     * Idempotent and synchronized with attachRecord and enableCommunication. The record is dropped
     * and pending refreshes are cancelled in every case, while audio state is undone only if
     * enableCommunication got as far as registering.
     */
    @Override
    public final synchronized void close() {
        if (closed) return;
        closed = true;
        record = null;
        handler.removeCallbacks(refreshTask);
        if (!callbackRegistered) return;
         // Failures while undoing are ignored so close still completes; steps after the first
         // failure are skipped.
         try {
             audioManager.unregisterAudioDeviceCallback(deviceCallback);
             // Clears only a device this router set.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commDeviceId >= 0) {
                 audioManager.clearCommunicationDevice();
                 if (savedCommDevice != null && savedMode == AudioManager.MODE_IN_COMMUNICATION) {
                    AudioRouting.setCommunicationDevice(audioManager, savedCommDevice);
                }
            }
            if (bluetoothScoOn) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
             // The mode is restored only if it is still in-communication, so a mode changed
             // elsewhere since then is left alone.
             if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                 audioManager.setMode(savedMode);
             }
        } catch (RuntimeException ignored) {
        }
    }
}
