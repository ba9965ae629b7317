#!/usr/bin/env python3
"""Stand-in for a cellular modem's AT port (e.g. a USB LTE stick's /dev/ttyUSB2), for running
Hibbem's AT modem (`wisp set modem at:PORT`, `wisp ports`, Settings -> Find) on a machine that
has none.

It opens a pseudo-terminal and answers on it, in PDU mode, what AtModem and PortFinder send:
AT, ATE0/ATE1, AT+CMEE, AT+CMGF=0, AT+CNMI, AT+CPIN?, AT+CMGL, AT+CMGD, and AT+CMGS with its
"> " prompt, hex SMS-SUBMIT and Ctrl+Z. A text it is given goes, through a spool folder shared
by all instances, to the instance whose number it is sent to, which stores it as an SMS-DELIVER
for AT+CMGL; when the text asked for a status report, that instance sends one back (status 0,
received) as the text is stored. Lines not starting with "AT" are ignored, as by a real modem.
The terminal's line settings are left as a fresh device has them (cooked, with echo): putting
the port into raw mode is the program's job.

usage: python3 stubs/at_modem.py NUMBER [--link PATH] [--spool DIR]
  NUMBER  this modem's own number, e.g. +31600000001 (texts are routed by its last nine digits)
  --link  also make PATH a symlink to the port, e.g. /tmp/modem-a, or, as root,
          /dev/serial/by-id/usb-Standin_Modem_AT_Port_A-if02-port0 so `wisp ports` lists it
  --spool the shared folder (default /tmp/wisp-at-modems)
Python 3 standard library only; Linux. Stop it with Ctrl+C.
"""
import argparse
import datetime
import json
import os
import select
import signal
import sys
import time

SMSC = "+31000000000"          # the service centre stamped on stored texts


def address(number):
    """An address field: semi-octet count, type (0x91 international, 0x81 other), BCD digits."""
    digits = number.lstrip("+")
    bcd = digits + ("F" if len(digits) % 2 else "")
    swapped = "".join(bcd[i + 1] + bcd[i] for i in range(0, len(bcd), 2))
    return "%02X%s%s" % (len(digits), "91" if number.startswith("+") else "81", swapped)


