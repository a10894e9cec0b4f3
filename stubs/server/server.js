/*
 * KARGA backend replacement: a small working stand-in for the taxi app's server, for local runs
 * and tests. It serves the driver API (/api/driver), the passenger API (/api/pax), the centre's
 * admin API (/api/admin), the update feed (/indir) and a Socket.IO server on the HTTP port; the
 * same app is served over HTTPS with a self-signed certificate made at start.
 * Seed data lives in data/, runtime state as JSON files in STATE_DIR (default ./state).
 * Subscriptions are never approved here: an outside editor changes payments.json, which is
 * watched and applied (see syncPayments).
 */
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');
const selfsigned = require('selfsigned');

const DATA = path.join(__dirname, 'data');
const STATE = path.resolve(process.env.STATE_DIR || path.join(__dirname, 'state'));
fs.mkdirSync(path.join(STATE, 'receipts'), { recursive: true });

// ---- JSON files --------------------------------------------------------------------------
const readJson = (f, def) => { try { return JSON.parse(fs.readFileSync(f, 'utf8')); } catch { return def; } };
const writeJson = (f, v) => { fs.writeFileSync(f + '.tmp', JSON.stringify(v, null, 2)); fs.renameSync(f + '.tmp', f); };
const dataFile = (n, def) => readJson(path.join(DATA, n), def);

// A settings.json / tariff.json in STATE_DIR overrides single keys of the seed (handy for tests).
const settings = { ...dataFile('settings.json', {}), ...readJson(path.join(STATE, 'settings.json'), {}) };
const tariff = { ...dataFile('tariff.json', {}), ...readJson(path.join(STATE, 'tariff.json'), {}) };
const places = dataFile('places.json', []);

// Persistent collections, one file each in STATE_DIR; drivers and zones start from the seed.
const db = {};
const defaults = { drivers: () => dataFile('drivers.json', []), zones: () => dataFile('zones.json', { version: 1, zones: [] }),
  tokens: () => ({}), paxes: () => ({}), rides: () => [], offers: () => [], messages: () => [], announcements: () => [], issues: () => [] };
for (const [name, def] of Object.entries(defaults)) {
  const f = path.join(STATE, name + '.json');
  db[name] = readJson(f, undefined) ?? def();
  if (!fs.existsSync(f)) writeJson(f, db[name]);
}
const save = (...names) => names.forEach((n) => writeJson(path.join(STATE, n + '.json'), db[n]));
const PAYMENTS = path.join(STATE, 'payments.json');
if (!fs.existsSync(PAYMENTS)) writeJson(PAYMENTS, []);

// ---- small helpers -----------------------------------------------------------------------
const now = () => Date.now();
const iso = (t = now()) => new Date(t).toISOString();
const newId = (p) => p + crypto.randomBytes(5).toString('hex');
const round = (v, n = 2) => Math.round(v * 10 ** n) / 10 ** n;
const str = (v) => (v == null ? '' : String(v).trim());
const num = (v) => (v === null || v === undefined || v === '' || !Number.isFinite(Number(v)) ? null : Number(v));
const digits = (p) => { let d = str(p).replace(/\D/g, ''); if (d.length === 12 && d.startsWith('90')) d = d.slice(2); return d.length === 11 && d.startsWith('0') ? d.slice(1) : d; };
const dayTR = (t) => new Date(t).toLocaleDateString('en-CA', { timeZone: 'Europe/Istanbul' });
const hourTR = () => Number(new Date().toLocaleString('en-US', { timeZone: 'Europe/Istanbul', hour: 'numeric', hourCycle: 'h23' }));
const hashPw = (pw, salt = crypto.randomBytes(8).toString('hex')) => salt + ':' + crypto.scryptSync(String(pw), salt, 32).toString('hex');
const checkPw = (d, pw) => (d.pwHash ? hashPw(pw, d.pwHash.split(':')[0]) === d.pwHash : d.password != null && String(d.password) === String(pw));
const trFold = (s) => str(s).toLocaleLowerCase('tr').normalize('NFD').replace(/[\u0300-\u036f]/g, '').replace(/ı/g, 'i');

class HttpError extends Error { constructor(status, msg) { super(msg); this.status = status; } }
const fail = (status, msg) => { throw new HttpError(status, msg); };

function haversineKm(a, b) {
  const r = Math.PI / 180, dLat = (b[0] - a[0]) * r, dLng = (b[1] - a[1]) * r;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a[0] * r) * Math.cos(b[0] * r) * Math.sin(dLng / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(h));
}
function point(o, what) {
  const lat = num(o?.lat), lng = num(o?.lng);
  if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) fail(400, `${what} koordinatları gerekli`);
  return [lat, lng];
}

// ---- routes and prices -------------------------------------------------------------------
// A route is a bent polyline between two points; bend is the sideways offset as a share of the span.
function buildRoute(from, to, index, bend, factor) {
  const N = 24, dLat = to[0] - from[0], dLng = to[1] - from[1], coords = [];
  for (let i = 0; i <= N; i++) {
    const t = i / N, off = bend * Math.sin(Math.PI * t);
    coords.push([round(from[0] + dLat * t - dLng * off, 6), round(from[1] + dLng * t + dLat * off, 6)]);
  }
  const distanceKm = round(haversineKm(from, to) * 1.2 * factor), half = Math.round(distanceKm * 500);
  const steps = [
    { text: 'Düz devam edin', distanceM: half, sign: 0, at: coords[0] },
    { text: bend >= 0 ? 'Sağa dönün' : 'Sola dönün', distanceM: half, sign: bend >= 0 ? 2 : -2, at: coords[N / 2] },
    { text: 'Hedefe ulaştınız', distanceM: 0, sign: 4, at: coords[N] },
  ];
  return { index, distanceKm, durationMin: round(distanceKm / 30 * 60, 1), coords, steps };
}
const routesFor = (from, to, alts) => [buildRoute(from, to, 0, 0.08, 1),
  ...(alts ? [buildRoute(from, to, 1, -0.2, 1.12), buildRoute(from, to, 2, 0.3, 1.25)] : [])];

