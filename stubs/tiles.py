# Stand-in for the CARTO dark map tiles ({a,b,c}.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png, any ?key=):
# one plain dark 256x256 PNG for every tile that exists at that zoom level (z 0..19, x and y below 2^z).
import re

from common import png

HOSTS = ["a.basemaps.cartocdn.com", "b.basemaps.cartocdn.com", "c.basemaps.cartocdn.com"]
TILE = png(256, 256, (0x1d, 0x1f, 0x23))


def handle(h):
    m = re.fullmatch(r"/dark_all/(\d+)/(\d+)/(\d+)(@2x)?\.png", h.url_path)
    if not m:
        return h.not_found()
    z, x, y = (int(v) for v in m.groups()[:3])
    if z > 19 or x >= 2 ** z or y >= 2 ** z:
        return h.not_found("no such tile")
    h.send(200, TILE, "image/png", {"Cache-Control": "public, max-age=604800"})
