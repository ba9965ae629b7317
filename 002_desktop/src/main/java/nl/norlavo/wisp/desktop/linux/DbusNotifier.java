package nl.norlavo.wisp.desktop.linux;

import java.util.Map;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

import nl.norlavo.wisp.desktop.Notifier;

/**
 * A desktop notification through the notification server on the session bus
 * (org.freedesktop.Notifications: GNOME Shell, KDE Plasma, notification-daemon, dunst...).
 */
public final class DbusNotifier implements Notifier {

	/**
	 * The one method of the notification server that is used. Integer, not int: callMethodAsync
	 * finds the method by the classes of the arguments it is given.
	 */
	@DBusInterfaceName("org.freedesktop.Notifications")
	public interface Notifications extends DBusInterface {
		/**
		 * A replacesId of 0 asks for a new notification rather than replacing one.
		 */
		UInt32 Notify(String appName, UInt32 replacesId, String appIcon, String summary, String body,
				String[] actions, Map<String, Variant<?>> hints, Integer expireTimeout);
	}

	private DBusConnection bus;
	/**
	 * Null until a first message reaches the server; a failure leaves it null for the next try.
	 */
	private Notifications server;

	/** Notifies over the given connection; null connects to the session bus at the first one. */
	public DbusNotifier(DBusConnection bus) {
		// A connection passed in is used as it is and never built here.
		this.bus = bus;
	}

	@Override
	public synchronized void show(String title, String body) {
		// Synchronized, so two threads notifying at once don't both build the connection. Bodies
		// over 200 characters become 199 and an ellipsis, 200 in all.
		try {
			if (server == null) {
				// Kept once made; a failed try is made again at the next message. One attempt to
				// connect, not dbus-java's retries for 10 s: there may be no session bus at all.
				if (bus == null)
					bus = DBusConnectionBuilder.forSessionBus().transportConfig().withTimeout(500).back().build();
				// The well-known name and object path every notification server takes.
				server = bus.getRemoteObject("org.freedesktop.Notifications",
						"/org/freedesktop/Notifications", Notifications.class);
			}
			// Asynchronous: the reply (the notification's id) is never waited for, so a slow
			// server can't hold up the modem or timer thread. Bodies are cut as TrayNotifier cuts
			// them; no icon, no actions, no hints, and the server's own display time (-1).
			bus.callMethodAsync(server, "Notify", "Hibbem", new UInt32(0), "", title,
					body.length() > 200 ? body.substring(0, 199) + "…" : body, new String[0],
					Map.of(), -1);
		} catch (Exception e) {
			// Notifications are a nicety, not something worth failing over.
		}
	}
}
