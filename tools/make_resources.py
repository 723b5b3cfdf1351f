#!/usr/bin/env python3
"""Writes the placeholder resources the game loads into src/main/resources.

Standard library only. Art is flat-coloured PNG (one colour per sheet); cartoons (.ct), packages
(.pkg), maps (.map) and collision files (.dmap) are written in exactly the layout that
Cartoon.load, GraphicsUtil.readPackageEntries, Camera.load and Camera.loadCollision read.
The distributor's encrypted /_bb is not made here: it stays absent.

Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TILE = 32
COLS, ROWS = 40, 48


def png(w, h, rgb, ring=0, second=None):
    """A w x h PNG of one colour; with ring > 0 only a border that wide is painted, and with a
    second colour the right half is painted in it (a sheet of two tiles)."""
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            inside = ring and ring <= x < w - ring and ring <= y < h - ring
            colour = second if second and x >= w // 2 else rgb
            row += bytes(colour) + (b'\0' if inside else b'\xff')
        rows += row

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def package(entries):
    """"PKG0", the entry count, (name, size) pairs, then the entries' data in that order."""
    head = utf('PKG0') + struct.pack('>i', len(entries))
    for name, data in entries:
        head += utf(name) + struct.pack('>i', len(data))
    return head + b''.join(data for _, data in entries)


