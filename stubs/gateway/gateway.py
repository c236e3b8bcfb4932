#!/usr/bin/env python3
"""Stand-in for NetViewer's gateway service (tests and tries only; not part of the MIDlet).

The browser sends its service requests to the base URL of the MIDlet property "gateway"
(LoadTask.gatewayUrl): an empty-URL command is POSTed to the base as a form
(command=favo_fn|downloadfavo_fn|uploadfavo_fn|delck|...), a "t:..." or
"http://command/command=..." address is sent as base?url=<address>&ver=<client version>.
This server answers only those commands, each answer computed from the request:

  t:cp: / t:acp:        update check: the sent ver compared with --latest (t:acp: says nothing
                        (204) when the client is up to date)
  uploadfavo_fn         stores the favoData* fields for this client (cookie "cid")
  downloadfavo_fn       gives this client's stored bookmarks back as links
  favo_fn               bookmark sync page (count, upload and download links)
  delck                 drops the cookies this client's proxied fetches collected
  command=startpage / startpage_search / null, and command=search?q=...
  t:ppff|URL            fetches URL for the client and returns it
  t:asb:TEXT            search for TEXT
  t:wsr|URL             download-service request: lists the files the client sent
  command=fullimg       the image at url, a PNG drawn zoom (3 or 5) times its size
  download              redirects to the url field (the client's loader then downloads it)
  saveto / uclx         keeps the img_url or link_url (with page_url) in this client's online
                        storage / net-disk list and answers with that list as ext:uc_dw: links

/download/NetViewer-VERSION.jar is the jar the update page links to (its manifest names VERSION).
Any other GET path is served from the pages folder (--pages, default: pages/ beside this
file); POST /echo answers with the fields it was sent.

    python3 stubs/gateway/gateway.py --port 8765 --latest 8.4.0.1
"""
import argparse
import html
import io
import os
import zipfile
import random
import struct
import sys
import threading
import urllib.parse
import urllib.request
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
FAVOURITES = {}   # cid -> list of favourite data strings
COOKIES = {}      # cid -> {name: value} collected by t:ppff fetches
SAVED = {}        # cid -> list of (kind, url, page url) kept by saveto ("img"/"link") and uclx ("disk")
OPTIONS = None

TYPES = {'.html': 'text/html; charset=utf-8', '.htm': 'text/html; charset=utf-8', '.css': 'text/css',
         '.png': 'image/png', '.gif': 'image/gif', '.jpg': 'image/jpeg', '.txt': 'text/plain; charset=utf-8'}


def version_tuple(text):
    parts = []
    for p in (text or '').split('.'):
        try:
            parts.append(int(p))
        except ValueError:
            parts.append(0)
    return tuple(parts)


def scale_png(data, z):
    """An 8-bit, non-interlaced PNG drawn z times as wide and high (each pixel repeated); other data as it is."""
    if z < 2 or not data.startswith(b'\x89PNG\r\n\x1a\n'):
        return data
    chunks, i = [], 8
    while i + 8 <= len(data):
        n, kind = struct.unpack('>I4s', data[i:i + 8])
        chunks.append((kind, data[i + 8:i + 8 + n]))
        i += 12 + n
    w, h, depth, ctype, _, _, interlace = struct.unpack('>IIBBBBB', chunks[0][1])
    bpp = {0: 1, 2: 3, 3: 1, 4: 2, 6: 4}.get(ctype)
    if depth != 8 or interlace or not bpp:
        return data
    raw = zlib.decompress(b''.join(d for k, d in chunks if k == b'IDAT'))
    stride, rows, prev = w * bpp, [], bytearray(w * bpp)
    for y in range(h):
        f, row = raw[y * (stride + 1)], bytearray(raw[y * (stride + 1) + 1:(y + 1) * (stride + 1)])
        for x in range(stride):
            a = row[x - bpp] if x >= bpp else 0
            b, c = prev[x], prev[x - bpp] if x >= bpp else 0
            p = a + b - c
            pred = [0, a, b, (a + b) >> 1, a if abs(p - a) <= abs(p - b) and abs(p - a) <= abs(p - c) else b if abs(p - b) <= abs(p - c) else c][f]
            row[x] = (row[x] + pred) & 255
        rows.append(bytes(row))
        prev = row
    out = b''.join((b'\0' + b''.join(r[x:x + bpp] * z for x in range(0, stride, bpp))) * z for r in rows)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    head = chunk(b'IHDR', struct.pack('>IIBBBBB', w * z, h * z, 8, ctype, 0, 0, 0))
    extra = b''.join(chunk(k, d) for k, d in chunks if k in (b'PLTE', b'tRNS'))
    return data[:8] + head + extra + chunk(b'IDAT', zlib.compress(out)) + chunk(b'IEND', b'')


