#!/usr/bin/env python3
"""Writes the level files src/main/resources/level<world>-<level> that GameScene.loadLevel reads.

Run from the repository root: python3 src/main/make_levels.py
Every level reachable through GameScene.levelsPerWorld = {3, 3, 0, 0, 6} gets the same plain map
(big-endian, in the loader's order): size, cells, sub-areas, triggers, inline actors, deferred
actors, events. Positions are pixel << 4 (a 16-pixel tile is 256 units); the loader subtracts
32 from every x and 48 from every y, so they are added here.
"""
import os
import struct

W, H = 32, 16            # tiles; W < 33 keeps the one-bit-per-tile collision masks unwrapped
FLOOR = 14               # first solid floor row; feet stand in row 13
EMPTY = 0x00             # no tile (background colour shows)
SOLID = 0x80 | 1         # T0 frame 1 (solid), blocking
LADDER = 2               # T0 frame 2 (ladder), passable
LADDER_TOP = 0x80 | 2    # ladder frame that can be stood on
TILE = 256


def cells():
    m = [[EMPTY] * W for _ in range(H)]
    for y in range(FLOOR, H):
        for x in range(W):
            m[y][x] = SOLID
    for y in range(FLOOR):
        m[y][0] = SOLID
        m[y][W - 1] = SOLID
    for x in range(7, 13):           # platform reached by the ladder
        m[10][x] = SOLID
    m[10][6] = LADDER_TOP
    for y in range(11, FLOOR):
        m[y][6] = LADDER
    for x in range(14, 18):          # platform one tile higher, a jump away
        m[9][x] = SOLID
    return bytes(b for row in m for b in row)


def feet(tx):
    """x, y of an actor standing on the floor in column tx (before the load offsets)."""
    return tx * TILE + TILE // 2, FLOOR * TILE - 16


def actor(kind, cls, typ, tx, a5=0, a3=0, a4=0, a6=0, a7=0, a8=0):
    x, y = feet(tx)
    return struct.pack('>bbbiiiiiBBB', kind, cls, typ, x + 32, y + 48, a5, a3, a4, a6, a7, a8)


def trigger(kind, tx, tw, mode, dep, flags):
    """A full-height rectangle over columns tx .. tx+tw-1."""
    return struct.pack('>bbbiiiiiii', kind, 0, 0, tx * TILE + 32, 0 + 48, tw * TILE, H * TILE,
                       mode, dep, flags)


def event(typ, action, arg1, arg2, value, mask, flags):
    return struct.pack('>bbhhiii', typ, action, arg1, arg2, value, mask, flags)


FLAG_MESSAGE = 0x1
FLAG_END = 0x2
# The level cheats subtract 0x10000000 from the flags; the completion event also listens to
# the top bits so they finish the level.
CHEAT_BITS = -0x10000000     # 0xF0000000 as a signed int


def level():
    out = bytearray(struct.pack('>bb', W, H))
    out += cells()
    out += struct.pack('>b', 0)                          # no sub-areas
    triggers = [
        trigger(2, 4, 2, 0x100, 0, FLAG_MESSAGE),        # shows the message
        trigger(1, 19, 2, 0x100, 0, 0),                  # spawns the deferred actors of kind 1
        trigger(3, 28, 3, 0x100, 0, FLAG_END),           # right end: level complete
    ]
    out += struct.pack('>h', len(triggers)) + b''.join(triggers)
    inline = [
        actor(0, 1, 0, 2),        # hero (first Character)
        actor(0, 1, 1, 3),        # partner (next Character)
        actor(0, 1, 25, 8),       # ammo clip to pick up
        actor(0, 1, 2, 15),       # thug
    ]
    out += struct.pack('>h', len(inline)) + b''.join(inline)
    deferred = [
        actor(1, 1, 2, 25),       # thug spawned by the kind-1 trigger
    ]
    out += struct.pack('>h', len(deferred)) + b''.join(deferred)
    events = [
        event(1, 0, 0, 0, 0, FLAG_MESSAGE, 0),           # message box kind 0, message 0
        event(1, 5, 0, 0, 0, FLAG_END | CHEAT_BITS, 0),  # level complete
    ]
    out += struct.pack('>h', len(events)) + b''.join(events)
    return bytes(out)


def main():
    levels_per_world = [3, 3, 0, 0, 6]
    data = level()
    for w, n in enumerate(levels_per_world):
        for l in range(n):
            with open(os.path.join('src', 'main', 'resources', 'level%d-%d' % (w, l)), 'wb') as f:
                f.write(data)


if __name__ == '__main__':
    main()
