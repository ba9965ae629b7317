package nl.norlavo.wisp.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One game, and everything the screen needs to show it: the rules it follows,
 * the game so far, who has sent what, who is waiting on whom, and how it
 * ended.
 */
public final class Game
{
	/** How a game finished. */
	public enum Result
	{
		NONE(0), WON(1), LOST(2), DRAW(3),
		/** An invitation was refused. */
		DECLINED(4),
		ABANDONED(5);

		final int code;

		Result(int code)
		{
			this.code = code;
		}

		static Result of(int code)
		{
			for (Result v : values())
				if (v.code == code) return v;
			throw new IllegalArgumentException("result " + code);
		}
	}

	/** Why a game ended. */
	public enum Reason
	{
		NONE(0), RESIGNED(1), NO_MOVES(2), AGREED(3), BY_RULE(4), SUNK(5),
		/** Both players passed and the agreed count settled it. */
		SCORE(6),
		CHECKMATE(7), STALEMATE(8),
		/** The faster solver of a race won. */
		FASTER(9);

		final int code;

		Reason(int code)
		{
			this.code = code;
		}

		static Reason of(int code)
		{
			for (Reason v : values())
				if (v.code == code) return v;
			throw new IllegalArgumentException("reason " + code);
		}
	}

	/** Where it stands. */
	public enum Status
	{
		/** We invited; they haven't said yet. */
		INVITED_BY_ME(0),
		/** They invited; we haven't decided. */
		INVITED_BY_THEM(1),
		/** We each invited the other, and don't yet know whose game this is. */
		CROSSED(2),
		/** We invited and gave up waiting. Playable again if their
		 *  acceptance arrives after all. */
		WITHDRAWN(3),
		PLAYING(4),
		OVER(5);

		final int code;

		Status(int code)
		{
			this.code = code;
		}

		static Status of(int code)
		{
			for (Status v : values())
				if (v.code == code) return v;
			throw new IllegalArgumentException("status " + code);
		}
	}

	/** What is wrong with a move that was refused. */
	public enum Problem
	{
		NONE(0),
		/** The move is not legal here. */
		ILLEGAL(1),
		/** The move differs from the one already played at its ply. */
		CONFLICT(2),
		/** A move before it never arrived. */
		MISSING(3);

		final int code;

		Problem(int code)
		{
			this.code = code;
		}

		static Problem of(int code)
		{
			for (Problem v : values())
				if (v.code == code) return v;
			throw new IllegalArgumentException("problem " + code);
		}
	}

	/** Who has made an offer that is still open. */
	public enum Offer
	{
		NONE,
		MINE,
		THEIRS
	}

	private static final byte VERSION = 2;

	public final GameKind kind;
	public final Status status;
	/** The board or level the invitation named, or the kind's default. */
	public final String board;
	/** The invitation we sent, as received text, or null. */
	public final String myInvite;
	/** The invitation we received, or null. */
	public final String theirInvite;
	/**
	 * Whether we move first. Held like this, the rest of the object can ask
	 * whose turn a ply is and never need to know what the sides are called.
	 */
	public final boolean meFirst;
	/** Whether we were the one who invited. */
	public final boolean iInvited;
	/** The moves made so far, in canonical notation. */
	public final List<String> moves;
	/** The draw offer outstanding, if any. */
	public final Offer drawOffer;
	public final Result result;
	public final Reason reason;
	/** They accepted after we withdrew; the game may still be played. */
	public final boolean lateAccept;
	/** They sent a fresh invitation while the game was running. */
	public final boolean newInvite;
	/** The ply they said they are waiting for, or -1. */
	public final int theyWaitFor;
	/**
	 * What is wrong with the last move received, remembered for the screen
	 * to show; {@code problemPly} is the ply it is about.
	 */
	public final Problem problem;
	public final int problemPly;
	/** Our seal on our fleet, once sent. */
	public final String mySeal;
	/** Theirs, once it has arrived. */
	public final String theirSeal;
	/** Where we laid our ships, as bytes; null until laid. */
	final byte[] myFleet;
	/** The salt that blinds our seal. */
	final byte[] mySalt;
	/** Their fleet, as they opened it — if they have. */
	public final String theirFleet;
	public final FleetCheck fleetCheck;
	/** Whether we have shown them our fleet. */
	public final boolean myFleetShown;

	/** Whether their opened fleet matches the layout they committed to. */
	public enum FleetCheck
	{
		/** Nothing to check yet — they have not opened. */
		NONE(0),
		/** Their fleet matches their seal and their answers. */
		MATCHES(1),
		/** Their fleet does not match their seal or their answers, or is
		 *  not a fleet. */
		DOESNT_MATCH(2);

		final int code;

		FleetCheck(int code)
		{
			this.code = code;
		}

		static FleetCheck of(int code)
		{
			for (FleetCheck v : values())
				if (v.code == code) return v;
			throw new IllegalArgumentException("fleet check " + code);
		}
	}

	/** Points proposed dead while scoring a go game. */
	public final List<String> deadStones;
	/** Who proposed deadStones. */
	public final Offer deadStonesBy;
	/** The move count at which play last resumed after scoring. */
	public final int resumeAt;
	/** The go result as agreed, rendered. */
	public final String score;

	/** When a race started, ms from the epoch; 0 until then. */
	public final long startedAt;
	/** The race's work so far, as the screen saved it. */
	public final String progress;

