package nl.norlavo.wisp.engine;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Shared disappearing messages: control messages that propose, answer and
 * withdraw a change of the timer, and the lines that stand in for them.
 */
public final class Disappearing {
    private Disappearing(){}

    /** Format byte of a message that carries no time. */
    public static final int FORMAT = 1;

    /** Format byte of a message that carries a time. */
    public static final int FORMAT_WITH_TIME = 2;

    /** There is no time in this message. */
    public static final long NO_TIME = -1;

    public static final int OP_PROPOSE = 1;

    public static final int OP_ANSWER = 2;

    public static final int OP_WITHDRAW = 3;

    /** Values worth offering. This is not a restriction of the protocol. */
    public static final List<Long> PRESETS = List.of(
        15 * 60L, 60 * 60L, 6 * 3600L, 12 * 3600L, 86400L, 7 * 86400L, 28 * 86400L);

    /** The largest whole number of seconds that four bytes can carry. */
    public static final long MAX_SECONDS = 0xFFFFFFFFL;

    /** One day, in milliseconds. */
    public static final long LATE_MS = 24 * 3600_000L;

    /** A receive mark that exempts a message from expiry. */
    public static final long EXEMPT = -1;

    static final String WITHDRAWN_BY_US = "⏱ You withdrew your request.";
    static final String WITHDRAWN_BY_THEM = "⏱ They withdrew their request.";

    /** A control message, either way around. */
    public static final class Message {
        public final int op;

        public final int requestId;

        /** The requested period for a proposal, 0 for switching off; 0
            otherwise. Whole seconds only. */
        public final long seconds;

        /** The time this message carries, in epoch seconds, or
            {@link #NO_TIME} when it carries none. */
        public final long time;

        Message(int op, int requestId, long seconds){

            this(op, requestId, seconds, NO_TIME);

        }

        Message(int op, int requestId, long seconds, long time){

            this.op = op;
            this.requestId = requestId;
            this.seconds = seconds;
            this.time = time;

        }

        /** A copy that carries a time.

            @param time epoch seconds
            @return a copy carrying it
            */
        public Message at(long time){

            if(time < 0 || time > MAX_SECONDS)
                throw new IllegalArgumentException("time " + time);

            return new Message(op, requestId, seconds, time);
        }

        /** Encode for the wire.

            @return format byte, operation byte, four bytes of request id, then
            when a time is carried four bytes of it, and for a
            proposal four bytes of seconds, and for an answer one final 0x01;
            nothing else
            */
        public byte[] serialize(){

            // A time of 0 is still carried; only NO_TIME leaves it out, and the format byte
            // follows from that.
            boolean late = time != NO_TIME;

            // Proposal 2+4+4 = 10 bytes, answer 2+4+1 = 7, withdrawal 2+4 = 6; a carried time adds
            // 4, so a late proposal is 14.
            ByteBuffer buf = ByteBuffer.allocate(
                (op == OP_PROPOSE ? 10 : op == OP_ANSWER ? 7 : 6) + (late ? 4 : 0)
                );

            buf.put((byte) (late ? FORMAT_WITH_TIME : FORMAT))
                .put((byte) op)
                .putInt(requestId);

            // Times up to MAX_SECONDS wrap to a negative int here; parse reads them back unsigned,
            // so the value survives.
            if(late) buf.putInt((int) time);

            // Seconds above Integer.MAX_VALUE are written the same way and come back unsigned in
            // parse.
            if(op == OP_PROPOSE)  buf.putInt((int) seconds);
            if(op == OP_ANSWER)   buf.put((byte) 1);

            return buf.array();
        }
    }

    public static Message propose(int requestId, long seconds){

        // The range check keeps the four-byte field on the wire from dropping high bits.
        if(seconds < 0 || seconds > MAX_SECONDS)
            throw new IllegalArgumentException("seconds " + seconds);

        return new Message(OP_PROPOSE, requestId, seconds);
    }

    public static Message answer(int requestId){

        return new Message(OP_ANSWER, requestId, 0);
    }

    public static Message withdraw(int requestId){

        return new Message(OP_WITHDRAW, requestId, 0);
    }

    /** Parse a decrypted payload.

        @return the message, or null when it is not one
        */
    public static Message parse(byte[] body){

        // Six bytes is the shortest message of either format, a withdrawal without a time.
        if(body.length < 6 || (body[0] != FORMAT && body[0] != FORMAT_WITH_TIME)) return null;

        boolean late = body[0] == FORMAT_WITH_TIME;
        // Everything after the request id moves four bytes further on when a time is carried.
        int base = late ? 4 : 0;

        if(body.length < 6 + base) return null;

        // The wrap starts past the format and operation bytes, so the first getInt is the request
        // id.
        ByteBuffer buf = ByteBuffer.wrap(body, 2, body.length - 2);
        int requestId = buf.getInt();
        long time = late ? buf.getInt() & 0xFFFFFFFFL : NO_TIME;

        switch(body[1]){

            case OP_PROPOSE:
                // Exact lengths only: trailing bytes make the payload not a message rather than
                // being ignored.
                if(body.length != 10 + base) return null;
                return new Message(OP_PROPOSE, requestId, buf.getInt() & 0xFFFFFFFFL, time);
            case OP_ANSWER:
                // The answer's last byte has to be exactly 0x01; any other value is rejected.
                if(body.length != 7 + base || body[6 + base] != 0x01) return null;
                return new Message(OP_ANSWER, requestId, 0, time);
            case OP_WITHDRAW:
                if(body.length != 6 + base) return null;
                return new Message(OP_WITHDRAW, requestId, 0, time);
            default:
                return null;
        }
    }

