#!/usr/bin/env python3
"""Writes the game's resource packs and tone into src/main/resources.

Run from the repository root: python3 src/main/make_data.py
The output is deterministic. The art is a blank placeholder: every frame is a plain filled
rectangle of its size, in one fill colour per sprite (see AnimatedSprite.java for the stream).
"""
import os
import struct

OUT = os.path.join("src", "main", "resources")


def sprite(color, frames, box, offsets, mask=None, sequences=None, frame_map=None, tile_types=None):
    """frames: (boxW, boxH, x, y, w, h) per frame; box: (x, y, w, h); offsets: frames + 1 pairs
    (row 0 the anchor); sequences: (delay, [frame numbers]) per sequence."""
    assert len(offsets) == len(frames) + 1
    out = struct.pack(">ih", color, len(frames))
    for f in frames:
        out += struct.pack(">6h", *f)
    out += struct.pack(">4h", *box)
    for o in offsets:
        out += struct.pack(">2h", *o)
    out += struct.pack(">b", 0) if mask is None else struct.pack(">b4h", 1, *mask)
    sequences = sequences or []
    out += struct.pack(">B", len(sequences))
    for delay, seq in sequences:
        for n in seq:
            assert 1 <= n <= len(frames) or n == 0
        out += struct.pack(">BB", delay, len(seq)) + bytes(seq)
    frame_map = frame_map or []
    out += struct.pack(">B", len(frame_map)) + bytes(frame_map)
    tile_types = tile_types or []
    out += struct.pack(">h", len(tile_types)) + bytes(tile_types)
    return out


def plain(color, sizes, anchor=(0, 0), mask=None, sequences=None, frame_map=None, extra=0):
    """Frames filling their whole box; every offset row is the anchor."""
    frames = [(w, h, 0, 0, w, h) for (w, h) in sizes]
    box = (0, 0, max(w for w, h in sizes), max(h for w, h in sizes))
    offsets = [anchor] * (len(frames) + 1)
    return sprite(color, frames, box, offsets, mask, sequences, frame_map)


def pack(name, entries):
    """entries: (name, sprite bytes); all category 2 / subcategory 0 (AnimatedSprite)."""
    body = b""
    for entry_name, data in entries:
        raw = entry_name.encode("ascii")
        body += struct.pack(">ibbib", 0, 2, 0, len(data), len(raw)) + raw + data
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">ii", len(body), len(entries)) + body)


# ---- glyphs: 89 frames, glyph index gi is frame gi + 1 (TextRenderer.charToGlyphIndex) ----
NARROW = {8: 3, 36: 2, 37: 2, 38: 2, 39: 3, 42: 2, 43: 2, 44: 3, 45: 3, 46: 2}


def glyphs(color):
    sizes = [(NARROW.get(gi, 5), 7) for gi in range(89)]
    return plain(color, sizes)


# ---- actors (Character types, resource "A<type>") ----
# A Character's sequence index is its action (state[26]); the code tests actions up to 20.
ACTIONS = 21
WALK = [1, 2, 3, 4]          # shooting logic waits for animFrame 3, so 4 frames per sequence
AIM = WALK * 3               # the partner's aim sequence 6: animFrame is the aim sector 0..11
LEGGED = (0, 1, 2, 3, 4, 5, 9)  # actorTemplates with bit 0x4000: drawn over the "L0" legs


def actor_sequences(actor_type):
    if actor_type != 1:
        return [(2, WALK)] * ACTIONS
    # While the hero dies, the partner keeps his sequence and gets the aim sector 0..11 as
    # animFrame, so each of his sequences has 12 frames; delay 0 keeps the 4-frame timing.
    seqs = [(0, AIM)] * ACTIONS
    seqs[6] = (2, AIM)
    return seqs


ACTOR_SIZES = {6: (24, 40), 7: (24, 40), 8: (16, 16), 10: (16, 32), 11: (24, 32), 12: (16, 48),
               13: (32, 16), 14: (12, 16), 15: (12, 16), 18: (16, 24), 20: (24, 24), 21: (8, 32)}


def actor(actor_type):
    colors = {0: 0x3060E0, 1: 0x30C060}
    color = colors.get(actor_type, 0xD04040 if actor_type <= 11 else 0xC0A040)
    if actor_type in LEGGED:
        # 36 px tall: the muzzles (Character.itemMuzzleBoxes/muzzleBoxes, 9..15 px below the top) then sit
        # within 31 px of the feet, where a shot's two-row grid mask meets the actor's, which
        # starts at the feet row (GameObject.cellY with 16 px cells on maps under 64 tiles wide).
        w, h = 24, 36
        # The body fills the upper 24 px of the box; the legs ("L0") fill the lower 12.
        count = 6 if actor_type == 0 else 4  # Kane's second weapon draws frame + 2
        frames = [(w, h, 0, 0, w, 24)] * count
    else:
        w, h = ACTOR_SIZES.get(actor_type, (16, 16))
        frames = [(w, h, 0, 0, w, h)] * 4
    anchor = (w >> 1, h)  # the position is the feet, mid-width
    mask = (2, 2, w - 4, h - 2) if w > 8 else (0, 0, w, h)
    return sprite(color, frames, (0, 0, w, h), [anchor] * (len(frames) + 1), mask,
                  actor_sequences(actor_type), list(range(ACTIONS)))


