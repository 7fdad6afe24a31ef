#!/usr/bin/env python3
"""Writes the game's binary resources (packs /0, /5, ... in src/main/resources) from the
readable sources beside this script. Run from the project root: python3 tools/generate.py

A pack is a u16 entry count, count+1 s32 offsets from the pack's start, then the entries; all
numbers are little-endian. Sheets are in the layout that ImageSet.load reads.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def pack(entries):
    head = 2 + 4 * (len(entries) + 1)
    offsets, at = [], head
    for e in entries:
        offsets.append(at)
        at += len(e)
    offsets.append(at)
    return struct.pack("<H", len(entries)) + b"".join(struct.pack("<i", o) for o in offsets) + b"".join(entries)


def sheet(color, modules, frames, anims):
    """modules: [(w, h)]; frames: [[(module, x, y, flags)]]; anims: [[(frame, ticks, x, y, flags)]]."""
    r, g, b = (color >> 16) & 255, (color >> 8) & 255, color & 255
    light = tuple(min(255, c + 96) for c in (r, g, b))
    out = struct.pack("<B6B", 2, r, g, b, *light)
    out += struct.pack("<H", len(modules)) + b"".join(struct.pack("<BB", w, h) for w, h in modules)
    out += struct.pack("<HH", len(frames), sum(len(f) for f in frames))
    for f in frames:
        out += struct.pack("<B", len(f)) + b"".join(struct.pack("<HbbB", *fm) for fm in f)
    out += struct.pack("<HH", len(anims), sum(len(a) for a in anims))
    for a in anims:
        out += struct.pack("<B", len(a)) + b"".join(struct.pack("<HBbbB", *af) for af in a)
    return out


def read_sheets(path):
    """Parses sheets.txt into {pack: {entry: sheet bytes}}."""
    packs, cur = {}, None
    def flush():
        if cur:
            packs[cur["pack"]][cur["id"]] = sheet(cur["color"], cur["modules"], cur["frames"], cur["anims"])
    for raw in open(path):
        words = raw.split("#")[0].split()
        if not words:
            continue
        op, args = words[0], words[1:]
        if op == "pack":
            flush()
            cur, pk = None, args[0]
            packs.setdefault(pk, {})
        elif op == "sheet":
            flush()
            cur = {"pack": pk, "id": int(args[0]), "color": int(args[2], 16), "modules": [], "frames": [], "anims": []}
        elif op == "module":
            cur["modules"].append((int(args[0]), int(args[1])))
        elif op == "frame":
            n = [int(v) for v in args]
            cur["frames"].append([(n[i], n[i + 1], n[i + 2], 0) for i in range(0, len(n), 3)])
        elif op in ("anim", "anims"):
            count = int(args[0]) if op == "anims" else 1
            rest = args[1:] if op == "anims" else args
            ticks, frames = int(rest[0]), [int(v) for v in rest[1:]]
            for _ in range(count):
                cur["anims"].append([(f, ticks, 0, 0, 0) for f in frames])
        else:
            raise SystemExit("sheets.txt: unknown line: " + raw)
    flush()
    return packs


def tone(notes, ms):
    """An 8 kHz 8-bit mono WAV: each note (Hz, 0 for silence) for ms milliseconds."""
    rate, data = 8000, bytearray()
    for hz in notes:
        for i in range(rate * ms // 1000):
            data.append(128 if hz == 0 else (176 if (i * hz * 2 // rate) % 2 else 80))
    head = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(data), b"WAVE", b"fmt ", 16, 1, 1,
                       rate, rate, 1, 8, b"data", len(data))
    return head + bytes(data)


# Placeholder sounds: pack /6 the music tracks (one per mode group, 7 the results jingle),
# pack /7 the effects (0 pickup and confirm, 1 enemy down, 3 and 5 hits and shots, ...).
MUSIC = [[262, 330, 392, 330], [294, 370, 440, 370], [330, 415, 494, 415], [220, 277, 330, 277],
         [196, 247, 294, 247], [247, 311, 370, 311], [175, 220, 262, 220], [523, 659, 784, 1047]]
EFFECTS = [[880], [440, 220], [660], [330, 0, 330], [990, 1320], [220], [550, 440], [1760]]


MAP_CODES = {".": 0, "#": 16, "~": 18, "<": 19, ">": 20, "^": 21, "v": 22, "x": 23}


def read_level(path):
    """A mode's source: its map grid, its sprite records and its scripts. A script is
    "script TRIGGER FLAGS", then its commands ("command KIND [SPRITE]"), each with its keyframes
    ("key TICK OPCODE OPERANDS..."); a command ends with the two scratch bytes the engine uses."""
    rows, records, scripts, section = [], [], [], None
    for raw in open(path):
        line = raw.split("#")[0].rstrip() if not raw.startswith("#") and section != "map" else raw.rstrip("\n")
        if section == "map":
            if line.strip() == "end":
                section = None
            else:
                rows.append(line)
            continue
        words = raw.split(" #")[0].split()
        if not words or raw.startswith("#"):
            continue
        if words[0] == "map" and len(words) == 3:
            rows = ["." * int(words[1])] * int(words[2])
        elif words[0] == "map":
            section = "map"
        elif words[0] == "sprite":
            records.append([int(v) for v in words[1:]])
        elif words[0] == "script":
            scripts.append((int(words[1]), int(words[2]), []))
        elif words[0] == "command":
            kind = int(words[1])
            # Keyframes start at byte 4, or 6 for commands 2 and 3, whose sprite id is bytes 2-3.
            head = struct.pack("<BBh", kind, 0, int(words[2]) if kind in (2, 3) else 0) + (b"\0\0" if kind in (2, 3) else b"")
            scripts[-1][2].append([head])
        elif words[0] == "key":
            tick, op, args = int(words[1]), int(words[2]), [int(v) for v in words[3:]]
            fmt = {22: "B", 42: "B", 23: "i", 24: "i", 43: "i", 44: "i"}.get(op, "h")
            scripts[-1][2][-1].append(struct.pack("<hBB", tick, 1, op) + b"".join(struct.pack("<" + fmt, a) for a in args))
        else:
            raise SystemExit(path + ": unknown line: " + raw)
    return rows, records, scripts


def level_entries(path):
    rows, records, scripts = read_level(path)
    width = max(len(r) for r in rows)
    grid = bytes([width, len(rows)]) + bytes(
        int(c) if c.isdigit() else MAP_CODES[c] for r in rows for c in r.ljust(width, "#"))
    data = b"".join(struct.pack("<B", len(r)) + b"".join(struct.pack("<h", v) for v in r) for r in records)
    out = struct.pack("<B", len(scripts))
    for trigger, flags, commands in scripts:
        out += struct.pack("<BBB", trigger, flags, len(commands))
        for c in commands:
            c = b"".join(c) + b"\0\0"
            out += struct.pack("<H", len(c)) + c
    return [data, grid, out]


def main():
    entries = []
    for mode in range(10):
        path = os.path.join(HERE, "levels", "mode%d.txt" % mode)
        entries += level_entries(path if os.path.exists(path) else os.path.join(HERE, "levels", "mode0.txt"))
    with open(os.path.join(OUT, "1"), "wb") as f:
        f.write(pack(entries))
    with open(os.path.join(OUT, "6"), "wb") as f:
        f.write(pack([tone(n, 180) for n in MUSIC]))
    with open(os.path.join(OUT, "7"), "wb") as f:
        f.write(pack([tone(n, 60) for n in EFFECTS]))
    packs = read_sheets(os.path.join(HERE, "sheets.txt"))
    for name, entries in packs.items():
        count = max(entries) + 1
        blank = sheet(0x808080, [(8, 8)], [[(0, -4, -8, 0)]], [[(0, 1, 0, 0, 0)]])
        data = pack([entries.get(i, blank) for i in range(count)])
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
