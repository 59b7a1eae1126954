// Stand-in for Forge's ModLoadingContext: registers a mod's config file under <gameDir>/config.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String modId;
    private Path gameDir;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    // Host side: called before the mod class is constructed.
    public void setActiveMod(String modId, Path gameDir) {
        this.modId = modId;
        this.gameDir = gameDir;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (modId == null || gameDir == null) {
            throw new IllegalStateException("registerConfig called with no active mod");
        }
        // Every type, server included, is placed under config and loaded at once, while Forge
        // loads configs later and keeps server ones per world in serverconfig.
        Path file = gameDir.resolve("config").resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        config.load();
        spec.bind(config);
    }
}
