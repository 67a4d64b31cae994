import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class GameWorld {
	// cursor values picked by updateCursor()
	public static final byte[] cursorTypes = {0, 1, 2, 3, 4, -1, 5};
	
	public static final int[] bandSizes = {768, 1024, 1280};

	public static final int[] bandCounts = {128, 128, 128};

	public static final byte[] defaultRanks = 	{16, 16, 17, 16, 18, 16, 19, 17, 20, 17, 21, 17, 22, 17};
	
	public static byte[][] animTables;
	
	public static byte[] blockIds;
	
	public static final byte[] blockedIds;
	
	public static final byte[] codeSetC;
	
	public static final int[] itemCodes2;
	
	public static final int MAX_LEVEL;
	
	public int phase;
	
	public int clipMargin;
	
	public int health;
	
	public int ammo;
	
	public Sprite player;
	
	public Sprite target;
	
	public Sprite spriteHead;
	
	public short[] ids;
	
	public byte[] rawBuffer;
	
	public byte[][] dataBlocks;
	
	public int currentIndex = -1;
	
	public Vector eventList = new Vector();
	
	public Vector actionQueue;
	
	public Tile activeCommand;
	
	public Tile[] commandSlots = new Tile[11];
	
	public Tile[] dialogues = new Tile[23];
	
	public Sprite[] actors = new Sprite[12];
	
	public int mapColumns;
	
	public int mapRows;
	
	public byte[][] levels;
	
	public short[][] flagGrid;
	
	public boolean[][] markGrid;
	
	public static ImageSet fontSheet;
	
	public static ImageSet[] handImages;
	
	public int[][] mapLayers;
	
	// set by updateCursor() from the current target
	public int cursorIndex = -1;
	
	public boolean isRepeating;
	
    public final void tryRunNode(Tile tile, Command command) {
		Tile node = tile.current();
		if (node != null && matchesAction(node, command)) {
			runNode(tile);
		}
	}

	public final boolean matchesAction(Tile tile, Command command) {
		if (command.type == tile.eventType) {
			if (tile.firstSprite == null || command.firstSprite == tile.firstSprite) {
				if (tile.secondSprite == null || command.secondSprite == tile.secondSprite) {
					return tile.owner == null || command.owner == tile.owner;
				}
			}
		}
		return false;
	}

	public final void runNode(Tile tile) {
		Tile tile2 = tile.current();
		tile.advance();
		Tile newer = tile.current();
		addMessage(new Command(8, tile2));
		if (tile.isDone()) {
			addMessage(new Command(7, tile));
		} else {
			addMessage(new Command(9, newer));
		}
	}

	public final Tile loadNode(int nodeId) {
		try {
			Tile tile;
			int nodeIdx = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == nodeId) {
					nodeIdx = i;
					break;
				}
			}

			if (nodeIdx == -1) {
				return null;
			}

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBlocks[nodeIdx]));

			(tile = new Tile(ids[nodeIdx])).category = dis.readByte();
			if (tile.category == 1) {
				tile.actorIndex = dis.readByte();
				Tile tile2 = new Tile();
				tile2.eventType = 1;
				tile2.firstSprite = player;
				tile2.secondSprite = actors[tile.actorIndex];
				tile.add(tile2);
			} else if (tile.category == 2) {
				tile.dialogueIndex = dis.readByte();
				Tile tile3 = new Tile();
				tile3.eventType = 26;
				tile.add(tile3);
			}

			tile.autoStart = dis.readBoolean();
			int seqLen;
			if ((seqLen = dis.readByte()) > 0) {
				tile.conditionIds = new int[seqLen];
			}
			for (int i = 0; i < seqLen; i++) {
				tile.conditionIds[i] = dis.readShort();
			}

			int actionCount = dis.readByte();
			for (int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
				byte actionType = dis.readByte();
				int before = tile.size();
				switch (actionType) {
					case 0: {
						byte receiverId = dis.readByte();
						Tile node;
						Command cmd = new Command(5);
						cmd.params[1] = receiverId;
						readShortInto(cmd.params, 0, dis);
						(node = new Tile()).command = cmd;
						node.eventType = 10;
						tile.add(node);
						break;
					}
					case 2: {
						Tile node = new Tile();
						Command cmd = new Command(12);
						readActionParams(cmd, dis);
						boolean exact = dis.readBoolean();
						cmd.flags[1] = exact;
						if (!exact) {
							cmd.params[5] = dis.readByte() << 8;
						}
						node.command = cmd;
						node.eventType = 13;
						tile.add(node);
						break;
					}
					case 3: {
						int index = dis.readInt();
						if (index == 0) {
							byte actorId = dis.readByte();
							int preAnimId = dis.readInt();
							Tile node = new Tile();
							Command cmd = new Command(14);
							readActionParams(cmd, dis);
							boolean exact = dis.readBoolean();
							cmd.params[7] = actorId;
							cmd.params[5] = preAnimId;
							cmd.flags[1] = exact;
							node.command = cmd;
							node.eventType = 15;
							tile.add(node);
						}
						break;
					}
					case 4: {
						Tile node = new Tile();
						Command cmd = new Command(17);
						cmd.params[0] = dis.readByte();
						cmd.flags[0] = dis.readBoolean();
						if (cmd.params[0] == 2) {
							if (cmd.flags[0]) {
								cmd.params[2] = -1;
							} else {
								cmd.params[2] = dis.readByte();
							}
							cmd.params[1] = dis.readByte();
						}
						node.command = cmd;
						node.eventType = 18;
						tile.add(node);
						break;
					}
					case 5: {
						byte targetId = dis.readByte();
						byte waypointCount = dis.readByte();
						Tile priorStep = null;

						if (targetId == 2 || targetId == 3) {
							(priorStep = new Tile()).eventType = 1;
							priorStep.firstSprite = player;
							priorStep.secondSprite = actors[tile.actorIndex];
							tile.add(priorStep);
						}

						Tile moveNode = new Tile();

						Command moveCmd = new Command(11);
						moveCmd.params[0] = targetId;
						moveCmd.arrays[0] = new int[waypointCount];
						moveCmd.arrays[1] = new int[waypointCount];
						tile.add(moveNode);
						for (int p = 0; p < waypointCount; ++p) {
							moveCmd.arrays[0][p] = dis.readShort();
							moveCmd.arrays[1][p] = dis.readShort();
						}

						if (targetId == 2 || targetId == 3) {
							moveCmd.params[3] = dis.readByte();
							readShortInto(moveCmd.params, 1, dis);
							moveCmd.params[4] = dis.readByte();
							readShortInto(moveCmd.params, 2, dis);
							moveCmd.flags[0] = dis.readBoolean();
							Tile offlineNode;
							(offlineNode = new Tile()).eventType = 10;
							tile.add(offlineNode);

							Command offlineCmd = new Command(5);
							offlineCmd.params[1] = dis.readByte();
							readShortInto(offlineCmd.params, 0, dis);

							Tile node5 = new Tile();
							node5.command = offlineCmd;
							node5.eventType = 10;
							tile.add(node5);
						}

						moveNode.command = moveCmd;
						if (targetId == 2 || targetId == 3) {
							moveNode.eventType = 19;
							moveNode.owner = tile;
							moveNode.linkedId = priorStep.id;
						} else {
							moveNode.eventType = 0;
						}
						break;
					}
					case 7: {
						Tile node = new Tile();
						Command cmd = new Command(16);
						byte pathLength = dis.readByte();
						cmd.arrays[1] = new int[pathLength];
						cmd.arrays[2] = new int[pathLength];
						cmd.arrays[0] = new int[pathLength];
						cmd.arrays[3] = new int[pathLength];
						for (int i = 0; i < pathLength; ++i) {
							cmd.arrays[3][i] = dis.readByte();
							cmd.arrays[1][i] = dis.readByte();
							cmd.arrays[2][i] = dis.readByte();
							cmd.arrays[0][i] = dis.readShort();
						}
						node.command = cmd;
						node.eventType = 0;
						tile.add(node);
						break;
					}
					case 8: {
						byte animId = dis.readByte();
						Tile node0 = new Tile();
						Command cmd4 = new Command(22);
						cmd4.params[0] = animId;
						node0.command = cmd4;
						node0.eventType = 0;
						tile.add(node0);
						break;
					}
					case 9: {
						int xRequirement = dis.readByte();
						for (int i = 0; i < xRequirement; ++i) {
							Tile node = new Tile();
							Command cmd = new Command(23);
							cmd.params[5] = dis.readShort();
							cmd.params[6] = dis.readShort();
							readActionParams(cmd, dis);
							node.command = cmd;
							node.eventType = 0;
							tile.add(node);
						}
						break;
					}
					case 10: {
						byte receiverId = dis.readByte();
						short nextNodeId = dis.readShort();
						Tile node4 = new Tile();
						Command cmd3 = new Command(27);
						cmd3.params[0] = receiverId;
						cmd3.params[1] = nextNodeId;
						node4.command = cmd3;
						tile.add(node4);
						break;
					}
					case 11: {
						short msgId = dis.readShort();
						Tile halt = new Tile();
						Command cmd2 = new Command(28);
						cmd2.params[0] = msgId;
						halt.command = cmd2;
						halt.eventType = 29;
						tile.add(halt);
						break;
					}
					case 12: {
						byte mode = dis.readByte();
						Tile node9 = new Tile();
						Command cmd8 = new Command(30);
						cmd8.params[0] = mode;
						if (mode == 0) {
							readShortInto(cmd8.params, 1, dis);
						}
						node9.command = cmd8;
						tile.add(node9);
						break;
					}
					case 13: {
						byte interruptFlag = dis.readByte();
						Tile node = new Tile();
						Command cmd = new Command(31);
						cmd.params[0] = interruptFlag;
						if (interruptFlag == 0) {
							cmd.texts[0] = dis.readUTF();
						}
						node.command = cmd;
						tile.add(node);
						break;
					}
					case 14: {
						tile.add(Tile.create(dis.readByte(), 0));
						break;
					}
					case 15: {
						Tile node12 = new Tile();
						Command cmd11 = new Command(32);
						cmd11.params[0] = dis.readByte();
						node12.command = cmd11;
						tile.add(node12);
						break;
					}
					case 16: {
						Tile node13 = new Tile();
						Command cmd12 = new Command(33);
						cmd12.params[0] = dis.readShort();
						node13.command = cmd12;
						tile.add(node13);
						break;
					}
					case 17: {
						byte lid = dis.readByte();
						byte rid = dis.readByte();
						tile.add(Tile.createPair(lid, rid));
						break;
					}
					case 18: {
						dis.readByte();
						Tile node14 = new Tile();
						Command cmd13 = new Command(35);
						byte t = dis.readByte();
						cmd13.arrays[0] = new int[t << 1];
						for (int n = 0; n < t << 1; n += 2) {
							cmd13.arrays[0][n] = dis.readShort();
							cmd13.arrays[0][n + 1] = dis.readShort();
						}

						t = dis.readByte();
						cmd13.arrays[1] = new int[t << 1];
						for (int n = 0; n < t << 1; n += 2) {
							cmd13.arrays[1][n] = dis.readShort();
							cmd13.arrays[1][n + 1] = dis.readShort();
						}
						node14.command = cmd13;
						tile.add(node14);
						break;
					}
					case 19: {
						Tile hideUI = new Tile();
						Command hideCmd = new Command(36);
						byte uiLength = dis.readByte();
						hideCmd.arrays[0] = new int[uiLength];
						hideCmd.arrays[1] = new int[uiLength];

						for (int i = 0; i < hideCmd.arrays[0].length; i++) {
							hideCmd.arrays[0][i] = dis.readShort();
							hideCmd.arrays[1][i] = dis.readByte();
						}
						hideUI.eventType = 37;
						hideUI.command = hideCmd;
						tile.add(hideUI);
						if (!tile.uiHidden) {
							tile.uiHidden = true;
						}
						break;
					}
					case 21: {
						Tile node18 = new Tile();
						Command cmd17 = new Command(39);
						cmd17.params[0] = dis.readShort();
						node18.command = cmd17;
						node18.eventType = 40;
						tile.add(node18);
						break;
					}
					case 22: {
						Tile node20 = new Tile();
						node20.command = new Command(41);
						node20.eventType = 42;
						tile.add(node20);
						break;
					}
					case 23: {
						dis.readByte();
						dis.readByte();
						break;
					}
					default:
						break;
				}
				// drop the nodes this action appended
				if (isRepeating) {
					int cos = tile.size() - before;
					for (int i = 0; i < cos; ++i) {
						tile.remove(tile.size() - 1);
					}
				}
			}
			tile.index = 0;
			return tile;
		} catch (Exception localException) {
			return null;
		}
	}

	public final int indexOfId(int id) {
		for (int j = 0; j < ids.length; j++) {
			if (ids[j] == id) {
				return j;
			}
		}

		return -1;
	}

	public final void dispatchNode(Tile tile) {
		if (tile.category == 0) {
			Tile tmp = new Tile();
			tmp.eventType = 6;
			tmp.owner = tile;

			tile.insert(tmp, 0);
			enqueue(tile);
		} else if (tile.category == 1) {
			if (tile.size() == 1) {
				commandSlots[tile.actorIndex] = null;
			} else {
				commandSlots[tile.actorIndex] = tile;
			}
			actors[tile.actorIndex].refresh();
		} else if (tile.category == 2) {
			dialogues[tile.dialogueIndex].add(tile);
		}
	}

	public final void enqueueSequence(Tile[] sequence) {
		actionQueue.addElement(buildSequence(sequence, true));
	}

	public final void enqueue(Tile tile) {
		actionQueue.addElement(tile);
	}

	public final void advanceQueue() {
		if (actionQueue.size() > 0) {
			activeCommand = (Tile) actionQueue.elementAt(0);
			actionQueue.removeElementAt(0);
			addMessage(new Command(6, activeCommand));
		}
	}

	public final Tile buildSequence(Tile[] commands, boolean isInitial) {
		Tile dummy = new Tile();

		if (isInitial) {
			Tile init;
			(init = new Tile()).eventType = 6;
			dummy.add(init);
		}

		for (int j = 0; j < commands.length; j++) {
			dummy.add(commands[j]);
		}

		return dummy;
	}

	public final void linkAction(Tile cmd, Tile receiver, Command action) {
		action.sourceNode = cmd;

		if (action.type == 14) {
			action.firstSprite = actors[action.params[7]];
		} else if (action.type == 21) {
			receiver.owner = cmd;
		}
	}

	public final void setMoveMode(boolean allowAdjust) {
		if (allowAdjust) {
			addMessage(new Command(18));
			phase = 4;
		} else {
			ammo = 0;
			phase = 2;
		}
	}

	public final void setStandMode(boolean allowAdjust) {
		if (allowAdjust) {
			addMessage(new Command(18));
			phase = 0;
		} else {
			ammo = 0;
			phase = 1;
		}
	}

	public final void setTargetPercent(int percent, boolean allowAdjust) {
		health = percent * 320 / 100;

		if (allowAdjust) {
			clipMargin = health;
			addMessage(new Command(18));
		} else {
			phase = 3;
		}
	}

	public final void setCurrentItem(Sprite item) {
		target = item;
		updateCursor();
	}

	public final void updateCursor() {
		if (target == null) {
			cursorIndex = -1;
		} else if (target.isLocked()) {
			cursorIndex = cursorTypes[6];
		} else {
			switch (target.kind) {
				case 2:
					cursorIndex = 6;
					break;
				case 3:
				case 21:
					cursorIndex = 7;
					break;
				case 9:
					int itemType;
					if ((itemType = target.attributes[0]) == 23) {
						cursorIndex = cursorTypes[0];
					} else if (itemType == MAX_LEVEL) {
						cursorIndex = cursorTypes[4];
					} else if (itemType == itemCodes2[0] || itemType == itemCodes2[1]) {
						cursorIndex = cursorTypes[1];
					} else if (itemType == 61 || itemType == 62 || itemType == 72) {
						cursorIndex = 7;
					}
					break;
				case 11:
					if (target.attributes[25] == 4) {
						cursorIndex = 7;
					} else {
						cursorIndex = cursorTypes[2];
					}
					break;
				case 12:
					if (target.attributes[2] > 0 && hasItem(2)) {
						cursorIndex = cursorTypes[3];
					}
					break;
				default:
					break;
			}
		}
	}

	public final Sprite findItem(int tx, int ty, int id) {
		for (Sprite item = spriteHead; item != null; item = item.next) {
			if (item.tileX == tx && item.tileY == ty && item.matches(id)) {
				return item;
			}
		}

		return null;
	}

	public final void loadData(String dataFile) {
		try {
			byte[] array;
			DataInputStream stream;
			int length = (stream = new DataInputStream(new ByteArrayInputStream(Board.loadResource(dataFile)))).readByte();
			ids = new short[length];
			rawBuffer = new byte[length];
			dataBlocks = new byte[length][];

			for (int i = 0; i < length; i++) {
				short id = stream.readShort();
				rawBuffer[i] = stream.readByte();
				short len;
				stream.readFully(array = new byte[len = stream.readShort()]);
				ids[i] = (short) id;
				dataBlocks[i] = array;
			}
		} catch (Exception local) {
		}
	}


	public final void readShortInto(int[] action, int index, DataInputStream stream) throws Exception {
		action[index] = stream.readShort();
	}

	public final void readActionParams(Command action, DataInputStream stream) throws Exception {
		byte toRead = stream.readByte();
		action.params[0] = toRead;

		if (toRead != 0) {
			boolean isRelativeMovement = stream.readBoolean();
			action.flags[0] = isRelativeMovement;

			if (!action.flags[0]) {
				action.params[3] = stream.readByte();
			}

			if (toRead == 1) {
				action.params[1] = stream.readInt() << 8;
				action.params[2] = stream.readInt() << 8;
			} else if (toRead == 2) {
				// cells are 24 units wide; stored shifted by 8 bits
				byte tx = stream.readByte();
				byte ty = stream.readByte();
				if (isRelativeMovement) {
					action.params[1] = ty * 24 << 8;
					action.params[2] = tx * 24 << 8;
				} else {
					action.params[1] = ((ty * 24) + 12) << 8;
					action.params[2] = ((tx * 24) + 12) << 8;
				}
			} else if (toRead == 3) {
				action.params[4] = stream.readByte();
			}
		}
	}

	public final boolean hasFlag(int tx, int ty, int flag) {
		if (tx >= 0 && ty >= 0 && tx < mapRows && ty < mapColumns) {
			if (flag == 2) {
				return true;
			} else if ((flag & flagGrid[tx][ty]) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final int getValue(int tx, int ty) {
		return getValueAt(tx, ty, 0);
	}

	public final int getValueAt(int tx, int ty, int layer) {
		if (tx < 0 || ty < 0 || tx >= mapRows || ty >= mapColumns) {
			return -1;
		} else {
			return levels[tx][ty];
		}
	}

	public final void spawn(int gameX, int gameY, int uiMode, boolean isClicked) {
		spawnWithFlags(currentIndex, gameX, gameY, uiMode, isClicked);
	}

	public final void spawnWithFlags(int tx, int ty, int tile, int layer, boolean some) {
		int flags = 0;
		if (layer == 61 || Util.contains(layer, blockedIds) || Util.contains(layer, codeSetC)) {
			flags = 1 << 24;
		}

		spawnAt(tx, ty, tile, flags, layer, some);
	}

	public final void spawnAt(int tx, int ty, int tile, int flags, int layer, boolean some) {
		paintCell(tx, ty, tile, flags, layer, some, true);
	}

}
