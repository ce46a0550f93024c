// Stand-in for the maker's log search library: picks the time-named indices that hold data of a
// time range. An index name ends with _<createdAt>_<createdFor> (IndexNameProvider), createdFor
// being local midnight, in epoch seconds, of the day the index holds, or of the first day of the
// month for the monthly index types. Names that do not end so are left out.
package com.adventnet.logsearch.index.util;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.ingest.IndexNameProvider;
import com.zoho.za.dae.utils.DAEUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

public class LogSearchUtils {

    /** The log, archive and dark-web indices with data in the range, given in milliseconds. */
    public static Set<String> getAllLogIndicesInRange(long fromMillis, long toMillis) {
        return getIndicesInRange(LogIndexer.getLogIndicesSet(), fromMillis / 1000, toMillis / 1000);
    }

    /** The indices with any data in the range, given in epoch seconds. */
    public static HashSet<String> getIndicesInRange(Set<String> indices, long fromSeconds, long toSeconds) {
        return getIndicesInRange(indices, fromSeconds, toSeconds, true);
    }

    /**
     * The indices whose days fall in the range (in epoch seconds): those that overlap it when
     * partial is set, else only those wholly inside it.
     */
    public static HashSet<String> getIndicesInRange(Set<String> indices, long fromSeconds, long toSeconds, boolean partial) {
        HashSet<String> inRange = new HashSet<>();
        for (String index : indices) {
            String[] parts = index.split("_");
            long start;
            try {
                start = Long.parseLong(parts[parts.length - 1]);
            } catch (NumberFormatException e) {
                continue;
            }
            ZonedDateTime day = Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault());
            boolean monthly = IndexNameProvider.MONTHLY_INDEX_TYPES.contains(DAEUtils.IndexType.getIndexType(DAEUtils.extractIndexPrefix(index)));
            long end = (monthly ? day.plusMonths(1) : day.plusDays(1)).toEpochSecond() - 1;
            if (partial ? start <= toSeconds && end >= fromSeconds : start >= fromSeconds && end <= toSeconds) {
                inRange.add(index);
            }
        }
        return inRange;
    }
}