	/** Seconds each side took to solve a race, or -1. */
	public final int mySeconds;
	public final int theirSeconds;
	/** Moves each side's sokoban solution took; -1 until known, -2 when
	 *  theirs did not solve the level. */
	public final int myMoves;
	public final int theirMoves;

	private Game(Builder b)
	{
		kind = b.kind;
		status = b.status;
		board = b.board;
		myInvite = b.myInvite;
		theirInvite = b.theirInvite;
		meFirst = b.meFirst;
		iInvited = b.iInvited;
		// The list is copied, so a builder's list changed after build() never shows through moves.
		moves = Collections.unmodifiableList(new ArrayList<>(b.moves));
		drawOffer = b.offer;
		result = b.result;
		reason = b.reason;
		lateAccept = b.lateAccept;
		newInvite = b.newInvite;
		theyWaitFor = b.theyWaitFor;
		problem = b.problem;
		problemPly = b.problemPly;
		mySeal = b.mySeal;
		theirSeal = b.theirSeal;
		myFleet = b.myFleet;
		mySalt = b.mySalt;
		myFleetShown = b.myFleetShown;
		theirFleet = b.theirFleet;
		fleetCheck = b.fleetCheck;
		deadStones = List.copyOf(b.deadStones);
		deadStonesBy = b.deadStonesBy;
		resumeAt = b.resumeAt;
		score = b.score;
		startedAt = b.startedAt;
		progress = b.progress;
		mySeconds = b.mySeconds;
		theirSeconds = b.theirSeconds;
		myMoves = b.myMoves;
		theirMoves = b.theirMoves;
	}

	private static Game fresh(GameKind kind, Status status, String myInvite, String theirInvite, boolean meFirst, String board)
	{
		Builder b = new Builder(kind);
		b.status = status;
		b.myInvite = myInvite;
		b.theirInvite = theirInvite;
		b.meFirst = meFirst;
		b.board = board;
		return b.build();
	}

	private Builder change()
	{
		return new Builder(this);
	}

	public Draughts draughts()
	{
		return replayDraughts(moves);
	}

	public Chess.Replay chess()
	{
		return Chess.Replay.of(moves);
	}

	public Go.Replay go()
	{
		return Go.Replay.of(Go.sizeOf(board), moves);
	}

	/** Is it our move? */
	public boolean myTurn()
	{
		// In a race the turn is ours until we have solved it.
		if (kind.race()) return status == Status.PLAYING && mySeconds < 0;

		return status == Status.PLAYING && isMine(moves.size()) && !scoring();
	}

	/** The invitation the game was started from. */
	private GameText playedInvite()
	{
		GameText t = GameText.parse(iInvited ? myInvite : theirInvite);
		if (t == null)
			t = GameText.parse(myInvite != null ? myInvite : theirInvite);
		return t != null && t.type == GameText.Type.INVITE ? t : null;
	}

	/** The grid dealt from the invitation's puzzle number. Null for every
	 *  other kind. */
	public Sudoku sudoku()
	{
		if (kind != GameKind.SUDOKU) return null;
		GameText t = playedInvite();
		if (t == null || t.puzzle == null) return null;
		Sudoku.Level level = Sudoku.Level.byWord(
			board != null ? board : kind.defaultBoard());
		return Sudoku.make(Long.parseUnsignedLong(t.puzzle, 16),
			level == null ? Sudoku.Level.NORMAL : level);
	}

	/** The level dealt from the invitation's puzzle number, the way sudoku
	 *  re-deals its grid rather than keeping it. Null for every other kind. */
	public Sokoban sokoban()
	{
		if (kind != GameKind.SOKOBAN) return null;
		GameText t = playedInvite();
		if (t == null || t.puzzle == null) return null;
		Sokoban.Level level = Sokoban.Level.byWord(
			board != null ? board : kind.defaultBoard());
		return Sokoban.make(Long.parseUnsignedLong(t.puzzle, 16),
			level == null ? Sokoban.Level.NORMAL : level);
	}

	/** Opening a race for the first time starts its clock. */
	public Game opened(long now)
	{
		if (kind.race() && status == Status.PLAYING && startedAt == 0)
			return change().startedAt(now).build();
		return this;
	}

	/** Sets the clock's origin. */
	Game clockFrom(long startedAt)
	{
		return change().startedAt(startedAt).build();
	}

	/** The race's saved work, replaced whole. */
	public Game withProgress(String work)
	{
		if (kind.race() && status == Status.PLAYING)
			return change().progress(work).build();
		return this;
	}

	/** Whole seconds since the clock started, or 0 when it has not. */
	public int secondsSoFar(long now)
	{
		// Whole seconds, rounded down; a clock that reads earlier than startedAt gives 0, not a
		// negative. For example, 4999 ms after the start gives 4.
		return startedAt == 0 ? 0 : (int)Math.max(0, (now - startedAt) / 1000);
	}

	/** Whose a given ply is, without us needing to know the colours. */
	public boolean isMine(int ply)
	{
		// Ply 0 is the first move, so when meFirst is true the even plies are ours; when it is
		// false the odd plies are.
		return (ply % 2 == 0) == meFirst;
	}

	/**
	 * The ply to resend, if they are stuck on one — else -1.
	 *
	 * <p>Only ever a ply we have already made.
	 */
	public int moveToResend()
	{
		// A ply we have not reached yet cannot be resent, and neither can one that is theirs.
		if (status != Status.PLAYING || theyWaitFor < 0 || theyWaitFor >= moves.size())
			return -1;

		return isMine(theyWaitFor) ? theyWaitFor : -1;
	}

