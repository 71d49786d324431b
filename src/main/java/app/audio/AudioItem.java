package app.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AudioItem {

    public final String itemId;
    public final String title;
    public final List<SpeechItem> segments;

    public AudioItem(String itemId, String title, List<SpeechItem> segments) {
        // Ids are 1 to 160 characters from letters, digits and "_.:@/-". The title is at most 300
        // characters. There must be at least one segment, and null segments throw.
        if (itemId == null || itemId.isEmpty() || itemId.length() > 160
                || !itemId.matches("[A-Za-z0-9_.:@/-]+") || title == null
                || title.length() > 300 || segments.isEmpty()) {
            throw new IllegalArgumentException("invalid_item");
        }
        this.itemId = itemId;
        this.title = title;
        // Copied, so later changes to the caller's list do not show here.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
    }
}
