/*
 * Builds one timeline per group. Each entry's group key, taken from the GroupSelector, picks a
 * SumByTimeInterval, which is created the first time that key appears and adds the entry's count
 * under its time-block key. getResult gathers each group's list of (time-block key, summed count)
 * pairs, sorted by key, into a map. The per-group processors live in a map that persists across
 * calls, so counts keep adding up over any number of update calls.
 */
package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.GroupSelector;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class computes the sum of counts for each entry grouped by arbitrary property defined by the
 * GroupSelector, and for each group returns the list of values for timeline.
 */
public final class MultiGroupTimeline<T> extends
        AbstractStatProcessor<Map<T, List<UniformPair<Long, Long>>>> {
    private final Map<T, SumBy<Long>> map = new HashMap<>();
    private final TimeBlockFactory tbf;
    private final GroupSelector<T> groupSelector;

    public MultiGroupTimeline(TimeBlockFactory tbf, GroupSelector<T> groupSelector) {
        this.tbf = tbf;
        this.groupSelector = groupSelector;
    }

    public static final <T> MultiGroupTimeline<T> create(TimeBlockFactory tbf,
            GroupSelector<T> groupSelector) {
        return new MultiGroupTimeline<>(tbf, groupSelector);
    }

    @Override
    public void update(StatEntry entry) {
        T key = groupSelector.getGroup(entry);
        SumBy<Long> proc = map.get(key);
        // An unseen key gets its own processor. A null key from the selector is therefore a group
        // of its own, since HashMap allows null keys.
        if (proc == null) {
            proc = new SumByTimeInterval(tbf);
            map.put(key, proc);
        }
        proc.update(entry);
    }

    @Override
    public Map<T, List<UniformPair<Long, Long>>> getResult() {
        // Each call builds a new map and new lists, so later updates appear in the next result but
        // not in results already returned.
        HashMap<T, List<UniformPair<Long, Long>>> res = new HashMap<>();
        for (Map.Entry<T, SumBy<Long>> entry : map.entrySet()) {
            res.put(entry.getKey(), entry.getValue().getResult());
        }
        return res;
    }
}
