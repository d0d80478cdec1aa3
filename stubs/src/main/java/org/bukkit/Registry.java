// Stand-in for the Paper API, not the real one: looks a thing up by its key.
package org.bukkit;

import java.util.Arrays;

public interface Registry<T> {
    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values())
            .filter(sound -> sound.getKey().equals(key))
            .findFirst().orElse(null);

    T get(NamespacedKey key);
}
