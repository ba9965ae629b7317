package nl.norlavo.wisp.game;

/**
 * A game message said as it is shown in the chat: either a card with a title,
 * or a line of plain words.
 */
public final class GameMessage {

	/** Whether it is shown as a card rather than a line. */
	public final boolean card;
	/** The title of a card; null for a line. */
	public final String title;
	/** What is shown. */
	public final String text;
	/** Which game it was. */
	public final GameKind kind;

	private GameMessage(boolean card, String title, String text, GameKind kind) {
		this.card = card;
		this.title = title;
		this.text = text;
		this.kind = kind;
	}

	/** Builds the form of a message, or nothing if it was not a game message. */
	public static GameMessage of(String raw, boolean fromMe, String who) {
		var message = GameText.parse(raw);
		if (message == null) return null;
		var k = message.kind;
		var you = fromMe ? "You" : who;
		return switch (message.type) {
			// Race kinds get "race" in the title and challenge wording instead of invite wording.
			case INVITE -> card(k, k.race() ? k.word + " race" : k.word, invite(message, fromMe, who));
			case ACCEPT -> line(k, you + " said yes");
			case DECLINE -> line(k, you + " said no thanks");
			case RESIGN -> card(k, k.word,
					fromMe ? "You gave up \u00b7 " + who + " wins" : who + " gave up \u00b7 you win");
			case DRAW_OFFER -> line(k, fromMe ? "You offered a draw" : who + " offers a draw");
			case DRAW_AGREED -> card(k, k.word, "Draw agreed");
			case CLAIM_DRAW -> card(k, k.word, you + " claimed a draw");
			case WAITING -> line(k, fromMe
					? "You asked for move " + GameText.moveNumber(k, message.ply) + " again"
					: who + " is waiting for move " + GameText.moveNumber(k, message.ply));
			case MOVE -> k == GameKind.SEA_BATTLE ? seaBattle(message, fromMe, who)
					: line(k, "pass".equals(message.move) ? you + " passed" : you + " played " + message.move);
			case FLEET -> line(k, fromMe ? "You showed your fleet"
					: who + " showed their fleet");
			case DEAD_STONES -> line(k, message.points.isEmpty()
					? you + " marked no dead stones"
					: you + " marked dead stones: " + String.join(" ", message.points));
			case SCORE_AGREED -> card(k, k.word, "Score agreed \u00b7 game over");
			case PLAY_ON -> line(k, fromMe ? "You want to play on" : who + " wants to play on");
			// The move string of a solved race is counted one character per move.
			case SOLVED -> card(k, k.word + " race", you + " solved it in " + GameText.clock(message.seconds())
					+ (message.move != null ? " \u00b7 " + message.move.length() + " moves" : ""));
		};
	}

	private static String invite(GameText message, boolean fromMe, String who) {
		var text = new StringBuilder();
		if (message.kind.race())
			text.append(fromMe ? "You challenged " + who : who + " challenges you");
		else
			text.append(fromMe ? "You invited " + who : who + " invites you");
		if (message.inviterWhite != null)
			text.append(" \u00b7 you play ").append(message.inviterWhite == fromMe ? "white" : "black");
		if (message.board != null)
			text.append(" \u00b7 ").append(message.board.replace('x', '\u00d7'));
		return text.toString();
	}

	/** A sea battle move carries the answer to the last shot and a new shot. */
	private static GameMessage seaBattle(GameText message, boolean fromMe, String who) {
		// The first word answers the previous shot, the second is the new shot; "x" needs no
		// second word.
		var parts = message.move.split(" ");
		var result = parts[0];
		if (result.equals("x"))
			return card(message.kind, message.kind.word,
					fromMe ? who + " sank your last ship \u00b7 " + who + " wins"
							   : "You sank " + who + "'s last ship \u00b7 you win");
		// The answer is about the other side's shot, so the shooter is the one who did not send
		// this message.
		var shooter = fromMe ? who : "You";
		var shot = (fromMe ? "You" : who) + " shot " + parts[1];
		var outcome = switch (result) {
			case "-" -> null;
			case "m" -> shooter + " missed";
			case "h" -> shooter + " hit";
			// Any other answer is taken as a sinking, with the rest of the word naming the ship,
			// so "s3" reads "sank a ship of 3".
			default -> shooter + " sank a ship of " + result.substring(1);
		};
		return line(message.kind, outcome == null ? shot : outcome + " \u00b7 " + shot);
	}

	private static GameMessage card(GameKind kind, String title, String text) {
		return new GameMessage(true, title, text, kind);
	}

	private static GameMessage line(GameKind kind, String text) {
		return new GameMessage(false, null, kind.word + " \u00b7 " + text, kind);
	}
}