	/** Who plays first, if the chosen game is accepted right now. */
	public boolean meFirstIfAccepted(boolean iWinTies)
	{
		if (status == Status.CROSSED)
			return chosen(iWinTies).meFirst;

		return meFirst;
	}

	/** Whether we play white: the kind says whether the first side is white. */
	public boolean meWhite()
	{
		return kind.firstIsWhite == meFirst;
	}

	/**
	 * The scoring phase of go: both players passed since play last
	 * resumed.
	 */
	public boolean scoring()
	{
		// Only the two passes at or after resumeAt count. For example, with resumeAt 10 and passes
		// at plies 9 and 10, n is 11 and n - 2 = 9 < 10, so this is not scoring yet.
		int n = moves.size();
		return kind == GameKind.GO && status == Status.PLAYING && n >= 2
			&& n - 2 >= resumeAt
			&& "pass".equals(moves.get(n - 1))
			&& "pass".equals(moves.get(n - 2));
	}

	/** Whether the current proposal is one of ours to send. */
	public boolean myProposal()
	{
		// While scoring, the side whose ply would come next is the one who proposes.
		return scoring() && isMine(moves.size());
	}

	/** Our fleet, deserialised. */
	public SeaBattle.Fleet fleet()
	{
		return SeaBattle.Fleet.fromBytes(myFleet);
	}

	/** A copy of our salt. */
	public byte[] salt()
	{
		return mySalt == null ? null : mySalt.clone();
	}

	/** One side's shots, as squares. */
	public List<Integer> shots(boolean mine)
	{
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < moves.size(); i++)
			if (isMine(i) == mine)
			{
				String[] p = moves.get(i).split(" ");

				if (p.length > 1) out.add(SeaBattle.square(p[1]));
			}

