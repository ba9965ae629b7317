package nl.norlavo.wisp.desktop.touch;

/** Turns a finger on a touch screen into the mouse.
 *
 *  <ul>
 *  <li><b>Tap</b> clicks.
 *  <li><b>Drag</b> on something that keeps the finger, such as a slider, drags it.
 *  <li><b>Drag</b> anywhere else scrolls.
 *  <li><b>Long press</b> right-clicks.
 *  </ul>
 *
 *  Whether a drag drags or scrolls is decided by the caller, from the component being
 *  touched, and passed to {@link #begin}. */
public final class TouchGestures
{
    /** How long a still finger is held before it becomes a right-click.  */
    public static final long HOLD_MS = 500;

    /** How long without any event before the tracked finger is taken to be lost. */
    static final long LOST_MS = 3000;

    /** Where the mouse actions made from the finger go.  */
    public interface Out
    {
        void press  ( int x, int y );
        void drag   ( int x, int y );
        void release( int x, int y );
        void click  ( int x, int y );
        void scroll  ( int dx, int dy );

        /** Made by a long press, while the finger is still down. */
        void rightClick( int x, int y );
    }

    private final Out out;

    /** How much movement makes it not a tap. */
    private final int slop;

    private enum Mode
    {
        /** Not touching.                     */
                        NONE,
        /** A finger is down, and may yet be either a tap or a scroll. */
                        PENDING,
        /** It started on something that keeps the finger, and it is a drag. */
                        DRAG,
        /** It grew into a scroll.            */
                        SCROLL,
        /** It was held still long enough for a right-click, and has said so. */
                        HELD
    }

    private Mode mode = Mode.NONE;

    /** The finger being tracked — a second one may come down while this one is still down. */
    private long finger;

    /** When the finger went down and when it was last heard of, and where.       */
    private long beganAt, lastAt;
    private int startX, startY, lastX, lastY;

    /** Once it has moved past the slop, it isn't going to be a tap. */
    private boolean moved;

    /**
     * moveSlop is in pixels and compared per axis; at zero, any movement at all ends a tap.
     */
    public TouchGestures( final Out outgoing, final int moveSlop )
    {
        this.out  = outgoing;
        this.slop = moveSlop;
    }

    /** A finger has touched it.
     *
     *  @param onSomethingThatKeepsTheFinger whether what is under the finger holds on to
     *                                       it while it moves — a slider does, a list
     *                                       doesn't.                                     */
    public void begin( final long finger, final int x, final int y, final long now,
                       final boolean onSomethingThatKeepsTheFinger )
    {
        // Only one finger is tracked at a time. A new finger takes over only once the tracked one
        // has been silent for LOST_MS, so a lost lift cannot jam the gestures for good.
        if ( mode != Mode.NONE )
        {
            // Another finger is ignored while the tracked one is still heard from.
            if ( now - lastAt < LOST_MS ) return;

            // The tracked finger is lost: a drag it left behind is released first.
            if ( mode == Mode.DRAG ) out.release( lastX, lastY );
        }

        // Set before anything else so that a takeover above also counts as being heard from.
        lastAt = now;

        this.finger = finger;
        this.beganAt = now;
        this.lastX   = x;  this.startX = x;
        this.lastY   = y;  this.startY = y;
        this.moved   = false;

        if ( onSomethingThatKeepsTheFinger )
        {
            mode = Mode.DRAG;
            out.press( x, y );
        }
        else
        {
            mode = Mode.PENDING;
        }
    }

    public void update( final long finger, final int x, final int y, final long now )
    {
        if ( mode == Mode.NONE || finger != this.finger ) return;
        lastAt = now;

        // Slop is measured from where the finger went down, not from the last position, so slow
        // creeping adds up and still ends a tap.
        if ( Math.abs( x - startX ) > slop || Math.abs( y - startY ) > slop ) moved = true;

        switch ( mode )
        {
            case DRAG:    out.drag( x, y ); break;

            // Scroll deltas are the previous position minus the new one: a finger moving down by
            // 10 gives dy = -10, which pans the view up, as a touch screen should.
            case SCROLL:  out.scroll( lastX - x, lastY - y ); break;

            case PENDING:
                if ( moved )
                {
                    // Scrolling from where it started, so the movement within the slop
                    // is not lost.
                    mode = Mode.SCROLL;
                    out.scroll( startX - x, startY - y );
                }
                break;

            case HELD:    break;  // The right-click has already been made.
            case NONE:    break;
        }

        lastX = x;  lastY = y;
    }

    public void end( final long finger, final int x, final int y, final long now )
    {
        if ( mode == Mode.NONE || finger != this.finger ) return;
        // The lift position counts too, so a finger that jumps past the slop between the last move
        // and the lift is not a click.
        if ( Math.abs( x - startX ) > slop || Math.abs( y - startY ) > slop ) moved = true;

        switch ( mode )
        {
            case PENDING:
                // Neither scrolled nor held: a tap.  Where it started, in case it crept.
                out.press( startX, startY );
                out.release( startX, startY );
                out.click( startX, startY );
                break;

            case DRAG:
                out.release( x, y );
                if ( !moved ) out.click( x, y );  // A drag that never moved is also a click.
                break;

            case SCROLL: case HELD: case NONE: break;
        }

        // Every end of the tracked finger returns to NONE, whatever the mode, so the next begin
        // starts clean.
        mode = Mode.NONE;
    }

    /** Called regularly, to turn a stationary press into a right-click. */
    public void tick( final long now )
    {
        // Only a pending touch that never passed the slop turns into a right-click; a drag, a
        // scroll or a finger that wandered and came back never does, because moved is never reset
        // before the next begin.
        if ( mode == Mode.PENDING && !moved && now - beganAt >= HOLD_MS )
        {
            mode = Mode.HELD;
            out.rightClick( startX, startY );
        }
    }

    /** Whether anything is being touched at all. */
    public boolean active()
    {
        return mode != Mode.NONE;
    }
}
