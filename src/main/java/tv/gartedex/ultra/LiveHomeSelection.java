/*
 * Walks channels in ChannelOrder order and keeps the first channel for each LiveHomeChannels key,
 * so later quality and source duplicates are dropped; the returned list is read-only.
 */
package tv.gartedex.ultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Picks up to 30 channels with unique Home identities, in channel order. */
final class LiveHomeSelection {
    static List<Model.Entry> select(List<Model.Entry> channels) {
        List<Model.Entry> result = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        for (Model.Entry channel : ChannelOrder.ordered(channels)) {
            String identity = LiveHomeChannels.key(channel);
            // An empty key falls back to the channel id so nameless channels are not all merged
            // under "".
            if (identity.isEmpty()) identity = channel.id;
            if (identities.add(identity)) result.add(channel);
            if (result.size() == 30) break;
        }
        return Collections.unmodifiableList(result);
    }
}
