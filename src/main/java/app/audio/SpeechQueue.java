package app.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public final class SpeechQueue
{
    public final String userId;
    public final String tag;
    public final List<AudioItem> items;
    public int itemIndex;
    public int chunkIndex;
    public final boolean repeatable;
    public final boolean shuffled;
    public final boolean looping;
    public final ArrayList<Integer> order;
    public int chunkOffset;
    public int pendingIndex;
    public final String sessionId;

    public SpeechQueue(String userId, String tag, List<AudioItem> items, int itemIndex, int chunkIndex, boolean repeatable, boolean shuffled, boolean looping, String sessionId)
    {
        // Session id is 32 lowercase hex characters and user id is decimal. The tag is 1–128
        // characters from a restricted set. The queue holds 1 to 500 items.
        if (!isValidSessionId(sessionId) || !isValidId(userId) || tag == null || tag.isEmpty() || tag.length() > 128 || !tag.matches("[A-Za-z0-9_.:@/-]+") || items.isEmpty() || items.size() > 500)
        {
            throw new IllegalArgumentException("invalid_queue");
        }
        HashSet<String> itemIds = new HashSet<>();
        int totalChoices = 0;
        int totalCharacters = 0;
        for (AudioItem item : items)
        {
            // Item ids must be unique. A null item is rejected with the same code.
            if (item == null || !itemIds.add(item.itemId))
            {
                throw new IllegalArgumentException("duplicate_item");
            }
            totalChoices += item.choices.size();
            for (SpeechItem speech : item.choices)
            {
                totalCharacters += speech.text.length();
            }
        }
        // Across all items there may be at most 5000 choices and 2,000,000 characters, and the
        // starting item and choice must exist.
        if (totalChoices > 5000 || totalCharacters > 2000000 || itemIndex < 0 || itemIndex >= items.size() || chunkIndex < 0 || chunkIndex >= items.get(itemIndex).choices.size())
        {
            throw new IllegalArgumentException("queue_limit_or_position");
        }
        this.userId = userId;
        this.tag = tag;
        this.sessionId = sessionId;
        // Copied, so later changes to the caller's list do not reach the queue.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.itemIndex = itemIndex;
        this.chunkIndex = chunkIndex;
        this.repeatable = repeatable;
        this.shuffled = shuffled;
        this.looping = looping;
        order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++)
        {
            order.add(index);
        }
        if (shuffled)
        {
            // Seeded from the tag's hash, so the same tag always gives the same order.
            Collections.shuffle(order, new Random(tag.hashCode()));
        }
    }

    public static boolean isValidSessionId(String value)
    {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    public static boolean isValidId(String value)
    {
        return value != null && value.matches("[1-9][0-9]{0,19}");
    }

    /**
     * Empty text gives an empty list. null is rejected.
     */
    public static ArrayList<String> splitIntoChunks(String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("chunk_limit");
        }
        ArrayList<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < text.length())
        {
            int end = Math.min(text.length(), start + 350);
            // A surrogate pair is never split across chunks.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1)))
            {
                end--;
            }
            if (end < text.length())
            {
                // Breaks just after the last space before the cut, but only if the break
                // lies past start + 175. For example, 400 characters with a space at index 300
                // give chunks of 301 and 99.
                int boundary = text.lastIndexOf(' ', end - 1);
                if (boundary > start + 175)
                {
                    end = boundary + 1;
                }
            }
            chunks.add(text.substring(start, end));
            start = end;
        }
        return chunks;
    }

    public final AudioItem currentItem()
    {
        return items.get(itemIndex);
    }

    /**
     * An unforced advance happens only when repeatable. Returns false at the end of the order
     * unless looping. On success the chunk position resets.
     */
    public final boolean advance(boolean forced)
    {
        if (!forced && !repeatable)
        {
            return false;
        }
        int position = order.indexOf(itemIndex) + 1;
        if (position >= order.size())
        {
            if (!looping)
            {
                return false;
            }
            position = 0;
        }
        itemIndex = order.get(position);
        chunkIndex = 0;
        chunkOffset = 0;
        return true;
    }

    public final SpeechItem currentSpeech()
    {
        return currentItem().choices.get(chunkIndex);
    }
}
