package nl.norlavo.wisp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.norlavo.wisp.desktop.DesktopLists;
import nl.norlavo.wisp.desktop.WispDesktop;
import nl.norlavo.wisp.lists.ListText;
import nl.norlavo.wisp.lists.SharedList;
import nl.norlavo.wisp.lists.ShownOrder;

/**
 * One shared list, open on its own; several can be open at once, keyed by
 * {@code address/listId} so opening the same list again fronts the one already
 * open instead of stacking duplicates. Modeless, kept live by {@code onChange}.
 *
 * <p>New items go in with ENTER or Add and nothing else moves. Ordering is a
 * separate act: drag the handle ≡ (or Alt+↑/↓ from a row) to put an item where
 * it belongs.
 */
final class ListDialog extends JDialog {

    // Open windows, keyed by "address/id".
    private static final Map<String, ListDialog> OPEN = new HashMap<>();

    private final WispDesktop wisp;
    private final String address;
    private final String name;
    private final int listId;
    /**
     * Change callbacks can arrive on any thread, so the reload is handed to the event thread.
     */
    private final Runnable changed = () -> SwingUtilities.invokeLater(this::load);

    private final JTextField title = new JTextField();     // the list's name, here not a dialog title bar
    private final JTextField addField = new JTextField();  // where a new item is typed
    private final JLabel status = new JLabel(" ");
    private final JButton statusAction = new JButton("Send the whole list"); // when it has drifted

    private final JCheckBox all = new JCheckBox();         // tick every open item, or open every one back up

    private final JPanel rows = new JPanel();
    private final JLabel empty = new JLabel();             // shown in the rows when nothing is shown
    private final JTextField note = new JTextField();
    private final JLabel noteRoom = new JLabel(" ");
    private final JLabel notice = new JLabel(" ");
    private final JButton undo = new JButton("Undo");
    private final JButton send = new JButton("Send");
    // Clears the notice and hides the undo button once the notice has stood for a while.
    private final Timer noticeGone = new Timer(8000, e -> { notice.setText(" "); undo.setVisible(false); });

    private SharedList list;
    private boolean sending;
    private Runnable undoIt;          // what the notice's undo button has to undo right now

