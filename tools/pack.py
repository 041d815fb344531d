#!/usr/bin/env python3
"""Packs src/main/resources/p.dat (49 entries) and the music /0.mid../4.mid from the plain
sources beside this file. Run: python3 tools/pack.py

p.dat: each entry is a 5-digit ASCII length, then the body, stored so that the canvas's
decryptResource turns it back into the real bytes. Images are blank placeholders: flat colours.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")
TYPES = ["inf", "hal", "arc", "spc", "acv", "gia"]
# CampaignMenu's entries; the canvas's own are 0, 6..10, 12, 13, 40 and 48.
CAMPAIGNS, OFFICERS, UNITS = 1, 2, 3


def png(width, height, palette, pixel, transparent=False):
    """An indexed-colour PNG; pixel(x, y) gives a palette index; index 0 may be transparent."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = b"".join(b"\0" + bytes(pixel(x, y) for x in range(width)) for y in range(height))
    body = chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    body += chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in palette))
    if transparent:
        body += chunk(b"tRNS", b"\0")
    return b"\x89PNG\r\n\x1a\n" + body + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def flat(width, height, colour):
    return png(width, height, [colour], lambda x, y: 0)


def tile_sheet():
    # Terrain cells at x 0..79 (plain, forest, mountain, water, granary); the panel's corner at
    # 180, background at 198, side at 234 and top/bottom edge at 252.
    palette = [0, 0x6B9B37, 0x2E6B2E, 0x8D6E53, 0x4FA8D8, 0xE0B030, 0xC8A040, 0x1C2438]
    def pixel(x, y):
        if x < 80:
            return 1 + x // 16
        if 180 <= x < 196:
            return 6 if x < 183 or y < 3 else 0
        if 198 <= x < 214:
            return 7
        if 234 <= x < 250:
            return 6 if x < 237 else 0
        if 252 <= x < 268:
            return 6 if y < 3 else 0
        return 0
    return png(268, 16, palette, pixel, True)


def unit_sheet():
    # 16x16 a type, in the blue shades that the canvas's recolorImage turns red. The last
    # palette entry is one of them.
    palette = [0, 0x99DDFF, 0x001056, 0x00276F, 0x00549A, 0x0C72B1, 0x3DACDD]
    fills = [4, 5, 6, 3, 5, 6]
    def pixel(x, y):
        t, x = x // 16, x % 16
        edge = 0 if t == 5 else 2
        if not (edge <= x < 16 - edge and edge <= y < 16 - edge):
            return 0
        if x in (edge, 15 - edge) or y in (edge, 15 - edge):
            return 2
        if t in (3, 4) and 7 <= y <= 8:
            return 1
        return fills[t]
    return png(96, 16, palette, pixel, True)


def officers():
    with open(os.path.join(HERE, "officers.txt")) as f:
        return [l.strip() for l in f if l.strip()]


def var_short(n):
    return bytes([n]) if n < 128 else bytes([0x80 | n >> 8, n & 0xFF])


def campaigns():
    """A table of 19 unsigned-short offsets (from the table's end), then each campaign: title
    (length, bytes), 72 terrain cells, granary stock (short), rations, the joins (officer, type,
    command, military), the places (officer, x, y, soldiers) and the enemies (officer, type, x,
    y, soldiers, command, military, physical, provisions); soldiers as readVarShort reads them."""
    names = officers()
    officer = lambda word: names.index(word.replace("_", " "))
    blocks, block = [], None
    for line in open(os.path.join(HERE, "campaigns.txt")):
        words = line.split()
        if not words or words[0].startswith("#"):
            continue
        if words[0] == "campaign":
            title = " ".join(words[1:]).encode()
            block = {"title": title, "map": [], "join": [], "place": [], "enemy": []}
            blocks.append(block)
        elif len(words) == 1 and len(words[0]) == 8:
            block["map"] += [".fmwg".index(c) for c in words[0]]
        elif words[0] in ("stock", "rations"):
            block[words[0]] = int(words[1])
        else:
            block[words[0]].append(words[1:])
    data = []
    for b in blocks:
        assert len(b["map"]) == 72, b["title"]
        out = bytes([len(b["title"])]) + b["title"] + bytes(b["map"])
        out += struct.pack(">HB", b["stock"], b["rations"]) + bytes([len(b["join"])])
        for o, t, c, m in b["join"]:
            out += bytes([officer(o), TYPES.index(t), int(c), int(m)])
        out += bytes([len(b["place"])])
        for o, x, y, s in b["place"]:
            out += bytes([officer(o), int(x), int(y)]) + var_short(int(s))
        out += bytes([len(b["enemy"])])
        for o, t, x, y, s, c, m, p, r in b["enemy"]:
            out += bytes([officer(o), TYPES.index(t), int(x), int(y)]) + var_short(int(s))
            out += bytes([int(c), int(m), int(p), int(r)])
        data.append(out)
    assert len(data) == 19
    table, offset = b"", 0
    for out in data:
        table += struct.pack(">H", offset)
        offset += len(out)
    return table + b"".join(data)


ENTRIES = {
    0: lambda: flat(128, 160, 0x3A1412),                        # main menu background
    6: lambda: flat(128, 86, 0x2B3A55),                         # story before campaign 13
    7: lambda: flat(128, 86, 0x553A2B),                         # story before campaign 11
    8: lambda: flat(128, 86, 0x552B2B),                         # story before campaign 6
    9: lambda: flat(128, 86, 0x6B5520),                         # the ending
    10: lambda: flat(128, 86, 0x2B4A33),                        # the opening story
    12: lambda: flat(128, 128, 0x4A1010),                       # splash
    13: lambda: png(128, 90, [0x5A1C1C, 0x6E2A22, 0x82382A, 0x964632, 0xAA543A, 0xBE6242],
                    lambda x, y: y // 15),                      # main menu options, a band each
    40: tile_sheet,
    48: lambda: flat(128, 60, 0x401010),                        # game over
    CAMPAIGNS: campaigns,
    OFFICERS: lambda: "\n".join(officers()).encode(),
    UNITS: unit_sheet,
}


def shuffle(body):
    """The inverse of decryptResource: the last 8 bytes' swaps undone, then the first 8 bytes'
    order."""
    b = bytearray(body)
    n = len(b) - 8
    for i, j in ((n, n + 3), (n + 2, n + 3), (n, n + 1)):
        b[i], b[j] = b[j], b[i]
    b[0:8] = bytes([b[1], b[3], b[5], b[7], b[0], b[2], b[4], b[6]])
    return bytes(b)


def main():
    with open(os.path.join(OUT, "p.dat"), "wb") as f:
        for i in range(49):
            body = ENTRIES[i]() if i in ENTRIES else bytes(8)
            f.write(b"%05d" % len(body) + shuffle(body))
    silent = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"
    for i in range(5):
        with open(os.path.join(OUT, "%d.mid" % i), "wb") as f:
            f.write(silent)


if __name__ == "__main__":
    main()
