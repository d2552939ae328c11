// Stand-in for Geyser core (not served here): a registry holding one value.
package org.geysermc.geyser.registry;

public final class SimpleRegistry<T> {
    private volatile T value;

    public SimpleRegistry(T value) { this.value = value; }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