    private ListDialog(Window owner, WispDesktop wisp, String address, String name, int listId) {
        super(owner, "List", Dialog.ModalityType.MODELESS);
        this.wisp = wisp;
        this.address = address;
        this.name = name;
        this.listId = listId;

        title.setFont(Theme.font(Font.BOLD, 18));
        title.putClientProperty("JTextField.placeholderText", "Name this list");
        title.addActionListener(e -> { commitTitle(); addField.requestFocusInWindow(); });
        title.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commitTitle(); }
        });
        JButton more = new JButton("⋯");               // the options menu
        more.setToolTipText("List options");
        more.addActionListener(e -> showMenu(more));
        JPanel head = new JPanel(new BorderLayout(Ui.s(8), 0));
        head.add(title, BorderLayout.CENTER);
        head.add(more, BorderLayout.EAST);

        statusAction.setVisible(false);
        statusAction.addActionListener(e -> sendIt(true));
        JPanel statusRow = new JPanel(new BorderLayout(Ui.s(8), 0));
        statusRow.add(status, BorderLayout.CENTER);
        statusRow.add(statusAction, BorderLayout.EAST);

        addField.putClientProperty("JTextField.placeholderText", "Add an item");
        addField.addActionListener(e -> addItem());     // ENTER adds the item
        JButton add = new JButton("Add");
        add.addActionListener(e -> addItem());
        JPanel addRow = new JPanel(new BorderLayout(Ui.s(8), 0));
        addRow.add(addField, BorderLayout.CENTER);
        addRow.add(add, BorderLayout.EAST);

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        for (JPanel p : new JPanel[] { head, statusRow, addRow }) {
            p.setAlignmentX(LEFT_ALIGNMENT);
            top.add(p);
            top.add(Box.createVerticalStrut(Ui.s(8)));
        }
        all.addActionListener(e -> tickAll());
        all.setAlignmentX(LEFT_ALIGNMENT);
        top.add(all);

        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        empty.setText("<html><div style='width:" + Ui.s(300) + "px'>Nothing on the list yet. "
                + "Add what you need above: your changes stay on this computer until you click Send.</div></html>");
        empty.setForeground(Theme.muted);
        JPanel rowsHolder = new JPanel(new BorderLayout());
        rowsHolder.add(rows, BorderLayout.NORTH);

        hiddenDone.setVisible(false);
        hiddenDone.setForeground(Theme.seal);
        hiddenDone.setFont(Theme.font(Font.PLAIN, 13));
        hiddenDone.putClientProperty("JButton.buttonType", "borderless");
        hiddenDone.addActionListener(e -> setHideDone(false));
        JPanel hiddenRow = new JPanel(new FlowLayout(FlowLayout.CENTER));
        hiddenRow.add(hiddenDone);
        rowsHolder.add(hiddenRow, BorderLayout.CENTER);

        hideLingering.setRepeats(false);
        JScrollPane scroll = new JScrollPane(rowsHolder);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(Ui.s(16));
        scroll.setPreferredSize(Ui.dim(380, 320));

        note.putClientProperty("JTextField.placeholderText", "Add a note");
        // What a send costs depends on the note, so refresh on every edit.
        note.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { load(); }
            @Override public void removeUpdate(DocumentEvent e) { load(); }
            @Override public void changedUpdate(DocumentEvent e) { load(); }
        });
        noteRoom.setForeground(Theme.muted);
        noteRoom.setFont(Theme.font(Font.PLAIN, 12));

        send.addActionListener(e -> sendIt(false));
        undo.setVisible(false);
        undo.addActionListener(e -> {
            if (undoIt != null) undoIt.run();
            undoIt = null;
            notice.setText(" ");
            undo.setVisible(false);
        });
        noticeGone.setRepeats(false);
        JPanel noticeRow = new JPanel(new BorderLayout(Ui.s(8), 0));
        noticeRow.add(notice, BorderLayout.CENTER);
        noticeRow.add(undo, BorderLayout.EAST);
        JPanel sendRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        sendRow.add(send);
        JPanel bottom = new JPanel();
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        for (JPanel p : new JPanel[] { noticeRow, wrap(note), wrap(noteRoom), sendRow }) {
            p.setAlignmentX(LEFT_ALIGNMENT);
            bottom.add(p);
            bottom.add(Box.createVerticalStrut(Ui.s(6)));
        }

        JPanel content = new JPanel(new BorderLayout(0, Ui.s(8)));
        content.setBorder(BorderFactory.createEmptyBorder(Ui.s(16), Ui.s(16), Ui.s(10), Ui.s(16)));
        content.add(top, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(null);           // ENTER belongs to the text fields, not a send button

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        wisp.onChange(changed);                          // reload whenever the lists change
        addWindowListener(new WindowAdapter() {
            // The title is committed when closing begins, while the list is still loaded.
            @Override public void windowClosing(WindowEvent e) { commitTitle(); }
            @Override public void windowClosed(WindowEvent e) {
                wisp.removeOnChange(changed);
                // Stop the timers so nothing fires after the window is gone.
                noticeGone.stop();
                hideLingering.stop();
                // Removed by value so a later open of the same list builds a new window instead of
                // fronting this disposed one.
                OPEN.values().remove(ListDialog.this);
            }
        });

        pack();
        // The size from pack() is used as the minimum, because a smaller window would clip its own
        // buttons.
        setMinimumSize(getSize()); // pack() is the floor; a window smaller than the dialog clips its own buttons
        setLocationRelativeTo(owner);
    }

    private static JPanel wrap(Component c) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(c, BorderLayout.CENTER);
        return p;
    }

    /** Open this list's window, or front the one already open. */
    static void open(Window owner, WispDesktop wisp, String address, String name, int listId) {
        // The key is address plus list id, so the same list id under two addresses gives two
        // separate windows.
        String key = address + "/" + listId;
        ListDialog d = OPEN.get(key);
        if (d == null) {
            d = new ListDialog(owner, wisp, address, name, listId);
            OPEN.put(key, d);
            d.load();
            d.setVisible(true);
        }
        // Fronting happens on both paths, so opening a list that is already open brings its window
        // forward.
        d.toFront();
    }

    /**
     * Choose a list on a conversation: create a new one when there is none, a menu when
     * there are any (a new one, then each by its title and what stands on it).
     */
    static void choose(Component anchor, WispDesktop wisp, String address, String name) {
        Window owner = SwingUtilities.getWindowAncestor(anchor);
        Ui.bg(() -> wisp.lists.lists(address), lists -> {
            // With no lists yet, a new one is created at once and the menu is skipped.
            if (lists.isEmpty()) { create(owner, wisp, address, name); return; }
            JPopupMenu p = new JPopupMenu();
            JLabel heading = new JLabel("Lists with " + name);
            heading.setFont(Theme.font(Font.PLAIN, 12.5f));
            heading.setForeground(Theme.muted);
            heading.setBorder(Ui.pad(4, 12, 4, 12));
            p.add(heading);
            JMenuItem fresh = new JMenuItem("New list");
            fresh.addActionListener(e -> create(owner, wisp, address, name));
            p.add(fresh);
            for (SharedList l : lists) {
                int open = 0;
                for (SharedList.Row r : l.rows()) if (!r.done) open++;
                // The open count is computed here from each list's rows, to fill in the menu line
                // under its title.
                String sub = open + " to do" + (l.unsent() > 0 ? " · " + l.unsent() + " not sent" : "");
                JMenuItem item = new JMenuItem("<html>" + ThreadPanel.escape(l.title())
                        + "<br><span style='font-size:90%;color:#"
                        + String.format("%06x", Theme.muted.getRGB() & 0xFFFFFF) + "'>" + sub + "</span></html>");
                item.addActionListener(e -> open(owner, wisp, address, name, l.id));
                p.add(item);
            }
            // A negative y puts the menu above the anchor.
            p.show(anchor, 0, -p.getPreferredSize().height);   // above the anchor
        }, owner);
    }

    /** Create a list and open it, or warn when it couldn't be stored. */
    private static void create(Window owner, WispDesktop wisp, String address, String name) {
        wisp.lists.create(address, "List", id -> SwingUtilities.invokeLater(() -> {
            // An id of 0 is how the create callback reports that the list could not be stored.
            if (id == 0) {
                JOptionPane.showMessageDialog(owner, "The list couldn't be kept on this computer.", "Hibbem", JOptionPane.WARNING_MESSAGE);
            } else {
                open(owner, wisp, address, name, id);
            }
        }));
    }

    // Reads the list and the send cost in the background, then paints on the event thread.
    private void load() {
        // The note is read here on the event thread, because the background step must not touch
        // Swing components.
        String noteNow = note.getText().trim();
        Ui.bg(() -> {
            SharedList l = wisp.lists.list(address, listId);
            return new Object[] { l, DesktopLists.costAndRoom(l, noteNow.isEmpty() ? null : noteNow, wisp.now()) };
        }, r -> {
            // A reload can finish after the window is closed, so the result is dropped once the
            // window is no longer displayable.
            if (!isDisplayable()) return;            // closed: never paint on a window nobody has
            SharedList l = (SharedList) r[0];
            // A null list means it is gone from storage, so the window closes itself.
            if (l == null) { dispose(); return; }    // the list was deleted
            boolean first = list == null;
            list = l;
            int[] costRoom = (int[]) r[1];
            show(costRoom[0], costRoom[1]);
            // Focus is placed only on the first load, going to the title for an unnamed list and
            // otherwise to the add field; later reloads leave it alone.
            if (first) (unnamed(l) ? title : addField).requestFocusInWindow();
        }, this);
    }

    /** A list never sent that still carries the default title. */
    private static boolean unnamed(SharedList l) {
        // Lists that were ever sent count as named even if their title is still "List".
        return !l.everSent() && l.title().equals("List");
    }

    /** Whether this list hides its done items, as stored in the config. */
    private boolean hideDone() {
        // The setting is stored per list id, and is false when it has never been set.
        return Boolean.parseBoolean(wisp.config.get("list_hide_done." + listId, "false"));
    }

    private void show(int cost, int room) {
        setTitle(unnamed(list) ? "New list · " + name : list.title() + " · " + name);
        // Text is only replaced when the field is not being edited, so a reload never overwrites a
        // title still being typed.
        if (!title.hasFocus()) title.setText(unnamed(list) ? "" : list.title());
        boolean hide = hideDone();
        rows.removeAll();
        openRows.clear();
        int open = 0, shown = 0, hidden = 0, hiddenUnsent = 0;
        for (SharedList.Row r : list.rows()) if (!r.done) open++;     // count every open item
        openCount = open;
        int index = 0;   // position among open items; also the handle's from and the Alt+↑ target's
        for (SharedList.Row r : order.arrange(list.rows())) {
            // Lingering done items stay visible even when done items are hidden.
            if (r.done && hide && !lingering.containsKey(r.key)) {
                hidden++;
                if (r.unsent) hiddenUnsent++;
                continue;
            }
            // Done rows get -1 so they get no handle or move keys; open rows are numbered from 0
            // in drawn order, which is the index that move and the drag slots count in.
            int i = r.done ? -1 : index++;
            JPanel p = row(r, i);
            if (!r.done) openRows.add(p);
            rows.add(p);
            shown++;
        }
        if (shown == 0) rows.add(empty);
        hiddenDone.setText(hidden + " done hidden" + (hiddenUnsent > 0 ? ", " + hiddenUnsent + " not sent yet" : "") + " · Show");
        hiddenDone.setVisible(hidden > 0);
        boolean any = !list.rows().isEmpty();
        all.setVisible(any);
        // An empty list leaves the box unticked even though no item is open.
        all.setSelected(any && open == 0);   // checked only once there are items and all are done
        all.setText(open > 0 ? "All · " + open + " to do" : "All done");
        rows.revalidate();
        rows.repaint();
        showStatus();
        noteRoom.setText(room > 0 ? room + " characters fit for free" : " ");
        // With no unsent change on a list already sent there is nothing to send, so the button
        // stays disabled.
        boolean anything = list.unsent() > 0 || !list.everSent();   // a never-sent list can be sent even without changes
        send.setEnabled(anything && !sending);
        send.setText(sending ? "Sending…"
                : !anything ? "Send"
                : "Send · " + cost + (cost == 1 ? " text" : " texts"));
    }

    /** Number of open items; the upper bound for keyboard moves. */
    private int openCount;

    /** The order rows are drawn in; see {@link ShownOrder}. */
    private final ShownOrder order = new ShownOrder();

    /** Done items still shown for now, key to name, so what was just ticked does not vanish at once. */
    private final LinkedHashMap<String, String> lingering = new LinkedHashMap<>();
    /** Ticking one after another keeps the deadline moving. */
    private final Timer hideLingering = new Timer(2000, e -> hideLingering());
    private final JButton hiddenDone = new JButton();

    /** The open rows as drawn, for finding the drop slot of a drag. */
    private final List<JPanel> openRows = new ArrayList<>();
    private String focusKey;

    private int dragFrom = -1;
    private int dragSlot = -1;

    private JPanel row(SharedList.Row r, int index) {
        JCheckBox check = new JCheckBox(Ui.plain(r.name), r.done);
        check.setFont(Theme.font(Font.PLAIN, 14));
        if (r.done) check.setForeground(Theme.muted);
        check.addActionListener(e -> toggle(r));

        String sub = r.unsent ? "Not sent yet"
                : r.done && r.doneBy >= 0 ? "✓ " + (r.doneBy == list.me ? "You" : name) : null;
        JPanel p = new JPanel(new BorderLayout(Ui.s(8), 0));
        p.setBorder(rowBorder(false, false));
        p.add(check, BorderLayout.CENTER);
        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, Ui.s(8), 0));
        east.setOpaque(false);
        if (sub != null) {
            JLabel s = new JLabel(sub);
            s.setFont(Theme.font(Font.PLAIN, 12));
            s.setForeground(r.unsent ? Theme.seal : Theme.muted);
            east.add(s);
        }
        // Only open items get a handle and move keys.
        if (index >= 0) {
            east.add(handle(r.key, index));
            // The same moves from the keyboard, on the check that holds the focus.
            bindMove(check, "alt UP", r.key, index - 1);
            bindMove(check, "alt DOWN", r.key, index + 1);
            check.setToolTipText("Drag ≡ to move it, or Alt+↑ / Alt+↓");
            // Keep the focus on the item that was just moved.
            if (r.key.equals(focusKey)) SwingUtilities.invokeLater(check::requestFocusInWindow);
        }
        p.add(east, BorderLayout.EAST);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    private void bindMove(JCheckBox check, String keys, String key, int to) {
        check.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(keys), keys);
        check.getActionMap().put(keys, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                // The targets are index - 1 and index + 1 among open items, so the top item
                // ignores Alt+↑ and the last one ignores Alt+↓, with openCount taken from the last
                // paint.
                if (to < 0 || to >= openCount) return;   // already at the edge
                // Remembered so the repaint after the change puts the focus back on this item.
                focusKey = key;
                // The shown order is reset before the move so the rows come back in the list's own
                // order and the moved item shows where it was put.
                order.reset();
                wisp.lists.change(address, listId, l -> l.move(key, to));
            }
        });
    }

    /** A press grabs, a drag carries a marker, a release drops for real. */
    private JLabel handle(String key, int index) {
        JLabel h = new JLabel("≡");
        h.setFont(Theme.font(Font.BOLD, 16));
        h.setForeground(Theme.muted);
        h.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        h.setToolTipText("Drag to move");
        h.putClientProperty("wisp.touch", "drag");
        MouseAdapter drag = new MouseAdapter() {
            // dragSlot is reset on press, so a press with no drag leaves it at -1 and the release
            // does nothing.
            @Override public void mousePressed(MouseEvent e) { dragFrom = index; dragSlot = -1; }
            @Override public void mouseDragged(MouseEvent e) {
                if (dragFrom < 0) return;
                int y = SwingUtilities.convertPoint(h, e.getPoint(), rows).y;
                // The slot is the first open row whose middle lies below the pointer, or the end.
                int slot = openRows.size();
                for (int i = 0; i < openRows.size(); i++) {
                    Component c = openRows.get(i);
                    // Row positions come from the rows panel, so y was converted into that same
                    // coordinate space before comparing.
                    if (y < c.getY() + c.getHeight() / 2) { slot = i; break; }
                }
                if (slot != dragSlot) {
                    dragSlot = slot;
                    markSlot(slot);       // a mark, not a swap
                }
            }
            @Override public void mouseReleased(MouseEvent e) {
                int from = dragFrom, slot = dragSlot;
                // Both are cleared before anything else, so a later drag never starts from the
                // previous grab.
                dragFrom = -1;
                dragSlot = -1;
                markSlot(-1);
                // A release that never saw a drag, or a drag that never found a slot, must not
                // move anything.
                if (from < 0 || slot < 0) return;
                // A slot count that includes the grabbed row's own, converted
                // to what `move` takes: the count with that row removed.
                int to = slot > from ? slot - 1 : slot;
                // Slot from and slot from + 1 both leave the row where it stood, so a drop on
                // either side of itself changes nothing.
                if (to == from) return;
                order.reset();
                wisp.lists.change(address, listId, l -> l.move(key, to));
            }
        };
        h.addMouseListener(drag);
        h.addMouseMotionListener(drag);
        return h;
    }

    /** Marks the drop slot with a line above that row, or below the last row for the end; -1 clears it. */
    private void markSlot(int slot) {
        int n = openRows.size();
        for (int i = 0; i < n; i++) {
            // The end slot, n, has no row of its own, so it is marked as a line below the last row
            // instead of above a row.
            openRows.get(i).setBorder(rowBorder(i == slot, slot == n && i == n - 1));
        }
        rows.repaint();
    }

    /** A row's border, with an accent line above and/or below, keeping the same total height. */
    private static Border rowBorder(boolean lineAbove, boolean lineBelow) {
        int t = Ui.s(2);
        return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                        lineAbove ? t : 0, 0, lineBelow ? t : 0, 0, Theme.accent),
                BorderFactory.createEmptyBorder(
                        Ui.s(3) - (lineAbove ? t : 0), 0, Ui.s(3) - (lineBelow ? t : 0), 0));
    }

    private void showStatus() {
        int unsent = list.unsent();
        Boolean inSync = list.inSync();
        statusAction.setVisible(false);
        String text;
        Color color = Theme.muted;
        if (!list.everSent()) {
            text = "Not shared with " + name + " yet";
            color = Theme.seal;
        } else if (unsent > 0) {
            text = unsent + (unsent == 1 ? " change not sent" : " changes not sent");
            color = Theme.seal;
        } else if (list.missing() > 0) {
            text = "A change from " + name + " didn't arrive. Ask them to send the whole list.";
            color = Theme.error;
        } else if (Boolean.FALSE.equals(inSync)) {
            text = "Your list and " + name + "'s differ.";
            color = Theme.error;
            // Only the differ case offers to send the whole list; every other state hides that
            // button again.
            statusAction.setVisible(true);
        } else if (Boolean.TRUE.equals(inSync) && list.notSeenByThem() == 0) {
            text = "In sync with " + name + " ✓";
            color = Theme.accent;
        } else {
            text = "Sent to " + name;
        }
        status.setText(text);
        status.setForeground(color);
    }

    private void commitTitle() {
        if (list == null) return;
        String t = title.getText().trim();
        // An empty title is never stored, and neither is one equal to the stored title, so focus
        // moves alone write nothing.
        if (t.isEmpty() || t.equals(list.title())) return;
        wisp.lists.change(address, listId, l -> l.rename(t));
    }

    private void addItem() {
        String text = addField.getText().trim();
        if (text.isEmpty()) return;
        addField.setText("");                 // clear the box for the next item
        wisp.lists.change(address, listId, l -> l.add(text));
    }

    /** Tick every open item, or untick them all when none is open, with an undo on the notice. */
    private void tickAll() {
        if (list == null) return;
        java.util.List<String> open = new ArrayList<>();
        java.util.List<String> done = new ArrayList<>();
        for (SharedList.Row r : list.rows()) (r.done ? done : open).add(r.key);
        // Ticking wins whenever any item is open; items are unticked only when every one is done.
        boolean tick = !open.isEmpty();
        java.util.List<String> keys = tick ? open : done;
        // This returns when there are no rows at all, so no empty change and no notice is made.
        if (keys.isEmpty()) return;
        wisp.lists.change(address, listId, l -> { for (String k : keys) l.setDone(k, tick); });
        int n = keys.size();
        say(tick ? n + (n == 1 ? " item ticked." : " items ticked.") + " Untick what you didn't get."
                : n + (n == 1 ? " item back on the list." : " items back on the list."),
                () -> wisp.lists.change(address, listId, l -> { for (String k : keys) l.setDone(k, !tick); }));
    }

    /** Tick or untick an item; with done items hidden, a ticked item lingers a moment before it goes. */
    private void toggle(SharedList.Row r) {
        // A fresh tick makes the pending undo stale, so the notice and its button are cleared
        // first.
        if (undoIt != null) say(" ", null);   // drop the pending undo
        if (hideDone()) {
            // Unticking takes an item out of the lingering set. Ticking puts it in, and restarting
            // the timer gives each new tick a fresh two seconds.
            if (r.done) lingering.remove(r.key); else lingering.put(r.key, r.name);
            if (lingering.isEmpty()) hideLingering.stop(); else hideLingering.restart();
        }
        wisp.lists.change(address, listId, l -> l.setDone(r.key, !r.done));
    }

    /** Take the finished items off the face of the list, with the way back on the notice. */
    private void hideLingering() {
        if (lingering.isEmpty()) return;
        // While a drag is in progress the hide is put off again, so rows do not shift under the
        // pointer.
        if (dragFrom >= 0) { hideLingering.restart(); return; }   // the column would shrink under a hand moving an item
        java.util.List<String> keys = new ArrayList<>(lingering.keySet());
        String names = nl.norlavo.wisp.lists.ListText.cut(String.join(", ", lingering.values()), 60);
        // The keys and names are copied out before the set is cleared, so the undo still knows
        // which items to reopen.
        lingering.clear();
        load();
        say(names + " done", () -> wisp.lists.change(address, listId,
                l -> { for (String k : keys) l.setDone(k, false); }));
        // This notice stands for 5 seconds, shorter than the 8 seconds that say sets.
        noticeGone.setInitialDelay(5000);
        noticeGone.restart();
    }

    /** Show or hide the done items, and remember it for next time. */
    private void setHideDone(boolean hide) {
        hideLingering.stop();
        lingering.clear();
        // If writing the setting fails, the choice still applies to this window until the next
        // reload.
        try { wisp.config.set("list_hide_done." + listId, Boolean.toString(hide)); } catch (java.io.IOException ignored) { }
        load();
    }

    /** Show a notice, and make the button under it do whatever it claims. */
    private void say(String text, Runnable undoAction) {
        notice.setText(text);
        undoIt = undoAction;
        undo.setVisible(undoAction != null);
        noticeGone.setInitialDelay(8000);     // back to the default delay
        noticeGone.restart();
    }

    private void sendIt(boolean whole) {
        // Guards against a second send while one is running, and against sending before the first
        // load has arrived.
        if (sending || list == null) return;
        // The title is committed first so the send carries a rename still sitting in the field.
        commitTitle();                         // save the typed title first
        sending = true;
        send.setEnabled(false);
        send.setText("Sending…");
        String withNote = note.getText().trim();
        wisp.lists.send(address, listId, whole, withNote.isEmpty() ? null : withNote, ok ->
                SwingUtilities.invokeLater(() -> {
                    // The send callback runs on the event thread, so sending is cleared there and
                    // the reload repaints the button.
                    sending = false;
                    if (ok) note.setText("");
                    else say("Not sent. Is encryption with this contact still on?", null);
                    load();
                }));
    }

    /** The list options menu. */
    private void showMenu(Component anchor) {
        if (list == null) return;
        JPopupMenu menu = new JPopupMenu();
        boolean hide = hideDone();
        JMenuItem hideItem = new JMenuItem(hide ? "Show done items" : "Hide done items");
        hideItem.addActionListener(e -> setHideDone(!hide));
        JMenuItem startOver = new JMenuItem("Start over");
        startOver.addActionListener(e -> {
            int ok = JOptionPane.showConfirmDialog(this,
                    "Every done item goes back on the list. Send to share it.",
                    "Start over?", JOptionPane.OK_CANCEL_OPTION);
            // Nothing is sent here; the undone ticks wait as unsent changes until Send is clicked.
            if (ok == JOptionPane.OK_OPTION) wisp.lists.change(address, listId, SharedList::untickAll);
        });
        JMenuItem whole = new JMenuItem("Send the whole list");
        whole.addActionListener(e -> sendIt(true));
        JMenuItem delete = new JMenuItem("Delete from this computer");
        delete.addActionListener(e -> {
            int ok = JOptionPane.showConfirmDialog(this,
                    "It goes from this computer only; " + name + " keeps their copy.",
                    "Delete “" + list.title() + "”?", JOptionPane.OK_CANCEL_OPTION);
            if (ok == JOptionPane.OK_OPTION) wisp.lists.delete(address, listId);
        });
        menu.add(hideItem);
        menu.add(startOver);
        menu.add(whole);
        menu.addSeparator();
        menu.add(delete);
        menu.show(anchor, 0, anchor.getHeight());
    }
}
