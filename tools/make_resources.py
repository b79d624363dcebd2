#!/usr/bin/env python3
# make_resources.py - makes the blank placeholder resources of the game.
#
# Writes every binary file the loaders read into src/main/resources: the tile maps,
# scene records, animations, level / entity / text tables (LZMA-alone), the PNGs and
# the MIDI tunes. Art and music are placeholders: flat-colour frames and silent tunes.
# The formats follow the Java loaders (AnimationData.load, TileMap.load,
# SceneLoader.loadScene, Game.loadBytes, LzmaDecoder.decompress); all numbers are
# little endian. Standard library only. Run: python3 tools/make_resources.py
import lzma
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def shorts(*values):
    return b"".join(struct.pack("<h", v) for v in values)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def write_lzma(name, data):
    # LZMA-alone: props byte, 4-byte dict size, 8-byte uncompressed size, range coder data.
    # Python writes an unknown size (-1); LzmaDecoder sizes its output from that field,
    # so the real size is put in. The end marker stays and is never reached.
    packed = lzma.compress(data, format=lzma.FORMAT_ALONE)
    write(name, packed[:5] + struct.pack("<Q", len(data)) + packed[13:])


# ---------------------------------------------------------------- tile maps
COLS, ROWS = 40, 20
EMPTY = 1023


def cell(tile, value):
    return tile | (value << 10)


def tile_map(gate_left, gate_right):
    cells = []
    for row in range(ROWS):
        for col in range(COLS):
            checker = (col + row) % 2
            if row < 12:
                cells.append(cell(2 + checker, 1))  # wall backdrop
                continue
            wall = col in (0, COLS - 1)
            if 14 <= row <= 17 and ((col == 0 and gate_left) or (col == COLS - 1 and gate_right)):
                wall = False  # the gap where a gate stands
            cells.append(cell(2 + checker, 1) if wall else cell(checker, 0))
    name = b"tiles.png"
    head = struct.pack("<BB", 0, len(name)) + name + struct.pack("<BBBBHH", 16, 16, 0, 0, COLS, ROWS)
    return head + struct.pack("<%dH" % len(cells), *cells)


# ---------------------------------------------------------------- animations
def rle(width, height, index, palette_size):
    # Each byte: low bits palette index, high bits extra repeats. Emits exactly w*h pixels.
    bits = max(1, (palette_size - 1).bit_length())
    longest = (255 >> bits) + 1
    out, left = bytearray(), width * height
    while left > 0:
        run = min(left, longest)
        out.append(((run - 1) << bits) | index)
        left -= run
    return bytes(out)


def animation(frames, parts, sequences, palettes):
    # frames: [(w, h)]; parts: [(anchor1, anchor2, [(frame, dx, dy, transform)])];
    # sequences: [[(part, delay, dx, dy, flags)]]; palettes: [[(r, g, b)] * size].
    out = bytearray(b"ANM\0")
    out += struct.pack("<H", len(frames))
    for w, h in frames:
        out += struct.pack("<BB", w, h)
    out += struct.pack("<HH", len(parts), sum(len(p[2]) for p in parts))
    first = 0
    for anchor1, anchor2, pieces in parts:
        flags = (1 if anchor1 else 0) | (2 if anchor2 else 0)
        out += struct.pack("<hBB", first, len(pieces), flags)
        for anchor in (anchor1, anchor2):
            if anchor:
                out += struct.pack("<bbBB", *anchor)
        for frame, dx, dy, transform in pieces:
            out += struct.pack("<hbbB", frame, dx, dy, transform)
        first += len(pieces)
    out += struct.pack("<HH", len(sequences), sum(len(s) for s in sequences))
    first = 0
    for steps in sequences:
        out += struct.pack("<hB", first, len(steps))
        for part, delay, dx, dy, flags in steps:
            out += struct.pack("<hBbbB", part, delay, dx, dy, flags)
        first += len(steps)
    size = len(palettes[0])
    out += struct.pack("<HhB", size, 0, len(palettes))  # index 0 is transparent
    for palette in palettes:
        for rgb in palette:
            out += bytes(rgb)
    pixels = [rle(w, h, 1, size) for w, h in frames]  # every pixel is the flat colour 1
    offset = 0
    for data in pixels:
        out += struct.pack("<i", offset)
        offset += len(data)
    out += struct.pack("<i", offset)
    for data in pixels:
        out += data
    return bytes(out)


MAGENTA = (255, 0, 255)  # the transparent entry


