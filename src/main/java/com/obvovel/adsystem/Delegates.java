/*
 * Holds listeners through weak references, in insertion order. Each listener is marked to be
 * called either directly on the calling thread or later through the AdSystem callback queue.
 * ForEach runs the action at once on the direct set and queues one callback that runs it on the
 * queued set. Both sets are copied under the lock, so the action runs without holding it. Wrappers
 * compare by referent, so re-adding an object keeps its first wrapper and flag.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

@Keep
public class Delegates<DelegateType> {
    @NonNull
    private final Set<DelegateWrapper> delegates = new LinkedHashSet<>();

    public interface Action<DelegateType> {
        void perform(@NonNull final DelegateType delegate);
    }

    /**
     * A null delegate is ignored.
     */
    public void Add(final DelegateType delegate) {
        if (delegate != null) {
            synchronized (delegates) {
                delegates.add(new DelegateWrapper(delegate, false));
            }
        }
    }

    /**
     * Delegates added here are called from the queued callback, not from ForEach's thread.
     */
    public void AddThreadSafe(final DelegateType delegate) {
        if (delegate != null) {
            synchronized (delegates) {
                delegates.add(new DelegateWrapper(delegate, true));
            }
        }
    }

    /**
     * Matches by identity and also drops entries whose referent was collected.
     */
    public void Remove(final DelegateType delegateToRemove) {
        synchronized (delegates) {
            Iterator<DelegateWrapper> iterator = delegates.iterator();
            while (iterator.hasNext()) {
                final DelegateWrapper next = iterator.next();
                final DelegateType delegate = next.delegateRef.get();
                if (delegate == null || delegate == delegateToRemove) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The queued set is read when the callback runs, so delegates added or removed before then are
     * taken into account.
     */
    public void ForEach(@NonNull final Action<DelegateType> action) {
        for (final DelegateType delegate : this.GetValidDelegates(false)) {
            action.perform(delegate);
        }
        AdSystem.GetInstance().AddCallback(new Runnable() {
            @Override
            public void run() {
                for (final DelegateType delegate : Delegates.this.GetValidDelegates(true)) {
                    action.perform(delegate);
                }
            }
        });
    }

    /**
     * Returns the live delegates with the given flag, pruning collected entries as it scans.
     */
    private Set<DelegateType> GetValidDelegates(boolean threadSafe) {
        final Set<DelegateType> validDelegates = new LinkedHashSet<>();
        synchronized (delegates) {
            Iterator<DelegateWrapper> iterator = delegates.iterator();
            while (iterator.hasNext()) {
                final DelegateWrapper next = iterator.next();
                final DelegateType delegate = next.delegateRef.get();
                if (delegate == null) {
                    iterator.remove();
                } else if (next.callThreadSafely == threadSafe) {
                    validDelegates.add(delegate);
                }
            }
        }
        return validDelegates;
    }

    public class DelegateWrapper {
        public WeakReference<DelegateType> delegateRef;
        public boolean callThreadSafely;

        public DelegateWrapper(@NonNull final DelegateType delegate, final boolean threadSafe) {
            delegateRef = new WeakReference<>(delegate);
            callThreadSafely = threadSafe;
        }

        /**
         * Two wrappers are equal when they hold the same object, whatever their flags.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof Delegates.DelegateWrapper)) {
                return false;
            }

            final DelegateWrapper other = (DelegateWrapper) o;

            return Objects.equals(
                delegateRef != null ? delegateRef.get() : delegateRef,
                other.delegateRef != null ? other.delegateRef.get() : other.delegateRef);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(delegateRef != null ? delegateRef.get() : delegateRef);
        }
    }
}
