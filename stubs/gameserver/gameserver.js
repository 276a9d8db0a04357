// Stand-in for a game server process built with the server SDK, which these machines lack. It
// connects to the server's Socket.IO side as such a process does, reports itself ready and
// healthy, activates each game session it is asked to start, and sends each line typed on stdin,
// "<Message> <JSON>", as that message's event, printing the ack.
//
// Usage: node gameserver.js [--port N] [--sdk-version V]
'use strict';

const path = require('path');
const readline = require('readline');
const protobuf = require('protobufjs');
const io = require('socket.io-client');

const PACKAGE = 'com.amazon.whitewater.auxproxy.pbuffer';
const args = process.argv.slice(2);
const option = (name, fallback) => (args.indexOf(name) >= 0 ? args[args.indexOf(name) + 1] : fallback);
const port = Number(option('--port', '7777'));
// No set in SDKVersionResolver lists this version, so every feature counts as supported.
const sdkVersion = option('--sdk-version', '5.0.0');

const root = protobuf.loadSync(path.join(__dirname, '..', '..', 'src', 'main', 'proto', 'sdk.proto'));

const socket = io('http://localhost:5757', {
    query: { pID: String(process.pid), sdkVersion: sdkVersion, sdkLanguage: 'NodeJS' },
    transports: ['websocket'],
});

// Sends one message as its event; the payload is the message's serialized bytes.
function send(name, json) {
    const type = root.lookupType(`${PACKAGE}.${name}`);
    const payload = type.encode(type.fromObject(json)).finish();
    socket.emit(`${PACKAGE}.${name}`, Buffer.from(payload), (...ack) => {
        console.log(`ack ${name}: ${ack.map((value) => JSON.stringify(value)).join(' ')}`);
    });
}

socket.on('connect', () => {
    console.log(`connected as pID ${process.pid} with sdkVersion ${sdkVersion}`);
    send('ProcessReady', { port: port });
    send('ReportHealth', { healthStatus: true });
});

socket.on('disconnect', (reason) => console.log(`disconnected: ${reason}`));

socket.on(`${PACKAGE}.ActivateGameSession`, (request) => {
    console.log(`ActivateGameSession: ${request}`);
    send('GameSessionActivate', { gameSessionId: JSON.parse(request).gameSession.gameSessionId });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
    const match = line.trim().match(/^(\w+)\s*(.*)$/);
    if (!match) {
        return;
    }
    try {
        send(match[1], JSON.parse(match[2] || '{}'));
    } catch (e) {
        console.log(`not sent: ${e.message}`);
    }
});