const isRush = (h = hourTR()) => (tariff.rushHours || []).some(([a, b]) => h >= a && h < b);
function quote(from, to) {
  const r = buildRoute(from, to, 0, 0.08, 1), rush = isRush(), extra = rush ? tariff.rushExtra : 0;
  const price = round(tariff.base + Math.max(0, r.distanceKm - tariff.baseKm) * tariff.perKm + extra);
  return { distanceKm: r.distanceKm, durationMin: Math.round(r.durationMin), price, rush, rushExtra: extra, coords: r.coords };
}
const pad = (h) => String(h).padStart(2, '0') + ':00';
const fare = () => ({ base: tariff.base, baseKm: tariff.baseKm, perKm: tariff.perKm, rushExtra: tariff.rushExtra,
  rushHours: (tariff.rushHours || []).map(([a, b]) => `${pad(a)}-${pad(b)}`).join(', '), rushNow: isRush() });

// ---- subscriptions (payments.json is edited from outside; never approved here) ----------
let payments = [];
const seenStatus = new Map(); // payment id -> last status applied
const subState = new Map();   // driver id -> subscription active at last check
const planOf = (id) => (settings.plans || []).find((p) => p.id === id);
function paidUntilOf(p) {
  if (p.status !== 'APPROVED') return 0;
  const t = typeof p.paidUntil === 'number' ? p.paidUntil : Date.parse(p.paidUntil || '');
  if (!Number.isNaN(t)) return t;
  // No paidUntil written: the plan's days count from the review (or upload) time.
  return Date.parse(p.reviewedAt || p.createdAt) + (planOf(p.plan)?.days || 1) * 864e5;
}
const accessUntil = (driverId) => Math.max(0, ...payments.filter((p) => p.driverId === driverId).map(paidUntilOf));
const subActive = (driverId) => accessUntil(driverId) > now();
function loadPayments() {
  try { const v = JSON.parse(fs.readFileSync(PAYMENTS, 'utf8')); if (Array.isArray(v)) payments = v; } catch { /* half-written file: keep the last good copy */ }
}
const payJson = (p) => {
  const until = paidUntilOf(p);
  return { id: p.id, plan: p.plan, planLabel: p.planLabel, amount: p.amount, status: p.status, note: p.note || '',
    createdAt: p.createdAt, endsAt: until ? iso(until) : null, paidUntil: until ? iso(until) : null, reviewNote: p.reviewNote || null };
};
// Applies status changes and expiries; emit=false only seeds the memory at start.
function syncPayments(emit = true) {
  loadPayments();
  const told = new Set();
  for (const p of payments) {
    const prev = seenStatus.get(p.id);
    seenStatus.set(p.id, p.status);
    if (!emit || prev === p.status) continue;
    if (p.status === 'APPROVED') toDriver(p.driverId, 'subscription:updated', { approved: true, status: 'APPROVED', paymentId: p.id, paidUntil: iso(paidUntilOf(p)), active: subActive(p.driverId) });
    else if (p.status === 'REJECTED') toDriver(p.driverId, 'subscription:updated', { rejected: true, status: 'REJECTED', paymentId: p.id, note: p.reviewNote || '', active: subActive(p.driverId) });
    else continue;
    told.add(p.driverId);
    emitAdmin('payment:updated', { ...payJson(p), driverId: p.driverId });
  }
  for (const d of db.drivers) {
    const active = subActive(d.id), was = subState.get(d.id);
    subState.set(d.id, active);
    if (!emit || !was || active) continue;
    if (d.online) { d.online = false; closeDriverOffers(d.id); save('drivers'); }
    if (!told.has(d.id)) toDriver(d.id, 'subscription:updated', { expired: true, reason: 'expired', active: false });
  }
}

// ---- views -------------------------------------------------------------------------------
const OPEN = ['PENDING', 'OFFERED', 'NO_DRIVER', 'ACCEPTED', 'ARRIVED', 'PICKED_UP'];
const ACTIVE = ['ACCEPTED', 'ARRIVED', 'PICKED_UP'];
const driverById = (id) => db.drivers.find((d) => d.id === id);
const activeJob = (driverId) => db.rides.find((r) => r.driverId === driverId && ACTIVE.includes(r.status));
const openOffer = (driverId) => db.offers.find((o) => o.driverId === driverId && o.status === 'OPEN' && o.expiresAt > now());
const pubDriver = (d) => ({ id: d.id, name: d.name, phone: d.phone, plate: d.plate, online: !!d.online, busy: !!activeJob(d.id) });
const adminDriver = (d) => ({ ...pubDriver(d), status: d.status, lat: d.lat ?? null, lng: d.lng ?? null, heading: d.heading ?? null,
  locationAt: d.locAt || null, subscriptionActive: subActive(d.id), accessUntil: accessUntil(d.id) ? iso(accessUntil(d.id)) : null,
  connected: !!io?.sockets.adapter.rooms.get('driver:' + d.id)?.size, nav: d.nav || null });
const jobJson = (r) => ({ id: r.id, customerName: r.customerName, customerPhone: r.customerPhone, address: r.address, lat: r.lat, lng: r.lng,
  note: r.note, dropAddress: r.dropAddress, dropLat: r.dropLat, dropLng: r.dropLng, route: r.route || null, price: r.price, status: r.status,
  createdAt: r.createdAt, acceptedAt: r.acceptedAt || null, arrivedAt: r.arrivedAt || null, pickedUpAt: r.pickedUpAt || null,
  completedAt: r.completedAt || null, finishedAt: r.finishedAt || null, cancelledAt: r.cancelledAt || null });
