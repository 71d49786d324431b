/*
 * Immutable bundle of one playback request's parameters: title, key, start offset and loop flag,
 * plus the service it targets.
 */
package app.audio;

import com.calrinor.englishmaster.AudioService;

public final class PlayRequest {
    public final AudioService service;
    public final String title;
    public final String key;
    public final long offset;
    public final boolean loop;

    public PlayRequest(AudioService service, String title, String key, long offset, boolean loop) {
        super();
        this.service = service;
        this.title = title;
        this.key = key;
        this.offset = offset;
        this.loop = loop;
    }
}
