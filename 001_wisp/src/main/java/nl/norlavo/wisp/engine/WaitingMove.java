package nl.norlavo.wisp.engine;

/** A move still waiting: its kind, its text and when it was made. */
public record WaitingMove(int kind, String text, long at) {}
