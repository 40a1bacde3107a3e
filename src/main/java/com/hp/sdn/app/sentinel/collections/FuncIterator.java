/*
 * Wraps iterators, iterables and generator functions into a single-pass iterator that chains lazy
 * map, filter, flatMap and concat stages. Each new stage holds the previous one as its source and
 * pulls from it only on demand. LookAhead serves the stages that must read ahead to know whether
 * an element exists, the generator and filter: it calls fetch once per element and buffers the
 * result until next takes it. Each stage shares its source's position, so advancing a source
 * directly also advances every stage built on it, and toList drains whatever is left.
 */
package com.hp.sdn.app.sentinel.collections;

import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.data.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator that is also its own Iterable, with lazy transformations. Every derived iterator
 * pulls from its source only when asked for its next element, so a source may depend on the
 * elements already consumed (flatMap takes the next outer element only once the inner iterator
 * is exhausted).
 */
public abstract class FuncIterator<T> implements Iterator<T>, Iterable<T> {

    /**
     * Returns this iterator itself, so it can be walked only once.
     */
    @Override
    public Iterator<T> iterator() {
        return this;
    }

    /**
     * Gives the same object typed only as Iterable, for example for a for-each loop; like
     * iterator(), it cannot be restarted.
     */
    public Iterable<T> iterable() {
        return this;
    }

    public static <T> FuncIterator<T> create(Iterable<T> iterable) {
        return create(iterable.iterator());
    }

    /**
     * Delegates both calls straight to iter, so elements come from it without buffering and any
     * exception it throws passes through.
     */
    public static <T> FuncIterator<T> create(final Iterator<T> iter) {
        return new AbstractImmutableFuncIterator<T>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public T next() {
                return iter.next();
            }
        };
    }

    /**
     * Yields the generator's values up to, not including, its first null.
     */
    public static <T> FuncIterator<T> create(final Func0<T> generator) {
        return new LookAhead<T>() {
            @Override
            protected boolean fetch() {
                // A generator that yields null ends the sequence for good: LookAhead records done
                // and never calls the generator again.
                value = generator.apply();
                return value != null;
            }
        };
    }

    public static <T> FuncIterator<T> empty() {
        return create(Collections.<T>emptyIterator());
    }

    public <R> FuncIterator<R> map(final Func1NE<? super T, ? extends R> func) {
        final FuncIterator<T> source = this;
        return new AbstractImmutableFuncIterator<R>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public R next() {
                // func runs once per next call and never in hasNext, so three elements mean three
                // calls, and a caller that only checks hasNext never triggers it.
                return func.apply(source.next());
            }
        };
    }

    public FuncIterator<T> filter(final Predicate<? super T> predicate) {
        final FuncIterator<T> source = this;
        return new LookAhead<T>() {
            @Override
            protected boolean fetch() {
                // Skips rejected elements: for source 1,2,3,4 and an even-test, the first fetch
                // consumes 1 and 2 and holds 2. A rejected last element still sits in value when
                // false is returned, but hasNext then reports false, so next never hands it out.
                while (source.hasNext()) {
                    value = source.next();
                    if (predicate.test(value)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public <R> FuncIterator<R> flatMap(final Func1NE<? super T, ? extends Iterator<? extends R>> func) {
        final FuncIterator<T> source = this;
        return new AbstractImmutableFuncIterator<R>() {
            // Starts empty so the first hasNext pulls the first outer element.
            private Iterator<? extends R> inner = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                // Loops rather than checking once, so outer elements whose inner iterator is empty
                // are skipped: for outer a,b where a maps to nothing and b to x, the first call
                // replaces the inner iterator twice and stops on x.
                while (!inner.hasNext()) {
                    if (!source.hasNext()) {
                        return false;
                    }
                    inner = func.apply(source.next());
                }
                return true;
            }

            @Override
            public R next() {
                // Calls hasNext first so next also works without a prior hasNext and moves past
                // empty inner iterators.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return inner.next();
            }
        };
    }

    public <R> FuncIterator<R> flatMap2(final Func1NE<? super T, ? extends Iterable<? extends R>> func) {
        return flatMap(new Func1NE<T, Iterator<? extends R>>() {
            @Override
            public Iterator<? extends R> apply(T value) {
                // iterator() is called only when flatMap reaches that outer element.
                return func.apply(value).iterator();
            }
        });
    }

    /**
     * Yields this iterator's elements, then those of other.
     */
    public FuncIterator<T> concat(final Iterator<? extends T> other) {
        final FuncIterator<T> source = this;
        return new AbstractImmutableFuncIterator<T>() {
            @Override
            public boolean hasNext() {
                return source.hasNext() || other.hasNext();
            }

            @Override
            public T next() {
                // Reads source until it is exhausted, then other; once both are empty the call
                // goes to other, so other's next decides what is thrown.
                return source.hasNext() ? source.next() : other.next();
            }
        };
    }

    public List<T> toList() {
        // Consumes the rest of this iterator; afterwards hasNext is false, and elements taken
        // before the call are not in the list.
        List<T> list = new ArrayList<T>();
        while (hasNext()) {
            list.add(next());
        }
        return list;
    }

    /**
     * Reads one element ahead: fetch sets value and returns true, or returns false at the end.
     */
    private abstract static class LookAhead<T> extends AbstractImmutableFuncIterator<T> {
        /**
         * fetched means an element is buffered in value and not yet returned; done means fetch has
         * reported the end and must not be called again.
         */
        private boolean fetched;
        private boolean done;
        protected T value;

        protected abstract boolean fetch();

        @Override
        public boolean hasNext() {
            // Calls fetch at most once per element, so repeated hasNext calls do not consume extra
            // source elements.
            if (!fetched && !done) {
                fetched = fetch();
                done = !fetched;
            }
            return fetched;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            fetched = false;
            T res = value;
            // Clears the buffer so the returned element is no longer held by this iterator.
            value = null;
            return res;
        }
    }
}
