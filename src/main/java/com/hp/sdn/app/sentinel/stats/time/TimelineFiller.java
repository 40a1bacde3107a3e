/*
 * Iterates block by block from the start block through the block holding endTime, returning the
 * next source element once its time is reached and a subclass-built empty element for each block
 * before it. The source is read one element ahead and is expected in ascending time order.
 */
package com.hp.sdn.app.sentinel.stats.time;

import com.hp.sdn.app.sentinel.collections.FuncIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class TimelineFiller<T> extends FuncIterator<T> {

    protected final Iterator<T> iter;
    protected final long endTime;
    protected boolean haveNext;
    protected T value;
    protected long valueTime;
    protected TimeBlock currentBlock;

    TimelineFiller(Iterable<T> iterable, long startTime, long endTime, TimeBlockFactory timeBlockFactory) {
        currentBlock = timeBlockFactory.getTimeBlock(startTime);
        if (iterable == null) {
            iter = null;
            // With no source, endTime equals the start block, so hasNext is false at once and iter
            // is never read.
            this.endTime = currentBlock.getValue();
        } else {
            iter = iterable.iterator();
            // The block after the one holding endTime, so that block is still produced.
            this.endTime = timeBlockFactory.getTimeBlock(endTime).next().getValue();
        }
    }

    protected abstract long getTime(T v);

    protected abstract T emptyElement(long time);

    @Override
    public T next() {
        long currentBlockTime = currentBlock.getValue();
        if (currentBlockTime >= endTime){
            throw new NoSuchElementException();
        }
        if (!haveNext) {
            if (iter.hasNext()) {
                value = iter.next();
                valueTime = getTime(value);
            } else {
                // After the source runs out, every remaining block gets an empty element.
                valueTime = endTime;
            }
            haveNext = true;
        }
        // fill blocks before the next real value with empty elements
        T res;
        if (currentBlockTime < valueTime) {
            res = emptyElement(currentBlockTime);
        } else {
            haveNext = false;
            res = value;
            value = null;
        }
        currentBlock = currentBlock.next();
        return res;
    }

    @Override
    public boolean hasNext() {
        return currentBlock.getValue() < endTime;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove() is not supported");
    }


}
