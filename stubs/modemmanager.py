#!/usr/bin/python3
"""Stand-in for ModemManager (org.freedesktop.ModemManager1) with one modem, for running Hibbem's
default Linux modem (desktop/linux/ModemManagerModem) on a machine that has no modem.

It owns org.freedesktop.ModemManager1 on the bus in DBUS_SYSTEM_BUS_ADDRESS, which must be a
private bus (stubs/system-bus.sh makes one), and serves only what ModemManagerModem calls:
the object manager's GetManagedObjects (one modem, with its Manufacturer and Model), the modem's
Messaging List, Create, Delete and Added signal, and each SMS object's Send and properties
(GetAll, and PropertiesChanged when a text of more than one SMS is complete). Texts travel through a spool folder in the format of desktop/SpoolModem.java (one
file per text, in a folder named after the last nine digits of the addressee), so the other end
can be another instance of this stand-in or a profile on `spool:DIR`. Every 300 ms the files in
this modem's own folder become received SMS: a text (PDU type deliver; one longer than an SMS is
RECEIVING with its first part for 500 ms, then RECEIVED whole) or, from a ".rpt" file, a
status report (PDU type status-report, its number, message reference and delivery state 0). A
text that asked for a report is answered with one (status 0, received) as it arrives here.

usage: stubs/modemmanager.py NUMBER SPOOL
  NUMBER  this modem's own number, e.g. +31611111111
  SPOOL   the folder shared with the other end, e.g. /tmp/spool
Debian's python3 with python3-dbus and python3-gi (GLib main loop). Stop it with Ctrl+C.
"""
import base64
import datetime
import glob
import os
import sys
import time
import uuid

import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

MM = "org.freedesktop.ModemManager1"
MODEM = "/org/freedesktop/ModemManager1/Modem/0"
MESSAGING = MM + ".Modem.Messaging"
SMS = MM + ".Sms"
DELIVER, SUBMIT, STATUS_REPORT = 1, 2, 3     # MMSmsPduType
RECEIVING, RECEIVED = 2, 3                   # MMSmsState


def box(number):
    """The folder name of a number: its last nine digits, as SpoolModem.box makes it."""
    digits = "".join(c for c in number if c.isdigit())
    return digits[-9:]


def write(folder, extension, content):
    """Staged under .tmp and moved in, so the reader never sees half a file (as SpoolModem)."""
    os.makedirs(folder, exist_ok=True)
    name = os.path.join(folder, "%015d-%s" % (time.monotonic_ns(), uuid.uuid4()))
    with open(name + ".tmp", "w", encoding="utf-8") as f:
        f.write(content)
    os.rename(name + ".tmp", name + extension)


class Sms(dbus.service.Object):
    """One SMS object: its properties, and Send for one made with Create."""

    def __init__(self, modem, path, props):
        super().__init__(modem.bus, path)
        self.modem = modem
        self.props = props

    @dbus.service.method(dbus.PROPERTIES_IFACE, in_signature="s", out_signature="a{sv}")
    def GetAll(self, interface):
        return self.props if interface == SMS else {}

    @dbus.service.method(SMS)
    def Send(self):
        m = self.modem
        m.reference = (m.reference + 1) & 0xFF
        report = bool(self.props.get("DeliveryReportRequest", False))
        write(os.path.join(m.spool, box(self.props["Number"])), ".sms",
              "%s\n%d\n%s\n%s" % (m.number, time.time() * 1000,
                                  base64.b64encode(self.props["Text"].encode()).decode(),
                                  "report %d\n" % m.reference if report else ""))
        self.props["MessageReference"] = dbus.UInt32(m.reference)

    def complete(self, text):
        """The rest of a long text has come: the whole text, RECEIVED, and PropertiesChanged."""
        self.props.update({"Text": text, "State": dbus.UInt32(RECEIVED)})
        self.PropertiesChanged(SMS, {"Text": text, "State": self.props["State"]}, [])
        return False

    @dbus.service.signal(dbus.PROPERTIES_IFACE, signature="sa{sv}as")
    def PropertiesChanged(self, interface, changed, invalidated):
        pass


