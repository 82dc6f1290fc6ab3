#!/usr/bin/env python3
"""Stand-in for the app's backend servers (api.backend.example, lyrics-api.example,
lyrics.example, chat-api.songtext.example), which cannot be reached from here.

One HTTPS server on 127.0.0.1:443 answers every host. Its data lives in memory, seeded from
backend-data.json beside this file; every answer is computed from the request and from what
was posted before (chats, loves, logs). The test and start JVMs resolve the hosts to 127.0.0.1
and trust the certificate made here on first start (target/stub-tls, not kept in git).

    python3 stubs/backend.py [port]
"""
import json, os, ssl, subprocess, sys, threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, '..', 'target', 'stub-tls')
HOSTS = ['api.backend.example', 'lyrics-api.example', 'lyrics.example', 'chat-api.songtext.example', 'localhost']

data = json.load(open(os.path.join(HERE, 'backend-data.json')))
artists = {a['artist_id']: a for a in data['artists']}
songs = {s['song_id']: s for s in data['songs']}
logs = list(data['logs'])
chats = list(data['chats'])
login_logs = []
collections = {}  # user_id -> [collection]
lock = threading.Lock()
next_item_id = [1]


def song_json(s):
    return {k: s[k] for k in ('song_id', 'title', 'slug', 'youtube_embed', 'loved', 'views')} | {'artist': artists[s['artist_id']]['artist']}


def artist_json(a):
    return {k: a[k] for k in ('artist_id', 'artist', 'artist_slug', 'picture')}


def artist_detail(a):
    return artist_json(a) | {'summary': a['summary'],
                             'songs': [song_json(s) for s in songs.values() if s['artist_id'] == a['artist_id']],
                             'similar_artists': [artist_json(artists[i]) for i in a['similar']]}


def by_views():
    return sorted(songs.values(), key=lambda s: -s['views'])


def feed_entry(log):
    song = songs.get(log['content_id']) if log['content_type'] != 'artist' else None
    return {k: log[k] for k in ('content_title', 'content_type', 'content_id', 'content_slug', 'country')} | {
        'loved': str(song['loved'] if song else 0), 'views': str(song['views'] if song else 0)}


def handle(method, parts, body):
    """Returns (status, json) for /api/<parts...>."""
    if parts[:1] == ['lyrics']:
        route, arg = parts[1] if len(parts) > 1 else '', unquote(parts[2]) if len(parts) > 2 else ''
        if method == 'POST' and route == 'home_recommendation':
            return 200, {'top_artists': [artist_json(a) for a in artists.values()],
                         'top_songs': [song_json(s) for s in by_views()],
                         'top_search': [{'keyword': k} for k in data['top_search']]}
        if method == 'POST' and route == 'song_recommendation':
            sent = set(body.get('song_ids', []))
            return 200, {'result': [song_json(s) for s in by_views() if s['song_id'] not in sent and s['youtube_embed']][:3]}
        if method == 'GET' and route == 'artist_by_id' and arg in artists:
            return 200, artist_detail(artists[arg])
        if method == 'GET' and route == 'lyric_by_id' and arg in songs:
            s = songs[arg]
            s['views'] += 1
            return 200, song_json(s) | {'lyric': s['lyric'], 'artist': artist_detail(artists[s['artist_id']])}
        if method == 'GET' and route == 'comments' and arg in songs:
            return 200, songs[arg]['comments']
        if method == 'GET' and route == 'search':
            word = arg.lower()
            return 200, {'songs': [song_json(s) for s in songs.values()
                                   if word in s['title'].lower() or word in artists[s['artist_id']]['artist'].lower()],
                         'artists': [artist_json(a) for a in artists.values() if word in a['artist'].lower()]}
        if method == 'GET' and route == 'get_logs':
            return 200, [feed_entry(log) for log in reversed(logs)]
        if method == 'POST' and route == 'log':
            logs.append({k: str(body.get(k, '')) for k in ('content_type', 'action', 'content_id', 'content_slug', 'content_title', 'country', 'user_id')})
            return 200, {'status': 'ok'}
        if method == 'POST' and route == 'login_log' and body.get('user_id'):
            login_logs.append(body)
            return 200, {'status': 'ok'}
        if method == 'GET' and route == 'login_logs':
            return 200, login_logs
    if parts[:1] == ['chats'] and len(parts) == 1:
        if method == 'GET':
            return 200, chats
        if method == 'POST' and body.get('user_id') and str(body.get('chat', '')).strip():
            chat = {'chat': str(body['chat']), 'name': '', 'picture': '', 'created_at': datetime.now().strftime('%Y-%m-%d %H:%M:%S')}
            chats.append(chat)
            return 200, {'status': 'ok', 'chat': chat}
    if parts[:1] == ['collections']:
        if method == 'GET' and len(parts) == 2 and parts[1]:
            return 200, collections.get(unquote(parts[1]), [])
        user = body.get('user_id', '')
        if method == 'POST' and parts[1:] == ['love'] and user and body.get('item_id') in songs:
            s = songs[body['item_id']]
            mine = collections.setdefault(user, [])
            loved = next((c for c in mine if c['name'] == 'loved'), None)
            if loved is None:
                loved = {'id': len(mine) + 1, 'name': 'loved', 'items': []}
                mine.append(loved)
            if not any(i['item_id'] == s['song_id'] for i in loved['items']):
                s['loved'] += 1
                loved['items'].append({'id': next_item_id[0], 'type': body.get('type', 'lyric'), 'item_id': s['song_id'],
                                       'item_title': body.get('item_title', ''), 'item_slug': body.get('item_slug', ''),
                                       'item_info': {'title': s['title'], 'artist': artists[s['artist_id']]['artist'],
                                                     'youtube_embed': s['youtube_embed'], 'picture': '',
                                                     'loved': s['loved'], 'views': s['views']}})
                next_item_id[0] += 1
            return 200, {'status': 'ok'}
        if method == 'POST' and parts[1:] == ['unlove'] and user:
            for c in collections.get(user, []):
                for item in c['items']:
                    if item['id'] == body.get('id'):
                        c['items'].remove(item)
                        songs[item['item_id']]['loved'] -= 1
                        return 200, {'status': 'ok'}
    return 404, {'error': 'not found'}


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.0: each answer closes its connection, so a restarted stand-in never meets a stale one

    def answer(self, method):
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            body = {}
        path = self.path.split('?')[0]
        parts = path.strip('/').split('/')[1:] if path.startswith('/api/') else []
        with lock:
            status, payload = handle(method, parts, body if isinstance(body, dict) else {})
        out = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Cache-Control', 'no-cache')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.answer('GET')

    def do_POST(self):
        self.answer('POST')

    def log_message(self, fmt, *args):
        sys.stderr.write('backend: ' + (fmt % args) + '\n')


def make_certificate():
    os.makedirs(TLS, exist_ok=True)
    key, cert, store = (os.path.join(TLS, n) for n in ('key.pem', 'cert.pem', 'trust.jks'))
    if not os.path.exists(store):
        san = ','.join('DNS:' + h for h in HOSTS) + ',IP:127.0.0.1'
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=backend-stand-in',
                        '-addext', 'subjectAltName=' + san, '-keyout', key, '-out', cert], check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert, '-keystore', store,
                        '-storepass', 'changeit'], check=True, capture_output=True)
    return key, cert


if __name__ == '__main__':
    key, cert = make_certificate()
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('backend stand-in listening', flush=True)
    server.serve_forever()