def smsc_prefix():
    a = address(SMSC)[2:]                   # the SMSC field counts octets, not digits
    return "%02X" % (len(a) // 2) + a


def timestamp(when=None):
    """TP-SCTS: local time in swapped semi-octets, the zone in quarter hours (bit 3: minus)."""
    t = when or datetime.datetime.now().astimezone()
    quarters = int(t.utcoffset().total_seconds()) // 900
    fields = [t.year % 100, t.month, t.day, t.hour, t.minute, t.second]
    out = "".join("%d%d" % (f % 10, f // 10) for f in fields)
    q = abs(quarters)
    return out + "%X%X" % (q % 10, (q // 10) | (8 if quarters < 0 else 0))


def key(digits):
    return digits[-9:]


class Modem:
    def __init__(self, number, spool):
        self.number = number
        self.spool = spool
        self.inbox = os.path.join(spool, key(number.lstrip("+")))
        os.makedirs(self.inbox, exist_ok=True)
        self.store = {}                     # slot -> [stat, hex with SMSC prefix]
        self.echo = True
        self.cmee = 0
        self.mr = 0
        self.pending = None                 # the AT+CMGS length while its payload comes in
        self.buf = b""

    def log(self, msg):
        print("[%s] %s" % (self.number, msg), flush=True)

    # --- the line ---------------------------------------------------------------------------

    def feed(self, data):
        """Bytes from the program; returns the bytes to answer with."""
        out = b""
        self.buf += data
        while True:
            if self.pending is not None:
                ends = [i for i in (self.buf.find(b"\x1a"), self.buf.find(b"\x1b")) if i >= 0]
                if not ends:
                    return out
                end = min(ends)
                payload, cancel = self.buf[:end], self.buf[end] == 0x1B
                self.buf = self.buf[end + 1:]
                length, self.pending = self.pending, None
                if self.echo:
                    out += payload + b"\r\n"
                out += b"\r\nOK\r\n" if cancel else self.cmgs(length, payload.decode("latin-1").strip())
                continue
            i = self.buf.find(b"\r")
            if i < 0:
                return out
            line, self.buf = self.buf[:i].decode("latin-1").strip(), self.buf[i + 1:]
            if not line.upper().startswith("AT"):
                continue
            if self.echo:
                out += line.encode("latin-1") + b"\r"
            out += self.command(line)

    def error(self, code):
        return ("\r\n+CMS ERROR %d\r\n" % code if self.cmee else "\r\nERROR\r\n").encode()

    def command(self, line):
        cmd = line[2:].upper()
        ok = b"\r\nOK\r\n"
        if cmd == "":
            return ok
        if cmd in ("E0", "E1", "E"):
            self.echo = cmd == "E1"
            return ok
        if cmd.startswith("+CMEE="):
            self.cmee = int(cmd[6:] or 0)
            return ok
        if cmd == "+CMGF=0" or cmd.startswith("+CNMI="):
            return ok
        if cmd == "+CMGF=1":
            return self.error(303)          # text mode: not this modem
        if cmd == "+CPIN?":
            return b"\r\n+CPIN: READY\r\n" + ok
        if cmd.startswith("+CMGL"):
            return self.cmgl(int(cmd[6:] or 0) if cmd.startswith("+CMGL=") else 0)
        if cmd.startswith("+CMGD="):
            slot = int(cmd[6:].split(",")[0])
            if self.store.pop(slot, None):
                self.log("slot %d deleted" % slot)
            return ok
        if cmd.startswith("+CMGS="):
            self.pending = int(cmd[6:])
            return b"\r\n> "
        return b"\r\nERROR\r\n"

    def cmgl(self, stat):
        out = ""
        for slot in sorted(self.store):
            s, pdu = self.store[slot]
            if stat != 4 and s != stat:
                continue
            smsc = int(pdu[:2], 16) + 1
            out += "\r\n+CMGL: %d,%d,,%d\r\n%s" % (slot, s, len(pdu) // 2 - smsc, pdu)
            if s == 0:
                self.store[slot][0] = 1     # listed: now read
        return (out + "\r\n\r\nOK\r\n").encode()

    # --- sending and receiving --------------------------------------------------------------

    def cmgs(self, length, hexpdu):
        try:
            b = bytes.fromhex(hexpdu)
            tp = b[1 + b[0]:]
            if len(tp) != length or tp[0] & 0x03 != 0x01:
                return self.error(304)
            first, da_len, da_type = tp[0], tp[2], tp[3]
            i = 4 + (da_len + 1) // 2
            da = tp[2:i]
            pid_dcs = tp[i:i + 2]
            vp = {0: 0, 2: 1}.get((first >> 3) & 0x03, 7)
            ud = tp[i + 2 + vp:]
        except (ValueError, IndexError):
            return self.error(304)
        if da_type & 0x70 == 0x50:
            self.log("refused a text to a named address")
            return self.error(500)
        to = da[2:].hex().upper()
        digits = "".join(to[j + 1] + to[j] for j in range(0, len(to), 2)).rstrip("F")
        self.mr = (self.mr + 1) % 256
        report = bool(first & 0x20)
        # TP-MTI 0 (DELIVER), no more messages waiting; UDHI kept; SRI when a report follows.
        deliver = bytes([0x04 | (first & 0x40) | (0x20 if report else 0)])
        scts = timestamp()
        pdu = (smsc_prefix() + deliver.hex() + address(self.number) + pid_dcs.hex() + scts
               + ud.hex()).upper()
        note = {"pdu": pdu, "what": "a text from " + self.number}
        if report:
            note.update(report_to=key(self.number.lstrip("+")), mr=self.mr, ra=da.hex().upper(),
                        scts=scts)
        folder = os.path.join(self.spool, key(digits))
        os.makedirs(folder, exist_ok=True)
        name = "%d-%d-%d" % (time.time_ns(), os.getpid(), self.mr)
        put(folder, name, note)
        self.log("sent to %s: %d octets, reference %d%s"
                 % (digits, length, self.mr, ", report asked" if report else ""))
        return ("\r\n+CMGS: %d\r\n\r\nOK\r\n" % self.mr).encode()

    def collect(self):
        """Takes the texts and reports other instances left for this number into the store."""
        for name in sorted(os.listdir(self.inbox)):
            if name.endswith(".tmp"):
                continue
            path = os.path.join(self.inbox, name)
            with open(path) as f:
                note = json.load(f)
            os.remove(path)
            slot = next(s for s in range(len(self.store) + 1) if s not in self.store)
            self.store[slot] = [0, note["pdu"]]
            self.log("stored %s in slot %d" % (note["what"], slot))
            if note.get("report_to"):
                report = (smsc_prefix() + "06%02X" % note["mr"] + note["ra"] + note["scts"]
                          + timestamp() + "00").upper()
                put(os.path.join(self.spool, note["report_to"]), name + "-report",
                    {"pdu": report, "what": "a status report"})


def put(folder, name, note):
    """Writes the note whole before its name appears, so a reader never sees half of it."""
    os.makedirs(folder, exist_ok=True)
    tmp = os.path.join(folder, name + ".tmp")
    with open(tmp, "w") as f:
        json.dump(note, f)
    os.rename(tmp, os.path.join(folder, name))


def main():
    ap = argparse.ArgumentParser(description="Stand-in AT modem on a pseudo-terminal.")
    ap.add_argument("number")
    ap.add_argument("--link")
    ap.add_argument("--spool", default="/tmp/wisp-at-modems")
    args = ap.parse_args()
    modem = Modem(args.number, args.spool)
    master, slave = os.openpty()            # the slave stays open here, so the port outlives
    port = os.ttyname(slave)                # the program closing it
    if args.link:
        os.makedirs(os.path.dirname(os.path.abspath(args.link)), exist_ok=True)
        if os.path.islink(args.link):
            os.remove(args.link)
        os.symlink(port, args.link)

    def stop(*_):
        if args.link and os.path.islink(args.link) and os.readlink(args.link) == port:
            os.remove(args.link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    modem.log("modem on %s%s; use: wisp set modem at:%s"
              % (port, " (link %s)" % args.link if args.link else "", args.link or port))
    while True:
        ready, _, _ = select.select([master], [], [], 0.25)
        if ready:
            answer = modem.feed(os.read(master, 4096))
            if answer:
                os.write(master, answer)
        modem.collect()


if __name__ == "__main__":
    main()
