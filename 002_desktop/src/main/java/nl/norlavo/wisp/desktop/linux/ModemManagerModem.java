package nl.norlavo.wisp.desktop.linux;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.ObjectManager;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

import nl.norlavo.wisp.desktop.Modem;
import nl.norlavo.wisp.desktop.at.Pdu;

/**
 * Texts through ModemManager on the system bus, with the first modem it manages that can
 * message. Received texts and status reports are read from the modem's message list when
 * listening starts and again each time one is added or completed, handed off, then deleted from
 * the modem.
 */
public final class ModemManagerModem implements Modem {

	private static final String MM = "org.freedesktop.ModemManager1";
	private static final String MESSAGING = MM + ".Modem.Messaging";
	/** MMSmsPduType values: a received text and a status report. */
	private static final int DELIVER = 1, STATUS_REPORT = 3;
	/** MMSmsState: a received text with all its parts. */
	private static final int RECEIVED = 3;

	/** The modem's messages: the only interface of the modem that is used. */
	@DBusInterfaceName(MESSAGING)
	public interface Messaging extends DBusInterface {
		List<DBusPath> List();

		void Delete(DBusPath path);

		DBusPath Create(Map<String, Variant<?>> properties);

		/** A message was added; received is false for one made with Create. */
		class Added extends DBusSignal {
			public final boolean received;

			public Added(String objectPath, DBusPath path, boolean received) throws DBusException {
				super(objectPath, path, received);
				this.received = received;
			}
		}
	}

	/** One message; its properties are read through org.freedesktop.DBus.Properties. */
	@DBusInterfaceName(MM + ".Sms")
	public interface Sms extends DBusInterface {
		void Send();
	}

