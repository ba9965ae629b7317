#!/bin/bash
# Stand-in desktop session: stands in for a logged-in Linux desktop (display, session D-Bus, an
# unlocked keyring and a notification server) on a machine that has none, e.g. a server or CI.
# It runs one command inside such a session and ends the session when the command ends:
#
#   stubs/desktop-session.sh java -jar 002_desktop/target/hibbem.jar      (the window)
#   stubs/desktop-session.sh java -cp '002_desktop/target/hibbem.jar:002_desktop/target/lib/*' \
#       nl.norlavo.wisp.desktop.Cli init                                   (the command line)
#
# Made of Debian's packages: xvfb and xauth (display), dbus (dbus-run-session), gnome-keyring
# (the Secret Service), libsecret-tools (secret-tool), notification-daemon (notifications).
# The keyring is the user's own login keyring (~/.local/share/keyrings), created on the first run
# and unlocked on later ones with $KEYRING_PASSWORD, or with a password asked on the terminal.
set -e
if [ -z "$WISP_SESSION_INNER" ]; then
    if [ -z "$KEYRING_PASSWORD" ] && [ -t 0 ]; then
        read -rsp "Keyring password: " KEYRING_PASSWORD; echo
    fi
    # gnome-keyring makes no keyring with an empty password, and would then wait for a prompt.
    [ -n "$KEYRING_PASSWORD" ] || { echo "Set KEYRING_PASSWORD (the keyring's password)" >&2; exit 1; }
    export KEYRING_PASSWORD WISP_SESSION_INNER=1
    # -a picks a free display number; dbus-run-session gives a session bus that ends with it.
    exec xvfb-run -a -s "-screen 0 1920x1200x24" dbus-run-session -- bash "$0" "$@"
fi
unset WISP_SESSION_INNER
# A login session has its own runtime folder, where gnome-keyring puts its control socket.
[ -n "$XDG_RUNTIME_DIR" ] || export XDG_RUNTIME_DIR=$(mktemp -d)
# Creates the login keyring with that password when there is none yet, and serves it on the bus.
printf %s "$KEYRING_PASSWORD" | gnome-keyring-daemon --unlock --components=secrets >/dev/null
unset KEYRING_PASSWORD
# NO_AT_BRIDGE: no accessibility bus for the notification bubbles.
NO_AT_BRIDGE=1 /usr/lib/notification-daemon/notification-daemon &
# The command may notify at once, so wait (at most 5 s) until the server has taken its name.
for _ in $(seq 50); do
    dbus-send --session --print-reply --dest=org.freedesktop.DBus /org/freedesktop/DBus \
        org.freedesktop.DBus.NameHasOwner string:org.freedesktop.Notifications 2>/dev/null \
        | grep -q "boolean true" && break
    sleep 0.1
done
set +e
"$@"
