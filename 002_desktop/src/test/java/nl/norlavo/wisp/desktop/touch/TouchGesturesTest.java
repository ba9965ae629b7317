package nl.norlavo.wisp.desktop.touch;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TouchGesturesTest {

    /** What the gestures made, in order, as "press 10,10". */
    private final List<String> made = new ArrayList<>();

    /**
     * The 8 sets the distance the tests call "within the slop": moves of 4 or 5 stay inside it and
     * moves of 20 or 30 go past it.
     */
    private final TouchGestures gestures = new TouchGestures(new TouchGestures.Out() {
        @Override public void press(int x, int y) { made.add("press " + x + "," + y); }
        @Override public void drag(int x, int y) { made.add("drag " + x + "," + y); }
        @Override public void release(int x, int y) { made.add("release " + x + "," + y); }
        @Override public void click(int x, int y) { made.add("click " + x + "," + y); }
        @Override public void scroll(int dx, int dy) { made.add("scroll " + dx + "," + dy); }
        @Override public void rightClick(int x, int y) { made.add("right " + x + "," + y); }
    }, 8);

    /**
     * Hands back a copy and clears the record, so each assertion sees only what was made since the
     * one before.
     */
    private List<String> taken() {
        var out = List.copyOf(made);
        made.clear();
        return out;
    }

    @Test
    void tapClicksDragOnASliderDragsAndElsewhereScrolls() {
        // A tap that crept within the slop clicks where it went down.
        gestures.begin(1, 10, 10, 0, false);
        gestures.update(1, 14, 13, 50);
        gestures.end(1, 15, 12, 100);
        assertEquals(List.of("press 10,10", "release 10,10", "click 10,10"), taken());

        // With the last argument true the finger drags instead of tapping: a press where it went
        // down, a drag to each update and a release where it lifted.
        gestures.begin(1, 10, 10, 0, true);
        gestures.update(1, 40, 10, 50);
        gestures.end(1, 40, 10, 100);
        assertEquals(List.of("press 10,10", "drag 40,10", "release 40,10"), taken());

        // Scrolling takes in the movement within the slop, then follows the finger; the lift adds nothing.
        gestures.begin(1, 10, 10, 0, false);
        // Each scroll is the finger's movement reversed: 10 to 30 gives 0,-20, then 30 to 35 gives
        // 0,-5.
        gestures.update(1, 10, 30, 50);
        gestures.update(1, 10, 35, 60);
        gestures.end(1, 10, 35, 100);
        assertEquals(List.of("scroll 0,-20", "scroll 0,-5"), taken());
        assertFalse(gestures.active());
    }

    @Test
    void aStillFingerRightClicksOnceHeldLongEnough() {
        gestures.begin(1, 20, 20, 1000, false);
        // One millisecond short of HOLD_MS makes nothing.
        gestures.tick(1000 + TouchGestures.HOLD_MS - 1);
        assertEquals(List.of(), taken());
        gestures.tick(1000 + TouchGestures.HOLD_MS);
        // Once the right click is made, later movement and the lift add nothing.
        gestures.update(1, 60, 20, 1600);
        gestures.end(1, 60, 20, 1700);
        assertEquals(List.of("right 20,20"), taken());

        // A finger that wandered past the slop and back is never a hold.
        gestures.begin(1, 20, 20, 0, false);
        // Going 20 past the start, more than the slop of 8, spoils the hold even though the finger
        // comes back.
        gestures.update(1, 40, 20, 10);
        gestures.update(1, 20, 20, 20);
        gestures.tick(TouchGestures.HOLD_MS);
        assertFalse(taken().contains("right 20,20"));
    }

    @Test
    void aSecondFingerIsIgnoredUntilTheFirstIsLost() {
        gestures.begin(1, 10, 10, 0, true);
        // Finger 2 arrives while finger 1 is still down. Its whole tap makes nothing, and finger
        // 1's press stays held.
        gestures.begin(2, 90, 90, 100, false);
        gestures.update(2, 95, 95, 200);
        gestures.end(2, 95, 95, 300);
        assertEquals(List.of("press 10,10"), taken());
        assertTrue(gestures.active());

        // Silent too long: the drag it left is released and the new finger taps.
        gestures.begin(2, 90, 90, 300 + TouchGestures.LOST_MS, false);
        // Finger 1 is no longer followed, so its late lift makes no second release.
        gestures.end(1, 10, 10, 3400);
        gestures.end(2, 90, 90, 3500);
        assertEquals(List.of("release 10,10", "press 90,90", "release 90,90", "click 90,90"), taken());
    }
}
