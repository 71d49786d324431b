/*
 * Stores a recorder, a recorder generation and a token together as an immutable triple.
 */
package app.audio;

public final class Session {

    public final Recorder recorder;
    public final long generation;
    public final String token;

    public Session(Recorder recorder, long generation, String token) {
        this.recorder = recorder;
        this.generation = generation;
        this.token = token;
    }
}
