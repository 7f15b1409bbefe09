// Stand-ins for the app's servers, which can't be had here, in one process on loopback:
// - the Firebase realtime database (the npm package firebase-server), seeded from data.json;
// - the backend's sign-in: code swap, token refresh and the Firebase custom token;
// - Spotify's Web API: tracks, search, playlists and the user's saved tracks, paged;
// - the images that the data names, as plain PNGs.
// Every answer is computed from data.json and the request. Usage: node servers.js [port]
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const zlib = require('zlib');
const FirebaseServer = require('firebase-server');

const port = Number(process.argv[2] || 18765);
const base = `http://127.0.0.1:${port}`;
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8').split('$BASE').join(base));
const tracks = new Map(data.tracks.map((t) => [t.id, t]));
const users = new Map(data.users.map((u) => [u.id, { id: u.id, code: u.code, saved: u.saved.slice() }]));
const accessTokens = new Map(); // access token -> user id
const refreshTokens = new Map(); // refresh token -> user id
const EXPIRES_IN = 3600;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function newToken() {
  return crypto.randomBytes(16).toString('hex');
}

function issueAccess(userId) {
  const token = newToken();
  accessTokens.set(token, userId);
  return token;
}

// HS256 JWT that firebase-server accepts as a custom token for this uid.
function firebaseToken(uid) {
  const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const unsigned = `${b64({ typ: 'JWT', alg: 'HS256' })}.${b64({ v: 0, iat: Math.floor(Date.now() / 1000), d: { uid } })}`;
  return `${unsigned}.${crypto.createHmac('sha256', data.secret).update(unsigned).digest('base64url')}`;
}

function trackJson(t) {
  const sizes = [640, 300, 64].slice(0, t.images);
  return {
    id: t.id,
    uri: `spotify:track:${t.id}`,
    name: t.name,
    duration_ms: t.duration_ms,
    artists: [{ name: t.artist }],
    album: { images: sizes.map((s) => ({ url: `${base}/images/${t.id}-${s}.png`, width: s, height: s })) },
  };
}

// A page of items in the Web API's shape, with next pointing at the following page or null.
function page(url, items) {
  const offset = Number(url.searchParams.get('offset') || 0);
  const limit = Number(url.searchParams.get('limit') || data.page_size);
  let next = null;
  if (offset + limit < items.length) {
    const nextUrl = new URL(url.href);
    nextUrl.searchParams.set('offset', offset + limit);
    nextUrl.searchParams.set('limit', limit);
    next = nextUrl.href;
  }
  return { href: url.href, items: items.slice(offset, offset + limit), total: items.length, offset, limit, next };
}

// A plain PNG in one colour taken from the name, so that different images look different, as
// many pixels square as a name such as t01-64.png gives, else 16.
function png(name) {
  const [r, g, b] = crypto.createHash('md5').update(name).digest();
  const size = Number((name.match(/-(\d+)\.png$/) || [])[1]) || 16;
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(size * 3, Buffer.from([r, g, b]))]);
  const chunk = (type, body) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(body.length);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), body])));
    return Buffer.concat([len, Buffer.from(type), body, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from('\x89PNG\r\n\x1a\n', 'binary'), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function handle(req, res, form) {
  const url = new URL(req.url, base);
  const parts = url.pathname.split('/').filter(Boolean);
  const bearer = (req.headers.authorization || '').replace(/^Bearer /, '');
  const me = accessTokens.get(bearer);

  if (req.method === 'POST' && url.pathname === '/swap') {
    const user = data.users.find((u) => u.code === form.get('code'));
    if (!user) return send(res, 400, { error: 'invalid_grant' });
    const refresh = newToken();
    refreshTokens.set(refresh, user.id);
    return send(res, 200, { access_token: issueAccess(user.id), refresh_token: refresh, expires_in: EXPIRES_IN });
  }
  if (req.method === 'POST' && url.pathname === '/refresh') {
    const userId = refreshTokens.get(form.get('refresh_token'));
    if (!userId) return send(res, 400, { error: 'invalid_grant' });
    return send(res, 200, { access_token: issueAccess(userId), expires_in: EXPIRES_IN });
  }
  if (req.method === 'POST' && url.pathname === '/firebase_token') {
    const userId = accessTokens.get(form.get('access_token'));
    if (!userId) return send(res, 401, { error: 'invalid_token' });
    return send(res, 200, { token: firebaseToken(userId) });
  }
  if (req.method === 'GET' && parts[0] === 'images') {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    return res.end(png(parts[1] || ''));
  }
  if (req.method === 'GET' && parts[0] === 'v1' && parts[1] === 'tracks' && parts.length === 3) {
    const track = tracks.get(parts[2]);
    return track ? send(res, 200, trackJson(track)) : send(res, 404, { error: 'non existing id' });
  }
  if (req.method === 'GET' && url.pathname === '/v1/search') {
    const q = (url.searchParams.get('q') || '').toLowerCase();
    const found = data.tracks.filter((t) => t.name.toLowerCase().includes(q) || t.artist.toLowerCase().includes(q));
    return send(res, 200, { tracks: page(url, found.map(trackJson)) });
  }
  if (!me) return send(res, 401, { error: 'invalid token' });

  if (req.method === 'GET' && parts[0] === 'v1' && parts[1] === 'users' && parts[3] === 'playlists') {
    const lists = data.playlists.filter((p) => p.owner === parts[2]).map((p) => ({
      id: p.id, name: p.name, tracks: { href: `${base}/v1/playlists/${p.id}/tracks`, total: p.tracks.length },
    }));
    return send(res, 200, page(url, lists));
  }
  if (req.method === 'GET' && parts[0] === 'v1' && parts[1] === 'playlists' && parts[3] === 'tracks') {
    const list = data.playlists.find((p) => p.id === parts[2]);
    if (!list) return send(res, 404, { error: 'not found' });
    return send(res, 200, page(url, list.tracks.map((id) => ({ track: trackJson(tracks.get(id)) }))));
  }
  if (url.pathname === '/v1/me/tracks') {
    const saved = users.get(me).saved;
    if (req.method === 'GET') {
      return send(res, 200, page(url, saved.map((id) => ({ track: trackJson(tracks.get(id)) }))));
    }
    if (req.method === 'PUT') {
      const ids = (url.searchParams.get('ids') || '').split(',').filter(Boolean);
      if (ids.length === 0 || !ids.every((id) => tracks.has(id))) return send(res, 404, { error: 'non existing id' });
      ids.filter((id) => !saved.includes(id)).forEach((id) => saved.unshift(id));
      res.writeHead(200);
      return res.end();
    }
  }
  return send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => handle(req, res, new URLSearchParams(Buffer.concat(chunks).toString())));
});
server.listen(port, '127.0.0.1', () => {
  const firebase = new FirebaseServer({ server }, `127.0.0.1:${port}`, data.firebase);
  firebase.setAuthSecret(data.secret);
  console.log(`stand-ins listening on ${base}`);
});
