/*
 * Runs a timed key-press game screen: it reads event tracks of start and duration pairs from a
 * resource, advances a playback clock from the audio player or from frame deltas, and scores key
 * presses against whichever events are active. A state machine joins the parts: init loads
 * resources and enters the mode menu (state 4), setState resets a round and starts music for the
 * play states 1, 2 and 3, and leaving a round leads to a results state (5) that adds money and
 * saves progress. update, paint and handleKeys each switch on the same state and subState, and a
 * pause flag sends all three to a pause panel with its own panelState.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackScreen extends BaseScreen {

	private int baseDelay = 0;
	private int state = -1;
	private int panelState = -1;
	private int subState = -1;
	/**
	 * Per-lane feedback, indexed like laneKeys: 0 for none, 1 for a press that hit and 2 for one
	 * that missed. checkHit writes it, expireFeedback clears it, and drawButtons and
	 * drawIdleButtons turn it into panel values.
	 */
	private int[] answers = new int[4];
	/**
	 * elapsedTime of each lane's latest press; expireFeedback measures the feedback's age from it
	 * together with baseDelay.
	 */
	private long[] answerTimes = new long[4];
	/**
	 * Lane of the latest press, set by checkHit; updateFlags reads that lane's answer when it
	 * decides whether an ended event went unanswered.
	 */
	private int answerIndex = 0;
	/**
	 * Set once a press has been scored and cleared by update when a new event starts, so a second
	 * press on the same event counts as a miss in checkHit.
	 */
	private boolean answersLocked = false;
	private int trackCount = 0;
	/**
	 * Indexed [track][event][0 start, 1 duration] and filled by readTracks. Tracks 0 to 3 line up
	 * with the laneKeys lanes, track 4's last event marks the loop end and its new events step
	 * subState, and track 5 sets beatInterval and paces the turns and the shared lights.
	 */
	private int[][][] tracks;
	private PlaybackEngine player = null;
	/**
	 * Clock compared against track start times. It advances by delta * 1000 per frame when the
	 * player reports no new time, and resetRound sets it to -1.
	 */
	public long playbackTime = 0L;
	public long lastTime = 0L;
	/**
	 * Per-track cursor to the event collectActiveEvents checks next; -1 once a track is used up,
	 * and 0 again after resetRound or a loop.
	 */
	private int[] trackIndex;
	/**
	 * Per track, the event array found active on the last update, or null; updateFlags compares it
	 * by reference with the new one.
	 */
	private int[][] activeEvents = null;
	private int[][][] nextEvents;
	/**
	 * True for a track on the update in which a new event became active there; update consumes
	 * index 4 for subState steps and reads index 5 for turns and unlocking.
	 */
	private boolean[] eventFlags;
	/**
	 * Value handed to buttonPanel.apply for each of the 4 x 5 light cells, as [lane][row]; 1 is
	 * the resting value set by resetRound and fillLights and 2 marks an event in that row.
	 */
	private int[][] lightStates = new int[4][5];
	/**
	 * Sum of frame deltas since the last state change; press times and feedback expiry are
	 * measured on it.
	 */
	private long elapsedTime = 0L;
	private boolean paused = false;
	/**
	 * State to enter once an asynchronous sprite load completes (onLoaded), or right away in
	 * quitToMenu when a panel still exists; -1 when none is waiting.
	 */
	private int pendingState = -1;
	private TrackPanel mainPanel = null;
	private TrackPanel[] panels = null;
	/**
	 * The opponent's panel in state 3; after swapActors at most one of mainPanel and
	 * secondaryPanel is held.
	 */
	private TrackPanel secondaryPanel = null;
	private TrackPanel buttonPanel = null;
	private TrackPanel leftPanel = null;
	private TrackPanel rightPanel = null;
	private Image background = null;
	private Image trackImage = null;
	/**
	 * The three character tables are read at progress.characterIndex; an index out of range falls
	 * back to entry 0.
	 */
	private final int[] characterSpriteIds = {73, 74, 75, 76};
	private final int[] characterImageIds = {77, 78, 79, 80};
	private final int[] characterIconIds = {27, 28, 29, 30};
	private final int[] opponentImageIds = {82};
	private int characterIconId;
	public int iconBase;
	private final int[] audioIds;
	private final int[] spriteIds;
	private final int[][] spriteImageIds;
	private final int[] portraitLayerIds;
	private final int[][] portraitLayerImages;
	private final int[] landscapeLayerIds;
	private final int[][] landscapeLayerImages;
	private final int[][] layerMasks;
	private final int[] uiImageIds;
	private final int[] labelImageIds;
	private final int[] meterImageIds;
	/**
	 * Key masks of the four lanes. handleGameKeys tests the same values written in hex (0x408 is
	 * 1032, 0x4040 is 16448, 0x120 is 288, 0x1010 is 4112) and laneOf turns a mask into its lane
	 * index 0 to 3.
	 */
	private final int[] laneKeys;
	/**
	 * laneOf gives 0 for 1032 and 3 for 4112, the two lanes the idle step of states 1 and 2
	 * watches.
	 */
	private final int leftLane;
	private final int rightLane;
	private int[] activeAudioIds;
	private int[] activeLabelImageIds;
	private int[] activeSpriteIds;
	private int[][] activeSpriteImageIds;
	private int[] activePortraitLayerIds;
	private int[][] activePortraitLayerImages;
	private int[] activeLandscapeLayerIds;
	private int[][] activeLandscapeLayerImages;
	private int[][] activeLayerMasks;
	private int trackResourceId;
	private int opponentSpriteId;
	private int[] activeOpponentImageIds;
	private int musicId;
	private int panelKind;
	private int opponentIconId;
	private int backgroundColor;
	private int modeMenuTitleId;
	private int beatInterval;
	private boolean noAnimation;
	private boolean trackMode;
	private int messageId;
	private String messageText;
	private int messageIcon;
	private int stateAfterTip;
	private int centerX;
	private int characterY;
	private int opponentY;
	private int baseY;
	private int imageY;
	/**
	 * Kept within 0 and the last comboThresholds entry, 44, by addCombo.
	 */
	private int comboValue;
	private int comboLevel;
	/**
	 * Level boundaries read by getLevelFor; the last one also caps comboValue.
	 */
	private final int[] comboThresholds;
	private int maxPoints;
	private int correctCount;
	private int maxCorrect;
	private int totalMoves;
	private int streakCount;
	private int bestGrade;
	private int lastMoveId;
	/**
	 * True when the last graded hit came from a different mainPanel.moveId than the one before it;
	 * getComboDelta and computePoints give more with it.
	 */
	private boolean streakFlag;
	private int earnedPoints;
	/**
	 * addScore copies nextMultiplier into scoreMultiplier before adding points, so a multiplier
	 * change from addCombo applies from the following press.
	 */
	private int scoreMultiplier;
	private int nextMultiplier;
	private int totalScore;
	private int percent;
	private boolean newRecord;
	private boolean passed;
	private int overallProgress;
	private int startMoney;
	private int passBonus;
	private int progressBonus;
	private int perfectBonus;
	private int displayScore;
	private boolean failedFlag;
	/**
	 * Number of moves drawn for each phase of state 3; their sum, 15, is totalMoves.
	 */
	private final int[] movesPerPhase;
	private boolean playerTurn;
	private int currentPhase;
	/**
	 * Lane keys of the current phase's moves, drawn by startPhase.
	 */
	private int[] turnOrder;
	/**
	 * Index of the current move in turnOrder, or -1 when none is current; checkHit moves it on
	 * after every player press.
	 */
	private int turnCursor;
	/**
	 * Beats left in the current turn, counted down by updateRound on each new track 5 event.
	 */
	private int turnsLeft;
	/**
	 * Index in turnOrder where the combo moves of the last phase begin.
	 */
	private int comboStart;
	private int beatCount;
	private boolean finished;
	private int countdownA;
	private int countdownB;
	/**
	 * 983040 is 15 << 16 and 6553600 is 100 << 16, so the top bars reach 15/100 of the screen
	 * height and the bottom ones 60/100.
	 */
	private final int topBarScale;
	private final int bottomBarScale;
	private int topBarHeight;
	private int bottomBarHeight;
	/**
	 * 1 while the bars grow, -1 while they shrink, 0 when they are still.
	 */
	private int transitionDirection;
	private int maxBottomBarHeight;
	private int maxTopBarHeight;
	private int transitionTimer;
	private boolean scrolling;
	private int labelTimer;
	private int leftX;
	private int rightX;
	private int labelGap;
	private boolean nextPlayerTurn;
	private GameProgress progress;
	private BitmapFont font;
	private BitmapFont boldFont;
	private BitmapFont dimFont;
	/**
	 * 0 with no transition; startPhase sets 1 for a change to the player's side and 2 for a change
	 * to the opponent's.
	 */
	private int transitionMode;
	private int leftSoftkey;
	private int rightSoftkey;
	private int savedLeftSoftkey;
	private int savedRightSoftkey;
	private int scrollIndex;
	private int selectedRow;
	private int visibleRows;
	private int menuCursor;
	private int optionCursor;
	private int ratingIndex;
	public boolean hasBonusA;
	public boolean hasBonusB;
	public boolean hasBonusC;
	/**
	 * Read by init: when set, the next init enters state 3 directly and clears it.
	 */
	private static boolean startInRound = false;
	private final int[] menuOptionIds;
	/**
	 * init trims this to menuOptionIds.length - 1, so the mode menu lists and cycles through only
	 * 106 and 104.
	 */
	private int menuOptionCount;
	private final int[] pauseMenuIds;
	private String cachedText;

	/**
	 * Fills the id tables that init later hands to Resources and the starting values; nothing is
	 * loaded here.
	 */
	public TrackScreen(MathUtil mathUtil) {
		super(mathUtil, 1);
		characterIconId = 0;
		iconBase = 0;
		audioIds = new int[]{132};
		spriteIds = new int[]{98};
		spriteImageIds = new int[][]{{99}};
		portraitLayerIds = new int[]{105, 90};
		portraitLayerImages = new int[][]{{106}, {91}};
		landscapeLayerIds = new int[]{125, 119};
		landscapeLayerImages = new int[][]{{122}, {120}};
		layerMasks = new int[][]{{-1}, {92}};
		uiImageIds = new int[]{7, 22, 23, 24, 25, 50, 51, 48, 49, 46, 47, 44, 45};
		labelImageIds = new int[]{31};
		meterImageIds = new int[]{97};
		laneKeys = new int[]{1032, 16448, 288, 4112};
		leftLane = laneOf(1032);
		rightLane = laneOf(4112);
		activeAudioIds = null;
		activeLabelImageIds = null;
		activeSpriteIds = null;
		activeSpriteImageIds = null;
		activePortraitLayerIds = null;
		activePortraitLayerImages = null;
		activeLandscapeLayerIds = null;
		activeLandscapeLayerImages = null;
		activeLayerMasks = null;
		trackResourceId = -1;
		opponentSpriteId = -1;
		activeOpponentImageIds = null;
		musicId = -1;
		panelKind = -1;
		opponentIconId = -1;
		backgroundColor = 0;
		modeMenuTitleId = -1;
		beatInterval = 0;
		noAnimation = false;
		trackMode = false;
		messageId = 0;
		messageText = null;
		messageIcon = -1;
		stateAfterTip = -1;
		centerX = 0;
		characterY = 0;
		opponentY = 0;
		baseY = 0;
		imageY = 0;
		comboValue = 0;
		comboLevel = 0;
		comboThresholds = new int[]{6, 14, 16, 22, 26, 34, 44};
		maxPoints = 0;
		correctCount = 0;
		maxCorrect = 0;
		totalMoves = 0;
		streakCount = 0;
		lastMoveId = 0;
		streakFlag = false;
		earnedPoints = 0;
		scoreMultiplier = 1;
		nextMultiplier = 1;
		totalScore = 0;
		percent = 0;
		newRecord = false;
		passed = false;
		overallProgress = 0;
		startMoney = 0;
		passBonus = 0;
		progressBonus = 0;
		perfectBonus = 0;
		displayScore = 0;
		failedFlag = false;
		movesPerPhase = new int[]{3, 5, 7};
		playerTurn = true;
		currentPhase = -1;
		turnOrder = null;
		turnCursor = 0;
		turnsLeft = 0;
		comboStart = 0;
		beatCount = 0;
		finished = false;
		countdownA = 0;
		countdownB = 0;
		topBarScale = FixedMath.div(983040, 6553600);
		bottomBarScale = FixedMath.div(3932160, 6553600);
		topBarHeight = 0;
		bottomBarHeight = 0;
		transitionDirection = 0;
		maxBottomBarHeight = 0;
		maxTopBarHeight = 0;
		transitionTimer = 0;
		scrolling = false;
		labelTimer = 0;
		leftX = 0;
		rightX = 0;
		labelGap = 0;
		nextPlayerTurn = false;
		progress = null;
		font = null;
		boldFont = null;
		dimFont = null;
		transitionMode = 0;
		leftSoftkey = -1;
		rightSoftkey = -1;
		savedLeftSoftkey = -1;
		savedRightSoftkey = -1;
		scrollIndex = 0;
		selectedRow = 0;
		visibleRows = 2;
		menuCursor = 0;
		optionCursor = 0;
		ratingIndex = 0;
		hasBonusA = false;
		hasBonusB = false;
		hasBonusC = false;
		menuOptionIds = new int[]{106, 104, 107};
		menuOptionCount = menuOptionIds.length;
		pauseMenuIds = new int[]{51, 56, 55, 58, 54, 53};
		cachedText = null;
	}

	// Shows a one-time tip before entering the given state; returns true if the tip was shown.
	private boolean showTip(int nextState) {
		switch (nextState) {
			case 1:
				messageIcon = 64;
				messageId = 205;
				messageText = mathUtil.getString(206);
				break;
			case 2:
				messageIcon = 32;
				messageId = 203;
				messageText = mathUtil.getString(204);
				break;
			case 3:
				messageIcon = 128;
				messageId = 207;
				messageText = mathUtil.getString(208);
				break;
			case 4:
				// Case 4 builds its text from two strings and is skipped while failedFlag holds,
				// which results sets after a failed stage-0 round.
				if (!failedFlag) {
					messageIcon = 16;
					messageId = 199;
					messageText = mathUtil.getString(200);
					messageText = new StringBuffer().append(messageText).append(mathUtil.getString(202)).toString();
				}
				break;
			default:
				break;
		}
		// The test on 6 keeps the nested setState(6) from offering a tip again. The target waits
		// in stateAfterTip until handleTipKeys marks the tip shown and enters it.
		if (nextState != 6 && messageIcon >= 0 && progress.shouldShowTip(messageIcon)) {
			stateAfterTip = nextState;
			setState(6);
			return true;
		}
		return false;
	}

	/**
	 * Runs the entry work for newState, then records it and restarts elapsedTime; asking for the
	 * current state does nothing. Exceptions are caught and printed, so entry work that fails
	 * before the assignment leaves state unchanged.
	 */
	private void setState(int newState) {
		try {
			if (state != newState) {
				// Leaving state 3 mid-transition drops the transition, so the bars do not carry
				// over into the next state.
				if (state == 3 && transitionMode != 0) {
					transitionMode = 0;
				}
				switch (newState) {
					case 1:
					case 2:
						failedFlag = false;
						// resetRound runs before layout and playback so cursors, scores, combo and
						// clock start from zero for the new round.
						resetRound();
						setSoftkeys(0, 63);
						layout();
						if (newState == 2) {
							// Each play state is its mode plus one, the same mapping getModeIndex
							// and handleModeMenuKeys use.
							progress.setMode(1);
						} else if (newState == 1) {
							progress.setMode(0);
						}
						mainPanel.setInterval(beatInterval);
						player.play(musicId);
						mainPanel.unlockedMask = progress.getUnlockedMask();
						// Rounds of states 1 and 2 start in subState 0; update moves them to 1 and
						// 2 as new events begin on track 4.
						setSubState(0);
						mathUtil.setDimmed(false);
						break;
					case 3:
						resetRound();
						layout();
						finished = false;
						progress.setMode(2);
						setSubState(1);
						// resetRound has just put playerTurn at true, so startPhase(0, false)
						// hands the first turn to the opponent and opens a transition of mode 2.
						startPhase(0, false);
						player.play(musicId);
						startTransition(2);
						mainPanel.setPosition(centerX, characterY);
						mainPanel.unlockedMask = progress.getUnlockedMask();
						mainPanel.setInterval(beatInterval);
						mathUtil.setDimmed(false);
						setSoftkeys(0, 63);
						break;
					case 4:
						setSoftkeys(86, 87);
						player.stop();
						buttonPanel.setAnimation(21);
						resetRound();
						// If the character panel was dropped during the opponent's turn, the
						// opponent sprite is released and the character sprite reloaded
						// asynchronously; onLoaded rebuilds mainPanel later.
						if (mainPanel == null) {
							if (secondaryPanel != null) {
								secondaryPanel = null;
								Resources.unload(opponentSpriteId);
								Resources.unloadImages(activeOpponentImageIds);
							}
							loadMainSprite();
							break;
						}
						mainPanel.setPosition(centerX, characterY);
						break;
					case 5:
						failedFlag = false;
						player.stop();
						mathUtil.setDimmed(true);
						setSoftkeys(62, 0);
						buttonPanel.setAnimation(21);
						// computePercent runs before state is reassigned below, so it still sees
						// the play state being left (1, 2 or 3) and uses that mode's formula.
						percent = computePercent();
						newRecord = progress.recordPercent(percent);
						overallProgress = progress.getOverallProgress();
						passed = GameProgress.isPassing(percent);
						displayScore = totalScore;
						if (passed) {
							// 19660800 is 300 << 16, so the factor is 3 and passBonus is three
							// times the percent: 80 percent gives 240.
							passBonus = FixedMath.mul(FixedMath.div(19660800, 6553600), percent << 16) >> 16;
							totalScore += passBonus;
						} else if (progress.stage == 0) {
							failedFlag = true;
						}
						// The perfect bonus of 200 needs both a full 100 and a new record from
						// recordPercent.
						if (percent == 100 && newRecord) {
							perfectBonus = 200;
							totalScore += perfectBonus;
						}
						if (progress.hasProgressBonus()) {
							// 39321600 is 600 << 16, so progressBonus is six times the overall
							// progress: 50 gives 300.
							progressBonus = FixedMath.mul(FixedMath.div(39321600, 6553600), overallProgress << 16) >> 16;
							totalScore += progressBonus;
						}
						if (mainPanel != null) {
							mainPanel.reset();
						}
						// Money receives totalScore with every bonus included, while displayScore
						// kept the score from before the bonuses for the first results row.
						progress.addMoney(totalScore);
						progress.save();
						break;
					case 6:
						player.stop();
						mathUtil.showMessage(messageText);
						setSoftkeys(62, 0);
						break;
					case 14:
						mathUtil.showMessage(mathUtil.getString(2));
						setSoftkeys(0, 87);
						break;
					default:
						break;
				}
				// state is assigned before showTip, so a tip's nested setState(6) leaves the new
				// state, and a tip being shown also skips the music restart below.
				state = newState;
				elapsedTime = 0L;
				if (!showTip(state) && progress.musicEnabled && (state == 2 || state == 1 || state == 3 || state == 11)) {
					player.restart();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores the round from 0 to 100 by the current state's formula, then adds half again with
	 * hasBonusA and clamps: 30 correct of maxCorrect 40 in state 2 gives 75, and the bonus lifts
	 * 60 to 90 or 80 to 120, clamped to 100.
	 */
	private final int computePercent() {
		int result = 0;
		if (state == 2) {
			result = FixedMath.div(correctCount * 100 << 16, maxCorrect << 16) >> 16;
		} else if (state == 1) {
			int points = MathUtil.clamp(earnedPoints, 0, maxPoints);
			// Points out of maxPoints, times 100 (6553600 is 100 in 16.16); with maxPoints at
			// 100, 63 points give 63.
			result = FixedMath.mul(FixedMath.div(points << 16, maxPoints << 16), 6553600) >> 16;
		} else if (state == 3) {
			// totalMoves holds the move total of all phases, 3 + 5 + 7 = 15, so 12 correct gives 80.
			result = FixedMath.div(correctCount * 100 << 16, totalMoves << 16) >> 16;
		} else if (state == 11) {
			result = FixedMath.div((countdownB - countdownA) * 100 << 16, countdownB << 16) >> 16;
		}
		if (hasBonusA) {
			result += result >> 1;
		}
		return MathUtil.clamp(result, 0, 100);
	}

	/**
	 * Starts phase 0 to 2 for the given side. Changing phase or side clears the cursor, marks and
	 * counter; a new phase also draws a new list of movesPerPhase[phase] moves.
	 */
	private void startPhase(int phase, boolean turn) {
		if (phase >= 0 && !finished) {
			// Asking for phase 3 ends the round: finished blocks further phases and presses, and
			// updateRound enters results once the fade-out is done.
			if (phase >= 3) {
				finished = true;
				mathUtil.startFadeOut();
				return;
			}
			// turnCursor at -1 means no move is current until onTransitionOpened (player) or the
			// first beat (opponent) sets it.
			if (phase != currentPhase || turn != playerTurn) {
				turnCursor = -1;
				for (int lane = 0; lane < 4; lane++) {
					answers[lane] = 0;
				}
				beatCount = 0;
			}
			if (phase != currentPhase) {
				turnOrder = new int[movesPerPhase[phase]];
				Random random = new Random();
				// The last phase ends with the current combo: with 7 moves and a 3-move combo,
				// moves 0 to 3 are random, 4 to 6 follow the combo, and comboStart is 4.
				if (phase == 2) {
					int comboIndex = GameProgress.currentComboIndex();
					int[][] combos = TrackPanel.getCombos();
					comboStart = turnOrder.length - combos[comboIndex].length;
					for (int i = 0; i < turnOrder.length; i++) {
						if (i < comboStart) {
							turnOrder[i] = laneKeys[Math.abs(random.nextInt()) % laneKeys.length];
						} else {
							// Combo directions 1, 2, 4 and 8 become lane keys here; getComboArrow
							// draws the same four codes.
							switch (combos[comboIndex][i - comboStart]) {
								case 1:
									turnOrder[i] = 1032;
									break;
								case 2:
									turnOrder[i] = 4112;
									break;
								case 4:
									turnOrder[i] = 288;
									break;
								case 8:
									turnOrder[i] = 16448;
									break;
								default:
									break;
							}
						}
					}
				} else {
					for (int i = 0; i < turnOrder.length; i++) {
						turnOrder[i] = laneKeys[Math.abs(random.nextInt()) % laneKeys.length];
					}
				}
				currentPhase = phase;
			}
			// Only a change of side starts a transition; nextPlayerTurn holds the new side until
			// onTransitionOpened applies it, so playerTurn keeps the old side while the bars grow.
			if (turn != playerTurn) {
				nextPlayerTurn = turn;
				if (turn) {
					startTransition(1);
					return;
				}
				startTransition(2);
			}
		}
	}

	/**
	 * The id goes into a new one-element array because the Resources image calls take arrays.
	 */
	private final int[] getCharacterImageIds() {
		int index = progress.characterIndex;
		if (index < 0 || index >= characterImageIds.length) {
			index = 0;
		}
		return new int[]{characterImageIds[index]};
	}

	private final int getCharacterSpriteId() {
		int index = progress.characterIndex;
		if (index < 0 || index >= characterSpriteIds.length) {
			index = 0;
		}
		return characterSpriteIds[index];
	}

	private final int getCharacterIconId() {
		int index = progress.characterIndex;
		if (index < 0 || index >= characterIconIds.length) {
			index = 0;
		}
		return characterIconIds[index];
	}

	/**
	 * Only one actor sprite is held at a time: the outgoing one is released before the incoming
	 * one is loaded asynchronously, and onLoaded builds its panel. A negative opponentSpriteId leaves
	 * everything as it is.
	 */
	private void swapActors() {
		if (opponentSpriteId < 0) {
			return;
		}
		if (playerTurn) {
			secondaryPanel = null;
			Resources.unload(opponentSpriteId);
			Resources.unloadImages(activeOpponentImageIds);
			loadMainSprite();
			return;
		}
		if (!playerTurn) {
			mainPanel = null;
			Resources.unload(getCharacterSpriteId());
			Resources.unloadImages(getCharacterImageIds());
			Resources.loadSpriteAsync(opponentSpriteId, activeOpponentImageIds, null, 0, true, this, 1);
		}
	}

	/**
	 * Sets the button panel for each subState: 0 shows animation 20 from frame 0, 1 switches to 21
	 * in state 1, and 2 holds frame 6 of animation 21 and sends 1024 to mainPanel. Unknown values
	 * return without changing subState.
	 */
	private void setSubState(int newSubState) {
		if (newSubState != subState) {
			switch (newSubState) {
				case 0:
					if (buttonPanel != null) {
						buttonPanel.setAnimation(20);
						buttonPanel.setFrame(0);
					}
					break;
				case 1:
					if (state == 1) {
						buttonPanel.setAnimation(21);
					}
					if (buttonPanel != null) {
						buttonPanel.setFrame(0);
					}
					break;
				case 2:
					if (buttonPanel != null) {
						buttonPanel.setAnimation(21);
						buttonPanel.setFrame(6);
					}
					mainPanel.apply(1024);
					break;
				default:
					return;
			}
			subState = newSubState;
		}
	}

	/**
	 * Per-frame driver: in play it advances the clock, collects active events and the look-ahead
	 * window, steps subState and turns, then updates panels and clears old feedback. updateFlags
	 * must run before the answer unlock and updateRound, since both read the eventFlags it sets on
	 * this frame.
	 */
	public final void update(long delta) {
		try {
			// With neither panel loaded, while paused or outside states 1 to 3, only the shared
			// loader ticks; paint and handleKeys test the same condition to show the loading
			// screen and drop keys.
			if (!noAnimation && mainPanel == null && secondaryPanel == null && (paused || state != 3 && state != 1 && state != 2)) {
				mathUtil.tick(delta);
				return;
			}
			if (paused) {
				return;
			}
			elapsedTime += delta;
			boolean musicOn = progress.musicEnabled;
			switch (state) {
				case 1:
				case 2:
				case 11:
					break;
				case 3:
					updateTransition(delta);
					break;
				default:
					return;
			}
			// In states 1 and 2 a new event on track 4 steps subState 0 to 1 and 1 to 2, and a
			// third, or the music ending, goes to results; each step consumes the flag and returns
			// for this frame.
			if (state != 3 && state != 11) {
				if (subState == 1 && eventFlags[4]) {
					setSubState(2);
					eventFlags[4] = false;
					return;
				}
				if (subState == 0 && eventFlags[4]) {
					setSubState(1);
					eventFlags[4] = false;
					return;
				}
				if (subState == 2 && eventFlags[4] || musicOn && player.isFinished()) {
					setState(5);
					eventFlags[4] = false;
					return;
				}
			}
			// checkLoop sees the clock from the last frame, before it is advanced below.
			checkLoop(playbackTime);
			long time;
			if (musicOn) {
				// When the player reports the same time as last frame, the clock is advanced from
				// delta instead so events keep moving between coarse player updates; a new player
				// time replaces the estimate.
				if ((time = player.getTime()) == lastTime) {
					playbackTime += delta * 1000L;
				} else {
					playbackTime = time;
				}
			} else {
				playbackTime += delta * 1000L;
				time = playbackTime;
			}
			activeEvents = updateFlags(collectActiveEvents(), activeEvents);
			// The window holds events starting within the next 1000000 clock units and those still
			// running.
			nextEvents = collectWindow(1000000, 0);
			// A new event on a lane track (state 2 or subState 0), or else on track 5, unlocks
			// answers so the next press can score.
			if (state == 2 || subState == 0) {
				for (int lane = 0; lane < laneKeys.length; lane++) {
					if (eventFlags[lane]) {
						answersLocked = false;
						break;
					}
				}
			} else if (eventFlags[5]) {
				answersLocked = false;
			}
			if (state == 3) {
				updateRound();
			}
			if (mainPanel != null) {
				mainPanel.update(delta);
			} else if (secondaryPanel != null) {
				secondaryPanel.update(delta);
			}
			if (!noAnimation) {
				updateSubState(delta, nextEvents);
			}
			expireFeedback();
			// lastTime keeps the raw player time, or the clock when music is off, for next frame's
			// repeat test.
			lastTime = time;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Marks tracks whose active event changed and reacts to events that ended unanswered.
	private int[][] updateFlags(int[][] current, int[][] previous) {
		if (current != null && previous != null) {
			for (int i = 0; i < current.length; i++) {
				// The flag is set when the track's event differs by reference from last frame: one
				// appearing after null, or one event replacing another with no gap between.
				if (current[i] != null && previous[i] == null || current[i] != null && previous[i] != null) {
					eventFlags[i] = current[i] != previous[i];
				} else {
					eventFlags[i] = false;
				}
				// An event that has just ended while the last pressed lane shows no feedback
				// counts as missed through onEventEnded.
				if (current[i] == null && previous[i] != null && answers[answerIndex] == 0) {
					onEventEnded(i);
				}
			}
		}
		return current;
	}

	/**
	 * Charges an unanswered event to the combo as result 7, which getComboDelta turns into -1 in
	 * state 1 and -5 in state 2. State 1 counts track 5 events while mainPanel is not playing;
	 * state 2 counts tracks other than 4 and 5.
	 */
	private void onEventEnded(int track) {
		switch (state) {
			case 1:
				if (!mainPanel.isPlaying() && track == 5) {
					addCombo(7);
					return;
				}
				break;
			case 2:
				if (track != 4 && track != 5) {
					addCombo(7);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * subState 0 updates the idle highlight, 1 the light grid, 2 the button animation.
	 */
	private void updateSubState(long delta, int[][][] window) {
		switch (subState) {
			case 0:
				updateIdleHighlight();
				return;
			case 1:
				updateLights(delta, window);
				return;
			case 2:
				buttonPanel.update(delta);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends 2 to buttonPanel while the left lane has an event, else 3 for the right lane, else 1;
	 * the left lane wins when both are active.
	 */
	private void updateIdleHighlight() {
		if (activeEvents == null) {
			return;
		}
		if (activeEvents[leftLane] != null) {
			buttonPanel.apply(2);
			return;
		}
		if (activeEvents[rightLane] != null) {
			buttonPanel.apply(3);
			return;
		}
		buttonPanel.apply(1);
	}

	/**
	 * Runs the turns of state 3 once per frame. Each new track 5 event with no transition takes
	 * one from turnsLeft, and on the opponent's turn it steps turnCursor to show the next move,
	 * going to -1 after the last. At zero the turn passes once the acting panel stops playing: the
	 * opponent hands to the player in the same phase, the player to the opponent in the next
	 * phase, and phase 3 ends the round.
	 */
	private void updateRound() {
		if (finished && mathUtil.isFadeOutDone()) {
			setState(5);
			return;
		}
		if (finished) {
			return;
		}
		if (eventFlags[5] && transitionMode == 0) {
			if (!playerTurn && beatCount % 1 == 0 || playerTurn) {
				turnsLeft--;
			}
			beatCount++;
		}
		if (transitionMode == 0) {
			if (!playerTurn) {
				if (turnsLeft > 0 && eventFlags[5] && beatCount % 1 == 0) {
					if (turnCursor < turnOrder.length - 1) {
						turnCursor++;
						return;
					}
					turnCursor = -1;
					return;
				}
				if (turnsLeft <= 0 && !secondaryPanel.isPlaying()) {
					startPhase(currentPhase, true);
					return;
				}
				if (turnsLeft <= 0) {
					turnCursor = -1;
					return;
				}
			} else if (playerTurn) {
				// If the player has pressed past the last move with beats left, the cursor is
				// cleared and 2 beats remain before the hand-over.
				if (turnCursor >= turnOrder.length && turnsLeft > 0) {
					turnCursor = -1;
					turnsLeft = 2;
					return;
				}
				if (turnsLeft <= 0 && !mainPanel.isPlaying()) {
					startPhase(currentPhase + 1, false);
				}
			}
		}
	}

	/**
	 * Fills lightStates for subState 1: track mode uses track 5 for every lane, state 2 each
	 * lane's own track, and on the opponent's turn the lane of the current move lights with 2
	 * while a track 5 event is active.
	 */
	private void updateLights(long delta, int[][][] window) {
		switch (state) {
			case 1:
				if (trackMode) {
					fillLights(window, true);
					return;
				}
				if (eventFlags[5] && buttonPanel != null) {
					buttonPanel.update(delta);
					return;
				}
				break;
			case 2:
				fillLights(window, false);
				return;
			case 3:
				if (playerTurn && trackMode) {
					fillLights(window, true);
					return;
				}
				if (playerTurn && !trackMode && eventFlags[5] && buttonPanel != null) {
					buttonPanel.update(delta);
					return;
				}
				if (!playerTurn) {
					for (int lane = 0; lane < 4; lane++) {
						lightStates[lane][0] = 1;
						if (activeEvents[5] != null && beatCount % 1 == 0 && turnCursor >= 0 && lane == laneOf(turnOrder[turnCursor])) {
							lightStates[lane][0] = 2;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rows run from 0 at the top to 4 at the bottom, and an event lights the row of its lead time
	 * (start minus clock). Lead 300000 gives offset 550000 and the loop stops at row 1; lead 0
	 * gives row 3 plus row 4 from the test below; lead -250000 gives offset 0 and row 4.
	 */
	private void fillLights(int[][][] window, boolean shared) {
		for (int lane = 0; lane < 4; lane++) {
			int track = shared ? 5 : lane;
			for (int row = 0; row < 5; row++) {
				lightStates[lane][row] = 1;
			}
			for (int n = 0; n < window[track].length; n++) {
				if (window[track][n][0] <= 0) {
					lightStates[lane][4] = 2;
				}
				int offset;
				// Events more than 250000 past their start give a negative offset and light
				// nothing.
				if ((offset = window[track][n][0] + 250000) >= 0) {
					int row = 4;
					// Each row further up stands for another 250000 of lead time.
					for (int limit = 0; row >= 0 && offset > limit; limit += 250000, row--) {}
					if (row >= 0) {
						lightStates[lane][row] = 2;
					}
				}
			}
		}
	}

	/**
	 * Loops the song: once the clock passes the end of track 4's last event, playback restarts (or
	 * the clock returns to 0 without music) and every track's cursor, flag and active event is
	 * cleared so matching begins from the first events again.
	 */
	private void checkLoop(long time) {
		int length = tracks[4].length;
		if (time > tracks[4][length - 1][0] + tracks[4][length - 1][1]) {
			if (progress.musicEnabled) {
				player.restart();
			} else {
				this.playbackTime = 0L;
			}
			for (int i = 0; i < trackCount; i++) {
				if (trackIndex != null) {
					trackIndex[i] = 0;
				}
				if (eventFlags != null) {
					eventFlags[i] = false;
				}
				if (activeEvents != null) {
					activeEvents[i] = null;
				}
			}
		}
	}

	/**
	 * Returns, per track, the event at trackIndex while the clock lies between its start and start
	 * plus duration, both inclusive. Once the clock passes that end the track reports null and its
	 * cursor moves on by one, so the next event is seen on a later call; an empty track or one
	 * whose cursor is -1 stays null.
	 */
	private int[][] collectActiveEvents() {
		int[][] events = new int[trackCount][];
		for (int i = 0; i < trackCount; i++) {
			if (tracks[i].length != 0) {
				if (trackIndex[i] >= 0 && tracks[i][trackIndex[i]][0] <= playbackTime) {
					if (tracks[i][trackIndex[i]][0] + tracks[i][trackIndex[i]][1] >= playbackTime) {
						events[i] = tracks[i][trackIndex[i]];
					} else {
						events[i] = null;
						if (trackIndex[i] < tracks[i].length - 1) {
							trackIndex[i]++;
						} else {
							trackIndex[i] = -1;
						}
					}
				} else {
					events[i] = null;
				}
			}
		}
		return events;
	}

	/**
	 * Draws by state over paintBackground; while paused it draws the current panel and the pause
	 * panel instead, and the settings overlay goes on top only when not paused.
	 */
	public final void paint(Graphics graphics) {
		if (!noAnimation && mainPanel == null && secondaryPanel == null && (paused || state != 3 && state != 1 && state != 2)) {
			paintBackground(graphics);
			mathUtil.paintLoading(graphics);
			return;
		}
		if (paused) {
			if (progress.mode != 4) {
				paintBackground(graphics);
			}
			if (!scrolling && mainPanel != null) {
				mainPanel.paint(graphics);
			} else if (!scrolling && secondaryPanel != null) {
				secondaryPanel.paint(graphics);
			}
			paintPauseMenu(graphics);
			return;
		}
		switch (state) {
			case 1:
			case 2:
				paintBackground(graphics);
				mainPanel.paint(graphics);
				paintHud(graphics);
				break;
			case 3:
				paintBackground(graphics);
				// Panels are hidden while the turn icons scroll; the opponent's view adds the
				// corner marker.
				if (!scrolling && mainPanel != null) {
					mainPanel.paint(graphics);
				} else if (!scrolling && secondaryPanel != null) {
					secondaryPanel.paint(graphics);
					drawTurnIndicator(graphics);
				}
				// While a transition runs, its bars and icons replace the HUD.
				if (transitionMode != 0) {
					paintTransition(graphics);
					break;
				}
				if (playerTurn) {
					paintHud(graphics);
				}
				break;
			case 4:
				paintBackground(graphics);
				paintModeMenu(graphics);
				mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
				break;
			case 5:
				paintBackground(graphics);
				if (!scrolling && mainPanel != null) {
					mainPanel.paint(graphics);
				} else if (!scrolling && secondaryPanel != null) {
					secondaryPanel.paint(graphics);
				}
				paintResults(graphics);
				mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
				break;
			case 6:
				if (!noAnimation) {
					paintBackground(graphics);
				}
				mathUtil.paintTitledMessage(graphics, messageId);
				mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
				break;
			case 14:
				paintBackground(graphics);
				mathUtil.paintTitledMessage(graphics, 207);
				mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
				break;
			default:
				break;
		}
		if (mathUtil.overlayShown) {
			mathUtil.drawSettings(graphics);
		}
	}

	/**
	 * Fills a triangle pointing down in the bottom-right corner, 10 pixels wide and 5 high.
	 */
	private void drawTurnIndicator(Graphics graphics) {
		int width = mathUtil.getWidth();
		int height = mathUtil.getHeight();
		graphics.setColor(16564740);
		graphics.fillTriangle(width - 11, height - 6, width - 1, height - 6, width - 6, height - 1);
	}

	/**
	 * Draws the pause panel chosen by panelState: 1 the combo list, 2 settings, 3 the option list,
	 * 5 instructions, 6 and 7 a dialog.
	 */
	private final void paintPauseMenu(Graphics graphics) {
		switch (this.panelState) {
			case 1:
				paintComboList(graphics);
				mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
				break;
			case 2:
				mathUtil.drawSettings(graphics);
				return;
			case 3:
				{
					GraphicsState.save(graphics);
					int contentWidth = mathUtil.getContentWidth();
					int contentHeight = mathUtil.getHeight() - mathUtil.barHeight();
					int contentX = mathUtil.getLeft();
					int padding = MathUtil.padding();
					int centerLine = contentX + (contentWidth >> 1);
					int top = mathUtil.paintPanel(graphics, 20, contentX, 0, contentWidth, contentHeight);
					graphics.setClip(contentX, 0, contentWidth, contentHeight);
					int gap = font.height >> 2;
					int rowHeight = font.height + gap;
					int length = pauseMenuIds.length;
					// Centres the list below the panel title: the rows take count * rowHeight less
					// the last gap, with one row fewer when noAnimation hides entry 55.
					int rowY = top + (contentHeight - top - (padding << 1) - ((noAnimation ? length - 1 : length) * rowHeight - gap) >> 1);
					for (int i = 0; i < length; i++) {
						if (!noAnimation || pauseMenuIds[i] != 55) {
							if (noAnimation && pauseMenuIds[i] == 52) {
								i++;
							}
							if (optionCursor == i) {
								graphics.setColor(1875456);
								graphics.fillRect(mathUtil.getLeft() + MathUtil.padding(), rowY, mathUtil.getContentWidth() - MathUtil.padding() * 2, font.height);
							}
							mathUtil.drawString(graphics, pauseMenuIds[i], optionCursor == i ? boldFont : font, centerLine, rowY, 17);
							rowY += rowHeight;
						}
					}
					graphics.setClip(0, 0, mathUtil.getWidth(), mathUtil.getHeight());
					mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
					GraphicsState.restore(graphics);
					return;
				}
			case 5:
				mathUtil.paintInstructions(graphics);
				return;
			case 6:
			case 7:
				mathUtil.paintDialog(graphics);
				mathUtil.paintSoftkeys(graphics, leftSoftkey, rightSoftkey);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the combo meter on the right edge (anchor 10 is RIGHT | VCENTER) and money at the top
	 * left; money shows startMoney plus the running score, while results adds the score to
	 * progress only later.
	 */
	private final void paintHud(Graphics graphics) {
		int width = mathUtil.getWidth();
		int height = mathUtil.getHeight();
		if (state != 11) {
			drawLevelMeter(graphics, comboLevel, width - 1, height >> 1, 10);
			mathUtil.drawMoney(graphics, 1, 1, startMoney + totalScore, 20);
		}
		if (!noAnimation) {
			drawPercentMeter(graphics, percent, 1, height >> 1, 6);
			// At most one side panel is drawn per frame, the left one first.
			if (leftPanel != null && rightPanel != null) {
				if (leftPanel.visible) {
					leftPanel.paint(graphics);
				} else if (rightPanel.visible) {
					rightPanel.paint(graphics);
				}
			} else if (rightPanel != null && rightPanel.visible) {
				rightPanel.paint(graphics);
			} else if (leftPanel != null && leftPanel.visible) {
				leftPanel.paint(graphics);
			}
		}
		drawTurnIndicator(graphics);
	}

	/**
	 * Fills a column inside image 7 from its bottom in proportion to value out of 100: with an
	 * image 60 high and a bottom inset of 5, value 50 gives 50 * 54 / 100 = 27 pixels. The seven
	 * narrow rects are the column's coloured stripes.
	 */
	private final void drawPercentMeter(Graphics graphics, int value, int x, int y, int anchor) {
		Image image = Resources.getImage(7);
		int[] position = MathUtil.anchorPosition(x, y, image.getWidth(), image.getHeight(), anchor);
		graphics.drawImage(image, position[0], position[1], 20);
		int height = Resources.getImage(7).getHeight();
		int fill = FixedMath.div(FixedMath.mul(value << 16, height - UiConstants.meterInsets[1] - 1 << 16), 6553600) >> 16;
		int fillY = position[1] + height - fill - UiConstants.meterInsets[1];
		int fillX = position[0] + UiConstants.meterInsets[0];
		graphics.setColor(94609);
		graphics.fillRect(fillX + 1, fillY, 1, fill);
		graphics.setColor(40918);
		graphics.fillRect(fillX + 2, fillY, 2, fill);
		graphics.fillRect(fillX + 5, fillY, 1, fill);
		graphics.setColor(65535);
		graphics.fillRect(fillX + 4, fillY, 1, fill);
		graphics.setColor(544866);
		graphics.fillRect(fillX, fillY, 1, fill);
		graphics.fillRect(fillX + 6, fillY, 1, fill);
	}

	/**
	 * Draws score, perfect bonus, progress bonus, pass bonus, total, money and percent in that
	 * order, skipping bonuses of 0; getResultsHeight counts the same rows so the panel fits.
	 * Anchors 20 and 24 put labels at the left margin and values at the right one.
	 */
	private final void paintResults(Graphics graphics) {
		GraphicsState.save(graphics);
		int titleId = passed ? 11 : 10;
		int contentX = mathUtil.getLeft();
		int contentWidth = mathUtil.getContentWidth();
		int panelHeight = getResultsHeight();
		int top = (mathUtil.getHeight() - mathUtil.barHeight() >> 1) - (panelHeight >> 1);
		int margin = contentWidth >> 4;
		int left = contentX + margin;
		int right = contentX + contentWidth - margin;
		int rowY = mathUtil.paintPanel(graphics, titleId, contentX, top, contentWidth, panelHeight);
		mathUtil.drawString(graphics, 13, font, left, rowY, 20);
		MathUtil.drawText(graphics, new StringBuffer().append(displayScore).append(" ").append(mathUtil.getString(133)).toString(), boldFont, right, rowY, 24);
		rowY += font.height;
		if (perfectBonus > 0) {
			mathUtil.drawString(graphics, 16, font, left, rowY, 20);
			MathUtil.drawText(graphics, new StringBuffer().append(perfectBonus).append(" ").append(mathUtil.getString(133)).toString(), boldFont, right, rowY, 24);
			rowY += font.height;
		}
		if (progressBonus > 0) {
			mathUtil.drawString(graphics, 15, font, left, rowY, 20);
			MathUtil.drawText(graphics, new StringBuffer().append(progressBonus).append(" ").append(mathUtil.getString(133)).toString(), boldFont, right, rowY, 24);
			rowY += font.height;
		}
		if (passBonus > 0) {
			mathUtil.drawString(graphics, 17, font, left, rowY, 20);
			MathUtil.drawText(graphics, new StringBuffer().append(passBonus).append(" ").append(mathUtil.getString(133)).toString(), boldFont, right, rowY, 24);
			rowY += font.height;
		}
		mathUtil.drawString(graphics, 14, font, left, rowY, 20);
		MathUtil.drawText(graphics, new StringBuffer().append(totalScore).append(" ").append(mathUtil.getString(133)).toString(), boldFont, right, rowY, 24);
		int moneyY = rowY + font.height;
		mathUtil.drawString(graphics, 18, font, left, moneyY, 20);
		MathUtil.drawText(graphics, new StringBuffer().append(progress.money).append(" ").append(mathUtil.getString(133)).toString(), boldFont, right, moneyY, 24);
		int percentY = moneyY + font.height;
		String percentText = new StringBuffer().append(" ").append(percent).append(" %").toString();
		mathUtil.drawString(graphics, 19, boldFont, left, percentY, 20);
		MathUtil.drawText(graphics, percentText, font, right, percentY, 24);
	}

	/**
	 * Lists menuOptionCount modes, each two font lines high with its progress bar, shifted down by
	 * an eighth of the height; modes that isModeUnlocked rejects use dimFont. The overall progress
	 * bar and its label sit at the bottom.
	 */
	private final void paintModeMenu(Graphics graphics) {
		GraphicsState.save(graphics);
		int contentWidth = mathUtil.getContentWidth();
		int contentHeight = mathUtil.getHeight() - mathUtil.barHeight();
		int contentX = mathUtil.getLeft();
		int top = mathUtil.paintPanel(graphics, modeMenuTitleId, contentX, 0, contentWidth, contentHeight);
		graphics.setClip(contentX, 0, contentWidth, contentHeight);
		int padding = MathUtil.padding();
		int barWidth = contentWidth - (contentWidth >> 3);
		int barX = contentX + (contentWidth - barWidth >> 1);
		int rowY = top;
		int rowHeight = this.font.height * 2;
		int textHeight = boldFont.height + 4 + 4;
		int offset = contentHeight >> 3;
		for (int i = 0; i < menuOptionCount; i++) {
			BitmapFont rowFont = this.font;
			if (menuCursor == i) {
				rowFont = boldFont;
				graphics.setColor(1875456);
				graphics.fillRect(contentX + padding, rowY + offset, contentWidth - (padding << 1), rowHeight);
			}
			int textY = rowY + (rowHeight - textHeight >> 1);
			int mode = getModeIndex(i);
			int modeProgress = progress.getModeProgress(progress.mode, mode);
			boolean unlocked = progress.isModeUnlocked(mode);
			if (!unlocked) {
				rowFont = dimFont;
			}
			mathUtil.drawString(graphics, menuOptionIds[i], rowFont, contentX + (contentWidth >> 1), textY + offset, 17);
			MathUtil.drawProgressBar(graphics, barX, textY + (rowFont.height + 4) + offset, barWidth, modeProgress);
			rowY += rowHeight + 1;
		}
		int overall = progress.getOverallProgress();
		int barY = contentHeight - 4 - MathUtil.padding() - (this.font.height >> 1);
		MathUtil.drawProgressBar(graphics, barX, barY, barWidth, overall);
		int labelY = barY - (this.font.height + (this.font.height >> 2));
		mathUtil.drawString(graphics, 8, boldFont, contentX + (contentWidth >> 1), labelY, 17);
		GraphicsState.restore(graphics);
	}

	/**
	 * Maps an option's id to the mode number progress uses: 104 to 0, 106 to 1 and 107 to 2, each
	 * played in state mode + 1. Other ids and options out of range give -1.
	 */
	private final int getModeIndex(int option) {
		if (option >= 0 && option < menuOptionCount) {
			switch (menuOptionIds[option]) {
				case 104:
					return 0;
				case 106:
					return 1;
				case 107:
					return 2;
				default:
					return -1;
			}
		}
		return -1;
	}

	/**
	 * Fills with backgroundColor, draws trackImage clipped to the top half, then the background
	 * bottom-centred at imageY (anchor 33 is BOTTOM | HCENTER) and the buttons at baseY.
	 */
	private final void paintBackground(Graphics graphics) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, mathUtil.getWidth(), mathUtil.getHeight());
		graphics.setClip(0, 0, mathUtil.getWidth(), mathUtil.getHeight() >> 1);
		graphics.drawImage(trackImage, 0, 0, 20);
		graphics.setClip(0, 0, mathUtil.getWidth(), mathUtil.getHeight());
		graphics.drawImage(background, mathUtil.getWidth() >> 1, imageY, 33);
		drawButtons(graphics, mathUtil.getWidth() >> 1, baseY, 33);
	}

	/**
	 * Stacks up to 7 bands behind image 97, starting 9 pixels above its bottom edge; later bands
	 * overdraw the top of earlier ones, so colours[0] ends at the bottom. An image 73 high gives
	 * step (73 - 17) / 7 = 8, and level 3 fills 24 pixels as three 8-pixel bands, colours[2] on
	 * top.
	 */
	private static void drawLevelMeter(Graphics graphics, int value, int x, int y, int anchor) {
		int level = MathUtil.clamp(value, 0, 7);
		Image image = Resources.getImage(97);
		int step = (image.getHeight() - 9 - 8) / 7;
		int fillHeight = level * step;
		int top = y + (image.getHeight() >> 1) - 9 - fillHeight;
		int[][] colors = {{4129026, 7802640, 5636353}, {4129026, 7802640, 5636353}, {8848643, 15018305, 15204380},
				{8848643, 15018305, 15204380}, {14953216, 16485659, 16738048}, {14953216, 16485659, 16738048},
				{16749058, 16707196, 16707072}};
		for (int i = 0; i < level; i++) {
			graphics.setColor(colors[i][0]);
			graphics.fillRect(x - 8, top, 5, fillHeight - step * i);
			graphics.setColor(colors[i][1]);
			graphics.fillRect(x - 8 + 1, top, 4, fillHeight - step * i);
			graphics.setColor(colors[i][2]);
			graphics.fillRect(x - 8 + 2, top, 3, fillHeight - step * i);
		}
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws the button area by subState and state. In play outside track mode, except in state 2,
	 * the whole panel is drawn; otherwise each of the 20 cells is drawn as frame row * 4 + lane
	 * with its lightStates value, the bottom row showing 4 for a hit and 3 for a miss. On the
	 * opponent's turn every row of a lane takes its row 0 value.
	 */
	private final void drawButtons(Graphics graphics, int x, int y, int anchor) {
		if (subState == 0) {
			drawIdleButtons(graphics, x, y, anchor);
			return;
		}
		if (subState == 2) {
			mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
			return;
		}
		switch (state) {
			case 1:
			case 2:
			case 3:
				if (state == 3 && playerTurn || state != 3) {
					if (state != 2 && !trackMode) {
						mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
						return;
					}
					if (subState == 1) {
						for (int lane = 0; lane < 4; lane++) {
							for (int row = 0; row < 5; row++) {
								int frame = row * 4 + lane;
								if (row == 4 && answers[lane] != 0) {
									lightStates[lane][row] = answers[lane] == 1 ? 4 : 3;
								}
								buttonPanel.setSequence(frame, null, -1, false, true);
								buttonPanel.apply(lightStates[lane][row]);
								mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
							}
						}
						return;
					}
					break;
				}
				if (state == 3 && !playerTurn) {
					for (int lane = 0; lane < 4; lane++) {
						for (int row = 0; row < 5; row++) {
							buttonPanel.setSequence(row * 4 + lane, null, -1, false, true);
							buttonPanel.apply(lightStates[lane][0]);
							mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
						}
					}
				}
				break;
			case 4:
			case 5:
			case 6:
			case 14:
				mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the base panel, overlays animation 16 for a left-lane press and 19 for a right-lane
	 * press with 4 for a hit or 3 for a miss, then restores animation 20 for the next frame.
	 */
	private final void drawIdleButtons(Graphics graphics, int x, int y, int anchor) {
		mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
		if (answers[leftLane] != 0) {
			buttonPanel.setAnimation(16);
			buttonPanel.apply(answers[leftLane] == 1 ? 4 : 3);
			mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
		}
		if (answers[rightLane] != 0) {
			buttonPanel.setAnimation(19);
			buttonPanel.apply(answers[rightLane] == 1 ? 4 : 3);
			mathUtil.drawPanel(graphics, buttonPanel, x, y, anchor);
		}
		if (buttonPanel.getAnimation() != 20) {
			buttonPanel.setAnimation(20);
		}
	}

	/**
	 * Pausing saves the softkeys for resume, opens the option list during play and pauses audio. A
	 * second call while paused does nothing, so the saved softkeys are not replaced by the pause
	 * menu's.
	 */
	public final void onHide() {
		if (!paused) {
			savedLeftSoftkey = leftSoftkey;
			savedRightSoftkey = rightSoftkey;
			if (isInGame()) {
				optionCursor = 0;
				setPanelState(3);
			}
			paused = true;
			player.pause();
		}
	}

	private final boolean isInGame() {
		if (state != 11 && state != 2 && state != 1 && state != 3) {
			return false;
		}
		return true;
	}

	/**
	 * Clears the pause only outside play; during play the screen stays paused until an option
	 * resumes it.
	 */
	public final void onShow() {
		if (!isInGame()) {
			paused = false;
		}
	}

	/**
	 * With restartMusic the player resumes musicId from playbackTime; panelState 4 restores the
	 * saved softkeys, and a turn label that was scrolling is set up again.
	 */
	private void resume(boolean restartMusic) {
		if (paused) {
			paused = false;
			if (restartMusic && progress.musicEnabled) {
				player.resume(musicId, 1, playbackTime);
			}
			setPanelState(4);
			if (state == 3 && scrolling) {
				showTurnLabel();
			}
		}
	}

	/**
	 * Stops audio and drops panels, images and loaded resources; init loads them again on the next
	 * entry.
	 */
	public final void release() {
		paused = true;
		active = false;
		player.stop();
		mainPanel = null;
		secondaryPanel = null;
		buttonPanel = null;
		leftPanel = null;
		rightPanel = null;
		background = null;
		trackImage = null;
		cachedText = null;
		player.reset();
		Resources.clear();
	}

	// Collects, per track, the events inside the window [-behind, ahead) relative to the playback time.
	private int[][][] collectWindow(int ahead, int behind) {
		Vector[] vectors = new Vector[trackCount];
		int[][][] window = new int[trackCount][][];
		for (int track = 0; track < trackCount; track++) {
			vectors[track] = new Vector();
			for (int n = 0; n < tracks[track].length; n++) {
				int start = tracks[track][n][0] - (int) playbackTime;
				int duration = tracks[track][n][1];
				// An event is kept while it starts before ahead and ends no more than behind ago;
				// the scan breaks at the first event starting after ahead, so later entries of
				// that track are not looked at.
				if (start < ahead && start + duration >= -behind) {
					vectors[track].addElement(new Integer(n));
				} else if (start > ahead) {
					break;
				}
			}
		}
		for (int track = 0; track < vectors.length; track++) {
			window[track] = new int[vectors[track].size()][2];
			for (int n = 0; n < vectors[track].size(); n++) {
				int index = ((Integer) vectors[track].elementAt(n)).intValue();
				// Starts are stored relative to the clock, as the lead times fillLights reads.
				window[track][n][0] = tracks[track][index][0] - (int) playbackTime;
				window[track][n][1] = tracks[track][index][1];
			}
		}
		return window;
	}

	public final void handleKeys(int keys) {
		if (keys == 0) {
			return;
		}
		// Bits 1 and 2 are the left and right softkeys; leftSoftkey and rightSoftkey hold the label ids
		// set by setSoftkeys, so softkey becomes that id.
		int softkey = 0;
		if ((keys & 1) != 0) {
			softkey = leftSoftkey;
		} else if ((keys & 2) != 0) {
			softkey = rightSoftkey;
		}
		// Keys are dropped under the same loading condition update and paint test.
		if (!noAnimation && mainPanel == null && secondaryPanel == null && (paused || state != 3 && state != 1 && state != 2)) {
			mathUtil.clearKeys();
			return;
		}
		if (paused) {
			handlePauseKeys(softkey, keys);
			return;
		}
		// With the settings overlay open, keys go to it; when it returns true in state 12 the text
		// box is opened again with cachedText.
		if (mathUtil.overlayShown) {
			if (mathUtil.handleSettingsKey(keys) && state == 12) {
				mathUtil.openTextBox(cachedText, font, ratingIndex);
				return;
			}
		} else {
			switch (state) {
				case 1:
				case 2:
				case 3:
				case 11:
					handleGameKeys(softkey, keys);
					break;
				case 4:
					handleModeMenuKeys(softkey, keys);
					break;
				case 5:
					handleResultKeys(softkey, keys);
					break;
				case 6:
					handleTipKeys(softkey, keys);
					break;
				case 10:
				case 13:
					if (softkey == 89) {
						setState(9);
					} else if (softkey == 90 || softkey == 87) {
						setState(8);
					}
					mathUtil.clearKeys();
					break;
				case 12:
					if (softkey == 62 || (keys & 0x804) != 0) {
						for (int i = 0; i < 4; i++) {
							panels[i].apply(1);
						}
						setState(8);
					}
					mathUtil.clearKeys();
					break;
				case 14:
					if (87 == softkey) {
						setState(4);
					} else if ((keys & 0x100) == 0 && (keys & 0x20) == 0) {
						if ((keys & 0x4000) != 0 || (keys & 0x40) != 0) {
							mathUtil.scroll(false);
						}
					} else {
						mathUtil.scroll(true);
					}
					mathUtil.clearKeys();
					break;
				default:
					break;
			}
			// In the menu-like states a key with bit 0x20000 opens the settings overlay.
			if ((state == 4 || state == 12 || state == 5 || state == 7 || state == 9 || state == 8) && (keys & 0x20000) != 0) {
				mathUtil.setOverlayShown(true);
				mathUtil.clearKeys();
			}
		}
	}

	/**
	 * Other keys scroll the message; confirming (softkey 62 or a key in 0x804) marks this tip as
	 * shown, clears messageIcon and enters the state showTip held back.
	 */
	private void handleTipKeys(int softkey, int keys) {
		if (softkey != 62 && (keys & 0x804) == 0) {
			mathUtil.scrollMessage(keys);
		} else {
			progress.markTipShown(messageIcon);
			messageIcon = -1;
			setState(stateAfterTip);
		}
		mathUtil.clearKeys();
	}

	/**
	 * Moves menuCursor through menuOptionCount entries with wrap-around: back from 0 gives
	 * menuOptionCount - 1. Confirming a locked mode does nothing for 104 and 106, and for 107
	 * shows the message of state 14.
	 */
	private void handleModeMenuKeys(int softkey, int keys) {
		if (softkey == 87) {
			mathUtil.changeScreen(5);
		}
		if ((keys & 0x4040) != 0) {
			menuCursor = (menuCursor + 1) % menuOptionCount;
		} else if ((keys & 0x120) != 0) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuOptionCount + menuCursor;
			}
		}
		if ((keys & 0x804) != 0 || softkey == 86) {
			switch (menuOptionIds[menuCursor]) {
				case 104:
					if (progress.isModeUnlocked(0)) {
						setState(1);
					}
					break;
				case 106:
					if (progress.isModeUnlocked(1)) {
						setState(2);
					}
					break;
				case 107:
					if (progress.isModeUnlocked(2)) {
						setState(3);
						break;
					}
					setState(14);
					break;
				default:
					break;
			}
		}
		mathUtil.clearKeys();
	}

	/**
	 * In the option list the cursor wraps over pauseMenuIds, skipping entry 55 when noAnimation as
	 * paintPauseMenu does, and confirming runs the entry's action. The other panels return to the
	 * option list on their own close keys.
	 */
	private void handlePauseKeys(int softkey, int keys) {
		if (panelState == 3) {
			if ((keys & 0x4040) != 0) {
				do {
					optionCursor = (optionCursor + 1) % pauseMenuIds.length;
					if (noAnimation && pauseMenuIds[optionCursor] == 52) {
						optionCursor++;
					}
				} while (noAnimation && pauseMenuIds[optionCursor] == 55);
			} else if ((keys & 0x120) != 0) {
				do {
					optionCursor--;
					if (optionCursor < 0) {
						optionCursor = pauseMenuIds.length + optionCursor;
					}
					if (noAnimation && pauseMenuIds[optionCursor] == 52) {
						optionCursor--;
					}
					if (optionCursor < 0) {
						optionCursor = pauseMenuIds.length + optionCursor;
					}
					if (optionCursor < 0) {
						optionCursor = pauseMenuIds.length + optionCursor;
					}
				} while (noAnimation && pauseMenuIds[optionCursor] == 55);
			}
			if (softkey == 87) {
				resume(true);
			} else if (softkey == 86 || (keys & 0x804) != 0) {
				switch (pauseMenuIds[optionCursor]) {
					case 51:
						resume(true);
						break;
					case 52:
						quitToMenu();
						break;
					case 53:
						setPanelState(7);
						break;
					// Entry 54 resumes without music and goes straight to results, or to state 12
					// when noAnimation.
					case 54:
						resume(false);
						if (noAnimation) {
							setState(12);
							break;
						}
						setState(5);
						break;
					case 55:
						setPanelState(1);
						break;
					case 56:
						setPanelState(2);
						break;
					case 58:
						setPanelState(5);
						break;
					default:
						break;
				}
			}
			mathUtil.clearKeys();
			return;
		}
		if (panelState == 2) {
			if (mathUtil.handleSettingsKey(keys)) {
				setPanelState(3);
				return;
			}
		} else if (panelState == 5) {
			if (mathUtil.handleInstructionKeys(keys)) {
				setPanelState(3);
				return;
			}
		} else {
			if (panelState == 1) {
				if (softkey == 87) {
					setPanelState(3);
				}
				if ((keys & 0x4040) != 0) {
					moveComboSelection(false);
				} else if ((keys & 0x120) != 0) {
					moveComboSelection(true);
				}
				mathUtil.clearKeys();
				return;
			}
			if (panelState == 6) {
				if (softkey == 62 || (keys & 0x804) != 0) {
					setPanelState(3);
				}
				mathUtil.clearKeys();
				return;
			}
			if (panelState == 7) {
				if (softkey == 89) {
					mathUtil.changeScreen(2);
				} else if (softkey == 90) {
					setPanelState(3);
				}
				mathUtil.clearKeys();
			}
		}
	}

	/**
	 * Re-enters the current play state by way of state 4 (7 when noAnimation), whose entry resets
	 * the round. If a panel still exists the saved state is entered at once; otherwise state 4
	 * reloads the character sprite and onLoaded enters pendingState when it arrives.
	 */
	private void quitToMenu() {
		pendingState = state;
		if (!noAnimation) {
			setState(4);
		} else {
			setState(7);
		}
		if (paused) {
			paused = false;
			setPanelState(4);
		}
		if (mainPanel != null || secondaryPanel != null) {
			setState(pendingState);
			pendingState = -1;
		}
	}

	/**
	 * Confirming leaves results: a pass at stage 2 with a progress bonus changes to screen 4,
	 * anything else returns to the mode menu.
	 */
	private void handleResultKeys(int softkey, int keys) {
		if ((keys & 0x804) != 0 || softkey == 62) {
			if (passed && progress.stage == 2 && progress.hasProgressBonus()) {
				mathUtil.changeScreen(4);
			} else {
				setState(4);
			}
		}
		mathUtil.clearKeys();
	}

	/**
	 * Turns a press into a panel action: checkHit decides hit or miss for the lane, giving 1, 2, 4
	 * or 8 for hits and 32, 64, 128 or 256 for misses, and the first matching mask wins.
	 * mainPanel.apply returns a result scored by addScore before addCombo, so a level change
	 * alters the multiplier from the next press.
	 */
	private void handleGameKeys(int softkey, int keys) {
		int action = 0;
		if (softkey == 63) {
			onHide();
			mathUtil.clearKeys();
			return;
		}
		// Presses count outside the final subState, with no transition, and in state 3 while a
		// move is current and the round is not finished.
		if (subState != 2 && transitionMode == 0 && (state != 3 || turnCursor >= 0 && !finished) && (state != 11 || countdownA > 0)) {
			if ((keys & 0x120) != 0) {
				if (checkHit(288)) {
					action = 4;
				} else {
					action = 128;
				}
			} else if ((keys & 0x408) != 0) {
				if (checkHit(1032)) {
					action = 1;
				} else {
					action = 32;
				}
			} else if ((keys & 0x1010) != 0) {
				if (checkHit(4112)) {
					action = 2;
				} else {
					action = 64;
				}
			} else if ((keys & 0x4040) != 0) {
				if (checkHit(16448)) {
					action = 8;
				} else {
					action = 256;
				}
			}
			mathUtil.clearKeys();
			if (action != 0 && mainPanel != null && state != 11) {
				mainPanel.setLevel(comboLevel + 1 >> 1);
				int result = mainPanel.apply(action);
				addScore(result);
				addCombo(result);
				percent = computePercent();
				// In the last phase, once the random moves are answered (checkHit has moved
				// turnCursor up to comboStart), the panel's sequence is cleared and the current
				// combo's bit is added to unlockedMask for the moves that follow.
				if (state == 3 && turnsLeft > 0 && turnCursor == comboStart && currentPhase == 2 && playerTurn) {
					mainPanel.clearSequence();
					mainPanel.unlockedMask = progress.getUnlockedMask() | 1 << GameProgress.currentComboIndex();
				}
				answersLocked = true;
				return;
			}
			if (action != 0 && state == 11) {
				mainPanel.apply(action);
				percent = computePercent();
				answersLocked = true;
			}
			return;
		}
		mathUtil.clearKeys();
	}

	/**
	 * Changes comboValue only in subState 1. hasBonusC halves losses with an arithmetic shift (-5
	 * becomes -3) and adds one to gains (2 becomes 3); the value is clamped to 0 and 44 and a new
	 * level updates nextMultiplier.
	 */
	private void addCombo(int result) {
		if (subState == 1) {
			int delta = getComboDelta(result);
			if (hasBonusC && delta < 0) {
				delta >>= 1;
			} else if (hasBonusC && delta > 0) {
				delta++;
			}
			comboValue += delta;
			comboValue = MathUtil.clamp(comboValue, 0, comboThresholds[comboThresholds.length - 1]);
			int level = getLevelFor(comboValue);
			if (level != comboLevel) {
				comboLevel = level;
				int multiplier = computeMultiplier();
				if (multiplier != nextMultiplier) {
					nextMultiplier = multiplier;
				}
			}
		}
	}

	/**
	 * Combo change for a panel result in the current state: in state 1 results 1 to 3 gain only on
	 * a streak and 4 costs 20; in states 2 and 3 any result but 5, 6 and 7 gains 1 or 5.
	 */
	private final int getComboDelta(int result) {
		switch (state) {
			case 1:
				switch (result) {
					case 0:
						return 1;
					case 1:
						if (streakFlag) {
							return 2;
						}
						return 0;
					case 2:
						if (streakFlag) {
							return 3;
						}
						return 0;
					case 3:
						if (streakFlag) {
							return 4;
						}
						return 0;
					case 4:
						return -20;
					case 5:
					case 8:
						return -5;
					case 6:
						return -2;
					case 7:
						return -1;
					default:
						return 0;
				}
			case 2:
				switch (result) {
					case 5:
					case 6:
						return -10;
					case 7:
						return -5;
					default:
						return 1;
				}
			case 3:
				switch (result) {
					case 5:
					case 6:
						return -10;
					case 7:
						return -5;
					default:
						return 5;
				}
			default:
				break;
		}
		return 0;
	}

	/**
	 * Level 0 gives 1, levels 1 and 2 give 2, 3 and 4 give 3, 5 and 6 give 4, and 7 gives 5.
	 */
	private int computeMultiplier() {
		return (comboLevel + 1 >> 1) + 1;
	}

	/**
	 * Stage-0 points for a graded result: the weight over 10 without a streak, so grade 2 with
	 * weight 20 gives 2, or over level - grade + 1 with one, where level is (comboLevel + 1) >> 1;
	 * comboLevel 3 and grade 1 give 10 / 2 = 5. Other grades give 0.
	 */
	private int computePoints(int grade) {
		int level = comboLevel + 1 >> 1;
		int bonus = 0;
		int weight;
		switch (grade) {
			case 1:
				weight = 10;
				break;
			case 2:
				weight = 20;
				break;
			case 3:
				weight = 40;
				break;
			case 4:
				weight = 100;
				break;
			default:
				return 0;
		}
		// Fixed-point 16.16: weight scaled by 100 / divisor.
		int ratio = FixedMath.div(6553600, (streakFlag ? level - grade + 1 : 10) << 16);
		return FixedMath.mul(FixedMath.div(ratio, 6553600), weight << 16) >> 16;
	}

	/**
	 * Takes the multiplier left by the previous combo change, plus one with hasBonusB, and adds
	 * points only in subState 1: 1, 10, 20, 30 or 100 times the multiplier for results 0 to 4,
	 * with result 0 worth 5 in state 3. Result 3 at multiplier 2 adds 60.
	 */
	private void addScore(int result) {
		scoreMultiplier = nextMultiplier;
		if (hasBonusB) {
			scoreMultiplier++;
		}
		if (subState != 1) {
			return;
		}
		int grade = -1;
		switch (result) {
			case 0:
				grade = 0;
				totalScore += (state == 3 ? 5 : 1) * scoreMultiplier;
				break;
			case 1:
				totalScore += 10 * scoreMultiplier;
				grade = 1;
				break;
			case 2:
				totalScore += 20 * scoreMultiplier;
				grade = 2;
				break;
			case 3:
				totalScore += 30 * scoreMultiplier;
				grade = 3;
				break;
			case 4:
				totalScore += 100 * scoreMultiplier;
				grade = 4;
				break;
			default:
				break;
		}
		// A graded hit from a new move id continues the streak; repeating the move graded last
		// clears streakFlag but keeps streakCount.
		if (grade > 0) {
			if (lastMoveId == mainPanel.moveId) {
				streakFlag = false;
			} else {
				streakCount++;
				streakFlag = true;
				lastMoveId = mainPanel.moveId;
			}
		}
		// bestGrade only rises within a round; the achievements are granted only at stage 0.
		if (grade > bestGrade) {
			bestGrade = grade;
			if (progress.stage == 0) {
				if (bestGrade > 0) {
					progress.unlockAchievement(7);
				}
				if (bestGrade == 4) {
					progress.unlockAchievement(8);
				}
			}
		}
		if (progress.stage == 0) {
			earnedPoints += computePoints(result);
		}
	}

	/**
	 * Maps the combo value onto comboThresholds: below 6 is level 0, 6 to 13 level 1, 34 to 43 level
	 * 6, and 44 or more level 7.
	 */
	private int getLevelFor(int value) {
		for (int i = 0; i < comboThresholds.length - 1; i++) {
			if (value >= comboThresholds[i] && value < comboThresholds[i + 1]) {
				return i + 1;
			}
		}
		if (value >= comboThresholds[comboThresholds.length - 1]) {
			return 7;
		}
		return 0;
	}

	/**
	 * Clears a lane's feedback 200 after baseDelay past the press, or, once baseDelay has passed,
	 * when that lane gets a new event: with baseDelay 100, a press at 1000 clears after 1300, or
	 * after 1100 on a new event.
	 */
	private void expireFeedback() {
		for (int lane = 0; lane < 4; lane++) {
			if (answers[lane] != 0 && (answerTimes[lane] + baseDelay + 200L < elapsedTime || eventFlags[lane] && answerTimes[lane] + baseDelay < elapsedTime)) {
				answers[lane] = 0;
			}
		}
	}

	/**
	 * Records a press on key's lane and reports whether it hit, leaving 1 or 2 in answers. State 1
	 * needs an event on that lane in subState 0 and any track 5 event later; state 2 uses the
	 * lane's own track and moves correctCount by one either way within 0 and maxCorrect; state 3
	 * needs the key of the current move.
	 */
	private boolean checkHit(int key) {
		try {
			answerIndex = laneOf(key);
			switch (state) {
				case 1:
					answerTimes[answerIndex] = elapsedTime;
					if (subState == 0) {
						for (int lane = 0; lane < laneKeys.length; lane++) {
							if (activeEvents[lane] != null && lane == answerIndex && !answersLocked) {
								answers[answerIndex] = 1;
								return true;
							}
						}
					} else if (subState == 1 && activeEvents[5] != null && !answersLocked) {
						answers[answerIndex] = 1;
						return true;
					}
					answers[answerIndex] = 2;
					return false;
				case 2:
					answerTimes[answerIndex] = elapsedTime;
					if (answerIndex >= 0 && answerIndex < trackCount) {
						boolean hit;
						if (activeEvents[answerIndex] != null && !answersLocked) {
							answers[answerIndex] = 1;
							if (subState == 1) {
								correctCount++;
							}
							hit = true;
						} else {
							answers[answerIndex] = 2;
							if (subState == 1) {
								correctCount--;
							}
							hit = false;
						}
						correctCount = MathUtil.clamp(correctCount, 0, maxCorrect);
						return hit;
					}
					return false;
				case 3:
					if (playerTurn && transitionMode == 0) {
						answerTimes[answerIndex] = elapsedTime;
						boolean hit;
						if (activeEvents[5] != null && turnCursor >= 0 && turnCursor < turnOrder.length && turnOrder[turnCursor] == key && !answersLocked) {
							answers[answerIndex] = 1;
							turnCursor++;
							correctCount++;
							hit = true;
						} else {
							answers[answerIndex] = 2;
							// The cursor advances on a wrong key too, so a miss still uses up the
							// move.
							turnCursor++;
							correctCount--;
							hit = false;
						}
						correctCount = MathUtil.clamp(correctCount, 0, totalMoves);
						return hit;
					}
					return false;
				case 11:
					break;
				default:
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Loads the chosen character's sprite asynchronously; onLoaded(0) then builds mainPanel.
	 */
	private void loadMainSprite() {
		Resources.loadSpriteAsync(getCharacterSpriteId(), getCharacterImageIds(), null, 0, true, this, 0);
	}

	public final void init() {
		// The engine enters this same instance again after release, which leaves it paused in its
		// last state; entering starts from no state, as the first time.
		paused = false;
		state = -1;
		progress = mathUtil.getProgress();
		player = mathUtil.audioPlayer;
		player.reset();
		font = mathUtil.getFont(0);
		boldFont = mathUtil.getFont(2);
		dimFont = mathUtil.getFont(1);
		progress.markGameUnderway();
		// With three ids this leaves two options in the mode menu.
		menuOptionCount = menuOptionIds.length - 1;
		int spriteId = getCharacterSpriteId();
		if (spriteId >= 0) {
			Resources.loadSprite(spriteId, getCharacterImageIds(), null, 0, true);
			// The character sprite is loaded synchronously here; later swaps go through
			// loadSpriteAsync.
			mainPanel = new TrackPanel(1, Resources.getSprite(spriteId), 6);
		}
		activeAudioIds = audioIds;
		trackResourceId = 133;
		activeSpriteIds = spriteIds;
		activeSpriteImageIds = spriteImageIds;
		activeLabelImageIds = labelImageIds;
		opponentSpriteId = 81;
		activeOpponentImageIds = opponentImageIds;
		musicId = audioIds[0];
		panelKind = 3;
		opponentIconId = 31;
		backgroundColor = 79360;
		modeMenuTitleId = 23;
		activePortraitLayerIds = portraitLayerIds;
		activeLandscapeLayerIds = landscapeLayerIds;
		activeLandscapeLayerImages = landscapeLayerImages;
		activePortraitLayerImages = portraitLayerImages;
		activeLayerMasks = layerMasks;
		iconBase = 7;
		maxPoints = 100;
		trackMode = true;
		loadBackgrounds();
		characterIconId = getCharacterIconId();
		Resources.loadImages(new int[]{characterIconId}, false);
		iconBase += 4;
		if (activeAudioIds != null) {
			player.loadAll(activeAudioIds);
		}
		if (!noAnimation) {
			player.load(musicId);
		}
		Resources.loadImages(uiImageIds, false);
		Resources.loadImages(activeLabelImageIds, false);
		Resources.loadImages(meterImageIds, false);
		// loadTrack runs before the first setState, since round entry and update read tracks,
		// trackIndex and beatInterval.
		loadTrack(trackResourceId);
		for (int i = 0; i < activeSpriteIds.length; i++) {
			Resources.registerSprite(activeSpriteIds[i], activeSpriteImageIds[i]);
		}
		if (!noAnimation) {
			// buttonPanel is built before layout, which measures its height.
			buttonPanel = new TrackPanel(7, Resources.getSprite(98), 0);
			buttonPanel.setAnimation(21);
			layout();
		}
		if (!noAnimation) {
			// The character's equipped item sets at most one of the three bonus flags.
			switch (progress.getEquippedItem(progress.characterIndex)) {
				case 180:
					hasBonusA = true;
					break;
				case 181:
					hasBonusB = true;
					break;
				case 182:
					hasBonusC = true;
					break;
				default:
					break;
			}
		}
		if (startInRound) {
			setState(3);
			startInRound = false;
			return;
		}
		if (noAnimation) {
			setState(7);
			return;
		}
		setState(4);
	}

	private void loadTrack(int resourceId) {
		if (resourceId >= 0) {
			readTracks(resourceId);
			maxCorrect = countNotes();
			totalMoves = 0;
			// baseDelay is the duration of track 4's first event scaled down by 1000, the factor
			// by which the clock runs ahead of elapsedTime.
			baseDelay = tracks[4][0][1] / 1000;
			if (tracks[5].length >= 2) {
				// beatInterval spans the first beat's start to the second beat's end: starts 0 and
				// 500000 with duration 100000 give 600.
				beatInterval = (tracks[5][1][0] - tracks[5][0][0] + tracks[5][1][1]) / 1000;
			}
			// totalMoves becomes 3 + 5 + 7 = 15, the move total over all phases.
			for (int i = 0; i < movesPerPhase.length; i++) {
				totalMoves += movesPerPhase[i];
			}
		}
	}

	/**
	 * Index of key in laneKeys, or -1 when it is not a lane key.
	 */
	private int laneOf(int key) {
		for (int i = 0; i < laneKeys.length; i++) {
			if (laneKeys[i] == key) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears the round's cursors, flags, feedback, lights, score, combo, multiplier, streak,
	 * bonuses and transition before a round or the menu. startMoney keeps the money from before
	 * the round so the HUD can add totalScore to it, and a clock of -1 lies before any start of 0
	 * or more.
	 */
	private void resetRound() {
		for (int i = 0; i < trackCount; i++) {
			if (trackIndex != null) {
				trackIndex[i] = 0;
			}
			if (eventFlags != null) {
				eventFlags[i] = false;
			}
			if (activeEvents != null) {
				activeEvents[i] = null;
			}
		}
		for (int lane = 0; lane < 4 && answers != null; lane++) {
			answers[lane] = 0;
		}
		for (int lane = 0; lane < 4; lane++) {
			for (int row = 0; row < 5; row++) {
				lightStates[lane][row] = 1;
			}
		}
		if (mainPanel != null) {
			mainPanel.reset();
		}
		comboValue = 0;
		comboLevel = 0;
		totalScore = 0;
		scoreMultiplier = 1;
		nextMultiplier = 1;
		startMoney = progress.money;
		passBonus = 0;
		progressBonus = 0;
		perfectBonus = 0;
		displayScore = 0;
		correctCount = 0;
		streakCount = 0;
		bestGrade = 0;
		playbackTime = -1L;
		lastTime = -1L;
		percent = 0;
		playerTurn = true;
		lastMoveId = 0;
		earnedPoints = 0;
		transitionMode = 0;
		scrolling = false;
	}

	/**
	 * Counts the events on the four lane tracks that start at or after track 4's first start;
	 * setState uses it as maxCorrect for state 2. Fewer than 3 events on track 4 throw an Error.
	 */
	private int countNotes() {
		if (tracks[4] != null && tracks[4].length >= 3) {
			int count = 0;
			for (int i = 0; i < laneKeys.length; i++) {
				int[][] events = tracks[laneOf(laneKeys[i])];
				for (int n = 0; n < events.length; n++) {
					if (events[n][0] >= tracks[4][0][0]) {
						count++;
					}
				}
			}
			return count;
		}
		throw new Error("Tracks Wrongly formated!!!");
	}

	/**
	 * Reads big-endian ints: the track count, one skipped int, then for each track an event count
	 * and that many start and duration pairs. The cursor and flag arrays are sized to trackCount
	 * here; a read failure is printed and the tracks read so far are kept.
	 */
	private void readTracks(int resourceId) {
		try {
			DataInputStream stream = new DataInputStream(Resources.openResource(resourceId));
			try {
				trackCount = stream.readInt();
				stream.readInt();
				tracks = new int[trackCount][][];
				trackIndex = new int[trackCount];
				eventFlags = new boolean[trackCount];
				for (int track = 0; track < trackCount; track++) {
					trackIndex[track] = 0;
					int count = stream.readInt();
					tracks[track] = new int[count][];
					for (int n = 0; n < count; n++) {
						tracks[track][n] = new int[2];
						tracks[track][n][0] = stream.readInt();
						tracks[track][n][1] = stream.readInt();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback from loadSpriteAsync: kind 0 builds and places mainPanel, kind 1 the opponent's
	 * panel. A state waiting in pendingState is entered afterwards because its entry uses the
	 * panel.
	 */
	public final void onLoaded(int kind) {
		switch (kind) {
			case 0:
				mainPanel = new TrackPanel(1, Resources.getSprite(getCharacterSpriteId()), 6);
				mainPanel.setPosition(centerX, characterY);
				mainPanel.unlockedMask = progress.getUnlockedMask();
				mainPanel.setInterval(beatInterval);
				break;
			case 1:
				secondaryPanel = new TrackPanel(panelKind, Resources.getSprite(opponentSpriteId), iconBase);
				secondaryPanel.setPosition(centerX, opponentY);
				break;
			default:
				break;
		}
		if (pendingState >= 0) {
			setState(pendingState);
			pendingState = -1;
		}
	}

	/**
	 * Starts growing the bars when no transition runs and places the icons: labelGap is (wider
	 * icon + screen width) >> 1, so width 240 with icons 40 wide gives 140, leftX starts at the
	 * centre 120 and rightX at 260, past the right edge.
	 */
	private void startTransition(int mode) {
		try {
			if (this.transitionMode == 0) {
				int width = mathUtil.getWidth();
				this.transitionMode = mode;
				transitionDirection = 1;
				transitionTimer = 0;
				topBarHeight = 0;
				bottomBarHeight = 0;
				labelTimer = 0;
				computeBarHeights();
				labelGap = Math.max(Resources.getImage(characterIconId).getWidth(), Resources.getImage(opponentIconId).getWidth()) + width >> 1;
				leftX = width >> 1;
				rightX = leftX + labelGap;
				showTurnLabel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Header 6 for a change to the player's side and 7 otherwise, wrapped to three eighths of the
	 * screen width.
	 */
	private void showTurnLabel() {
		int half = mathUtil.getWidth() >> 1;
		int width = half - (half >> 2);
		if (1 == transitionMode) {
			mathUtil.showHeader(6, font, width);
			return;
		}
		mathUtil.showHeader(7, font, width);
	}

	/**
	 * Full bar heights of about 15 percent of the screen height above and 60 percent below; 320
	 * pixels give about 48 and 192.
	 */
	private void computeBarHeights() {
		int height = mathUtil.getHeight() << 16;
		maxTopBarHeight = FixedMath.mul(height, topBarScale) >> 16;
		maxBottomBarHeight = FixedMath.mul(height, bottomBarScale) >> 16;
	}

	/**
	 * Turns the bars around: the timer goes back to 500, the full span, so updateTransition
	 * shrinks them from full size, and the icon scroll stops.
	 */
	private void closeTransition() {
		if (transitionMode != 0) {
			transitionDirection = -1;
			scrolling = false;
			transitionTimer = 500;
		}
	}

	/**
	 * Moves the transition by delta: growing bars call onTransitionOpened once either reaches full
	 * height, shrinking ones call onTransitionClosed at zero. In between the icons scroll for 2000
	 * units, and the bars close once the panel of the side now playing exists.
	 */
	private void updateTransition(long delta) {
		if (transitionDirection != 0) {
			if (transitionDirection > 0 && (bottomBarHeight >= maxBottomBarHeight || topBarHeight >= maxTopBarHeight)) {
				onTransitionOpened();
				return;
			}
			if (transitionDirection < 0 && bottomBarHeight <= 0 && topBarHeight <= 0) {
				onTransitionClosed();
				return;
			}
			transitionTimer = (int) (transitionTimer + delta * transitionDirection);
			// Opening and closing each take 500 units of delta: the ratio is transitionTimer / 500 in
			// 16.16, so at 250 the bars reach half their full size.
			int ratio = FixedMath.div(transitionTimer << 16, 32768000);
			topBarHeight = FixedMath.mul(ratio, maxTopBarHeight << 16) >> 16;
			bottomBarHeight = FixedMath.mul(ratio, maxBottomBarHeight << 16) >> 16;
			topBarHeight = MathUtil.clamp(topBarHeight, 0, maxTopBarHeight);
			bottomBarHeight = MathUtil.clamp(bottomBarHeight, 0, maxBottomBarHeight);
			return;
		}
		if (scrolling) {
			if (labelTimer >= 2000 && (playerTurn && mainPanel != null || !playerTurn && secondaryPanel != null)) {
				closeTransition();
				return;
			}
			// 131072000 is 2000 << 16, so leftX moves left by labelGap over 2000 units: from 120
			// to -20 with labelGap 140, bringing rightX to the centre.
			int ratio = FixedMath.div(Math.min(labelTimer, 2000) << 16, 131072000);
			leftX = (mathUtil.getWidth() >> 1) - (FixedMath.mul(labelGap << 16, ratio) >> 16);
			rightX = leftX + labelGap;
			labelTimer = (int) (labelTimer + delta);
		}
	}

	/**
	 * With the bars full the side changes and the actors swap behind them. The player gets
	 * turnOrder.length + 2 beats from move 0, the opponent turnOrder.length + 1; in phase 0 with 3
	 * moves that is 5 and 4.
	 */
	private void onTransitionOpened() {
		playerTurn = nextPlayerTurn;
		transitionDirection = 0;
		scrolling = true;
		swapActors();
		if (playerTurn) {
			buttonPanel.setAnimation(21);
			turnsLeft = turnOrder.length + 2;
			turnCursor = 0;
			return;
		}
		turnsLeft = turnOrder.length + 1;
	}

	/**
	 * Ends the transition; on the opponent's turn its panel starts sequence currentPhase + 1.
	 */
	private void onTransitionClosed() {
		if (transitionMode != 0) {
			transitionDirection = 0;
			transitionMode = 0;
			if (!playerTurn) {
				secondaryPanel.setSequence(currentPhase + 1, null, 1, true, false);
			}
		}
	}

	/**
	 * Black bars across the top and bottom, drawn only while both have height.
	 */
	private void drawBars(Graphics graphics, int top, int bottom) {
		if (top > 0 && bottom > 0) {
			GraphicsState.save(graphics);
			int width = mathUtil.getWidth();
			int height = mathUtil.getHeight();
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, top);
			graphics.fillRect(0, height - bottom, width, bottom);
			GraphicsState.restore(graphics);
		}
	}

	/**
	 * With the bars fully open the dialog text sits in the bottom bar and both icons stand on its
	 * top edge; in mode 1 the character icon takes rightX and slides in to the centre as the
	 * opponent's leaves, and in mode 2 the reverse.
	 */
	private void paintTransition(Graphics graphics) {
		drawBars(graphics, topBarHeight, bottomBarHeight);
		if (scrolling) {
			int width = mathUtil.getWidth();
			int height = mathUtil.getHeight();
			int lineHeight = font.height + 2;
			if (bottomBarHeight >= maxBottomBarHeight || topBarHeight >= maxTopBarHeight) {
				mathUtil.drawDialogText(graphics, font, lineHeight, width >> 1, height - bottomBarHeight + lineHeight, 17);
				int firstX = transitionMode == 1 ? rightX : leftX;
				int secondX = transitionMode == 1 ? leftX : rightX;
				graphics.drawImage(Resources.getImage(characterIconId), firstX, height - maxBottomBarHeight, 33);
				graphics.drawImage(Resources.getImage(opponentIconId), secondX, height - maxBottomBarHeight, 33);
				drawTurnIndicator(graphics);
			}
		}
	}

	private void setSoftkeys(int left, int right) {
		this.leftSoftkey = left;
		this.rightSoftkey = right;
	}

	/**
	 * Portrait leaves one sixteenth of the height below the buttons, landscape puts them on the
	 * bottom edge; characterY and opponentY position the character and the opponent.
	 */
	private void layout() {
		// Portrait with height 320 gives baseY 300 and imageY 267; noAnimation returns before
		// buttonPanel, which is not built then, is read.
		boolean portrait = mathUtil.getHeight() >= mathUtil.getWidth();
		int height = mathUtil.getHeight();
		centerX = mathUtil.getWidth() >> 1;
		if (noAnimation) {
			return;
		}
		if (portrait) {
			baseY = height - (height >> 4);
			imageY = baseY - 33;
			characterY = baseY - (buttonPanel.getHeight() >> 1) - (buttonPanel.getHeight() >> 3);
			opponentY = baseY - (buttonPanel.getHeight() >> 1) - (buttonPanel.getHeight() >> 2);
			return;
		}
		baseY = height;
		imageY = baseY;
		characterY = baseY - (buttonPanel.getHeight() >> 2) - (buttonPanel.getHeight() >> 3);
		opponentY = baseY - (buttonPanel.getHeight() >> 1);
	}

	/**
	 * Loads the layer groups for the current orientation; trackImage is the first group's image
	 * and background the second group's (91 or 120).
	 */
	private void loadBackgrounds() {
		boolean portrait = mathUtil.getHeight() >= mathUtil.getWidth();
		if (portrait) {
			Resources.loadImages(meterImageIds, false);
			for (int i = 0; i < activePortraitLayerIds.length; i++) {
				Resources.loadImageGroup(activePortraitLayerImages[i], activeLayerMasks[i], false);
			}
			if (noAnimation) {
				Resources.loadImages(new int[]{62}, false);
			}
		} else {
			for (int i = 0; i < activeLandscapeLayerIds.length; i++) {
				Resources.loadImageGroup(activeLandscapeLayerImages[i], activeLayerMasks[i], false);
			}
			if (noAnimation) {
				Resources.loadImages(new int[]{127}, false);
			}
		}
		if (noAnimation) {
			return;
		}
		trackImage = portrait ? Resources.getImage(activePortraitLayerImages[0][0]) : Resources.getImage(activeLandscapeLayerImages[0][0]);
		background = portrait ? Resources.getImage(91) : Resources.getImage(120);
	}

	/**
	 * Re-runs layout and background loading for the current size and moves both panels to their
	 * new positions.
	 */
	public final void refresh() {
		layout();
		loadBackgrounds();
		if (mainPanel != null) {
			mainPanel.setPosition(centerX, characterY);
		}
		if (secondaryPanel != null) {
			secondaryPanel.setPosition(centerX, opponentY);
		}
	}

	/**
	 * Enters a pause panel and sets its softkeys; 4 restores the ones saved by onHide and clears
	 * the copy, 6 and 7 also prepare header text. Entering the current panel again does nothing.
	 */
	private void setPanelState(int newState) {
		if (this.panelState != newState) {
			switch (newState) {
				case 1:
					scrollIndex = 0;
					selectedRow = 0;
					setSoftkeys(0, 87);
					break;
				case 3:
					setSoftkeys(86, 87);
					break;
				case 4:
					setSoftkeys(savedLeftSoftkey, savedRightSoftkey);
					savedLeftSoftkey = -1;
					savedRightSoftkey = -1;
					break;
				case 6:
					{
						setSoftkeys(62, 0);
						mathUtil.showHeader(3, font, mathUtil.getContentWidth() - (MathUtil.padding() << 2));
						break;
					}
				case 7:
					{
						setSoftkeys(89, 90);
						mathUtil.showHeader(5, font, mathUtil.getContentWidth() - (MathUtil.padding() << 2));
						break;
					}
				default:
					break;
			}
			this.panelState = newState;
		}
	}

	/**
	 * Lists combos from scrollIndex, as many as fit: visibleRows is the space between the arrows
	 * divided by rowHeight, the rest split above and below. Each row has a name, a detail line
	 * chosen by getComboState and the combo's arrows centred with 6-pixel gaps, or string 37 when
	 * the state is 0.
	 */
	private void paintComboList(Graphics graphics) {
		Image upArrow = Resources.getImage(24);
		Image downArrow = Resources.getImage(25);
		int rowHeight = this.font.height + (this.boldFont.height << 1) + getComboArrow(1, 3).getHeight();
		int top = mathUtil.paintPanel(graphics, 105, mathUtil.getLeft(), mathUtil.barHeight(), mathUtil.getContentWidth(), mathUtil.getHeight() - mathUtil.barHeight() * 2);
		int contentX = mathUtil.getLeft();
		int contentWidth = mathUtil.getContentWidth();
		int contentHeight = mathUtil.getHeight() - mathUtil.barHeight();
		int padding = MathUtil.padding();
		int centerLine = contentX + (contentWidth >> 1);
		int arrowGap = upArrow.getHeight() >> 1;
		int space = contentHeight - top - padding - upArrow.getHeight() - downArrow.getHeight() - (arrowGap << 1);
		visibleRows = space / rowHeight;
		int firstRowY = top + upArrow.getHeight() + arrowGap + (space - rowHeight * visibleRows >> 1);
		if (scrollIndex > 0) {
			graphics.drawImage(upArrow, centerLine, top + arrowGap, 17);
		}
		if (scrollIndex + visibleRows <= TrackPanel.getCombos().length - 1) {
			graphics.drawImage(downArrow, centerLine, contentHeight - padding - arrowGap, 33);
		}
		for (int row = 0; row < visibleRows; row++) {
			int combo = scrollIndex + row;
			int comboState = progress.getComboState(combo);
			String name = mathUtil.getString(progress.getComboNameId(combo));
			String detail = "";
			BitmapFont nameFont = this.font;
			BitmapFont detailFont = this.boldFont;
			switch (comboState) {
				case 0:
					detail = mathUtil.getString(34);
					nameFont = detailFont = dimFont;
					break;
				case 1:
					detail = new StringBuffer().append(mathUtil.getString(35)).append(" ").append(progress.getComboPrice(combo)).append(" ")
							.append(mathUtil.getString(133)).toString();
					break;
				case 2:
					detail = new StringBuffer().append(mathUtil.getString(36)).append(" ").append(progress.getComboPrice(combo)).append(" ")
							.append(mathUtil.getString(133)).toString();
					break;
				case 3:
					detail = mathUtil.getString(33);
					detailFont = dimFont;
					break;
				default:
					break;
			}
			int rowY = firstRowY + rowHeight * row;
			if (combo == selectedRow) {
				graphics.setColor(1875456);
				graphics.fillRect(contentX + padding, rowY, contentWidth - (padding << 1), rowHeight);
			}
			int nameY = rowY + (this.boldFont.height >> 1);
			MathUtil.drawText(graphics, name, nameFont, centerLine, nameY, 17);
			int detailY = nameY + nameFont.height;
			MathUtil.drawText(graphics, detail, detailFont, centerLine, detailY, 17);
			int arrowsY = detailY + (detailFont.height + 2);
			if (comboState != 0) {
				int total = 0;
				for (int n = 0; n < TrackPanel.getCombos()[combo].length; n++) {
					total += getComboArrow(TrackPanel.getCombos()[combo][n], comboState).getWidth() + 6;
				}
				int arrowX = contentX + (contentWidth - (total - 6) >> 1);
				for (int n = 0; n < TrackPanel.getCombos()[combo].length; n++) {
					Image arrow = getComboArrow(TrackPanel.getCombos()[combo][n], comboState);
					graphics.drawImage(arrow, arrowX, arrowsY, 20);
					arrowX += 6 + arrow.getWidth();
				}
			} else {
				mathUtil.drawString(graphics, 37, detailFont, centerLine, arrowsY, 17);
			}
		}
	}

	/**
	 * Arrow image for direction 1, 2, 4 or 8, taking the other image set for combo state 3; other
	 * directions give null.
	 */
	private static Image getComboArrow(int direction, int comboState) {
		switch (direction) {
			case 1:
				return Resources.getImage(comboState == 3 ? 46 : 50);
			case 2:
				return Resources.getImage(comboState == 3 ? 47 : 51);
			case 4:
				return Resources.getImage(comboState == 3 ? 44 : 48);
			case 8:
				return Resources.getImage(comboState == 3 ? 45 : 49);
			default:
				return null;
		}
	}

	/**
	 * Moves selectedRow within the combo list and scrolls by one when it leaves the visible rows,
	 * using visibleRows from the last paint.
	 */
	private void moveComboSelection(boolean up) {
		if (up) {
			if (selectedRow > 0) {
				selectedRow--;
			}
			if (selectedRow - scrollIndex < 0) {
				scrollIndex--;
				return;
			}
		} else {
			if (selectedRow < TrackPanel.getCombos().length - 1) {
				selectedRow++;
			}
			if (selectedRow - scrollIndex >= visibleRows) {
				scrollIndex++;
			}
		}
	}

	/**
	 * Height for paintResults: 5 rows, one per nonzero bonus and 2 more, plus one extra font
	 * height; with no bonuses and a 12-pixel font that is 96.
	 */
	private int getResultsHeight() {
		int rows = 5;
		if (perfectBonus > 0) {
			rows++;
		}
		if (progressBonus > 0) {
			rows++;
		}
		if (passBonus > 0) {
			rows++;
		}
		rows += 2;
		return rows * font.height + font.height;
	}
}
