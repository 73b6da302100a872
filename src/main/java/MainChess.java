/*
 * Runs a networked Chinese-chess client as a MIDlet: it shows a splash, logs in or registers over
 * a MessageClient, lists rooms and desks, plays games on a 9-by-10 board, and shows scores,
 * rankings, notices and profile settings. The static screenState picks the active screen and
 * decides how commandAction, the key routers and releaseResources react. messageMode, set through
 * startReader, tells the single reader thread in run() how to read each incoming message. Blocking
 * network work runs in tasks from scheduleTimeout on one Timer thread, and the inner GameClock
 * thread ticks clocks and animations while the paint methods read the same fields. Settings live
 * in one record store record, read by loadSettings at construction and rewritten whole by
 * saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as MIDlet, as the body of the reader thread (run) and as command listener for every form
 * and canvas it shows; the static instance field lets static helpers such as showDisplayable reach
 * the display of the single created object.
 */
public class MainChess extends MIDlet implements Runnable,
		CommandListener
{
	/**
	 * Set only when a RoomInfoReply arrives; showMainMenu uses it to choose player state 101 or 0,
	 * and OK on the login form skips a new logon when it is set and a connection exists.
	 */
	private boolean					loggedIn			= false;
	/**
	 * True while the progress bar runs; runLoadingProgress flips it once progress passes 70, after
	 * which paintLoading draws the logo instead of the bar.
	 */
	private boolean					loading				= true;
	/**
	 * True when a user id was loaded from storage or app properties, or after a successful login;
	 * checkLoggedIn gates the profile, notice and ranking menus on this, not on loggedIn.
	 */
	private boolean					hasAccount			= false;

	public static final Command		registerCommand		= new Command("注册", 2, 1);
	/**
	 * Width in pixels of the filled part of the loading bar, grown by 3 every 40 ms; the frame
	 * drawn around it is 74 pixels wide inside.
	 */
	private int						loadProgress		= 0;
	/**
	 * Left edge of the bar fill; the two frames are drawn 3 and 2 pixels further left.
	 */
	private int						loadBarX;

	/**
	 * Keeps startApp from starting the loading sequence a second time when the MIDlet resumes
	 * after pauseApp.
	 */
	private boolean					started;

	/**
	 * Offsets from a desk image's top-left corner to the first and second player icons; paintDesk
	 * draws the first when occupancy exceeds 0 and the second when it exceeds 2.
	 */
	public static final int[][]		iconOffsets			= new int[][] {
			new int[] { 6, 15 }, new int[] { 37, 15 } };
	/**
	 * Offset from the cursor slot's desk position to where the selection image is drawn.
	 */
	public static final int[]		selectOffset		= new int[] { 22, 2 };

	/**
	 * Rectangles here are {x, y, width, height}; drawClocks fills the own bar in redTimerRect and
	 * the opponent bar in blackTimerRect whichever colour the player has, each from the top in
	 * proportion to minutes used.
	 */
	public static final int[]		redTimerRect		= new int[] { 156, 95, 13, 33 };
	public static final int[]		blackTimerRect		= new int[] { 156, 53, 13, 32 };
	/**
	 * Step-time bar; drawTimerBars scales its width by the step seconds left out of stepSeconds.
	 */
	public static final int[]		attackBarRect		= new int[] { 92, 169, 25, 6 };
	/**
	 * Result and confirmation dialog box; drawResultDialog overwrites the height entry on every
	 * call from the current font height.
	 */
	public static final int[]		popupRect			= new int[] { 29, 60, 117, 68 };

	/**
	 * Entry 0 divides total game seconds into stepTicks, entry 1 divides step seconds into
	 * blinkPeriod; for 30 minutes and 180 seconds that gives 1800 / 15 = 120 and 180 / 5 = 36.
	 */
	public static final int[]		timeDivisors		= new int[] { 15, 5 };
	/**
	 * Avatar boxes; drawAvatars centres one head cell inside each and shifts it 2 pixels right.
	 */
	public static final int[]		opponentAvatarRect	= new int[] { 148, 2, 26, 26 };
	public static final int[]		selfAvatarRect		= new int[] { 148, 154, 26, 26 };
	/**
	 * Top edge of chat bubbles: index 0 for the opponent's text, index 1 for the player's own.
	 */
	public static final int[]		chatBubbleY			= new int[] { 25, 122 };

	/**
	 * Taken from the "Vender" application property in the constructor, with a fixed fallback when
	 * reading throws; sent with logon and notice-list requests.
	 */
	public static String			vendor				= "";

	private static Image			loadingImage;
	private static Image			logoImage;

	/**
	 * Strip of eight avatar cells side by side; headCellWidth is one eighth of its width and
	 * drawHead clips to one cell.
	 */
	private static Image			headImage;
	public static int				headCellWidth;
	public static int				headHeight;

	private static Image			deskImage;
	private static Image			playerImage;
	private static Image			selectImage;

	private static Image			waitImage;
	private static Image			chessImage;
	private static Image			tableImage;
	private static Image			flagImage;

	private static Image			markImage;
	public static Image				menuItemImage;
	public static Image				scrollBarImage;

	/**
	 * Set in the constructor; static methods such as showDisplayable dereference it, so they must
	 * not run before construction.
	 */
	public static MainChess			instance;

	/**
	 * Index 0 and 1 build the profile-menu label and index 6 the sound-toggle label; showMainMenu,
	 * handleMainMenu and enterGameView all build the sound label the same way, and
	 * handleDialogCommand matches the popup entry against soundMenuText.
	 */
	public static final String[]	settingsLabels		= new String[] {
			"设置", "个人", "系统", "别名", "性别", "头像", "声音 ", "振动" };

	public static final String[]	rankingTitles		= new String[] {
			"积分龙虎榜", "财富龙虎榜", "赛段龙虎榜", "比赛总排行" };

	public static final String[]	sideNames			= new String[] { "红方", "黑方" };
	public static final String[]	resultNames			= new String[] { "胜", "负" };

	/**
	 * Eighteen rank titles; levelHelpText pairs the first seventeen with score ranges for the help
	 * screen.
	 */
	public static final String[]	rankNames			= new String[] {
			"草 寇", "士 兵", "衙 役", "县 丞", "都 尉", "校 尉", "参 将", "副 将",
			"常 侍", "中郎将", "巡 抚", "太 守", "刺 史", "总 督", "将 军", "丞 相",
			"大将军", "帝 王" };

	/**
	 * Entry 0 is never sent: choosing it opens the custom-text form. Entries 1 to 7 are sent as
	 * they are, and showChatMenu inserts the last custom message right after entry 0.
	 */
	public static final String[]	presetMessages		= new String[] {
			"自编信息",
			"我等的花儿都谢了,拜托快点了.", "初来乍到,小生有礼了.", "看来真是难分伯仲,相识恨晚.",
			"一步走错满盘皆输啊.", "GG还是MM啊?我们交个朋友吧.", "胜败乃兵家常事,何足挂齿.",
			"青山不改,绿水长流,后会有期了." };

	public static final String		levelHelpText		= new StringBuffer()
			.append(rankNames[0]).append(" <= 0\n")
			.append(rankNames[1]).append(" 1 ~ 49\n")
			.append(rankNames[2]).append(" 50 ~ 149\n")
			.append(rankNames[3]).append(" 150 ~ 399\n")
			.append(rankNames[4]).append(" 400 ~ 699\n")
			.append(rankNames[5]).append(" 700 ~999\n")
			.append(rankNames[6]).append(" 1000~1499\n")
			.append(rankNames[7]).append(" 1500~1999\n")
			.append(rankNames[8]).append(" 2000~2499\n")
			.append(rankNames[9]).append(" 2500~2999\n")
			.append(rankNames[10]).append(" 3000~3499\n")
			.append(rankNames[11]).append(" 3500~3999\n")
			.append(rankNames[12]).append(" 4000~4999\n")
			.append(rankNames[13]).append(" 5000~5999\n")
			.append(rankNames[14]).append(" 6009~6999\n")
			.append(rankNames[15]).append(" 7000~7999\n")
			.append(rankNames[16]).append(" 8000~9999\n")
			.toString();

	/**
	 * Each entry reads "name(players/max)", built from a RoomInfoReply and patched by
	 * LobbyResponse; an entry's index plus one is the room id sent in EnterMessage and
	 * RoomDataMessage.
	 */
	public static String[]			roomNames;

	public static final Command		backCommand;
	public static final Command		okCommand;
	public static final Command		exitCommand;

	public static Command			blankCommand;
	public static Command			standCommand;
	public static Command			menuCommand;

	public static Command			yesCommand;
	public static Command			noCommand;

	public static Command			continueCommand;
	/**
	 * playMidi returns at once while this is false; stored as "1" or "0" by saveSettings, and a
	 * missing record turns it on.
	 */
	public static boolean			soundOn;

	private String					userAccount;
	private String					password;
	private String					inputPassword;

	/**
	 * First string in the settings record; the constructor parses it into
	 * MessageClient.fallbackMode and uses 1 when it is empty.
	 */
	public static String			storedLevel;

	/**
	 * selfPlayer.state works as a session state machine: 0 idle, 1 logging in, 102 registering, 2
	 * and 3 room changes, 4 at the desk view, 7 sit requested, 8 seated, 9 standing up, 10
	 * playing, 15 game over, 101 logged in at the menu.
	 */
	public PlayerInfo				selfPlayer;
	public PlayerInfo				opponentPlayer;

	/**
	 * Assigned on the timer thread by connectAndSend and read by the UI and reader threads, hence
	 * volatile so each thread sees the latest reference.
	 */
	public volatile MessageClient	connection;
	public Display					display;

	/**
	 * Active screen: 13 loading, 12 main menu, 4 login or register form, 11 room list, 15 desk
	 * view, 16 game, 14 score board, 17 rankings, 18 notices, 10 chat menu, 5 player info, 6
	 * continue dialog, 103 register success, 101 error, 1 and 2 server control dialogs.
	 */
	public static int				screenState;

	/**
	 * Name of the record store that holds the single settings record.
	 */
	private String					recordStoreName		= "selfinfo_test";

	public Form						mainForm;

	public TextField				accountField;
	public TextField				passwordField;

	private String					loadingText			= "";

	/**
	 * Task most recently scheduled by scheduleTimeout; cancelTimeoutTask, the resume command and
	 * the score-board leave actions cancel it so that a pending idle timeout does not fire.
	 */
	private TimerTask				timeoutTask			= null;
	/**
	 * Used here only for timed waits: the 3-second logo pause and the 10 ms polling in
	 * waitForRelease.
	 */
	private Object					waitLock			= new Object();
	/**
	 * Selects which branch of run() interprets incoming messages: 0 login, 1 room list, 2 desk
	 * view, 3 game, 4 score board, 5 continue dialog, 6 rankings, 7 notices, 8 menu and profile
	 * update.
	 */
	private int						messageMode;

	/**
	 * connectionClosed stops the reader loop after its current receive; readerRunning keeps
	 * startReader from starting a second reader while one is alive.
	 */
	private boolean					connectionClosed	= false;
	private boolean					readerRunning		= false;
	/**
	 * pendingMessage is the control message being shown to the user; replyMessage is the copy sent
	 * back by the timer task once the user answers.
	 */
	private CtrlMessage				pendingMessage;
	private CtrlMessage				replyMessage;

	/**
	 * The reader thread waits on this after showing a control message; commandAction notifies it
	 * when the user answers, letting the reader call handleResult.
	 */
	private Object					messageLock			= new Object();

	private Player					musicPlayer			= null;

	/**
	 * Players shown on the info screen; showPlayerInfo only replaces one when the new player has a
	 * user id, and releaseResources clears both when leaving screen 5.
	 */
	private PlayerInfo				infoPlayerA;
	private PlayerInfo				infoPlayerB;

	private String					infoNameA			= "";
	private String					infoNameB			= "";
	private Form					nicknameForm		= new Form(" ");

	/**
	 * Screen to return to after a control message or the player-info screen closes.
	 */
	private int						savedScreenState	= -1;

	/**
	 * updateSeatStatus reads only the second character: "0" shows the opponent as gone, "2" as
	 * ready, anything else as waiting.
	 */
	private String					statusCode			= "11";

	private Form					chatForm;
	private TextField				chatInput;
	private int						chatMode			= 0;
	private String					customMessage;

	/**
	 * Recreated by each showRoomList call; commandAction compares by equality, so the current
	 * instance must be the one on the canvas.
	 */
	private Command					roomInfoCommand;
	/**
	 * Blocks a second EnterMessage while one is outstanding; showRoomList and a failed send reset
	 * it.
	 */
	private boolean					joinInProgress		= false;

	private TextField				nicknameField;

	/**
	 * Texts of the eight main-menu entries; handleMainMenu dispatches by the selected index, so
	 * order matters.
	 */
	private String[]				menuItems;
	/**
	 * menuMode: 0 main menu, 1 help, 2 about, 3 profile settings. menuSubMode, used under mode 3:
	 * 0 profile list, 1 nickname form, 2 sex list, 3 avatar grid.
	 */
	private int						menuMode			= 0;
	private int						menuSubMode			= 0;

	/**
	 * avatarIndex, sexIndex and nickname hold edits in progress; they reach selfPlayer and storage
	 * only when the server acknowledges the update in message mode 8.
	 */
	private int						avatarIndex;

	private int						sexIndex;
	private String					nickname;

	/**
	 * rankingState: 1 board list shown, 2 request pending, 3 results shown, 4 error or empty; the
	 * reader ignores ranking replies unless it is 2.
	 */
	private TopScoreReply			rankingReply;

	private int						rankingState		= 0;
	private byte					selectedRanking		= 0;
	/**
	 * Unit appended to each ranking score, chosen by sendRankingRequest.
	 */
	public String					scoreUnit;

	private NoticeInfoResponse		noticeMessage;

	/**
	 * noticeState: 0 list requested, 1 list shown, 2 list empty or failed, 3 content requested, 4
	 * content shown, 5 content failed; the reader only acts in 0 and 3.
	 */
	private int						noticeState;
	private String[]				itemNames;
	/**
	 * Notice ids parallel to itemNames; loadNoticeContent picks the id at the canvas's selected
	 * index.
	 */
	private long[]					itemIds;
	private Command					resumeCommand;

	/**
	 * Winner's user id from GameOverMessage; showScoreBoard treats "0" as a draw.
	 */
	public String					winnerId			= new String();

	private String					resultTitle			= "";
	private String					scoreDeltaSelf		= new String();
	private String					scoreDeltaOpponent	= new String();

	/**
	 * Keeps a second press of resume from sending another ReadyRequest; showScoreBoard resets it.
	 */
	private boolean					leaveSent			= false;

	/**
	 * Set when the score-board idle timeout stands the player up, so the next desk list first
	 * shows a notice that the player was moved off the desk.
	 */
	private static boolean			idleWarned;

	/**
	 * Set once a stand-up request has left the score board, either by choice or by timeout, so the
	 * timeout task does not send another.
	 */
	public boolean					timeoutSent			= false;

	private Command					sitDownCommand;

	/**
	 * Two digits per desk, concatenated from the "status" parameters; a desk's occupancy is the
	 * sum of its two digits.
	 */
	public String					deskStatus			= null;
	/**
	 * deskOccupancy is indexed by desk number from 0; values above 2 mean both seats are taken, so
	 * sitting there is refused.
	 */
	private int						deskCount;
	private int[]					deskOccupancy;
	private PlayerInfo[]			seatPlayers;
	/**
	 * Set while a refresh request is outstanding; blocks a second refresh and shows the wait image
	 * in paintDesk.
	 */
	private boolean					sitPending			= false;
	/**
	 * Size of one grid cell in the desk view, which shows two columns by three rows.
	 */
	private int						deskCellWidth		= 85;
	private int						deskCellHeight		= 59;

	/**
	 * Read in an instance initializer, so the static block must already have loaded deskImage
	 * before any instance is built.
	 */
	private int						deskImageWidth		= deskImage.getWidth();
	private int						deskImageHeight		= deskImage.getHeight();
	/**
	 * pageStart is the index of the first desk on screen and moves in steps of 6; cursorSlot runs
	 * 0 to 5, left to right then top to bottom.
	 */
	private int						pageStart			= 0;
	private int						cursorSlot			= 0;
	/**
	 * Top-left pixel of each of the six visible desk slots, computed in startGameView.
	 */
	private final int[][]			deskPositions		= new int[6][4];

	private MenuCanvas				canvas;
	/**
	 * When false the board is shown from black's side: coordinates are mirrored on the way to and
	 * from the server and the piece image rows swap.
	 */
	public static boolean			redSide;
	public static int				chessMinutes;

	/**
	 * Seconds allowed per move, set from the server's minutes times 60 in applyGameSettings.
	 */
	public static int				stepSeconds;
	/**
	 * Repaint interval in seconds for the step clock, stepSeconds / 5.
	 */
	private int						blinkPeriod;
	/**
	 * Own clocks: index 0 total seconds left, index 1 seconds left for the current move.
	 */
	private final int[]				selfClock			= new int[] { 0, 0 };

	/**
	 * Opponent clocks: index 0 total seconds from the last move's "sparetime" minutes times 60,
	 * index 1 seconds left for the opponent's move.
	 */
	private final int[]				stepClock			= new int[] { 0, 0 };
	private GameClock				gameClock;
	/**
	 * Ticks a chat bubble has been visible: index 0 own, index 1 opponent; GameClock clears a
	 * bubble once its count passes 3.
	 */
	private final int[]				chatTimeouts		= new int[] { 0, 0 };
	/**
	 * Counts GameClock ticks for the opponent-move blink and the repeated-check warning; both
	 * paint paths reset it.
	 */
	private int						flashTick			= 0;
	private int						chessCellHeight;

	private int						chessCellWidth;
	private int						flagWidth;
	private int						flagHeight;

	/**
	 * Board point under the cursor during own turn; after a piece is selected it keeps the source
	 * point while selectedCell moves to the target.
	 */
	private final int[]				cursorCell			= new int[] { -1, -1 };

	private final int[]				selectedCell		= new int[] { -1, -1 };

	/**
	 * Opponent's last move in own orientation; a column of -1 or beyond 8 hides the move marks.
	 */
	private final int[]				moveFrom			= new int[] { -1, -1 };

	private final int[]				moveTo				= new int[] { -1, -1 };

	/**
	 * Board positions of the own general (code 4) and the opponent's (code 14), used to forbid the
	 * generals from facing each other.
	 */
	private final int[]				selfGeneralPos		= new int[] { 4, 0 };

	private final int[]				opponentGeneralPos	= new int[] { 4, 9 };
	/**
	 * Game flow: 10 own turn, 11 piece selected, 12 own move sent, 13 repeated-check warning, 20
	 * opponent turn, 21 opponent move animating, 100 and 101 confirm draw offer or resignation,
	 * 102 request sent, 200 opponent offers a draw, 201 offer refused, 31 to 51 endings.
	 */
	private int						gameState			= -1;
	/**
	 * 1 means the opponent's move gave check (mark over own general during the animation), 2 means
	 * own move gave check (mark over the opponent's general), 3 marks the repeated-check warning.
	 */
	private int						checkState			= 0;

	/**
	 * Seven codes per colour; sendMove takes index piece for red and piece + 7 for black.
	 */
	private final String[]			pieceCodes			= new String[] {
			"RC", "RM", "RX", "RS", "RJ", "RP", "RZ", "BC", "BM", "BX", "BS",
			"BJ", "BP", "BZ" };

	/**
	 * Row 0 is the own back rank, drawn lowest on screen. Own pieces are 0 to 6, 8 is empty, and
	 * opponent pieces are the own code plus 10; enterGameView reloads this layout for every game.
	 */
	private final int[][]			board				= new int[][] {
			new int[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 },
			new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			new int[] { 8, 5, 8, 8, 8, 8, 8, 5, 8 },
			new int[] { 6, 8, 6, 8, 6, 8, 6, 8, 6 },
			new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			new int[] { 16, 8, 16, 8, 16, 8, 16, 8, 16 },
			new int[] { 8, 15, 8, 8, 8, 8, 8, 15, 8 },
			new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			new int[] { 10, 11, 12, 13, 14, 13, 12, 11, 10 } };
	private final Command			cancelCommand		= new Command("取消", 4, 1);
	/**
	 * While true, drawResultDialog draws a dialog and game keys only toggle or confirm its choice.
	 */
	private boolean					resultShown			= false;
	private boolean					choiceIsYes			= false;
	/**
	 * Seconds left to answer the opponent's draw offer; GameClock sends the highlighted answer
	 * when it reaches 0.
	 */
	private int						drawCountdown;

	/**
	 * State to return to when a draw or resign confirmation is cancelled or a draw offer is
	 * refused.
	 */
	private int						previousState		= 10;
	/**
	 * 0 undecided, 1 won or opponent out, 2 lost, 3 draw; end messages set it before
	 * GameOverMessage, which then keeps that earlier decision.
	 */
	private int						endingMode			= 0;
	/**
	 * Draw offers left this game; set to 3 in enterGameView and decremented on each offer.
	 */
	private int						drawsLeft;

	/**
	 * Sound entry in the in-game popup; must equal the popup item exactly, since
	 * handleDialogCommand matches by text.
	 */
	private String					soundMenuText;
	/**
	 * Repaint interval for the total-time bar in seconds, chessMinutes * 60 / 15.
	 */
	private int						stepTicks;

	/**
	 * Set while a player-info request for a desk is outstanding, so paintDesk shows the wait
	 * image.
	 */
	private boolean					showingPlayerInfo	= false;
	/**
	 * Each flag makes its paint method return early; releaseResources sets them when leaving the
	 * screen and the show methods clear them.
	 */
	private boolean					deskHidden			= true;
	private boolean					splashHidden		= true;

	private boolean					gameHidden			= true;
	/**
	 * One Timer thread runs every scheduled task in turn, so a long task such as
	 * runLoadingProgress delays the ones behind it.
	 */
	public Timer					timer				= new Timer();

	/**
	 * Loads shared images once per class; any failure is swallowed and leaves the remaining images
	 * null.
	 */
	static
	{
		try
		{
			headImage = Image.createImage("/head.png");
			// The avatar strip holds eight cells, so one cell is an eighth of the width.
			headCellWidth = headImage.getWidth() / 8;
			headHeight = headImage.getHeight();
			deskImage = Image.createImage("/desk.png");
			playerImage = Image.createImage("/player.png");
			selectImage = Image.createImage("/select.png");
			scrollBarImage = Image.createImage("/bar.png");
			waitImage = Image.createImage("/wait.png");
			chessImage = Image.createImage("/chess.png");
			tableImage = Image.createImage("/table.png");
			flagImage = Image.createImage("/flag.png");
			markImage = Image.createImage("/jj.png");
			menuItemImage = Image.createImage("/menuitem.png");
		} catch (Exception e)
		{
		}
		instance = null;
		new Command("同意", 2, 2);
		new Command("拒绝", 4, 1);
		new Command("重试", 2, 2);
		backCommand = new Command("返回", 4, 1);
		okCommand = new Command("确定", 2, 2);
		exitCommand = new Command("退出", 4, 1);
		blankCommand = new Command("   ", 2, 1);
		standCommand = new Command("起身", 2, 1);
		menuCommand = new Command("菜单", 4, 1);
		yesCommand = new Command("是", 2, 1);
		noCommand = new Command("否", 4, 1);
		continueCommand = new Command("继续", 4, 1);
		new Command("离开", 4, 1);
		soundOn = false;
		screenState = -1;
		idleWarned = false;
		redSide = true;
		chessMinutes = 30;
		stepSeconds = 180;
	}

	/**
	 * Builds the canvas and players, loads stored settings and copies them into the editable
	 * profile fields; startApp begins the visible flow.
	 */
	public MainChess()
	{
		new Startup();
		new StringItem("", "");
		new StringItem("", "");
		try
		{
			loadingImage = Image.createImage("/load.png");
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e)
		{
		}
		// An exception from reading the property falls back to a fixed vendor id; a missing
		// property without an exception leaves whatever the call returns.
		try
		{
			vendor = getAppProperty("Vender");
		} catch (Exception e)
		{
			vendor = "CM_MAS";
		}
		// Set before anything else so that static helpers and listeners reached from later calls
		// see this object.
		instance = this;
		started = false;
		canvas = new MenuCanvas(this);
		canvas.setCommandListener(this);
		display = Display.getDisplay(this);
		selfPlayer = new PlayerInfo();
		opponentPlayer = new PlayerInfo();
		connection = null;
		// Must follow the creation of selfPlayer, because loadSettings writes the stored user id,
		// nickname, sex and icon into it.
		loadSettings();
		if ((storedLevel.length() != 0) && (storedLevel != null))
			MessageClient.fallbackMode = Integer.parseInt(storedLevel);
		else
		{
			MessageClient.fallbackMode = 1;
		}
		// hasAccount depends only on a stored or property-supplied id, not on a login having
		// happened.
		userAccount = selfPlayer.userId;
		hasAccount = ((userAccount.length() != 0) && (userAccount != null));
		sexIndex = selfPlayer.sexCode();
		avatarIndex = selfPlayer.avatar;
		nickname = selfPlayer.nickname;
	}

	/**
	 * While the error screen (101) is up, other screens are refused so that the error stays
	 * visible; the return value tells the caller whether the switch happened.
	 */
	public static final boolean showDisplayable(Displayable displayable)
	{
		if (screenState != 101)
		{
			instance.display.setCurrent(displayable);
			return true;
		}
		return false;
	}

	/**
	 * Sets screen 103, where OK opens the room list and back opens the main menu; shows the id
	 * assigned by the server and the password the user typed.
	 */
	private void showRegisterSuccess()
	{
		screenState = 103;
		canvas.reset();
		canvas.setScreenMode(1);
		canvas.title = "注册成功!";
		canvas.appendText(new StringBuffer().append("您的蛙号是")
				.append(selfPlayer.userId).append("\n密码是").append(password)
				.append("\n请牢记您的蛙号和密码!\n").toString());

		canvas.appendText("请按确认键继续游戏!");
		canvas.addCommand(okCommand);
		canvas.addCommand(backCommand);
		canvas.repaint();
	}

	/**
	 * Error screen 101 offers only exit; showDisplayable refuses other screens while it is up.
	 */
	public final void showMessage(String msg)
	{
		screenState = 101;
		canvas.reset();
		canvas.setScreenMode(1);
		canvas.clearText();
		canvas.appendText(msg);
		canvas.addCommand(exitCommand);
		display.setCurrent(canvas);
	}

	/**
	 * Returns true when an id is known; otherwise shows a 3-second alert pointing to registration
	 * and leaves the main menu active.
	 */
	private boolean checkLoggedIn()
	{
		if (hasAccount)
		{
			return true;
		}
		Alert alert = new Alert("");
		alert.setString("请先在主菜单选择'注册新用户'注册蛙号");

		alert.setTimeout(3000);
		display.setCurrent(alert, canvas);

		screenState = 12;
		return false;
	}

	/**
	 * Does not change screenState, so commands keep being handled by the screen that called it.
	 */
	public final void showWaitMessage(String title, String message)
	{
		canvas.reset();
		canvas.setScreenMode(1);
		canvas.title = title;
		canvas.appendText(message);
		canvas.clearCommands();
		canvas.addCommand(exitCommand);
		display.setCurrent(canvas);
	}

	/**
	 * Calls trim on text, so a null argument throws; a string of spaces counts as blank.
	 */
	public final boolean isNotBlank(String text)
	{
		String str = text.trim();
		if (str.length() == 0)
			return false;
		return true;
	}

	/**
	 * Type 0 builds the login form with account and password fields, type 1 the registration form
	 * with only a password; both are handled under screenState 4 in commandAction.
	 */
	public final void showInputForm(int formType)
	{
		if (mainForm == null)
		{
			mainForm = new Form("");
			mainForm.setCommandListener(this);
		}
		screenState = 4;
		switch (formType)
		{
		case 0:
			accountField = null;
			passwordField = null;

			accountField = new TextField("蛙号:",
					userAccount == null ? "" : userAccount, 10, 0);

			passwordField = new TextField("密码:",
					password == null ? "" : password, 10, 0);

			mainForm.append(accountField);
			mainForm.append(passwordField);
			mainForm.append("新用户请返回主菜单选择注册'新用户'");
			mainForm.addCommand(okCommand);
			mainForm.addCommand(backCommand);
			break;
		case 1:
			accountField = null;
			passwordField = null;
			passwordField = new TextField("请设置密码:", "", 10, 0);

			mainForm.append("系统将自动为您分配一个蛙号");
			mainForm.append(passwordField);
			mainForm.append("密码请使用数字或字母,建议不少于六位!");
			mainForm.addCommand(registerCommand);
			mainForm.addCommand(backCommand);
			break;
		default:
			break;
		}
		display.setCurrent(mainForm);

		// The field is cleared right after showing the form, so each call builds a fresh form
		// instead of appending to the old one.
		mainForm = null;
	}

	/**
	 * Shows the loading screen and, 100 ms later, runs runLoadingProgress on the timer thread.
	 */
	public final void startLoading()
	{
		screenState = 13;
		loading = true;
		canvas.setScreenMode(2);
		canvas.addCommand(exitCommand);
		loadingText = "游戏加载中...";
		loadBarX = 53;
		loadingText = "游戏加载中...";
		splashHidden = false;
		display.setCurrent(canvas);
		scheduleTimeout(-1, 100L);
	}

	/**
	 * Grows the bar by 3 every 40 ms; after 24 steps progress reaches 72, passes 70, and the logo
	 * is shown for up to 3 seconds before the main menu. Leaving screen 13 or clearing loading
	 * ends the loop early.
	 */
	public final void runLoadingProgress()
	{
		while ((screenState == 13) && (loading))
		{
			loadProgress += 3;
			try
			{
				Thread.sleep(40L);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (loadProgress > 70)
			{
				loading = !loading;
				try
				{
					canvas.removeCommand(exitCommand);
					canvas.repaint();
					synchronized (waitLock)
					{
						waitLock.wait(3000L);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				selfPlayer.state = 0;
				// screenState is still 13 here, so releaseResources frees the splash images and
				// text before the menu replaces them.
				releaseResources();
				showMainMenu();
				return;
			}
			canvas.repaint();
		}
	}

	/**
	 * Draws the bar layout centred on a 176-pixel-wide, 182-pixel-high area, or the logo once
	 * loading has ended.
	 */
	public final void paintLoading(Graphics g)
	{
		if (splashHidden)
			return;
		if (loading)
		{
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 176, 182);

			g.setFont(Font.getFont(0, 0, 8));
			g.setColor(0);
			int j = g.getFont().getHeight();
			g.drawString(loadingText, (176 - g.getFont().stringWidth(
					loadingText)) / 2, 91, 20);

			if (loadingImage != null)
			{
				g.drawImage(loadingImage, (176 - loadingImage.getWidth()) / 2,
						91 - loadingImage.getHeight() - 2, 20);
			}
			g.setColor(5631641);
			g.drawRect(loadBarX - 3, 91 + j, 76, 12);

			g.setColor(68);
			g.drawRect(loadBarX - 2, 91 + j + 1, 74, 10);

			g.setColor(3399236);
			// Fill width equals loadProgress, so the bar fills in steps of 3 pixels.
			g.fillRect(loadBarX, 91 + j + 3, loadProgress, 7);
			return;
		}
		if (logoImage != null)
		{
			g.drawImage(logoImage, 0, 0, 20);
		}
	}

	/**
	 * Stops the reader loop, then destroyApp sends a logout, waits, closes and ends the MIDlet.
	 */
	public final void logoutAndExit()
	{
		setConnectionClosed();
		selfPlayer.state = 0;
		destroyApp(true);
	}

	public final void returnToMenu()
	{
		showMainMenu();
	}

	/**
	 * Saves the current screen and input lock, switches the canvas to text mode and shows the
	 * control message; type 2 asks yes or no, type 1 only offers continue.
	 */
	private void handleResumeState()
	{
		savedScreenState = screenState;
		canvas.savedInputLocked = canvas.inputLocked;
		canvas.inputLocked = false;
		canvas.saveState(true);
		canvas.setScreenMode(1);
		if (pendingMessage.message != null)
			canvas.appendText(pendingMessage.message);
		if (pendingMessage.ctrlType == 2)
		{
			screenState = 2;
			canvas.addCommand(yesCommand);
			canvas.addCommand(noCommand);
			return;
		}
		if (pendingMessage.ctrlType == 1)
		{
			screenState = 1;
			canvas.addCommand(continueCommand);
		}
	}

	/**
	 * Only records the mode when a reader already runs; the running loop reads the new mode on its
	 * next message, so a switch takes effect without a second thread.
	 */
	public final void startReader(int mode)
	{
		System.out.println("create readMessage class=" + mode);
		messageMode = mode;
		if (!readerRunning)
		{
			connectionClosed = false;
			new Thread(this).start();
		}
	}

	public final void setConnectionClosed()
	{
		connectionClosed = true;
	}

	public final void onConnectionOpen()
	{
		System.out.println("************** Connection Open! *****************");
	}

	public final void clearConnection()
	{
		connection = null;
	}

	/**
	 * Shows the error screen and logs out; logoutAndExit then ends the MIDlet.
	 */
	public final void onConnectionError(Exception e)
	{
		showMessage("连接中止,请再试!");
		logoutAndExit();
	}

	/**
	 * Copies one player's fields from a seat message; a missing or non-numeric parameter makes a
	 * parse call throw.
	 */
	public final void fillPlayerFromMessage(SeatStateResponse s,
			PlayerInfo player)
	{
		Hashtable params = s.params;
		player.userId = ((String) params.get("userid"));
		player.nickname = ((String) params.get("nickname"));
		player.setIcon(Integer.parseInt((String) params.get("icon")));
		player.male = (Integer.parseInt((String) params.get("sex")) == 1);
		player.totalScore = Long.parseLong((String) params.get("score"));
		player.setLevel(Integer.parseInt((String) params.get("level")));
		player.playCount = Long.parseLong((String) params.get("numberplay"));
		player.winCount = Long.parseLong((String) params.get("numberwin"));
		player.runawayCount = Long.parseLong((String) params
				.get("numberrunaway"));
		player.tieCount = Long.parseLong((String) params.get("numbertie"));
		player.money = Long.parseLong((String) params.get("money"));
		System.out.println(player);
	}

	/**
	 * Builds the multi-line profile text shown on the player-info and score screens.
	 */
	public final String describePlayer(PlayerInfo player)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer().append(" 性  别: ")
				.append(player.sexText()).append("\n").toString());

		sb.append(new StringBuffer().append(" 等  级: ")
				.append(player.getLevel()).append("\n").toString());

		sb.append(new StringBuffer().append(" 总  分: ")
				.append(player.totalScore).append("\n").toString());

		sb.append(new StringBuffer().append(" 总财富数:")
				.append(player.money).append("蛙币").append("\n").toString());

		sb.append(new StringBuffer().append(" 总局数: ")
				.append(player.playCount).append("\n").toString());

		sb.append(new StringBuffer().append(" 胜局数: ").append(player.winCount)
				.append("\n").toString());

		sb.append(new StringBuffer().append(" 平局数: ").append(player.tieCount)
				.append("\n").toString());

		sb.append(new StringBuffer().append(" 断线率: ")
				.append(player.getDisconnectRate()).toString());

		return sb.toString();
	}

	/**
	 * Action 0 restores the saved screen and input lock; action 1 waits a second and then logs out
	 * and exits. The pending message is cleared afterwards either way.
	 */
	private void handleResult(CtrlMessage m)
	{
		switch (m.action)
		{
		case 0:
			canvas.restoreState();
			screenState = savedScreenState;
			canvas.inputLocked = canvas.savedInputLocked;
			canvas.repaint();
			break;
		case 1:
			synchronized (messageLock)
			{
				try
				{
					messageLock.wait(1000L);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			logoutAndExit();
			break;
		default:
			break;
		}
		pendingMessage = null;
	}

	/**
	 * Reader loop: receives messages until connectionClosed is set, handles server control
	 * messages whatever the mode, and otherwise hands each message to the branch chosen by
	 * messageMode.
	 */
	public final void run()
	{
		readerRunning = true;
		try
		{
			while ((!connectionClosed) && (!connectionClosed))
			{
				// A null result just starts the next receive.
				ProtocolMessage msg = connection.receive();
				canvas.repaint();
				if (msg == null)
					continue;
				if (connectionClosed)
					break;
				canvas.repaint();
				if (msg instanceof CtrlMessage)
				{
					// Only control types 1 and 2 are shown; other types are dropped.
					pendingMessage = (CtrlMessage) msg;
					if ((pendingMessage.ctrlType != 1)
							&& (pendingMessage.ctrlType != 2))
						continue;
					handleResumeState();
					// Type 1 gives the user up to 10 seconds before handleResult runs anyway; type
					// 2 below waits until commandAction notifies.
					if (pendingMessage.ctrlType == 1)
					{
						synchronized (messageLock)
						{
							try
							{
								messageLock.wait(10000L);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						handleResult(pendingMessage);
						continue;
					}
					synchronized (messageLock)
					{
						try
						{
							messageLock.wait();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					handleResult(pendingMessage);
					continue;
				}
				// Login phase: a profile reply stores the account, a room list completes login, a
				// NAK shows the reason and ends the reader.
				if (messageMode == 0)
				{
					if (msg instanceof ProfileResponse)
					{
						// The password typed in the form becomes the saved one only after the
						// server accepts the account.
						Hashtable params = ((ProfileResponse) msg).params;
						selfPlayer.userId = (String) params.get("userid");
						userAccount = selfPlayer.userId;
						password = inputPassword;
						selfPlayer.nickname = (String) params.get("nickname");
						selfPlayer.male = (Integer.parseInt((String) params
								.get("sex")) == 1);
						selfPlayer.setIcon(Integer.parseInt((String) params
								.get("icon")));
						saveSettings();
						continue;
					}
					if (msg instanceof RoomInfoReply)
					{
						Hashtable params = ((RoomInfoReply) msg).params;
						int roomCount = Integer.parseInt((String) params
								.get("roomcount"));
						roomNames = new String[roomCount];
						// Room keys are numbered from 1; for example gbname1 "A" with playercount1
						// "3" and maxcount1 "50" gives "A(3/50)".
						for (int i = 1; i <= roomCount; i++)
						{
							roomNames[i - 1] = ((String) params.get("gbname" + i))
									.concat("(")
									.concat(((String) params.get("playercount" + i))
											.concat("/"))
									.concat(((String) params.get("maxcount" + i))
											.concat(")"));
						}
						loggedIn = true;
						hasAccount = true;
						System.out.println("myself.getState()=="
								+ selfPlayer.state);
						// The state set before logon decides the next screen: 102 (registering)
						// shows the new id, 1 (logging in) opens the room list.
						if (selfPlayer.state == 102)
							showRegisterSuccess();
						else if (selfPlayer.state == 1)
							showRoomList();
						selfPlayer.state = 101;
						continue;
					}
					if (msg instanceof NakMessage)
					{
						switch (((NakMessage) msg).errorCode)
						{
						case 1:
							loadingText = "重复登入\n";
							break;
						case 2:
							loadingText = "登入失败\n用户验证失败!";
							break;
						case 4:
							loadingText = "登入失败\n当前游戏人数太多!";
							break;
						case 6:
							loadingText = "登入失败\n用户名不存在!";
							break;
						case 7:
							loadingText = "登入失败\n密码错误!";
							break;
						case 8:
							loadingText = "登入失败\n尚未成功订阅此游戏.";
							break;
						case 24:
							loadingText = "对不起，您现在暂时不能使用本服务";
							break;
						default:
							loadingText = "登入失败";
							break;
						}
						// Returning here ends the reader loop; the error screen offers only exit.
						showMessage(loadingText);
						return;
					}
				} else if (messageMode == 1)
				{
					// Room-list phase: a desk list enters the desk view, a NAK explains a refused
					// entry, and a lobby reply fills the room-info text.
					if (msg instanceof DeskInfoResponse)
					{
						StringBuffer sb = new StringBuffer();
						Hashtable params = ((DeskInfoResponse) msg).params;
						// Concatenates each desk's two-digit status, so three desks give a
						// six-character deskStatus.
						for (int i = 1; i <= Integer.parseInt((String) params
								.get("deskcount")); i++)
						{
							sb.append((String) params.get("status" + i));
						}
						deskStatus = sb.toString();
						screenState = -1;
						releaseResources();
						selfPlayer.state = 4;
						startGameView();
						continue;
					}
					if (msg instanceof NakMessage)
					{
						String errorText;
						if (((NakMessage) msg).errorCode == 16)
						{
							errorText = "你的积分太低,不能进入高分房间.";
						} else if (((NakMessage) msg).errorCode == 15)
						{
							errorText = "你的财富太少,不能进入财富房间.";
						} else if (((NakMessage) msg).errorCode == 17)
						{
							errorText = "陪练不能进入该房间.";
						} else if (((NakMessage) msg).errorCode == 4)
						{
							errorText = "此房间已满, 请选择其它房间!";
						} else if (((NakMessage) msg).errorCode == 24)
						{
							errorText = "对不起，您现在暂时不能使用本服务";
						} else
						{
							errorText = "失败";
						}
						// The pause before the alert keeps the wait text on screen briefly.
						try
						{
							Thread.sleep(1500L);
						} catch (Exception e)
						{
						}
						Alert alert = new Alert("");
						alert.setString(errorText);
						alert.setTimeout(-2);
						display.setCurrent(alert, canvas);
						selfPlayer.state = 2;
						showRoomList();
						canvas.inputLocked = false;
						continue;
					}
					if (msg instanceof LobbyResponse)
					{
						LobbyResponse lro = (LobbyResponse) msg;
						canvas.clearText();
						// Keeps the name up to the last '(' and appends fresh counts; "A(3/50)"
						// with 4 current players becomes "A(4/50)".
						roomNames[lro.roomId - 1] = roomNames[lro.roomId - 1]
								.substring(0, roomNames[lro.roomId - 1].lastIndexOf('('))
								.concat(new StringBuffer().append("(")
										.append(lro.currentPlayers).append("/")
										.append(lro.maxPlayers).append(")")
										.toString());
						if (lro.lobbyName != null)
						{
							canvas.appendText(lro.lobbyName);
						} else
						{
							canvas.appendText("无内容");
						}
						canvas.addCommand(backCommand);
					}
					continue;
				} else if (messageMode == 2)
				{
					// Desk phase: handles sit failures, stand-up and leave acknowledgements, seat
					// details, game start, desk refreshes and seat changes.
					if (msg instanceof NakMessage)
					{
						canvas.removeCommand(standCommand);
						canvas.addCommand(sitDownCommand);
						canvas.addCommand(menuCommand);
						switch (selfPlayer.state)
						{
						case 7:
						{
							String errorText;
							if (((NakMessage) msg).errorCode == 24)
								errorText = "对不起，您现在暂时不能使用本服务";
							else if (((NakMessage) msg).errorCode == 5)
								errorText = "座位被占用!";
							else
								errorText = "坐下失败!";
							Alert alert = new Alert("");
							alert.setString(errorText);
							alert.setTimeout(3000);
							display.setCurrent(alert, canvas);
							selfPlayer.state = 4;
							break;
						}
						default:
							break;
						}
						canvas.repaint();
						continue;
					}
					if (msg instanceof AckMessage)
					{
						// State 3 (leaving the room) returns to the room list; 101 (leaving from
						// the desk menu) goes back to the main menu.
						if (selfPlayer.state == 3)
						{
							releaseResources();
							selfPlayer.state = 2;
							showRoomList();
							continue;
						}
						if (selfPlayer.state == 101)
						{
							screenState = -1;
							releaseResources();
							returnToMenu();
						}
						continue;
					}
					if (msg instanceof SeatInfoReply)
					{
						SeatInfoReply seatInfo = (SeatInfoReply) msg;
						Hashtable params = seatInfo.params;
						switch (selfPlayer.state)
						{
						// State 4 asked for a desk's player info; a user id of "-1" marks an empty
						// seat, and both empty means nothing to show.
						case 4:
							showingPlayerInfo = false;
							if (((String) params.get("userid1")).equals("-1")
									&& ((String) params.get("userid2")).equals("-1"))
							{
								Alert alert = new Alert("");
								alert.setString("无法获得信息!");
								alert.setTimeout(3000);
								display.setCurrent(alert, canvas);
								canvas.addCommand(sitDownCommand);
								canvas.addCommand(menuCommand);
								break;
							}
							seatPlayers = new PlayerInfo[2];
							seatPlayers[0] = new PlayerInfo();
							seatPlayers[1] = new PlayerInfo();
							for (int i = 0; i < 2; i++)
							{
								if (!((String) params.get("userid" + (i + 1)))
										.equals("-1"))
								{
									fillSeatPlayer(seatInfo, i + 1, seatPlayers[i]);
								}
							}
							canvas.addCommand(sitDownCommand);
							canvas.addCommand(menuCommand);
							showPlayerInfo(canvas, seatPlayers[0], seatPlayers[1]);
							// The players are only needed for the info text, so the references are
							// dropped right after it is built.
							seatPlayers[0] = null;
							seatPlayers[1] = null;
							continue;
						// While seated, each seat's data goes to selfPlayer or opponentPlayer by
						// comparing user ids.
						case 8:
							for (int i = 0; i < 2; i++)
							{
								if (!((String) params.get("userid" + (i + 1)))
										.equals(selfPlayer.userId))
								{
									fillSeatPlayer(seatInfo, i + 1, opponentPlayer);
								} else
								{
									fillSeatPlayer(seatInfo, i + 1, selfPlayer);
								}
							}
							break;
						default:
							break;
						}
						canvas.repaint();
						continue;
					}
					if (msg instanceof GameStartReply)
					{
						releaseResources();
						GameStartReply gsr = (GameStartReply) msg;
						opponentPlayer.deskId = selfPlayer.deskId;
						opponentPlayer.roomId = selfPlayer.roomId;
						applyGameSettings(gsr);
						selfPlayer.state = 10;
						screenState = -1;
						enterGameView();
						continue;
					}
					// Recomputes occupancy from a refreshed desk list: status "1021" gives desk 0
					// the value 1 + 0 = 1 and desk 1 the value 2 + 1 = 3.
					if (msg instanceof DeskInfoResponse)
					{
						StringBuffer sb = new StringBuffer();
						Hashtable params = ((DeskInfoResponse) msg).params;
						switch (selfPlayer.state)
						{
						case 9:
							selfPlayer.state = 4;
							break;
						default:
							break;
						}
						for (int i = 1; i <= Integer.parseInt((String) params
								.get("deskcount")); i++)
						{
							sb.append((String) params.get("status" + i));
						}
						for (int i = 0; i < Integer.parseInt((String) params
								.get("deskcount")); i++)
						{
							deskOccupancy[i] = Integer.parseInt(sb.toString()
									.substring(i * 2, i * 2 + 1))
									+ Integer.parseInt(sb.toString().substring(
											i * 2 + 1, i * 2 + 2));
						}
						updateSeatCommands(deskOccupancy[cursorSlot + pageStart] != 0);
						sitPending = false;
						canvas.addCommand(sitDownCommand);
						canvas.addCommand(menuCommand);
						canvas.repaint();
						continue;
					}
					if (msg instanceof SeatStateResponse)
					{
						SeatStateResponse seat = (SeatStateResponse) msg;
						Hashtable params = seat.params;
						// Seat ids from the server are stored as given on the player.
						int seatId = Integer.parseInt((String) params.get("seatid"));
						switch (selfPlayer.state)
						{
						case 7:
							// While sitting (7), only the confirmation carrying the own user id
							// counts; it adds 2 to the desk's occupancy and offers stand-up only
							// when the player is alone, at 2 or less.
							if (((String) params.get("userid"))
									.equals(selfPlayer.userId))
							{
								selfPlayer.seat = seatId;
								selfPlayer.deskId = pageStart + cursorSlot;
								selfPlayer.state = 8;
								fillPlayerFromMessage(seat, selfPlayer);
								deskOccupancy[pageStart + cursorSlot] += 2;
								if (deskOccupancy[pageStart + cursorSlot] <= 2)
								{
									canvas.addCommand(standCommand);
								}
							}
							break;
						// While seated or standing, any seat update is the opponent arriving;
						// stand-up and menu are withdrawn because a game is about to start.
						case 8:
						case 9:
							opponentPlayer.seat = seatId;
							opponentPlayer.deskId = pageStart + cursorSlot;
							fillPlayerFromMessage(seat, opponentPlayer);
							deskOccupancy[pageStart + cursorSlot] += 2;
							canvas.removeCommand(standCommand);
							canvas.removeCommand(menuCommand);
							break;
						default:
							break;
						}
						canvas.repaint();
					}
					continue;
				} else if (messageMode == 3)
				{
					// Game phase: opponent moves, replies to own moves, end requests, chat and
					// game-over all arrive here.
					if (msg instanceof MoveRequest)
					{
						Hashtable params = ((MoveRequest) msg).params;
						if (((String) params.get("userid"))
								.equals(opponentPlayer.userId))
						{
							int fromX = Integer.parseInt((String) params.get("fromx"));
							int fromY = Integer.parseInt((String) params.get("fromy"));
							int toX = Integer.parseInt((String) params.get("tox"));
							int toY = Integer.parseInt((String) params.get("toy"));
							// Coordinates outside the 9-by-10 board are dropped without changing
							// any state.
							if ((fromX < 0) || (fromX > 8) || (fromY < 0) || (fromY > 9)
									|| (toX < 0) || (toX > 8) || (toY < 0) || (toY > 9))
							{
								continue;
							}
							if (gameClock != null)
							{
								gameClock.pause();
							}
							// sparetime arrives in minutes; stored in seconds as the opponent's
							// total.
							stepClock[0] = Integer.parseInt((String) params
									.get("sparetime")) * 60;
							// Server coordinates are red-oriented; for black both axes are
							// mirrored, so (2, 0) becomes (6, 9).
							moveFrom[0] = redSide ? fromX : 8 - fromX;
							moveFrom[1] = redSide ? fromY : 9 - fromY;
							moveTo[0] = redSide ? toX : 8 - toX;
							moveTo[1] = redSide ? toY : 9 - toY;
							if (Integer.parseInt((String) params.get("isjiangjun")) != 0)
							{
								checkState = 1;
							}
							if ((moveFrom[0] == opponentGeneralPos[0])
									&& (moveFrom[1] == opponentGeneralPos[1]))
							{
								opponentGeneralPos[0] = moveTo[0];
								opponentGeneralPos[1] = moveTo[1];
							}
							// State 21 makes GameClock tick every 400 ms; drawMoveMarks blinks the
							// move and applies it to the board after 8 ticks.
							gameState = 21;
							gameClock.setDelays(400, 400);
							gameClock.start();
							selfPlayer.chatText = null;
							opponentPlayer.chatText = null;
						}
					} else if (msg instanceof MoveResponse)
					{
						Hashtable params = ((MoveResponse) msg).params;
						int result = Integer.parseInt((String) params.get("result"));
						// Results 0 and 1 accept the move and pass the turn, 1 also marking check;
						// 2 rejects it as repeated check and shows the warning.
						if ((result != 0) && (result != 1))
						{
							if (result == 2)
							{
								resultShown = true;
								checkState = 3;
								canvas.popupVisible = false;
								gameState = 13;
								flashTick = 0;
								// A one-shot tick after 3 seconds; drawResultDialog sees flashTick
								// above 0 and hands the turn to the opponent.
								gameClock.setDelays(3000, 0);
								gameClock.start();
								selfPlayer.chatText = null;
								opponentPlayer.chatText = null;
								canvas.repaint();
								try
								{
									Thread.sleep(4000L);
								} catch (Exception e)
								{
								}
								continue;
							}
						} else
						{
							gameState = 20;
							// The opponent's step time is capped by the total they have left: with
							// stepSeconds 180 it starts at 185, but at 120 seconds of total time
							// it starts at 120.
							stepClock[1] = stepSeconds + 5;
							stepClock[1] = stepClock[1] > stepClock[0] ? stepClock[0]
									: stepClock[1];
							if (result == 1)
							{
								checkState = 2;
							}
							gameClock.setDelays(1000, 1000);
							gameClock.start();
						}
					} else if (msg instanceof EndGameRequest)
					{
						Hashtable params = ((EndGameRequest) msg).params;
						String requester = (String) params.get("requestplayer");
						int state = Integer.parseInt((String) params.get("state"));
						int endType = Integer.parseInt((String) params.get("endtype"));
						// Requests by the opponent: a draw offer (state 0, type 0) opens the
						// answer dialog with a 10-second countdown, type 1 is a resignation, and
						// state above 2 with type 2 a timeout.
						if (requester.equals(opponentPlayer.userId))
						{
							if ((state == 0) && (endType == 0))
							{
								gameState = 200;
								drawCountdown = 10;
								resultShown = true;
								canvas.popupVisible = false;
								if (!display.getCurrent().equals(canvas))
								{
									display.setCurrent(canvas);
								}
							} else if (endType == 1)
							{
								gameState = 32;
								resultShown = true;
								canvas.popupVisible = false;
								if (gameClock != null)
								{
									gameClock.pause();
								}
								if (!display.getCurrent().equals(canvas))
								{
									display.setCurrent(canvas);
								}
								endingMode = 1;
							} else if ((state > 2) && (endType == 2))
							{
								gameState = 33;
								resultShown = true;
								canvas.popupVisible = false;
								if (gameClock != null)
								{
									gameClock.pause();
								}
								if (!display.getCurrent().equals(canvas))
								{
									display.setCurrent(canvas);
								}
								endingMode = 1;
							}
						} else if (requester.equals(selfPlayer.userId))
						{
							// Echoes of own requests: state 1 means the draw was accepted, state 2
							// refused (shown for 3 seconds before play resumes), and state above 2
							// with type 2 an own timeout.
							if ((state == 1) && (endType == 0))
							{
								gameState = 51;
								if (gameClock != null)
								{
									gameClock.pause();
								}
							} else if ((state == 2) && (endType == 0))
							{
								gameState = 201;
								canvas.repaint();
								try
								{
									Thread.sleep(3000L);
								} catch (Exception e)
								{
								}
								resultShown = false;
								gameState = previousState;
								gameClock.setDelays(1000, 1000);
								gameClock.start();
							} else if ((state > 2) && (endType == 2))
							{
								gameState = 43;
								resultShown = true;
								canvas.popupVisible = false;
								if (gameClock != null)
								{
									gameClock.pause();
								}
								if (!display.getCurrent().equals(canvas))
								{
									display.setCurrent(canvas);
								}
								endingMode = 2;
							}
						}
						selfPlayer.chatText = null;
						opponentPlayer.chatText = null;
					} else if (msg instanceof ExpStateReply)
					{
						// Only a reply naming the own id opens ending state 34.
						if (((ExpStateReply) msg).expUser.equals(selfPlayer.userId))
						{
							gameState = 34;
							resultShown = true;
							canvas.popupVisible = false;
							if (gameClock != null)
							{
								gameClock.pause();
							}
							if (!display.getCurrent().equals(canvas))
							{
								display.setCurrent(canvas);
							}
						}
						selfPlayer.chatText = null;
						opponentPlayer.chatText = null;
						endingMode = 1;
					} else if (msg instanceof ChatMessage)
					{
						Hashtable params = ((ChatMessage) msg).params;
						showChatBubble((String) params.get("chatuser"),
								(String) params.get("message"));
					} else if (msg instanceof GameOverMessage)
					{
						// Fills both players' results, picks an ending if none was set, plays the
						// outcome sound, stores the custom chat text, then pauses so the result
						// stays visible before the score board opens.
						GameOverMessage overReply = (GameOverMessage) msg;
						Hashtable params = overReply.params;
						String winner = (String) params.get("winnerid");
						if (gameClock != null)
						{
							gameClock.pause();
						}
						// Result keys ending in 1 belong to userid1, so the index passed to
						// fillScoreFromResult depends on which seat the own player held.
						if (((String) params.get("userid1")).equals(selfPlayer.userId))
						{
							fillScoreFromResult(overReply, 0, selfPlayer);
							fillScoreFromResult(overReply, 1, opponentPlayer);
						} else
						{
							fillScoreFromResult(overReply, 1, selfPlayer);
							fillScoreFromResult(overReply, 0, opponentPlayer);
						}
						selfPlayer.state = 15;
						opponentPlayer.state = 15;
						winnerId = winner;
						if (endingMode == 0)
						{
							if (winner.equals(selfPlayer.userId))
							{
								gameState = 31;
								endingMode = 1;
							} else if (winner.equals(opponentPlayer.userId))
							{
								gameState = 41;
								endingMode = 2;
							} else
							{
								endingMode = 3;
								gameState = 51;
							}
							resultShown = true;
							canvas.popupVisible = false;
						}
						if (endingMode == 1)
						{
							playWinSound();
						} else if (endingMode == 2)
						{
							playFailSound();
						}
						// State 102 means an own draw or resign request was pending; the ending
						// chosen above replaces the "sent" dialog.
						if ((gameState == 102) && (endingMode == 2))
						{
							gameState = 41;
						}
						if ((gameState == 102) && (endingMode == 3))
						{
							gameState = 51;
						}
						flashTick = 0;
						if (gameClock != null)
						{
							gameClock.pause();
						}
						// The custom message survives to the next game through the "chat" record,
						// read back in enterGameView.
						if ((customMessage != null) && (customMessage.length() > 0))
						{
							try
							{
								writeRecordString(ProtocolMessage.encodeUnicode(customMessage),
										"chat");
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						try
						{
							Thread.sleep(4000L);
						} catch (Exception e)
						{
						}
						// releaseResources must run while screenState is still 16 so the game
						// clock is stopped before the score board appears.
						if (endingMode != 0)
						{
							releaseResources();
							showScoreBoard();
							endingMode = 0;
						}
						try
						{
							Thread.sleep(2000L);
						} catch (Exception e)
						{
						}
						continue;
					}
					canvas.repaint();
					continue;
				} else if (messageMode == 4)
				{
					// Score-board phase: a desk list after standing up leads back to the desk view
					// (state 9), the room list (state 2) or the main menu.
					if (msg instanceof DeskInfoResponse)
					{
						screenState = -1;
						releaseResources();
						if (selfPlayer.state != 9)
						{
							if (selfPlayer.state == 2)
							{
								selfPlayer.state = 2;
								showRoomList();
								continue;
							}
							returnToMenu();
							continue;
						}
						StringBuffer sb = new StringBuffer();
						Hashtable params = ((DeskInfoResponse) msg).params;
						for (int i = 1; i <= Integer.parseInt((String) params
								.get("deskcount")); i++)
						{
							sb.append((String) params.get("status" + i));
						}
						deskStatus = sb.toString();
						// The idle timeout set idleWarned; the notice stays for 3 seconds before
						// the desk view replaces it.
						if (idleWarned)
						{
							canvas.reset();
							canvas.setScreenMode(1);
							canvas.appendText("由于长时间未开新局，系统请你离开本桌游戏！");
							canvas.repaint();
							try
							{
								Thread.sleep(3000L);
							} catch (Exception e)
							{
							}
						}
						startGameView();
						selfPlayer.state = 4;
						continue;
					}
					if (msg instanceof SeatStateResponse)
					{
						SeatStateResponse seat = (SeatStateResponse) msg;
						Hashtable params = seat.params;
						String userId = (String) params.get("userid");
						// A change on the opponent's seat either empties it (state 0) or brings in
						// a new player flagged as newPlayer for the continue dialog.
						if (Integer.parseInt((String) params.get("seatid")) == opponentPlayer.seat)
						{
							if (Integer.parseInt((String) params.get("state")) == 0)
							{
								opponentPlayer.userId = "";
								continue;
							}
							if (userId != null)
							{
								fillPlayerFromMessage(seat, opponentPlayer);
								opponentPlayer.newPlayer = true;
							}
							continue;
						}
						// A seat update with no user for the own seat opens the continue dialog.
						if ((userId == null)
								&& (Integer.parseInt((String) params.get("seatid")) == selfPlayer.seat))
						{
							releaseResources();
							showContinueDialog();
						}
					}
					continue;
				} else if (messageMode == 5)
				{
					// Continue-dialog phase: seat updates rewrite statusCode for updateSeatStatus,
					// a game start enters the game, and a desk list after standing up returns to
					// the desk view.
					if (msg instanceof SeatStateResponse)
					{
						SeatStateResponse seat = (SeatStateResponse) msg;
						Hashtable params = seat.params;
						String userId = (String) params.get("userid");
						int seatId = Integer.parseInt((String) params.get("seatid"));
						if ((userId == null) && (seatId == opponentPlayer.seat))
						{
							// State 2 marks the opponent as ready and state 0 as gone; stand-up is
							// removed once the opponent is ready, since a game will follow.
							if (Integer.parseInt((String) params.get("state")) == 2)
							{
								opponentPlayer.state = 8;
								statusCode = "22";
								canvas.removeCommand(standCommand);
								canvas.removeCommand(blankCommand);
							} else if (Integer.parseInt((String) params.get("state")) == 0)
							{
								opponentPlayer.userId = "";
								statusCode = "20";
							}
						} else if (userId != null)
						{
							fillPlayerFromMessage(seat, opponentPlayer);
							opponentPlayer.newPlayer = true;
							statusCode = "22";
							canvas.removeCommand(standCommand);
							canvas.removeCommand(blankCommand);
						}
						updateSeatStatus();
						canvas.repaint();
						continue;
					}
					if (msg instanceof GameStartReply)
					{
						applyGameSettings((GameStartReply) msg);
						releaseResources();
						enterGameView();
						selfPlayer.state = 10;
						opponentPlayer.newPlayer = false;
						continue;
					}
					if (msg instanceof DeskInfoResponse)
					{
						DeskInfoResponse deskReply = (DeskInfoResponse) msg;
						if (selfPlayer.state == 9)
						{
							selfPlayer.state = 4;
							StringBuffer sb = new StringBuffer();
							Hashtable params = deskReply.params;
							for (int i = 1; i <= Integer.parseInt((String) params
									.get("deskcount")); i++)
							{
								sb.append((String) params.get("status" + i));
							}
							deskStatus = sb.toString();
							releaseResources();
							startGameView();
						}
					}
					continue;
				} else if (messageMode == 8)
				{
					if (msg instanceof AckMessage)
					{
						// An acknowledgement only matters while profile settings (menu mode 3) are
						// pending; it applies the edits to selfPlayer and saves them.
						if (menuMode != 3)
						{
							continue;
						}
						try
						{
							String newNickname = nicknameField.getString().trim();
							selfPlayer.nickname = newNickname;
							selfPlayer.male = (sexIndex == 1);
							selfPlayer.setIcon(avatarIndex);
							saveSettings();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						showMainMenu();
						menuMode = 0;
						continue;
					}
					// Any other message during a pending profile update counts as a failure.
					if (menuMode == 3)
					{
						menuMode = 0;
						Alert alert = new Alert("");
						alert.setString("更新失败");
						alert.setTimeout(3000);
						display.setCurrent(alert, canvas);
						showMainMenu();
					}
					continue;
				} else if (messageMode == 7)
				{
					// Notice replies are ignored unless a list or content request is pending.
					if ((noticeState != 0) && (noticeState != 3))
					{
						continue;
					}
					if (msg instanceof NakMessage)
					{
						// Turns 0 into 2 or 3 into 5, marking whichever request was pending as
						// failed.
						noticeState += 2;
						canvas.clearText();
						canvas.appendText("连接中止,请再试!");
						canvas.repaint();
						continue;
					}
					if (msg instanceof NoticeListMessage)
					{
						NoticeListMessage list = (NoticeListMessage) msg;
						int visibleCount = list.count;
						if (visibleCount < 0)
						{
							noticeState = 2;
							canvas.clearText();
							canvas.appendText("连接中止,请再试!");
							canvas.repaint();
							continue;
						}
						if (visibleCount == 0)
						{
							noticeState = 2;
							canvas.clearText();
							canvas.appendText("无内容");
							canvas.repaint();
							continue;
						}
						// Names and ids are kept in parallel arrays so that a selection can be
						// mapped back to its notice id.
						itemIds = null;
						itemNames = null;
						itemIds = new long[visibleCount];
						itemNames = new String[visibleCount];
						canvas.addCommand(okCommand);
						noticeState = 1;
						canvas.setScreenMode(5);
						canvas.clearItems();
						for (int i = 0; i < visibleCount; i++)
						{
							itemNames[i] = list.getEntry(i).name;
							itemIds[i] = list.getEntry(i).id;
							canvas.addTextItem(itemNames[i], null);
						}
						canvas.repaint();
						continue;
					}
					if (msg instanceof NoticeInfoResponse)
					{
						noticeMessage = (NoticeInfoResponse) msg;
						// A positive count means the notice arrived and its four fields are shown;
						// zero or negative shows an error.
						if (noticeMessage.count > 0)
						{
							noticeState = 4;
							canvas.clearText();
							canvas.appendText(new StringBuffer().append("标题:")
									.append("\n").append(noticeMessage.notice.title)
									.append("\n").toString());
							canvas.appendText(new StringBuffer().append("时间:")
									.append("\n").append(noticeMessage.notice.time)
									.append("\n").toString());
							canvas.appendText(new StringBuffer().append("来源:")
									.append("\n").append(noticeMessage.notice.source)
									.append("\n").toString());
							canvas.appendText(new StringBuffer().append("内容:")
									.append("\n").append(noticeMessage.notice.content)
									.append("\n").toString());
							canvas.repaint();
							continue;
						}
						if (noticeMessage.count == 0)
						{
							noticeState = 5;
							canvas.clearText();
							canvas.appendText("出错!请再试.");
							canvas.repaint();
							continue;
						}
						noticeState = 5;
						canvas.clearText();
						canvas.appendText("出错!请再试.");
						canvas.repaint();
					}
				} else if (messageMode == 6)
				{
					// Only a pending ranking request (state 2) is answered; NAK and TopScoreReply
					// are the only messages that change the screen.
					if (rankingState != 2)
					{
						continue;
					}
					if (msg instanceof NakMessage)
					{
						rankingState = 4;
						canvas.clearText();
						canvas.appendText("连接中止,请再试!");
						canvas.repaint();
						continue;
					}
					if ((msg instanceof AckMessage) || !(msg instanceof TopScoreReply))
					{
						continue;
					}
					TopScoreReply topReply = (TopScoreReply) msg;
					if (topReply.result < 0)
					{
						rankingState = 4;
						canvas.clearText();
						canvas.appendText("出错!请再试.");
						canvas.repaint();
						continue;
					}
					if (topReply.result == 0)
					{
						rankingState = 4;
						canvas.clearText();
						canvas.appendText("无内容");
						canvas.repaint();
						continue;
					}
					rankingState = 3;
					canvas.clearText();
					rankingReply = (TopScoreReply) msg;
					if (rankingReply == null)
					{
						return;
					}
					// With userPosition 0, entries 0 to result - 1 are listed as ranks 1 onwards.
					if (rankingReply.userPosition == 0)
					{
						for (int i = 0; i < rankingReply.result; i++)
						{
							canvas.appendText(new StringBuffer().append("第")
									.append(Integer.toString(i + 1)).append("名\n")
									.toString());
							canvas.appendText(new StringBuffer().append("   ")
									.append(rankingReply.getTopScore(i).score)
									.append(scoreUnit).append("\n").toString());
							canvas.appendText(new StringBuffer().append("   ID号:")
									.append(rankingReply.getTopScore(i).userId)
									.append("\n").toString());
							canvas.appendText(new StringBuffer().append("   别名:")
									.append(rankingReply.getTopScore(i).nickname)
									.append("\n\n").toString());
						}
					} else
					{
						// Otherwise entry 0 holds the own score and entries 1 to result - 1 are
						// ranked by their index; the own line is appended with its position unless
						// it already appeared.
						boolean selfListed = false;
						for (int k = 1; k < rankingReply.result; k++)
						{
							canvas.appendText(new StringBuffer().append("第")
									.append(Integer.toString(k)).append("名\n")
									.toString());
							String selfMark = "";
							if (rankingReply.getTopScore(k).userId
									.equals(selfPlayer.userId))
							{
								selfMark = "(自己)";
								selfListed = true;
							}
							canvas.appendText(new StringBuffer().append("   ")
									.append(rankingReply.getTopScore(k).score)
									.append(scoreUnit).append("\n").toString());
							canvas.appendText(new StringBuffer().append("   ID号:")
									.append(rankingReply.getTopScore(k).userId)
									.append(selfMark).append("\n").toString());
							canvas.appendText(new StringBuffer().append("   别名:")
									.append(rankingReply.getTopScore(k).nickname)
									.append("\n\n").toString());
						}
						if (!selfListed)
						{
							canvas.appendText(new StringBuffer().append("第")
									.append(rankingReply.userPosition).append("名\n")
									.toString());
							canvas.appendText(new StringBuffer().append("   ID号:")
									.append(selfPlayer.userId).append("(")
									.append("自己").append(")\n").toString());
							canvas.appendText(new StringBuffer().append("   别名:")
									.append(selfPlayer.nickname).append("\n")
									.toString());
							canvas.appendText(new StringBuffer().append("   ")
									.append(rankingReply.getTopScore(0).score)
									.append(scoreUnit).append("\n").toString());
						}
					}
					canvas.repaint();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		readerRunning = false;
	}

	/**
	 * Clips to one avatar cell at (x, y) and draws the strip shifted left by p cells, so with
	 * 20-pixel cells and p = 3 the strip starts at x - 60; the previous clip is restored
	 * afterwards.
	 */
	public static final void drawHead(Graphics g, int x, int y, int p)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, headCellWidth, headHeight);
		g.drawImage(headImage, x - p * headCellWidth, y, 20);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void playStepSound()
	{
		playMidi("/step.mid");
	}

	public final void playWinSound()
	{
		playMidi("/win.mid");
	}

	public final void playFailSound()
	{
		playMidi("/fail.mid");
	}

	/**
	 * Stops and closes any earlier player before creating a new one, so only one tune plays;
	 * failures are printed and ignored.
	 */
	private void playMidi(String filename)
	{
		if (!soundOn)
			return;
		System.out.println("playsoundmidi");
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
			musicPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream(filename), "audio/midi");

			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the fixed order saveSettings writes them; a missing store or any read
	 * error resets every field to defaults with sound on.
	 */
	private void loadSettings()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(recordStoreName, false);

			byte[] buf = rs.getRecord(1);

			ByteArrayInputStream bais = new ByteArrayInputStream(buf);

			DataInputStream dis = new DataInputStream(bais);

			storedLevel = dis.readUTF();
			selfPlayer.userId = dis.readUTF();
			password = dis.readUTF();
			String s = dis.readUTF();
			soundOn = (s == null) || (!s.equals("0"));

			selfPlayer.nickname = dis.readUTF();
			String sex = dis.readUTF();
			selfPlayer.male = ((sex == null) || (sex.equals("1")));

			String icon = dis.readUTF();
			selfPlayer.setIcon(icon == null ? 0 : Integer.parseInt(icon));

			bais.close();
			dis.close();
		} catch (Throwable t)
		{
			System.out.println("RecordStore " + recordStoreName + " is null");

			storedLevel = "";
			selfPlayer.userId = "";
			password = "";
			soundOn = true;
			selfPlayer.nickname = "";
			selfPlayer.male = true;
			selfPlayer.setIcon(0);
		} finally
		{
			if (rs != null)
				try
				{
					rs.closeRecordStore();
				} catch (Throwable t)
				{
				}
		}
		// With no stored id, the application properties User-UID and User-PWD may supply the
		// account.
		if ((selfPlayer.userId == null) || (selfPlayer.userId.length() == 0))
			try
			{
				String userid = getAppProperty("User-UID");
				String userpwd = getAppProperty("User-PWD");
				if ((userid != null) && (userid.length() != 0))
					selfPlayer.userId = userid;
				else
					selfPlayer.userId = "";
				if ((userpwd != null) && (userpwd.length() != 0))
					password = userpwd;
				else
					password = "";
			} catch (Exception e)
			{
				selfPlayer.userId = "";
				password = "";
			}
	}

	/**
	 * Deletes the store first, so the new record is the only one and loadSettings finds it as
	 * record 1; field order must match loadSettings.
	 */
	private void saveSettings()
	{
		RecordStore rs = null;
		try
		{
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Throwable t)
		{
		}
		try
		{
			rs = RecordStore.openRecordStore(recordStoreName, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(storedLevel);

			dos.writeUTF(selfPlayer.userId);
			dos.writeUTF(password);
			dos.writeUTF(soundOn ? "1" : "0");

			dos.writeUTF(selfPlayer.nickname);
			dos.writeUTF(selfPlayer.sexCode() == 1 ? "1" : "0");

			dos.writeUTF(String.valueOf(selfPlayer.avatar));

			byte[] buf = baos.toByteArray();
			rs.addRecord(buf, 0, buf.length);
			dos.flush();
			baos.close();
			dos.close();
		} catch (Throwable t)
		{
			return;
		} finally
		{
			if (rs != null)
				try
				{
					rs.closeRecordStore();
				} catch (Throwable t)
				{
				}
		}
	}

	/**
	 * Returns the first string of record 1, or null when the store is missing or any step fails.
	 */
	public static final String readRecordString(String recordstore)
			throws Exception
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(recordstore, false);

			byte[] buf = rs.getRecord(1);

			ByteArrayInputStream bais = new ByteArrayInputStream(buf);

			DataInputStream dis = new DataInputStream(bais);

			String s = dis.readUTF();
			bais.close();
			dis.close();
			return s;
		} catch (Throwable t)
		{
			return null;
		} finally
		{
			if (rs != null)
				try
				{
					rs.closeRecordStore();
				} catch (Throwable t)
				{
				}
		}
	}

	/**
	 * Replaces the whole store with one record holding s; failures are silently dropped.
	 */
	public static final void writeRecordString(String s, String recordstore)
	{
		try
		{
			RecordStore.deleteRecordStore(recordstore);
		} catch (Throwable t)
		{
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordstore, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(s);

			byte[] buf = baos.toByteArray();
			rs.addRecord(buf, 0, buf.length);
			rs.closeRecordStore();
			dos.flush();
			baos.close();
			dos.close();
		} catch (Throwable t)
		{
			return;
		}
	}

	/**
	 * Dispatches every command by screenState first, then by the command and by sub-states such as
	 * menuMode, chatMode, gameState or selfPlayer.state.
	 */
	public final void commandAction(Command command, Displayable d)
	{
		// Control dialogs: yes or no becomes reply 1 or 2, a copy is sent from the timer thread,
		// and notifyAll releases the waiting reader; continue only releases the reader.
		if ((screenState == 1) || (screenState == 2))
		{
			if (!command.equals(continueCommand))
			{
				pendingMessage.userId = selfPlayer.userId;
				if (command.equals(yesCommand))
					pendingMessage.reply = 1;
				else if (command.equals(noCommand))
					pendingMessage.reply = 2;
				// A fresh copy is sent so that the reader can clear pendingMessage in handleResult
				// without touching the message still being sent.
				replyMessage = new CtrlMessage();
				replyMessage.userId = pendingMessage.userId;
				replyMessage.seqId = pendingMessage.seqId;
				replyMessage.ctrlType = pendingMessage.ctrlType;
				replyMessage.ctrlPos = pendingMessage.ctrlPos;
				replyMessage.ctrlContent = pendingMessage.ctrlContent;
				replyMessage.message = null;
				replyMessage.action = pendingMessage.action;
				replyMessage.reply = pendingMessage.reply;
				replyMessage.param = pendingMessage.param;
				replyMessage.data1 = pendingMessage.data1;
				replyMessage.data2 = pendingMessage.data2;

				timer.schedule(new TimerTask()
				{
					public final void run()
					{
						connection.send(replyMessage);
						replyMessage = null;
					}
				}, 0L);
			}
			canvas.removeCommand(noCommand);
			canvas.removeCommand(continueCommand);
			canvas.removeCommand(yesCommand);
			synchronized (messageLock)
			{
				try
				{
					messageLock.notifyAll();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return;
		}
		if (screenState == 4)
		{
			// Registration proceeds only with a non-blank password; the timer task in mode 1
			// reconnects and sends the logon under the registration name.
			if (command.equals(registerCommand))
			{
				if (isNotBlank(passwordField.getString()))
				{
					inputPassword = passwordField.getString();
					showWaitMessage("请稍候", "正在注册,请稍候...");
					selfPlayer.state = 102;
					scheduleTimeout(1, 100L);
				}
			} else if (command.equals(okCommand))
			{
				// Already logged in with a live connection, OK goes straight to the room list
				// instead of logging in again.
				if ((loggedIn) && (connection != null))
				{
					showRoomList();
					showDisplayable(canvas);
					return;
				}
				if ((isNotBlank(accountField.getString()))
						&& (isNotBlank(passwordField.getString())))
				{
					userAccount = accountField.getString();
					inputPassword = passwordField.getString();
					showWaitMessage("请稍候", "正在登陆,请稍候...");
					selfPlayer.state = 1;
					scheduleTimeout(0, 100L);
				}
			} else if (command.equals(backCommand))
			{
				display.setCurrent(canvas);
				screenState = 12;
			} else if (command.equals(exitCommand))
			{
				logoutAndExit();
			}
		} else if (screenState == 102)
		{
			if (command.equals(backCommand))
			{
				cancelTimeoutTask();
				returnToMenu();
			}
		} else if (screenState == 103)
		{
			if (command.equals(okCommand))
			{
				showRoomList();
				return;
			}
			if (command.equals(backCommand))
			{
				showMainMenu();
			}
		} else if (screenState == 5)
		{
			// Closing player info frees its fields, then restores the saved canvas and screen.
			if (command.equals(backCommand))
			{
				releaseResources();
				canvas.restoreState();
				screenState = savedScreenState;
				canvas.repaint();
			}
		} else if (screenState == 6)
		{
			// Standing up from the continue dialog sends an UpRequest; the desk list that follows
			// in message mode 5 returns to the desk view.
			if (command.equals(standCommand))
			{
				selfPlayer.state = 9;
				UpRequest up = new UpRequest();
				up.userId = selfPlayer.userId;
				up.roomId = ("" + selfPlayer.roomId);
				up.deskId = ("" + selfPlayer.deskId);
				connection.send(up);
				statusCode = "10";
				screenState = -1;
			}
		} else if (screenState == 10)
		{
			if (command.equals(backCommand))
			{
				// Back leaves the chat list (chatMode 0) for the game, or returns from the
				// custom-text form (chatMode 1) to the list.
				if (chatMode == 0)
				{
					releaseResources();
					canvas.restoreState();
					canvas.repaint();
					screenState = 16;
					return;
				}
				if (chatMode == 1)
				{
					display.setCurrent(canvas);
					chatMode = 0;
				}
			} else if (chatMode == 0)
			{
				// Index 0 opens the custom-text form; with a stored custom message index 1 sends
				// it.
				int index = canvas.selectedIndex;
				if (index == 0)
				{
					display.setCurrent(chatForm);
					chatMode = 1;
					return;
				}
				if ((index == 1) && (customMessage != null))
				{
					sendChat(customMessage);
					releaseResources();
					canvas.restoreState();
					canvas.repaint();
					screenState = 16;
					return;
				}
				// the custom message occupies an extra slot before the presets
				if (customMessage != null)
					--index;
				sendChat(presetMessages[index]);
				releaseResources();
				canvas.restoreState();
				canvas.repaint();
				screenState = 16;
			} else if (chatMode == 1)
			{
				// Only a non-empty trimmed text is sent; it also becomes the new stored custom
				// message.
				String selfMsg;
				if (((selfMsg = chatInput.getString().trim()) != null)
						&& (selfMsg.length() > 0))
				{
					customMessage = selfMsg;
					sendChat(selfMsg);
					chatMode = 0;
					releaseResources();
					canvas.restoreState();
					display.setCurrent(canvas);
					screenState = 16;
				}
			}
		} else if (screenState == 11)
		{
			if (command.equals(roomInfoCommand))
			{
				// The index just past the room names is the trailing back item, which has no room
				// info.
				if (canvas.selectedIndex >= roomNames.length)
				{
					return;
				}
				RoomDataMessage roomData = new RoomDataMessage();
				roomData.index = (canvas.selectedIndex + 1);
				roomData.count = 7;
				connection.send(roomData);
				canvas.saveState(true);
				canvas.setScreenMode(1);
				canvas.title = "房间信息";
				canvas.appendText("请稍候...");
				canvas.repaint();
				return;
			}
			if (command.equals(okCommand))
			{
				// Selecting the trailing item goes back to the main menu; otherwise the room id
				// sent is index + 1.
				int index = canvas.selectedIndex;
				if (index == roomNames.length)
				{
					releaseResources();
					returnToMenu();
					return;
				}
				try
				{
					// joinInProgress and the locked input keep a second press from sending another
					// EnterMessage before the reply.
					if (joinInProgress)
						return;
					joinInProgress = true;
					canvas.inputLocked = true;
					canvas.clearCommands();
					EnterMessage enter = new EnterMessage();
					selfPlayer.roomId = (index + 1);
					enter.roomId = ("" + selfPlayer.roomId);
					enter.userId = selfPlayer.userId;
					connection.send(enter);
					selfPlayer.state = 3;
					canvas.setScreenMode(1);
					canvas.title = "";
					canvas.appendText("请稍候...");
					canvas.repaint();
					return;
				} catch (Exception e)
				{
					e.printStackTrace();
					display.setCurrent(canvas);
					joinInProgress = false;
					return;
				}
			}
			if (command.equals(backCommand))
			{
				canvas.restoreState();
				canvas.compactLayout = true;
				canvas.repaint();
				return;
			}
			if (command.equals(exitCommand))
			{
				logoutAndExit();
			}
		} else if (screenState == 12)
		{
			if (command.equals(backCommand))
			{
				// Back from the profile list sends the edits through the mode-4 timer task; back
				// from a sub-screen returns to the profile list without saving.
				switch (menuMode)
				{
				case 3:
					switch (menuSubMode)
					{
					case 0:
						scheduleTimeout(4, 100L);
						canvas.setScreenMode(1);
						canvas.clearText();
						canvas.appendText("请稍候...");
						canvas.clearCommands();
						return;
					case 1:
						display.setCurrent(canvas);
						menuSubMode = 0;
						return;
					case 2:
					case 3:
						canvas.restoreState();
						canvas.repaint();
						menuSubMode = 0;
						return;
					default:
						return;
					}
				default:
					menuMode = 0;
					canvas.restoreState();
					canvas.repaint();
					return;
				}
			}

			if (command.equals(exitCommand))
			{
				logoutAndExit();
				return;
			}

			switch (menuMode)
			{
			case 0:
				handleMainMenu(canvas.selectedIndex);
				return;
			case 3:
				switch (menuSubMode)
				{
				case 0:
					switch (canvas.selectedIndex)
					{
					case 0:
					{
						// Empties the old form before replacing it; the shared nicknameField is
						// appended again to the new form.
						if (nicknameForm != null)
						{
							while (nicknameForm.size() > 0)
								nicknameForm.delete(0);
						}
						nicknameForm = new Form(" ");
						nicknameForm.addCommand(backCommand);
						nicknameForm.addCommand(okCommand);
						nicknameForm.setCommandListener(this);
						nicknameField.setString(nickname);
						StringItem infoItem = new StringItem(
								"别名应少于10个字母或5个汉字", "");
						nicknameForm.append(nicknameField);
						nicknameForm.append(infoItem);
						display.setCurrent(nicknameForm);
						menuSubMode = 1;
						return;
					}
					case 1:
						canvas.saveState(true);
						canvas.setScreenMode(6);
						canvas.title = "性      别";
						canvas.addTextItem("女", null);
						canvas.addTextItem("男", null);
						canvas.setSelectedIndex(sexIndex);
						menuSubMode = 2;
						canvas.addCommand(backCommand);
						canvas.addCommand(okCommand);
						return;
					case 2:
					{
						canvas.saveState(true);
						canvas.setScreenMode(7);
						canvas.title = "头      像";
						int i = 0;
						try
						{
							for (; i < 8; i++)
								canvas.addIconItem(i);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						canvas.setSelectedIndex(avatarIndex);
						menuSubMode = 3;
						canvas.addCommand(backCommand);
						canvas.addCommand(okCommand);
						return;
					}
					default:
						return;
					}
				case 1:
				{
					String playerName = nicknameField.getString().trim();
					// letters and digits count one, other characters count two
					int length = 0;
					for (int i = 0; i < playerName.length(); i++)
					{
						char ch = playerName.charAt(i);
						if (((ch >= '0') && (ch <= '9'))
								|| ((ch >= 'a') && (ch <= 'z'))
								|| ((ch >= 'A') && (ch <= 'Z')))
							length++;
						else
						{
							length += 2;
						}
					}
					// With the counting above, "abc" plus four other characters gives 3 + 8 = 11
					// and is refused.
					if (length > 10)
					{
						Alert alert = new Alert("");
						alert.setString("别名应少于10个字母或5个汉字");
						alert.setTimeout(3000);
						display.setCurrent(alert, nicknameForm);
						return;
					}
					nickname = nicknameField.getString().trim();
					display.setCurrent(canvas);
					menuSubMode = 0;
					return;
				}
				case 2:
					sexIndex = canvas.selectedIndex;
					canvas.restoreState();
					canvas.repaint();
					menuSubMode = 0;
					return;
				case 3:
					avatarIndex = canvas.selectedIndex;
					canvas.restoreState();
					canvas.repaint();
					menuSubMode = 0;
					return;
				default:
					return;
				}
			default:
				return;
			}
		} else if (screenState == 13)
		{
			if (command == exitCommand)
			{
				screenState = -1;
				logoutAndExit();
			}
		} else if (screenState == 14)
		{
			// Score board: OK acts on the popup selection, menu toggles the popup, and resume asks
			// for another game.
			if (command.equals(okCommand))
			{
				handleDialogCommand(canvas.popup.selectedIndex());
				return;
			}
			if (command.equals(menuCommand))
			{
				canvas.popupVisible = !canvas.popupVisible;
				if (canvas.popupVisible)
				{
					canvas.addCommand(okCommand);
					return;
				}
				canvas.addCommand(resumeCommand);
				return;
			}
			if (command.equals(resumeCommand))
			{
				// Sends ReadyRequest at most once per score board and cancels the 30-second idle
				// timeout.
				if (leaveSent)
					return;
				leaveSent = true;
				if (timeoutTask != null)
				{
					timeoutTask.cancel();
					timeoutTask = null;
				}
				ReadyRequest ready = new ReadyRequest();
				ready.userId = selfPlayer.userId;
				ready.gameId = Integer.parseInt("1012");
				connection.send(ready);
			}
		} else if (screenState == 15)
		{
			if (command.equals(okCommand))
			{
				// In the desk view OK only acts while the popup is open; sitting uses the sit-down
				// command instead.
				if (canvas.popupVisible)
				{
					handleDialogCommand(canvas.popup.selectedIndex());
				}
				return;
			}
			if (command.equals(menuCommand))
			{
				canvas.popupVisible = !canvas.popupVisible;
				if (canvas.popupVisible)
					canvas.addCommand(okCommand);
				else
					canvas.addCommand(sitDownCommand);
				canvas.repaint();
				return;
			}
			switch (selfPlayer.state)
			{
			case 4:
				if (command.equals(sitDownCommand))
				{
					handleDeskKey(8);
				}
				break;
			case 8:
				if (command.equals(standCommand))
				{
					// A full desk (occupancy above 2) means a game is about to start, so standing
					// up is refused.
					if (deskOccupancy[cursorSlot + pageStart] > 2)
						return;
					selfPlayer.state = 9;
					UpRequest up = new UpRequest();
					up.userId = selfPlayer.userId;
					up.roomId = ("" + selfPlayer.roomId);
					up.deskId = ("" + selfPlayer.deskId);
					connection.send(up);
					canvas.removeCommand(standCommand);
					canvas.removeCommand(menuCommand);
				}
				break;
			default:
				return;
			}
		} else if (screenState == 16)
		{
			if (command.equals(okCommand))
			{
				if (canvas.popupVisible)
				{
					handleDialogCommand(canvas.popup.selectedIndex());
					canvas.repaint();
					return;
				}
				// OK mirrors the fire key: on own turn it selects an own piece, after selection it
				// moves or reselects, and in dialogs it confirms or cancels.
				if ((gameState == 10)
						&& (board[cursorCell[1]][cursorCell[0]] < 8))
				{
					selectedCell[0] = cursorCell[0];
					selectedCell[1] = cursorCell[1];
					gameState = 11;
					canvas.removeCommand(menuCommand);
					canvas.removeCommand(okCommand);
					canvas.addCommand(okCommand);
					canvas.addCommand(cancelCommand);
				} else if (gameState == 11)
				{
					if (isLegalMove(board[cursorCell[1]][cursorCell[0]],
							cursorCell[0], cursorCell[1], selectedCell[0],
							selectedCell[1]))
						sendMove();
					else if (board[selectedCell[1]][selectedCell[0]] < 8)
					{
						cursorCell[0] = selectedCell[0];
						cursorCell[1] = selectedCell[1];
					}
				} else if ((gameState != 100) && (gameState != 101))
				{
					// Outside the confirmation dialogs only a pending draw offer (200) reacts to
					// OK, by sending the highlighted answer.
					if (gameState != 200)
						return;
					sendDrawRequest();
				} else if (choiceIsYes)
				{
					sendDrawRequest();
				} else
				{
					gameState = previousState;
					resultShown = false;
				}
				canvas.repaint();
				return;
			}
			// Cancel drops the selection and returns to choosing a piece, resetting the target to
			// the cursor.
			if (command.equals(cancelCommand))
			{
				gameState = 10;
				selectedCell[0] = cursorCell[0];
				selectedCell[1] = cursorCell[1];
				canvas.removeCommand(cancelCommand);
				canvas.removeCommand(okCommand);
				canvas.addCommand(okCommand);
				canvas.addCommand(menuCommand);
				return;
			}
			// The game menu opens only up to the opponent's move animation and never over a result
			// dialog.
			if ((command.equals(menuCommand)) && (gameState <= 22)
					&& (!resultShown))
			{
				canvas.popupVisible = !canvas.popupVisible;
				selfPlayer.chatText = null;
				if (canvas.popupVisible)
					showGameMenu();
				canvas.repaint();
			}
		} else if (screenState == 17)
		{
			if (command.equals(backCommand))
			{
				// Back from a ranking result returns to the board list; back from the list returns
				// to the main menu.
				if (rankingState > 1)
				{
					rankingState = 1;
					canvas.restoreState();
					return;
				}
				showMainMenu();
				rankingReply = null;
				return;
			}
			if ((command.equals(okCommand)) && (rankingState == 1))
			{
				// The task runs 100 ms later on the timer thread, after selectedRanking below has
				// been set, and sendRankingRequest reads it there.
				scheduleTimeout(3, 100L);
				selectedRanking = (byte) canvas.selectedIndex;
				canvas.saveState(true);
				canvas.setScreenMode(1);
				canvas.title = rankingTitles[selectedRanking];
				canvas.clearText();
				canvas.appendText("读取中，请等候...");
				canvas.addCommand(backCommand);
				rankingState = 2;
			}
		} else if (screenState == 18)
		{
			if (command.equals(backCommand))
			{
				// Back from notice content returns to the list without a new request; back from
				// the list returns to the menu and restores message mode 8.
				if (noticeState > 2)
				{
					noticeState = 1;
					canvas.clearText();
					canvas.setScreenMode(5);
					canvas.addCommand(okCommand);
					canvas.repaint();
					return;
				}
				canvas.restoreState();
				startReader(8);
				screenState = 12;
				canvas.repaint();
				itemIds = null;
				itemNames = null;
				return;
			}
			// OK on the list asks for the selected notice's content; noticeState 3 lets the reader
			// accept the reply.
			if ((command.equals(okCommand)) && (noticeState == 1))
			{
				loadNoticeContent();
				noticeState = 3;
				canvas.clearText();
				canvas.removeCommand(okCommand);
				canvas.setScreenMode(1);
				canvas.appendText("读取中，请等候...");
				canvas.repaint();
			}
		} else if ((screenState == 101) && (command.equals(exitCommand)))
		{
			logoutAndExit();
		}
	}

	/**
	 * Fills the info screen with the players that have ids, marking the own one, and remembers the
	 * current screen so back can restore it.
	 */
	public final void showPlayerInfo(Displayable prev, PlayerInfo a,
			PlayerInfo b)
	{
		savedScreenState = screenState;
		screenState = 5;
		canvas.saveState(true);
		canvas.setScreenMode(1);
		canvas.title = "玩家信息";
		// A player with an empty id leaves the previous infoPlayerA or infoPlayerB in place;
		// releaseResources clears both when the screen closes.
		if (a.userId.length() > 0)
		{
			infoPlayerA = a;
			if (infoPlayerA.userId.equals(selfPlayer.userId))
			{
				infoNameA = new StringBuffer().append(a.nickname).append(" (")
						.append("自己").append(")").toString();
			} else
			{
				infoNameA = a.nickname;
			}
		}

		if (b.userId.length() > 0)
		{
			infoPlayerB = b;
			if (infoPlayerB.userId.equals(selfPlayer.userId))
			{
				infoNameB = new StringBuffer().append(b.nickname).append(" (")
						.append("自己").append(")").toString();
			} else
			{
				infoNameB = b.nickname;
			}
		}

		if (infoPlayerA != null)
		{
			canvas.appendText(new StringBuffer().append(infoNameA)
					.append("\n").toString());
			canvas.appendText(describePlayer(infoPlayerA));
		}
		if (infoPlayerB != null)
		{
			canvas.appendText(new StringBuffer().append("\n\n").append(
					infoNameB).append("\n").toString());
			canvas.appendText(describePlayer(infoPlayerB));
		}
		canvas.addCommand(backCommand);
	}

	/**
	 * Reads game timing and colour from the start message; steptime minutes become seconds, so 3
	 * becomes 180.
	 */
	public final void applyGameSettings(GameStartReply gsr)
			throws NumberFormatException
	{
		Hashtable params = gsr.params;
		chessMinutes = Integer.parseInt((String) params.get("chesstime"));

		stepSeconds = Integer.parseInt((String) params.get("steptime")) * 60;

		// These two values are parsed and discarded, so a malformed one still throws
		// NumberFormatException.
		Integer.parseInt((String) params.get("chesstype"));
		Integer.parseInt((String) params.get("gametype"));

		// Each player's colour is decided by comparing the red player's id with their own id.
		selfPlayer.isRed = ((String) params.get("redplayerid"))
				.equals(selfPlayer.userId);

		opponentPlayer.isRed = ((String) params.get("redplayerid"))
				.equals(opponentPlayer.userId);
	}

	/**
	 * Reads the seat fields of player index (1 or 2) from keys suffixed with that index.
	 */
	public final void fillSeatPlayer(SeatInfoReply seatInfo, int index,
			PlayerInfo player)
	{
		Hashtable params = seatInfo.params;
		player.seat = Integer.parseInt((String) params.get("seatid" + index));

		player.userId = ((String) params.get("userid" + index));
		player.nickname = ((String) params.get("nickname" + index));
		player.setIcon(Integer.parseInt((String) params.get("icon" + index)));

		player.male = (Integer.parseInt((String) params.get("sex" + index)) == 1);

		player.totalScore = Long.parseLong((String) params
				.get("score" + index));
		player.setLevel(Integer.parseInt((String) params.get("level" + index)));

		player.playCount = Long.parseLong((String) params.get("numberplay"
				+ index));
		player.winCount = Long.parseLong((String) params.get("numberwin"
				+ index));
		player.runawayCount = Long.parseLong((String) params.get("numberrunaway"
				+ index));
		player.tieCount = Long.parseLong((String) params.get("numbertie"
				+ index));
		player.money = Long.parseLong((String) params.get("money" + index));
	}

	/**
	 * Opens screen 6 after a game when the player is still seated; statusCode starts as "21" when
	 * an opponent is known and "20" otherwise, and message mode 5 keeps it up to date.
	 */
	public final void showContinueDialog()
	{
		screenState = 6;
		canvas.reset();
		canvas.setScreenMode(1);
		if (opponentPlayer.userId.length() > 0)
		{
			statusCode = "21";
		} else
		{
			statusCode = "20";
		}

		canvas.title = "继续";
		startReader(5);
		updateSeatStatus();
		canvas.addCommand(blankCommand);
		canvas.addCommand(standCommand);
	}

	/**
	 * Shows the own player as ready and the opponent line chosen by the second character of
	 * statusCode.
	 */
	private void updateSeatStatus()
	{
		String code = statusCode.substring(1, 2);
		canvas.clearText();
		canvas.appendText(new StringBuffer().append("\n")
				.append(selfPlayer.nickname).append("  ").append("就绪").append(
						"\n").toString());

		String opponentLine;
		if (code.equals("0"))
		{
			opponentLine = "已离开";
		} else if (code.equals("2"))
		{
			opponentLine = new StringBuffer().append(opponentPlayer.nickname)
					.append(opponentPlayer.newPlayer ? "(新玩家)" : "")
					.append("  ").append("就绪").toString();
		} else
		{
			opponentLine = new StringBuffer().append("等待...").append(
					opponentPlayer.nickname).toString();
		}
		canvas.appendText(new StringBuffer().append("\n").append(
				opponentLine).append("\n").toString());
	}

	/**
	 * Lists the presets, with the stored custom message inserted after entry 0, and prepares the
	 * custom-text form for index 0.
	 */
	public final void showChatMenu()
	{
		canvas.saveState(true);
		canvas.setScreenMode(5);
		screenState = 10;
		for (int i = 0; i < presetMessages.length; i++)
		{
			if ((i == 1) && (customMessage != null))
				canvas.addTextItem(customMessage, null);
			canvas.addTextItem(presetMessages[i], null);
		}

		canvas.addCommand(backCommand);
		canvas.addCommand(okCommand);

		chatInput = new TextField("自编信息:", "", 19, 0);

		chatForm = new Form("");

		chatForm.append(chatInput);

		chatForm.addCommand(backCommand);
		chatForm.addCommand(okCommand);
		chatForm.setCommandListener(this);
		canvas.repaint();
	}

	/**
	 * Shows the own bubble right away rather than waiting for the server to echo the message.
	 */
	private void sendChat(String msg)
	{
		ChatMessage chat = new ChatMessage();
		chat.addParam("chatuser", selfPlayer.userId);

		chat.addParam("message", msg);
		connection.send(chat);
		showChatBubble(selfPlayer.userId, msg);
	}

	/**
	 * Switches the reader to mode 1 and lists the rooms plus a trailing back item; OK enters the
	 * selected room and room info asks for its details.
	 */
	public final void showRoomList()
	{
		startReader(1);
		canvas.reset();
		canvas.setScreenMode(0);
		canvas.compactLayout = true;
		screenState = 11;
		joinInProgress = false;

		roomInfoCommand = new Command("房间信息", 4, 1);

		for (int i = 0; i < roomNames.length; i++)
			canvas.addTextItem(roomNames[i], null);
		canvas.addTextItem("返回", null);
		canvas.addCommand(okCommand);
		canvas.addCommand(roomInfoCommand);
	}

	/**
	 * Resets the player state by login status, rebuilds the menu entries and copies the stored
	 * profile into the editable fields.
	 */
	public final void showMainMenu()
	{
		if (loggedIn)
			selfPlayer.state = 101;
		else
			selfPlayer.state = 0;
		canvas.reset();
		canvas.setScreenMode(0);
		screenState = 12;
		nicknameField = new TextField("Wa-Wa 别名:", "", 10, 0);

		nicknameForm = new Form(" ");

		menuItems = new String[8];

		menuItems[0] = "开始游戏";
		menuItems[1] = "注册新用户";
		menuItems[2] = new StringBuffer().append(settingsLabels[1])
				.append(settingsLabels[0]).toString();

		menuItems[3] = new StringBuffer().append(settingsLabels[6]).append("/")
				.append(soundOn ? " 开" : " 关").toString();

		menuItems[4] = "公 告 栏";
		menuItems[5] = "龙 虎 榜";
		menuItems[6] = "帮    助";
		menuItems[7] = "关    于";
		// Without a connection no reader runs, so mode 8 is only set once one exists.
		if (connection != null)
		{
			startReader(8);
		}
		for (int i = 0; i < menuItems.length; i++)
		{
			canvas.addTextItem(menuItems[i], null);
		}

		canvas.addCommand(okCommand);
		canvas.addCommand(exitCommand);
		sexIndex = selfPlayer.sexCode();
		avatarIndex = selfPlayer.avatar;
		nicknameField.setString(selfPlayer.nickname);
		nickname = selfPlayer.nickname;
	}

	/**
	 * Dispatches main-menu entries by index; profile, notices and rankings first require a known
	 * account.
	 */
	private void handleMainMenu(int index)
	{
		switch (index)
		{
		case 0:
			showInputForm(0);
			return;
		case 1:
			showInputForm(1);
			return;
		case 2:
			if (!checkLoggedIn())
				return;
			canvas.reset();
			canvas.setScreenMode(0);
			canvas.addTextItem("昵      称", null);
			canvas.addTextItem("性      别", null);
			canvas.addTextItem("头      像", null);
			canvas.addCommand(backCommand);
			canvas.addCommand(okCommand);
			menuSubMode = 0;
			menuMode = 3;
			return;
		case 3:
			// The toggle is saved at once and only the selected entry's label is rewritten.
			soundOn = !soundOn;
			saveSettings();
			canvas.setItem(canvas.selectedIndex, new StringBuffer()
					.append(settingsLabels[6]).append("/")
					.append(soundOn ? " 开" : " 关").toString());
			return;
		case 4:
			if (!checkLoggedIn())
				return;
			showNotice();
			return;
		case 5:
			if (!checkLoggedIn())
				return;
			showRanking();
			return;
		case 6:
			menuMode = 1;
			canvas.saveState(true);
			canvas.setScreenMode(1);
			canvas.appendText("[游戏玩法]\n");
			canvas.appendText("选棋:\n按方向键移动游标，按'确定'键选棋，按'取消'键重选\n走棋:\n按方向键移动游标，按'确定'键走棋\n求和:\n自己走棋时，按'菜单'键，选择'求和'，每局限3次\n认输:\n自己走棋时，按'菜单'键，选择'认输'\n聊天:\n按'菜单'键，选择'聊天'\n禁止长将:\n同一棋子将军超过3次，会被判输\n查看玩家信息:\n按'菜单'键，选择'玩家信息'\n继续游戏:\n每局结束后，选择'继续玩'\n结束游戏:\n每局结束后，按'菜单'键，选择'离开'\n");
			canvas.appendText("[等级介绍]\n");
			canvas.appendText(levelHelpText);
			canvas.title = "帮    助";
			canvas.addCommand(backCommand);
			canvas.repaint();
			return;
		case 7:
			menuMode = 2;
			canvas.saveState(true);
			canvas.setScreenMode(1);
			canvas.appendText("软件商：\n示例软件公司\n版本:\n1.0.3\n客服电话：\n555-0100  555-0101\n客服E-Mail：\nsupport@vendor.example\n计算机网站：\nhttp://www.vendor.example");
			canvas.title = "关    于";
			canvas.addCommand(backCommand);
			canvas.repaint();
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the four ranking boards; OK then requests the chosen one through the timer.
	 */
	private void showRanking()
	{
		rankingState = 1;
		screenState = 17;
		canvas.setScreenMode(3);
		canvas.reset();
		canvas.title = "龙 虎 榜";
		for (int i = 0; i < rankingTitles.length; i++)
		{
			canvas.addTextItem(rankingTitles[i], null);
		}
		canvas.addCommand(okCommand);
		canvas.addCommand(backCommand);
	}

	/**
	 * Maps the board index to a score type and unit: 0 to type 1, 1 to type 2, 2 to type 6, 3 to
	 * type 5; an index out of range sends type 0.
	 */
	private void sendRankingRequest()
	{
		int type = 0;
		System.out.println("slected = " + selectedRanking);
		switch (selectedRanking)
		{
		case 0:
			scoreUnit = "分";
			type = 1;
			break;
		case 1:
			scoreUnit = "蛙币";
			type = 2;
			break;
		case 2:
			scoreUnit = "分";
			type = 6;
			break;
		case 3:
			scoreUnit = "分";
			type = 5;
			break;
		default:
			break;
		}

		rankingState = 2;
		TopScoreRequest topScore = new TopScoreRequest();
		topScore.userName = selfPlayer.userId;

		topScore.gameId = Integer.parseInt("1012");
		topScore.scoreType = type;
		// Requests a first page of up to 9 entries.
		topScore.pageSize = 9;
		topScore.pageCount = 0;
		connection.send(topScore);
	}

	/**
	 * Shows a waiting text and asks the timer to connect and request the notice list (mode 2).
	 */
	private void showNotice()
	{
		noticeState = 0;
		canvas.saveState(true);
		canvas.setScreenMode(1);
		canvas.appendText("读取中，请等候...");
		canvas.title = "公 告 栏";
		canvas.addCommand(backCommand);
		screenState = 18;
		scheduleTimeout(2, 100L);
	}

	private void loadNoticeContent()
	{
		// noticeState 0 requests the list of notices; any other state requests the content of the
		// notice selected on the canvas.
		if (noticeState == 0)
		{
			NoticeListRequest listRequest = new NoticeListRequest();
			listRequest.userId = selfPlayer.userId;
			listRequest.gameId = Integer.parseInt("1012");
			listRequest.start = 0;
			listRequest.count = 1;
			listRequest.sortType = 0;
			listRequest.vendor = vendor;
			listRequest.model = "MOTO_176X204";
			listRequest.version = "1.0.3";
			connection.send(listRequest);
			return;
		}
		NtInfoRequest contentRequest = new NtInfoRequest();
		contentRequest.msgType = 0;
		contentRequest.msgId = itemIds[canvas.selectedIndex];
		connection.send(contentRequest);
	}

	/**
	 * Builds the result text, offers resume and a popup with return, back to room, change room and
	 * leave, and starts a 30-second idle timeout that stands the player up.
	 */
	public final void showScoreBoard()
	{
		screenState = 14;
		canvas.reset();
		canvas.setScreenMode(1);
		canvas.title = "成  绩  榜";
		leaveSent = false;
		resumeCommand = new Command("继续", 2, 1);

		// The popup is reused when present, so its entries are cleared before being added again.
		if (canvas.popup == null)
			canvas.popup = new ListPopup(176, 182);
		else
			canvas.popup.clearItems();
		canvas.popup.addItem("返     回");
		canvas.popup.addItem("回 房 间");
		canvas.popup.addItem("换 房 间");
		canvas.popup.addItem("离     开");

		canvas.addCommand(resumeCommand);
		canvas.addCommand(menuCommand);

		startReader(4);
		idleWarned = false;
		timeoutSent = false;
		scheduleTimeout(5, 30000L);

		// winnerId "0" is a draw; otherwise comparing "own player won" with "own player is red"
		// tells which colour won, so a red winner or a black loser both make the first side's
		// result the win.
		if (winnerId.equals("0"))
		{
			resultTitle = "双方和棋".substring(0, "双方和棋".length() - 1);
		} else if (winnerId.equals(selfPlayer.userId) == selfPlayer.isRed)
		{
			resultTitle = new StringBuffer().append(sideNames[0]).append(
					resultNames[0]).append("  ").append(sideNames[1])
					.append(resultNames[1]).append("\n").toString();
		} else
		{
			resultTitle = new StringBuffer().append(sideNames[0]).append(
					resultNames[1]).append("  ").append(sideNames[1])
					.append(resultNames[0]).append("\n").toString();
		}
		// Round scores are shown with explicit signs; a draw leaves both delta strings as they
		// were.
		if (winnerId.equals(selfPlayer.userId))
		{
			scoreDeltaSelf = new StringBuffer().append("+").append(
					selfPlayer.roundScore).toString();

			scoreDeltaOpponent = new StringBuffer().append("-").append(
					Math.abs(opponentPlayer.roundScore)).toString();
		} else if (winnerId.equals(opponentPlayer.userId))
		{
			scoreDeltaSelf = new StringBuffer().append("-").append(
					Math.abs(selfPlayer.roundScore)).toString();

			scoreDeltaOpponent = new StringBuffer().append("+").append(
					opponentPlayer.roundScore).toString();
		}
		canvas.appendText(resultTitle);
		canvas.appendText(new StringBuffer().append("\n")
				.append(selfPlayer.nickname).append("(").append("自己").append(")\n")
				.toString());

		canvas.appendText(new StringBuffer().append(" 本局得分:")
				.append(scoreDeltaSelf).append("\n").toString());

		canvas.appendText(describePlayer(selfPlayer));
		canvas.appendText(new StringBuffer().append("\n\n")
				.append(opponentPlayer.nickname).append("\n").toString());

		canvas.appendText(new StringBuffer().append(" 本局得分:")
				.append(scoreDeltaOpponent).append("\n").toString());

		canvas.appendText(describePlayer(opponentPlayer));
		canvas.repaint();
	}

	/**
	 * Acts on a popup entry by its exact text, so each label here must match the text added in
	 * showScoreBoard, startGameView, updateSeatCommands or showGameMenu.
	 */
	private void handleDialogCommand(String item)
	{
		switch (screenState)
		{
		case 14:
		{
			canvas.popupVisible = false;
			canvas.addCommand(resumeCommand);
			if (item.equals("返     回"))
			{
				canvas.repaint();
				return;
			}
			// Every choice except return first stands up; back to room sets state 9, while change
			// room and leave also send LeaveMessage, and the reply in message mode 4 decides the
			// next screen.
			UpRequest up = new UpRequest();
			up.userId = selfPlayer.userId;
			up.roomId = ("" + selfPlayer.roomId);
			up.deskId = ("" + selfPlayer.deskId);
			connection.send(up);
			timeoutSent = true;
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
				timeoutTask = null;
			}
			if (item.equals("回 房 间"))
			{
				selfPlayer.state = 9;
			} else
			{
				if (item.equals("换 房 间"))
					selfPlayer.state = 2;
				LeaveMessage leave = new LeaveMessage();
				leave.userId = selfPlayer.userId;
				leave.roomId = ("" + selfPlayer.roomId);
				connection.send(leave);
			}
			canvas.clearCommands();
			return;
		}
		case 15:
			canvas.popupVisible = false;
			canvas.addCommand(sitDownCommand);
			// Leaving from the desk view sets state 101; the acknowledgement in message mode 2
			// then opens the main menu.
			if (item.equals("离     开"))
			{
				LeaveMessage leave = new LeaveMessage();
				leave.userId = selfPlayer.userId;
				leave.roomId = ("" + selfPlayer.roomId);
				connection.send(leave);
				selfPlayer.state = 101;
				canvas.repaint();
				return;
			}
			if (item.equals("返     回"))
			{
				canvas.repaint();
				return;
			}
			switch (selfPlayer.state)
			{
			case 4:
				if (item.equals("刷    新"))
				{
					canvas.removeCommand(sitDownCommand);
					canvas.removeCommand(menuCommand);
					requestRefresh();
					return;
				}
				if (item.equals("玩家信息"))
				{
					SyncMessage sync = new SyncMessage();
					sync.userId = selfPlayer.userId;
					sync.roomId = ("" + selfPlayer.roomId);
					// Desk numbers sent to the server start at 1.
					sync.state = new Integer(pageStart + cursorSlot + 1).toString();
					connection.send(sync);
					showingPlayerInfo = true;
					canvas.repaint();
					canvas.removeCommand(sitDownCommand);
					canvas.removeCommand(menuCommand);
					return;
				}
				if (item.equals("换 房 间"))
				{
					LeaveMessage leave = new LeaveMessage();
					leave.userId = selfPlayer.userId;
					leave.roomId = ("" + selfPlayer.roomId);
					connection.send(leave);
					selfPlayer.state = 3;
					canvas.repaint();
				}
				return;
			default:
				return;
			}
		case 16:
			canvas.popupVisible = false;
			if (item.equals("返     回"))
			{
				canvas.repaint();
				return;
			}
			if (item.equals("玩家信息"))
			{
				showPlayerInfo(canvas, selfPlayer, opponentPlayer);
				return;
			}
			// Opening the draw confirmation uses up one of the offers allowed per game, even if it
			// is then cancelled.
			if (item.equals("求     和"))
			{
				previousState = gameState;
				gameState = 100;
				drawsLeft--;
				resultShown = true;
				canvas.repaint();
				return;
			}
			if (item.equals("认     输"))
			{
				previousState = gameState;
				gameState = 101;
				resultShown = true;
				canvas.repaint();
				return;
			}
			if (item.equals("聊     天"))
			{
				showChatMenu();
				return;
			}
			// The label is rebuilt after the toggle so the next comparison matches the updated
			// popup entry.
			if (item.equals(soundMenuText))
			{
				soundOn = !soundOn;
				soundMenuText = new StringBuffer().append(settingsLabels[6])
						.append("/").append(soundOn ? " 开" : " 关").toString();
				saveSettings();
				canvas.repaint();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Enters the desk view: resets the cursor to the first desk, lays out six slots, derives
	 * occupancy from deskStatus and switches the reader to mode 2.
	 */
	public final void startGameView()
	{
		sitPending = false;
		canvas.inputLocked = false;
		screenState = 15;
		canvas.reset();
		canvas.setScreenMode(2);
		canvas.popupVisible = false;

		sitDownCommand = new Command("坐下", 2, 1);

		System.gc();
		startReader(2);
		if (canvas.popup != null)
			canvas.popup.clearItems();
		else
			canvas.popup = new ListPopup(171, 182);
		canvas.popup.addItem("返     回");
		canvas.popup.addItem("刷    新");
		canvas.popup.addItem("换 房 间");
		// Slot i sits in column i % 2 and row i / 2, each centred in an 85-by-59 cell and shifted
		// 4 pixels down.
		for (int i = 0; i < 6; i++)
		{
			deskPositions[i][0] = deskCellWidth / 2 - deskImageWidth / 2 + i % 2
					* deskCellWidth;

			deskPositions[i][1] = 4 + (deskCellHeight / 2 - deskImageHeight
					/ 2 + i / 2 * deskCellHeight);
		}

		cursorSlot = 0;
		pageStart = 0;
		// Two status digits per desk, so "102100" describes three desks with occupancy 1, 3 and 0.
		deskCount = deskStatus.length() / 2;

		deskOccupancy = new int[deskCount];
		for (int i = 0; i < deskCount; i++)
		{
			deskOccupancy[i] = Integer.parseInt(deskStatus.substring(i * 2,
					i * 2 + 1)) + Integer.parseInt(deskStatus.substring(
					i * 2 + 1, i * 2 + 2));
		}

		// Player info is offered only when the desk under the cursor has someone seated.
		updateSeatCommands(deskOccupancy[0] != 0);

		deskHidden = false;
		canvas.addCommand(sitDownCommand);
		canvas.addCommand(menuCommand);
		canvas.removeCommand(standCommand);
	}

	/**
	 * Removes and re-adds the entries so that "player info" appears only for occupied desks and
	 * "leave" stays last.
	 */
	private void updateSeatCommands(boolean occupied)
	{
		canvas.popup.removeItem("玩家信息");
		canvas.popup.removeItem("离     开");
		if (occupied)
			canvas.popup.addItem("玩家信息");
		canvas.popup.addItem("离     开");
	}

	/**
	 * Draws up to six desks of the current page with their player icons and numbers, the
	 * selection, a scroll marker and, while a request is pending, the wait image.
	 */
	public final void paintDesk(Graphics g)
	{
		if (deskHidden)
			return;
		g.setClip(0, 0, 176, 182);

		g.setColor(106, 149, 254);
		g.fillRect(0, 0, 176, 182);

		if (deskImage == null)
			return;
		g.setColor(255, 255, 255);

		g.setFont(Font.getFont(0, 0, 0));
		int j;
		for (int i = 0; i < 6 && (j = i + pageStart) < deskCount; i++)
		{
			g.drawImage(deskImage, deskPositions[i][0], deskPositions[i][1], 20);

			if (deskOccupancy[j] > 0)
			{
				g.drawImage(playerImage, deskPositions[i][0]
						+ iconOffsets[0][0], deskPositions[i][1]
						+ iconOffsets[0][1], 20);
			}

			if (deskOccupancy[j] > 2)
			{
				g.drawImage(playerImage, deskPositions[i][0]
						+ iconOffsets[1][0], deskPositions[i][1]
						+ iconOffsets[1][1], 20);
			}

			g.drawString(new Integer(j + 1).toString(),
					i % 2 * deskCellWidth + 6, (i / 2 + 1) * deskCellHeight, 36);
		}

		g.drawImage(selectImage,
				deskPositions[cursorSlot][0] + selectOffset[0],
				deskPositions[cursorSlot][1] + selectOffset[1], 20);

		// The scroll marker's top is proportional to pageStart: with 20 desks, a 22-pixel marker
		// and pageStart 6 it sits at 6 * 160 / 20 = 48, and on the last page it is pinned to the
		// bottom.
		int barY = pageStart * (182 - scrollBarImage.getHeight()) / deskCount;

		if (pageStart + 6 >= deskCount)
			barY = 182 - scrollBarImage.getHeight();
		g.drawImage(scrollBarImage, 176 - scrollBarImage.getWidth(), barY, 20);

		if ((selfPlayer.state == 7) || (selfPlayer.state == 9)
				|| (selfPlayer.state == 3) || (selfPlayer.state == 101)
				|| (showingPlayerInfo) || (sitPending))
		{
			g.drawImage(waitImage, (176 - waitImage.getWidth()) / 2,
					(182 - waitImage.getHeight()) / 2, 20);
		}
	}

	/**
	 * Draws text in a bordered bubble of width area, wrapping by character width and at newlines,
	 * and returns the y just below the last line so that callers can stack further text.
	 */
	public final int drawWrappedText(Graphics g, String text, int x, int y,
			int area)
	{
		g.setFont(Font.getFont(0, 0, 8));
		int j = g.getFont().getHeight();
		int m = 0;
		int n = x;
		String str = null;
		int width;
		// Line count divides the text width by the area less one wide character and adds one for a
		// remainder: width 300 with area 140 and a 12-pixel character gives 300 / 128 = 2, plus 1
		// because 300 % 140 = 20.
		int c1 = (width = g.getFont().stringWidth(text))
				/ (area - g.getFont().stringWidth("国"));

		if (width % area != 0)
			++c1;

		// Text shorter than one line shrinks the bubble to the text width and centres it in the
		// area.
		if (width < area - g.getFont().stringWidth("国"))
		{
			x = n += (area - width) / 2;
			area = width;
		}

		g.setColor(140, 71, 9);
		g.drawRoundRect(n - 1, y - 1, area + 1, c1 * j + 1, 2, 2);

		g.setColor(222, 199, 8);
		g.fillRoundRect(n, y, area, c1 * j, 1, 1);

		g.setColor(0, 0, 0);
		g.drawRect(n - 1, y - 1, area + 2, c1 * j + 2);

		for (int k = 0; k < text.length(); k++)
		{
			char c = text.charAt(k);
			int i = g.getFont().charWidth(c);
			// A newline ends the current line; two newlines in a row only advance y, giving a
			// blank line.
			if (c == '\n')
			{
				if (k - m > 0)
					str = text.substring(m, k);
				else
					y += j;
				m = k + 1;
				n = x;
			} else
			{
				// When the next character would pass the right edge, the line so far is drawn and
				// the character starts the next line.
				if (n + i > x + area)
				{
					str = text.substring(m, k);
					m = k;
					n = x;
				}
				n += i;
			}
			if (str != null)
			{
				g.drawString(str, x, y, 20);
				y += j;
				str = null;
			}
		}

		if (m < text.length())
		{
			g.drawString(text.substring(m, text.length()), x, y, 20);
			y += j;
		}
		return y;
	}

	/**
	 * Desk-view keys: with the popup open, up and down move in it, fire picks the entry and any
	 * other key closes it; otherwise keys move the desk cursor.
	 */
	public final void handleKey(int key)
	{
		int action = canvas.getGameAction(key);
		if (canvas.popupVisible)
		{
			switch (action)
			{
			case 1:
				canvas.popup.moveUp();
				canvas.repaint();
				return;
			case 6:
				canvas.popup.moveDown();
				canvas.repaint();
				return;
			case 8:
				handleDialogCommand(canvas.popup.selectedIndex());
				return;
			default:
				canvas.popupVisible = false;
				canvas.repaint();
				return;
			}
		}
		switch (selfPlayer.state)
		{
		case 4:
			handleDeskKey(action);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the cursor among six slots per page, two per row, turning pages in steps of 6; fire
	 * sits at the selected desk unless it is full.
	 */
	private void handleDeskKey(int action)
	{
		switch (action)
		{
		// Up moves one row; from the top row it goes to the bottom row of the previous page, so
		// slot 1 on the page starting at 6 becomes slot 5 on page 0.
		case 1:
			if (cursorSlot >= 2)
				cursorSlot -= 2;
			else
			{
				if (pageStart < 6)
					return;
				pageStart -= 6;
				cursorSlot = cursorSlot + 6 - 2;
			}
			updateSeatCommands(deskOccupancy[cursorSlot + pageStart] != 0);
			canvas.repaint(0, 0, 176, 204);
			return;
		case 2:
			if (cursorSlot >= 1)
				cursorSlot--;
			else
			{
				if (pageStart < 6)
					return;
				pageStart -= 6;
				cursorSlot = cursorSlot + 6 - 1;
			}
			updateSeatCommands(deskOccupancy[cursorSlot + pageStart] != 0);
			canvas.repaint(0, 0, 176, 204);
			return;
		// Right steps to the next desk; from slot 5 it moves to slot 0 of the next page, and at
		// the last desk nothing happens.
		case 5:
			if ((cursorSlot < 5) && (pageStart + cursorSlot < deskCount - 1))
				cursorSlot++;
			else
			{
				if (pageStart >= deskCount - 6)
					return;
				pageStart += 6;
				cursorSlot -= 5;
			}
			updateSeatCommands(deskOccupancy[cursorSlot + pageStart] != 0);
			canvas.repaint(0, 0, 176, 204);
			return;
		// Down moves one row; past the bottom it goes to the next page, clamped to the last desk,
		// so slot 4 with 10 desks on page 0 lands on desk 6.
		case 6:
			if ((cursorSlot < 4) && (pageStart + cursorSlot < deskCount - 2))
				cursorSlot += 2;
			else
			{
				if (pageStart >= deskCount - 6)
					return;
				pageStart += 6;
				cursorSlot -= 4;
				if (pageStart + cursorSlot >= deskCount)
					cursorSlot = deskCount - 1 - pageStart;
			}
			updateSeatCommands(deskOccupancy[cursorSlot + pageStart] != 0);
			canvas.repaint(0, 0, 176, 204);
			return;
		case 8:
			if (deskOccupancy[cursorSlot + pageStart] > 2)
				return;
			trySitAtSeat();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a sit request for the selected desk and marks state 7; the seat reply in message mode
	 * 2 completes or refuses it.
	 */
	private void trySitAtSeat()
	{
		if (deskOccupancy[cursorSlot + pageStart] > 2)
		{
			return;
		}
		try
		{
			selfPlayer.state = 7;
			SitRequest sit = new SitRequest();
			sit.userId = selfPlayer.userId;
			sit.roomId = ("" + selfPlayer.roomId);
			sit.deskId = ("" + (pageStart + cursorSlot + 1));
			sit.extraData = "0";
			connection.send(sit);

			canvas.removeCommand(sitDownCommand);
			canvas.removeCommand(menuCommand);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void requestRefresh()
	{
		// A refresh is sent only from the desk view (state 4) and only when none is pending; the
		// desk list reply clears the flag.
		if (sitPending)
			return;
		switch (selfPlayer.state)
		{
		case 4:
		{
			sitPending = true;
			RefreshRequest refresh = new RefreshRequest();
			refresh.userId = selfPlayer.userId;
			refresh.roomId = ("" + selfPlayer.roomId);
			connection.send(refresh);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Frees the resources of the screen named by screenState, so it must be called before
	 * screenState changes; screens whose paint code may still run wait for the current paint to
	 * finish first.
	 */
	private void releaseResources()
	{
		switch (screenState)
		{
		case 5:
			System.out.println("free userinfo source ");
			infoPlayerA = null;
			infoPlayerB = null;
			infoNameA = "";
			infoNameB = "";
			nicknameForm = null;
			break;
		case 6:
			// waitForRelease keeps fields from being cleared while the canvas is still painting
			// with them.
			waitForRelease();
			System.out.println("free goon source ");
			break;
		case 10:
			System.out.println("free chat source ");
			chatForm = null;
			chatInput = null;
			nicknameForm = null;
			break;
		case 11:
			waitForRelease();
			System.out.println("free room source ");
			break;
		case 12:
			waitForRelease();
			System.out.println("free menu source ");
			nicknameField = null;
			menuItems = null;
			nicknameForm = null;
			break;
		case 13:
			splashHidden = true;
			waitForRelease();
			System.out.println("free longon source ");
			loadingImage = null;
			logoImage = null;
			loadingText = "";
			nicknameForm = null;
			break;
		case 14:
			waitForRelease();
			System.out.println("free score source ");
			resumeCommand = null;
			winnerId = new String();
			resultTitle = "";
			scoreDeltaSelf = new String();
			scoreDeltaOpponent = new String();
			break;
		case 15:
			System.out.println("free desk source ");
			deskHidden = true;
			waitForRelease();
			sitDownCommand = null;
			seatPlayers = null;
			canvas.popup = null;
			break;
		case 16:
			// The game clock thread is stopped and dropped; enterGameView creates a new one for
			// the next game.
			gameHidden = true;
			gameClock.stop();
			gameClock = null;
			waitForRelease();
			System.out.println("free playing source ");
			break;
		default:
			break;
		}
		System.gc();
	}

	/**
	 * Polls every 10 ms until the canvas reports it has finished painting.
	 */
	private void waitForRelease()
	{
		while (canvas.painting)
		{
			synchronized (waitLock)
			{
				try
				{
					waitLock.wait(10L);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a logout and waits 4 seconds before closing, giving the request time to go out.
	 */
	public final void destroyApp(boolean cond)
	{
		if (connection != null)
		{
			try
			{
				LogoutRequest logout = new LogoutRequest();
				logout.userId = selfPlayer.userId;
				logout.gameId = Integer.parseInt("1012");
				connection.send(logout);
				Thread.sleep(4000L);
				connection.close();
			} catch (Exception e)
			{
			}
		}
		connection = null;
		notifyDestroyed();
	}

	public final void startApp()
	{
		// Only the first call starts the loading sequence.
		if (started)
			return;
		started = !started;

		startLoading();
	}

	public final void pauseApp()
	{
	}

	/**
	 * Key presses reach the desk view (15) and the game (16); other screens use commands.
	 */
	public final void routeKeyDown(int key)
	{
		switch (screenState)
		{
		case 15:
			handleKey(key);
			return;
		case 16:
			handleGameKeyInput(key);
			break;
		default:
			break;
		}
	}

	public final void routeKeyUp(int key)
	{
		switch (screenState)
		{
		case 15:
			handleKey(key);
			return;
		case 16:
			handleGameKeyInput(key);
			break;
		default:
			break;
		}
	}

	public final void routeKeyFire(int key)
	{
		switch (screenState)
		{
		case 15:
			handleKey(key);
			return;
		case 16:
			handleGameKeyInput(key);
			break;
		default:
			break;
		}
	}

	public final void routeKeyRepeat(int key)
	{
		switch (screenState)
		{
		case 15:
			handleKey(key);
			return;
		case 16:
			handleGameKeyInput(key);
			break;
		default:
			break;
		}
	}

	/**
	 * On the remaining screens the key acts as OK: list and menu screens confirm the selection,
	 * the score board picks from an open popup, and rankings confirm only while the board list is
	 * shown.
	 */
	public final void handleKeyEvent(int key)
	{
		switch (screenState)
		{
		case 3:
		case 18:
			commandAction(okCommand, null);
			break;
		case 10:
		case 11:
		case 12:
			commandAction(okCommand, null);
			return;
		case 14:
			if (canvas.popupVisible)
			{
				handleDialogCommand(canvas.popup.selectedIndex());
				return;
			}
			break;
		case 15:
			handleKey(key);
			return;
		case 16:
			handleGameKeyInput(key);
			return;
		case 17:
			if (rankingState == 1)
			{
				commandAction(okCommand, null);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets all per-game state, reloads the board, sets clocks from the game settings, switches
	 * the reader to mode 3 and starts the clock; red moves first.
	 */
	public final void enterGameView()
	{
		try
		{
			// The stored custom chat text is decoded back; a missing record leaves it as decoded
			// from null.
			customMessage = ProtocolMessage.decodeUnicode(readRecordString("chat"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		soundMenuText = new StringBuffer().append(settingsLabels[6])
				.append("/").append(soundOn ? " 开" : " 关").toString();

		cursorCell[0] = -1;
		cursorCell[1] = -1;
		selectedCell[0] = -1;
		selectedCell[1] = -1;
		moveFrom[0] = -1;
		moveFrom[1] = -1;
		moveTo[0] = -1;
		moveTo[1] = -1;
		selfGeneralPos[0] = 4;
		selfGeneralPos[1] = 0;
		opponentGeneralPos[0] = 4;
		opponentGeneralPos[1] = 9;
		canvas.reset();
		canvas.setScreenMode(2);
		screenState = 16;
		redSide = true;
		blinkPeriod = 0;
		flashTick = 0;
		chessCellHeight = 0;
		chessCellWidth = 0;
		flagWidth = 0;
		flagHeight = 0;
		gameState = -1;
		checkState = 0;
		resultShown = false;
		choiceIsYes = false;
		drawCountdown = 0;
		previousState = 10;
		endingMode = 0;
		drawsLeft = 0;
		gameClock = new GameClock();

		// The piece strip has seven columns and two rows, one row per colour; the flag strip has
		// four cells.
		chessCellWidth = chessImage.getWidth() / 7;
		chessCellHeight = chessImage.getHeight() / 2;
		flagWidth = flagImage.getWidth() / 4;
		flagHeight = flagImage.getHeight();
		int[][] blocks = new int[][] {
				new int[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 },
				new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
				new int[] { 8, 5, 8, 8, 8, 8, 8, 5, 8 },
				new int[] { 6, 8, 6, 8, 6, 8, 6, 8, 6 },
				new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
				new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
				new int[] { 16, 8, 16, 8, 16, 8, 16, 8, 16 },
				new int[] { 8, 15, 8, 8, 8, 8, 8, 15, 8 },
				new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
				new int[] { 10, 11, 12, 13, 14, 13, 12, 11, 10 } };

		// Copies row references from a fresh array, so every game starts from new rows rather than
		// the moved ones.
		System.arraycopy(blocks, 0, board, 0, blocks.length);

		redSide = selfPlayer.isRed;
		// For 180 step seconds the step bar redraws every 36 seconds.
		blinkPeriod = stepSeconds / timeDivisors[1];

		// Own total time is the full game length in seconds and own step time the full step
		// allowance.
		selfClock[0] = chessMinutes * 60;
		selfClock[1] = stepSeconds;

		// The opponent's step gets 5 extra seconds, matching what the move-reply handling gives
		// it.
		stepClock[0] = chessMinutes * 60;
		stepClock[1] = stepSeconds + 5;

		stepTicks = chessMinutes * 60 / timeDivisors[0];

		drawCountdown = 0;
		drawsLeft = 3;
		startReader(3);
		opponentPlayer.state = 10;
		// Black waits in state 20; red starts choosing with the cursor on an own piece.
		if (!redSide)
		{
			gameState = 20;
		} else
		{
			gameState = 10;
			selectDefaultCursor();
		}

		gameClock.setDelays(1000, 1000);
		gameClock.start();

		gameHidden = false;
		canvas.popup = null;
		canvas.popup = new ListPopup(176, 182);
		canvas.addCommand(okCommand);
		canvas.addCommand(menuCommand);
	}

	public final void paintGame(Graphics g)
	{
		// Clears the whole 176-by-204 screen first so that a hidden game leaves a black screen.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		if (gameHidden)
			return;
		// Layers are drawn in order: table, avatars, pieces, clocks, step bar, cursors, move
		// marks, then dialog and chat on top.
		g.drawImage(tableImage, 0, 0, 0);

		drawAvatars(g);
		drawPieces(g);
		drawClocks(g);
		drawTimerBars(g);
		drawSelectors(g);
		drawMoveMarks(g);
		if (resultShown)
			drawResultDialog(g);
		drawChatBubbles(g);
	}

	/**
	 * Centres each avatar cell in its box and shifts it 2 pixels right.
	 */
	private void drawAvatars(Graphics g)
	{
		drawHead(
				g,
				opponentAvatarRect[0] + (opponentAvatarRect[2] - headCellWidth)
						/ 2 + 2,
				opponentAvatarRect[1] + (opponentAvatarRect[3] - headHeight)
						/ 2, opponentPlayer.avatar);

		drawHead(
				g,
				selfAvatarRect[0] + (selfAvatarRect[2] - headCellWidth) / 2
						+ 2,
				selfAvatarRect[1] + (selfAvatarRect[3] - headHeight) / 2,
				selfPlayer.avatar);
	}

	/**
	 * Game keys: an open popup takes up, down and fire; a result dialog takes left and right to
	 * toggle and fire to confirm; on own turn the arrows move the cursor or target with
	 * wrap-around.
	 */
	public final void handleGameKeyInput(int key)
	{
		if (gameHidden)
			return;
		int action = canvas.getGameAction(key);
		if (canvas.popupVisible)
		{
			switch (action)
			{
			case 1:
				canvas.popup.moveUp();
				canvas.repaint();
				return;
			case 6:
				canvas.popup.moveDown();
				canvas.repaint();
				return;
			case 8:
				handleDialogCommand(canvas.popup.selectedIndex());
				break;
			default:
				break;
			}
			return;
		}
		if (resultShown)
		{
			if ((gameState != 100) && (gameState != 101)
					&& (gameState != 200))
				return;
			if ((action != 2) && (action != 5))
			{
				if (action == 8)
				{
					handleDrawResponse();
				}
				return;
			}
			choiceIsYes = !choiceIsYes;
			canvas.repaint();
			return;
		}
		if (gameState == 10)
		{
			selfPlayer.chatText = null;
			opponentPlayer.chatText = null;
			switch (action)
			{
			case 1:
				// Row 0 is drawn lowest, so up increases the row, and moving up from row 9 wraps
				// to 0.
				cursorCell[1] = cursorCell[1] < 9 ? cursorCell[1] + 1 : 0;
				break;
			case 2:
				cursorCell[0] = cursorCell[0] > 0 ? cursorCell[0] - 1 : 8;
				break;
			case 5:
				cursorCell[0] = cursorCell[0] < 8 ? cursorCell[0] + 1 : 0;
				break;
			case 6:
				cursorCell[1] = cursorCell[1] > 0 ? cursorCell[1] - 1 : 9;
				break;
			case 8:
				selectPiece();
				break;
			default:
				break;
			}
			canvas.repaint();
			return;
		}
		// After selecting, the arrows move the target instead of the cursor, and fire tries the
		// move.
		if (gameState == 11)
		{
			selfPlayer.chatText = null;
			opponentPlayer.chatText = null;
			switch (action)
			{
			case 1:
				selectedCell[1] = selectedCell[1] < 9 ? selectedCell[1] + 1 : 0;
				break;
			case 2:
				selectedCell[0] = selectedCell[0] > 0 ? selectedCell[0] - 1 : 8;
				break;
			case 5:
				selectedCell[0] = selectedCell[0] < 8 ? selectedCell[0] + 1 : 0;
				break;
			case 6:
				selectedCell[1] = selectedCell[1] > 0 ? selectedCell[1] - 1 : 9;
				break;
			case 8:
				confirmMove();
				break;
			default:
				break;
			}
			canvas.repaint();
		}
	}

	private void confirmMove()
	{
		// A legal target sends the move; a target on another own piece makes that piece the new
		// source.
		if (isLegalMove(board[cursorCell[1]][cursorCell[0]], cursorCell[0],
				cursorCell[1], selectedCell[0], selectedCell[1]))
		{
			sendMove();
			return;
		}
		if (board[selectedCell[1]][selectedCell[0]] < 8)
		{
			cursorCell[0] = selectedCell[0];
			cursorCell[1] = selectedCell[1];
		}
	}

	private void selectPiece()
	{
		// Only own pieces (codes below 8) can be selected.
		if (board[cursorCell[1]][cursorCell[0]] < 8)
		{
			selectedCell[0] = cursorCell[0];
			selectedCell[1] = cursorCell[1];
			gameState = 11;
			canvas.removeCommand(menuCommand);
			canvas.removeCommand(okCommand);
			canvas.addCommand(okCommand);
			canvas.addCommand(cancelCommand);
		}
	}

	/**
	 * Confirms a pending dialog: a draw offer sends the highlighted answer, an own draw or resign
	 * sends on yes and restores the previous state on no.
	 */
	private void handleDrawResponse()
	{
		if ((gameState != 100) && (gameState != 101))
		{
			if (gameState == 200)
			{
				sendDrawRequest();
			}
		} else if (choiceIsYes)
		{
			sendDrawRequest();
		} else
		{
			gameState = previousState;
			resultShown = false;
		}
		canvas.repaint();
	}

	/**
	 * Sends the move in red orientation with the own remaining time, then updates the board
	 * locally before the server replies and waits in state 12.
	 */
	private void sendMove()
	{
		if (gameClock != null)
			gameClock.pause();
		int chessIndex = board[cursorCell[1]][cursorCell[0]];

		MoveRequest move = new MoveRequest();
		move.addParam("userid", selfPlayer.userId);

		// Black pieces use the codes seven entries further on.
		move.addParam("chessman", redSide ? pieceCodes[chessIndex]
				: pieceCodes[chessIndex + 7]);

		move.addParam("fromx", String
				.valueOf(redSide ? cursorCell[0] : 8 - cursorCell[0]));

		move.addParam("fromy",
				String.valueOf(redSide ? cursorCell[1] : 9 - cursorCell[1]));

		move.addParam("tox", String.valueOf(redSide ? selectedCell[0]
				: 8 - selectedCell[0]));

		move.addParam("toy", String.valueOf(redSide ? selectedCell[1]
				: 9 - selectedCell[1]));

		// Remaining time is sent in minutes rounded to nearest: 125 seconds gives 2, 155 gives 3.
		move.addParam("sparetime", String.valueOf(selfClock[0] / 60
				+ (selfClock[0] % 60 < 30 ? 0 : 1)));
		connection.send(move);
		gameState = 12;
		playStepSound();
		board[cursorCell[1]][cursorCell[0]] = 8;
		board[selectedCell[1]][selectedCell[0]] = chessIndex;
		// Moving the own general (code 4) updates its tracked position for the facing check.
		if (chessIndex == 4)
		{
			selfGeneralPos[0] = selectedCell[0];
			selfGeneralPos[1] = selectedCell[1];
		}
		cursorCell[0] = selectedCell[0];
		cursorCell[1] = selectedCell[1];
		canvas.removeCommand(okCommand);
		canvas.removeCommand(cancelCommand);
		canvas.addCommand(okCommand);
		canvas.addCommand(menuCommand);
	}

	/**
	 * Sends an end request: answering an offer names the opponent with state "1" or "2", an own
	 * offer or resignation names the player with state "0" and endtype "0" or "1".
	 */
	private void sendDrawRequest()
	{
		// Refusing an offer keeps the clock running, since play simply goes on.
		if ((gameClock != null) && ((gameState != 200) || (choiceIsYes)))
			gameClock.pause();
		EndGameRequest lav = new EndGameRequest();

		if (gameState == 200)
			lav.addParam("requestplayer", opponentPlayer.userId);
		else
			lav.addParam("requestplayer", selfPlayer.userId);

		lav.addParam("endtype", gameState == 101 ? "1" : "0");

		lav.addParam("state", gameState == 200 ? choiceIsYes ? "1" : "2"
				: "0");
		connection.send(lav);

		if ((gameState == 101) && (choiceIsYes))
		{
			endingMode = 2;
		}

		// After answering an offer, play goes on in state 20 or ends as a draw (51); own requests
		// wait in 102 for the echo.
		if (gameState == 200)
		{
			gameState = choiceIsYes ? 51 : 20;
		} else
			gameState = 102;

		if (gameState == 20)
		{
			resultShown = false;
		}
		choiceIsYes = false;
	}

	/**
	 * Called when own time runs out: sends endtype "2" with state "3" and waits in state 12 for
	 * the server's ending.
	 */
	private void surrender()
	{
		if (gameClock != null)
			gameClock.pause();
		EndGameRequest endGame = new EndGameRequest();
		endGame.addParam("requestplayer",
				selfPlayer.userId);

		endGame.addParam("endtype", "2");
		endGame.addParam("state", "3");
		connection.send(endGame);
		gameState = 12;
		canvas.popupVisible = false;
	}

	/**
	 * Bubbles belong to the own or the opponent's player by user id; any other id is ignored.
	 * Resetting the timeout gives a new message its full display time.
	 */
	public final void showChatBubble(String userId, String message)
	{
		if (userId.equals(selfPlayer.userId))
		{
			selfPlayer.chatText = message;
			chatTimeouts[0] = 0;
			return;
		}
		if (userId.equals(opponentPlayer.userId))
		{
			opponentPlayer.chatText = message;
			chatTimeouts[1] = 0;
		}
	}

	private void showGameMenu()
	{
		canvas.popup.clearItems();
		canvas.popup.addItem("返     回");
		// Draw and resignation are offered only on own turn, and draw only while offers remain.
		if ((gameState == 10) || (gameState == 11))
		{
			if (drawsLeft > 0)
				canvas.popup.addItem("求     和");
			canvas.popup.addItem("认     输");
		}

		canvas.popup.addItem("聊     天");
		canvas.popup.addItem(soundMenuText);
		canvas.popup.addItem("玩家信息");
	}

	/**
	 * Checks an own move from (fromX, fromY) to (toX, toY) in own orientation: it rejects landing
	 * on the same side, moves that leave the generals facing, and moves that break the pattern of
	 * the piece's code; codes 2, 3 and 4 fall through to true once their pattern fits.
	 */
	private boolean isLegalMove(int piece, int fromX, int fromY, int toX,
			int toY)
	{
		// Both codes above 8, or both below, mean the target holds a piece of the moving side.
		if ((piece > 8) && (board[toY][toX] > 8))
			return false;
		if ((piece < 8) && (board[toY][toX] < 8))
			return false;
		// When the generals share a file, the count of pieces between them decides whether the
		// moving piece is the only screen; for example generals at (4, 1) and (4, 8) with one
		// piece at (4, 5) forbid moving that piece to (3, 5).
		if ((piece != 4) && (selfGeneralPos[0] == opponentGeneralPos[0])
				&& (fromY < opponentGeneralPos[1]))
		{
			// a lone piece between the two generals may not leave their file
			int between = 0;
			for (int row = selfGeneralPos[1] + 1; row < opponentGeneralPos[1]; row++)
			{
				if (board[row][selfGeneralPos[0]] != 8)
				{
					between++;
				}
				if (between > 1)
				{
					break;
				}
			}

			if ((between == 1) && (fromX == selfGeneralPos[0])
					&& (toX != selfGeneralPos[0]))
				return false;
		} else if (piece == 4)
		{
			// the general may not face the opposing general on an open file
			for (int scan = toY + 1; scan < 10
					&& ((board[scan][toX] == 8) || (board[scan][toX] == 14)); scan++)
			{
				// Scanning stops at the first non-empty point; only the opposing general (14) seen
				// over empty points rejects the move.
				if (board[scan][toX] == 14)
					return false;
			}
		}

		// Each code gets the movement pattern below; a capture has already been checked to target
		// only opponent pieces or empty points.
		switch (piece)
		{
		// Code 0 moves any distance along a row or column when every point in between is empty.
		case 0:
			if ((toX == fromX) && (toY != fromY))
			{
				if (toY > fromY)
				{
					for (int i = 1; i < toY - fromY; i++)
						if (board[fromY + i][fromX] != 8)
							return false;
				} else
				{
					for (int i = 1; i < fromY - toY; i++)
						if (board[toY + i][fromX] != 8)
							return false;
				}
				return true;
			}
			if ((toX != fromX) && (toY == fromY))
			{
				if (toX > fromX)
				{
					for (int i = 1; i < toX - fromX; i++)
						if (board[fromY][fromX + i] != 8)
							return false;
				} else
				{
					for (int i = 1; i < fromX - toX; i++)
						if (board[fromY][toX + i] != 8)
							return false;
				}
				return true;
			}
			return false;
		// Code 1 jumps one point in one axis and two in the other; the point next to the source
		// along the longer axis must be empty, so (1, 0) to (2, 2) needs (1, 1) free.
		case 1:
			if ((toX - fromX == 1) && (-toY + fromY == 2)
					&& (board[fromY - 1][fromX] == 8))
				return true;
			if ((toX - fromX == 2) && (-toY + fromY == 1)
					&& (board[fromY][fromX + 1] == 8))
				return true;
			if ((toX - fromX == 2) && (toY - fromY == 1)
					&& (board[fromY][fromX + 1] == 8))
				return true;
			if ((toX - fromX == 1) && (toY - fromY == 2)
					&& (board[fromY + 1][fromX] == 8))
				return true;
			if ((-toX + fromX == 1) && (toY - fromY == 2)
					&& (board[fromY + 1][fromX] == 8))
				return true;
			if ((-toX + fromX == 2) && (toY - fromY == 1)
					&& (board[fromY][fromX - 1] == 8))
				return true;
			if ((-toX + fromX == 2) && (-toY + fromY == 1)
					&& (board[fromY][fromX - 1] == 8))
				return true;
			if ((-toX + fromX == 1) && (-toY + fromY == 2)
					&& (board[fromY - 1][fromX] == 8))
				return true;
			return false;
		// Code 2 moves two points diagonally, must stay in rows 0 to 4, and needs the diagonal
		// midpoint empty.
		case 2:
			if ((Math.abs(toX - fromX) == 2) && (Math.abs(toY - fromY) == 2)
					&& (toY <= 4))
			{
				if ((toY > fromY) && (toX > fromX)
						&& (board[fromY + 1][fromX + 1] != 8))
					return false;
				if ((toY > fromY) && (toX < fromX)
						&& (board[fromY + 1][fromX - 1] != 8))
					return false;
				if ((toY < fromY) && (toX > fromX)
						&& (board[fromY - 1][fromX + 1] != 8))
					return false;
				if ((toY < fromY) && (toX < fromX)
						&& (board[fromY - 1][fromX - 1] != 8))
					return false;
				break;
			}
			return false;
		// Code 3 moves one point diagonally within columns 3 to 5 and rows 0 to 2.
		case 3:
			if ((Math.abs(toX - fromX) == 1) && (Math.abs(toY - fromY) == 1)
					&& (toX >= 3) && (toX < 6) && (toY <= 2))
				break;
			return false;
		// Code 4 moves one point orthogonally within columns 3 to 5 and rows 0 to 2.
		case 4:
			if ((((Math.abs(toX - fromX) == 1) && (toY == fromY)) || ((Math
					.abs(toY - fromY) == 1) && (toX == fromX)))
					&& (toX >= 3) && (toX < 6) && (toY <= 2))
			{
				break;
			}
			return false;
		// Code 5 moves like code 0 onto an empty point, or captures by jumping exactly one piece;
		// zero blockers need an empty target and one blocker needs an occupied target.
		case 5:
			if ((toX == fromX) && (toY != fromY))
			{
				if (toY > fromY)
				{
					int block = 0;
					for (int i = 1; i < toY - fromY; i++)
						if (board[fromY + i][fromX] != 8)
							block++;
					if ((block != 1) && (block > 0))
						return false;
					if ((block == 0) && (board[toY][toX] != 8))
						return false;
					if ((block == 1) && (board[toY][toX] == 8))
						return false;
				} else
				{
					int block = 0;
					for (int i = 1; i < fromY - toY; i++)
						if (board[toY + i][fromX] != 8)
							block++;
					if ((block != 1) && (block > 0))
						return false;
					if ((block == 0) && (board[toY][toX] != 8))
						return false;
					if ((block == 1) && (board[toY][toX] == 8))
						return false;
				}
				return true;
			}
			if ((toX != fromX) && (toY == fromY))
			{
				if (toX > fromX)
				{
					int block = 0;
					for (int i = 1; i < toX - fromX; i++)
						if (board[fromY][fromX + i] != 8)
							block++;
					if (block > 1)
						return false;
					if ((block == 0) && (board[toY][toX] != 8))
						return false;
					if ((block == 1) && (board[toY][toX] == 8))
						return false;
				} else
				{
					int block = 0;
					for (int i = 1; i < fromX - toX; i++)
						if (board[fromY][toX + i] != 8)
							block++;
					if (block > 1)
						return false;
					if ((block == 0) && (board[toY][toX] != 8))
						return false;
					if ((block == 1) && (board[toY][toX] == 8))
						return false;
				}
				return true;
			}
			return false;
		// Code 6 moves one row forward up to row 4, and beyond row 4 forward or one column
		// sideways.
		case 6:
			if ((toY - fromY == 1) && (toX == fromX) && (toY <= 4))
				return true;
			if ((toX - fromX == 1) && (toY == fromY) && (toY > 4))
				return true;
			if ((-toX + fromX == 1) && (toY == fromY) && (toY > 4))
				return true;
			if ((toX == fromX) && (toY - fromY == 1) && (toY > 4))
				return true;
			return false;
		default:
			break;
		}

		// Codes that passed their pattern check, and any code not listed, are accepted.
		return true;
	}

	private void drawPieces(Graphics g)
	{
		for (int row = 0; row < 10; row++)
		{
			for (int col = 0; col < 9; col++)
			{
				int piece;
				// Empty points (8) are skipped; each piece is clipped to one cell of the piece
				// strip.
				if ((piece = board[row][col]) != 8)
				{
					// Points are 17 pixels apart, column 0 at x 8 and row 0 at y 161, so row 9 is
					// drawn at the top.
					int x = 8 + col * 17 - chessCellWidth / 2;
					int y = 161 - row * 17 - chessCellHeight / 2;

					g.setClip(x, y, chessCellWidth, chessCellHeight);
					// Own codes 0 to 6 pick their column directly; opponent codes subtract 10. The
					// image row depends on colour, top for red own pieces and bottom for black.
					if (piece < 8)
					{
						g.drawImage(chessImage, x - piece * chessCellWidth, y
								- (redSide ? 0 : chessCellHeight), 0);
					} else
					{
						g.drawImage(chessImage, x - (piece - 10) * chessCellWidth,
								y - (redSide ? chessCellHeight : 0), 0);
					}
				}
			}
		}

		g.setClip(0, 0, 176, 204);
	}

	/**
	 * Places the cursor on an own piece when it is unset or on an opponent piece, scanning from
	 * row 9 down and left to right; on the opening board that is (0, 3).
	 */
	private void selectDefaultCursor()
	{
		if ((cursorCell[0] == -1)
				|| (board[cursorCell[1]][cursorCell[0]] > 8))
		{
			for (int i = 9; i >= 0; i--)
				for (int j = 0; j < 9; j++)
					if (board[i][j] < 8)
					{
						cursorCell[0] = j;
						cursorCell[1] = i;
						return;
					}
		}
	}

	/**
	 * Flag strip cells: 0 marks the cursor on an own piece, 1 any other cursor point, 2 a legal
	 * target and 3 an illegal one; while the opponent moves, the last cursor stays marked with
	 * cell 1.
	 */
	private void drawSelectors(Graphics g)
	{
		if ((gameState != 10) && (gameState != 11))
		{
			if (((gameState == 20) || (gameState == 21) || (gameState == 22))
					&& (cursorCell[0] != -1))
			{
				int x = 8 + cursorCell[0] * 17 - flagWidth / 2;
				int y = 161 - cursorCell[1] * 17 - flagHeight / 2 - 1;

				g.setClip(x, y, flagWidth, flagHeight);
				g.drawImage(flagImage, x - flagWidth, y, 20);
			}
		} else
		{
			int x = 8 + cursorCell[0] * 17 - flagWidth / 2;
			int y = 161 - cursorCell[1] * 17 - flagHeight / 2 - 1;

			if (board[cursorCell[1]][cursorCell[0]] < 8)
			{
				g.setClip(x, y, flagWidth, flagHeight);
				g.drawImage(flagImage, x, y, 20);
			} else
			{
				g.setClip(x, y, flagWidth, flagHeight);
				g.drawImage(flagImage, x - flagWidth, y, 20);
			}

			if (gameState != 10)
			{
				int tx = 8 + selectedCell[0] * 17 - flagWidth / 2;
				int ty = 161 - selectedCell[1] * 17 - flagHeight / 2 - 1;

				if (isLegalMove(board[cursorCell[1]][cursorCell[0]],
						cursorCell[0], cursorCell[1], selectedCell[0],
						selectedCell[1]))
				{
					g.setClip(tx, ty, flagWidth, flagHeight);
					g.drawImage(flagImage, tx - 2 * flagWidth, ty, 20);
				} else
				{
					g.setClip(tx, ty, flagWidth, flagHeight);
					g.drawImage(flagImage, tx - 3 * flagWidth, ty, 20);
				}
			}
		}
		g.setClip(0, 0, 176, 204);
	}

	private void drawMoveMarks(Graphics g)
	{
		// Nothing is drawn until an opponent move has been recorded.
		if ((moveFrom[0] < 0) || (moveFrom[0] > 8))
			return;
		if ((moveTo[0] < 0) || (moveTo[0] > 8))
			return;
		if ((gameState != 10) && (gameState != 11) && (gameState != 12)
				&& (gameState != 22) && (gameState != 20))
		{
			// During the opponent's move animation the source is marked, the target blinks on even
			// ticks, and a check mark shows over the own general after tick 2.
			if (gameState == 21)
			{
				int x = 8 + moveFrom[0] * 17 - flagWidth / 2;
				int y = 161 - moveFrom[1] * 17 - flagHeight / 2 - 1;

				g.setClip(x, y, flagWidth, flagHeight);
				g.drawImage(flagImage, x, y, 20);

				// after the blink animation, apply the opponent's move
				if (flashTick >= 8)
				{
					if (gameClock != null)
						gameClock.pause();
					flashTick = 0;
					checkState = 0;
					// After 8 ticks, 3.2 seconds at 400 ms each, the move is applied to the board
					// here, inside painting, and the turn passes to the player.
					int chessIndex = board[moveFrom[1]][moveFrom[0]];

					board[moveFrom[1]][moveFrom[0]] = 8;
					board[moveTo[1]][moveTo[0]] = chessIndex;
					moveFrom[0] = moveTo[0];
					moveFrom[1] = moveTo[1];
					playStepSound();
					gameState = 10;
					selectDefaultCursor();

					// Own step time is the full allowance plus one second, or the remaining total
					// when that is less.
					selfClock[1] = selfClock[0] > stepSeconds ? stepSeconds + 1
							: selfClock[0];

					gameClock.setDelays(1000, 1000);
					gameClock.start();

					g.setClip(0, 0, 176, 204);
					canvas.repaint();
					return;
				}
				if (flashTick % 2 == 0)
				{
					int tx = 8 + moveTo[0] * 17 - flagWidth / 2;
					int ty = 161 - moveTo[1] * 17 - flagHeight / 2 - 1;

					g.setClip(tx, ty, flagWidth, flagHeight);
					g.drawImage(flagImage, tx - 2 * flagWidth, ty, 20);
				}

				if ((checkState == 1) && (flashTick > 2))
				{
					int mx = 8 + selfGeneralPos[0] * 17 - markImage.getWidth() / 2;
					int my = 161 - selfGeneralPos[1] * 17 - markImage.getHeight();

					g.setClip(mx, my, markImage.getWidth(), markImage.getHeight());
					g.drawImage(markImage, mx, my, 20);
				}
			}
		} else if (moveFrom[0] != -1)
		{
			// In the other turn states the landing point of the opponent's last move keeps a flag.
			int x = 8 + moveFrom[0] * 17 - flagWidth / 2;
			int y = 161 - moveFrom[1] * 17 - flagHeight / 2 - 1;

			g.setClip(x, y, flagWidth, flagHeight);
			g.drawImage(flagImage, x - flagWidth, y, 20);
		}

		g.setClip(0, 0, 176, 204);
	}

	private void drawClocks(Graphics g)
	{
		g.setColor(255, 255, 255);

		// Bar height grows with minutes used, rounding partly used minutes up: 30 minutes with
		// 1500 seconds left fills 5 * 32 / 30 = 5 pixels, and with 1790 left fills nothing.
		g.fillRect(blackTimerRect[0], blackTimerRect[1], blackTimerRect[2],
				(chessMinutes - stepClock[0] / 60 - (stepClock[0] % 60 > 0 ? 1 : 0))
						* blackTimerRect[3] / chessMinutes);

		g.fillRect(redTimerRect[0], redTimerRect[1], redTimerRect[2],
				(chessMinutes - selfClock[0] / 60 - (selfClock[0] % 60 > 0 ? 1 : 0))
						* redTimerRect[3] / chessMinutes);
	}

	private void drawTimerBars(Graphics g)
	{
		// No step bar during the opponent's animation, the own waiting states, the endings or
		// before play starts.
		if ((gameState < 10) || (gameState == 12) || (gameState == 13)
				|| (gameState == 21) || (gameState == 22)
				|| ((gameState > 30) && (gameState < 100)))
			return;
		// During the opponent's turn or a draw offer the bar shows the opponent's step time; in
		// own states it shows own step time.
		if ((gameState != 10) && (gameState != 11) && (gameState != 102)
				&& (gameState != 100) && (gameState != 101)
				&& (gameState != 201))
		{
			if ((gameState == 20) || (gameState == 200))
			{
				if (stepClock[1] < 1)
					gameClock.pause();
				g.setColor(243, 51, 19);
				// With 180 step seconds and 90 left the bar is 90 * 25 / 180 = 12 pixels wide.
				g.fillRect(attackBarRect[0], attackBarRect[1], stepClock[1]
						* attackBarRect[2] / stepSeconds, attackBarRect[3]);

				// checkState above 1 puts the check mark over the opponent's general until
				// GameClock clears it.
				if (checkState > 1)
				{
					int x = 8 + opponentGeneralPos[0] * 17 - markImage.getWidth()
							/ 2;
					int y = 161 - opponentGeneralPos[1] * 17 - markImage.getHeight();

					g.setClip(x, y, markImage.getWidth(), markImage.getHeight());
					g.drawImage(markImage, x, y, 20);
				}
			}
		} else
		{
			if (selfClock[1] < 1)
				selfClock[1] = 0;
			g.setColor(243, 51, 19);
			g.fillRect(attackBarRect[0], attackBarRect[1], selfClock[1]
					* attackBarRect[2] / stepSeconds, attackBarRect[3]);
		}
		g.setClip(0, 0, 176, 204);
	}

	/**
	 * Draws the dialog for the current gameState: yes or no confirmations, the draw offer with its
	 * countdown, status messages and end-of-game texts.
	 */
	private void drawResultDialog(Graphics g)
	{
		g.setFont(Font.getFont(0, 0, 8));
		Font font = g.getFont();
		int boxHeight = font.getHeight() + 1;

		// With a 12-pixel font the box is 20 + 24 + 6 = 50 pixels high.
		popupRect[3] = 20 + font.getHeight() * 2 + (font.getHeight() >> 1);

		g.setColor(172, 145, 119);
		g.fillRect(popupRect[0], popupRect[1], popupRect[2], popupRect[3]);

		int line1Y = popupRect[1] + 10;
		int leftX = popupRect[0] + 10;
		int centerY = popupRect[1] + (popupRect[3] - font.getHeight()) / 2;
		int line2Y = popupRect[1] + 10 + font.getHeight()
				+ (font.getHeight() >> 1);
		// The two buttons are centred in the left and right halves of the box; with a 24-pixel
		// label, yes sits at x 51 and no at x 100.
		int yesX = leftX + (popupRect[2] / 2 - 10 - font.stringWidth("确定")) / 2;
		int noX = 88 + (popupRect[2] / 2 - 10 - font.stringWidth("返回")) / 2;
		int boxWidth = font.stringWidth("确定");
		if ((gameState != 100) && (gameState != 101))
		{
			if (gameState == 102)
			{
				g.setColor(4071425);
				g.drawString("发送成功", (176 - font.stringWidth("发送成功")) / 2,
						line1Y, 20);
				g.drawString("请稍候...", (176 - font.stringWidth("请稍候...")) / 2,
						line2Y, 20);
				return;
			}
			if (gameState == 200)
			{
				g.setColor(12560270);
				g.fillRect(yesX, line2Y - 1, boxWidth, boxHeight);
				g.fillRect(noX, line2Y - 1, boxWidth, boxHeight);
				g.setColor(4071425);
				g.drawString("对方向你求和",
						(176 - font.stringWidth("对方向你求和")) / 2, line1Y, 20);
				g.drawString("同意", yesX, line2Y, 20);
				g.drawString("拒绝", noX, line2Y, 20);
				g.setColor(16711680);
				g.drawRect(choiceIsYes ? yesX : noX, line2Y - 1, boxWidth,
						boxHeight);
				// The countdown is centred in the gap between the two buttons.
				g.drawString(new StringBuffer().append(drawCountdown).append("")
						.toString(), yesX + boxWidth
						+ (noX - (yesX + boxWidth) - g.getFont().stringWidth(
								new StringBuffer().append(drawCountdown)
										.append("").toString())) / 2, line2Y,
						20);
				return;
			}
			if (gameState == 201)
			{
				g.setColor(13508609);
				g.drawString("对方拒绝和棋",
						(176 - font.stringWidth("对方拒绝和棋")) / 2, centerY, 20);
				return;
			}
			if ((gameState != 32) && (gameState != 33) && (gameState != 43)
					&& (gameState != 51) && (gameState != 31)
					&& (gameState != 41))
			{
				if (gameState == 13)
				{
					g.setColor(13508609);
					// The warning is split into two lines at character 5.
					String text1 = "禁止长将,否则判输!".substring(0, 5);
					String text2 = "禁止长将,否则判输!".substring(5,
							"禁止长将,否则判输!".length());
					g.drawString(text1, (176 - font.stringWidth(text1)) / 2,
							line1Y, 20);
					g.drawString(text2, (176 - font.stringWidth(text2)) / 2,
							line2Y, 20);
					// The one-shot clock tick after 3 seconds ends the warning and gives the
					// opponent the turn with a fresh step clock.
					if (flashTick > 0)
					{
						if (gameClock != null)
							gameClock.pause();
						flashTick = 0;
						checkState = 0;
						resultShown = false;
						gameState = 20;
						stepClock[1] = stepSeconds + 5;
						gameClock.setDelays(1000, 1000);
						gameClock.start();
						canvas.repaint();
						return;
					}
				} else if (gameState == 34)
				{
					g.setColor(13508609);
					g.drawString("对方异常退出",
							(176 - font.stringWidth("对方异常退出")) / 2, line1Y, 20);
					g.drawString("本局游戏结束!",
							(176 - font.stringWidth("本局游戏结束!")) / 2, line2Y, 20);
				}
				return;
			}
			// Ending states map to their text; the dialog stays until the score board replaces the
			// game.
			String text = "";
			if (gameState == 32)
				text = "对方认输";
			else if (gameState == 33)
				text = "对方超时";
			else if (gameState == 43)
				text = "你已超时";
			else if (gameState == 51)
				text = "双方和棋";
			else if (gameState == 31)
				text = "你已获胜";
			else if (gameState == 41)
				text = "对方胜";

			g.setColor(4071425);
			g.drawString(text, (176 - font.stringWidth(text)) / 2, line1Y, 20);
			g.drawString("本局游戏结束!",
					(176 - font.stringWidth("本局游戏结束!")) / 2, line2Y, 20);
			return;
		}
		g.setColor(12560270);
		g.fillRect(yesX, line2Y - 1, boxWidth, boxHeight);
		g.fillRect(noX, line2Y - 1, boxWidth, boxHeight);
		g.setColor(4071425);
		// Both confirmation prompts are centred using the width of the draw prompt.
		g.drawString(gameState == 100 ? "向对方求和?" : "向对方认输?",
				(176 - font.stringWidth("向对方求和?")) / 2, line1Y, 20);
		g.drawString("确定", yesX, line2Y, 20);
		g.drawString("取消", noX, line2Y, 20);
		g.setColor(16711680);
		g.drawRect(choiceIsYes ? yesX : noX, line2Y - 1, boxWidth, boxHeight);
	}

	private void drawChatBubbles(Graphics g)
	{
		if ((selfPlayer.chatText == null) && (opponentPlayer.chatText == null))
			return;
		try
		{
			// Own text goes in the lower bubble and the opponent's in the upper; drawing errors
			// are swallowed so that they cannot break painting.
			if (selfPlayer.chatText != null)
			{
				drawWrappedText(g, selfPlayer.chatText, 18, chatBubbleY[1], 140);
			}

			if (opponentPlayer.chatText != null)
			{
				drawWrappedText(g, opponentPlayer.chatText, 18, chatBubbleY[0],
						140);
			}
		} catch (Exception e)
		{
		}
	}

	public final void fillScoreFromResult(GameOverMessage gor, int index,
			PlayerInfo player)
	{
		try
		{
			Hashtable params = gor.params;
			// Keys carry the suffix index + 1; a parse failure stops filling and leaves the
			// remaining fields as they were.
			player.totalScore = Long.parseLong((String) params.get("tscore"
					+ (index + 1)));
			player.roundScore = Long.parseLong((String) params.get("score"
					+ (index + 1)));
			player.setLevel(Integer.parseInt((String) params.get("level"
					+ (index + 1))));
			player.playCount = Long.parseLong((String) params
					.get("numberplay" + (index + 1)));
			player.winCount = Long.parseLong((String) params.get("numberwin"
					+ (index + 1)));
			player.runawayCount = Long.parseLong((String) params
					.get("numberrunaway" + (index + 1)));
			player.tieCount = Long.parseLong((String) params.get("numbertie"
					+ (index + 1)));
			player.money = Long.parseLong((String) params.get("money"
					+ (index + 1)));
			Long.parseLong((String) params.get("currmoney" + (index + 1)));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the timer thread: mode 1 closes any connection first, then a connection is opened if
	 * missing; modes 0 and 1 send a logon, 2 requests notices, 3 rankings and 4 a profile update.
	 * Any failure shows a new error canvas with exit.
	 */
	private void connectAndSend(int mode)
	{
		try
		{
			if (mode == 1)
			{
				setConnectionClosed();
				if ((selfPlayer.userId != null) && (connection != null))
				{
					LogoutRequest logout = new LogoutRequest();
					logout.userId = selfPlayer.userId;
					connection.send(logout);
				}
				if (connection != null)
					connection.close();
				connection = null;
				Thread.sleep(1000L);
			}
			if (connection == null)
			{
				connection = MessageClient.open(this, "chess.vendor.example", 5129,
						canvas);
			}
			if ((mode != 0) && (mode != 1))
			{
				if (mode == 2)
				{
					startReader(7);
					loadNoticeContent();
				} else if (mode == 3)
				{
					startReader(6);
					sendRankingRequest();
				} else if (mode == 4)
				{
					startReader(8);
					UpdateUserRequest update = new UpdateUserRequest();
					update.addParam("userid",
							selfPlayer.userId);
					update.addParam("authtype", "8");
					update.addParam("nickname", nickname);
					update.addParam("icon", String.valueOf(avatarIndex));
					update.addParam("sex", String.valueOf(sexIndex));
					connection.send(update);
				}
			} else
			{
				LogonRequest logon = new LogonRequest();
				logon.addParam("authtype", "8");
				// Registration sends the fixed user name "register" with the chosen password; the
				// server replies with a profile holding the new id.
				logon.addParam("username", mode == 1 ? "register" : userAccount);
				logon.addParam("password", inputPassword);
				logon.addParam("vender", vendor);
				logon.addParam("model", "MOTO_176X204");
				logon.addParam("version", "1.0.3");
				logon.addParam("gameid", "1012");
				connection.send(logon);
				startReader(0);
			}
		} catch (Exception e)
		{
			setConnectionClosed();
			e.printStackTrace();
			loadingText = "无法连接游戏服务器, 请检查网络设置!";

			MenuCanvas errorCanvas = new MenuCanvas(this);
			errorCanvas.setScreenMode(1);

			errorCanvas.appendText(loadingText);
			errorCanvas.addCommand(exitCommand);
			errorCanvas.setCommandListener(this);
			display.setCurrent(errorCanvas);
		}
	}

	public final void cancelTimeoutTask()
	{
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
			System.out.println("cancel task");
			timeoutTask = null;
		}
	}

	/**
	 * Mode -1 runs the loading bar, 0 to 4 go to connectAndSend, and 5 is the idle timeout that
	 * stands the player up after the score board waits 30 seconds.
	 */
	public final void scheduleTimeout(final int mode, long delay)
	{
		timeoutTask = null;
		timeoutTask = new TimerTask()
		{
			public final void run()
			{
				if (mode == -1)
				{
					runLoadingProgress();
					return;
				}
				if ((mode > -1) && (mode < 5))
				{
					connectAndSend(mode);
					return;
				}
				// mode 5: leave the desk after waiting too long for a new game
				if (mode == 5)
				{
					// The flag makes the idle stand-up happen once, and a stand-up chosen from the
					// popup sets it too.
					if (timeoutSent)
						return;
					timeoutSent = true;
					idleWarned = true;
					selfPlayer.state = 9;
					UpRequest up = new UpRequest();
					up.userId = selfPlayer.userId;
					up.roomId = ("" + selfPlayer.roomId);
					up.deskId = ("" + selfPlayer.deskId);
					connection.send(up);
				}
			}
		};
		timer.schedule(timeoutTask, delay);
	}

	/**
	 * Background ticker for the game view: it waits while paused, waits waitMillis before each
	 * tick, then updates clocks, countdowns or animation counters by gameState; with sleepMillis 0
	 * it pauses itself after a single tick.
	 */
	private final class GameClock
		implements Runnable
	{
		private boolean	stopped;
		private boolean	paused;
		private boolean	running;
		private Object	lock;

		/**
		 * Wait before each tick; when non-zero it sets the tick period on its own, so 400 and 400
		 * tick every 400 ms.
		 */
		private long	waitMillis;

		/**
		 * Extra wait used only when waitMillis is 0; when 0 itself, the clock runs one tick and
		 * pauses.
		 */
		private long	sleepMillis;

		private GameClock()
		{
			stopped = false;
			paused = true;
			running = false;
			lock = new Object();
			waitMillis = 0L;
			sleepMillis = 0L;
		}

		public final void start()
		{
			// A new thread starts only when none is running; the notify wakes a thread that is
			// paused or waiting out a delay.
			if (!running)
				new Thread(this).start();
			paused = false;
			synchronized (lock)
			{
				lock.notifyAll();
			}
		}

		public final void pause()
		{
			// Setting paused and notifying ends any delay early, so no tick follows until start is
			// called.
			paused = true;
			synchronized (lock)
			{
				lock.notifyAll();
			}
		}

		public final void setDelays(int wait, int sleep)
		{
			waitMillis = wait;
			sleepMillis = sleep;
		}

		public final void stop()
		{
			// Ends the loop on its next check; the notify wakes a paused thread so that it can see
			// the flag.
			stopped = true;
			synchronized (lock)
			{
				try
				{
					lock.notifyAll();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		public final void run()
		{
			running = true;
			while (!stopped)
			{
				// Blocks while paused; start, pause and stop all notify the lock.
				while (paused && !stopped)
				{
					synchronized (lock)
					{
						try
						{
							lock.wait();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				if (stopped)
					break;
				if (waitMillis != 0L)
				{
					synchronized (lock)
					{
						try
						{
							lock.wait(waitMillis);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				// A pause during the delay cancels this tick.
				if (paused)
					continue;
				boolean repainted = false;
				// Outside own turn the tick drives the opponent's step clock, the draw-offer
				// countdown or the animations; on own turn it counts down the player's clocks.
				if ((gameState != 10) && (gameState != 11))
				{
					if (gameState == 20)
					{
						// Each tick of the opponent's turn takes one step second, hides chat
						// bubbles older than 3 ticks, and repaints every blinkPeriod seconds.
						if (stepClock[1] > 0)
						{
							stepClock[1]--;
						}
						if (opponentPlayer.chatText != null)
						{
							chatTimeouts[1]++;
							if (chatTimeouts[1] > 3)
							{
								opponentPlayer.chatText = null;
								chatTimeouts[1] = 0;
								canvas.repaint();
								repainted = true;
							}
						}
						if (selfPlayer.chatText != null)
						{
							chatTimeouts[0]++;
							if (chatTimeouts[0] > 3)
							{
								selfPlayer.chatText = null;
								chatTimeouts[0] = 0;
								canvas.repaint();
								repainted = true;
							}
						}
						// The opponent's step starts at stepSeconds + 5, so the check mark clears
						// on the third tick, when 182 drops below 183.
						if ((checkState > 1) && (stepClock[1] < stepSeconds + 3))
						{
							checkState = 0;
							if (!repainted)
								canvas.repaint();
							repainted = true;
						}
						if (((stepClock[1] + 1) % blinkPeriod == 0) && (!repainted))
						{
							canvas.repaint();
						}
					} else if (gameState == 200)
					{
						// At 0 the highlighted answer is sent, which refuses the offer unless the
						// player has switched to yes.
						if (drawCountdown > 0)
						{
							drawCountdown--;
						} else
						{
							sendDrawRequest();
						}
						canvas.repaint();
					} else if ((gameState == 21) || (gameState == 13))
					{
						// Each tick advances the blink of the opponent's move or ends the
						// repeated-check warning.
						flashTick++;
						canvas.repaint();
					}
				} else
				{
					// Own time runs down only while step seconds remain, so total time stops with
					// the step clock at 0.
					if (selfClock[1] > 0)
					{
						selfClock[0]--;
						selfClock[1]--;
					}
					if (selfPlayer.chatText != null)
					{
						chatTimeouts[0]++;
						if (chatTimeouts[0] > 3)
						{
							selfPlayer.chatText = null;
							chatTimeouts[0] = 0;
							canvas.repaint();
							repainted = true;
						}
					}
					if (opponentPlayer.chatText != null)
					{
						chatTimeouts[1]++;
						if (chatTimeouts[1] > 3)
						{
							opponentPlayer.chatText = null;
							chatTimeouts[1] = 0;
							canvas.repaint();
							repainted = true;
						}
					}
					// Every blinkPeriod seconds, 36 with 180 step seconds, the bar is repainted
					// and an empty total time surrenders the game.
					if (selfClock[1] % blinkPeriod == 0)
					{
						if (selfClock[0] <= 0)
							surrender();
						if (!repainted)
							canvas.repaint();
					} else if (((selfClock[0] + 1) % stepTicks == 0)
							&& (!repainted) && (selfClock[0] > 0))
					{
						canvas.repaint();
					}
				}
				// A one-shot setting (sleepMillis 0) falls through to pause after its single tick.
				if (sleepMillis != 0L)
				{
					if ((waitMillis == 0L) && (!paused))
					{
						synchronized (lock)
						{
							try
							{
								lock.wait(sleepMillis);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					continue;
				}
				// Pausing here leaves the thread waiting for the next start.
				pause();
			}
			running = false;
		}
	}
}