def actor_animation(w, h, colours, attacks, steps=2):
    body = (0, -(w // 2), -h, 0)
    box = (-(w // 2), -h, w, h)
    attack_box = (4, -(3 * h // 4), 24, 16)
    arm = (1, 4, -(3 * h // 4), 0)
    parts = [(box, None, [body]),
             (box, None, [(0, -(w // 2), -h - 2, 0)]),  # body bobbed 2 px up
             (box, attack_box, [body, arm])]            # arm in front
    # Plain sequences alternate body and bob; attack sequences hold the arm on steps 1 and 2.
    sequences = [[((2 if 0 < i < 3 else 0) if s in attacks else i % 2, 3, 0, 0, 0) for i in range(steps)]
                 for s in range(80)]
    palettes = [[MAGENTA, c] for c in colours]
    return animation([(w, h), (12, 8)], parts, sequences, palettes)


MONSTER_COLOURS = [(200, 40, 40), (40, 160, 40), (40, 80, 200), (200, 160, 40), (140, 60, 160),
                   (40, 160, 160), (120, 120, 120), (220, 120, 40), (90, 60, 30), (230, 230, 230)]


def loading_animation():
    spinner = (0, -16, -32, 0)
    parts = [((-16, -32, 32, 32), None, [spinner]),
             ((-16, -32, 32, 32), None, [(0, -16, -34, 0)]),
             ((-94, -8, 188, 8), None, [(1, -94, -8, 0)])]
    sequences = [[(0, 3, 0, 0, 0), (1, 3, 0, 0, 0)]]
    palettes = [[MAGENTA, (255, 255, 255)], [MAGENTA, (255, 200, 0)]]
    return animation([(32, 32), (188, 8)], parts, sequences, palettes)


# ---------------------------------------------------------------- tables
def table(rows):
    out = shorts(len(rows), len(rows[0]) if rows else 0)
    for row in rows:
        out += shorts(*row)
    return out


def level(cells, roaming, tracked):
    extras3 = [[0] for _ in roaming]
    extras4 = [[0] for _ in tracked]
    out = shorts(len(cells), *cells)
    for rows in (roaming, tracked, extras3, extras4):  # tables 3, 4, 6, 7
        out += table(rows)
    return out


def levels():
    level0 = [0, 1, 0, -1, 1, -1, -1, 0, 0, 62, 2, 0, 0]
    level1 = [1, 0, 1, 0, -1, -1, -1, 0, 1]
    return (shorts(2) + level(level0, [[0, 2, 1]], [[1, 1, 1]])
            + level(level1, [[2, 1, 1]], [[3, 1, 2], [0, 1, 2]]))


def entity_table():
    rows = []
    for r in range(27):  # monster types 24..50
        slot = r if r <= 10 else 0
        rows.append([slot, r % 10, 300, 60, 20, 4, 5, 1, 3, 0, 224, 5, 5, 5, 40, 140,
                     70, 5, 5, 5, 28, 44, 0, 0, 3])
    return table(rows)


TEXTS = ["你好，勇士！欢迎来到这座城镇。",
         "快看那边！",
         "谢谢你的帮助，这是给你的奖励。",
         "再见，一路保重！"]


def texts():
    out = shorts(len(TEXTS))
    for text in TEXTS:
        data = text.encode("utf-8")
        out += shorts(len(data)) + data
    return out


# ---------------------------------------------------------------- scenes
def record(anim, kind, slot, flags, index, w, h, x, y, level=1):
    values = [anim, kind, slot, flags, index, 0, w, h, x, y, 1, 128, level, 0, 0]
    return shorts(len(values), *values)


SCRIPT = (bytes([0x32]) + shorts(0)            # message 0
          + bytes([0x00]) + shorts(300, 0, 10)  # camera pan to (300, 0) in 10 frames
          + bytes([0x01]) + shorts(10)          # wait 10
          + bytes([0x15]) + shorts(0, 5)        # script slot 0 = registry slot 5
          + bytes([0x1E]) + shorts(0, 1, 0, 20)  # slot 0 steps 1 px right for 20 ticks
          + bytes([0x01]) + shorts(20)          # wait 20
          + bytes([0x32]) + shorts(2)           # message 2
          + bytes([0x6A]) + shorts(50)          # money + 50
          + bytes([0x6E]) + shorts(100)         # score + 100
          + bytes([0x32]) + shorts(3)           # message 3
          + bytes([0x6B]) + shorts(5, 1, 300)   # the character walks back to x 300
          + bytes([0x64]))                      # end


def room(first):
    records = []
    if first:
        records.append(record(0, 0, 0, 0, 0, 24, 56, 80, 260))  # hero start
    records.append(record(9, 9, 1, 0, 0, 52, 38, 8, 260))
    records.append(record(9, 9, 2, 1, 1, 52, 38, 632, 260))
    for i in range(8):
        records.append(record(18, 18, 10 + i, 0, 1, 28, 44, 200 + i * 57, 210 + (i % 4) * 30))
    records.append(record(19, 19, 20, 0, 0, 20, 12, 260, 280))
    records.append(record(19, 19, 21, 0, 0, 20, 12, 480, 230))
    if first:
        records.append(record(-1, 255, 6, 0, 0, 40, 60, 160, 260) + shorts(len(SCRIPT)) + SCRIPT)
        records.append(record(1, 1, 5, 0, 0, 20, 48, 300, 230))
    return shorts(0, len(records)) + b"".join(records)


def packed(entries):
    # int32 count, count+1 int32 offsets from the start of the data, then the data.
    offsets, total = [], 0
    for entry in entries:
        offsets.append(total)
        total += len(entry)
    offsets.append(total)
    return struct.pack("<%di" % (len(offsets) + 1), len(entries), *offsets) + b"".join(entries)


# ---------------------------------------------------------------- PNG and MIDI
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, colour_at):
    # 8-bit RGB, filter 0 on every row; colour_at(x) gives the colour of column x.
    row = b"\0" + b"".join(bytes(colour_at(x)) for x in range(width))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def flat_png(width, height, rgb):
    return png(width, height, lambda x: rgb)


def midi():
    # SMF format 0, one track, 96 ticks per quarter: tempo 120, then four silent
    # beats (note-on with velocity 0 is a note-off), then end of track.
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xc0\x00"
    for _ in range(4):
        track += b"\x60\x90\x3c\x00"
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


PNGS = [("zhujuedatu.png", 240, 280, (40, 40, 90)), ("gplus_gameGrade.png", 200, 100, (30, 30, 30)),
        ("gplus_soundAsk.png", 240, 40, (60, 60, 60)), ("gplus_bg.png", 240, 200, (20, 20, 60)),
        ("gplus_logo51.png", 40, 40, (200, 200, 0)), ("gplus_logo52.png", 40, 40, (0, 200, 200)),
        ("gplus_confirm.png", 40, 20, (0, 150, 0)), ("gplus_back.png", 40, 20, (150, 0, 0)),
        ("gplus_exit.png", 40, 20, (150, 0, 0)), ("gplus_last.png", 200, 120, (50, 50, 50)),
        ("shadow.png", 40, 10, (40, 40, 40)), ("missile.png", 10, 4, (255, 255, 0))]
PNGS += [("gplus_logo%d.png" % k, 40, 40, (60 + 30 * k, 90, 160)) for k in range(6)]
TILE_COLOURS = [(110, 90, 60), (120, 100, 70), (70, 70, 80), (80, 80, 90)]
MIDIS = ["sound1.mid", "win.mid", "lose.mid", "title.mid", "base.mid", "other.mid", "boss.mid"]


def main():
    os.makedirs(OUT, exist_ok=True)
    write_lzma("m0", tile_map(False, True))   # room 0: only the right gate leads on
    write_lzma("m1", tile_map(True, False))   # room 1: only the left gate leads back
    write_lzma("s0", actor_animation(24, 56, [(40, 80, 220)], {3}))
    write_lzma("s1", actor_animation(20, 48, [(40, 180, 80)], set()))
    write_lzma("s9", actor_animation(52, 38, [(140, 90, 40)], set()))
    for slot in list(range(24, 31)) + [33, 34]:
        write_lzma("s%d" % slot, actor_animation(28, 44, MONSTER_COLOURS, {5, 7, 8, 9, 10}, 6))
    write_lzma("fx", actor_animation(16, 16, [(255, 240, 120)], set()))
    write_lzma("mk", actor_animation(20, 12, [(255, 140, 0)], set()))
    write_lzma("ld", loading_animation())
    write_lzma("lv", levels())
    write_lzma("et", entity_table())
    write_lzma("tx", texts())
    write("scene_01_sce.bin", packed([room(True), room(False)]))
    for name, w, h, rgb in PNGS:
        write(name, flat_png(w, h, rgb))
    write("tiles.png", png(64, 16, lambda x: TILE_COLOURS[x // 16]))
    for name in MIDIS:
        write(name, midi())


if __name__ == "__main__":
    main()
