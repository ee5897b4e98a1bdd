// Stand-in for NeoForge's ModConfigSpec: records config entries and reads or writes them as a TOML file with night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger(ModConfigSpec.class);
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Writes the file with every comment and default when it is missing, then reads it, correcting bad values in memory. */
    public void load(Path file) {
        CommentedConfig config = TomlFormat.instance().createParser().parse(file, (missing, format) -> {
            CommentedConfig defaults = TomlFormat.newConfig();
            for (ConfigValue<?> value : values) {
                defaults.set(value.path, value.defaultValue);
                if (value.comment != null) {
                    defaults.setComment(value.path, value.comment);
                }
            }
            Files.createDirectories(missing.toAbsolutePath().getParent());
            TomlFormat.instance().createWriter().write(defaults, missing, WritingMode.REPLACE);
            return true;
        });
        // Corrected values stay in memory only, while NeoForge's spec writes the corrected values
        // back to the file.
        values.forEach(value -> value.read(config, file.getFileName().toString()));
        loaded = true;
    }

    public static class Builder {
        static {
            // Tables keep their keys in insertion order, so the written file follows the definitions.
            Config.setInsertionOrderPreserved(true);
        }

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** Sets the comment lines of the next defined entry. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(split(path), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(split(path), comment, defaultValue, min, max));
        }

        /** The new-element supplier is only needed by an editing screen, which the stand-in has not. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, comment, defaultSupplier.get(), value -> value instanceof List, elementValidator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private static List<String> split(String path) {
            return List.of(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<Object> check;
        private final Predicate<Object> elementCheck;
        private T value;

        private ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> check, Predicate<Object> elementCheck) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.check = check;
            this.elementCheck = elementCheck;
            this.value = defaultValue;
        }

        /**
         * Before load this returns the default, while NeoForge's ConfigValue.get throws an
         * IllegalStateException until its config is loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        @SuppressWarnings("unchecked")
        private void read(UnmodifiableConfig config, String file) {
            Object raw = config.get(path);
            String key = String.join(".", path);
            if (defaultValue instanceof Double && raw instanceof Number number) {
                raw = number.doubleValue();
            }
            if (!check.test(raw)) {
                LOGGER.warn("Incorrect key {} was corrected from {} to its default, {} (file {})", key, raw, defaultValue, file);
                value = defaultValue;
                return;
            }
            if (elementCheck != null) {
                List<Object> kept = new ArrayList<>();
                for (Object element : (List<?>) raw) {
                    if (elementCheck.test(element)) {
                        kept.add(element);
                    } else {
                        LOGGER.warn("Invalid element {} of list {} was dropped (file {})", element, key, file);
                    }
                }
                raw = kept;
            }
            value = (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        private BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, value -> value instanceof Boolean, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, value -> value instanceof Integer i && i >= min && i <= max, null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, value -> value instanceof Double d && d >= min && d <= max, null);
        }
    }
}
