package nl.norlavo.wisp.desktop.linux.tray;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.Tuple;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.Position;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

/**
 * Hibbem's item in the desktop's top bar or tray: a StatusNotifierItem on the session bus,
 * registered with org.kde.StatusNotifierWatcher (KDE Plasma, GNOME Shell with the AppIndicator
 * extension, waybar...). Its icon carries the unread count, as does its tooltip; a click opens
 * the window, and its menu (com.canonical.dbusmenu) has Open and Quit.
 */
public final class TopBarIcon {

	/** What the item's click and menu do. */
	public interface Actions {
		void open();

		void quit();
	}

	private static final String WATCHER = "org.kde.StatusNotifierWatcher";
	private static final String ITEM = "org.kde.StatusNotifierItem";
	private static final String MENU = "com.canonical.dbusmenu";
	/**
	 * The item is exported at the spec's default path, which the watcher looks at after
	 * registration by bus name.
	 */
	private static final String ITEM_PATH = "/StatusNotifierItem", MENU_PATH = "/MenuBar";
	/** Menu entry ids; 0 is the menu itself. */
	private static final int OPEN = 1, QUIT = 2;

	@DBusInterfaceName(WATCHER)
	public interface Watcher extends DBusInterface {
		void RegisterStatusNotifierItem(String service);
	}

	/** The item's one method a host calls that matters here; its properties go through Properties. */
	@DBusInterfaceName(ITEM)
	public interface Item extends DBusInterface {
		void Activate(int x, int y);

		/**
		 * Carries no arguments; a host that gets it reads IconPixmap again through Properties.
		 */
		class NewIcon extends DBusSignal {
			public NewIcon(String path) throws DBusException {
				super(path);
			}
		}

		/**
		 * Like NewIcon, it only tells hosts to read ToolTip again.
		 */
		class NewToolTip extends DBusSignal {
			public NewToolTip(String path) throws DBusException {
				super(path);
			}
		}
	}

	/** The menu as a host reads and clicks it; it never changes, so its revision stays 1. */
	@DBusInterfaceName(MENU)
	public interface Menu extends DBusInterface {
		Layout<UInt32, Entry> GetLayout(int parentId, int recursionDepth, List<String> propertyNames);

		List<EntryProperties> GetGroupProperties(List<Integer> ids, List<String> propertyNames);

		void Event(int id, String eventId, Variant<?> data, UInt32 timestamp);

		/**
		 * False tells the host the layout needs no update before showing.
		 */
		boolean AboutToShow(int id);
	}

	/** A menu entry (ia{sv}av): id, properties, and its children, each a variant of an entry. */
	public static final class Entry extends Struct {
		@Position(0) public final int id;
		@Position(1) public final Map<String, Variant<?>> properties;
		@Position(2) public final List<Variant<?>> children;

		public Entry(int id, Map<String, Variant<?>> properties, List<Variant<?>> children) {
			this.id = id;
			this.properties = properties;
			this.children = children;
		}
	}

	/** An entry's properties (ia{sv}), as GetGroupProperties gives them. */
	public static final class EntryProperties extends Struct {
		@Position(0) public final int id;
		@Position(1) public final Map<String, Variant<?>> properties;

		public EntryProperties(int id, Map<String, Variant<?>> properties) {
			this.id = id;
			this.properties = properties;
		}
	}

	/** GetLayout's answer: the revision and the menu (generic, as dbus-java takes only such tuples). */
	public static final class Layout<R, M> extends Tuple {
		@Position(0) public final R revision;
		@Position(1) public final M menu;

		public Layout(R revision, M menu) {
			this.revision = revision;
			this.menu = menu;
		}
	}

	/** One size of the icon (iiay): width, height and ARGB pixels in network byte order. */
	public static final class Pixmap extends Struct {
		@Position(0) public final int width;
		@Position(1) public final int height;
		@Position(2) public final byte[] pixels;

