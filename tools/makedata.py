#!/usr/bin/env python3
"""Writes the game's binary data into src/main/pak/res_0 (then run tools/makepak.py) and the two
images that lie beside the classes. Art and music are blank placeholders: each image is one flat
colour, each track an empty MIDI file. The tables, maps and scripts are in the forms that
GameWorld.loadGameData, GameWorld.loadData / loadNode, Board.loadRoom and Sprite read.
Run it from the project's top folder."""
import os, struct, zlib

PAK = "src/main/pak/res_0/"
RES = "src/main/resources/"


def png(path, w, h, rgba):
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    if path:
        open(path, "wb").write(data)
    return data


def tiles_png(path, colours, size):
    """One row of square tiles, tile t in colour colours[t]."""
    w = size * len(colours)
    row = b"".join(bytes(c) * size for c in colours)
    raw = b"".join(b"\0" + row for _ in range(size))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    open(path, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, size, 8, 6, 0, 0, 0))
                           + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---- images of the start, the HUD and the menus ------------------------------------------------
png(PAK + "ma.png", 32, 12, (255, 255, 255, 255))   # right, left, down, up
png(PAK + "tips.png", 80, 16, (200, 200, 200, 255))
png(PAK + "flags.png", 6 * 48, 32, (120, 160, 220, 255))
png(PAK + "br.png", 120, 60, (90, 90, 90, 255))
png(PAK + "title.png", 200, 80, (240, 220, 120, 255))
png(RES + "mb.png", 240, 320, (40, 70, 110, 255))
png(RES + "sp.png", 240, 320, (99, 189, 255, 255))
for name, w, h, colour in [
        ("as.png", 2 * 20, 20, (230, 230, 230, 255)), ("cl.png", 2 * 128, 128, (0, 0, 0, 0)),
        ("ha.png", 10 * 20, 20, (250, 230, 150, 255)), ("hb.png", 100, 8, (80, 200, 80, 255)),
        ("hu.png", 240, 24, (110, 80, 50, 255)), ("lb.png", 40, 40, (150, 150, 150, 255)),
        ("lt.png", 60, 20, (140, 110, 80, 255)), ("lti.png", 8 * 24, 24, (200, 180, 140, 255)),
        ("map.png", 16 * 40, 40, (90, 160, 90, 255)), ("mi.png", 5 * 8, 8, (250, 60, 60, 255)),
        ("po.png", 9 * 48, 48, (230, 190, 160, 255)), ("sa.png", 32, 32, (200, 200, 250, 255)),
        ("sh.png", 32, 32, (180, 180, 180, 255)), ("sha.png", 32, 32, (180, 180, 180, 255)),
        ("she.png", 32, 32, (180, 180, 180, 255)), ("ts2.png", 32, 32, (180, 180, 180, 255)),
        ("ts2b.png", 32, 32, (180, 180, 180, 255)), ("ts3.png", 32, 32, (180, 180, 180, 255)),
        ("ts3b.png", 32, 32, (180, 180, 180, 255)), ("tt.png", 2 * 20, 20, (250, 210, 60, 255))]:
    png(PAK + name, w, h, colour)

# ---- the bitmap font: upper case, digits and the accented capitals, its image blank ---------------
chars = [chr(c) for c in range(32, 97)] + list("\u010c\u017d\u016e\u0158\u00c9\u00c0\u00d3\u00c7\u00c3\u00c1\u00bf")
png(PAK + "font.png", 7 * len(chars), 10, (0, 0, 0, 0))
open(PAK + "font.bft", "wb").write(struct.pack(">bh", 10, len(chars))
                                   + b"".join(struct.pack(">Hhb", ord(c), i * 7, 7) for i, c in enumerate(chars)))

# ---- the seven tracks: a MIDI file with one empty track ------------------------------------------
mid = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
for t in ["beach", "cave", "forest", "heart", "mountain", "title", "tribal"]:
    open(PAK + t + ".mid", "wb").write(mid)

