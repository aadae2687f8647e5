// The browser side of the phone's local connection (LocalWebBridge), bundled by esbuild into
// src/main/assets/web/app.js. Plain http has no crypto.subtle, so the P-256 key agreement and
// AES-256-GCM come from @noble/curves and @noble/ciphers.
import { p256 } from '@noble/curves/nist.js';
import { gcm } from '@noble/ciphers/aes.js';
import { randomBytes } from '@noble/ciphers/utils.js';

// DER header of an X.509 SubjectPublicKeyInfo that holds an uncompressed P-256 point.
const SPKI_PREFIX = Uint8Array.from('3059301306072a8648ce3d020106082a8648ce3d030107034200'.match(/../g), (h) => parseInt(h, 16));
const $ = (id) => document.getElementById(id);
const secretKey = p256.utils.randomSecretKey();
const socket = new WebSocket(`ws://${location.host}/`);
let key = null;
let snapshot = null;
let selectedChat = null;

const toBase64Url = (bytes) =>
  btoa(Array.from(bytes, (b) => String.fromCharCode(b)).join('')).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
const fromBase64Url = (text) => Uint8Array.from(atob(text.replace(/-/g, '+').replace(/_/g, '/')), (c) => c.charCodeAt(0));
const status = (text) => { $('status').textContent = text; };

function show(part) {
  $('pairing').hidden = part !== 'pairing';
  $('chat').hidden = part !== 'chat';
}

function sendSecure(value) {
  const iv = randomBytes(12);
  const data = gcm(key, iv).encrypt(new TextEncoder().encode(JSON.stringify(value)));
  socket.send(JSON.stringify({ type: 'secure', iv: toBase64Url(iv), data: toBase64Url(data) }));
}

function render(state) {
  snapshot = state;
  const chats = state.chats;
  // The phone's active chat is shown until the user picks another one that still exists.
  if (!chats.some((chat) => chat.id === selectedChat)) selectedChat = state.activeChatId ?? chats[0]?.id ?? null;
  $('chats').replaceChildren(...chats.map((chat) => {
    const button = document.createElement('button');
    button.type = 'button';
    button.textContent = chat.title;
    if (chat.id === selectedChat) button.className = 'active';
    button.onclick = () => { selectedChat = chat.id; render(snapshot); };
    return button;
  }));
  const messages = chats.find((chat) => chat.id === selectedChat)?.messages ?? [];
  $('messages').replaceChildren(...messages.map((message) => {
    const bubble = document.createElement('div');
    bubble.className = `message ${message.role}`;
    bubble.textContent = message.text;
    return bubble;
  }));
  $('generating').hidden = !state.generating;
}

socket.onopen = () => {
  const publicKey = new Uint8Array([...SPKI_PREFIX, ...p256.getPublicKey(secretKey, false)]);
  socket.send(JSON.stringify({ type: 'hello', publicKey: toBase64Url(publicKey) }));
};

socket.onmessage = (event) => {
  const message = JSON.parse(event.data);
  if (message.type === 'hello_ack') {
    // The AES key is the x coordinate of the shared point, as the phone's ECDH gives it.
    const phonePoint = fromBase64Url(message.phonePublicKey).slice(SPKI_PREFIX.length);
    key = p256.getSharedSecret(secretKey, phonePoint, true).slice(1);
    $('qr').src = message.qr;
    show('pairing');
    status('ממתין לאישור בטלפון');
  } else if (message.type === 'secure' && key) {
    const clear = gcm(key, fromBase64Url(message.iv)).decrypt(fromBase64Url(message.data));
    const value = JSON.parse(new TextDecoder().decode(clear));
    if (value.type === 'paired') {
      show('chat');
      status('מחובר לטלפון');
    } else if (value.type === 'snapshot') {
      render(value);
    }
  }
};

socket.onclose = () => {
  show(null);
  status('החיבור לטלפון נסגר. רעננו את הדף כדי להתחבר שוב');
};

$('composer').addEventListener('submit', (event) => {
  event.preventDefault();
  const text = $('text').value.trim();
  if (!text || !snapshot) return;
  sendSecure({ type: 'send', chatId: selectedChat ?? '', text });
  $('text').value = '';
});
