/*
 * Fixed-capacity object pools. SimplePool keeps released objects in an array used as a stack, so
 * acquire returns the most recently released one. SynchronizedPool wraps both operations in a
 * private lock for use from several threads.
 */
package com.alledex.uclassremoconlogin.service;

public final class Pools {
	public static class SynchronizedPool<T> extends SimplePool<T> {
        private final Object lock;
        
        public SynchronizedPool(int size) {
            super(size);
            lock = new Object();
        }

        @Override
        public boolean release(T element) {
            synchronized (lock) {
                return super.release(element);
            }
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return super.acquire();
            }
        }
    }

	public static class SimplePool<T> implements Pool<T> {
        private final Object[] items;
        /**
         * Count of pooled objects; every slot from size upward is null.
         */
        private int size;

        public SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            items = new Object[maxPoolSize];
        }

        /**
         * Compares by identity, not equals, so distinct but equal objects can both be pooled; the
         * scan is linear in size.
         */
        private boolean contains(T element) {
            for (int i = 0; i < size; i++) {
                if (items[i] == element) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean release(T element) {
            // Releasing an object that is already pooled throws. When the pool is full the object
            // is not kept and false is returned.
            if (contains(element)) {
                throw new IllegalStateException("Already in the pool!");
            }
            if (size < items.length) {
                items[size++] = element;
                return true;
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) items[lastPooledIndex];
                items[lastPooledIndex] = null;
                size--;
                return instance;
            }
            // An empty pool returns null rather than creating an object.
            return null;
        }
    }

    public interface Pool<T> {
        T acquire();
        boolean release(T instance);
    }

    private Pools() {
        // no instance
    }
}