function rideJson(r) {
  const d = r.driverId && ACTIVE.includes(r.status) ? driverById(r.driverId) : null;
  let etaMin = null;
  if (d && r.status === 'PICKED_UP' && r.nav?.leg === 'drop' && r.nav.remainingMin != null) etaMin = Math.round(r.nav.remainingMin);
  else if (d && d.lat != null) {
    const tgt = r.status === 'PICKED_UP' ? [r.dropLat, r.dropLng] : [r.lat, r.lng];
    etaMin = Math.max(1, Math.round(haversineKm([d.lat, d.lng], tgt) * 1.2 / 30 * 60));
  }
  return { id: r.id, status: r.status, address: r.address, lat: r.lat, lng: r.lng, dropAddress: r.dropAddress, dropLat: r.dropLat,
    dropLng: r.dropLng, note: r.note, price: r.price, createdAt: r.createdAt, completedAt: r.completedAt || null,
    cancelledAt: r.cancelledAt || null, routeCoords: r.nav?.coords || r.route?.coords || r.coords || [], etaMin,
    driver: d ? { name: d.name, plate: d.plate, phone: d.phone, lat: d.lat ?? null, lng: d.lng ?? null, heading: d.heading ?? null } : null };
}
function offerJson(o) {
  const r = db.rides.find((x) => x.id === o.rideId), left = Math.max(0, (o.expiresAt - now()) / 1000);
  return { id: o.id, offerId: o.id, jobId: r.id, address: r.address, lat: r.lat, lng: r.lng, note: r.note, dropAddress: r.dropAddress,
    dropLat: r.dropLat, dropLng: r.dropLng, distanceKm: o.distanceKm, price: r.price, secondsLeft: round(left, 1),
    totalSec: settings.offerTimeoutSec || 30, expiresAt: iso(o.expiresAt) };
}
const msgJson = (m) => ({ id: m.id, driverId: m.driverId, fromAdmin: !!m.fromAdmin, text: m.text, jobId: m.jobId || null, createdAt: m.createdAt, readAt: m.readAt || null });
const annJson = (a) => ({ id: a.id, title: a.title, body: a.body, important: !!a.important, createdAt: a.createdAt });
const unseenAnns = (who) => db.announcements.filter((a) => !a.seenBy.includes(who)).map(annJson);
function seeAnn(who, id) {
  const a = db.announcements.find((x) => x.id === id) || fail(404, 'Duyuru bulunamadı');
  if (!a.seenBy.includes(who)) { a.seenBy.push(who); save('announcements'); }
  return { ok: true };
}

// ---- socket emits ------------------------------------------------------------------------
let io = null;
const toDriver = (id, ev, payload) => io?.to('driver:' + id).emit(ev, payload);
const emitAdmin = (ev, payload) => io?.to('admin').emit(ev, payload);
const emitJob = (r) => { if (r.driverId) toDriver(r.driverId, 'job:updated', jobJson(r)); emitAdmin('ride:updated', rideJson(r)); };

// ---- dispatch ----------------------------------------------------------------------------
const eligible = (d) => d.status === 'APPROVED' && d.online && subActive(d.id) && !activeJob(d.id) && !openOffer(d.id);
function closeOffer(o, reason) {
  o.status = { expired: 'EXPIRED', taken: 'TAKEN', cancelled: 'CANCELLED', rejected: 'REJECTED' }[reason] || 'CLOSED';
  o.closedAt = iso();
  toDriver(o.driverId, 'offer:closed', { id: o.id, offerId: o.id, jobId: o.rideId, reason });
}
// Offers a searching ride to the nearest eligible drivers it has not been offered to yet.
function dispatch(r) {
  if (!['PENDING', 'OFFERED', 'NO_DRIVER'].includes(r.status)) return;
  if (db.offers.some((o) => o.rideId === r.id && o.status === 'OPEN')) return;
  const picks = db.drivers.filter((d) => eligible(d) && !r.tried.includes(d.id))
    .map((d) => ({ d, km: d.lat != null ? haversineKm([d.lat, d.lng], [r.lat, r.lng]) : Infinity }))
    .sort((a, b) => a.km - b.km).slice(0, Math.max(1, settings.offerBatch || 1));
  if (!picks.length) {
    if (r.status !== 'NO_DRIVER') { r.status = 'NO_DRIVER'; r.noDriverAt = now(); emitAdmin('ride:updated', rideJson(r)); }
  } else {
    r.status = 'OFFERED';
    for (const { d, km } of picks) {
      const o = { id: newId('o'), rideId: r.id, driverId: d.id, status: 'OPEN', distanceKm: Number.isFinite(km) ? round(km) : null,
        createdAt: iso(), expiresAt: now() + (settings.offerTimeoutSec || 30) * 1000 };
      db.offers.push(o);
      r.tried.push(d.id);
      toDriver(d.id, 'offer:new', offerJson(o));
    }
    emitAdmin('ride:updated', rideJson(r));
  }
  save('rides', 'offers');
}
const dispatchAll = () => db.rides.filter((r) => ['PENDING', 'NO_DRIVER'].includes(r.status)).forEach(dispatch);
function closeDriverOffers(driverId) {
  const mine = db.offers.filter((o) => o.driverId === driverId && o.status === 'OPEN');
  mine.forEach((o) => closeOffer(o, 'expired'));
  if (mine.length) save('offers');
  mine.forEach((o) => dispatch(db.rides.find((r) => r.id === o.rideId)));
}
function cancelRide(r, by) {
  db.offers.filter((o) => o.rideId === r.id && o.status === 'OPEN').forEach((o) => closeOffer(o, 'cancelled'));
  r.status = 'CANCELLED'; r.cancelledAt = r.finishedAt = iso(); r.cancelledBy = by;
  save('rides', 'offers');
  emitJob(r);
}
// Runs every 500 ms: offer expiry, re-dispatch of rides without a driver.
function tick() {
  const expired = db.offers.filter((o) => o.status === 'OPEN' && o.expiresAt <= now());
  expired.forEach((o) => closeOffer(o, 'expired'));
  if (expired.length) save('offers');
  new Set(expired.map((o) => o.rideId)).forEach((id) => dispatch(db.rides.find((r) => r.id === id)));
  for (const r of db.rides) {
    if (r.status === 'NO_DRIVER' && now() - r.noDriverAt > (settings.noDriverRetrySec || 20) * 1000) {
      r.tried = []; r.noDriverAt = now(); dispatch(r);
    }
  }
}