def legs():
    # Row f of the offsets is where the body sits on leg frame f (a one-pixel step).
    frames = [(24, 36, 0, 24, 24, 12)] * 4
    offsets = [(12, 36), (0, 0), (0, -1), (0, 0), (0, -1)]
    # The partner's frame map points at every leg sequence, so each has the 12 aim frames.
    seqs = [(2, AIM)] * ACTIONS
    return sprite(0x203080, frames, (0, 0, 24, 36), offsets, sequences=seqs)


def crosshair():
    # Frame 2 is the background, frame 1 the part revealed over it.
    return plain(0xFF3030, [(15, 15), (15, 15)], (7, 7), sequences=[(2, [1, 2])] * ACTIONS,
                 frame_map=list(range(ACTIONS)))


def node():
    # GameObject types ("N<type>"): 20 types (GameScene.animTable); they play sequence 0.
    return plain(0xA0A0A0, [(16, 16)], (8, 16), (0, 0, 16, 16), [(4, [1])])


def particles():
    # 18 animation rows (ParticleEmitter.presets), two frames each: row r plays 2r+1, 2r+2.
    # Offsets rows 0..17 are read per animation row as the particle's centre; entries 21 and
    # 24 are the emission points (px above and beside an actor's feet).
    sizes = []
    for row in range(18):
        s = {2: (4, 2), 15: (24, 24), 16: (16, 16)}.get(row, (4, 4))
        sizes += [s, s]
    frames = [(w, h, 0, 0, w, h) for (w, h) in sizes]
    offsets = [(sizes[0][0] >> 1, sizes[0][1] >> 1)]
    for f in range(1, len(frames) + 1):
        w, h = sizes[2 * f] if f <= 17 else sizes[f - 1]
        offsets.append((w >> 1, h >> 1))
    offsets[21] = (8, 28)
    offsets[24] = (4, 24)
    seqs = [(1, [2 * r + 1, 2 * r + 2]) for r in range(18)]
    return sprite(0xFFE060, frames, (0, 0, 24, 24), offsets, sequences=seqs)


def weapon_select():
    # Frames 1-2 unlocked weapons, 3-4 locked.
    return plain(0xE0E0E0, [(20, 12)] * 4)


# ---- tileset "T0": 16x16 tiles; tileTypes by frame - 1: 2 solid, 4 ladder, 8 hazard ----
TILES = [
    ((0, 0, 16, 16), 2),   # 1 solid
    ((4, 0, 8, 16), 4),    # 2 ladder
    ((0, 8, 16, 8), 8),    # 3 hazard
    ((0, 0, 16, 8), 2),    # 4 solid ledge
    ((7, 7, 2, 2), 0),     # 5 background
    ((0, 15, 16, 1), 0),   # 6 background edge
]


def tileset(color):
    frames = [(16, 16) + rect for rect, _ in TILES]
    return sprite(color, frames, (0, 0, 16, 16), [(0, 0)] * (len(frames) + 1),
                  tile_types=[t for _, t in TILES])


def tone():
    """A short Nokia Smart Messaging tone (17 bytes): one pattern of a few notes."""
    bits = []

    def put(value, width):
        bits.extend((value >> (width - 1 - i)) & 1 for i in range(width))

    put(2, 8)          # command length
    put(0x25, 7)       # ringing tone programming
    put(0x1D, 7)       # sound
    put(1, 3)          # basic song type
    put(0, 4)          # title length 0
    put(1, 8)          # one pattern
    put(0, 3)          # pattern header
    put(0, 2)          # pattern 0
    put(0, 4)          # no loop
    notes = [(9, 2), (13, 2), (9, 3)]
    put(2 + len(notes), 8)   # instructions: scale, tempo, notes
    put(2, 3); put(1, 2)     # scale 1
    put(4, 3); put(20, 5)    # tempo
    for note, duration in notes:
        put(1, 3); put(note, 4); put(duration, 3); put(0, 2)
    while len(bits) % 8:
        bits.append(0)
    data = bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
    data += b"\x00" * (17 - len(data))   # command end
    assert len(data) == 17
    return data


def write_packs():
    os.makedirs(OUT, exist_ok=True)
    pack("generic.pak", [("fSmall.s2", glyphs(0xFFFFFF)), ("fSmallBlack.s2", glyphs(0x000000))])
    pack("splash.pak", [("0", plain(0xE0E0E0, [(128, 64), (96, 48)]))])
    pack("menu.pak", [("I0", plain(0xC08020, [(160, 24)])),
                      ("I3", plain(0x806030, [(32, 48), (32, 48)]))])
    entries = [("M0", weapon_select()), ("L0", legs()), ("A36", crosshair()), ("P0", particles())]
    entries += [("A%d" % t, actor(t)) for t in range(35)]
    entries += [("N%d" % t, node()) for t in range(20)]
    pack("gameGeneric.pak", entries)
    for world, color in ((0, 0x806040), (1, 0x607080), (4, 0x505050)):
        pack("gameWorld%d.pak" % world, [("T0", tileset(color))])
    with open(os.path.join(OUT, "p.ott"), "wb") as f:
        f.write(tone())


if __name__ == "__main__":
    write_packs()
