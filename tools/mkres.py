#!/usr/bin/env python3
"""Writes the placeholder resources of src/main/resources (formats: shared notes on the data files).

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


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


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


# ---- fonts.bin: 3 system-font tables, the ink of each font as 1x1 PNGs
def fonts():
    white, yellow, grey = png(1, 1, (255, 255, 255)), png(1, 1, (255, 220, 80)), png(1, 1, (170, 170, 170))
    small, medium, large = u8(14, 0, 0, 8), u8(16, 0, 1, 0), u8(18, 0, 1, 16)
    write("fonts.bin", archive([small, large, medium, white, yellow, grey,
                                white, yellow, white, white, grey, yellow]))


# ---- images: one plain colour each
IMAGES = {0: (240, 320), 1: (64, 64), 2: (240, 320), 3: (240, 320), 5: (240, 335), 6: (240, 320),
          7: (64, 64), 8: (240, 320), 9: (240, 320), 10: (240, 320), 11: (64, 64), 12: (240, 320),
          13: (96, 96), 14: (240, 320), 15: (240, 320), 16: (120, 60), 17: (200, 100)}


def images():
    for i, (w, h) in IMAGES.items():
        write("img%d.png" % i, png(w, h, ((i * 53) % 160 + 20, (i * 97) % 160 + 20, (i * 31) % 160 + 40)))


# ---- mfa.bin: 16 sheet tables: t[0] F, t[1] C, t[2] A; frame f at 3+6f = sx, sy, w, h, ax, ay;
# C = G+1 part indices then parts; A = S+1 step indices then (frame, duration) pairs
FULL = (0, 0, 240, 320, 120, 160)
SHEETS = {
    # sheet: (frames, sequences, {frame: geometry}, {sequence: [frames]}, default frame geometry)
    0: (57, 5, dict([(21, FULL), (28, FULL), (54, (0, 0, 24, 24, 12, 12)), (55, (0, 0, 20, 20, 10, 10)),
                     (30, (0, 0, 16, 16, 8, 8)), (31, (0, 0, 24, 24, 12, 12)), (32, (0, 0, 32, 32, 16, 16)),
                     (33, (0, 0, 40, 40, 20, 20)), (40, (0, 0, 20, 36, 10, 18)), (41, (0, 0, 36, 20, 18, 10)),
                     (42, (0, 0, 28, 44, 14, 22)), (43, (0, 0, 44, 28, 22, 14))]),
        {3: [56] * 4}, (0, 0, 16, 16, 0, 0)),
    1: (10, 4, {0: (0, 0, 12, 12, 6, 6), 1: (0, 0, 20, 20, 10, 10)}, {0: [2, 3, 4, 5, 6]}, None),
    2: (2, 1, {0: FULL}, {}, None),
    3: (24, 20, {0: FULL, 1: (0, 0, 12, 12, 6, 6), 2: (0, 0, 20, 8, 10, 4)},
        dict((v, [3 + v % 10]) for v in range(20)), None),
    4: (8, 2, {}, {}, (0, 0, 1, 1, 0, 0)),
    5: (22, 3, {0: (0, 0, 240, 335, 0, 0), 1: (0, 0, 200, 60, 100, 30), 6: (0, 0, 40, 30, 20, 15),
                9: (0, 0, 40, 30, 20, 15), 14: (0, 0, 48, 48, 24, 24), 17: (0, 0, 40, 40, 20, 20),
                19: (0, 0, 40, 40, 20, 20)}, {1: [14], 2: [17]}, None),
    6: (59, 3, {0: FULL, 1: (0, 0, 12, 12, 6, 6), 2: (0, 0, 20, 20, 10, 10), 3: (0, 0, 28, 28, 14, 14)}, {}, None),
    7: (37, 10, {1: (0, 0, 12, 12, 6, 6), 2: (0, 0, 20, 20, 10, 10), 3: (0, 0, 28, 28, 14, 14)},
        {2: [36] * 4}, None),
    8: (69, 7, {0: FULL, 42: (0, 0, 200, 30, 100, 15), 43: (0, 0, 200, 30, 100, 15)}, {}, None),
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


def charms():
    board = u8(5, 3, 3) + s8(0, 1, 2, 3, 4, 9, 8, 7, 6, 5, 10, 11, 12, 13, 14)
    rec = lambda t0: u8(0, 76) + u8(*[t0 + d for d in (0, 10, 20, 30, 50, 80)])
    groups = u8(4) + u8(2) + rec(10) + rec(15) + u8(0) + u8(0) + u8(0)
    return block(u8(1) + board + groups + u8(1) + u8(2, 0, 0, 0))


def menus():
    wand = u8(6) + s8(-4, 0) + u8(200) + s8(4, 0) + u8(200)
    items = [[1, 3, 4, 5, 6, 7, 8, 9, 10], [11, 12], list(range(55, 63)), [13], list(range(55, 63)),
             [14, 15], [16, 17, 18, 19, 20], [24, 25]]
    return wand + u8(8) + b"".join(u8(len(m), *m) for m in items)


def astronomy():
    shapes = u8(1) + u16(0)
    stars = u8(1) + u8(6) + s8(0, -60, -40, 20, 40, 20)
    links = u8(1) + u8(6) + u8(0, 1, 1, 2, 2, 0)
    rec = u8(5, 0, 0, 0) + s8(10, 20, 30, 40, 60, 90)
    groups = u8(4) + u8(2) + rec + rec + u8(0) + u8(0) + u8(0)
    return block(shapes + stars + links + groups + u8(1) + u8(2, 0, 0, 0))


def herbology():
    path = u8(6) + s8(0, -8) + u8(200) + s8(0, -4) + u8(200)
    plants = u8(2) + s8(-8, 8)
    rows = u8(3) + u8(0, 3, 6, 3, 30, 50, 80, 120, 160, 200) + u8(0, 3, 6, 3, 30, 50, 80, 120, 160, 200) \
        + u8(0, 4, 8, 3, 30, 50, 80, 120, 160, 200)
    return block(path + plants + rows + u8(1) + u8(2, 2, 2))


def divination():
    head = s8(0, -60, 60, 0, 0, 60, -60, 0) + SINE
    fam = u8(2) + u8(4, 30, 31, 32, 33) + u8(4, 40, 41, 42, 43)
    page = lambda c, ids: u8(c) + u8(10, 20, 30, 40, 50, 60) + u8(ids)
    groups = u8(1) + u8(2) + page(4, 0b01000100) + page(2, 0)
    return block(head + fam + groups + u8(1) + u8(1, 2))


def creature():
    s = u8(2) + u16(18) + s8(5, 10, 15, 20, 25, 30) + u8(1) + u8(0, 100, 1) + u16(9)
    body = u16(10 + 5) + s
    return block(u8(4) + u8(1) + body + u8(0) + u8(0) + u8(0) + u8(1) + u8(3, 0, 0, 0))


def history():
    return block(u8(0) + u8(1) + u8(30, 50, 80, 120, 160, 200) + u8(2) + u16(198) + u8(3, 2, 20)
                 + u16(202) + u8(3, 1, 20) + u8(1) + u8(1, 2))


def potion():
    rec = u8(1, 10, 20, 30, 40, 50, 60, 3, 4, 2, 2, 1, 2, 10, 5)
    return block(u8(3) + s8(1, 1, 2, 2, 3, 3) + u8(2) + s8(-60, 40, 60, 40) + u8(3) + (u8(1) + rec) * 3
                 + u8(1) + u8(3, 1, 1, 1))


def transfiguration():
    tris = [[(0, 0, 256, 0, 128, 128), (0, 0, 128, 128, 0, 256)],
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
    outl = [[(0, 0), (256, 0), (0, 256)], [(-128, -128), (128, -128), (128, 128), (-128, 128)],
            [(0, 0), (512, 0), (0, 512)], [(-256, -256), (256, -256), (256, 256), (-256, 256)],
            [(-512, -128), (512, -128), (512, 128), (-512, 128)]]
    b = u8(5) + b"".join(u8(k + 1, len(t)) + b"".join(s16(*x) for x in t) for k, t in enumerate(tris))
    b += u8(5) + b"".join(u8(k + 1, len(o)) + b"".join(s16(*p) for p in o) for k, o in enumerate(outl))
    shape = [(-512, -512), (512, -512), (512, 256), (0, 256), (0, 512), (-512, 512)]
    pieces = [(-256, 256, 0), (0, 512, 4), (-384, 384, 0), (0, -256, 0), (512, 256, 4), (-256, 0, 0), (0, -384, 0)]
    lay = lambda n: u8(20, n, n, 1, 6) + b"".join(s16(*p) for p in shape) + b"".join(s16(*p) for p in pieces)
    b += u8(2) + lay(1) + lay(2) + u8(1) + u8(2, 0, 1) + u8(1) + u8(2, 1, 2)
    return block(b)


def calendar():
    return block(u8(2) + u8(7, 0, 5, 5, 8) + u8(5, 0, 5, 12, 8) + u8(0))


# tutorial script sections (Divination 1, Transfiguration 0, Potion 4, Astronomy 7, Charms 6, Creature 5,
# Herbology 2, HistoryOfMagic 3): a list of groups (op, operands...); a section not given waits 0 ms
DEMO = {}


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