class Modem(dbus.service.Object):
    """The object manager and the one modem's Messaging interface."""

    def __init__(self, bus, number, spool):
        super().__init__(bus, "/org/freedesktop/ModemManager1")
        self.bus, self.number, self.spool = bus, number, spool
        self.inbox = os.path.join(spool, box(number))
        os.makedirs(self.inbox, exist_ok=True)
        self.messages = {}       # path -> Sms, oldest first
        self.count = 0
        self.reference = 0
        self.messaging = Messaging(self)

    @dbus.service.method("org.freedesktop.DBus.ObjectManager", out_signature="a{oa{sa{sv}}}")
    def GetManagedObjects(self):
        return {MODEM: {
            MM + ".Modem": {"Manufacturer": "Stand-in", "Model": "modem " + self.number},
            MESSAGING: {}}}

    def add(self, props, received):
        self.count += 1
        path = "/org/freedesktop/ModemManager1/SMS/%d" % self.count
        self.messages[path] = Sms(self, path, dbus.Dictionary(props, signature="sv"))
        self.messaging.Added(path, received)
        return path

    def collect(self):
        """Turns the texts and reports left in this modem's folder into received SMS."""
        for f in sorted(glob.glob(os.path.join(self.inbox, "*.sms"))):
            with open(f, encoding="utf-8") as fh:
                lines = fh.read().split("\n")
            os.remove(f)
            when = datetime.datetime.fromtimestamp(int(lines[1]) / 1000).astimezone()
            text = base64.b64decode(lines[2]).decode()
            # A text longer than one SMS is stored as its first part comes, RECEIVING, and
            # completed a moment later. Sizes: one SMS, and one part of a longer text.
            one, part = (160, 153) if text.isascii() else (70, 67)
            multipart = len(text) > one
            path = self.add({"PduType": dbus.UInt32(DELIVER), "Number": lines[0],
                             "Text": text[:part] if multipart else text,
                             "State": dbus.UInt32(RECEIVING if multipart else RECEIVED),
                             "Timestamp": when.isoformat(timespec="seconds")}, True)
            if multipart:
                GLib.timeout_add(500, self.messages[path].complete, text)
            if len(lines) > 3 and lines[3].startswith("report "):
                write(os.path.join(self.spool, box(lines[0])), ".rpt",
                      "%s/%d\n0\n" % (box(self.number), int(lines[3][7:]) & 0xFF))
        for f in sorted(glob.glob(os.path.join(self.inbox, "*.rpt"))):
            with open(f, encoding="utf-8") as fh:
                key, status = fh.read().split("\n")[:2]
            os.remove(f)
            number, reference = key.split("/")
            self.add({"PduType": dbus.UInt32(STATUS_REPORT), "Number": number,
                      "MessageReference": dbus.UInt32(int(reference)),
                      "DeliveryState": dbus.UInt32(int(status))}, True)
        return True


class Messaging(dbus.service.Object):
    def __init__(self, modem):
        super().__init__(modem.bus, MODEM)
        self.modem = modem

    @dbus.service.method(MESSAGING, out_signature="ao")
    def List(self):
        return dbus.Array(self.modem.messages, signature="o")

    @dbus.service.method(MESSAGING, in_signature="o")
    def Delete(self, path):
        sms = self.modem.messages.pop(str(path), None)
        if sms is None:
            raise dbus.exceptions.DBusException("No SMS " + path, name=MM + ".Error.Core.NotFound")
        sms.remove_from_connection()

    @dbus.service.method(MESSAGING, in_signature="a{sv}", out_signature="o")
    def Create(self, props):
        return self.modem.add({"PduType": dbus.UInt32(SUBMIT), "Number": str(props["number"]),
                               "Text": str(props["text"]),
                               "DeliveryReportRequest": dbus.Boolean(props.get("delivery-report-request", False))},
                              False)

    @dbus.service.signal(MESSAGING, signature="ob")
    def Added(self, path, received):
        pass


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    if not os.environ.get("DBUS_SYSTEM_BUS_ADDRESS"):
        sys.exit("Set DBUS_SYSTEM_BUS_ADDRESS to a private bus (see stubs/system-bus.sh)")
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SystemBus()
    modem = Modem(bus, sys.argv[1], sys.argv[2])
    name = dbus.service.BusName(MM, bus, do_not_queue=True)
    GLib.timeout_add(300, modem.collect)
    print("ModemManager stand-in: %s in %s" % (sys.argv[1], sys.argv[2]), flush=True)
    try:
        GLib.MainLoop().run()
    except KeyboardInterrupt:
        pass
    del name


if __name__ == "__main__":
    main()
