/*
 * Builds a tree of nodes, each with an optional Command payload, and converts a node and its whole
 * subtree to and from bytes. Nodes link through parent and a children array, which is rebuilt on
 * every insert or removal. A caller can walk the children one at a time with resetCursor,
 * currentChild and advanceCursor. The byte constructor and toBytes use the same field order and
 * nest the payload and each child as a length-prefixed block, so decoding recurses down the tree.
 * Static factories build nodes with preset payload slots and flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Tile {

    public int extra, actorIndex;

    public Sprite triggerB, triggerA;

    public boolean marked = false, enabled, visible;

    public int nodeId;

    public int[] extraIds;

    public int awaitedType;

    public Command payload;

    public int indexInParent;

    public Tile parent;

    public Tile linkedNode;

    public int linkedNodeId, parentId;

    public Tile[] children;

    public int cursor;

    public int room;

    public int category;

    /**
     * A step's state inside a script: used once it has run, and endStep the cursor its script
     * returns to while the step's condition is not met.
     */
    public boolean used;

    public int endStep;

    /**
     * Supplies ids to the no-argument constructor, which takes the current value and then
     * increments it, so automatic ids start at 10000. toBytes gives up on any node that has a
     * child with an id below 10000.
     */
    public static int idCounter = 10000;

    public Tile() {
        actorIndex = -1;
        extra = -1;
        indexInParent = -1;
        linkedNodeId = -1;
        parentId = -1;
        room = -1;
        nodeId = idCounter++;
    }


    /**
     * Uses the given id and leaves idCounter unchanged. An id below 10000 makes the toBytes of any
     * parent return an empty array.
     */
    public Tile(int nodeId) {
        actorIndex = -1;
        extra = -1;
        indexInParent = -1;
        linkedNodeId = -1;
        parentId = -1;
        room = -1;
        this.nodeId = nodeId;
    }

    /**
     * Precondition: index lies between 0 and childCount() inclusive, or arraycopy throws. On an
     * empty list the index is ignored and the child becomes entry 0. Example: with children [a, b,
     * c] and index 1, a is copied, b and c shift one slot right, and the result is [a, x, b, c]
     * with x.indexInParent set to 1.
     */
    public final void insertChild(Tile childNode, int index) {
        childNode.parent = this;

        if (children == null) {
            childNode.indexInParent = 0;
            children = new Tile[]{childNode};
            return;
        }
        Tile[] newChildren = new Tile[children.length + 1];

        System.arraycopy(children, 0, newChildren, 0, index);

        System.arraycopy(children, index, newChildren, index + 1, children.length - index);

        newChildren[index] = childNode;

        children = newChildren;

        childNode.indexInParent = index;
    }

    public final void addChild(Tile tile) {
        // Passing the current length appends, because insertChild accepts the slot just after the
        // last entry.
        insertChild(tile, children == null ? 0 : children.length);
    }

    public final void removeChild(Tile tile) {
        if (children == null || children.length == 0) {
            return;
        }
        // Matches by object identity and takes the first hit. A tile that is not present leaves j
        // at -1 and changes nothing.
        int j = -1;

        for (int i = 0; i < children.length; i++) {
            if (children[i] == tile) {
                j = i;
                break;
            }
        }
        if (j == -1) {
            return;
        } else {
            removeChildAt(j);
            return;
        }
    }

    /**
     * Copies the entries before i and after i into an array one shorter. Removing the only child
     * leaves an empty array rather than null, and childCount still reports 0 for it. i must be a
     * valid index into the current array.
     */
    public final void removeChildAt(int i) {
        if (children == null || children.length == 0) {
            return;
        }

        Tile[] oldChildren = children;

        children = new Tile[oldChildren.length - 1];

        System.arraycopy(oldChildren, 0, children, 0, i);

        System.arraycopy(oldChildren, i + 1, children, i, oldChildren.length - i - 1);

    }

    public final int childCount() {
        if (children == null) {
            return 0;
        } else {
            return children.length;
        }
    }

    /**
     * Returns null when there are no children or the cursor has passed the last one. Only
     * advanceCursor and resetCursor move the cursor.
     */
    public final Tile currentChild() {
        if (children == null || cursor >= children.length) {
            return null;
        } else {
            return children[cursor];
        }
    }

    public final void advanceCursor() {
        cursor++;
    }


    /**
     * True once cursor reaches children.length. Unlike currentChild, this needs children to be
     * non-null.
     */
    public final boolean isCursorAtEnd() {
        if (cursor > children.length - 1)
            return true;
        else
            return false;
    }

    public final void resetCursor() {
        cursor = 0;
    }

    /**
     * Decodes the layout that toBytes writes. Read failures are swallowed, so a truncated array
     * keeps the fields already read and leaves the rest at the defaults set above.
     */
    public Tile(byte[] bytes) {
        actorIndex = -1;
        extra = -1;
        indexInParent = -1;
        linkedNodeId = -1;
        parentId = -1;
        room = -1;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            // Ids are read as signed shorts, so an id must fit the short range to round-trip.
            nodeId = dataInputStream.readShort();
            category = dataInputStream.readByte();
            actorIndex = dataInputStream.readByte();

            byte count;

            // The count is a single signed byte. Zero or a negative count leaves extraIds null.
            if ((count = dataInputStream.readByte()) > 0) {
                extraIds = new int[count];
                for (int i = 0; i < extraIds.length; i++) {
                    extraIds[i] = dataInputStream.readShort();
                }
            }
            awaitedType = dataInputStream.readByte();
            // toBytes fills these two shorts with the ids of linkedNode and parent, writing -1
            // when either is unset.
            linkedNodeId = dataInputStream.readShort();
            parentId = dataInputStream.readShort();

            boolean hasPayload = dataInputStream.readBoolean();
            if (hasPayload) {
                // The payload arrives as a length-prefixed block, and the whole block goes to the
                // Command byte constructor.
                byte[] payloadBytes = new byte[dataInputStream.readUnsignedShort()];
                dataInputStream.readFully(payloadBytes);

                payload = new Command(payloadBytes);
            }
            short childTotal;
            if ((childTotal = dataInputStream.readShort()) > 0) {
                children = new Tile[childTotal];
                for (int j = 0; j < children.length; j++) {
                    // Each child is its own length-prefixed block. It is decoded recursively and
                    // then linked back to this node as its parent.
                    byte[] childBytes = new byte[dataInputStream.readUnsignedShort()];
                    dataInputStream.readFully(childBytes);
                    children[j] = new Tile(childBytes);
                    children[j].parent = this;
                }
            }
            enabled = dataInputStream.readBoolean();
            room = dataInputStream.readByte();
            visible = dataInputStream.readBoolean();
            cursor = dataInputStream.readByte();
            used = dataInputStream.readBoolean();
            endStep = dataInputStream.readByte();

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

    /**
     * Writes fields in the order the byte constructor reads them. Any exception yields an empty
     * array, and so do the guards below. A parent embeds such an empty result as a zero-length
     * child block.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            DataOutputStream dataOutputStream =
                    new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(nodeId);
            dataOutputStream.writeByte(category);
            dataOutputStream.writeByte(actorIndex);
            // A null extraIds is written as count 0 and reads back as null.
            if (extraIds != null) {
                dataOutputStream.writeByte(extraIds.length);
                for (int j = 0; j < extraIds.length; j++)
                    dataOutputStream.writeShort(extraIds[j]);

            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeByte(awaitedType);
            // a node holding sprite references yields no data
            if (triggerA != null) {
                return new byte[0];
            } else if (triggerB != null) {
                return new byte[0];
            }
            // Only the ids of the referenced nodes are stored, not the nodes themselves.
            if (linkedNode != null) {
                dataOutputStream.writeShort(linkedNode.nodeId);
            } else {
                dataOutputStream.writeShort(-1);
            }
            if (parent != null) {
                dataOutputStream.writeShort(parent.nodeId);
            } else {
                dataOutputStream.writeShort(-1);
            }
            if (payload != null) {
                dataOutputStream.writeBoolean(true);
                byte[] bytes = payload.toBytes();
                dataOutputStream.writeShort(bytes.length);
                dataOutputStream.write(bytes);
            } else {
                dataOutputStream.writeBoolean(false);
            }
            if (children != null) {
                dataOutputStream.writeShort(children.length);
                for (int i = 0; i < children.length; i++) {
                    // A child whose id is below 10000 abandons the encoding of this whole node,
                    // not just that child.
                    if (children[i].nodeId < 10000) {
                        return new byte[0];
                    }
                    byte[] childBytes = children[i].toBytes();
                    dataOutputStream.writeShort(childBytes.length);
                    dataOutputStream.write(childBytes);
                }

            } else {
                dataOutputStream.writeShort(0);
            }
            dataOutputStream.writeBoolean(enabled);
            dataOutputStream.writeByte(room);
            dataOutputStream.writeBoolean(visible);
            dataOutputStream.writeByte(cursor);
            dataOutputStream.writeBoolean(used);
            dataOutputStream.writeByte(endStep);
            byte[] content = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return content;
        } catch (Exception exception) {
        }
        return new byte[0];
    }

    /**
     * Each factory takes a fresh automatic id, builds a Command of a fixed type, fills slots and
     * sets awaitedType. The chosen type's count tables must allocate every slot written here.
     */
    public static final Tile createValueNode(int i) {
        Tile tile = new Tile();
        Command command = new Command(17);
        command.intFields[0] = i;
        tile.payload = command;
        tile.awaitedType = 18;
        return tile;
    }

    /**
     * Slot 0 is always 3 and slot 4 holds i. When flag is true, only boolean slot 1 is set.
     * Otherwise int slot 5 gets 5120 and the boolean keeps its default false.
     */
    public static final Tile createToggleNode(int i, boolean flag) {
        Tile tile = new Tile();

        Command command = new Command(12);

        command.intFields[0] = 3;

        command.intFields[4] = i;

        if (flag) {
            command.booleanFields[1] = flag;
        } else {
            command.intFields[5] = 5120;
        }

        tile.payload = command;
        tile.awaitedType = 13;

        return tile;
    }

    public static final Tile createPlainNode(int i) {
        Tile tile = new Tile();
        Command command = new Command(22);

        command.intFields[0] = i;

        tile.payload = command;

        tile.awaitedType = 0;

        return tile;
    }

    /**
     * Returns two tiles that are not linked to each other. The first has awaitedType 20 and no
     * payload. The second carries dueTime in long slot 0 of a type-21 command, with int slot 0 set
     * to 0.
     */
    public static final Tile[] createLongPair(long dueTime) {
        Tile first = new Tile();
        first.awaitedType = 20;

        Tile second = new Tile();

        Command command = new Command(21);

        command.intFields[0] = 0;
        command.longFields[0] = dueTime;
        second.payload = command;
        second.awaitedType = 19;

        return new Tile[]{first, second};
    }

    public static final Tile createPairNode(int room, int entry) {
        Tile tile = new Tile();

        Command command = new Command(25);

        command.intFields[0] = room;
        command.intFields[1] = entry;
        tile.payload = command;
        tile.awaitedType = 26;

        return tile;
    }

    public static final Tile createTripleNode(int i, int j, int k) {
        Tile tile = new Tile();

        Command command = new Command(2);

        command.intFields[0] = i;
        command.intFields[1] = j;
        command.intFields[2] = k;
        tile.payload = command;
        tile.awaitedType = 0;

        return tile;
    }

    /**
     * l always goes to int slot 5, and also to slot 6 only when mirrorValue is true. Example: l =
     * 7 with mirrorValue false gives slot 5 = 7 and slot 6 = 0.
     */
    public static final Tile createDetailedNode(int i, int j, int k,
                                                boolean firstFlag, int l, boolean secondFlag, boolean mirrorValue) {
        Tile tile = new Tile();

        Command command = new Command(14);

        command.intFields[0] = 1;

        command.booleanFields[0] = firstFlag;

        command.intFields[7] = i;

        command.booleanFields[1] = secondFlag;

        if (mirrorValue) {
            command.intFields[6] = l;
        }

        command.intFields[1] = j;
        command.intFields[2] = k;

        command.intFields[5] = l;

        tile.payload = command;

        tile.awaitedType = 15;

        return tile;
    }

    /**
     * The payload comes from Command.createIntPair, which stores only i and k.
     */
    public static final Tile createDataNode(int i, int j[], String[] as,
                                            int k) {
        Tile tile = new Tile();
        tile.payload = Command.createIntPair(i, j, as, k);
        tile.awaitedType = 10;

        return tile;
    }

    /**
     * The arguments cross: i goes to slot 1 and j to slot 0. awaitedType is not set here, so it
     * keeps its default of 0.
     */
    public static final Tile createIndexedNode(int i, int j) {
        Tile tile = new Tile();

        Command command = new Command(34);

        command.intFields[1] = i;

        command.intFields[0] = j;

        tile.payload = command;

        return tile;
    }

}
