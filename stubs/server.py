#!/usr/bin/env python3
"""Stand-in for OBVATRO's catalog backend and media API (the real services can't be had here).

Serves, from catalog.json and media/ beside this file:
  GET /rest/v1/playlists, /rest/v1/tracks   rows with `select`, `order=col.asc|desc` and `col=eq.value`
                                            filters; a wrong `apikey` header is refused (401)
  GET /api/youtube/search?q=&mode=          items whose mediaType is `mode`, matching every word of `q`
                                            (a blank `q` is refused, 400)
  GET /api/youtube/collections?q=&kind=     collections whose collectionType is `kind`, likewise
  GET /media/<file>                         the audio and cover files (with byte ranges)
Paths in the data that start with "/" are answered as absolute URLs on this server.
Usage: python3 stubs/server.py [--port 8787] [--key stand-in-publishable-key]
"""
import argparse, json, mimetypes, os, re
from http.server import HTTPServer, BaseHTTPRequestHandler
from socketserver import ThreadingMixIn
from urllib.parse import urlsplit, parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, 'media')


class Server(ThreadingMixIn, HTTPServer):
    daemon_threads = True


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send(self, code, body, ctype='application/json', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def json(self, value, code=200):
        self.send(code, json.dumps(value).encode())

    def absolute(self, row):
        base = 'http://' + self.headers.get('Host', '127.0.0.1')
        return {k: base + v if isinstance(v, str) and v.startswith('/') else v for k, v in row.items()}

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        m = re.fullmatch(r'/rest/v1/(\w+)', url.path)
        if m:
            return self.rest(m.group(1), query)
        if url.path == '/api/youtube/search':
            return self.youtube('videos', 'mediaType', query.get('mode', 'song'), query.get('q', ''))
        if url.path == '/api/youtube/collections':
            return self.youtube('collections', 'collectionType', query.get('kind', 'playlist'), query.get('q', ''))
        if url.path.startswith('/media/'):
            return self.media(unquote(url.path[len('/media/'):]))
        self.json({'message': 'not found'}, 404)

    def rest(self, table, query):
        if self.headers.get('apikey') != self.server.key:
            return self.json({'message': 'Invalid API key'}, 401)
        if table not in DATA['rest']:
            return self.json({'message': f'relation "{table}" does not exist'}, 404)
        rows = DATA['rest'][table]
        for col, cond in query.items():
            if col not in ('select', 'order') and cond.startswith('eq.'):
                rows = [r for r in rows if str(r.get(col)) == cond[3:]]
        for key in reversed(query.get('order', '').split(',') if query.get('order') else []):
            col, _, direction = key.partition('.')
            rows = sorted(rows, key=lambda r: (r.get(col) is None, r.get(col)), reverse=direction.startswith('desc'))
        select = query.get('select', '*')
        if select != '*':
            cols = select.split(',')
            rows = [{c: r.get(c) for c in cols} for r in rows]
        self.json([self.absolute(r) for r in rows])

    def youtube(self, kind, type_key, wanted, q):
        words = q.lower().split()
        if not words:
            return self.json({'message': 'q is required'}, 400)
        items = [self.absolute(i) for i in DATA['youtube'][kind] if i.get(type_key) == wanted
                 and all(w in (i['title'] + ' ' + i['channel']).lower() for w in words)]
        self.json({'items': items})

    def media(self, name):
        path = os.path.join(MEDIA, os.path.basename(name))
        if not os.path.isfile(path):
            return self.json({'message': 'not found'}, 404)
        with open(path, 'rb') as f:
            data = f.read()
        ctype = mimetypes.guess_type(path)[0] or 'application/octet-stream'
        m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
        if m and (m.group(1) or m.group(2)):
            start = int(m.group(1)) if m.group(1) else len(data) - int(m.group(2))
            end = int(m.group(2)) if m.group(1) and m.group(2) else len(data) - 1
            if start >= len(data):
                return self.send(416, b'', ctype, [('Content-Range', f'bytes */{len(data)}')])
            end = min(end, len(data) - 1)
            return self.send(206, data[start:end + 1], ctype,
                             [('Content-Range', f'bytes {start}-{end}/{len(data)}'), ('Accept-Ranges', 'bytes')])
        self.send(200, data, ctype, [('Accept-Ranges', 'bytes')])


with open(os.path.join(HERE, 'catalog.json')) as f:
    DATA = json.load(f)

if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8787)
    parser.add_argument('--key', default='stand-in-publishable-key')
    args = parser.parse_args()
    server = Server(('127.0.0.1', args.port), Handler)
    server.key = args.key
    print(f'stand-in serving on port {args.port}', flush=True)
    server.serve_forever()
