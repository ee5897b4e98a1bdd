// Stand-in for the game's NbtIo: writes and reads a CompoundTag file in the stand-in's own binary format
// (a type id byte, then the payload: 1 byte, 2 int, 3 long, 4 double, 5 string, 6 list, 7 compound, 8 int array).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a sibling ".tmp" file first and then moves it over the target, and reads back only its
 * own type ids. Files in this format and files in the game's NBT format cannot read each other:
 * the game writes a named root and uses other ids, such as 10 for a compound and 11 for an int
 * array.
 */
public class NbtIo {
    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
            writeTag(out, tag);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return (CompoundTag) readTag(in);
        }
    }

    private static void writeTag(DataOutputStream out, Tag tag) throws IOException {
        if (tag instanceof NumericTag numeric) {
            Number value = numeric.value();
            if (value instanceof Byte) {
                out.writeByte(1);
                out.writeByte(value.byteValue());
            } else if (value instanceof Integer) {
                out.writeByte(2);
                out.writeInt(value.intValue());
            } else if (value instanceof Long) {
                out.writeByte(3);
                out.writeLong(value.longValue());
            } else {
                out.writeByte(4);
                out.writeDouble(value.doubleValue());
            }
        } else if (tag instanceof StringTag string) {
            out.writeByte(5);
            out.writeUTF(string.value());
        } else if (tag instanceof ListTag list) {
            out.writeByte(6);
            // Writes a count and then each element with its own type id, where game NBT writes a
            // single element type for the whole list.
            out.writeInt(list.size());
            for (Tag element : list) {
                writeTag(out, element);
            }
        } else if (tag instanceof CompoundTag compound) {
            out.writeByte(7);
            // Prefixes a compound with its entry count, where game NBT ends a compound with an end
            // tag.
            out.writeInt(compound.keySet().size());
            for (String key : compound.keySet()) {
                out.writeUTF(key);
                writeTag(out, compound.get(key));
            }
        } else {
            int[] values = ((IntArrayTag) tag).getAsIntArray();
            out.writeByte(8);
            out.writeInt(values.length);
            for (int value : values) {
                out.writeInt(value);
            }
        }
    }

    private static Tag readTag(DataInputStream in) throws IOException {
        byte id = in.readByte();
        switch (id) {
            case 1: return new NumericTag(in.readByte());
            case 2: return new NumericTag(in.readInt());
            case 3: return new NumericTag(in.readLong());
            case 4: return new NumericTag(in.readDouble());
            case 5: return new StringTag(in.readUTF());
            case 6:
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(readTag(in));
                }
                return list;
            case 7:
                CompoundTag compound = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) {
                    compound.put(in.readUTF(), readTag(in));
                }
                return compound;
            case 8:
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