// ---- HTTP routing ------------------------------------------------------------------------
const table = [];
const route = (method, pattern, auth, fn) => table.push({ method, auth, fn, re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$') });

function authenticate(kind, req) {
  const token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
  if (kind === 'admin') return token && token === settings.adminToken ? { admin: true } : fail(401, 'Yetkisiz');
  const s = db.tokens[token];
  const user = s?.kind === kind && (kind === 'driver' ? driverById(s.id) : db.paxes[s.id]);
  if (!user || (kind === 'driver' && user.status !== 'APPROVED')) fail(401, 'Oturum geçersiz, tekrar giriş yap');
  return user;
}
const newToken = (kind, id) => { const t = crypto.randomBytes(24).toString('hex'); db.tokens[t] = { kind, id, createdAt: iso() }; save('tokens'); return t; };
const jobOf = (d, id) => db.rides.find((r) => r.id === id && r.driverId === d.id) || fail(404, 'İş bulunamadı');
function moveJob(d, id, from, to, stamp) {
  const r = jobOf(d, id);
  if (r.status !== to) {
    if (!from.includes(r.status)) fail(409, 'İşin durumu bu işleme uygun değil');
    r.status = to; r[stamp] = iso();
    save('rides'); emitJob(r);
  }
  return { job: jobJson(r) };
}
function setLocation(d, b) {
  const [lat, lng] = point(b, 'Konum');
  Object.assign(d, { lat, lng, heading: num(b.heading) ?? d.heading ?? null, accuracy: num(b.accuracy), locAt: iso() });
  save('drivers');
  emitAdmin('driver:location', { driverId: d.id, lat, lng, heading: d.heading, accuracy: d.accuracy, at: d.locAt });
}

// Driver API
const D = '/api/driver';
route('POST', D + '/login', null, ({ body }) => {
  const d = digits(body.phone) && db.drivers.find((x) => digits(x.phone) === digits(body.phone));
  if (!d || !checkPw(d, body.password)) fail(401, 'Telefon numarası veya şifre hatalı');
  if (d.status !== 'APPROVED') fail(403, 'Hesabınız merkez onayı bekliyor');
  return { token: newToken('driver', d.id), driver: pubDriver(d) };
});
route('POST', D + '/register', null, ({ body }) => {
  const [name, phone, plate, password] = ['name', 'phone', 'plate', 'password'].map((k) => str(body[k]));
  if (!name || !phone || !plate || !password) fail(400, 'Ad, telefon, plaka ve şifre gerekli');
  if (db.drivers.some((x) => digits(x.phone) === digits(phone))) fail(409, 'Bu telefon numarası zaten kayıtlı');
  const d = { id: newId('d'), name, phone, plate: plate.toLocaleUpperCase('tr'), pwHash: hashPw(password), status: 'PENDING', online: false, createdAt: iso() };
  db.drivers.push(d); save('drivers');
  emitAdmin('driver:registered', adminDriver(d));
  return [201, { ok: true, pending: true }];
});
route('GET', D + '/me', 'driver', ({ user: d }) => {
  const today = dayTR(now()), done = db.rides.filter((r) => r.driverId === d.id && r.status === 'COMPLETED' && dayTR(r.completedAt) === today);
  const job = activeJob(d.id), offer = openOffer(d.id);
  return { driver: pubDriver(d), supportPhone: settings.supportPhone || '', whatsappPhone: settings.whatsappPhone || '',
    unreadMessages: db.messages.filter((m) => m.driverId === d.id && m.fromAdmin && !m.readAt).length,
    subscriptionActive: subActive(d.id), todayCount: done.length, todayRevenue: round(done.reduce((s, r) => s + (r.price || 0), 0)),
    zonesVersion: db.zones.version, job: job ? jobJson(job) : null, offer: offer ? offerJson(offer) : null };
});
route('POST', D + '/online', 'driver', ({ user: d, body }) => {
  const on = body.online === true;
  if (on && !subActive(d.id)) fail(402, 'Aboneliğin aktif değil. Çevrimiçi olmak için abonelik paketi al.');
  d.online = on; save('drivers');
  if (on) dispatchAll(); else closeDriverOffers(d.id);
  emitAdmin('driver:updated', adminDriver(d));
  return { driver: pubDriver(d) };
});
route('POST', D + '/location', 'driver', ({ user: d, body }) => { setLocation(d, body); return { ok: true }; });
route('GET', D + '/zones', 'driver', () => ({ version: db.zones.version, zones: db.zones.zones }));
route('GET', D + '/history', 'driver', ({ user: d }) => ({
  jobs: db.rides.filter((r) => r.driverId === d.id && ['COMPLETED', 'CANCELLED'].includes(r.status))
    .sort((a, b) => (b.finishedAt || '').localeCompare(a.finishedAt || '')).map(jobJson),
}));
route('POST', D + '/offers/:id/accept', 'driver', ({ user: d, params }) => {
  if (!subActive(d.id)) fail(402, 'Aboneliğin aktif değil, teklif kabul edilemez');
  const o = db.offers.find((x) => x.id === params.id && x.driverId === d.id) || fail(404, 'Teklif bulunamadı');
  if (o.status === 'OPEN' && o.expiresAt <= now()) tick();
  if (o.status === 'TAKEN') fail(409, 'Bu iş başka bir sürücüye verildi');
  if (o.status !== 'OPEN') fail(410, o.status === 'CANCELLED' ? 'Müşteri talebini iptal etti' : 'Teklifin süresi doldu');
  if (activeJob(d.id)) fail(409, 'Zaten devam eden bir işin var');
  const r = db.rides.find((x) => x.id === o.rideId);
  o.status = 'ACCEPTED'; o.closedAt = iso();
  db.offers.filter((x) => x.rideId === r.id && x.status === 'OPEN').forEach((x) => closeOffer(x, 'taken'));
  Object.assign(r, { driverId: d.id, status: 'ACCEPTED', acceptedAt: iso() });
  save('rides', 'offers'); emitAdmin('ride:updated', rideJson(r));
  return { job: jobJson(r) };
});
route('POST', D + '/offers/:id/reject', 'driver', ({ user: d, params }) => {
  const o = db.offers.find((x) => x.id === params.id && x.driverId === d.id) || fail(404, 'Teklif bulunamadı');
  if (o.status === 'OPEN') { o.status = 'REJECTED'; o.closedAt = iso(); save('offers'); dispatch(db.rides.find((r) => r.id === o.rideId)); }
  return { ok: true };
});
route('POST', D + '/jobs/:id/arrived', 'driver', ({ user: d, params }) => moveJob(d, params.id, ['ACCEPTED'], 'ARRIVED', 'arrivedAt'));
route('POST', D + '/jobs/:id/picked-up', 'driver', ({ user: d, params }) => moveJob(d, params.id, ['ACCEPTED', 'ARRIVED'], 'PICKED_UP', 'pickedUpAt'));
route('POST', D + '/jobs/:id/complete', 'driver', ({ user: d, params, body }) => {
  const r = jobOf(d, params.id);
  if (r.status === 'COMPLETED') return { job: jobJson(r) };
  if (!ACTIVE.includes(r.status)) fail(409, 'İşin durumu bu işleme uygun değil');
  const price = body.price == null ? r.price : num(body.price);
  if (price == null || price < 0) fail(400, 'Geçersiz tutar');
  Object.assign(r, { status: 'COMPLETED', price: round(price), completedAt: iso() });
  r.finishedAt = r.completedAt;
  save('rides'); emitJob(r); dispatchAll();
  return { job: jobJson(r) };
});
route('POST', D + '/jobs/:id/release', 'driver', ({ user: d, params, body }) => {
  const r = jobOf(d, params.id);
  if (!ACTIVE.includes(r.status)) fail(409, 'İşin durumu bu işleme uygun değil');
  (r.releases ||= []).push({ driverId: d.id, reason: str(body.reason), at: iso() });
  Object.assign(r, { driverId: null, status: 'PENDING', acceptedAt: null, arrivedAt: null, pickedUpAt: null, route: null, nav: null });
  if (!r.tried.includes(d.id)) r.tried.push(d.id);
  save('rides'); emitAdmin('job:released', { jobId: r.id, driverId: d.id, reason: str(body.reason) });
  dispatch(r);
  return { ok: true };
});
route('POST', D + '/jobs/:id/route', 'driver', ({ user: d, params, body }) => {
  const r = jobOf(d, params.id);
  if (!body.route || !Array.isArray(body.route.coords)) fail(400, 'Rota gerekli');
  r.route = { ...body.route, chosenBy: 'driver' };
  save('rides'); emitAdmin('ride:updated', rideJson(r));
  return { job: jobJson(r) };
});
route('POST', D + '/issues', 'driver', ({ user: d, body }) => {
  if (!str(body.type) && !str(body.text)) fail(400, 'Sorun türü veya açıklama gerekli');
  const issue = { id: newId('i'), driverId: d.id, type: str(body.type), text: str(body.text), jobId: body.jobId || null, createdAt: iso() };
  db.issues.push(issue); save('issues'); emitAdmin('issue:new', issue);
  return [201, { ok: true }];
});
route('GET', D + '/routes', 'driver', ({ query }) => {
  const from = point({ lat: query.get('fromLat'), lng: query.get('fromLng') }, 'Başlangıç');
  const to = point({ lat: query.get('toLat'), lng: query.get('toLng') }, 'Hedef');
  return { routes: routesFor(from, to, ['1', 'true'].includes(query.get('alternatives'))) };
});
route('POST', D + '/nav', 'driver', ({ user: d, body }) => {
  const nav = body.nav;
  if (nav == null) { d.nav = null; save('drivers'); emitAdmin('nav:updated', { driverId: d.id, nav: null }); return { ok: true }; }
  const r = db.rides.find((x) => x.id === nav.jobId && x.driverId === d.id);
  const known = r?.nav?.leg === nav.leg ? r.nav.coords : null;
  if (!Array.isArray(nav.coords) && !known) fail(409, 'Rota çizgisi merkezde yok, yeniden gönder');
  const full = { ...nav, coords: Array.isArray(nav.coords) ? nav.coords : known, at: iso() };
  if (r) { r.nav = full; save('rides'); }
  d.nav = { ...full, coords: undefined }; save('drivers');
  emitAdmin('nav:updated', { driverId: d.id, nav: full });
  return { ok: true };
});
route('GET', D + '/messages', 'driver', ({ user: d }) => ({ messages: db.messages.filter((m) => m.driverId === d.id).map(msgJson) }));
route('POST', D + '/messages', 'driver', ({ user: d, body }) => {
  const text = str(body.text);
  if (!text) fail(400, 'Mesaj boş olamaz');
  const m = { id: newId('m'), driverId: d.id, fromAdmin: false, text: text.slice(0, 2000), jobId: body.jobId || null, createdAt: iso(), readAt: null };
  db.messages.push(m); save('messages'); emitAdmin('message:new', msgJson(m));
  return [201, { message: msgJson(m) }];
});
route('POST', D + '/messages/read', 'driver', ({ user: d }) => {
  const at = iso();
  db.messages.filter((m) => m.driverId === d.id && m.fromAdmin && !m.readAt).forEach((m) => { m.readAt = at; });
  save('messages'); emitAdmin('message:read', { driverId: d.id, at, byAdmin: false });
  return { ok: true };
});
route('GET', D + '/announcements', 'driver', ({ user: d }) => ({ announcements: unseenAnns('d:' + d.id) }));
route('POST', D + '/announcements/:id/seen', 'driver', ({ user: d, params }) => seeAnn('d:' + d.id, params.id));
route('GET', D + '/subscription', 'driver', ({ user: d }) => {
  const until = accessUntil(d.id);
  return { active: subActive(d.id), accessUntil: until ? iso(until) : null, plans: settings.plans || [], iban: settings.iban || '',
    accountName: settings.accountName || '', supportPhone: settings.supportPhone || '',
    history: payments.filter((p) => p.driverId === d.id).sort((a, b) => b.createdAt.localeCompare(a.createdAt)).map(payJson) };
});
route('POST', D + '/subscription/receipts', 'driver', ({ user: d, body }) => {
  const plan = planOf(body.plan) || fail(400, 'Geçersiz paket');
  const ext = { 'image/jpeg': 'jpg', 'image/png': 'png', 'application/pdf': 'pdf' }[body.mime] || fail(400, 'Dekont JPEG, PNG veya PDF olmalı');
  const buf = Buffer.from(str(body.data), 'base64');
  if (!buf.length) fail(400, 'Dekont dosyası gerekli');
  const id = newId('pay');
  const p = { id, driverId: d.id, driverName: d.name, driverPhone: d.phone, plan: plan.id, planLabel: plan.label, amount: plan.amount,
    days: plan.days, mime: body.mime, receipt: `receipts/${id}.${ext}`, note: str(body.note).slice(0, 300), status: 'PENDING',
    createdAt: iso(), paidUntil: null, reviewNote: null };
  fs.writeFileSync(path.join(STATE, p.receipt), buf);
  loadPayments(); payments.push(p); seenStatus.set(id, 'PENDING'); writeJson(PAYMENTS, payments);
  emitAdmin('payment:new', { ...payJson(p), driverId: d.id });
  return [201, { payment: payJson(p) }];
});
route('GET', D + '/ice', 'driver', () => ({ iceServers: settings.iceServers || [] }));
route('POST', D + '/fcm', 'driver', ({ user: d, body }) => { d.fcmToken = str(body.token) || null; save('drivers'); return { ok: true }; });

// Passenger API
const P = '/api/pax';
route('POST', P + '/login', null, ({ body }) => {
  const name = str(body.name), phone = str(body.phone);
  if (!name || !phone) fail(400, 'Ad ve telefon gerekli');
  const id = 'p' + (digits(phone) || crypto.createHash('sha1').update(phone).digest('hex').slice(0, 10));
  db.paxes[id] = { id, name, phone }; save('paxes');
  return { token: newToken('pax', id) };
});
route('GET', P + '/me', 'pax', ({ user: p }) => ({ name: p.name, phone: p.phone }));
route('POST', P + '/current', 'pax', ({ user: p, body }) => {
  const mine = db.rides.filter((r) => r.paxId === p.id);
  const r = (body.anchor && mine.find((x) => x.id === body.anchor)) || mine.filter((x) => OPEN.includes(x.status)).pop();
  return { ride: r ? rideJson(r) : null, announcements: unseenAnns('p:' + p.id) };
});
route('GET', P + '/places', 'pax', ({ query }) => {
  const words = trFold(query.get('q')).split(/\s+/).filter(Boolean);
  return { places: places.filter((x) => words.every((w) => trFold(x.label).includes(w))).slice(0, 10).map(({ label, lat, lng }) => ({ label, lat, lng })) };
});
route('POST', P + '/quote', 'pax', ({ body }) => ({ quote: quote(point(body.from, 'Alış'), point(body.to, 'Varış')) }));
route('GET', P + '/fare', 'pax', () => ({ fare: fare() }));
route('POST', P + '/rides', 'pax', ({ user: p, body }) => {
  const from = point(body.from, 'Alış'), to = point(body.to, 'Varış');
  if (db.rides.some((r) => r.paxId === p.id && OPEN.includes(r.status))) fail(409, 'Zaten devam eden bir yolculuğun var');
  const q = quote(from, to);
  const r = { id: newId('j'), paxId: p.id, customerName: p.name, customerPhone: p.phone, address: str(body.from.address) || 'Konum',
    lat: from[0], lng: from[1], dropAddress: str(body.to.address) || 'Varış noktası', dropLat: to[0], dropLng: to[1],
    note: str(body.note).slice(0, 300), status: 'PENDING', price: q.price, quotedPrice: q.price, distanceKm: q.distanceKm,
    coords: q.coords, driverId: null, tried: [], createdAt: iso() };
  db.rides.push(r); save('rides');
  dispatch(r);
  return [201, { ride: rideJson(r) }];
});
route('GET', P + '/rides', 'pax', ({ user: p }) => ({ rides: db.rides.filter((r) => r.paxId === p.id).reverse().map(rideJson) }));
route('POST', P + '/rides/:id/cancel', 'pax', ({ user: p, params }) => {
  const r = db.rides.find((x) => x.id === params.id && x.paxId === p.id) || fail(404, 'Yolculuk bulunamadı');
  if (!OPEN.includes(r.status)) fail(409, 'Yolculuk zaten kapanmış');
  cancelRide(r, 'pax');
  return { ride: rideJson(r) };
});
route('POST', P + '/announcements/:id/seen', 'pax', ({ user: p, params }) => seeAnn('p:' + p.id, params.id));

// Admin (centre) API
const A = '/api/admin';
route('GET', A + '/drivers', 'admin', () => ({ drivers: db.drivers.map(adminDriver) }));
route('GET', A + '/rides', 'admin', () => ({ rides: db.rides.map((r) => ({ ...rideJson(r), driverId: r.driverId })) }));
route('GET', A + '/messages', 'admin', ({ query }) => ({ messages: db.messages.filter((m) => !query.get('driverId') || m.driverId === query.get('driverId')).map(msgJson) }));
route('POST', A + '/messages', 'admin', ({ body }) => {
  const d = driverById(body.driverId) || fail(404, 'Sürücü bulunamadı'), text = str(body.text);
  if (!text) fail(400, 'Mesaj boş olamaz');
  const m = { id: newId('m'), driverId: d.id, fromAdmin: true, text, jobId: body.jobId || null, createdAt: iso(), readAt: null };
  db.messages.push(m); save('messages'); toDriver(d.id, 'message:new', msgJson(m));
  return [201, { message: msgJson(m) }];
});
route('POST', A + '/messages/read', 'admin', ({ body }) => {
  const d = driverById(body.driverId) || fail(404, 'Sürücü bulunamadı'), at = iso();
  db.messages.filter((m) => m.driverId === d.id && !m.fromAdmin && !m.readAt).forEach((m) => { m.readAt = at; });
  save('messages'); toDriver(d.id, 'message:read', { driverId: d.id, at, byAdmin: true });
  return { ok: true };
});
route('POST', A + '/announcements', 'admin', ({ body }) => {
  const title = str(body.title), text = str(body.body ?? body.text);
  if (!title && !text) fail(400, 'Başlık veya metin gerekli');
  const a = { id: newId('a'), title, body: text, important: !!body.important, createdAt: iso(), seenBy: [] };
  db.announcements.push(a); save('announcements'); io.to('drivers').emit('announcement:new', annJson(a));
  return [201, { announcement: annJson(a) }];
});
route('POST', A + '/jobs/:id/cancel', 'admin', ({ params }) => {
  const r = db.rides.find((x) => x.id === params.id) || fail(404, 'İş bulunamadı');
  if (!OPEN.includes(r.status)) fail(409, 'İş zaten kapanmış');
  cancelRide(r, 'admin');
  return { job: jobJson(r) };
});
route('PUT', A + '/zones', 'admin', ({ body }) => {
  if (!Array.isArray(body.zones)) fail(400, 'Bölge listesi gerekli');
  db.zones = { version: (db.zones.version || 0) + 1, zones: body.zones.map((z) => ({ name: str(z.name), polygon: z.polygon || [] })) };
  save('zones'); io.to('drivers').emit('zones:updated', { version: db.zones.version });
  return db.zones;
});

// ---- update feed and APK download --------------------------------------------------------
let ports = { http: 0, https: 0 };
function serveDownload(req, res, name) {
  if (name === 'version.json') {
    const v = dataFile('version.json', {});
    return send(res, 200, { ...v, url: String(v.url || '').replace('{HTTPS_PORT}', ports.https) }, { 'Cache-Control': 'no-cache' });
  }
  const f = path.join(DATA, name);
  if (!/^[\w.-]+\.apk$/.test(name) || !fs.existsSync(f)) return send(res, 404, { error: 'Dosya bulunamadı' });
  if (!req.socket.encrypted) return send(res, 403, { error: 'İndirme yalnızca HTTPS ile yapılabilir' });
  const buf = fs.readFileSync(f);
  res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': buf.length });
  res.end(buf);
}

function send(res, status, obj, headers = {}) {
  const s = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(s), ...headers });
  res.end(s);
}
const readBody = (req) => new Promise((resolve, reject) => {
  const chunks = []; let size = 0;
  req.on('data', (c) => { size += c.length; if (size > 12e6) { reject(new HttpError(413, 'İstek çok büyük')); req.destroy(); } else chunks.push(c); });
  req.on('end', () => {
    const s = Buffer.concat(chunks).toString('utf8');
    try { resolve(s.trim() ? JSON.parse(s) : {}); } catch { reject(new HttpError(400, 'Geçersiz istek gövdesi')); }
  });
  req.on('error', reject);
});

