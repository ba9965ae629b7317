package nl.norlavo.wisp.desktop.touch;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Reads touches from the screen through a native library and turns them, by way of
 *  {@link TouchGestures}, into mouse events for Swing. Only on Linux under X, with
 *  XInput 2.2.
 *  <pre>
 *      TouchInput.start();
 *  </pre> */
public final class TouchInput
{
    private TouchInput() {}

    public static final String PROPERTY = "wisp.touch";

    private static final boolean DEBUG = Boolean.getBoolean( "wisp.touch.debug" );

    private static void debug( final String message )
    {
        if ( DEBUG ) System.err.println( "touch: " + message );
    }

    private static native boolean nativeOpen();
    private static native long    nativeWindow( Component handled );
    private static native int     nativeSelect( long window, long[] found );

    /** What happened, which window it happened in, where, and which finger.   */
    private static native boolean nativeNext( long[] into, int pollMs );

    /** Each window the touch screen is being listened for on, by its id. */
    private static final Map<Long, Window> windows = new ConcurrentHashMap<>();

    /** Every registered window, the most recently registered last. */
    private static final List<Window> opened = new ArrayList<>();

    /** Native window ids still to be selected for touch events, together with the
     *  windows inside them, by the reader thread.                                     */
    private static final Queue<Long> toSelect = new ConcurrentLinkedQueue<>();

    /** Whether a finger is down, so that a hold can be noticed without waiting for it
     *  to move.          */
    private static volatile boolean fingerDown;

    private static boolean started;

    public static synchronized void start()
    {
        if ( started || GraphicsEnvironment.isHeadless() ) return;
        started = true;

        // Only Linux is supported.
        if ( !System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT ).contains( "linux" ) ) return;
        if ( System.getenv( "DISPLAY" ) == null ) return;  // No X display.

        final File library = library();
        if ( library == null || !library.isFile() ) { debug( "no library at " + library ); return; }

        try
        {
            // The native library uses AWT's native interface.
            System.loadLibrary( "jawt" );
            System.load( library.getAbsolutePath() );
            if ( !nativeOpen() ) { debug( "no XInput 2.2" ); return; }
        }
        catch ( final UnsatisfiedLinkError e )
        {
            debug( "not loaded: " + e.getMessage() );
            return;
        }

        debug( "listening" );

        // Popups are kept lightweight and without drop shadows.
        UIManager.put( "Popup.dropShadowPainted", false );
        UIManager.put( "Popup.forceHeavyWeight",  false );
        JPopupMenu.setDefaultLightWeightPopupEnabled( true );

        // Register the windows already showing, and each one opened later.
        SwingUtilities.invokeLater( () ->
        {
            // The slop is a tenth of an inch in pixels, but never less than 8: at 96 dpi that is
            // 9, at 72 dpi it is 8.
            gestures = new TouchGestures( new Mouse(),
                                          Math.max( 8, Toolkit.getDefaultToolkit().getScreenResolution() / 10 ) );

            for ( final Window window : Window.getWindows() ) if ( window.isShowing() ) register( window );
            Toolkit.getDefaultToolkit().addAWTEventListener( event ->
            {
                final WindowEvent windowEvent = (WindowEvent) event;
                // Registered on the event dispatch thread only, like the initial scan, so opened
                // is never touched from two threads.
                if ( windowEvent.getID() == WindowEvent.WINDOW_OPENED ) register(  windowEvent.getWindow() );
                else
                if ( windowEvent.getID() == WindowEvent.WINDOW_CLOSED )
                {
                    // A window may be stored under several native ids, its children among them, so
                    // every entry pointing at it is removed, not just one key.
                    windows.values().removeIf( window -> window == windowEvent.getWindow() );
                    opened.remove( windowEvent.getWindow() );
                }
            }, AWTEvent.WINDOW_EVENT_MASK );
        });

