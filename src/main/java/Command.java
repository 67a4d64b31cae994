/*
 * Holds a typed bundle of values and converts it to and from bytes. The number of slots in each
 * value family depends on the command's type and comes from six static tables. allocateFields
 * sizes each family from the table entry for typeId, so those tables must be assigned, and must
 * cover every typeId used, before any instance is built. Encoding writes the families in a fixed
 * order (ints, int arrays, longs, strings, string arrays, booleans) followed by two short node
 * ids. Decoding reallocates from the same tables and reads in the same order, so both ends must
 * share those tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Command {

    public String[] stringFields;

    public boolean[] booleanFields;

    public int typeId;

    /**
     * Stays -1 unless the byte constructor fills it from the two trailing shorts.
     */
    public int nodeAId = -1;
    public int nodeBId = -1;

    public int[][] intArrayFields;

    public Tile nodeA;
    public Tile nodeB;
    public long[] longFields;
    public String[][] stringArrayFields;

    public Sprite triggerA;
    public Sprite triggerB;

    public int[] intFields;

    /**
     * Each table is indexed by typeId. A count of zero or less leaves that family null for the
     * type.
     */
    public static byte[] intFieldCounts;
    public static byte[] intArrayCounts;
    public static byte[] longFieldCounts;
    public static byte[] stringFieldCounts;
    public static byte[] stringArrayCounts;
    public static byte[] booleanFieldCounts;

    /**
     * Allocates the arrays for that type. Families that the type does not use stay null.
     */
    public Command(int type) {
        typeId = type;
        allocateFields();
    }

    public Command(int type, Sprite sprite) {
        this(type);
        triggerA = sprite;
    }

    public Command(int type, Sprite sprite, Sprite secondSprite) {
        this(type, sprite);
        triggerB = secondSprite;
    }

    public Command(int type, Tile tile) {
        this(type);
        nodeA = tile;
    }

    /**
     * Reads in the same order toBytes writes. Failures are swallowed, so a short buffer leaves the
     * remaining slots at their zero defaults and nodeAId and nodeBId at -1.
     */
    public Command(byte[] bytes) {

        DataInputStream dataInputStream = null;

        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            typeId = dataInputStream.readInt();
            allocateFields();

            if (intFields != null) {
                for (int i = 0; i < intFields.length; i++) {
                    intFields[i] = dataInputStream.readInt();
                }
            }

            if (intArrayFields != null) {
                for (int j = 0; j < intArrayFields.length; j++) {
                    // Each inner array has a one-byte signed length prefix, so at most 127 entries
                    // round-trip.
                    intArrayFields[j] = new int[dataInputStream.readByte()];
                    for (int l = 0; l < intArrayFields[j].length; l++) {
                        intArrayFields[j][l] = dataInputStream.readInt();
                    }

                }

            }

            if (longFields != null) {
                for (int k = 0; k < longFields.length; k++) {
                    longFields[k] = dataInputStream.readLong();
                }
            }

            if (stringFields != null) {
                for (int i = 0; i < stringFields.length; i++) {
                    stringFields[i] = dataInputStream.readUTF();
                }
            }

            if (stringArrayFields != null) {
                for (int i = 0; i < stringArrayFields.length; i++) {
                    stringArrayFields[i] = new String[dataInputStream.readByte()];
                    for (int j = 0; j < stringArrayFields[i].length; j++) {
                        stringArrayFields[i][j] = dataInputStream.readUTF();
                    }
                }
            }

            if (booleanFields != null) {
                for (int i = 0; i < booleanFields.length; i++) {
                    booleanFields[i] = dataInputStream.readBoolean();
                }
            }

            // These shorts are the nodeA and nodeB ids written by toBytes. Only the raw ids are
            // kept here, not the nodes.
            nodeAId = dataInputStream.readShort();
            nodeBId = dataInputStream.readShort();


            try {
                dataInputStream.close();
            } catch (Exception exception) {
            }
        } catch (Exception ignored) {
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception exception) {
            }
        }
    }

    // sizes the field arrays from the per-type count tables
    public final void allocateFields() {
        // Only the outer arrays are created. The inner arrays of the two nested families stay null
        // until decoding or a caller fills them, and toBytes needs every one of them to be set.
        if (intFieldCounts[typeId] > 0) {
            intFields = new int[intFieldCounts[typeId]];
        }

        if (intArrayCounts[typeId] > 0) {
            intArrayFields = new int[intArrayCounts[typeId]][];
        }

        if (longFieldCounts[typeId] > 0) {
            longFields = new long[longFieldCounts[typeId]];
        }

        if (stringFieldCounts[typeId] > 0) {
            stringFields = new String[stringFieldCounts[typeId]];
        }

        if (stringArrayCounts[typeId] > 0) {
            stringArrayFields = new String[stringArrayCounts[typeId]][];
        }

        if (booleanFieldCounts[typeId] > 0) {
            booleanFields = new boolean[booleanFieldCounts[typeId]];
        }
    }

    /**
     * Any exception, including one from a null inner array or a null string, yields an empty
     * array.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            DataOutputStream dataOutputStream =
                    new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(typeId);

            if (intFields != null) {
                for (int i = 0; i < intFields.length; i++) {
                    dataOutputStream.writeInt(intFields[i]);
                }

            }

            if (intArrayFields != null)
                for (int j = 0; j < intArrayFields.length; j++) {
                    // The one-byte length prefix matches what the byte constructor reads for each
                    // inner array.
                    dataOutputStream.writeByte(intArrayFields[j].length);
                    for (int l = 0; l < intArrayFields[j].length; l++)
                        dataOutputStream.writeInt(intArrayFields[j][l]);

                }

            if (longFields != null) {
                for (int k = 0; k < longFields.length; k++) {
                    dataOutputStream.writeLong(longFields[k]);
                }
            }

            if (stringFields != null) {
                for (int i = 0; i < stringFields.length; i++) {
                    dataOutputStream.writeUTF(stringFields[i]);
                }
            }

            if (stringArrayFields != null) {
                for (int i = 0; i < stringArrayFields.length; i++) {
                    dataOutputStream.writeByte(stringArrayFields[i].length);
                    for (int j = 0; j < stringArrayFields[i].length; j++)
                        dataOutputStream.writeUTF(stringArrayFields[i][j]);

                }
            }

            if (booleanFields != null) {
                for (int i = 0; i < booleanFields.length; i++) {
                    dataOutputStream.writeBoolean(booleanFields[i]);
                }
            }

            // A command holding a sprite reference encodes as empty, even though its values have
            // already gone into the buffer.
            if (triggerA != null)
                return new byte[0];
            if (triggerB != null)
                return new byte[0];
            if (nodeA != null) {
                dataOutputStream.writeShort(nodeA.nodeId);
            } else {
                dataOutputStream.writeShort(-1);
            }
            if (nodeB != null) {
                dataOutputStream.writeShort(nodeB.nodeId);
            } else {
                dataOutputStream.writeShort(-1);
            }

            byte[] bytes = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return bytes;
        } catch (Exception exception) {
        }
        return new byte[0];
    }

    /**
     * Builds a type-5 command with i in slot 0 and j in slot 1. The two array arguments are not
     * stored.
     */
    public static final Command createIntPair(int i, int[] ai, String[] strings, int j) {
        Command command = new Command(5);
        command.intFields[0] = i;
        command.intFields[1] = j;
        return command;
    }

}
