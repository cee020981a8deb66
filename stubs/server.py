#!/usr/bin/env python3
"""Stand-in server for local runs. It plays all three remote hosts the app's playlists point at:
  - the file host:    /files/<name>   the WAV files under stubs/files/ (audio/x-wav)
  - the podcast host: /feed.xml       an RSS 2.0 feed built per request from stubs/files/podcast/
  - the Shoutcast radio: /stream      a live audio/x-wav stream looping every served file in real
                      time (each connection stops after STUB_STREAM_SECONDS), and /stream/7.html,
                      its status line computed from the live listener counts.
It is not the real service. Standard library only; binds 127.0.0.1.
Start: python3 stubs/server.py   (port from env STUB_PORT, default 8765)
"""
import os
import struct
import threading
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
PORT = int(os.environ.get('STUB_PORT', '8765'))
MAX_LISTENERS = int(os.environ.get('STUB_MAX_LISTENERS', '32'))
STREAM_SECONDS = float(os.environ.get('STUB_STREAM_SECONDS', '300'))
STARTED = time.time()
lock = threading.Lock()
radio = {'current': 0, 'peak': 0, 'addresses': set()}


def read_wav(path):
    """Returns (fmt chunk, PCM data, LIST INFO tags such as INAM/ICMT) of a RIFF WAVE file."""
    with open(path, 'rb') as f:
        data = f.read()
    chunks, tags, i = {}, {}, 12
    while i + 8 <= len(data):
        cid, size = data[i:i + 4], struct.unpack('<I', data[i + 4:i + 8])[0]
        body = data[i + 8:i + 8 + size]
        if cid == b'LIST' and body[:4] == b'INFO':
            j = 4
            while j + 8 <= len(body):
                sid, n = body[j:j + 4].decode('ascii'), struct.unpack('<I', body[j + 4:j + 8])[0]
                tags[sid] = body[j + 8:j + 8 + n].rstrip(b'\0').decode('utf-8', 'replace')
                j += 8 + n + (n & 1)
        chunks.setdefault(cid, body)
        i += 8 + size + (size & 1)
    return chunks[b'fmt '], chunks[b'data'], tags


def served(folder=''):
    """Relative names of the WAV files under FILES/folder, sorted."""
    names = []
    for root, _, files in os.walk(os.path.join(FILES, folder)):
        names += [os.path.relpath(os.path.join(root, n), FILES) for n in files if n.endswith('.wav')]
    return sorted(names)


def now_playing():
    """The radio plays its list on a clock from server start: (fmt, tracks, total bytes, byte offset now)."""
    tracks = [(name,) + read_wav(os.path.join(FILES, name)) for name in served()]
    fmt = tracks[0][1]
    total = sum(len(t[2]) for t in tracks)
    byte_rate = struct.unpack('<I', fmt[8:12])[0]
    offset = int((time.time() - STARTED) * byte_rate) % total
    return fmt, tracks, total, offset & ~1


class Handler(BaseHTTPRequestHandler):
    def send(self, status, ctype, body):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split('?')[0]
        if path.startswith('/files/'):
            name = os.path.normpath(path[len('/files/'):])
            if name.startswith('..') or name not in served():
                return self.send(404, 'text/plain', b'not found\n')
            with open(os.path.join(FILES, name), 'rb') as f:
                return self.send(200, 'audio/x-wav', f.read())
        if path == '/feed.xml':
            return self.send(200, 'application/rss+xml; charset=utf-8', self.feed().encode('utf-8'))
        if path == '/stream/7.html':
            fmt, tracks, _, offset = now_playing()
            for name, _, pcm, tags in tracks:
                if offset < len(pcm):
                    break
                offset -= len(pcm)
            kbps = struct.unpack('<I', fmt[8:12])[0] * 8 // 1000
            with lock:
                line = '%d,1,%d,%d,%d,%d,%s' % (radio['current'], radio['peak'], MAX_LISTENERS,
                                                len(radio['addresses']), kbps, tags.get('INAM', name))
            return self.send(200, 'text/html', ('<html><body>%s</body></html>' % line).encode('utf-8'))
        if path == '/stream':
            return self.stream()
        self.send(404, 'text/plain', b'not found\n')

    def feed(self):
        base = 'http://%s' % self.headers.get('Host', '127.0.0.1:%d' % PORT)
        items = []
        for name in served('podcast'):
            full = os.path.join(FILES, name)
            tags = read_wav(full)[2]
            url = '%s/files/%s' % (base, name)
            items.append('<item><title>%s</title><description>%s</description><guid>%s</guid>'
                         '<pubDate>%s</pubDate><enclosure url=%s type="audio/x-wav" length="%d"/></item>'
                         % (escape(tags.get('INAM', name)), escape(tags.get('ICMT', '')), escape(url),
                            formatdate(os.path.getmtime(full)), quoteattr(url), os.path.getsize(full)))
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel>'
                '<title>Sample Podcast</title><link>%s/</link><description>Spoken sample episodes.'
                '</description>%s</channel></rss>\n' % (escape(base), ''.join(items)))

    def stream(self):
        """Sends the radio from the current clock position in real time until the client leaves."""
        with lock:
            radio['current'] += 1
            radio['peak'] = max(radio['peak'], radio['current'])
            radio['addresses'].add(self.client_address[0])
        try:
            fmt, tracks, total, offset = now_playing()
            pcm = b''.join(t[2] for t in tracks)
            byte_rate = struct.unpack('<I', fmt[8:12])[0]
            self.send_response(200)
            self.send_header('Content-Type', 'audio/x-wav')
            self.send_header('Cache-Control', 'no-cache')
            self.send_header('icy-name', 'Sample Radio')
            self.end_headers()
            length = 0x7ffff000  # a WAV header for an endless stream
            self.wfile.write(b'RIFF' + struct.pack('<I', length + 36) + b'WAVEfmt ' +
                             struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', length))
            step = (byte_rate // 4) & ~1
            deadline = time.time() + STREAM_SECONDS
            while time.time() < deadline:
                chunk = (pcm[offset:] + pcm)[:step]
                self.wfile.write(chunk)
                offset = (offset + step) % total
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                radio['current'] -= 1


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    server.daemon_threads = True
    print('stand-in server on http://127.0.0.1:%d/ (files, feed.xml, stream, stream/7.html)' % PORT, flush=True)
    server.serve_forever()
