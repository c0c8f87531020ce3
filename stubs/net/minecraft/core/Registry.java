// Stand-in for Minecraft's Registry: values by their identifier.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> values = new HashMap<>();

    public T register(Identifier id, T value) {
        // Duplicates overwrite here; Minecraft's registries reject them.
        values.put(id, value);
        return value;
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(values.get(id));
    }
}
