package app.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AudioItem {

    public final String itemId;
    public final String text;
    public final List<SpeechItem> choices;

    public AudioItem(String itemId, String text, List<SpeechItem> choices) {
        // Ids are 1 to 160 characters from letters, digits and "_.:@/-". Text is at most 300
        // characters. There must be at least one choice, and null choices throw.
        if (itemId == null || itemId.isEmpty() || itemId.length() > 160
                || !itemId.matches("[A-Za-z0-9_.:@/-]+") || text == null
                || text.length() > 300 || choices.isEmpty()) {
            throw new IllegalArgumentException("invalid_item");
        }
        this.itemId = itemId;
        this.text = text;
        // Copied, so later changes to the caller's list do not show here.
        this.choices = Collections.unmodifiableList(new ArrayList<>(choices));
    }
}
