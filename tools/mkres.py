#!/usr/bin/env python3
"""Writes the placeholder resources of src/main/resources; the formats are those the game code reads.

Run from the project root: python3 tools/mkres.py. The built files are committed; the build does not run this.
All art is blank: every image is one plain colour. All multi-byte values are little-endian.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
HERE = os.path.dirname(__file__)
LANGS = [("en", "English", "texts_en.txt"), ("de", "Deutsch", "texts_de.txt")]


def u8(*v): return bytes(x & 0xFF for x in v)
def s8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b"".join(struct.pack("<H", x & 0xFFFF) for x in v)
def s16(*v): return b"".join(struct.pack("<h", x) for x in v)
def s32(*v): return b"".join(struct.pack("<i", x) for x in v)


def archive(chunks):
    return u8(len(chunks), 0) + u16(*[len(c) for c in chunks]) + b"".join(chunks)


def png(w, h, rgb, pale=0):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    light = b"\0" + bytes(255 - (255 - c) // 3 for c in rgb) * w     # the last `pale` rows: a pale tint
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * (h - pale) + light * pale, 9)) + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def texts(fname):
    t = {}
    with open(os.path.join(HERE, fname), encoding="utf-8") as f:
        for line in f:
            if "=" in line:
                k, v = line.rstrip("\n").split("=", 1)
                t[int(k)] = v
    return t


# ---- strings.bin (4 chunks a language: bank 0 index + text, bank 1 index + text) and base.bin
def strings():
    en = texts("texts_en.txt")
    chunks = []
    for code, name, fname in LANGS:
        t = dict(en)
        t.update(texts(fname))
        body = "\n".join(t.get(i, "") for i in range(max(t) + 1)).encode("utf-8")
        chunks += [u16(0), body, u16(0), b""]
    write("strings.bin", archive(chunks))
    write("base.bin", archive(["".join("%s=%s\n" % (c, n) for c, n, f in LANGS).encode("utf-8")]))


# ---- fonts.bin: 3 system-font tables, the ink of each font as 1x1 PNGs; the title font ("large", font 2) is
# small bold, as the code clips its lines to 14 or 15 px
def fonts():
    white, yellow, grey = png(1, 1, (255, 255, 255)), png(1, 1, (255, 220, 80)), png(1, 1, (170, 170, 170))
    small, medium, large = u8(14, 0, 0, 8), u8(16, 0, 1, 0), u8(14, 0, 1, 8)
    write("fonts.bin", archive([small, large, medium, white, yellow, grey,
                                white, yellow, white, white, grey, yellow]))


# ---- images: one plain colour each
IMAGES = {0: (240, 320), 1: (64, 64), 2: (240, 320), 3: (240, 360), 5: (240, 335), 6: (240, 320),
          7: (64, 64), 8: (240, 320), 9: (240, 320), 10: (240, 320), 11: (64, 64), 12: (240, 320),
          13: (96, 96), 14: (240, 320), 15: (240, 320), 16: (120, 60), 17: (200, 100)}
PALE = {3: 40}          # image 3: Herbology's plants and marks (y 320..359) stand out from its own backdrop


def images():
    for i, (w, h) in IMAGES.items():
        write("img%d.png" % i, png(w, h, ((i * 53) % 160 + 20, (i * 97) % 160 + 20, (i * 31) % 160 + 40),
                                   PALE.get(i, 0)))


# ---- mfa.bin: 16 sheet tables: t[0] F, t[1] C, t[2] A; frame f at 3+6f = sx, sy, w, h, ax, ay;
# C = G+1 part indices then parts; A = S+1 step indices then (frame, duration) pairs
FULL = (0, 0, 240, 320, 120, 160)
SHEETS = {
    # sheet: (frames, sequences, {frame: geometry}, {sequence: [frames]}, default frame geometry)
    0: (57, 5, dict([(21, FULL), (28, FULL), (54, (0, 0, 76, 6, 38, 3)), (55, (0, 0, 6, 76, 3, 38)),
                     (30, (0, 0, 16, 16, 8, 8)), (31, (0, 0, 24, 24, 12, 12)), (32, (0, 0, 32, 32, 16, 16)),
                     (33, (0, 0, 40, 40, 20, 20)), (40, (0, 0, 20, 36, 10, 18)), (41, (0, 0, 36, 20, 18, 10)),
                     (42, (0, 0, 28, 44, 14, 22)), (43, (0, 0, 44, 28, 22, 14))]),
        {3: [56] * 4}, (0, 0, 16, 16, 0, 0)),
    1: (10, 4, {0: (0, 0, 10, 10, 5, 5), 1: (0, 0, 28, 4, 14, 2), 2: (0, 0, 11, 11, 5, 5),
                3: (0, 0, 12, 12, 6, 6), 4: (0, 0, 13, 13, 6, 6), 5: (0, 0, 14, 14, 7, 7),
                6: (0, 0, 16, 16, 8, 8), 7: (0, 0, 4, 4, 2, 2), 8: (0, 0, 20, 20, 10, 10),
                9: (0, 0, 4, 28, 2, 14)},
        {0: [2, 3, 4, 5, 6], 1: [7, 8, 7, 8], 2: [9, 1], 3: [9, 9, 1, 1]}, None),
    2: (2, 1, {0: FULL}, {}, None),
    3: (24, 20, dict([(0, FULL), (1, (0, 320, 6, 11, 3, 5)), (2, (0, 320, 6, 3, 3, 1))]
                     + [(3 + v, (0, 320, 14, 8 + 3 * v, 7, 8 + 3 * v)) for v in range(10)]),
        dict((v, [3 + v % 10]) for v in range(20)), None),
    4: (8, 2, {}, {}, (0, 0, 1, 1, 0, 0)),
    5: (22, 3, {0: (0, 0, 240, 335, 0, 0), 1: (0, 0, 40, 30, 20, 15), 6: (0, 0, 40, 30, 20, 15),
                9: (0, 0, 40, 30, 20, 15), 14: (0, 0, 48, 48, 24, 24), 17: (0, 0, 40, 40, 20, 20),
                19: (0, 0, 40, 40, 20, 20), 10: (0, 0, 14, 4, 7, 2), 11: (0, 0, 14, 10, 7, 5),
                12: (0, 0, 14, 14, 7, 7), 13: (0, 0, 10, 10, 5, 5), 20: (0, 0, 4, 14, 2, 7)}, {1: [14], 2: [17]}, None),
    6: (59, 3, {0: FULL, 1: (0, 0, 12, 12, 6, 6), 2: (0, 0, 20, 20, 10, 10), 3: (0, 0, 28, 28, 14, 14)}, {}, None),
    7: (37, 10, {1: (0, 0, 12, 12, 6, 6), 2: (0, 0, 20, 20, 10, 10), 3: (0, 0, 28, 28, 14, 14)},
        {2: [36] * 4}, None),
    8: (69, 7, {0: FULL, 42: (0, 0, 8, 8, 4, 4), 43: (0, 0, 12, 12, 6, 6), 44: (0, 0, 180, 2, 90, 1),
                45: (0, 0, 24, 36, 12, 18), 46: (0, 0, 32, 36, 16, 18), 47: (0, 0, 20, 30, 10, 15),
                48: (0, 0, 20, 8, 10, 4), 49: (0, 0, 85, 3, 0, 1), 50: (0, 0, 140, 3, 0, 1),
                51: (0, 0, 100, 3, 0, 1)},
        {0: [45], 1: [46, 45], 2: [47], 3: [48] * 3, 4: [49] * 2, 5: [50] * 2, 6: [51] * 2}, None),
    9: (4, 1, {0: FULL, 1: (0, 0, 96, 96, 48, 48), 2: (0, 0, 96, 64, 48, 32), 3: (0, 0, 64, 96, 32, 48)}, {}, None),
    10: (35, 7, {0: FULL, 1: FULL, 2: FULL, 3: FULL}, {}, None),
    11: (5, 4, {}, {}, None),
    12: (100, 8, {33: FULL, 58: (0, 0, 220, 280, 110, 140), 12: (0, 0, 200, 100, 100, 50),
                  0: (0, 0, 200, 100, 100, 50), 79: (0, 0, 200, 240, 100, 120), 16: (0, 0, 240, 40, 120, 40)},
         {}, None),
    13: (81, 1, {}, {}, None),
    14: (3, 1, dict((l, (0, 0, 240, 320, 0, 0)) for l in range(len(LANGS))), {}, None),
    15: (3, 1, dict((l, (0, 0, 240, 320, 0, 0)) for l in range(len(LANGS))), {}, None),
}


def sheet(frames, nseq, special, seqs, default):
    default = default or (0, 0, 16, 16, 8, 8)
    neutral = frames - 1                      # the last frame is a plain 16x16 sprite for sequences
    t = [frames, 0, 0]
    for f in range(frames):
        t += special.get(f, default)
    groups = 8
    t[1] = len(t)
    t += [t[1] + groups + 1] * (groups + 1)   # every composite empty
    t[2] = len(t)
    steps = [seqs.get(s, [neutral]) for s in range(nseq)]
    at = t[2] + nseq + 1
    for s in steps:
        t.append(at)
        at += 2 * len(s)
    t.append(at)
    for s in steps:
        for f in s:
            t += [f, 4]
    return u16(len(t)) + s16(*t)


def mfa():
    write("mfa.bin", b"".join(sheet(*SHEETS[i]) for i in range(16)))


# ---- init.bin
SINE = bytes(round(64 * __import__("math").sin(k * __import__("math").pi / 256)) for k in range(129))


def block(body):
    return u16(len(body)) + body


# Charms (sheet 0): 22 free tile, 23 visited tile (smaller), 24 cursor (a bar under the tile), 25 hint flash
# (bigger), 26 wrong flash (smaller), 27/29 tile vanishing; seqs 0 hint, 1 cursor, 2 wrong, 4 vanish
SHEETS[0][2].update({23: (0, 0, 10, 10, -3, -3), 24: (0, 0, 16, 3, 0, -14), 25: (0, 0, 20, 20, 2, 2),
                     26: (0, 0, 8, 8, -4, -4), 27: (0, 0, 6, 6, -5, -5), 29: (0, 0, 2, 2, -7, -7)})
SHEETS[0][3].update({0: [25, 22, 25, 22], 1: [24], 2: [26, 22, 26, 22], 4: [27, 29]})
# Charms creature (sheet 11) per spell: seq 1 flies (G, N) or glows (I), 2 (H) and 3 (L) grow and shrink
SHEETS[11] = (5, 4, {0: (0, 0, 16, 16, 8, 8), 1: (0, 0, 24, 24, 12, 12), 2: (0, 0, 32, 32, 16, 16),
                     3: (0, 0, 44, 44, 22, 22)}, {1: [1, 2, 1, 2], 2: [0, 1, 2, 3, 2, 1], 3: [1, 2, 3, 3, 2, 1]}, None)


def charms():
    def snake(c, r):                          # the word back and forth along the rows: value = place on the path
        return [row * c + (col if row % 2 == 0 else c - 1 - col) for row in range(r) for col in range(c)]
    # board: cols, rows, words (stepLimit), cells: v >= 0 letter v % len (unvisited at the end: +1 s),
    # v < -1 letter (-v-1) % len without penalty (a decoy), -1 empty, 0 the start
    boards = [(3, 3, 3, snake(3, 3)),                                         # 0 NET / INK
              (5, 3, 3, snake(5, 3)),                                         # 1 LIGHT
              (4, 3, 3, snake(4, 3)),                                         # 2 GLOW
              (3, 4, 3, [0, 1, 2, -2, 4, 3, -1, 5, 6, -1, 8, 7]),             # 3 NET, a decoy E under the start
              (4, 3, 2, [0, 1, 2, 3, -2, -1, 5, 4, -1, -1, 6, 7]),            # 4 HEAL, a decoy E under the start
              (5, 4, 4, snake(5, 4))]                                         # 5 LIGHT, four times
    rec = lambda board, word, t: u8(board, ord(word)) + u8(*t)
    groups = [[rec(0, "N", (4, 6, 9, 12, 16, 22)), rec(0, "I", (4, 6, 9, 12, 16, 22))],
              [rec(1, "L", (6, 9, 13, 18, 24, 32)), rec(2, "G", (5, 8, 12, 16, 22, 30))],
              [rec(3, "N", (4, 6, 9, 12, 16, 22)), rec(4, "H", (4, 6, 9, 12, 16, 22))],
              [rec(5, "L", (8, 12, 17, 23, 30, 40))]]
    levels = [(1, 1, 1, 0), (1, 1, 1, 1), (2, 1, 2, 1)]      # rounds drawn from groups 0..3 per difficulty
    b = u8(len(boards)) + b"".join(u8(c, r, n) + s8(*v) for c, r, n, v in boards)
    b += u8(len(groups)) + b"".join(u8(len(g)) + b"".join(g) for g in groups)
    return block(b + u8(len(levels)) + b"".join(u8(*l) for l in levels))


def menus():
    wand = u8(6) + s8(-4, 0) + u8(200) + s8(4, 0) + u8(200)
    items = [[1, 3, 4, 5, 6, 7, 8, 9, 10], [11, 12], list(range(55, 63)), [13, 21, 22], list(range(55, 63)),
             [14, 15], [16, 17, 18, 19, 20], [24, 25]]
    return wand + u8(8) + b"".join(u8(len(m), *m) for m in items)


# dialog scroll arrows (SceneBuilder.createDialog at 120,160; GameState type 5): 73/75 up idle/active above the
# text, 74/76 down idle/active below it; centred at 120,160 they covered the middle line of every dialog text
SHEETS[12][2].update({73: (0, 0, 10, 6, 5, 92), 75: (0, 0, 14, 8, 7, 94), 74: (0, 0, 10, 6, 5, -100),
                      76: (0, 0, 14, 8, 7, -100)})


SHEETS[7][2][30] = (0, 0, 3, 3, 1, 1)          # Astronomy: the line to the picked star, and its blink
SHEETS[7][2][32] = (0, 0, 6, 6, 3, 3)


def astronomy():
    shapes = [b""]                            # no shading: MicroEmulator's drawRGB writes alpha 0 as black
    stars = [[(0, -80), (-60, -10), (0, 60), (60, -10)],                        # 0 kite (demo, record 0)
             [(-90, -20), (-45, 30), (0, -30), (45, 30), (90, -20)],              # 1 W
             [(-95, -70), (-55, -55), (-15, -45), (15, -10), (75, -10), (90, 45), (25, 45)],   # 2 dipper
             [(0, -90), (0, -20), (0, 70), (-65, -35), (65, -35)],               # 3 cross
             [(-75, 0), (-38, -65), (38, -65), (75, 0), (38, 65), (-38, 65)]]    # 4 crown
    links = [[(0, 1), (1, 2), (2, 3), (3, 0)], [(0, 1), (1, 2), (2, 3), (3, 4)],
             [(0, 1), (1, 2), (2, 3), (3, 4), (4, 5), (5, 6), (6, 3)], [(0, 1), (1, 2), (3, 1), (1, 4)],
             [(0, 1), (1, 2), (2, 3), (3, 4), (4, 5), (5, 0), (0, 3)]]
    t = [(6, 10, 15, 22, 30, 45), (8, 12, 18, 26, 36, 50), (10, 15, 22, 30, 42, 60), (12, 18, 25, 35, 50, 70)]
    # record: memorise s, shape, star list, link list, t0..t5 (s); every list has >= 4 links (level 2 hides 4)
    groups = [[(3, 0, 0, 0), (3, 0, 1, 1), (3, 0, 3, 3)], [(4, 0, 4, 4), (4, 0, 2, 2)],
              [(4, 0, 2, 2), (4, 0, 4, 4)], [(5, 0, 4, 4), (5, 0, 2, 2)]]
    levels = [(2, 1, 0, 0), (2, 1, 1, 1), (2, 2, 2, 1)]   # odd round counts: the halfway box averages remaining + 1 rounds
    b = u8(len(shapes)) + b"".join(u16(len(x)) + x for x in shapes)
    b += u8(len(stars)) + b"".join(u8(2 * len(p)) + b"".join(s8(*xy) for xy in p) for p in stars)
    b += u8(len(links)) + b"".join(u8(2 * len(l)) + b"".join(u8(*ab) for ab in l) for l in links)
    b += u8(len(groups)) + b"".join(u8(len(g)) + b"".join(u8(*r) + s8(*t[k]) for r in g) for k, g in enumerate(groups))
    return block(b + u8(len(levels)) + b"".join(u8(*l) for l in levels))


# Herbology (sheet 3 on image 3): plant of value v = frame 3 + v, 14 px wide, 8 + 3v tall, standing on y 235;
# marks '+' 6x11 (its size also sets the mark rows' bounds: 3 x 11 px from y 246) and '-' 6x3; sheet 7:
# 33 the value box above the plant, 35 the frame behind the plant under the pointer
SHEETS[7][2][33] = (0, 0, 16, 16, 8, 8)
SHEETS[7][2][35] = (0, 0, 24, 46, 12, 41)


def herbology():
    path = u8(6) + s8(0, -62) + u8(250) + s8(0, -56) + u8(250)      # the pointer bobs above the plant
    plants = u8(4) + s8(-8, 8) + s8(-12, 8)                          # 3 plants at x 64..176, 4 at 36..204
    t = (40, 60, 90, 130, 180, 250)
    rows = u8(3) + u8(0, 3, 6, 3, *t) + u8(0, 3, 7, 3, *t) + u8(0, 4, 8, 4, *t)
    levels = u8(3) + u8(2, 2, 2) + u8(2, 1, 1) + u8(3, 0, 2, 4)   # 4, 2 and 6 rounds
    return block(path + plants + rows + levels)


SHEETS[12][3][5] = [99] * 3                  # Divination answer puff: GameState waits for its step 2


# Divination picture families (sheet 0): each frame its own size, so the rippling copy shows which one it is;
# the right (54) and wrong (55) marks are bars wider than any picture, across and upright
SHEETS[0][2].update({34: (0, 0, 32, 10, 16, 5), 35: (0, 0, 48, 12, 24, 6), 36: (0, 0, 56, 16, 28, 8),
                     37: (0, 0, 64, 20, 32, 10), 44: (0, 0, 10, 32, 5, 16), 45: (0, 0, 12, 48, 6, 24),
                     46: (0, 0, 16, 56, 8, 28), 47: (0, 0, 20, 64, 10, 32)})


def divination():
    head = s8(0, -60, 60, 0, 0, 60, -60, 0) + SINE
    families = [(30, 31, 32, 33), (40, 41, 42, 43), (34, 35, 36, 37), (44, 45, 46, 47)]
    fam = u8(len(families)) + b"".join(u8(len(f), *f) for f in families)
    # page: c (the answer is one of the first c tracks), t0..t5 (x100 ms), family ids of tracks 0..3 (2 bits each)
    page = lambda c, t, ids: u8(c, *t) + u8(ids)
    easy, mid, hard = (20, 30, 40, 50, 65, 80), (15, 25, 35, 45, 60, 75), (10, 20, 30, 40, 55, 70)
    groups = [[page(4, easy, 0b11100100), page(4, easy, 0b00011011), page(2, easy, 0b11100100)],
              [page(4, mid, 0b01000100), page(4, mid, 0b01010000)],
              [page(4, hard, 0), page(3, hard, 0b01010101)]]
    levels = [(3, 1), (1, 2, 1), (0, 2, 3)]      # rounds drawn from groups 0, 1, 2 per difficulty
    return block(head + fam + u8(len(groups)) + b"".join(u8(len(g)) + b"".join(g) for g in groups)
                 + u8(len(levels)) + b"".join(u8(len(l), *l) for l in levels))


def creature():
    # set: totals lo..hi, t0..t5 (s), variants (type 0 + / 1 -, weight, operands lo..hi); the operator art is
    # blank, so only + and - (c > a or c < a tells them apart); groups: 0 one digit, 1 and 3 two digits
    def cset(lo, hi, t, *variants):
        s = u8(lo) + u16(hi) + s8(*t) + u8(len(variants)) + b"".join(u8(k, w, a) + u16(b) for k, w, a, b in variants)
        return u16(len(s)) + s
    groups = [[cset(2, 18, (5, 10, 15, 20, 25, 30), (0, 100, 1, 9))],
              [cset(25, 60, (6, 12, 18, 24, 30, 40), (0, 100, 10, 30))],
              [cset(1, 40, (6, 12, 18, 24, 30, 40), (1, 100, 5, 50))],
              [cset(20, 99, (8, 15, 22, 30, 40, 50), (0, 50, 10, 49), (1, 50, 10, 49))]]
    levels = [(2, 1, 0, 0), (1, 2, 1, 0), (0, 1, 1, 2)]    # rounds per group; the demo plays the first two
    b = u8(len(groups)) + b"".join(u8(len(g)) + b"".join(g) for g in groups)
    return block(b + u8(len(levels)) + b"".join(u8(*l) for l in levels))


def history():
    rows = [(u8(30, 50, 80, 120, 160, 200), [(198, 3, 3, 20), (202, 3, 1, 20), (206, 3, 1, 20)]),
            (u8(40, 60, 90, 130, 180, 240), [(210, 4, 1, 30), (215, 4, 1, 30), (220, 4, 3, 30)])]
    levels = [(2, 2), (2, 3), (3, 3)]
    return block(u8(0) + u8(len(rows)) + b"".join(t for t, r in rows)
                 + b"".join(u8(len(r)) + b"".join(u16(q) + u8(k, c, h) for q, k, c, h in r) for t, r in rows)
                 + u8(len(levels)) + b"".join(u8(len(l), *l) for l in levels))


# Potion (sheet 6): kinds 1..4 (sheet-7 frames 1..4 below them), 26 "= ?" (hidden when a digit is typed),
# 27 "=", typed digit k 28+k, wrong 38+k, right 48+k (one size per digit), cauldron back/front 59/60, shelf 61
SHEETS[6] = (63, 3, dict([(0, FULL), (1, (0, 0, 12, 12, 6, 6)), (2, (0, 0, 20, 20, 10, 10)),
                          (3, (0, 0, 28, 28, 14, 14)), (4, (0, 0, 10, 26, 5, 13)), (26, (0, 0, 48, 12, 8, 6)),
                          (27, (0, 0, 16, 10, 8, 5)), (59, (0, 0, 90, 60, 45, 40)), (60, (0, 0, 96, 40, 48, 20)),
                          (61, (0, 0, 40, 30, 20, 15))]
                         + [(f + k, (0, 0, 6 + 2 * k, 16, 3 + k, 8)) for f in (28, 38, 48) for k in range(10)]),
             {0: [59], 1: [60], 2: [61]}, None)
SHEETS[7][2][4] = (0, 0, 26, 10, 13, 5)


def potion():
    # record: decoys, t0..t5 (x100 ms), items min/max, kinds min/max, launch points min/max, flight, toss (x100 ms)
    rec = lambda d, t, i0, i1, k0, k1, p0, p1, fl, ts: u8(d, *t) + u8(i0, i1, k0, k1, p0, p1, fl, ts)
    t = [(15, 25, 35, 50, 70, 100), (20, 30, 40, 55, 75, 110), (25, 35, 50, 65, 85, 120)]
    groups = [[rec(1, t[0], 3, 4, 2, 2, 1, 2, 10, 5), rec(1, t[0], 3, 4, 2, 2, 2, 3, 10, 5)],
              [rec(2, t[1], 4, 6, 2, 3, 2, 3, 9, 4), rec(1, t[1], 5, 6, 3, 3, 2, 4, 9, 4)],
              [rec(2, t[2], 5, 6, 3, 3, 2, 4, 8, 4), rec(2, t[2], 5, 7, 3, 4, 3, 4, 8, 4)]]
    levels = [(2, 1), (1, 2, 1), (0, 2, 2)]          # rounds drawn from groups 0, 1, 2 per difficulty
    b = u8(4) + s8(1, 1, 2, 2, 3, 3, 4, 4) + u8(4) + s8(-90, 30, -40, 10, 40, 10, 90, 30)
    b += u8(len(groups)) + b"".join(u8(len(g)) + b"".join(g) for g in groups)
    return block(b + u8(len(levels)) + b"".join(u8(len(l), *l) for l in levels))


TRANS_TRIS = [[(0, 0, 256, 0, 128, 128), (0, 0, 128, 128, 0, 256)],
              [(-128, -128, 128, -128, 0, 0), (128, -128, 128, 128, 0, 0), (128, 128, -128, 128, 0, 0),
               (-128, 128, -128, -128, 0, 0)],
              [(0, 0, 256, 0, 0, 256), (256, 0, 512, 0, 256, 256), (0, 256, 256, 256, 0, 512),
               (256, 0, 256, 256, 0, 256)],
              [(0, 0, -256, -256, 0, -256), (0, 0, 0, -256, 256, -256), (0, 0, 256, -256, 256, 0),
               (0, 0, 256, 0, 256, 256), (0, 0, 256, 256, 0, 256), (0, 0, 0, 256, -256, 256),
               (0, 0, -256, 256, -256, 0), (0, 0, -256, 0, -256, -256)],
              [(-512, -128, -256, -128, -256, 128), (-512, -128, -256, 128, -512, 128),
               (-256, -128, 0, -128, 0, 128), (-256, -128, 0, 128, -256, 128), (0, -128, 256, -128, 256, 128),
               (0, -128, 256, 128, 0, 128), (256, -128, 512, -128, 512, 128), (256, -128, 512, 128, 256, 128)]]
TRANS_OUTL = [[(0, 0), (256, 0), (0, 256)], [(-128, -128), (128, -128), (128, 128), (-128, 128)],
              [(0, 0), (512, 0), (0, 512)], [(-256, -256), (256, -256), (256, 256), (-256, 256)],
              [(-512, -128), (512, -128), (512, 128), (-512, 128)]]
# puzzles: (picture on sheet 9, picture it is made from, base seconds, silhouette, 7 x (x, y, rot)), in world
# units (screen = x*24/256 + 120, y*24/256 + 160); pieces 1..7 are kinds 1,1,2,3,3,4,5: small triangles, small
# square, big triangles, big square, bar; only quarter turns (rot 0, 2, 4, 6) are used
TRANS_PUZZLES = [
    (1, 3, 25, [(-512, -512), (512, -512), (512, 256), (0, 256), (0, 512), (-512, 512)],          # 0 L
     [(-256, 256, 0), (0, 512, 4), (-384, 384, 0), (0, -256, 0), (512, 256, 4), (-256, 0, 0), (0, -384, 0)]),
    (2, 1, 25, [(-768, -384), (256, -384), (256, 128), (768, 128), (768, 384), (-768, 384)],      # 1 boot
     [(512, 128, 0), (768, 384, 4), (384, 256, 0), (-256, -128, 0), (256, 384, 4), (-512, 128, 0),
      (-256, -256, 0)]),
    (3, 2, 25, [(0, -640), (512, -128), (512, 128), (256, 128), (256, 640), (-512, 640), (-512, -128)],  # 2 house
     [(0, 384, 0), (256, 640, 4), (128, 256, 0), (0, -128, 4), (0, -128, 6), (-256, 384, 0), (0, 0, 0)]),
]


def transfiguration():
    b = u8(5) + b"".join(u8(k + 1, len(t)) + b"".join(s16(*x) for x in t) for k, t in enumerate(TRANS_TRIS))
    b += u8(5) + b"".join(u8(k + 1, len(o)) + b"".join(s16(*p) for p in o) for k, o in enumerate(TRANS_OUTL))
    b += u8(len(TRANS_PUZZLES))
    for pic, start, secs, shape, pieces in TRANS_PUZZLES:
        b += u8(secs, start, pic, 1, len(shape)) + b"".join(s16(*p) for p in shape) + b"".join(s16(*p) for p in pieces)
    lists = [[0, 1, 2], [0, 1, 2], [0, 1, 2]]       # row r of a level draws from list r (no repeats in a row)
    # level: puzzles per row; row 0 puzzles start with 4 pieces in place, row 1 with 2, later rows with none
    levels = [[2], [1, 2], [0, 1, 2]]
    b += u8(len(lists)) + b"".join(u8(len(l), *l) for l in lists)
    return block(b + u8(len(levels)) + b"".join(u8(len(l), *l) for l in levels))


def trans_sheets():
    # sheet 13: frame (kind-1)*8+rot is the piece's bounding box at that turn (40..79 the same, pale: selected);
    # sheet 9: picture k covers the silhouette of the puzzle that shows it
    cs = [65536, 46340, 0, -46340, -65536, -46340, 0, 46340]
    frames = {}
    for k, o in enumerate(TRANS_OUTL):
        for r in range(8):
            c, s_ = cs[r], cs[(r + 6) % 8]
            pts = [((x * c - y * s_) >> 16, (y * c + x * s_) >> 16) for x, y in o]
            xs = [x * 24 >> 8 for x, y in pts]
            ys = [y * 24 >> 8 for x, y in pts]
            g = (0, 0, max(xs) - min(xs), max(ys) - min(ys), -min(xs), -min(ys))
            frames[k * 8 + r] = g
            frames[40 + k * 8 + r] = (0, 96) + g[2:]
    SHEETS[13] = (81, 1, frames, {}, None)
    pics = {0: FULL}
    for pic, start, secs, shape, pieces in TRANS_PUZZLES:
        xs = [x * 24 >> 8 for x, y in shape]
        ys = [y * 24 >> 8 for x, y in shape]
        pics[pic] = (0, 320, max(xs) - min(xs), max(ys) - min(ys), -min(xs), -min(ys))
    SHEETS[9] = (4, 1, pics, {}, None)
    IMAGES[9], PALE[9] = (240, 440), 120       # the pictures (y 320..439) stand out from the backdrop
    IMAGES[13], PALE[13] = (96, 192), 96       # the selected piece (y 96..191) is pale
    SHEETS[7][2][31] = (0, 0, 2, 2, 1, 1)      # the cut lines, drawn as a row of dots


trans_sheets()


# Calendar (section 8): a short year of days (game, level, day, month 0..11) in calendar order, then the extras
# replayed at its end; the weekday is the grid column (January 1st in column 3, no leap years)
CAL_DAYS = [(6, 0, 5, 8), (6, 0, 10, 9)]
CAL_EXTRAS = [(6, 0)]
# the day's booklet (sheet 10): sequence 3 opens it (closed frame 30, open 29), 2 closes it; the labels stand in
# the open frame's rectangle. Sheet 12 frame 78: the year's final page, its text centred in 204 px from its top + 9
SHEETS[10][2].update({29: (0, 0, 180, 150, 90, 75), 30: (0, 0, 60, 40, 30, 20)})
SHEETS[10][3].update({2: [29, 30], 3: [30, 29]})
SHEETS[12][2][78] = (0, 0, 220, 260, 110, 130)


def calendar():
    lengths = (31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    col = lambda d, m: (3 + sum(lengths[:m]) + d - 1) % 7
    days = b"".join(u8(g, lv, col(d, m), d, m) for g, lv, d, m in CAL_DAYS)
    extras = b"".join(u8(g, lv) for g, lv in CAL_EXTRAS)
    return block(u8(len(CAL_DAYS)) + days + u8(len(CAL_EXTRAS)) + extras)


# the sides' crests (sheet 12 frames 59..61, sizes differ; 59 keeps the default size the dialogs measure), the
# marker over the side with more wins (80) and the sequence sprite (99: the pickers' arrows, sequences 1 and 2)
# stand in img12's pale band (y 320..359): the two-player pages are drawn from img12 itself
IMAGES[12], PALE[12] = (240, 360), 40
SHEETS[12][2].update({59: (0, 320, 16, 16, 8, 8), 60: (0, 320, 20, 20, 10, 10), 61: (0, 320, 24, 24, 12, 12),
                      80: (0, 320, 30, 6, 15, -12), 99: (0, 320, 16, 16, 8, 8)})


# the soft-key icons (sheet 12 frames 87..92, 97, 98) in the pale band too, so that the bar shows which key acts
SHEETS[12][2].update(dict((f, (0, 320, 22, 14, 11, 7)) for f in (87, 88, 89, 90, 91, 92, 97, 98)))


# tutorial script sections (Divination 1, Transfiguration 0, Potion 4, Astronomy 7, Charms 6, Creature 5,
# Herbology 2, HistoryOfMagic 3): a list of groups (op, operands...); a section not given waits 0 ms
DEMO = {}
# Transfiguration: key 7 shows the game's message box (over the game's soft-key bar, so the script's bar is off
# meanwhile), which lets the intro run (cut and scatter); then a piece is chosen, turned and moved, and the hint
# (left soft key, twice: ask and confirm) puts the chosen piece in place, three times
DEMO[0] = [(4, 0, 1), (3, 310, 1, 0), (4, 0, 0), (2, 128), (0, 18000), (4, 0, 1), (3, 311, 0, 0), (2, 8), (0, 600),
           (2, 262144), (0, 600), (2, 131072), (0, 600), (7, 300, 1024), (8, 1024), (0, 300), (7, 300, 4096),
           (8, 4096), (0, 600), (3, 312, 0, 0)]
DEMO[0] += [(2, 32768), (0, 900), (2, 32768), (0, 2500)] * 3 + [(0, 3000), (3, 313, 1, 0)]
# Potion (section 4): a group-0 record answered right, a group-2 record wrong; each box pauses the game
DEMO[4] = [(4, 0, 1), (3, 350, 1, 0), (0, 6500), (3, 351, 1, 0), (12, 1), (0, 3500), (3, 352, 1, 0), (0, 7500),
           (12, 0), (0, 2500), (3, 353, 1, 0)]
DEMO[1] = [(4, 0, 1), (3, 300, 0, 0), (0, 3000), (11, 1), (0, 3500), (3, 301, 1, 0), (11, 0), (0, 3500),
           (3, 302, 1, 0)]
DEMO[5] = [(4, 0, 1), (0, 1200), (3, 340, 0, 0), (0, 800), (21, 0), (0, 5000), (3, 341, 0, 0), (0, 800), (21, 1),
           (0, 3500), (3, 342, 0, 0)]
DEMO[7] = [(4, 0, 1), (3, 255, 1, 0), (0, 3500), (3, 256, 1, 0), (2, 16384), (0, 400), (31, 2), (2, 16384),
           (0, 800), (3, 257, 1, 0), (31, 1), (2, 16384), (0, 600), (31, 2), (2, 16384), (0, 1000),
           (3, 258, 1, 0)]
DEMO[3] = [(4, 0, 1), (0, 3000), (3, 225, 1, 0), (0, 500), (2, 4096), (0, 800), (2, 32768), (0, 800),
           (3, 226, 1, 0), (2, 32768), (0, 1200), (2, 4096), (0, 800), (2, 16384), (0, 3500), (3, 227, 1, 0)]


# Charms (section 6): demo record 0 is NET on the 3x3 snake (right, right, down, left, left, down, right, right)
DEMO[6] = [(4, 0, 1), (0, 1000), (3, 320, 1, 0), (2, 16384), (0, 1500), (3, 321, 1, 0),
           (2, 2048), (0, 500), (2, 2048), (0, 500), (2, 4096), (0, 800), (2, 4096), (0, 800), (3, 322, 1, 0),
           (2, 8192), (0, 500), (2, 8192), (0, 500), (2, 4096), (0, 500), (2, 2048), (0, 500), (2, 2048),
           (0, 2500), (3, 323, 1, 0)]

DEMO[2] = [(4, 0, 1), (0, 1500), (3, 330, 0, 0), (0, 500), (3, 331, 0, 0), (0, 600), (2, 2112), (0, 1200),
           (2, 16384), (0, 6000), (3, 332, 0, 0), (0, 600), (2, 16384), (0, 3500), (3, 333, 0, 0)]


def script():
    body = u8(8)
    for section in range(8):
        groups = DEMO.get(section, [(0, 0)])
        body += s32(len(groups)) + b"".join(s32(g[0], len(g) - 1, *g[1:]) for g in groups)
    return block(body)


def init():
    rec = charms()
    data = u8(len(LANGS)) + rec * len(LANGS)
    data += menus() + astronomy() + herbology() + divination() + creature() + history() + potion()
    data += transfiguration() + calendar() + script()
    write("init.bin", data)


# ---- sounds.bin: 13 one-note MIDI clips; lights.msk: 240x320, no light
NOTE = bytes.fromhex("4D546864000000060000000100604D54726B0000000C00903C6460803C4000FF2F00")


def main():
    os.makedirs(OUT, exist_ok=True)
    strings(); fonts(); images(); mfa(); init()
    write("sounds.bin", archive([NOTE] * 13))
    write("lights.msk", u16(240, 320))


if __name__ == "__main__":
    main()
