#!/bin/bash
# Stand-in system D-Bus: stands in for the machine's system bus, where ModemManager lives, with a
# private dbus-daemon of this user's. It runs one command with DBUS_SYSTEM_BUS_ADDRESS set to that
# bus and ends the bus when the command ends. With --modem NUMBER SPOOL it first starts the
# ModemManager stand-in (stubs/modemmanager.py) on it and waits until it has taken its name:
#
#   stubs/system-bus.sh --modem +31611111111 /tmp/spool wisp --profile alice run
#   stubs/system-bus.sh mvn -B verify          (ModemManagerModemTest starts its own stand-in)
#
# Made of Debian's packages: dbus (dbus-daemon), libglib2.0-bin (gdbus), and for the stand-in
# python3-dbus and python3-gi.
set -e
# The session configuration lets this user own any name, as the system bus lets ModemManager.
addr=$(dbus-daemon --session --fork --print-address=1 --print-pid=3 3>/tmp/system-bus.$$.pid)
bus=$(cat /tmp/system-bus.$$.pid); rm -f /tmp/system-bus.$$.pid
export DBUS_SYSTEM_BUS_ADDRESS=$addr
trap 'kill $stand_in $bus 2>/dev/null' EXIT
if [ "$1" = --modem ]; then
    "$(dirname "$0")/modemmanager.py" "$2" "$3" & stand_in=$!
    shift 3
    gdbus wait --system --timeout 10 org.freedesktop.ModemManager1
fi
set +e
"$@"