    /** A proposal and what came of it.

        @param state {@link #OPEN}, {@link #ANSWERED}, {@link #WITHDRAWN} or
        {@link #CLOSED}
        */
    public static final class Proposal {

        public static final int OPEN = 0, ANSWERED = 1, WITHDRAWN = 2, CLOSED = 3;

        public final int requestId;

        public final long seconds;

        public final long at;

        public final int state;

        public Proposal(int requestId, long seconds, long at, int state){

            this.requestId = requestId;
            this.seconds = seconds;
            this.at = at;
            this.state = state;

        }

        Proposal with(int state){

            return new Proposal(requestId, seconds, at, state);
        }
    }

    /** What the shown timer says, and which proposals are still open.

        @param ours the seconds in an open proposal of ours, or null
        @param theirs the seconds in an open proposal of theirs, or null
        @param seconds the timer in force; 0 means messages do not disappear
        */
    public static final class Chat {

        public static final Chat NONE = new Chat(0, null, null);

        public final long seconds;

        public final Long ours;

        public final Long theirs;

        public Chat(long seconds, Long ours, Long theirs){

            this.seconds = seconds;
            this.ours = ours;
            this.theirs = theirs;
        }
    }

    /** The period that applied to a message.

        @param changes {time, seconds} in the order they went into the state
        @param at epoch milliseconds
        @return the period in force
        */
    public static long secondsAt(List<long[]> changes, long at){

        // Before the first change, and with no changes at all, the period is 0: no expiry.
        long seconds = 0;

        for(long[] change: changes){

            // Changes have to be in ascending time order, since the scan stops at the first later
            // change. A change made at exactly the send time already applies.
            if(change[0] > at) break;

            seconds = change[1];
        }

        return seconds;
    }

    /** The expiry of a message under the period in force when it was sent.

        @return the expiry in epoch milliseconds, or -1 when this message does
        not expire
        */
    public static long expiresAt(List<long[]> changes, long sentAt, boolean outgoing, Long received){

        long seconds = secondsAt(changes, sentAt);

        // No timer, or the message is exempt.
        if(seconds == 0 || (received != null && received == EXEMPT)) return -1;

        // Our own message counts from the send time, theirs from the receive
        // mark; with no receive mark there is no expiry yet.
        if(!outgoing && received == null) return -1;

        long from = outgoing ? sentAt : received;

        // Example: a 3600-second timer and a send time of 1,000,000 ms expire at 4,600,000 ms.
        return from + seconds * 1000;
    }

    /** For writing in a sentence, not for machines.

        @return for instance 1 week, 3 hours or 45 seconds
        */
    public static String words(long seconds){

        long[] size = {7 * 86400, 86400, 3600, 60, 1};

        String[] unit = {"week", "day", "hour", "minute", "second"};

        for(int i = 0; i < size.length; i++)
            if(seconds >= size[i] && seconds % size[i] == 0)
                return (seconds / size[i]) + " " + unit[i]
                    + ((seconds / size[i]) == 1 ? "" : "s");

        return seconds + " seconds";
    }

    // ---- The lines that stand in for the control messages ----

    static String proposedByUs(long seconds){

        return seconds == 0
            ? "⏱ You asked to stop disappearing messages."
            : "⏱ You asked to make messages disappear after " + words(seconds) + ".";
    }

    static String proposedByThem(long seconds){

        return seconds == 0
            ? "⏱ They asked to stop disappearing messages."
            : "⏱ They asked to make messages disappear after " + words(seconds) + ".";
    }

    /** A proposal of theirs, with the day it was sent.

        @param at epoch milliseconds of the send time
        */
    static String proposedByThemEarlier(long seconds, long at){

        // The day comes from the device's time zone, so the same message can show a different day
        // on another device.
        String sent = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
            .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));

        return seconds == 0
            ? "⏱ They asked on " + sent + " to stop disappearing messages."
            : "⏱ They asked on " + sent + " to make messages disappear after " + words(seconds) + ".";
    }

    static String nowOn(long seconds){

        return seconds == 0
            ? "⏱ Messages no longer disappear."
            : "⏱ Messages now disappear after " + words(seconds) + ".";
    }

    static String nowOnAfterAll(long seconds){

        return seconds == 0
            ? "⏱ They had already agreed to your earlier request: messages no longer disappear."
            : "⏱ They had already agreed to your earlier request: messages now disappear after "
                + words(seconds) + ".";
    }

    static String label(Message m){

        if(m.op == OP_PROPOSE) return proposedByThem(m.seconds);
        if(m.op == OP_ANSWER) return "⏱ They agreed to your request.";
        // Any operation other than proposal or answer is labelled as a withdrawal.
        return "⏱ They withdrew their request.";
    }
}