		return out;
	}

	/** The answers given to {@code toMine}'s shots. */
	public List<String> answers(boolean toMine)
	{
		List<String> out = new ArrayList<>();
		// Every move after the first starts with the answer to the shot made at the ply before it,
		// so the answer at ply i belongs to the side that moved at ply i - 1.
		for (int i = 1; i < moves.size(); i++)
			if (isMine(i - 1) == toMine)
				out.add(moves.get(i).split(" ")[0]);

		return out;
	}

	/** The answer we owe their last shot, or null. */
	public String answerToTheirShot()
	{
		SeaBattle.Fleet f = fleet();
		List<Integer> theirs = shots(false);
		if (f == null || theirs.isEmpty()) return null;
		// If the last move was ours, their last shot has already been answered.
		if (moves.isEmpty() || isMine(moves.size() - 1)) return null;

		// Their earlier shots are passed so that the answer to the latest one can be worked out
		// against them.
		return SeaBattle.answer(f, theirs.subList(0, theirs.size() - 1),
			theirs.get(theirs.size() - 1));
	}

	/** A step's result: the game, and whether the message was counted. */
	public static final class Step
	{
		public final Game game;
		public final boolean counted;

		Step(Game game, boolean counted)
		{
			this.game = game;
			this.counted = counted;
		}
	}

	/**
	 * What a message does to the game it arrives at. A message that changes
	 * nothing is not counted.
	 *
	 * @param fromMe whether we sent the message
	 */
	public static Step step(Game game, GameText text, String raw, boolean fromMe,
		boolean iWinTies)
	{
		Game next = null;

		switch (text.type)
		{
		case INVITE:        next = invite(game, text, raw, fromMe); break;
		case ACCEPT:        next = accept(game, text, fromMe, iWinTies); break;
		case DECLINE:       next = decline(game, fromMe); break;
		case RESIGN:        next = playing(game) ? game.over(fromMe ? Result.LOST : Result.WON, Reason.RESIGNED) : null; break;
		case DRAW_OFFER:    next = drawOffer(game, fromMe); break;
		case DRAW_AGREED:   next = playing(game) && game.drawOffer == (fromMe ? Offer.THEIRS : Offer.MINE)
			? game.over(Result.DRAW, Reason.AGREED) : null;
			break;
		case CLAIM_DRAW:    next = playing(game) && game.kind == GameKind.CHESS
			&& game.chess() != null && game.chess().claimableDraw()
			? game.over(Result.DRAW, Reason.BY_RULE) : null;
			break;
		case WAITING:       next = !playing(game) ? null
			: fromMe ? game : game.change().theyWaitFor(text.ply).build();
			break;
		case MOVE:          next = move(game, text, fromMe); break;
		case DEAD_STONES:   next = deadStones(game, text, fromMe); break;
		case SCORE_AGREED:  next = scoreAgreed(game, fromMe); break;
		case PLAY_ON:       next = playing(game) && game.scoring()
			? game.change().resumeAt(game.moves.size()).deadStones(List.of(), Offer.NONE).build() : null;
			break;
		case SOLVED:        next = solved(game, text, fromMe); break;
		case FLEET:         next = fleetShown(game, text, fromMe); break;
		default: break;
		}

		// Any non-null result counts, even when it is the same game passed back, as a repeated
		// move is.
		if (next != null) return new Step(next, true);

		// Refused. A move of theirs is noted as a problem for the screen.
		if (game != null && text.type == GameText.Type.MOVE && !fromMe)
			game = noteRefused(game, text);

		return new Step(game, false);
	}

	private static boolean playing(Game g)
	{
		return g != null && g.status == Status.PLAYING;
	}

	/**
	 * A race is solved by one side. Once both have solved it, the faster
	 * one wins.
	 */
	private static Game solved(Game g, GameText text, boolean fromMe)
	{
		if (!playing(g) || !g.kind.race()) return null;
		// Each side's solve counts once; a second SOLVED from the same side is refused.
		if ((fromMe ? g.mySeconds : g.theirSeconds) >= 0) return null;

		int seconds = text.seconds();
		Builder b = g.change();
		// Sokoban's solution is checked against the level; theirs that
		// fails is marked -2.
		if (g.kind == GameKind.SOKOBAN)
		{
			Sokoban level = g.sokoban();
			int moves = level == null || text.move == null ? -1 : level.check(text.move);
			// A failed solution of ours is refused outright. A failed one of theirs is counted,
			// but only its moves are marked -2 and the game is not ended.
			if (moves < 0) return fromMe ? null : b.theirMoves(-2).build();
			if (fromMe) b.myMoves(moves); else b.theirMoves(moves);
		}

		Game next = fromMe ? b.mySeconds(seconds).build()
			: b.theirSeconds(seconds).build();

		// The race ends only once both times are known; equal times are a draw.
		if (next.mySeconds < 0 || next.theirSeconds < 0) return next;

		Result r = next.mySeconds < next.theirSeconds ? Result.WON
			: next.mySeconds > next.theirSeconds ? Result.LOST : Result.DRAW;
		return next.over(r, Reason.FASTER);
	}

	/** An offer answered by an offer of our own is an agreement. */
	private static Game drawOffer(Game g, boolean fromMe)
	{
		if (!playing(g)) return null;

		if (g.drawOffer == (fromMe ? Offer.THEIRS : Offer.MINE))
			return g.over(Result.DRAW, Reason.AGREED);

		return g.change().offer(fromMe ? Offer.MINE : Offer.THEIRS).build();
	}

	/** Whether the inviter moves first, by the colour they chose; true when
	 *  the kind has no colours or none was chosen. */
	private static boolean inviterFirst(GameText invite)
	{
		if (!invite.kind.colours || invite.inviterWhite == null) return true;

		return invite.kind.firstIsWhite == invite.inviterWhite;
	}

	/** The board the invitation names, or the kind's own when it names none. */
	private static String boardOf(GameText invite)
	{
		return invite.board != null ? invite.board : invite.kind.defaultBoard();
	}

	private static Game invite(Game g, GameText text, String raw, boolean fromMe)
	{
		// No game at all is treated like a finished one, so any invitation starts afresh.
		Status s = g == null ? Status.OVER : g.status;

		if (fromMe)
		{
			switch (s)
			{
			// they invited too: the invitations crossed
			case INVITED_BY_THEM:
				return g.change().status(Status.CROSSED).myInvite(raw).build();

			case CROSSED:
				return g.change().myInvite(raw).build();

			default:
				return fresh(text.kind, Status.INVITED_BY_ME, raw, null, inviterFirst(text), boardOf(text));
			}
		}

		switch (s)
		{
		// we invited too: the invitations crossed
		case INVITED_BY_ME:
			return g.change().status(Status.CROSSED).theirInvite(raw).build();

		case INVITED_BY_THEM:
		case CROSSED:
			// A later invitation of theirs replaces the earlier one, and who moves first and the
			// board are taken again from the new text.
			return g.change().theirInvite(raw).meFirst(!inviterFirst(text)).board(boardOf(text)).build();

		// theirs, while the game is running — see newInvite
		case PLAYING:
			// During play, their invitation is only kept aside; the running game goes on until we
			// accept it.
			return g.change().theirInvite(raw).newInvite(true).build();

		default:
			return fresh(text.kind, Status.INVITED_BY_THEM, null, raw, !inviterFirst(text), boardOf(text));
		}
	}

	/** An acceptance, from either side, and the game it starts. */
	private static Game accept(Game g, GameText text, boolean fromMe, boolean iWinTies)
	{
		if (g == null) return null;

		Game started;

		if (g.status == Status.CROSSED)
			started = g.chosen(iWinTies);
		/// we accepted theirs
		else if (fromMe && g.status == Status.INVITED_BY_THEM)
			started = g.start(false);
		/// we accepted the invitation they sent during play
		else if (fromMe && g.status == Status.PLAYING && g.newInvite)
		{
			GameText invite = GameText.parse(g.theirInvite);

			if (invite == null) return null;

			// The new game keeps an unsealed fleet we had already laid, so it need not be laid
			// again.
			started = fresh(g.kind, Status.INVITED_BY_THEM, null, g.theirInvite,
				!inviterFirst(invite), boardOf(invite)).withSecretsOf(g).start(false);
		}
		/// they accepted ours
		else if (!fromMe && g.status == Status.INVITED_BY_ME)
			started = g.start(true);
		/// they accepted after we withdrew: recorded, not started
		else if (!fromMe && g.status == Status.WITHDRAWN)
			return g.change().lateAccept(true).theirSeal(text.seal).build();
		else
			return null;

		// The acceptance may carry a seal; it is stored for whichever side sent it.
		return text.seal == null ? started
			: fromMe ? started.change().mySeal(text.seal).build()
				: started.change().theirSeal(text.seal).build();
	}

	/** Carries our unsealed fleet over from the game this one replaces. */
	private Game withSecretsOf(Game old)
	{
		// Once the fleet has been sealed in the old game, it is bound to that seal and is not
		// carried over.
		if (old.mySeal == null && old.myFleet != null)
			return change().fleet(old.myFleet, old.mySalt).build();

		return this;
	}

	/** The invitation they sent during play, as a game of its own. */
	public Game theirNewInvitation()
	{
		if (status != Status.PLAYING || !newInvite)
			return this;

		GameText invite = GameText.parse(theirInvite);

		if (invite == null) return this;

		return fresh(kind, Status.INVITED_BY_THEM, null, theirInvite,
			!inviterFirst(invite), boardOf(invite));
	}

	/** They accepted after we withdrew: play after all. */
	public Game playAfterAll()
	{
		if (status != Status.WITHDRAWN || !lateAccept)
			return this;

		return start(true);
	}

	/** Gives up waiting on our invitation. Nothing is sent; a late
	 *  acceptance is still recorded. */
	public Game withdraw()
	{
		if (status != Status.INVITED_BY_ME)
			return this;

		return change().status(Status.WITHDRAWN).build();
	}

	/** Lays our fleet in sea battle, as long as we have not sealed one. */
	public Game withFleet(SeaBattle.Fleet fleet, byte[] salt)
	{
		if (kind != GameKind.SEA_BATTLE || mySeal != null
			|| fleet == null || !fleet.legal())
			return this;

		// The salt is copied so that the caller changing its array cannot alter the stored one.
		return change().fleet(fleet.toBytes(), salt.clone()).build();
	}

	private static Game decline(Game g, boolean fromMe)
	{
		if (g == null) return null;

		switch (g.status)
		{
		/// they declined ours
		case INVITED_BY_ME:
			return fromMe ? null : g.over(Result.DECLINED, Reason.NONE);

		/// we declined theirs
		case INVITED_BY_THEM:
			return fromMe ? g.over(Result.DECLINED, Reason.NONE) : null;

		case CROSSED:
			return g.over(Result.DECLINED, Reason.NONE);

		/// we declined their late acceptance
		case WITHDRAWN:
			return fromMe && g.lateAccept ? g.over(Result.DECLINED, Reason.NONE) : null;

		case PLAYING:
			/// declining an invitation sent during play is not a resign
			if (fromMe && g.newInvite)
				return g.change().newInvite(false).theirInvite(null).build();

			/// a game declined before anything was played ends
			return g.moves.isEmpty() ? g.over(Result.DECLINED, Reason.NONE) : null;
		default: return null;
		}
	}

	/**
	 * The game a crossed pair becomes: the tie-winner's invitation is played.
	 *
	 * @param iWinTies whether ours is the one played.
	 */
	private Game chosen(boolean iWinTies)
	{
		String raw = iWinTies ? myInvite : theirInvite;
		GameText invite = GameText.parse(raw);

		// An invitation that cannot be parsed plays as if the inviter moves first, on the kind's
		// default board.
		boolean inviterFirst = invite == null || inviterFirst(invite);
		String board = invite == null ? kind.defaultBoard() : boardOf(invite);

		Game base = iWinTies
			? fresh(kind, Status.INVITED_BY_ME, myInvite, null, inviterFirst, board)
			: fresh(kind, Status.INVITED_BY_THEM, null, theirInvite, !inviterFirst, board);

		return base.withSecretsOf(this).start(iWinTies);
	}

	private Game start(boolean iInvited)
	{
		return change().status(Status.PLAYING).iInvited(iInvited)
			.lateAccept(false).newInvite(false).build();
	}

	private Game over(Result result, Reason reason)
	{
		return change().status(Status.OVER).result(result).reason(reason)
			.offer(Offer.NONE).newInvite(false).lateAccept(false)
			.theyWaitFor(-1).problem(Problem.NONE, -1)
			.deadStones(List.of(), Offer.NONE).build();
	}

	/**
	 * A move, if it is the next one and legal. A repeat of a move already
	 * played leaves the game as it is.
	 */
	private static Game move(Game g, GameText text, boolean fromMe)
	{
		if (!playing(g) || g.scoring()) return null;

		// A move must come from the side whose ply it is, whether it is a new move or a repeat of
		// an old one.
		if (g.isMine(text.ply) != fromMe) return null;

		int have = g.moves.size();

		if (text.ply < have)
		{
			// A repeat is checked against the position before its ply, and must come out in the
			// same canonical form as the move already stored there.
			String again = legal(g, g.moves.subList(0, text.ply), text.move);
			if (again != null && again.equals(g.moves.get(text.ply)))
				return fromMe && g.theyWaitFor == text.ply ? g.change().theyWaitFor(-1).build() : g;
			return null;
		}

		// A gap means a move in between never arrived; noteRefused reports it as MISSING at the
		// first ply we lack.
		if (text.ply > have) return null;

		String canonical = legal(g, g.moves, text.move);

		if (canonical == null) return null;

		Builder b = g.change();

		if (g.kind == GameKind.SEA_BATTLE)
		{
			// Each side's first move carries its seal.
			String sealSoFar = fromMe ? g.mySeal : g.theirSeal;
			// Each side's seal arrives once, with its first move; a first move without a seal is
			// refused, and a seal sent later is ignored.
			if (sealSoFar == null)
			{
				if (text.seal == null) return null;
				if (fromMe) b.mySeal(text.seal); else b.theirSeal(text.seal);
			}
		}

		List<String> moves = new ArrayList<>(g.moves);
		moves.add(canonical);
		b.moves(moves).problem(Problem.NONE, -1);

		// Moving instead of answering an offer declines it.
		if (g.drawOffer == (fromMe ? Offer.THEIRS : Offer.MINE))
			b.offer(Offer.NONE);

		// A wait on any ply up to and including this one is now answered.
		if (g.theyWaitFor >= 0 && g.theyWaitFor <= text.ply)
			b.theyWaitFor(-1);

		return b.build().ended(fromMe);
	}

	/** The canonical form of {@code move} if it is legal after
	 *  {@code before}, else null. */
	private static String legal(Game g, List<String> before, String move)
	{
		switch (g.kind)
		{
		case CHECKERS:
		{
			Draughts d = replayDraughts(before);
			Draughts.Move m = d.find(move);
			return m == null ? null : m.notation();
		}
		case CHESS:
		{
			Chess.Replay r = Chess.Replay.of(before);
			if (r == null) return null;
			Chess.Move m = r.position.find(move);
			return m == null ? null : r.position.san(m);
		}
		case GO:
		{
			Go.Replay r = Go.Replay.of(Go.sizeOf(g.board), before);
			return r == null ? null : r.canonical(move);
		}
		case SEA_BATTLE:
		{
			// A move is the answer to the last shot, then a shot of its own;
			// a lone "x" only answers.
			String[] p = move.split(" ");

			// An answer with no shot can never be the opening move, since there is no shot yet to
			// answer.
			if (p.length == 1) return p[0].equals("x") && !before.isEmpty() ? move : null;

			int shot = SeaBattle.square(p[1]);

			if (shot < 0) return null;

			/// a square the same side already fired at is refused
			for (int i = before.size() % 2; i < before.size(); i += 2)
			{
				String[] q = before.get(i).split(" ");

				if (q.length > 1 && SeaBattle.square(q[1]) == shot)
					return null;
			}

			// The shot is rebuilt from its square, so every spelling of the same square is stored
			// alike.
			return p[0] + " " + SeaBattle.name(shot);
		}
		default: return null;
		}
	}

	private static Draughts replayDraughts(List<String> moves)
	{
		Draughts d = Draughts.start();
		for (String m : moves)
			d = d.play(d.find(m));
		return d;
	}

	/**
	 * Once a move has been played, some games are decided by it: draughts
	 * when the side to move has lost or a draw rule applies, chess at
	 * checkmate, stalemate or an automatic draw, and sea battle when the
	 * last answer is "x".
	 */
	private Game ended(boolean byMe)
	{
		Result mover = byMe ? Result.WON : Result.LOST;
		Result waiter = byMe ? Result.LOST : Result.WON;

		switch (kind)
		{
		case CHECKERS:
			Draughts d = draughts();
			if (d.sideToMoveLost())
				return over(mover, Reason.NO_MOVES);
			if (d.drawByRule())
				return over(Result.DRAW, Reason.BY_RULE);
			break;

		case CHESS:
			Chess.Replay r = chess();
			if (r.checkmate())
				return over(mover, Reason.CHECKMATE);
			if (r.stalemate())
				return over(Result.DRAW, Reason.STALEMATE);
			if (r.automaticDraw())
				return over(Result.DRAW, Reason.BY_RULE);
			break;

		/// the side answering "x" has lost its fleet
		case SEA_BATTLE:
			// The last move is the one just played, so moves is never empty here.
			if (moves.get(moves.size() - 1).startsWith("x"))
				return over(waiter, Reason.SUNK);

			break;

		}

		return this;
	}

	/**
	 * A proposal of dead stones while scoring, from the side whose turn it
	 * is to propose.
	 */
	private static Game deadStones(Game g, GameText text, boolean fromMe)
	{
		if (!playing(g) || !g.scoring() || g.isMine(g.moves.size()) != fromMe)
			return null;

		/// Null when the record did not replay or the points are not
		/// stones on this board.
		Go.Replay r = g.go();

		List<String> dead = r == null ? null : r.position.canonicalDead(text.points);

		if (dead == null) return null;

		return g.change().deadStones(dead,
			fromMe ? Offer.MINE : Offer.THEIRS).build();
	}

	/**
	 * Agreement to the other side's dead stones: the game is scored from
	 * the record and ends.
	 */
	private static Game scoreAgreed(Game g, boolean fromMe)
	{
		if (!playing(g) || !g.scoring() || g.deadStonesBy
			!= (fromMe ? Offer.THEIRS : Offer.MINE))
			return null;

		Go.Replay r = g.go();

		if (r == null) return null;

		Set<Integer> dead = r.position.deadStones(g.deadStones);

		if (dead == null) return null;

		double score = r.position.score(dead);

		boolean blackWins = score > 0;
		// A positive score means black wins. The side that moves first is taken as black here,
		// whatever the kind's firstIsWhite says.
		boolean iWin = blackWins == g.meFirst;

		// The score is rendered once, here, and stored rendered.
		return g.change().score(Go.result(score)).build().over(iWin ? Result.WON : Result.LOST, Reason.SCORE);
	}

	/**
	 * A fleet shown after a sea battle. Theirs is checked against their seal
	 * and the answers they gave to our shots.
	 */
	private static Game fleetShown(Game g, GameText text, boolean fromMe)
	{
		if (g == null || g.kind != GameKind.SEA_BATTLE || g.status != Status.OVER)
			return null;

		if (fromMe) return g.change().myFleetShown(true).build();

		SeaBattle.Fleet fleet = SeaBattle.Fleet.parse(text.fleet);
		byte[] salt = SeaBattle.decode(text.seal);
		List<Integer> shots = g.shots(true);
		List<String> answers = g.answers(true);

		// Our last shot may be unanswered when the game ended, so only shots that have an answer
		// are checked.
		List<Integer> answered = shots.subList(0, Math.min(shots.size(),
			answers.size()));

		/// only shots that were answered are checked
		boolean matches = SeaBattle.verify(fleet, salt, g.theirSeal,
			answered, answers.subList(0, answered.size()));

		// A fleet that does not parse is kept as the text they sent, so it can still be shown.
		return g.change().theirFleet(fleet == null ? text.fleet : fleet.text())
			.fleetCheck(matches ? FleetCheck.MATCHES : FleetCheck.DOESNT_MATCH).build();
	}

	/** Notes why a move of theirs was refused. */
	private static Game noteRefused(Game g, GameText text)
	{
		if (!playing(g) || g.isMine(text.ply))
			return g;

		int have = g.moves.size();

		// A differing move at a ply already played is a conflict with that ply.
		if (text.ply < have) return g.change().problem(Problem.CONFLICT, text.ply).build();

		// A ply beyond the end is noted at the first ply we do not have, since that is the missing
		// one.
		if (text.ply > have) return g.change().problem(Problem.MISSING, have).build();

		return g.change().problem(Problem.ILLEGAL, text.ply).build();
	}

	public byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeByte(VERSION);
			out.writeByte(kind.code);
			out.writeByte(status.code);
			writeNullable(out, myInvite);
			writeNullable(out, theirInvite);
			out.writeBoolean(meFirst);
			out.writeBoolean(iInvited);

			// The order of the writes here must match the reads in fromBytes exactly, field for
			// field.
			out.writeShort(moves.size());

			for (String m : moves)
				out.writeUTF(m);

			// An ordinal, like deadStonesBy below; the other enums are written by their own codes.
			out.writeByte(drawOffer.ordinal());
			out.writeByte(result.code);
			out.writeByte(reason.code);
			out.writeBoolean(lateAccept);
			out.writeBoolean(newInvite);
			out.writeInt(theyWaitFor);
			out.writeByte(problem.code);
			out.writeInt(problemPly);
			writeNullable(out, board);
			writeNullable(out, mySeal);
			writeNullable(out, theirSeal);
			writeBytes(out, myFleet);
			writeBytes(out, mySalt);
			out.writeBoolean(myFleetShown);
			writeNullable(out, theirFleet);
			out.writeByte(fleetCheck.code);
			out.writeShort(deadStones.size());
			for (String p : deadStones) out.writeUTF(p);
			out.writeByte(deadStonesBy.ordinal());
			out.writeInt(resumeAt);
			writeNullable(out, score);
			out.writeLong(startedAt);
			writeNullable(out, progress);
			out.writeInt(mySeconds);
			out.writeInt(theirSeconds);
			out.writeInt(myMoves);
			out.writeInt(theirMoves);

			out.flush();

			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static Game fromBytes(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The version byte decides how much of the rest exists: version 0 stops after problemPly,
		// version 1 after score, and version 2 carries the race fields too. A new field goes at
		// the end, behind a new version number.
		int version = in.readByte();

		if (version < 0 || version > VERSION)
			throw new IOException("Unknown game version");

		GameKind kind = GameKind.byCode(in.readByte());

		if (kind == null) throw new IOException("Unknown game kind");

		Builder b = new Builder(kind);

		b.status = Status.of(in.readByte());
		b.myInvite = readNullable(in);
		b.theirInvite = readNullable(in);
		b.meFirst = in.readBoolean();
		b.iInvited = in.readBoolean();

		// The move count is written as a short and read back signed, so more than 32767 moves
		// would read back negative and load as an empty list; the dead-stone count below has the
		// same limit.
		int n = in.readShort();
		var moves = new ArrayList<String>(n);
		for (int i = 0; i < n; i++)
			moves.add(in.readUTF());
		b.moves = moves;

		// Offers are stored by ordinal, not by a code, so reordering the Offer constants would
		// change what saved games mean.
		b.offer = Offer.values()[in.readByte()];
		b.result = Result.of(in.readByte());
		b.reason = Reason.of(in.readByte());

		b.lateAccept = in.readBoolean();
		b.newInvite = in.readBoolean();
		b.theyWaitFor = in.readInt();
		b.problem = Problem.of(in.readByte());
		b.problemPly = in.readInt();

		// A version-0 record has no board, so the kind's default is put in its place rather than
		// leaving it null.
		if (version == 0)
		{
			// Fields version 0 never had keep their defaults.
			b.board = kind.defaultBoard();
			return b.build();
		}

		b.board = readNullable(in);
		b.mySeal = readNullable(in);
		b.theirSeal = readNullable(in);
		b.myFleet = readBytes(in);
		b.mySalt = readBytes(in);
		b.myFleetShown = in.readBoolean();
		b.theirFleet = readNullable(in);
		b.fleetCheck = FleetCheck.of(in.readByte());
		int d = in.readShort();
		var dead = new ArrayList<String>(d);
		for (int i = 0; i < d; i++) dead.add(in.readUTF());
		b.deadStones = dead;
		b.deadStonesBy = Offer.values()[in.readByte()];
		b.resumeAt = in.readInt();
		b.score = readNullable(in);

		// A version-1 record ends here, so the race fields keep the builder's defaults: clock not
		// started and -1 for every count.
		if (version == 1) return b.build();

		b.startedAt = in.readLong();
		b.progress = readNullable(in);
		b.mySeconds = in.readInt();
		b.theirSeconds = in.readInt();
		b.myMoves = in.readInt();
		b.theirMoves = in.readInt();

		return b.build();
	}

	private static void writeNullable(DataOutputStream out, String s) throws IOException
	{
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}

	private static String readNullable(DataInputStream in) throws IOException
	{
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
	{
		// A null array is written as length -1 so that readBytes can tell it apart from an empty
		// one; an array longer than 32767 bytes would not read back.
		out.writeShort(b == null ? -1 : b.length);
		if (b != null) out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int n = in.readShort();
		if (n < 0) return null;
		var b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** Every field of a game, starting from the defaults or from a game. */
	private static final class Builder
	{
		final GameKind kind;
		/**
		 * A builder starts as a finished game with nothing in it, so fresh() must set the status
		 * it wants.
		 */
		Status status = Status.OVER;
		String board, myInvite, theirInvite, mySeal, theirSeal, theirFleet, score;
		boolean meFirst, iInvited, lateAccept, newInvite, myFleetShown;
		List<String> moves = List.of(), deadStones = List.of();
		Offer offer = Offer.NONE, deadStonesBy = Offer.NONE;
		Result result = Result.NONE;
		Reason reason = Reason.NONE;
		/**
		 * resumeAt starts at 0, so scoring can begin from the very first two passes.
		 */
		int theyWaitFor = -1, problemPly = -1, resumeAt;
		Problem problem = Problem.NONE;
		byte[] myFleet, mySalt;
		FleetCheck fleetCheck = FleetCheck.NONE;
		/** Zero and -1 mean not yet. */
		long startedAt;
		String progress;
		int mySeconds = -1, theirSeconds = -1;
		int myMoves = -1, theirMoves = -1;

		Builder(GameKind kind) { this.kind = kind; }
		Builder(Game g)
		{
			kind = g.kind;
			status = g.status;
			board = g.board;
			myInvite = g.myInvite;
			theirInvite = g.theirInvite;
			meFirst = g.meFirst;
			iInvited = g.iInvited;
			lateAccept = g.lateAccept;
			newInvite = g.newInvite;
			moves = g.moves;
			offer = g.drawOffer;
			result = g.result;
			reason = g.reason;
			theyWaitFor = g.theyWaitFor;
			problem = g.problem;
			problemPly = g.problemPly;
			mySeal = g.mySeal;
			theirSeal = g.theirSeal;
			myFleet = g.myFleet;
			mySalt = g.mySalt;
			myFleetShown = g.myFleetShown;
			theirFleet = g.theirFleet;
			fleetCheck = g.fleetCheck;
			deadStones = g.deadStones;
			deadStonesBy = g.deadStonesBy;
			resumeAt = g.resumeAt;
			score = g.score;
			startedAt = g.startedAt;
			progress = g.progress;
			mySeconds = g.mySeconds;
			theirSeconds = g.theirSeconds;
			myMoves = g.myMoves;
			theirMoves = g.theirMoves;
		}

		Builder status(Status v) { status = v; return this; }
		Builder board(String v) { board = v; return this; }
		Builder myInvite(String v) { myInvite = v; return this; }
		Builder theirInvite(String v) { theirInvite = v; return this; }
		Builder meFirst(boolean v) { meFirst = v; return this; }
		Builder iInvited(boolean v) { iInvited = v; return this; }
		Builder lateAccept(boolean v) { lateAccept = v; return this; }
		Builder newInvite(boolean v) { newInvite = v; return this; }
		Builder moves(List<String> v) { moves = v; return this; }
		Builder offer(Offer v) { offer = v; return this; }
		Builder result(Result v) { result = v; return this; }
		Builder reason(Reason v) { reason = v; return this; }
		Builder theyWaitFor(int v) { theyWaitFor = v; return this; }
		Builder problem(Problem p, int ply) { problem = p; problemPly = ply; return this; }
		Builder mySeal(String v) { mySeal = v; return this; }
		Builder theirSeal(String v) { theirSeal = v; return this; }
		Builder fleet(byte[] f, byte[] s) { myFleet = f; mySalt = s; return this; }
		Builder myFleetShown(boolean v) { myFleetShown = v; return this; }
		Builder theirFleet(String v) { theirFleet = v; return this; }
		Builder fleetCheck(FleetCheck v) { fleetCheck = v; return this; }
		Builder deadStones(List<String> v, Offer by) { deadStones = v; deadStonesBy = by; return this; }
		Builder resumeAt(int v) { resumeAt = v; return this; }
		Builder score(String v) { score = v; return this; }
		Builder startedAt(long v) { startedAt = v; return this; }
		Builder progress(String v) { progress = v; return this; }
		Builder mySeconds(int v) { mySeconds = v; return this; }
		Builder theirSeconds(int v) { theirSeconds = v; return this; }
		Builder myMoves(int v) { myMoves = v; return this; }
		Builder theirMoves(int v) { theirMoves = v; return this; }

		Game build() { return new Game(this); }
	}
}