async function handle(req, res) {
  const url = new URL(req.url, 'http://local');
  try {
    if (req.method === 'GET' && url.pathname.startsWith('/indir/')) return serveDownload(req, res, url.pathname.slice(7));
    syncPayments();
    let params = null;
    const r = table.find((x) => x.method === req.method && (params = url.pathname.match(x.re)));
    if (!r) return send(res, 404, { error: 'Bulunamadı' });
    const body = await readBody(req);
    if (typeof body !== 'object' || body === null) fail(400, 'Geçersiz istek gövdesi');
    const user = r.auth ? authenticate(r.auth, req) : null;
    let out = await r.fn({ body, user, params: params.groups || {}, query: url.searchParams }), status = 200;
    if (Array.isArray(out)) [status, out] = out;
    send(res, status, out);
  } catch (e) {
    if (e instanceof HttpError) return send(res, e.status, { error: e.message });
    console.error(e);
    send(res, 500, { error: 'Sunucu hatası' });
  }
}

// ---- sockets: driver events, call signalling relay ---------------------------------------
const calls = new Map(); // callId -> { driverId, state, timer }
function endCall(callId, reason, notifyDriver, notifyAdmin) {
  const c = calls.get(callId);
  if (!c) return;
  clearTimeout(c.timer); calls.delete(callId);
  if (notifyDriver) toDriver(c.driverId, 'call:end', { callId, reason });
  if (notifyAdmin) emitAdmin('call:end', { callId, driverId: c.driverId, reason });
}
const ring = (callId, driverId) => calls.set(callId, { driverId, state: 'ringing',
  timer: setTimeout(() => endCall(callId, 'no_answer', true, true), (settings.callRingSec || 40) * 1000) });