		public Pixmap(int width, int height, byte[] pixels) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}
	}

	/** The tooltip (sa(iiay)ss): icon name, icon, title and text. */
	public static final class ToolTip extends Struct {
		@Position(0) public final String iconName;
		@Position(1) public final List<Pixmap> icon;
		@Position(2) public final String title;
		@Position(3) public final String text;

		public ToolTip(String iconName, List<Pixmap> icon, String title, String text) {
			this.iconName = iconName;
			this.icon = icon;
			this.title = title;
			this.text = text;
		}
	}

	/** The app's artwork, as AppIcon reads it. */
	private static final BufferedImage ARTWORK = artwork();

	private final DBusConnection bus;
	private final Actions actions;
	/**
	 * Guarded by setUnread's lock; starts at 0 to match itemProperties(0) in the constructor.
	 */
	private int unread;
	/** The item's properties, replaced whole when the count changes, read by the bus's threads. */
	private volatile Map<String, Variant<?>> properties;

	private TopBarIcon(DBusConnection bus, Actions actions) {
		this.bus = bus;
		this.actions = actions;
		// Built for 0 unread, so a first setUnread(0) rightly sends nothing.
		properties = itemProperties(0);
	}

	/** Shows the item, or gives null when no tray host is on the session bus. */
	public static TopBarIcon start(Actions actions) {
		DBusConnection bus = null;
		try {
			// A connection of its own, so closing the icon never cuts off the notifier's.
			bus = DBusConnectionBuilder.forSessionBus().withShared(false).build();
			Object host = bus.getRemoteObject(WATCHER, "/StatusNotifierWatcher", Properties.class)
					.Get(WATCHER, "IsStatusNotifierHostRegistered");
			// The value may come back wrapped in a Variant or already unwrapped; both end up as
			// the plain value here.
			if (host instanceof Variant<?> v) host = v.getValue();
			// A watcher with no host shows nothing, so the window must behave as without one.
			if (!Boolean.TRUE.equals(host)) {
				// The connection is our own, so it must be closed on every path that gives no
				// icon.
				bus.disconnect();
				return null;
			}
			TopBarIcon icon = new TopBarIcon(bus, actions);
			// Both objects are exported before the name is requested and registered, so a host
			// that calls at once finds them.
			bus.exportObject(icon.new ItemObject());
			bus.exportObject(icon.new MenuObject());
			// The name the StatusNotifierItem spec asks for: pid, then a count within the process.
			String name = ITEM + "-" + ProcessHandle.current().pid() + "-1";
			bus.requestBusName(name);
			bus.getRemoteObject(WATCHER, "/StatusNotifierWatcher", Watcher.class).RegisterStatusNotifierItem(name);
			return icon;
		} catch (DBusException | DBusExecutionException e) {
			// No session bus, no watcher, or it refused: no icon.
			if (bus != null) bus.disconnect();
			return null;
		}
	}

	/** Puts the count on the icon and in the tooltip; does nothing when it is unchanged. */
	public synchronized void setUnread(int count) {
		// A repeated count sends no signals, so hosts do not redraw for nothing.
		if (count == unread) return;
		unread = count;
		// Replaced before the signals go out, so a host reading in answer to them sees the new
		// map.
		properties = itemProperties(count);
		try {
			bus.sendMessage(new Item.NewIcon(ITEM_PATH));
			bus.sendMessage(new Item.NewToolTip(ITEM_PATH));
		} catch (DBusException e) {
			// The host reads the new count the next time it asks.
		}
	}

	/** Takes the item away: the watcher drops it once its name is gone. */
	public void close() {
		// Dropping the connection drops the bus name too.
		bus.disconnect();
	}

	private static Map<String, Variant<?>> itemProperties(int unread) {
		// Two sizes, 24 and 48 pixels; the host chooses which to draw.
		List<Pixmap> icon = List.of(pixmap(24, unread), pixmap(48, unread));
		// Empty when nothing is unread, e.g. 3 gives "3 unread".
		String text = unread > 0 ? unread + " unread" : "";
		// IconName is empty so hosts draw IconPixmap; ItemIsMenu false makes a primary click call
		// Activate, with the menu found at Menu.
		return Map.of("Category", new Variant<>("Communications"),
				"Id", new Variant<>("hibbem"),
				"Title", new Variant<>("Hibbem"),
				"Status", new Variant<>("Active"),
				"IconName", new Variant<>(""),
				"IconPixmap", new Variant<>(icon, "a(iiay)"),
				"ToolTip", new Variant<>(new ToolTip("", icon, "Hibbem", text), "(sa(iiay)ss)"),
				"ItemIsMenu", new Variant<>(false),
				"Menu", new Variant<>(new DBusPath(MENU_PATH)));
	}

	/** The icon at one size, with a red badge holding the count when there are unread texts. */
	private static Pixmap pixmap(int size, int unread) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(ARTWORK, 0, 0, size, size, null);
		if (unread > 0) {
			// Caps the text at three characters, so 150 shows "99+".
			String n = unread > 99 ? "99+" : String.valueOf(unread);
			// Badge diameter in the top right corner: 24 gives 14 (x 10 to 24), 48 gives 28.
			int d = size * 3 / 5;
			g.setColor(new Color(0xD93025));
			g.fillOval(size - d, 0, d, d);
			g.setColor(Color.WHITE);
			// One digit takes d*2/3 (9 at 24, 18 at 48); longer counts d*5/12 (5 at 24, 11 at 48)
			// to fit the badge.
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, n.length() > 1 ? d * 5 / 12 : d * 2 / 3));
			var m = g.getFontMetrics();
			// Centres the text across the badge and, through ascent and height, down it.
			g.drawString(n, size - d + (d - m.stringWidth(n)) / 2, (d - m.getHeight()) / 2 + m.getAscent());
		}
		g.dispose();
		// Four bytes per pixel, rows from the top: 24 gives 2304 bytes.
		byte[] pixels = new byte[size * size * 4];
		int i = 0;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int argb = img.getRGB(x, y);
				// Alpha first, then red, green, blue: the big-endian ARGB order the pixmap asks
				// for.
				pixels[i++] = (byte) (argb >>> 24);
				pixels[i++] = (byte) (argb >>> 16);
				pixels[i++] = (byte) (argb >>> 8);
				pixels[i++] = (byte) argb;
			}
		}
		return new Pixmap(size, size, pixels);
	}

	private static BufferedImage artwork() {
		try (InputStream in = TopBarIcon.class.getResourceAsStream("/nl/norlavo/wisp/desktop/ui/hibbem-icon.png")) {
			// Null when the resource is missing from the classpath.
			return in == null ? null : ImageIO.read(in);
		} catch (Exception e) {
			return null;
		}
	}

	private static Variant<?> property(Map<String, Variant<?>> all, String name) {
		Variant<?> v = all.get(name);
		// A DBusExecutionException reaches the caller as a D-Bus error rather than a null reply.
		if (v == null) throw new DBusExecutionException("No property " + name);
		return v;
	}

	/** The item at /StatusNotifierItem. */
	private final class ItemObject implements Item, Properties {
		@Override
		public void Activate(int x, int y) {
			// The click position is not used.
			actions.open();
		}

		@Override
		public Map<String, Variant<?>> GetAll(String iface) {
			// Any other interface has no properties here.
			return ITEM.equals(iface) ? properties : Map.of();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <A> A Get(String iface, String name) {
			return (A) property(GetAll(iface), name);
		}

		@Override
		public <A> void Set(String iface, String name, A value) {
			throw new DBusExecutionException("The item's properties are read-only");
		}

		@Override
		public String getObjectPath() {
			return ITEM_PATH;
		}
	}

	/** The menu at /MenuBar: Open and Quit. */
	private final class MenuObject implements Menu, Properties {
		@Override
		public Layout<UInt32, Entry> GetLayout(int parentId, int recursionDepth, List<String> propertyNames) {
			// parentId, recursionDepth and propertyNames are ignored; the whole two-entry menu is
			// always returned.
			List<Variant<?>> children = new ArrayList<>();
			for (int id : new int[] {OPEN, QUIT})
				children.add(new Variant<>(new Entry(id, label(id), List.of()), "(ia{sv}av)"));
			// Root entry id 0 shows its children as a submenu; revision 1 never changes, as the
			// menu never does.
			return new Layout<>(new UInt32(1), new Entry(0, Map.of("children-display", new Variant<>("submenu")), children));
		}

		@Override
		public List<EntryProperties> GetGroupProperties(List<Integer> ids, List<String> propertyNames) {
			List<EntryProperties> out = new ArrayList<>();
			for (int id : ids)
				if (id == OPEN || id == QUIT) out.add(new EntryProperties(id, label(id)));
			return out;
		}

		private Map<String, Variant<?>> label(int id) {
			// Only called with OPEN or QUIT, so any id other than OPEN is Quit.
			return Map.of("label", new Variant<>(id == OPEN ? "Open" : "Quit"));
		}

		@Override
		public void Event(int id, String eventId, Variant<?> data, UInt32 timestamp) {
			// Other events such as hovered or opened do nothing.
			if (!"clicked".equals(eventId)) return;
			if (id == OPEN) actions.open();
			else if (id == QUIT) actions.quit();
		}

		@Override
		public boolean AboutToShow(int id) {
			return false;
		}

		@Override
		public Map<String, Variant<?>> GetAll(String iface) {
			// Version 2: from 3 on, libdbusmenu hosts click through EventGroup, which this menu has not.
			return MENU.equals(iface) ? Map.of("Version", new Variant<>(new UInt32(2)), "Status", new Variant<>("normal"))
					: Map.of();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <A> A Get(String iface, String name) {
			return (A) property(GetAll(iface), name);
		}

		@Override
		public <A> void Set(String iface, String name, A value) {
			throw new DBusExecutionException("The menu's properties are read-only");
		}

		@Override
		public String getObjectPath() {
			return MENU_PATH;
		}
	}
}
