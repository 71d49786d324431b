package app.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public final class SpeechQueue
{
    public final String accountId;
    public final String sessionId;
    public final List<AudioItem> items;
    public int itemIndex;
    public int segmentIndex;
    public final boolean autoNext;
    public final boolean shuffled;
    public final boolean looping;
    public final ArrayList<Integer> order;
    public int chunkIndex;
    public int positionMs;
    public final String learningEpoch;

    public SpeechQueue(String accountId, String sessionId, List<AudioItem> items, int itemIndex, int segmentIndex, boolean autoNext, boolean shuffled, boolean looping, String learningEpoch)
    {
        // The learning epoch is 32 lowercase hex characters and the account id is decimal. The
        // session id is 1–128 characters from a restricted set. The queue holds 1 to 500 items.
        if (!isValidSessionId(learningEpoch) || !isValidId(accountId) || sessionId == null || sessionId.isEmpty() || sessionId.length() > 128 || !sessionId.matches("[A-Za-z0-9_.:@/-]+") || items.isEmpty() || items.size() > 500)
        {
            throw new IllegalArgumentException("invalid_queue");
        }
        HashSet<String> itemIds = new HashSet<>();
        int totalSegments = 0;
        int totalCharacters = 0;
        for (AudioItem item : items)
        {
            // Item ids must be unique. A null item is rejected with the same code.
            if (item == null || !itemIds.add(item.itemId))
            {
                throw new IllegalArgumentException("duplicate_item");
            }
            totalSegments += item.segments.size();
            for (SpeechItem speech : item.segments)
            {
                totalCharacters += speech.text.length();
            }
        }
        // Across all items there may be at most 5000 segments and 2,000,000 characters, and the
        // starting item and segment must exist.
        if (totalSegments > 5000 || totalCharacters > 2000000 || itemIndex < 0 || itemIndex >= items.size() || segmentIndex < 0 || segmentIndex >= items.get(itemIndex).segments.size())
        {
            throw new IllegalArgumentException("queue_limit_or_position");
        }
        this.accountId = accountId;
        this.sessionId = sessionId;
        this.learningEpoch = learningEpoch;
        // Copied, so later changes to the caller's list do not reach the queue.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.itemIndex = itemIndex;
        this.segmentIndex = segmentIndex;
        this.autoNext = autoNext;
        this.shuffled = shuffled;
        this.looping = looping;
        order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++)
        {
            order.add(index);
        }
        if (shuffled)
        {
            // Seeded from the session id's hash, so the same session id always gives the same order.
            Collections.shuffle(order, new Random(sessionId.hashCode()));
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
     * An unforced advance happens only with autoNext. Returns false at the end of the order
     * unless looping. On success the chunk position resets.
     */
    public final boolean advance(boolean forced)
    {
        if (!forced && !autoNext)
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
        segmentIndex = 0;
        chunkIndex = 0;
        return true;
    }

    public final SpeechItem currentSpeech()
    {
        return currentItem().segments.get(segmentIndex);
    }
}