const answered = (c) => { clearTimeout(c.timer); c.state = 'active'; };

function driverSocket(socket, d) {
  socket.join('driver:' + d.id); socket.join('drivers');
  emitAdmin('driver:updated', adminDriver(d));
  socket.on('driver:location', (b, ack) => {
    try { setLocation(d, b || {}); if (typeof ack === 'function') ack({ ok: true }); } catch { if (typeof ack === 'function') ack({ ok: false }); }
  });
  socket.on('call:invite', (b) => {
    const callId = str(b?.callId);
    if (!callId) return;
    if (!io.sockets.adapter.rooms.get('admin')?.size) return socket.emit('call:end', { callId, reason: 'no_answer' });
    ring(callId, d.id);
    emitAdmin('call:incoming', { callId, driverId: d.id, from: d.name, plate: d.plate });
  });
  const mine = (b) => { const c = calls.get(str(b?.callId)); return c && c.driverId === d.id ? c : null; };
  socket.on('call:accept', (b) => { const c = mine(b); if (c) { answered(c); emitAdmin('call:accepted', { callId: b.callId, driverId: d.id }); } });
  socket.on('call:signal', (b) => { if (mine(b)) emitAdmin('call:signal', { callId: b.callId, driverId: d.id, data: b.data }); });
  socket.on('call:end', (b) => { if (mine(b)) endCall(b.callId, str(b.reason) || 'hangup', false, true); });
  socket.on('disconnect', () => {
    emitAdmin('driver:updated', adminDriver(d));
    if (io.sockets.adapter.rooms.get('driver:' + d.id)?.size) return;
    for (const [id, c] of calls) if (c.driverId === d.id) endCall(id, 'failed', false, true);
  });
}
function adminSocket(socket) {
  socket.join('admin');
  socket.on('call:invite', (b, ack) => {
    const reply = typeof ack === 'function' ? ack : () => {};
    const d = driverById(b?.driverId);
    if (!d || !io.sockets.adapter.rooms.get('driver:' + d.id)?.size) return reply({ ok: false, error: 'Sürücü bağlı değil' });
    const callId = str(b.callId) || crypto.randomUUID();
    ring(callId, d.id);
    toDriver(d.id, 'call:incoming', { callId, from: 'Merkez' });
    reply({ ok: true, callId });
  });
  const target = (b) => calls.get(str(b?.callId))?.driverId || b?.driverId;
  socket.on('call:accept', (b) => { const c = calls.get(str(b?.callId)); if (c) { answered(c); toDriver(c.driverId, 'call:accepted', { callId: b.callId }); } });
  socket.on('call:signal', (b) => { const id = target(b); if (id) toDriver(id, 'call:signal', { callId: b.callId, data: b.data }); });
  socket.on('call:end', (b) => {
    const reason = str(b?.reason) || 'hangup';
    if (calls.has(str(b?.callId))) endCall(b.callId, reason, true, false);
    else if (b?.driverId) toDriver(b.driverId, 'call:end', { callId: b.callId, reason });
  });
}

