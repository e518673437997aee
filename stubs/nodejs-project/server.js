// Stand-in for the bundled WhatsApp + AI bot (the real bot and its WhatsApp session are not on
// this host). Packed into the app's assets as nodejs-project; NodeRuntimeService copies it out,
// writes bot-config.json beside it and runs it with node. It serves the bot API the app calls on
// 127.0.0.1:3001. Its state lives in state.json beside it: orders a run appends there show up as
// new orders, and the AI switch is kept there.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const dir = __dirname;
const statePath = path.join(dir, 'state.json');
const port = Number(process.env.BELTELIX_BOT_PORT || 3001);

function config() {
  try {
    return JSON.parse(fs.readFileSync(path.join(dir, 'bot-config.json'), 'utf8'));
  } catch (e) {
    return {};
  }
}

function readState() {
  try {
    return JSON.parse(fs.readFileSync(statePath, 'utf8'));
  } catch (e) {
    return { whatsapp: { ready: false, phone: null, qr: null }, aiEnabled: false, orders: [], messages: 0, aiReplies: 0 };
  }
}

function writeState(state) {
  fs.writeFileSync(statePath, JSON.stringify(state, null, 2));
}

function send(res, status, body, type) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type || 'application/json', 'Content-Length': data.length });
  res.end(data);
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
  });
}

// The backup is the bot's state, sealed with AES-256-GCM under a key derived from the company code.
function backup(state) {
  const key = crypto.createHash('sha256').update('beltelix-backup:' + (config().CO || '')).digest();
  const iv = crypto.randomBytes(12);
  const cipher = crypto.createCipheriv('aes-256-gcm', key, iv);
  const sealed = Buffer.concat([cipher.update(JSON.stringify(state), 'utf8'), cipher.final()]);
  return Buffer.concat([Buffer.from('BLXB1'), iv, cipher.getAuthTag(), sealed]);
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const state = readState();
  try {
    if (req.method === 'GET' && url.pathname === '/api/status') {
      const wa = state.whatsapp || {};
      return send(res, 200, { ready: !!wa.ready, phone: wa.phone || null, qr: wa.ready ? null : (wa.qr || null), co: config().CO || null });
    }
    if (req.method === 'GET' && url.pathname === '/api/stats') {
      const orders = state.orders || [];
      const sales = orders.reduce((sum, o) => sum + (Number(o.total) || 0), 0);
      return send(res, 200, { orders: orders.length, sales, wa_messages: state.messages || 0, ai_replies: state.aiReplies || 0 });
    }
    if (url.pathname === '/api/ai/global') {
      if (req.method === 'POST') {
        const body = JSON.parse((await readBody(req)) || '{}');
        if (typeof body.enabled !== 'boolean') return send(res, 400, { error: 'enabled must be a boolean' });
        state.aiEnabled = body.enabled;
        writeState(state);
      }
      return send(res, 200, { enabled: !!state.aiEnabled });
    }
    if (req.method === 'GET' && url.pathname === '/api/orders/recent') {
      const recent = (state.orders || []).slice().sort((a, b) => b.id - a.id).slice(0, 20);
      return send(res, 200, { orders: recent });
    }
    if (req.method === 'POST' && url.pathname === '/api/ai/reload') {
      state.aiReloadedAt = new Date().toISOString();
      writeState(state);
      return send(res, 200, { ok: true, reloadedAt: state.aiReloadedAt });
    }
    if (req.method === 'GET' && url.pathname === '/api/backup') {
      return send(res, 200, backup(state), 'application/octet-stream');
    }
    return send(res, 404, { error: 'Not found' });
  } catch (e) {
    return send(res, 400, { error: String(e.message || e) });
  }
});

server.listen(port, '127.0.0.1', () => {
  console.log('bot server listening on http://127.0.0.1:' + port + ' for CO=' + (config().CO || '?'));
});