def cartoon(name, size, rgb, anims, origin=None, pkg_rgb=None):
    """One frame (id 0) of size w x h, one sequence drawing it with its origin at the sprite's
    feet, and one part per animation. anims: list of (steps, ticks, boxes) where boxes maps a box
    type to a list of (x, y, w, h) relative to the feet."""
    w, h = size
    ox, oy = origin if origin else (-(w // 2), -h)
    data = utf('CartoonEditV1.0.0') + b'\0' + struct.pack('>h', 1) + b'\x01' + b'\0'
    data += b'\0' + b'\0' + struct.pack('>hhhh', 0, 0, w, h)
    data += struct.pack('>hh', 1, 1) + b'\0' + struct.pack('>hhh', 0, ox, oy)
    data += struct.pack('>h', len(anims))
    for steps, ticks, boxes in anims:
        data += struct.pack('>h', steps)
        types = max(boxes) + 1 if boxes else 0
        for _ in range(steps):
            data += struct.pack('>h', 0) + bytes([ticks]) + struct.pack('>h', types)
            for t in range(types):
                rects = boxes.get(t, [])
                data += struct.pack('>h', len(rects))
                for r in rects:
                    data += struct.pack('>hhhh', *r)
    write(name + '.ct', data)
    write(name + '.pkg', package([('f-0.png', png(w, h, rgb))]))
    if pkg_rgb:
        write(name + '1.pkg', package([('f-0.png', png(w, h, pkg_rgb))]))


def loop(n, boxes=None):
    return [(2, 4, boxes or {})] * n


def once(boxes=None, steps=2, ticks=3):
    return (steps, ticks, boxes or {})


# The level layout, in map pixels. Spawn cells are (column, row): units and pick-ups stand at the
# bottom centre of their cell, gadgets at its bottom left.
START = (2, 45)
SPAWNS = {
    10: [(2, 36)], 11: [(12, 36)], 12: [(22, 36)],           # shooter, grenadier, rusher
    13: [(2, 24), (4, 24)], 14: [(7, 24)], 15: [(12, 24)],   # the same, asleep
    16: [(2, 30)], 17: [(12, 30)], 18: [(22, 30)],           # the same, respawning on the timer
    20: [(12, 45)], 21: [(13, 45)], 22: [(14, 45)], 23: [(15, 45)],
    24: [(16, 45)], 25: [(17, 45)], 26: [(18, 45)],          # medkit .. prop 6
    30: [(36, 4)],                                           # the door to the exit room
    32: [(18, 10)],                                          # the bomb place (33 on odd levels)
    34: [(36, 24)],                                          # the gun
    35: [(2, 6)],                                            # the enemy sniper
    36: [(20, 22)],                                          # the patrol car
    37: [(20, 42)], 38: [(22, 42)],                          # barrel, mine
    99: [START],
}
WALLS = [
    (16, 1344, 160, 32),                                     # above the start
    (224, 1440, 16, 64),                                     # the bunker
    (1136, 896, 96, 48),                                     # a bunker facing the gun
    (1104, 0, 16, 160), (1104, 144, 48, 16), (1216, 144, 64, 16),   # exit room, door gap between
    (480, 576, 384, 16), (480, 576, 16, 320), (848, 576, 16, 320),  # the patrol car's yard
    (480, 880, 160, 16), (704, 880, 160, 16),
]
COVER = [(176, 1440, 48, 64), (240, 1440, 48, 64), (1136, 944, 96, 48)]
EXIT = [(1152, 32, 96, 64)]
TIMER = [(800, 1400, 64, 64)]
DIALOG_ZONES = [(16 + i * 112, 1280, 64, 32) for i in range(10)]
# Dialogs per level, as GameCanvas's level texts hold them (levels 4, 7, 9 and 12 have none).
DIALOGS = [9, 1, 4, 2, 0, 2, 1, 0, 1, 0, 1, 1, 0, 1]


def overlaps(a, b):
    return a[0] < b[0] + b[2] and b[0] < a[0] + a[2] and a[1] < b[1] + b[3] and b[1] < a[1] + a[3]


def layer(kind, frame_ids, cells):
    """A layer of type kind, one byte a cell; Camera.load reads the file's cols field as the map's
    row count and fills the cells backwards, so they are written last cell first."""
    data = bytes([kind << 4]) + struct.pack('>h', len(frame_ids))
    data += b''.join(struct.pack('>h', f) for f in frame_ids)
    data += struct.pack('>hhhhhh', 0, 0, ROWS, COLS, TILE, TILE)
    for r in reversed(range(ROWS)):
        for c in reversed(range(COLS)):
            data += bytes([cells.get((c, r), 0)])
    return data


def level_map(n):
    tiles = {}
    for r in range(ROWS):
        for c in range(COLS):
            cell = (c * TILE, r * TILE, TILE, TILE)
            tiles[(c, r)] = 2 if any(overlaps(cell, w) for w in WALLS) else 1
    props = {(7, 46): 2}                                     # a crate drawn on the bunker
    spawns = {cell: code + 1 for code, cells in SPAWNS.items() for cell in cells}
    # Player cancels a planting outside place 33 whenever 33 is on the level, so a level has one
    # of the two places: 32 on even levels, 33 on odd ones.
    spawns[SPAWNS[32][0]] = 32 + n % 2 + 1
    return (utf('MAP2DV1.0.0') + utf('level') + bytes([3]) + layer(1, [2], tiles)
            + layer(2, [0, 1], props) + layer(3, [0], spawns))


def collision(dialogs):
    groups = [WALLS, [], COVER, EXIT, TIMER] + [[zone] for zone in DIALOG_ZONES[:dialogs]]
    data = utf('MAP2DV1.0.0') + bytes([len(groups)])
    for rects in groups:
        data += struct.pack('>h', len(rects))
        for r in rects:
            data += struct.pack('>hhhh', *r)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    images = {
        'tmBig': (30, 8, (40, 40, 40)), 'tmSmall': (20, 6, (40, 40, 40)),
        'qm0': (16, 16, (255, 255, 0), 2), 'qm1': (14, 14, (255, 160, 0), 2),
        'tm1': (60, 80, (200, 0, 0)), 'break': (56, 14, (90, 90, 90), 1),
        'ui': (240, 50, (60, 70, 60)), 'head0': (10, 22, (200, 170, 140)),
        'ui_c4': (14, 14, (200, 60, 60)), 'ui_shoulei': (12, 14, (60, 120, 60)),
        'ui_awp': (40, 12, (120, 120, 200)), 'ui_sandan': (24, 12, (200, 200, 80)),
        'ui_buqiang': (24, 12, (160, 160, 160)), 'knife': (12, 12, (230, 230, 230)),
        'notKnife': (12, 12, (230, 80, 80)), 'fivePanel': (18, 8, (80, 80, 160)),
        'fiveSJ': (6, 6, (255, 255, 255)), 'poundPanel': (18, 8, (160, 80, 80)),
        'poundSJ': (6, 6, (255, 255, 255)), 'juji0': (118, 118, (0, 0, 0), 4),
        'juji1': (24, 24, (255, 0, 0), 2),
    }
    for i in range(4):
        images['yw%d' % i] = (6 + 2 * i, 6 + 2 * i, (180, 180, 180))
    for i in range(3):
        for name, rgb in (('s', (250, 250, 200)), ('x', (250, 200, 250)), ('z', (200, 250, 250)), ('y', (200, 200, 250))):
            images[name + str(i)] = (16, 16, rgb)
    for name, spec in images.items():
        write(name + '.io', png(*spec))
    for k, rgb in enumerate([(70, 110, 60), (50, 80, 50), (100, 90, 70), (90, 90, 100), (110, 100, 80)]):
        # layer 0's sheet: two tiles, floor and wall
        write('map%d.io' % k, png(2 * TILE, TILE, rgb, second=tuple(v // 2 for v in rgb)))
        write('big%d.pkg' % k, package([('0.png', png(16, 16, (120, 90, 50))), ('1.png', png(16, 64, (120, 90, 50)))]))
    for n in range(14):
        write('%d.map' % n, level_map(n))
        write('%d.dmap' % n, collision(DIALOGS[n]))

    body = {0: [(-15, -20, 30, 20)], 1: [(-15, -50, 30, 50)]}
    timing = {0: (2, 4), 1: (2, 2), 2: (2, 2), 3: (2, 4), 4: (10, 1), 5: (4, 2), 6: (2, 3), 7: (2, 3),
              8: (2, 2), 9: (2, 2), 10: (3, 3), 11: (2, 2), 12: (2, 2), 13: (2, 4), 14: (2, 3)}
    cartoon('hero', (30, 50), (40, 90, 200),
            [(timing[min(a // 3, 14)][0], timing[min(a // 3, 14)][1], body) for a in range(43)])
    unit_timing = {0: (2, 4), 1: (2, 3), 2: (2, 2), 3: (2, 3), 4: (2, 2), 5: (2, 3), 6: (2, 8), 7: (2, 6), 8: (2, 6)}
    for name, rgb in (('enemy', (200, 40, 40)), ('enemy1', (200, 120, 40)), ('enemy2', (150, 40, 150))):
        cartoon(name, (30, 50), rgb, [(unit_timing[a // 3][0], unit_timing[a // 3][1], body) for a in range(27)])

    door = {0: [(0, -32, 64, 32)]}
    for k in (0, 1):
        cartoon('jiguan%d' % k, (64, 107), (100, 100, 120), [(2, 4, door), once(door, ticks=4), (2, 4, {})], origin=(0, -107))
    cartoon('jiguan2', (66, 110), (120, 60, 60), [(2, 4, {0: [(-33, -30, 66, 30)], 1: [(-50, -10, 100, 60)]}), once(ticks=4), (2, 4, {})])
    cartoon('jiguan3', (22, 94), (120, 80, 60), [(2, 4, {0: [(-11, -30, 22, 30)], 1: [(-40, -10, 80, 60)]}), once(ticks=4), (2, 4, {})])
    gun = {0: [(0, -30, 64, 30)], 1: [(-16, -30, 96, 80)], 2: [(0, -94, 64, 94)]}
    cartoon('jiguan4', (64, 94), (80, 80, 80), [(2, 2, gun)] * 15, origin=(0, -94))
    head = {0: [(0, -164, 65, 40)]}
    cartoon('jiguan5', (65, 164), (60, 100, 60), [(2, 4, head)] * 4 + [once(head), once(head, ticks=4), (2, 4, {})], origin=(0, -164))
    probe = {0: [(-32, -32, 64, 64)]}
    cartoon('jiguan6', (96, 86), (90, 90, 40), [(2, 2, probe)] * 4 + [once(probe)] * 4 + [(2, 2, probe)] * 4, origin=(-48, -43))
    barrel = {0: [(-12, -20, 24, 20)], 1: [(-12, -40, 24, 40)]}
    cartoon('jiguan7', (24, 42), (160, 120, 40), [(2, 4, barrel), once(ticks=4), (2, 4, {})])
    cartoon('jiguan8', (28, 28), (100, 100, 100), [(2, 4, {}), once(ticks=4), (2, 4, {})], origin=(0, -28))

    cartoon('bomb', (80, 80), (255, 160, 0), [once({0: [(-40, -40, 80, 80)]}, 3, 2),
                                             once({0: [(-60, -60, 120, 100)]}, 3, 2),
                                             once({0: [(-150, -150, 300, 300)]}, 3, 2)], origin=(-40, -60))
    cartoon('shouleibaozha', (80, 80), (255, 200, 0), [once({0: [(-40, -40, 80, 80)]}, 3, 2)], origin=(-40, -40))
    cartoon('shoulei', (8, 8), (30, 80, 30), loop(1), origin=(-4, -4))
    cartoon('zidanhuichen', (6, 6), (200, 200, 160), [once(ticks=2)], origin=(-3, -3))
    cartoon('hole', (16, 8), (30, 30, 30), [once(ticks=4), once(ticks=4)], origin=(-8, -4))
    cartoon('zhunxin', (16, 16), (0, 255, 0), loop(5), origin=(-8, -8), pkg_rgb=(255, 0, 0))
    cartoon('head', (44, 44), (200, 170, 140), loop(4), origin=(-22, -44))
    for k, (w, h) in enumerate([(24, 22), (16, 16), (16, 16), (32, 22), (16, 16), (24, 14), (20, 20)]):
        cartoon('prop%d' % k, (w, h), [(240, 240, 240), (60, 140, 60), (230, 200, 30), (200, 200, 80),
                                        (120, 120, 200), (200, 60, 60), (60, 200, 200)][k],
                loop(1, {0: [(-(w // 2), -h, w, h)]}))


if __name__ == '__main__':
    main()
