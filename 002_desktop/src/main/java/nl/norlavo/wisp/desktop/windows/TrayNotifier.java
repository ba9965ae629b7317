package nl.norlavo.wisp.desktop.windows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import nl.norlavo.wisp.desktop.Notifier;

/** A notification balloon in the system tray. */
public final class TrayNotifier implements Notifier {

	private TrayIcon icon;

	@Override
	public synchronized void show(String title, String body) {
		try {
			if (!SystemTray.isSupported()) return;
			if (icon == null) {
				// Added once and then reused for every later message.
				icon = new TrayIcon(image(), "Hibbem");
				icon.setImageAutoSize(true);
				SystemTray.getSystemTray().add(icon);
			}
			// Bodies longer than 200 characters are cut to 199 plus an ellipsis, 200 in all.
			icon.displayMessage(title, body.length() > 200 ? body.substring(0, 199) + "…" : body,
					TrayIcon.MessageType.NONE);
		} catch (Exception e) {
			// Notifications are a nicety, not something worth failing over.
		}
	}

	/** Drawn rather than bundled: a small circle inside a larger one. */
	private static BufferedImage image() {
		// 32x32 ARGB, so the area outside the circles stays transparent; auto-size scales it to
		// the tray.
		var img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		var g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x0F4C5C));
		g.fillOval(1, 1, 30, 30);
		g.setColor(new Color(0xD9A441));
		g.fillOval(11, 11, 10, 10);
		g.dispose();
		return img;
	}
}
