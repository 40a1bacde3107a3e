/*
 * Wraps another factory so the block it returns has next and prev swapped, while getValue still
 * gives the delegate's start time.
 */
package com.hp.sdn.app.sentinel.stats.time;

public final class ReverseTimeBlockFactory implements TimeBlockFactory {

    private final static class ReverseTimeBlock implements TimeBlock {

        private final TimeBlock delegate;

        private ReverseTimeBlock(TimeBlock delegate) {
            this.delegate = delegate;
        }

        @Override
        public long getValue() {
            return delegate.getValue();
        }

        @Override
        public TimeBlock next() {
            // Returns the delegate's earlier block, so calling next steps back in time.
            return delegate.prev();
        }

        @Override
        public TimeBlock prev() {
            return delegate.next();
        }
    }

    private final TimeBlockFactory delegate;

    public ReverseTimeBlockFactory(TimeBlockFactory timeBlock) {
        this.delegate = timeBlock;
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        return new ReverseTimeBlock(delegate.getTimeBlock(timeInMillis));
    }
}