def page(title, body):
    return ('<html><head><title>%s</title></head><body>%s</body></html>' % (html.escape(title), body)).encode('utf-8')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, fmt, *args):
        if OPTIONS.verbose:
            sys.stderr.write('gateway: ' + (fmt % args) + '\n')

    # ---- plumbing ----
    def client_id(self):
        for part in self.headers.get('Cookie', '').split(';'):
            name, _, value = part.strip().partition('=')
            if name == 'cid' and value:
                return value, False
        return '%08x' % random.getrandbits(32), True

    def reply(self, status, body=b'', ctype='text/html; charset=utf-8', extra=None):
        self.send_response(status)
        cid, new = self.cid
        if new:
            self.send_header('Set-Cookie', 'cid=%s; Path=/' % cid)
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        if status != 204:
            self.send_header('Content-Type', ctype)
            self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if status != 204:
            self.wfile.write(body)

    def fields(self):
        query = urllib.parse.urlsplit(self.path).query
        form = urllib.parse.parse_qs(query, keep_blank_values=True)
        if self.command == 'POST':
            length = int(self.headers.get('Content-Length', '0') or 0)
            data = self.rfile.read(length) if length else b''
            ctype = self.headers.get('Content-Type', '')
            if ctype.startswith('multipart/form-data'):
                form.update(self.multipart(data, ctype))
            else:
                form.update(urllib.parse.parse_qs(data.decode('utf-8', 'replace'), keep_blank_values=True))
        return {k: v[-1] for k, v in form.items()}

    @staticmethod
    def multipart(data, ctype):
        boundary = ctype.split('boundary=', 1)[1].strip('"').encode()
        out = {}
        for part in data.split(b'--' + boundary):
            head, _, body = part.partition(b'\r\n\r\n')
            if b'name="' not in head:
                continue
            name = head.split(b'name="', 1)[1].split(b'"', 1)[0].decode()
            body = body[:-2] if body.endswith(b'\r\n') else body
            if b'filename="' in head:
                fname = head.split(b'filename="', 1)[1].split(b'"', 1)[0].decode()
                out[name] = ['%s (%d bytes)' % (fname, len(body))]
            else:
                out[name] = [body.decode('utf-8', 'replace')]
        return out

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        self.cid = self.client_id()
        try:
            f = self.fields()
            path = urllib.parse.urlsplit(self.path).path
            if 'url' in f and (f['url'].startswith('t:') or f['url'].startswith('http://command/')):
                self.address(f['url'], f)
            elif 'command' in f:
                self.command_form(f['command'], f)
            elif path.startswith('/download/NetViewer-') and path.endswith('.jar'):
                self.client_jar(path[len('/download/NetViewer-'):-4])
            elif path == '/echo':
                rows = ''.join('<p>%s = %s</p>' % (html.escape(k), html.escape(v)) for k, v in sorted(f.items()))
                self.reply(200, page('Form answer', '<h3>%s %s</h3>%s' % (self.command, path, rows)))
            else:
                self.static(path)
        except Exception as e:  # a broken request gets a 500 with the reason
            self.reply(500, page('Gateway error', html.escape(repr(e))))

    def static(self, path):
        name = os.path.normpath(urllib.parse.unquote(path)).lstrip('/')
        full = os.path.join(OPTIONS.pages, name or 'index.html')
        if os.path.isdir(full):
            full = os.path.join(full, 'index.html')
        if name.startswith('..') or not os.path.isfile(full):
            self.reply(404, page('Not found', 'No page %s' % html.escape(path)))
            return
        with open(full, 'rb') as fh:
            self.reply(200, fh.read(), TYPES.get(os.path.splitext(full)[1], 'application/octet-stream'))

    def client_jar(self, version):
        # The update the check offers: a jar whose manifest names the version asked for.
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, 'w') as z:
            z.writestr('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\nMIDlet-Name: NetViewer\nMIDlet-Version: %s\n' % version)
        self.reply(200, buf.getvalue(), 'application/java-archive',
                   {'Content-Disposition': 'attachment; filename="NetViewer-%s.jar"' % version})

    # ---- "t:" and "http://command/" addresses ----
    def address(self, url, f):
        if url.startswith('http://command/command='):
            q = url[len('http://command/command='):]
            # A form's fields follow a '?' (command=search?q=...), other arguments an '&'.
            cut = min((q.find(c) for c in '?&' if c in q), default=len(q))
            cmd, rest = q[:cut], q[cut + 1:]
            extra = urllib.parse.parse_qs(rest)
            f = dict(f, **{k: v[-1] for k, v in extra.items()})
            self.command_form(cmd, f)
        elif url in ('t:cp:', 't:acp:'):
            self.update_check(f.get('ver', ''), url == 't:acp:')
        elif url.startswith('t:ppff|'):
            self.fetch(url[len('t:ppff|'):])
        elif url.startswith('t:asb:'):
            self.search(urllib.parse.unquote_plus(url[len('t:asb:'):]))
        elif url.startswith('t:wsr|'):
            files = [v for k, v in sorted(f.items()) if k.startswith('client_data') or k.startswith('file')]
            self.reply(200, page('Download service', '<p>Service %s</p><p>%d field(s): %s</p>' % (
                html.escape(url[6:]), len(f), html.escape(', '.join(files)))))
        else:
            self.reply(404, page('Unknown command', 'The gateway has no command %s' % html.escape(url)))

    def update_check(self, sent, automatic):
        latest = OPTIONS.latest
        if version_tuple(sent) < version_tuple(latest):
            body = ('<p>A new version is available: %s (you have %s).</p><p><a href="/download/NetViewer-%s.jar">'
                    'Download %s</a></p>' % (latest, html.escape(sent or '?'), latest, latest))
            self.reply(200, page('Update available', body))
        elif automatic:
            self.reply(204)
        else:
            self.reply(200, page('No update', '<p>Version %s is the latest.</p>' % html.escape(sent)))

    def fetch(self, url, zoom=1):
        cid = self.cid[0]
        req = urllib.request.Request(url, headers={'User-Agent': self.headers.get('User-Agent', 'gateway')})
        with LOCK:
            jar = COOKIES.setdefault(cid, {})
            if jar:
                req.add_header('Cookie', '; '.join('%s=%s' % kv for kv in jar.items()))
        try:
            with urllib.request.urlopen(req, timeout=10) as r:
                data = r.read()
                for c in r.headers.get_all('Set-Cookie') or []:
                    name, _, value = c.split(';', 1)[0].partition('=')
                    with LOCK:
                        jar[name.strip()] = value.strip()
                self.reply(r.status, scale_png(data, zoom), r.headers.get('Content-Type', 'text/html'))
        except Exception as e:
            code = getattr(e, 'code', 502)
            self.reply(code, page('Fetch failed', '<p>%s: %s</p>' % (html.escape(url), html.escape(str(e)))))

    def search(self, query):
        words = query.split()
        body = '<p>Results for "%s" (%d word(s))</p>' % (html.escape(query), len(words))
        body += ''.join('<p><a href="%s">%s</a></p>' % (html.escape('/?q=' + urllib.parse.quote(w)), html.escape(w))
                        for w in words)
        self.reply(200, page('Search: ' + query, body))

    # ---- empty-URL command forms ----
    def command_form(self, cmd, f):
        cid = self.cid[0]
        if cmd == 'uploadfavo_fn':
            keys = sorted((k for k in f if k.startswith('favoData')), key=lambda k: int(k[8:] or 1))
            data = [f[k] for k in keys if f[k]]
            with LOCK:
                FAVOURITES[cid] = data
            self.reply(200, page('Bookmarks uploaded', '<p>%d bookmark block(s) saved (protocol %s).</p>' % (
                len(data), html.escape(f.get('protocol', '')))))
        elif cmd == 'downloadfavo_fn':
            with LOCK:
                data = list(FAVOURITES.get(cid, []))
            rows = ''
            for block in data:
                for line in block.split('\n'):
                    title, _, url = line.partition('\t')
                    if url:
                        rows += '<p><a href="%s">%s</a></p>' % (html.escape(url), html.escape(title or url))
                    elif line:
                        rows += '<p>%s</p>' % html.escape(line)
            self.reply(200, page('Stored bookmarks', '<p>%d block(s) stored.</p>%s' % (len(data), rows)))
        elif cmd == 'favo_fn':
            with LOCK:
                n = len(FAVOURITES.get(cid, []))
            self.reply(200, page('Bookmark sync', '<p>%d block(s) stored for you.</p>'
                                 '<p><a href="ext:upload_favo">Upload bookmarks</a></p>'
                                 '<p><a href="u:bsd">Download bookmarks</a></p>' % n))
        elif cmd == 'delck':
            with LOCK:
                n = len(COOKIES.pop(cid, {}))
            self.reply(200, page('Cookies cleared', '<p>%d cookie(s) cleared.</p>' % n))
        elif cmd in ('startpage', 'startpage_search', 'null'):
            body = '<form action="http://command/command=search" method="get"><input name="q"/>' \
                   '<input type="submit" value="Search"/></form>'
            if cmd == 'startpage':
                body += '<p><a href="/index.html">Test pages</a></p>'
            self.reply(200, page('Start' if cmd != 'null' else 'Blank', body if cmd != 'null' else ''))
        elif cmd == 'search':
            self.search(f.get('q', ''))
        elif cmd == 'fullimg':
            # zoom 1, 3 or 5 draws the image that many times its size (999 its own size, 99 to fit the screen)
            z = int(f.get('zoom', '1') or 1)
            self.fetch(f.get('url', ''), z if z < 99 else 1)
        elif cmd == 'download':
            self.reply(302, b'', extra={'Location': f.get('url', '')})
        elif cmd in ('saveto', 'uclx'):
            self.keep(cid, cmd, f)
        else:
            self.reply(404, page('Unknown command', 'The gateway has no command %s' % html.escape(cmd)))

    # saveto keeps the image or link of a page in the client's online storage; uclx queues a link on
    # its net disk. Both answer with the client's list, each entry offered for download to the phone.
    def keep(self, cid, cmd, f):
        if cmd == 'saveto':
            kind, url = ('img', f['img_url']) if f.get('img_url') else ('link', f.get('link_url', ''))
        else:
            kind, url = 'disk', f.get('link_url', '')
        if not url:
            self.reply(400, page('Nothing to save', '<p>The request names no image or link.</p>'))
            return
        with LOCK:
            items = SAVED.setdefault(cid, [])
            items.append((kind, url, f.get('page_url', '')))
            mine = [i for i in items if (i[0] == 'disk') == (cmd == 'uclx')]
        rows = ''
        for k, u, ref in mine:
            name = urllib.parse.unquote(urllib.parse.urlsplit(u).path.rsplit('/', 1)[-1]) or u
            # Fields in the client's %XX escape form, so a '|' in a URL cannot split them.
            link = 'ext:uc_dw:' + '|'.join(urllib.parse.quote(x, safe="-_.!~*'()/") for x in (u, name, '', ref))
            rows += '<p>%s: <a href="%s">%s</a></p>' % (k, html.escape(link), html.escape(name))
        title = 'Saved online' if cmd == 'saveto' else 'Net disk'
        self.reply(200, page(title, '<p>%s added (%d item(s)).</p>%s' % (html.escape(url), len(mine), rows)))


def main(argv=None):
    global OPTIONS
    p = argparse.ArgumentParser(description='NetViewer gateway stand-in')
    p.add_argument('--port', type=int, default=8765)
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--latest', default='8.3.0.154', help='latest client version the update check offers')
    p.add_argument('--pages', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pages'))
    p.add_argument('--verbose', action='store_true')
    OPTIONS = p.parse_args(argv)
    server = ThreadingHTTPServer((OPTIONS.host, OPTIONS.port), Handler)
    sys.stderr.write('gateway on http://%s:%d/\n' % (OPTIONS.host, server.server_address[1]))
    sys.stderr.flush()
    server.serve_forever()


if __name__ == '__main__':
    main()