	private DBusConnection bus;
	/**
	 * Volatile: set by start on the caller's thread, read by the reader thread and by send.
	 */
	private volatile Messaging messaging;
	private Listener listener;
	private String description = "ModemManager";
	/** One thread reads and hands off messages, so they are handled one at a time, in order. */
	private final ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "modemmanager-modem");
		t.setDaemon(true);
		return t;
	});

	@Override
	public void start(Listener l) throws IOException {
		this.listener = l;
		Messaging found = null;
		try {
			// ModemManager lives on the system bus, not the session bus.
			bus = DBusConnectionBuilder.forSystemBus().build();
			var manager = bus.getRemoteObject(MM, "/org/freedesktop/ModemManager1", ObjectManager.class);
			for (var modem : manager.GetManagedObjects().entrySet()) {
				// Only the first modem with a Messaging interface is used; others are passed over.
				if (!modem.getValue().containsKey(MESSAGING)) continue;
				// A modem without the Modem interface gets a description with empty manufacturer
				// and model.
				Map<String, Variant<?>> info = modem.getValue().getOrDefault(MM + ".Modem", Map.of());
				description = "ModemManager: " + value(info, "Manufacturer") + " " + value(info, "Model");
				found = bus.getRemoteObject(MM, modem.getKey().getPath(), Messaging.class);
				break;
			}
			if (found != null) {
				// Listening starts before the first read, so no message falls between the two.
				bus.addSigHandler(Messaging.Added.class, found, s -> {
					// Messages made with Create, as send does, start no read.
					if (s.received) reader.execute(this::read);
				});
				// A long text is added with its first part, and read again once its State says
				// the rest has come.
				bus.addSigHandler(Properties.PropertiesChanged.class, s -> {
					// This fires for any Sms object on the bus; read() still only takes what this
					// modem lists.
					if (s.getInterfaceName().equals(MM + ".Sms")
							&& s.getPropertiesChanged().containsKey("State")) reader.execute(this::read);
				});
			}
		} catch (DBusException | DBusExecutionException e) {
			close();
			throw new IOException("ModemManager isn't running (no " + MM + " on the system bus)", e);
		}
		if (found == null) {
			close();
			throw new IOException("ModemManager sees no modem that can text; is one plugged in?");
		}
		// Set last: send refuses until here.
		messaging = found;
		// Picks up texts that were on the modem before listening began.
		reader.execute(this::read);
	}

	/** Hands off every received text and report on the modem, deleting each one handed off.
	 *  A text the listener refuses stays, and is tried again when the next message arrives. */
	private void read() {
		List<DBusPath> paths;
		try {
			paths = messaging.List();
		} catch (DBusExecutionException e) {
			System.err.println("Couldn't list the modem's texts: " + e.getMessage());
			return;
		}
		// Oldest first: ModemManager numbers its messages in the order they come.
		paths = new ArrayList<>(paths);
		// The last path segment is ModemManager's number, compared as a number: ".../SMS/12" comes
		// after ".../SMS/9".
		paths.sort(Comparator.comparingLong(p -> Long.parseLong(p.getPath().replaceAll(".*/", ""))));
		for (DBusPath path : paths) {
			try {
				Map<String, Variant<?>> sms = bus.getRemoteObject(MM, path.getPath(), Properties.class)
						.GetAll(MM + ".Sms");
				// A missing PduType reads as -1 and is left alone below.
				int type = number(sms, "PduType");
				if (type == STATUS_REPORT) {
					try {
						// The same key send returns, so the report finds its text.
						listener.onDeliveryReport(Modem.reportKey(value(sms, "Number"),
								number(sms, "MessageReference")), number(sms, "DeliveryState"));
					} catch (RuntimeException e) {
						// Deleted all the same, as AtModem does, so a report is never handled twice.
						System.err.println("Couldn't handle a delivery report: " + e.getMessage());
					}
				} else if (type == DELIVER) {
					// Left on the modem until its last part has come.
					if (number(sms, "State") != RECEIVED) continue;
					try {
						listener.onSms(value(sms, "Number"), value(sms, "Text"), time(value(sms, "Timestamp")));
					} catch (Exception e) {
						System.err.println("Couldn't store a received SMS: " + e.getMessage());
						// Left on the modem for the next read to offer again.
						continue;
					}
				} else {
					// Texts being sent or stored for sending are not ours to take.
					continue;
				}
				// Reached only for a text handed off or a report tried.
				messaging.Delete(path);
			} catch (DBusException | DBusExecutionException e) {
				// The message stays and is tried again at the next read.
				System.err.println("Couldn't read " + path.getPath() + " from the modem: " + e.getMessage());
			}
		}
	}

	@Override
	public Sent send(String to, String text, boolean report) throws IOException {
		if (messaging == null) throw new IOException("No modem: ModemManager didn't start");
		// Pdu.submit only counts parts here; its reference of 0 is never sent.
		try {
			DBusPath path = messaging.Create(Map.of("number", new Variant<>(to), "text", new Variant<>(text),
					"delivery-report-request", new Variant<>(report)));
			bus.getRemoteObject(MM, path.getPath(), Sms.class).Send();
			// Read only after Send; the reference comes from the sent message.
			int reference = number(bus.getRemoteObject(MM, path.getPath(), Properties.class)
					.GetAll(MM + ".Sms"), "MessageReference");
			try {
				// A sent text is deleted, so its status report comes back as a message of its own
				// rather than as a change to this one.
				messaging.Delete(path);
			} catch (DBusExecutionException e) {
				// It went out all the same; left in the list, read() passes over it.
			}
			// ModemManager splits a long text itself; the parts are counted as Pdu would split it.
			// The reference it shows is its last part's, whose report then stands for the text.
			return new Sent(Pdu.submit(to, text, 0, report).size(),
					report ? List.of(Modem.reportKey(to, reference)) : List.of());
		} catch (DBusException | DBusExecutionException e) {
			throw new IOException("ModemManager couldn't send: " + e.getMessage(), e);
		}
	}

	/** A string property, or "" when missing. */
	private static String value(Map<String, Variant<?>> props, String name) {
		Variant<?> v = props.get(name);
		return v == null ? "" : String.valueOf(v.getValue());
	}

	/** An unsigned property, or -1 when missing. */
	private static int number(Map<String, Variant<?>> props, String name) {
		Variant<?> v = props.get(name);
		// ModemManager sends these properties as D-Bus uint32.
		return v == null ? -1 : ((UInt32) v.getValue()).intValue();
	}

	/** ModemManager's ISO 8601 timestamp in millis; the time of reading when it can't be read. */
	private static long time(String iso) {
		try {
			return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			// A missing Timestamp reads as "", which fails here too.
			return System.currentTimeMillis();
		}
	}

	@Override
	public String describe() {
		return description;
	}

	@Override
	public void close() {
		// Safe before start and after a failed one.
		reader.shutdownNow();
		// Null when start was never called or failed before the connection was made.
		if (bus != null) bus.disconnect();
	}
}