# ---- arrays.bin, in GameWorld.loadGameData's order ------------------------------------------------
out = bytearray()
def B(a):
    assert len(a) <= 127
    out.append(len(a))
    out.extend(struct.pack(">%db" % len(a), *a))
def M(rows):
    out.append(len(rows))
    for r in rows:
        B(r)
def S(a):
    out.extend(struct.pack(">h", len(a)) + struct.pack(">%dh" % len(a), *a))

costs = [1] * 78                       # thing id -> energy (x2 s), price in shells, craft time
for k, v in {0: 20, 2: 20, 3: 10, 12: 30, 13: 60, 4: 15, 14: 40, 15: 80, 16: 5, 17: 5, 18: 6, 19: 8, 20: 10,
             26: 8, 27: 8, 28: 8, 29: 8, 30: 8, 31: 8, 44: 2, 45: 4, 46: 10, 47: 15, 58: 50}.items():
    costs[k] = v
fish_class = [0] * 10 + [1] * 10 + [0] * 10 + [2] * 10 + [-1]   # creature -> class, 40 = nothing
rarity = [c if c >= 0 else 2 for c in fish_class[:40]]
# animations: 0 standing, 1 walking (four frames), then one-frame poses
anim_lengths = [1, 4] + [1] * 30
anim_frames = [0, 0, 1, 2, 3] + [0] * 30
anim_delays = [1, 3] + [1] * 30
anim_flags = [1] * 32
# Command's count tables by type 0..45: ints, int arrays, longs, strings, string arrays, booleans
command_counts = [
    [0, 0, 3, 0, 0, 2, 0, 0, 0, 0, 0, 5, 6, 0, 8, 0, 0, 3, 0, 0, 1, 5, 1, 7, 0, 2, 0, 2, 1, 0, 2, 1, 1, 1, 2, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0],
    [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0],
    [0] * 20 + [1, 1] + [0] * 24,
    [0] * 31 + [1] + [0] * 14,
    [0] * 46,
    [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 1] + [0] * 22]
S(costs)
M([]); M([])                                            # byteMatrixD, byteMatrixE
M([[0, 50, 1, 30, 2, 5, 40, 15]] * 23)                  # daytime fishing by room: creature, weight
M([[0, 40, 1, 30, 2, 15, 40, 15]] * 23)                 # night fishing by room
M([])                                                   # recipes
for _ in range(5):
    B(fish_class)                                       # colorBytes, dataBlockN, creatureClasses, -, dataBlockP
B([i % 9 for i in range(40)])                           # creature -> where-found help text
B([i % 14 for i in range(40)])                          # creature -> tip
B(anim_frames); B(anim_delays); B([0] * 32); B([0] * 32); B(anim_flags); B(anim_lengths)
for t in command_counts:
    B(t)
S(rarity); S(rarity); S(rarity)                         # creatureRarity, scores, shortTableC
M([[1, 0, 1, 2, 3], [1, 4, 5, 6, 7], [1, 8, 9, 10, 11], [1, 12, 13, 14, 15],
   [0, 16, 17, 18, 19], [0, 20, 21, 22, 23], [0, 24, 25, 26, 27], [0, 0, 0, 0, 0]])   # poses by action