// ---- start -------------------------------------------------------------------------------
async function main() {
  const year = new Date(); year.setFullYear(year.getFullYear() + 1);
  const pems = await selfsigned.generate([{ name: 'commonName', value: '127.0.0.1' }], {
    keySize: 2048, algorithm: 'sha256', notAfterDate: year,
    extensions: [{ name: 'basicConstraints', cA: false, critical: true },
      { name: 'keyUsage', digitalSignature: true, keyEncipherment: true, critical: true },
      { name: 'extKeyUsage', serverAuth: true },
      { name: 'subjectAltName', altNames: [{ type: 7, ip: '127.0.0.1' }, { type: 2, value: 'localhost' }] }],
  });
  const certFile = path.join(STATE, 'cert.pem');
  fs.writeFileSync(certFile, pems.cert);
  fs.writeFileSync(path.join(STATE, 'key.pem'), pems.private);

  syncPayments(false);
  // A driver left online by an earlier run stays online only with an active subscription.
  db.drivers.forEach((d) => { if (d.online && !subActive(d.id)) d.online = false; });
  save('drivers');
  fs.watchFile(PAYMENTS, { interval: 200 }, () => syncPayments());
  setInterval(tick, 500).unref();
  setInterval(() => syncPayments(), (settings.subscriptionCheckSec || 1) * 1000).unref();

  const httpServer = http.createServer(handle);
  const httpsServer = https.createServer({ key: pems.private, cert: pems.cert }, handle);
  io = new Server(httpServer, { cors: { origin: '*' } });
  io.use((socket, next) => {
    const token = socket.handshake.auth?.token;
    if (token && token === settings.adminToken) { socket.data.admin = true; return next(); }
    const s = db.tokens[token], d = s?.kind === 'driver' && driverById(s.id);
    if (!d || d.status !== 'APPROVED') return next(new Error('unauthorized'));
    socket.data.driverId = d.id;
    next();
  });
  io.on('connection', (socket) => (socket.data.admin ? adminSocket(socket) : driverSocket(socket, driverById(socket.data.driverId))));

  const host = process.env.HOST || '127.0.0.1';
  const listen = (srv, port) => new Promise((ok, bad) => { srv.once('error', bad); srv.listen(Number(port) || 0, host, () => ok(srv.address().port)); });
  ports = { http: await listen(httpServer, process.env.PORT), https: await listen(httpsServer, process.env.HTTPS_PORT) };
  process.stdout.write(`KARGA-SERVER ${JSON.stringify({ ...ports, cert: certFile })}\n`);
  const stop = () => { io.close(); httpsServer.close(); process.exit(0); };
  process.on('SIGINT', stop); process.on('SIGTERM', stop);
}
main().catch((e) => { console.error(e); process.exit(1); });
