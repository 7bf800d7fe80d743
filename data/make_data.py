#!/usr/bin/env python3
"""Makes the game's resources from the readable sources in this folder.

Writes src/main/resources/info.dat (resource count, then pak id, offset, length per resource),
sec.dat (pak count, then each pak's size), pak0.dat, pak1.dat ... and the plain jar images
named in images.txt. Formats: GameCanvasBase.loadIndexTables, loadResourceFile, readStringTable.
Run: python3 data/make_data.py
"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
BASE = os.path.join(HERE, '..', 'src', 'main', 'java', 'GameCanvasBase.java')
PAK_MAX = 39662  # GameCanvasBase.RES_BUFFER_SIZE
SKIN = [(0x42, 0xFF, 0xFF), (0x08, 0xB5, 0xB5), (0x08, 0x63, 0x63), (0xD6, 0x84, 0x6B), (0xAD, 0x63, 0x52)]
HAIR = [(0x39, 0xF7, 0x63), (0x31, 0xBD, 0x42)]
LIGHT = (0xF0, 0xF0, 0xE0)


def table(name):
    """Rows of a tab-separated file, without comments and blank lines."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [l.rstrip('\n').split('\t') for l in f if l.strip() and not l.startswith('#')]


def utf(s):
    """DataOutputStream.writeUTF: 2-byte length, then modified UTF-8."""
    b = bytearray()
    for c in map(ord, s):
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack('>H', len(b)) + bytes(b)


def strings(name):
    rows = table(name)
    if len(rows[0]) > 1:  # "index<TAB>text": the indexes must run 0, 1, 2 ...
        for i, r in enumerate(rows):
            assert int(r[0]) == i, '%s: index %s found where %d belongs' % (name, r[0], i)
        rows = [r[1:] for r in rows]
    texts = ['\t'.join(r).replace('\\n', '\n') for r in rows]
    return struct.pack('>i', len(texts)) + b''.join(utf(t) for t in texts)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, palette, px):
    """Palette PNG (colour type 3); PLTE is followed by tRNS, which makes index 0 transparent."""
    raw = b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in palette)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image(name, w, h, cols, rows, kind):
    px = [0] * (w * h)

    def rect(x, y, rw, rh, c):
        for j in range(max(y, 0), min(y + rh, h)):
            px[j * w + max(x, 0):j * w + min(x + rw, w)] = [c] * (min(x + rw, w) - max(x, 0))

    def box(x, y, rw, rh, fill, edge):
        rect(x, y, rw, rh, edge)
        rect(x + 1, y + 1, rw - 2, rh - 2, fill)

    cw, ch = w // cols, h // rows
    if kind == 'font':  # one light block per glyph cell that selectGlyph names, 1 px apart
        palette = [(0, 0, 0), LIGHT]
        src = open(BASE, encoding='utf-8').read()
        for x, gw, row in re.findall(r'glyphSrcX = (\d+); glyphWidth = (\d+); glyphRow = (\d+)', src):
            rect(int(x), int(row) * 8 + 1, int(gw) - 1, 6, 1)
    elif kind == 'frame':  # top-left, top-right, bottom-left, bottom-right, left, right pieces
        palette = [(0, 0, 0), LIGHT]
        for piece in range(6):
            y0 = piece * ch
            if piece in (0, 1): rect(0, y0, w, 1, 1)
            if piece in (2, 3): rect(0, y0 + ch - 1, w, 1, 1)
            rect(0 if piece % 2 == 0 else w - 1, y0, 1, ch, 1)
    elif kind == 'skin':  # body colours in bands, the lip colours in a patch
        palette = [(0, 0, 0)] + SKIN + HAIR
        for c in range(cols * rows):
            x, y = c % cols * cw, c // cols * ch
            box(x, y, cw, ch, 1, 3)
            rect(x + 1, y + ch // 2, cw - 2, max(ch // 6, 1), 2)
            rect(x + cw // 3, y + ch * 2 // 3, max(cw // 3, 1), max(ch // 6, 1), 4 + c % 2)
    elif kind == 'hair':
        palette = [(0, 0, 0)] + SKIN + HAIR
        for c in range(cols * rows):
            box(c % cols * cw, c // cols * ch, cw, ch, 6, 7)
    else:  # plain: a shade of its own per image, cells alternate shades, light border
        n = zlib.crc32(name.encode())
        shade = (32 + (n & 255) % 112, 32 + (n >> 8 & 255) % 112, 32 + (n >> 16 & 255) % 112)
        palette = [(0, 0, 0), shade, tuple(v - 24 for v in shade), tuple(v + 80 for v in shade)]
        for c in range(cols * rows):
            box(c % cols * cw, c // cols * ch, cw, ch, 1 + (c % cols + c // cols) % 2, 3)
    return png(w, h, palette, px)


def vlq(n):
    b = [n & 0x7F]
    while n > 127:
        n >>= 7
        b.insert(0, 0x80 | n & 0x7F)
    return bytes(b)


def midi(ms):
    """Silent type 0 MIDI file lasting exactly ms: 500 ticks a beat at 500000 us a beat."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + vlq(ms) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 500)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


os.makedirs(OUT, exist_ok=True)
res = {}
for name, w, h, cols, rows, kind, _ in table('images.txt'):
    data = image(name, int(w), int(h), int(cols), int(rows), kind)
    if name.startswith('/'):
        open(os.path.join(OUT, name[1:]), 'wb').write(data)
    else:
        res[int(name)] = data
for rid, ms, _ in table('sounds.txt'):
    res[int(rid)] = midi(int(ms))
for rid, name, _ in table('texts.txt'):
    res[int(rid)] = strings(name)
assert sorted(res) == list(range(len(res))), 'resource ids must run 0, 1, 2 ... without gaps'

# Images go in the first pak(s); sounds (from 34), texts and the font sheet (47) start a pak after them.
paks, index = [b''], b''
for rid in range(len(res)):
    data = res[rid]
    assert len(data) <= PAK_MAX, 'resource %d is larger than a pak' % rid
    if len(paks[-1]) + len(data) > PAK_MAX or (rid == 34 and paks[-1]):
        paks.append(b'')
    index += struct.pack('>iii', len(paks) - 1, len(paks[-1]), len(data))
    paks[-1] += data
open(os.path.join(OUT, 'info.dat'), 'wb').write(struct.pack('>i', len(res)) + index)
open(os.path.join(OUT, 'sec.dat'), 'wb').write(
    struct.pack('>i', len(paks)) + b''.join(struct.pack('>i', len(p)) for p in paks))
for n, p in enumerate(paks):
    open(os.path.join(OUT, 'pak%d.dat' % n), 'wb').write(p)
print('%d resources in %d pak(s) of %s bytes' % (len(res), len(paks), [len(p) for p in paks]))