B([0, 44, 1, 45, 2, 46, 44, 0, 45, 1, 46, 2])           # creature <-> thing
M([[44, 1, 45, 1, 46, 1]])                              # spear loot
B([6, 58])                                              # things scripts may leave in other rooms
B([57, 69, 70, 71])                                     # the same, and not for sale
B([72, 0, 73, 1, 74, 2, 75, 3, 76, 4, 77, 5])           # quest token -> person
B(list(range(16, 26)))                                  # plants
B([44, 45, 46])                                         # fish things
B([47])                                                 # food
B([4, 0, 14, 1, 15, 2, 3, 0, 12, 1, 13, 2])             # tool -> tier
B([16, 30, 17, 25, 18, 20, 19, 12, 20, 8, 22, 3, 23, 2])  # what regrows on a bush, weight
B([19, 20, 21, 22])                                     # beach tiles
B([])
# the rooms' music: 0-15 the island (15 a cave, the middle four forest), 16-22 the inner rooms
BEACH, CAVE, FOREST, HEART, MOUNTAIN, TRIBAL = 0, 1, 2, 3, 4, 6
tracks = [CAVE if n == 15 else FOREST if 0 < n % 4 < 3 and 0 < n // 4 < 3 else BEACH for n in range(16)] \
    + [CAVE, TRIBAL, TRIBAL, HEART, MOUNTAIN, CAVE, BEACH]
topics = {BEACH: 0, FOREST: 1, CAVE: 2, TRIBAL: 3, HEART: 4, MOUNTAIN: 5}
B([topics[t] for t in tracks])                          # room -> help topic, by the kind of place
open(PAK + "arrays.bin", "wb").write(out)

# ---- the tile set: 76 tiles; properties: cell flags (1 walkable), -, next frame, frame time -----
GRASS, SAND, DIG, ROCK, SOIL, BUSH, WATER, SHORE, FIRE = 0, 1, 2, 3, 7, 8, 23, 22, 61
colours = [(150, 150, 150, 255)] * 76
props = [[0, 0, -1, 0] for _ in range(76)]
for t, c in [(GRASS, (90, 170, 70, 255)), (SAND, (230, 210, 150, 255)), (DIG, (190, 150, 90, 255)),
             (SOIL, (140, 100, 60, 255)), (BUSH, (40, 120, 40, 255)), (19, (240, 225, 170, 255)),
             (20, (240, 225, 170, 255)), (21, (240, 225, 170, 255)), (SHORE, (225, 215, 175, 255))]:
    colours[t] = c
    props[t][0] = 1
colours[ROCK] = (110, 110, 110, 255)
colours[WATER] = (50, 100, 200, 255)
colours[FIRE], colours[62] = (240, 120, 40, 255), (250, 170, 40, 255)
props[FIRE][2:] = [62, 5]
props[62][2:] = [FIRE, 5]
tiles_png(PAK + "tiles.png", colours, 32)
open(PAK + "tiles.map", "wb").write(struct.pack(">bb", 76, 4) + b"".join(struct.pack(">4h", *p) for p in props))

# ---- the rooms: 0-15 the island, four by four, 20 cells a side; 16-22 inner rooms ---------------
# Each: columns, rows, variant (2 dark), track, the kind (a creature id of the fishing tables) and
# number of its creatures; the ground and top layers; then the objects:
# id (29 driftwood pile, 30 and 32 trees, 31 crate), fruit (-1 none), resource, x, y.
def room(n, size, variant, track, open_sides, objects, extra=(), creatures=(0, 0)):
    ground = [[GRASS if 3 <= r < size - 3 and 3 <= c < size - 3 else SAND for c in range(size)] for r in range(size)]
    for r in range(size):
        for c in range(size):
            edge = {"up": r < 2, "down": r >= size - 2, "left": c < 2, "right": c >= size - 2}
            if any(edge[s] and s not in open_sides for s in edge):
                ground[r][c] = WATER
    for r, c, t in extra:
        ground[r][c] = t
    top = [[-1] * size for _ in range(size)]
    data = struct.pack(">bbbbbb", size, size, variant, track, creatures[0], creatures[1])
    data += bytes((t & 0xff) for row in ground for t in row) + bytes((t & 0xff) for row in top for t in row)
    data += struct.pack(">h", len(objects))
    for oid, fruit, resource, x, y in objects:
        data += struct.pack(">bbhhh", oid, fruit, resource, x, y)
    open(PAK + "room%d.map" % n, "wb").write(data)

for n in range(16):
    col, row = n % 4, n // 4
    sides = [s for s, ok in [("up", row > 0), ("down", row < 3), ("left", col > 0), ("right", col < 3)] if ok]
    extra = [(10, 12, ROCK), (5, 14, DIG), (14, 5, SHORE), (14, 6, SHORE), (15, 14, BUSH)]
    if n == 0:
        extra.append((6, 6, FIRE))
    # a crate gives the thing whose id is its place in this list: 0, the tool found, as inside
    objects = [(31, -1, 4, 6 * 24 + 12, 15 * 24 + 12), (30, -1, 41, 5 * 24 + 12, 5 * 24 + 12),
               (32, 0, 41, 15 * 24 + 12, 6 * 24 + 12), (29, -1, 7, 16 * 24, 16 * 24 + 12)]
    room(n, 20, 2 if n == 15 else 0, tracks[n], sides, objects, extra, (n % 3, 0 if n == 0 else 2))
for n in range(16, 23):
    room(n, 12, 2 if n in (16, 21) else 0, tracks[n], [], [(31, -1, 4, 4 * 24 + 12, 4 * 24 + 12)])

# ---- the sprite files: frame width, height, hotspot x, y, first animation; four flat frames -----
names = ["bird", "boar", "bonfire_smoke", "crate", "crosshair", "debris", "driftwood", "dude", "dude_dying",
         "dude_upper", "dude_upper_chopping", "emily", "emily_lyingdown", "fish", "fishingthing", "fish_shadow",
         "fruits", "hit", "ian", "icons", "isabelle", "leafs", "mike", "plants", "raft_rudder", "raft_sail",
         "ruby", "shell", "smoke", "snake_dead", "snake_h", "snake_v", "splash", "stephie", "tree_crown",
         "tree_crownb", "tree_log", "tree_shadow", "tribal_kid", "tribal_man", "tribal_woman", "water_ripple",
         "woodchips"]
sizes = {"dude": (24, 32), "dude_upper": (16, 12), "dude_upper_chopping": (16, 12), "dude_dying": (32, 20),
         "emily": (24, 32), "ian": (24, 32), "isabelle": (24, 32), "mike": (24, 32), "stephie": (24, 32),
         "tribal_kid": (20, 26), "tribal_man": (24, 34), "tribal_woman": (24, 32), "tree_crown": (64, 56),
         "tree_crownb": (64, 56), "tree_log": (16, 40), "tree_shadow": (56, 20), "crate": (24, 24),
         "driftwood": (24, 12), "shell": (10, 8), "ruby": (10, 10), "icons": (16, 16)}
for i, name in enumerate(names):
    w, h = sizes.get(name, (16, 16))
    hue = (i * 53 % 200 + 40, i * 97 % 200 + 40, i * 151 % 200 + 40, 255)
    hotspot_y = h - 4 if name != "dude_upper" and name != "dude_upper_chopping" else 32 - 4
    if name in ("tree_crown", "tree_crownb"):
        hotspot_y = h + 30
    open(PAK + name + ".dat", "wb").write(struct.pack(">BBBBB", w, h, w // 2, hotspot_y, 0) + png(None, 4 * w, h, hue))

# ---- the chapters --------------------------------------------------------------------------------
# A chapter file: a node count, then per node its id (short), how many times it must be reached
# before it starts (byte) and its bytes: category (0 a scene, 1 an actor's command list with the
# actor, 2 a room's script with the room), whether it starts again when done, the ids it starts
# when it ends, and its actions, each a type byte and the values GameWorld.loadNode reads.
def b(v): return struct.pack(">b", v)
def h(v): return struct.pack(">h", v)
def place(mode, relative=False, room=0, x=0, y=0, actor=0):
    """readActionParams: 1 a point (design units), 2 a cell (column x, row y: the row comes
    first), 3 an actor."""
    out = b(mode)
    if mode:
        out += b(relative) + (b(room) if not relative else b"")
        out += struct.pack(">ii", x, y) if mode == 1 else b(y) + b(x) if mode == 2 else b(actor)
    return out
def dialog(icon, text): return b(0) + b(icon) + h(text)                        # Command 5
def camera(where, limit=0): return b(2) + where + b(limit == 0) + (b(limit) if limit else b"")  # 12
def walk(actor, facing, where, at_once=False):                                  # Command 14
    return b(3) + struct.pack(">i", 0) + b(actor) + struct.pack(">i", facing) + where + b(at_once)
def fade(mode, at_once=False, percent=0, speed=0):                              # Command 17
    return b(4) + b(mode) + b(at_once) + ((b"" if at_once else b(speed)) + b(percent) if mode == 2 else b"")
def items(target, pairs, quest=None):                                           # Command 11
    out = b(5) + b(target) + b(len(pairs)) + b"".join(h(i) + h(n) for i, n in pairs)
    if target in (2, 3):
        icon, first, again, done, thanks = quest
        out += b(icon) + h(first) + b(icon) + h(again) + b(done) + b(icon) + h(thanks)
    return out
def tiles(cells): return b(7) + b(len(cells)) + b"".join(b(r) + b(row) + b(col) + h(t) for r, row, col, t in cells)
def lock(on): return b(8) + b(1 if on else 2)                                    # Command 22
def spawn(things): return b(9) + b(len(things)) + b"".join(h(t) + h(0) + where for t, where in things)
def counter(which, value): return b(10) + b(which) + h(value)                   # Command 27
def timer(ms): return b(11) + h(ms)                                              # Command 28
def page(text): return b(12) + b(0) + h(text)                                    # Command 30
def backdrop(name): return b(13) + b(0) + struct.pack(">H", len(name)) + name.encode()   # 31
def enter(room): return b(14) + b(room)                                          # Command 25
def chapter(n): return b(15) + b(n)                                              # Command 32
def start(node): return b(16) + h(node)                                          # Command 33
def pose(who, how): return b(17) + b(who) + b(how)                              # Command 34
def recipe(take, give):                                                          # Command 35
    return b(18) + b(0) + b(len(take)) + b"".join(h(i) + h(n) for i, n in take) + b(len(give)) \
        + b"".join(h(i) + h(n) for i, n in give)
def trade(goods): return b(19) + b(len(goods)) + b"".join(h(i) + b(n) for i, n in goods)   # 36
def quake(ms): return b(21) + h(ms)                                              # Command 39
def credits(): return b(22)                                                      # Command 41
def node(category, who, again, starts, actions):
    return b(category) + (b(who) if category else b"") + b(again) + b(len(starts)) \
        + b"".join(h(x) for x in starts) + b(len(actions)) + b"".join(actions)
def write_chapter(n, nodes):
    data = b(len(nodes))
    for nid, times, body in nodes:
        data += struct.pack(">hbh", nid, times, len(body)) + body
    open(PAK + "chapter%d.dat" % n, "wb").write(data)

MIKE, IAN, ISABELLE, EMILY, STEPHIE, TRIBAL_MAN, TRIBAL_WOMAN, TRIBAL_KID, PLAYER = 0, 1, 2, 3, 4, 5, 7, 9, 11
SHOP = node(1, ISABELLE, 1, [], [dialog(ISABELLE, 272), trade([(54, -1), (55, 5)])])
write_chapter(0, [
    # the opening: into room 0, locked, Ian and Isabelle in their places, fading in; Mike walks up
    # and speaks; control returns
    (0, 0, node(0, 0, 0, [1, 2, 3, 5], [
        enter(0), lock(True), walk(IAN, 4, place(2, room=0, x=6, y=12), True),
        walk(ISABELLE, 4, place(2, room=1, x=10, y=10), True),
        fade(1), dialog(PLAYER, 264), walk(MIKE, 4, place(1, room=0, x=252, y=204), True),
        camera(place(3, actor=MIKE)), walk(MIKE, 4, place(1, room=0, x=252, y=228)), dialog(MIKE, 265),
        camera(place(3, actor=PLAYER)), lock(False)])),
    # Mike's list: talking to him
    (1, 0, node(1, MIKE, 1, [], [dialog(MIKE, 266)])),
    # room 4's script, each time the room is entered
    (2, 0, node(2, 4, 1, [], [dialog(PLAYER, 267)])),
    # Ian stands in room 0 and asks for three shells, takes them and gives the axe
    (3, 0, node(1, IAN, 0, [4], [items(2, [(57, 3)], (IAN, 268, 269, 0, 270)), items(1, [(57, 3)]),
                                 items(0, [(2, 1)])])),
    # what Ian's quest sets going
    (4, 0, node(0, 0, 0, [], [counter(2, 1), tiles([(0, 4, 4, 2)]), spawn([(57, place(2, room=0, x=8, y=4))]),
                              timer(500), page(271), quake(300), pose(3, 0),
                              backdrop("sh.png"), b(13) + b(1), b(12) + b(1), credits(), b(23) + b(0) + b(0),
                              b(3) + struct.pack(">i", 1),
                              recipe([(17, 1)], [(47, 1)]), start(6)])),
    # Isabelle's list: her shop
    (5, 0, SHOP),
    (6, 0, node(0, 0, 0, [], [chapter(1)])),
])
# Chapters 1-7: the opening n000 puts the chapter's actor two cells above the middle of an island
# room and takes the player there; talking to the actor (n001) starts n002, which takes both into
# an inner room and then to the next chapter, whose opening takes them out again. The actor stays
# in the inner room. Each opening also gives Isabelle, who stays on the island, her shop again (n005),
# as startChapter clears every actor's list. Chapter 1's opening is followed by 1015, where the demo ends; chapter 7 has
# Ian's quest for three logs for the raft instead of an inner room. Chapter 8 is on the raft, room
# 22: talking to Emily ends the game (Command 27 mode 3) after the credits.
CHAPTERS = [  # actor, island room, inner room, what the actor's list does
    (MIKE, 5, 16, [dialog(MIKE, 275), items(0, [(3, 1)])]),       # gives a fishing rod
    (EMILY, 10, 17, [dialog(EMILY, 277), items(0, [(17, 2)])]),   # gives two of the recipe's herb
    (STEPHIE, 15, 18, [dialog(STEPHIE, 278)]),
    (TRIBAL_MAN, 4, 19, [dialog(TRIBAL_MAN, 279)]),
    (TRIBAL_WOMAN, 9, 20, [dialog(TRIBAL_WOMAN, 280)]),
    (TRIBAL_KID, 14, 21, [dialog(TRIBAL_KID, 281)]),
    (IAN, 3, None, [items(2, [(6, 3)], (IAN, 282, 283, 0, 284)), items(1, [(6, 3)])]),
]
for n, (who, island, inner, talk) in enumerate(CHAPTERS, 1):
    first = n * 1000
    go_on = [walk(who, 4, place(2, room=inner, x=6, y=4), True), enter(inner), dialog(who, 276)] if inner else []
    scenes = [(first, 0, node(0, 0, 0, [1015 if n == 1 else first + 1, first + 5],
                              [walk(who, 4, place(2, room=island, x=10, y=8), True), enter(island), dialog(PLAYER, 273)])),
              (first + 1, 0, node(1, who, 0, [first + 2], talk)),
              (first + 2, 0, node(0, 0, 0, [], go_on + [chapter(n + 1)])),
              (first + 5, 0, SHOP)]
    if n == 1:
        scenes.append((1015, 0, node(0, 0, 0, [1001], [dialog(PLAYER, 274)])))
    write_chapter(n, scenes)
write_chapter(8, [
    (8000, 0, node(0, 0, 0, [8001], [walk(EMILY, 4, place(2, room=22, x=6, y=4), True), enter(22),
                                      dialog(PLAYER, 273)])),
    (8001, 0, node(1, EMILY, 0, [8002], [dialog(EMILY, 285)])),
    (8002, 0, node(0, 0, 0, [], [dialog(PLAYER, 286), credits(), counter(3, 0)])),
])
