// Stand-in for Forge's ForgeConfigSpec: typed values with dotted paths, backed by a TOML file once registered.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    // Host side (ModLoadingContext): fill the loaded file with defaults and comments, save it, read and write through it.
    public void bind(CommentedFileConfig config) {
        for (ConfigValue<?> value : values) {
            Object loaded = config.get(value.path);
            if (loaded == null || !value.defaultValue.getClass().isInstance(loaded)) {
                config.set(value.path, value.defaultValue);
            }
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
            value.config = config;
        }
        this.config = config;
        config.save();
    }

    public void save() {
        // Does nothing before bind, where Forge's save fails when no config is attached.
        if (config != null) {
            config.save();
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            this.path.add(path);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(dotted(name), defaultValue, comment));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(dotted(name), defaultValue, comment));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        private String dotted(String name) {
            List<String> parts = new ArrayList<>(path);
            parts.add(name);
            return String.join(".", parts);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private T value;
        private CommentedFileConfig config;

        ConfigValue(String path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        public T get() {
            return config != null ? config.get(path) : value;
        }

        public void set(T value) {
            if (config != null) {
                config.set(path, value);
            } else {
                // Before bind the value is only kept in memory, where Forge's set fails with no
                // config attached; bind then points get at the file, so such a value is not
                // written there.
                this.value = value;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }
}