        final Thread reader = new Thread( TouchInput::read, "touch" );
        reader.setDaemon( true );
        reader.start();
    }

    private static File library()
    {
        final String overridden = System.getProperty( "wisp.touch.lib" );
        if ( overridden != null ) return new File( overridden );

        // Otherwise native/libwisptouch.so beside the jar.
        try
        {
            final File jar = new File( TouchInput.class.getProtectionDomain()
                                       .getCodeSource().getLocation().toURI() );
            return new File( jar.getParentFile(), "native/libwisptouch.so" );
        }
        catch ( final URISyntaxException | SecurityException | NullPointerException e ) { return null; }
    }

    private static void register( final Window window )
    {
        final long id = nativeWindow( window );
        debug( "window " + Long.toHexString( id ) + " for " + window.getClass().getSimpleName() );

        // Moved to the end, so that the most recently registered window wins ties in
        // windowAt.
        opened.remove( window );
        opened.add( window );

        // Id 0 is taken to mean the window has no native id yet and is not recorded. putIfAbsent
        // keeps a window id from being queued for selection twice.
        if ( id != 0 && windows.putIfAbsent( id, window ) == null ) toSelect.add( id );
    }

    private static void read()
    {
        long[] event = new long[5];

        for ( ;; )
        {
            // Windows waiting to be selected come before reading the next event.
            final Long pendingId = toSelect.poll();
            if ( pendingId != null )
            {
                final long[] inside = new long[64];
                final int    found  = nativeSelect( pendingId, inside );
                final Window above  = windows.get( pendingId );

                // The windows inside it belong to the same Java window, unless already known.
                for ( int i = 0; i < found && above != null; i++ ) windows.putIfAbsent( inside[i], above );
                // found - 1 takes the first id returned to be the window itself.
                debug( "asked for " + Long.toHexString( pendingId ) + " and " + ( found - 1 ) + " inside it" );
                continue;
            }

            if ( !nativeNext( event, 100 ) )
            {
                // With no event within 100 ms, the hold timer still has to advance while a finger
                // rests, so tick runs on the event dispatch thread, and only while a finger is
                // down.
                if ( fingerDown ) EventQueue.invokeLater( () ->
                {
                    gestures.tick( System.currentTimeMillis() );
                    fingerDown = gestures.active();
                });
                continue;
            }

            final long kind = event[0], windowId = event[1], x = event[2], y = event[3], finger = event[4];
            debug( "touch " + kind + " in " + Long.toHexString( windowId ) + " at " + x + "," + y );
            // Kinds are 0 for down, 1 for move and anything else for lift. Marking the finger down
            // here, before the event is handled, lets the first idle poll already tick.
            if ( kind == 0 ) fingerDown = true;

            // Handled on the event dispatch thread.
            EventQueue.invokeLater( () -> touched( (int) kind, windowId, (int) x, (int) y, finger ) );
        }
    }

    /** Only used on the event dispatch thread. */
    private static TouchGestures gestures;

    /** The window the current finger went down in. */
    private static Window window;

    /** The pane the finger is panning. It stays the one that was under the finger when
     *  it went down. */
    private static JScrollPane scrolling;

    private static void touched( final int kind, final long windowId, final int screenX, final int screenY, final long finger )
    {
        final long now = System.currentTimeMillis();

        // On a down, the window the finger fell in is chosen by screen position among the
        // registered windows, not by the native id, which need only be known.
        if ( kind == 0 )
        {
            // A touch on an unknown window, or outside every registered window that shows,
            // is left alone.
            if ( windows.get( windowId ) == null ) return;
            final Window target = windowAt( screenX, screenY );
            if ( target == null ) return;

            TouchInput.window = target;
            final Point at = toWindow( screenX, screenY );
            final Component under = SwingUtilities.getDeepestComponentAt( target, at.x, at.y );

            // The scroll pane under the finger, if any, is what a pan moves.
            scrolling = under == null ? null
                                      : (JScrollPane) SwingUtilities.getAncestorOfClass( JScrollPane.class, under );

            debug( "finger in " + target.getClass().getSimpleName() + " " + target.getBounds()
                 + " at " + at.x + "," + at.y + " on " + ( under == null ? "nothing" : under.getClass().getName() )
                 + ( dragsHere( under ) ? ", drags" : "" ) );
            gestures.begin( finger, at.x, at.y, now, dragsHere( under ) );
        }
        else
        // Moves and lifts go to the window the finger went down in, while it shows.
        if ( TouchInput.window == null || !TouchInput.window.isShowing() ) return;
        else
        {
            final Point at = toWindow( screenX, screenY );
            if ( kind == 1 ) gestures.update( finger, at.x, at.y, now );
            else             gestures.end   ( finger, at.x, at.y, now );
        }

        // Reset after every event so that the reader stops ticking once the gesture is over.
        fingerDown = gestures.active();
    }

    private static Window windowAt( final int screenX, final int screenY )
    {
        Window best = null;
        int     bestRank = -1;

        for ( final Window window : opened )
        {
            if ( !window.isShowing() ) continue;
            final Point at = window.getLocationOnScreen();
            if ( screenX < at.x || screenY < at.y
              || screenX >= at.x + window.getWidth() || screenY >= at.y + window.getHeight() ) continue;

            // How many owners it has above it.
            int depth = 0;
            for ( Window parent = window.getOwner(); parent != null; parent = parent.getOwner() ) depth++;

            // Deeper owned windows rank higher, and a popup above other windows at its depth.
            final int rank = depth * 2 + ( window.getType() == Window.Type.POPUP ? 1 : 0 );

            // On a tie the later registered window wins.
            if ( rank >= bestRank ) { best = window; bestRank = rank; }
        }
        return best;
    }

    /** Whether a finger on the component drags it, rather than pans. The client property
     *  {@code wisp.touch} set to {@code "drag"} or {@code "scroll"} on it or an ancestor
     *  decides; otherwise a {@link javax.swing.JScrollBar} drags, anything inside a
     *  viewport pans, and the rest drags. */
    static boolean dragsHere( final Component under )
    {
        // The nearest ancestor with a say decides: a client property beats the built-in rule at
        // that level, and a setting on an inner component beats one further out.
        for ( Component at = under; at != null; at = at.getParent() )
        {
            if ( at instanceof JComponent )
            {
                final Object how = ((JComponent) at).getClientProperty( PROPERTY );
                if ( "drag".equals( how ) ) return true;
                if ( "scroll".equals( how ) ) return false;
            }

            if ( at instanceof JScrollBar ) return true;

            if ( at instanceof JViewport ) return false;
        }
        // With nothing scrollable around it, a finger drags, as a mouse would.
        return true;
    }

    private static Point toWindow( final int screenX, final int screenY )
    {
        // Uses the window the current finger went down in, so coordinates stay relative to it even
        // as the finger strays outside.
        final Point at = window.getLocationOnScreen();
        return new Point( screenX - at.x, screenY - at.y );
    }

    /** Posts the mouse events made from the finger into the window it went down in. */
    private static final class Mouse implements TouchGestures.Out
    {
        private void post( final int id, final int x, final int y, final int down,
                           final int button, final int clicks, final boolean popup )
        {
            // Events are posted to the queue rather than dispatched, so they arrive in order after
            // events already waiting.
            final Point at = window.getLocationOnScreen();
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new MouseEvent( window, id, System.currentTimeMillis(), down, x, y, at.x + x, at.y + y,
                                clicks, popup, button ) );
        }

        @Override public void press  ( final int x, final int y )
        {
            // The pointer is moved to the spot first, as a real mouse would.
            post( MouseEvent.MOUSE_MOVED, x, y, 0, 0, 0, false );
            // The press says one click; release and click below say one as well, so Swing sees a
            // single click, never a double one.
            post( MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 1, false );
        }
        @Override public void drag   ( final int x, final int y )
        {
            post( MouseEvent.MOUSE_DRAGGED, x, y, InputEvent.BUTTON1_DOWN_MASK, 0, 0, false );
        }
        @Override public void release( final int x, final int y )
        {
            post( MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1, 1, false );
        }
        @Override public void click  ( final int x, final int y )
        {
            post( MouseEvent.MOUSE_CLICKED, x, y, 0, MouseEvent.BUTTON1, 1, false );
        }
        @Override public void rightClick( final int x, final int y )
        {
            post( MouseEvent.MOUSE_MOVED, x, y, 0, 0, 0, false );

            // Pressed, released and clicked with the right button; the press is the
            // popup trigger.
            post( MouseEvent.MOUSE_PRESSED,  x, y, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, 1, true );
            post( MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON3, 1, false );
            post( MouseEvent.MOUSE_CLICKED,  x, y, 0, MouseEvent.BUTTON3, 1, false );
        }

        @Override public void scroll( final int dx, final int dy )
        {
            // Nothing to pan without a scroll pane under the finger.
            if ( scrolling == null ) return;
            final JViewport view = scrolling.getViewport();
            final Component shown = view.getView();
            if ( shown == null ) return;

            final Point at = view.getViewPosition();
            // The view can move from 0 up to the view size less the visible size; with a view
            // smaller than the viewport, that range is just 0.
            final int   maxX = Math.max( 0, shown.getWidth()  - view.getExtentSize().width );
            final int   maxY = Math.max( 0, shown.getHeight() - view.getExtentSize().height );

            // Clamped on both ends: from x = 90, with maxX = 100 and dx = 30, the view stops at
            // 100.
            view.setViewPosition( new Point( Math.max( 0, Math.min( maxX, at.x + dx ) ),
                                             Math.max( 0, Math.min( maxY, at.y + dy ) ) ) );
        }
    }
}
