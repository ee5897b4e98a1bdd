// Stand-in for the game's DimensionDataStorage: holds saved data by type id, read from and written to <folder>/<id>.dat.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes each file on the calling thread and ignores the data fixer and registries, so
 * old files are not upgraded as in the game.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Path folder;
    private final Map<String, SavedData> data = new LinkedHashMap<>();
    private final Map<String, SavedDataType<?>> types = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, DataFixer fixer, RegistryAccess registries) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        T value = (T) data.get(type.id());
        Path file = folder.resolve(type.id() + ".dat");
        if (value == null && Files.exists(file)) {
            try {
                value = type.codec().decode(NbtIo.read(file));
                data.put(type.id(), value);
                types.put(type.id(), type);
            } catch (IOException e) {
                LOGGER.error("Could not read {}", file, e);
            }
        }
        return value;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            set(type, value);
        }
        return value;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T value) {
        data.put(type.id(), value);
        types.put(type.id(), type);
        value.setDirty();
    }

    /**
     * Writes every dirty value before returning; the game hands the writes to a background worker
     * and then waits for them.
     */
    public void saveAndJoin() {
        data.forEach((id, value) -> {
            if (value.isDirty()) {
                try {
                    NbtIo.write(encode(types.get(id), value), folder.resolve(id + ".dat"));
                    value.setDirty(false);
                } catch (IOException e) {
                    LOGGER.error("Could not save {}", id, e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> CompoundTag encode(SavedDataType<T> type, SavedData value) {
        return (CompoundTag) type.codec().encode((T) value);
    }
}
