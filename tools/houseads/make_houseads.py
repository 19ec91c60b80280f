#!/usr/bin/env python3
"""Builds src/main/assets/ttp/houseads/houseads.zip from index.html and houseAds.json here, plus
plain placeholder thumbnails drawn below (a coloured square with a lighter inner square)."""
import os
import struct
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'ttp', 'houseads', 'houseads.zip')
SIZE = 100
THUMBNAILS = {'puzzle.png': (46, 125, 200), 'racing.png': (200, 70, 50)}


def png(color):
    light = tuple(min(255, c + 90) for c in color)
    rows = b''
    for y in range(SIZE):
        row = b'\x00'
        for x in range(SIZE):
            inner = 25 <= x < 75 and 25 <= y < 75
            row += bytes(light if inner else color)
        rows += row

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    header = struct.pack('>IIBBBBB', SIZE, SIZE, 8, 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


def main():
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with zipfile.ZipFile(OUT, 'w', zipfile.ZIP_DEFLATED) as z:
        for name in ('index.html', 'houseAds.json'):
            z.write(os.path.join(HERE, name), name)
        for name, color in sorted(THUMBNAILS.items()):
            info = zipfile.ZipInfo(name, date_time=(2026, 1, 1, 0, 0, 0))
            z.writestr(info, png(color), zipfile.ZIP_DEFLATED)
    print(OUT)


if __name__ == '__main__':
    main()
