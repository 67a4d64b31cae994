#!/usr/bin/env python3
"""Builds src/main/resources/res_0.pak from the files in src/main/pak/res_0, in the form that
Board.openPack reads: a count (short), then for each file its name (UTF), length (int) and bytes.
Run it from the project's top folder after changing a file of the pack."""
import os, struct

src = "src/main/pak/res_0"
names = sorted(os.listdir(src))
out = bytearray(struct.pack(">h", len(names)))
for name in names:
    data = open(os.path.join(src, name), "rb").read()
    encoded = name.encode("utf-8")
    out += struct.pack(">H", len(encoded)) + encoded + struct.pack(">i", len(data)) + data
open("src/main/resources/res_0.pak", "wb").write(out)
