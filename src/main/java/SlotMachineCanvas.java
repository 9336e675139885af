/*
 * Runs a three-reel slot game on a canvas that also serves a menu. In mode 2 a worker thread
 * started from showNotify calls updateAndDraw(null) to advance the game, then calls waitFrame,
 * which repaints and blocks until paintGame has drawn that frame. Play is a state machine: each
 * transition runs a clear step for the old state and an enter step for the new one. The update
 * methods for spin, hold, nudge, hi-lo and a 24-space bonus trail all share the reel, lamp, timer
 * and money fields. Art comes from palette images that cropImage slices and shadeImage dims, and
 * saveState and loadState write and read one fixed field sequence.
 */
import com.bsg.bsmenu2.nokias3040.MenuCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotMachineCanvas extends MenuCanvas implements Runnable {

    /**
     * Worker that executes run(); showNotify replaces it with a new thread once the old one has
     * ended.
     */
    private Thread        gameThread;
    /**
     * Loop flag for run(). hideNotify clears it, and updateAndDraw clears it once the End state's
     * message has expired, which ends the thread.
     */
    private boolean       running;
    /**
     * Wall-clock time of the previous frame, used to measure frameDelta.
     */
    private long          lastFrameTime;
    /**
     * Milliseconds since the previous frame. The game's timers add this value, so their delays are
     * in real time rather than in frame counts.
     */
    private int           frameDelta;
    /**
     * Multiplying a speed in pixels per second by this value gives a fixed-point pixel step. A 50
     * ms frame gives (50<<12)/1000 = 204, so 150 px/s moves 30600, about 7.5 pixels.
     */
    private int           frameScale; // frame time in seconds, 12-bit fixed point

    /** Game constants */
    private static int reelCount   = 3;
    /**
     * An ordinary spin draws random(cashLimit). If the draw is below spinCount, all reels are sent
     * to one shared strip index, which forces a matching line. spinCount grows by one per spin and
     * shrinks with payouts.
     */
    private static int cashLimit = 50;
    /**
     * Amounts are in cents. Play starts with startCredits as credits to bet and startBank in the
     * bank. The bet key moves minBet at a time from bank to credits.
     */
    private static int startCredits   = 0;
    /**
     * With startBank 100 and minBet 20, a new game holds five bets in the bank and none in
     * credits, so a bet press is what first leaves the Idle state.
     */
    private static int startBank    = 100;
    /**
     * minBet is both the bet step and the cost of one spin or hold spin. Credits below it end a
     * round, and a bank below it as well ends the game.
     */
    private static int minBet       = 20;
    /**
     * Cents added by a trailTwo space. Trail payouts also lower spinCount by trailWinnings /
     * trailWinBase, so 300 cents takes 3 off.
     */
    private static int trailWinBase    = 100;

    /**
     * Slots in buttonImages, buttonStates and buttonLit. loadImages fills 0 to 3 with the
     * reel-button faces, 4 to 6 with the panel buttons and 7 to 8 with the hi-lo arrows.
     */
    private static int buttonCount = 9;
    /**
     * Frames in hiloImages. Frames 0 to 5 are the results that random(6) picks; frames 6 to 8 are
     * cycled while the number spins.
     */
    private static int hiloCount   = 9;
    /**
     * Rows in the trail-space sheet, one per space type from trailBlank to trailFive.
     */
    private static int trailSymbolCount   = 6;

    /**
     * Indices 0 to 3 here pick the face drawn on a reel's button through reelFrames[reel][0].
     * Indices 4 to 8 select the panel buttons and hi-lo arrows.
     */
    private static int blankSymbol = 0;
    private static int buttonNudge      = 1;
    private static int buttonHigher       = 2;
    private static int buttonLower     = 3;
    /**
     * symbolFour is lit while a spin can start, symbolFive while a nudge or gamble can be stopped,
     * and symbolSix while winnings can be collected. symbolSeven and symbolEight are the higher
     * and lower arrows; state 1 marks the chosen guess.
     */
    private static int symbolFour      = 4;
    private static int symbolFive    = 5;
    private static int symbolSix  = 6;
    private static int symbolSeven     = 7;
    private static int symbolEight     = 8;

    /**
     * State codes start at 1 so that 0 can mean no state. resetState and the trail's jumps to
     * nudge or hi-lo set currentState to 0, which skips every clear step.
     */
    private static int stateIdle      = 1;
    private static int stateSpin      = stateIdle+1;
    private static int stateHold  = stateIdle+2;
    private static int stateNudge    = stateIdle+3;
    private static int stateHilo     = stateIdle+4;
    private static int stateTrail        = stateIdle+5;
    private static int stateTrailNudge = stateIdle+6;
    private static int stateTrailHilo   = stateIdle+7;
    private static int stateEnd       = stateIdle+8;

    /**
     * Space types stored in trailLayout[i][0], also used as the row in trailImages. trailBlank
     * loses the trail, trailOne opens a trail nudge, trailTwo adds trailWinBase, trailThree zeroes
     * the winnings, trailFour opens double-or-nothing, and trailFive, the start space, has no
     * action.
     */
    private static int trailBlank = 0;
    private static int trailOne  = 1;
    private static int trailTwo   = 2;
    private static int trailThree = 3;
    private static int trailFour  = 4;
    private static int trailFive = 5;
    /**
     * Top-left of the trail area inside the machine art. initReelStrips centers the 5 by 8 grid of
     * spaces within trailAreaWidth by trailAreaHeight.
     */
    private static int trailOffsetX = 6;

    private static int trailOffsetY = 23;

    private static int trailAreaWidth = 114;

    private static int trailAreaHeight = 100;

    /**
     * Width of the message window and of sceneBuffer; setMessage wraps text to this width.
     */
    private static int messageWindowWidth = 114;

    /**
     * Height of the visible message window. Messages taller than this scroll up and down inside
     * it.
     */
    private static int lineHeight = 21;

    /**
     * Left inset of the message window; payMessageY is its top.
     */
    private static int reelPadLeft = 6;

    private static int payMessageY = 129;

    /**
     * Left inset of the first reel. reelAreaY is the top of the reel window and reelRowHeight its
     * height, which is also the clip used when drawing the reels.
     */
    private static int reelPadX = 6;

    private static int reelAreaY = 152;

    /**
     * Pixels between adjacent reels.
     */
    private static int reelGap = 3;

    private static int reelRowHeight = 53;

    /**
     * Positions in sounds follow the file list in loadSounds: 0 to 2 are the per-reel stop sounds,
     * then come start, won, lost and jackpot.
     */
    private static int soundIndexStart = 3;

    private static int soundIndexWon  = soundIndexStart+1;

    private static int soundIndexLost = soundIndexStart+2;

    private static int soundIndexJackpot   = soundIndexStart+3;

    /**
     * The higher guess reuses the start sound at index 3, and the lower guess plays the sound at
     * index 2.
     */
    private static int soundIndexHigher = soundIndexStart;

    private static int soundIndexLower = soundIndexStart-1;

    /** Dynamic game data */
    private int[][]       reelFrames = new int[reelCount][2];
    /**
     * Strip index shown in each reel's center row. Spinning decrements it, wrapping around, until
     * it equals reelTargets.
     */
    private int[]         reelStops = new int[reelCount];
    /**
     * Strip index where each reel should come to rest.
     */
    private int[]         reelTargets = new int[reelCount];
    /**
     * Sub-symbol scroll of each reel in 12-bit fixed point. It stays between -symbolHeight<<12 and
     * 0 while the reel moves and is reset to 0 when the reel stops.
     */
    private int[]         reelOffsets = new int[reelCount];
    /**
     * Milliseconds a reel has been the leftmost reel still spinning; it must pass 1000 before that
     * reel may stop.
     */
    private int[]         reelTimers = new int[reelCount];
    /**
     * Frame for each reel's symbols: 0 draws the dimmed copy, 1 the normal one.
     */
    private int[]         reelHighlight = new int[reelCount];
    /**
     * Frame 0 (dimmed) or 1 (normal) for each entry of buttonImages.
     */
    private int[]         buttonStates = new int[buttonCount];
    /**
     * True while a reel is still moving in the current spin or nudge.
     */
    private boolean[]     reelHeld = new boolean[reelCount];
    /**
     * One-update flags for the three reel buttons. keyPressed sets them and the end of each update
     * pass clears them.
     */
    private boolean[]     buttonPressed = new boolean[reelCount];
    /**
     * Reel buttons whose face flashes. In the hold state it also marks which reels will spin
     * again.
     */
    private boolean[]     buttonHeld    = new boolean[reelCount];
    /**
     * Reels whose symbols flash after checkReelMatch has found a win.
     */
    private boolean[]     reelStopped   = new boolean[reelCount];
    /**
     * Buttons whose frame flips on each update, which makes them flash.
     */
    private boolean[]     buttonLit   = new boolean[buttonCount];
    /**
     * Trail spaces that flash; updateTrail sets only the landed space, while its outcome is shown.
     */
    private boolean[]     trailLit;
    /**
     * Current wrapped message text, which redrawMessage renders into sceneBuffer.
     */
    private String        message;

    /**
     * upPressed and downPressed stay set while a scroll key is held. The other key flags last for
     * one update.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean spinPressed;
    private boolean stopPressed;
    private boolean collectPressed;
    private boolean betPressed;
    private boolean quitPressed;
    /**
     * True from the spin or nudge press until the result has settled. Each update method uses it
     * to choose between animating and reading keys.
     */
    private boolean spinActive;
    /**
     * True while the hi-lo number or the trail's step count is spinning.
     */
    private boolean gambleActive;
    /**
     * True while the marker walks along the trail and the landed space is being resolved.
     */
    private boolean trailActive;
    private boolean bonusActive;
    /**
     * Set for timed messages, so that flashState alternates and the message blinks.
     */
    private boolean  flashEnabled;
    /**
     * Flags set by processPendingAction that steer upcoming outcomes in the update methods.
     */
    private boolean        forceAllWins;
    private boolean        forceHold;
    private boolean        forceNudge;
    private boolean        forceHilo;
    private boolean        forceWin;
    private boolean        forceAutoWin;
    private boolean        bonusWinMode;
    /**
     * Counter for forced wins. A paid spin adds one; a reel or hi-lo payout subtracts index + 1,
     * and a trail payout subtracts trailWinnings / trailWinBase. The counter can drop below zero.
     */
    public int             spinCount;
    /**
     * Sound objects indexed as in loadSounds. A slot stays null if its file failed to load.
     */
    public Object[]        sounds;

    /** Layout and state data */
    private int[][]     reelSymbols;
    /**
     * Prize in cents for each symbol. It also serves as the hi-lo ladder, which hiloChoice
     * indexes.
     */
    private int[]       reelPayouts;
    /**
     * One row per trail space: [0] type, [1] x and [2] y in pixels once initReelStrips has run,
     * and [3] lamp frame 0 or 1.
     */
    private int[][]     trailLayout;
    private int         canvasWidth;
    private int         canvasHeight;
    private int         centerX;
    private int         centerY;
    private int         credits;
    private int         topImageWidth;
    /**
     * Full height of the machine art, topImageHeight plus bottomImageHeight.
     */
    private int         panelHeight2;
    private int         topImageHeight;
    private int         bottomImageHeight;
    /**
     * Screen position of the machine at scrollPosition 0. panelY is negative when the art is
     * taller than the canvas, and each drawn y adds scrollPosition >> 12 to it.
     */
    private int         panelX;
    private int         panelY;
    /**
     * Vertical scroll of the machine. Speed is in pixels per second and direction is -1, 0 or 1.
     * Position is fixed point from 0 to -panelY << 12, and scrollTarget is the fixed-point goal
     * set by scheduleScroll, or -1 when there is none.
     */
    private int         scrollSpeed;
    private int         scrollDirection;
    private int         scrollPosition;
    private int         scrollTarget;
    /**
     * Width of one reel symbol from the reel sheet; symbolHeight equals it.
     */
    private int         reelSpacing;
    private int         symbolHeight;
    private int         reelAreaWidth;
    /**
     * Spin speed in pixels per second.
     */
    private int         reelTravel;
    /**
     * Offset that puts the trail marker overlay at the bottom-right corner of a symbol.
     */
    private int         trailSymbolX;
    private int         trailSymbolY;
    private int         symbolCount;
    /**
     * Rows drawn above and below the center symbol, reelRowHeight / 2 / symbolHeight. The draw
     * loop adds one more row above.
     */
    private int         visibleRows;
    /**
     * Strip length, symbolCount + (symbolCount - 1) + ... + 1, which is 21 for six symbols.
     */
    private int         totalSymbols;
    /**
     * Pixel height of the wrapped message.
     */
    private int         messageHeight;
    /**
     * Height of sceneBuffer, three text lines.
     */
    private int         sceneHeight;
    /**
     * Top padding that centers a one-line message in the window.
     */
    private int         messageOffsetY;
    /**
     * Scroll of a tall message, made of three fields: a fixed-point sub-line offset, a direction,
     * and the whole lines already scrolled. redrawMessage uses the whole lines to place the text
     * in sceneBuffer.
     */
    private int         reelScrollY;
    private int         reelScrollDir;
    private int         reelScrollRows;
    /**
     * Message scroll speed in pixels per second, set to the font height.
     */
    private int         rowHeightUnit;
    /**
     * Duration of a timed message; messageElapsed counts up to it. While messageTimer is above 0,
     * the state machine waits.
     */
    private int         messageTimer;
    private int         messageElapsed;
    /**
     * 1 draws the message and 0 hides it for that frame.
     */
    private int         flashState;
    /**
     * Symbol that the next forced spin of the forceAllWins sequence lands on.
     */
    private int         allWinsSymbol;
    /**
     * Width of one reel-button face; buttonRowHeight is its height.
     */
    private int         buttonSheetWidth;
    private int         buttonRowHeight;
    /**
     * Width and height of one panel button.
     */
    private int         buttonWidth;
    private int         buttonHeight;
    /**
     * Width of the hi-lo arrow images. hiloGap is their height and also the space left above and
     * below the number.
     */
    private int         hiloWidthCopy;
    private int         hiloGap;
    /**
     * Width and height of a hi-lo number face, which is square.
     */
    private int         hiloWidth;
    private int         hiloHeight;
    /**
     * Frame shown in the hi-lo window. hiloReference is the value the next guess is compared with.
     */
    private int         hiloCurrent;
    private int         hiloReference;
    /**
     * Milliseconds the number has spun; the result is drawn once this passes 1000.
     */
    private int         hiloTimer;
    /**
     * Width of one trail-space image, and so of one grid cell.
     */
    private int         trailSheetWidth;
    private int         trailRowHeight;
    /**
     * Number of trail spaces, taken from trailLayout.
     */
    private int         trailCount;

    /**
     * Space the marker is on; 0 is the start.
     */
    private int         trailIndex;
    /**
     * Steps still to move along the trail.
     */
    private int         trailPendingWin;
    /**
     * Cents collected on the trail that are not yet in the bank.
     */
    private int         trailWinnings;
    /**
     * Milliseconds a state has waited for input; at 3000 its help text is shown. -1 means no
     * prompt is due.
     */
    private int         pendingDelay;
    /**
     * Nudges left. 0 means a nudge state rolls a new count when it is entered.
     */
    private int         gambleCount;
    /**
     * The running state, or 0 for none. nextState holds the state to enter at the next update, or
     * -1 when no transition is due.
     */
    private int         currentState;
    private int         nextState;
    /**
     * Rung of the hi-lo ladder reached, as an index into reelPayouts; -1 before the first correct
     * guess.
     */
    private int         hiloChoice;
    /**
     * Delays between the reels settling and the payout in the spin, hold and nudge states. Each
     * stays 0 until the first settled frame.
     */
    private int         holdTimer;
    private int         pickTimer;
    private int         gambleTimer;
    /**
     * Time the hi-lo result has been shown. bonusTimerAlt does the same job for the trail's step
     * count, step pacing and landing.
     */
    private int         bonusTimer;
    private int         bonusTimerAlt;
    /**
     * Options label drawn at a bottom corner. spinOffset is its fixed-point slide, optionsDir its
     * direction and optionsStep its speed in pixels per second.
     */
    private int         optionsWidth;
    private int         optionsHeight;
    private int         optionsX;
    private int         spinOffset;
    private int         optionsDir;
    private int         optionsStep;
    /**
     * Milliseconds since the canvas was shown. After 3000 the options label slides off, and -1
     * means it is gone.
     */
    private int         idleTimer;

    /** Image buffers */
    private Image[][]   reelImages;
    /**
     * Each entry holds the frames [dimmed, normal], as do the entries of reelImages and
     * trailImages.
     */
    private Image[][]   buttonImages;
    private Image[][]   trailImages;
    private Image[]     hiloImages;
    /**
     * Marker overlay drawn on strip positions that carry bit 128, indexed by the reel's highlight
     * frame.
     */
    private Image[]     trailOverlayImages;
    private Image       topImage;
    private Image       bottomImage;
    private Image       optionsImage;
    /**
     * Off-screen image holding the wrapped message; paint copies it through a clip the size of the
     * message window.
     */
    private Image       sceneBuffer;
    private Graphics     sceneGraphics;

    /**
     * Result of checkCheat for the latest key press. processPendingAction applies it during the
     * next update and resets it to -1.
     */
    private int         pendingKey = -1;

    /** Measure the canvas, register the cheat codes and load the sounds. */
    public final void loadSounds(Gauge gauge) {
        // The canvas size is read here, before loadImages uses it to set panelX and panelY.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        centerX = canvasWidth / 2;
        centerY  = canvasHeight / 2;
        // The message scroll speed equals the font height, so a tall message moves about one text
        // line per second.
        rowHeightUnit = settings.fontHeight;
        // checkCheat in keyPressed matches typed keys against the codes registered here, and
        // processPendingAction applies its result.
        addCheat("allwins");
        addCheat("givecash");
        addCheat("holdon");
        addCheat("nudgeon");
        addCheat("hiloon");
        addCheat("hilowin");
        addCheat("losenow");
        addCheat("trailson");
        addCheat("trailswin");
        // Indexes 0 to 6 follow the order of f; soundIndexStart and the other sound constants
        // point into this array.
        sounds = new Object[7];
        String []f=new String[]{
            "/reel0.txt",
            "/reel1.txt",
            "/reel2.txt",
            "/start.txt",
            "/won.txt",
            "/lost.txt",
            "/jackpot.txt"
        };
        for (int i=0;i<f.length;i++) {
            try {
                // each sound byte is stored as two hex characters
                int filesize=0;
                byte z[]=new byte[2];
                // If a file is missing or unreadable, the exception is caught below, its slot in
                // sounds stays null, and the next file is tried.
                InputStream is = this.getClass().getResourceAsStream(f[i]);
                // The first pass only counts two-byte pairs so that b can be sized. The resource
                // is then opened again to read from the start.
                while (is.read(z)!=-1) { filesize++; }
                is.close();
                is = this.getClass().getResourceAsStream(f[i]);
                byte b[]=new byte[filesize];
                int s=0;
                while (is.read(z)!=-1) {
                    // Each pair is parsed as one base-16 byte, so the pair 7f gives 127 and ff
                    // gives -1 after the cast.
                    b[s]=(byte)Integer.parseInt(new StringBuffer().append("").append((char)z[0]).append((char)z[1]).toString(),16);
                    s++;
                }
                is.close();
				// The decoded bytes are handed to Sound as tone data.
				sounds[i] = new Sound(b,Sound.FORMAT_TONE);
            } catch (Exception e) {
            }
        }
        // The jackpot sound is also stored in settings.jackpotSound.
        settings.jackpotSound=sounds[soundIndexJackpot];
    }

    /** Apply a cheat code entered on the keypad. */
    public final void processPendingAction() {
        // Runs at the start of each update pass, so a code typed during play takes effect on the
        // next frame, even while a timed message is holding the state machine.
        if (pendingKey>-1) {
            // Lands the next symbolCount spins on symbols 0, 1 and so on in turn, one symbol per
            // spin.
            if (pendingKey==0) {
                forceAllWins=true;
                allWinsSymbol=0;
            }
            if (pendingKey==1) {
                // 10000 cents go to credits, not to the bank.
                credits+=10000;
                setMessage(buildScoreText(),0);
            }
            if (pendingKey==2) {
                // Sends the next losing spin into the hold-reels state. forceNudge and forceHilo
                // do the same for the nudge and hi-lo states.
                forceHold=true;
            }
            if (pendingKey==3) {
                forceNudge=true;
            }
            if (pendingKey==4) {
                forceHilo=true;
            }
            if (pendingKey==5) {
                forceWin=true;
            }
            if (pendingKey==6) {
                // One bet in credits and an empty bank. After the next losing spin, credits fall
                // below minBet with nothing in the bank to refill them, so the game moves to End.
                credits=minBet;
                bank=0;
                setMessage(buildScoreText(),0);
            }
            if (pendingKey==7) {
                // Makes the next payWinnings treat the reels as a full row of trail markers, which
                // opens the trail.
                forceAutoWin=true;
            }
            if (pendingKey==8) {
                // On the trail, the step spin then lands on frame 0, which is one step, and a
                // blank space no longer ends the trail. The flag clears when the trail pays out or
                // is collected.
                bonusWinMode=true;
            }
            // Cleared so that each code applies once.
            pendingKey=-1;
        }
    }

    /** Reset the game and complete the loading gauge. */
    public final void resetAndFinish(int frame, Gauge gauge) {
        // resetState loads the art and the game defaults; the gauge is then set to 100.
        resetState(gauge);
        gauge.setValue(100);
    }

    /** Load the art and initialize the game defaults. */
    public final void resetState(Gauge gauge) {
        // Images come first because initReelStrips sizes the trail grid from trailSheetWidth and
        // trailRowHeight, which loadImages reads. Both methods return early once done, so the
        // strips and trail built on the first call are kept.
        loadImages(gauge);
        initReelStrips();

        for (int i = 0; i < reelCount; i++) {
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            // Each reel starts at its own random index, so the first line shown is random.
            reelStops[i] = random(totalSymbols);
            reelTargets[i] = reelStops[i];
            reelOffsets[i] = 0;
            reelTimers[i] = 0;
            reelHighlight[i] = 0;
            reelHeld[i] = false;
            buttonPressed[i] = false;
            buttonHeld[i] = false;
            reelStopped[i] = false;
        }
        for (int i = 0; i < trailCount; i++) {
            trailLayout[i][3] = 0;
            trailLit[i] = false;
        }
        for (int i = 0; i < buttonCount; i++) {
            buttonStates[i] = 0;
            buttonLit[i] = false;
        }
        // startCredits is 0, so play waits in Idle until a bet moves minBet from the bank.
        credits = startCredits;
        bank = startBank;
        setMessage(buildScoreText(), 0);
        scrollSpeed = 0;
        scrollDirection = 0;
        scrollPosition = 0;
        // -1 means no scheduled scroll target.
        scrollTarget = -1;
        hiloCurrent = random(6);
        hiloReference = hiloCurrent;
        hiloTimer = 0;
        trailIndex = 0;
        trailPendingWin = 0;
        trailWinnings = 0;
        pendingDelay = 0;
        gambleCount = 0;
        // currentState 0 skips every clear step in the first transition, and nextState makes the
        // first update enter Idle.
        currentState = 0;
        nextState = stateIdle;
        hiloChoice = -1;
        holdTimer = 0;
        pickTimer = 0;
        gambleTimer = 0;
        bonusTimer = 0;
        bonusTimerAlt = 0;
        spinActive = false;
        gambleActive = false;
        trailActive = false;
        bonusActive = false;
    }

    /** Serialize the game state. */
    public final byte[] saveState(Gauge gauge) {
        // Stays null if writing fails, and that null is what the caller receives.
        byte[] bytes = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            gauge.setValue(10);
            // The field order here is the record format. loadState reads the same fields in the
            // same order, so adding, removing or moving a write needs the matching change there.
            dos.writeUTF(message);
            for (int reel = 0; reel < reelCount; reel++) {
                // The whole strip, marker bits included, is written for each reel, so a later load
                // needs the same totalSymbols from the art.
                for (int i = 0; i < totalSymbols; i++)
                    dos.writeInt(reelSymbols[reel][i]);
                dos.writeInt(reelFrames[reel][0]);
                dos.writeInt(reelFrames[reel][1]);
                dos.writeInt(reelStops[reel]);
                dos.writeInt(reelTargets[reel]);
                dos.writeInt(reelOffsets[reel]);
                dos.writeInt(reelTimers[reel]);
                dos.writeInt(reelHighlight[reel]);
                dos.writeBoolean(reelHeld[reel]);
                dos.writeBoolean(buttonHeld[reel]);
                dos.writeBoolean(reelStopped[reel]);
            }
            gauge.setValue(20);
            for (int i = 0; i < buttonCount; i++) {
                dos.writeInt(buttonStates[i]);
                dos.writeBoolean(buttonLit[i]);
            }
            gauge.setValue(30);
            for (int i = 0; i < trailCount; i++) {
                dos.writeInt(trailLayout[i][3]);
                dos.writeBoolean(trailLit[i]);
            }
            gauge.setValue(40);
            dos.writeInt(credits);
            dos.writeInt(bank);
            dos.writeInt(scrollSpeed);
            dos.writeInt(scrollDirection);
            dos.writeInt(scrollPosition);
            dos.writeInt(scrollTarget);
            gauge.setValue(50);
            dos.writeInt(messageHeight);
            dos.writeInt(messageOffsetY);
            dos.writeInt(reelScrollY);
            dos.writeInt(reelScrollDir);
            dos.writeInt(reelScrollRows);
            dos.writeInt(rowHeightUnit);
            dos.writeInt(messageTimer);
            dos.writeInt(messageElapsed);
            dos.writeInt(flashState);
            gauge.setValue(60);
            dos.writeInt(hiloCurrent);
            dos.writeInt(hiloReference);
            dos.writeInt(hiloTimer);
            dos.writeInt(trailIndex);
            dos.writeInt(trailPendingWin);
            dos.writeInt(trailWinnings);
            gauge.setValue(70);
            dos.writeInt(pendingDelay);
            dos.writeInt(gambleCount);
            dos.writeInt(currentState);
            dos.writeInt(nextState);
            dos.writeInt(hiloChoice);
            dos.writeInt(holdTimer);
            dos.writeInt(pickTimer);
            dos.writeInt(gambleTimer);
            dos.writeInt(bonusTimer);
            dos.writeInt(bonusTimerAlt);
            gauge.setValue(80);
            dos.writeBoolean(spinActive);
            dos.writeBoolean(gambleActive);
            dos.writeBoolean(trailActive);
            dos.writeBoolean(bonusActive);
            dos.writeBoolean(flashEnabled);
            // Language is written last so that loadState can tell whether the saved message text
            // is still in the current language.
            dos.writeInt(settings.languageId);
            bytes = baos.toByteArray();
            gauge.setValue(90);
        } catch (IOException e) {
        }
        return bytes;
    }

    /** Restore the game state from a saved buffer. */
    public final void loadState(byte[] data, Gauge gauge) throws java.lang.Exception {
        // resetState allocates and fills arrays sized from the art, such as reelSymbols and
        // trailLayout, before the stream overwrites them. Its random picks are replaced by the
        // saved values.
        resetState(gauge);
        // A short or corrupt buffer throws from a read, and the exception leaves this method with
        // the fields read so far already changed.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        gauge.setValue(10);
        message = dis.readUTF();
        for (int reel = 0; reel < reelCount; reel++) {
            for (int i = 0; i < totalSymbols; i++)
                reelSymbols[reel][i] = dis.readInt();
            reelFrames[reel][0] = dis.readInt();
            reelFrames[reel][1] = dis.readInt();
            reelStops[reel] = dis.readInt();
            reelTargets[reel] = dis.readInt();
            reelOffsets[reel] = dis.readInt();
            reelTimers[reel] = dis.readInt();
            reelHighlight[reel] = dis.readInt();
            reelHeld[reel] = dis.readBoolean();
            buttonHeld[reel] = dis.readBoolean();
            reelStopped[reel] = dis.readBoolean();
        }
        gauge.setValue(20);
        for (int i = 0; i < buttonCount; i++) {
            buttonStates[i] = dis.readInt();
            buttonLit[i] = dis.readBoolean();
        }
        gauge.setValue(30);
        for (int i = 0; i < trailCount; i++) {
            trailLayout[i][3] = dis.readInt();
            trailLit[i] = dis.readBoolean();
        }
        gauge.setValue(40);
        credits = dis.readInt();
        bank = dis.readInt();
        scrollSpeed = dis.readInt();
        scrollDirection = dis.readInt();
        scrollPosition = dis.readInt();
        scrollTarget = dis.readInt();
        gauge.setValue(50);
        messageHeight = dis.readInt();
        messageOffsetY = dis.readInt();
        reelScrollY = dis.readInt();
        reelScrollDir = dis.readInt();
        reelScrollRows = dis.readInt();
        rowHeightUnit = dis.readInt();
        messageTimer = dis.readInt();
        messageElapsed = dis.readInt();
        flashState = dis.readInt();
        gauge.setValue(60);
        hiloCurrent = dis.readInt();
        hiloReference = dis.readInt();
        hiloTimer = dis.readInt();
        trailIndex = dis.readInt();
        trailPendingWin = dis.readInt();
        trailWinnings = dis.readInt();
        gauge.setValue(70);
        pendingDelay = dis.readInt();
        gambleCount = dis.readInt();
        currentState = dis.readInt();
        nextState = dis.readInt();
        hiloChoice = dis.readInt();
        holdTimer = dis.readInt();
        pickTimer = dis.readInt();
        gambleTimer = dis.readInt();
        bonusTimer = dis.readInt();
        bonusTimerAlt = dis.readInt();
        gauge.setValue(80);
        spinActive = dis.readBoolean();
        gambleActive = dis.readBoolean();
        trailActive = dis.readBoolean();
        bonusActive = dis.readBoolean();
        flashEnabled = dis.readBoolean();
        // A different language makes the saved message stale, so the score line is rebuilt.
        // Otherwise the saved message is redrawn into sceneBuffer, which holds no saved pixels.
        if (settings.languageId!=dis.readInt()) {
            setMessage(buildScoreText(),0);
        } else {
            redrawMessage();
        }
        gauge.setValue(90);
        gauge.setValue(100);
    }

    /** Draw the game and release the waiting game loop. */
    public final void paintGame(Graphics graphics) {
        // Painting and updating both go through the synchronized updateAndDraw, so a frame does
        // not show a half-applied update.
        updateAndDraw(graphics);
        if (mode==2) {
            // Clearing this flag releases waitFrame in the game thread.
            frameDrawPending=false;
        }
    }

    /** Draw the menu, or the game when in game mode. */
    public final void paint(Graphics graphics) {
        if (mode!=2) {
            super.paint(graphics);
        } else {
            paintGame(graphics);
        }
    }

    /** Start or resume the game loop when the canvas is shown. */
    public final void showNotify() {
        if (mode!=2) {
            super.showNotify();
        } else {
            // No thread is started while paused.
            if (!paused) {
                // A dead or missing thread is replaced; a live one only has its loop flag set
                // again.
                if (gameThread == null || !gameThread.isAlive()) {
                    gameThread = new Thread(this);
                    running = true;
                    gameThread.start();
                } else {
                    if (gameThread.isAlive()) {
                        running = true;
                    }
                }
            }
            // Resetting these brings the options label back to its place and lets it slide out
            // again after three seconds.
            spinOffset=0;
            idleTimer=0;
        }
    }

    /** Stop the game loop when the canvas is hidden. */
    public final void hideNotify() {
        // Ends the loop in run() after its current frame; showNotify starts a new thread later.
        running = false;
    }

    /** Update the game when graphics is null, otherwise render a frame. */
    private final synchronized void updateAndDraw(Graphics g) {
        // A null Graphics marks the update pass from run(); any other value is a paint call.
        if (g==null) {
            processPendingAction();
            // Scrolling happens only when the machine art is taller than the canvas, that is, when
            // panelY < 0.
            if (panelY<0) {
                // Fixed-point step for this frame: direction times pixels per second times
                // frameScale.
                int delta = scrollDirection * scrollSpeed * frameScale;
                if (scrollTarget == -1) {
                    scrollPosition += delta;
                } else {
                    // A scheduled scroll snaps onto its target when the next step would reach or
                    // pass it, or would leave the allowed range. The range clamps below then keep
                    // the result between 0 and -panelY << 12.
                    if (Math.abs(scrollTarget - scrollPosition)<Math.abs(delta) ||
                        scrollPosition+delta<0 ||
                        panelY+(scrollPosition+delta>>12)>0) {
                        scrollPosition = scrollTarget;
                        scrollTarget = -1;
                        scrollDirection = 0;
                    } else {
                        scrollPosition += delta;
                    }
                }
                // At either end of the range, the Idle state reverses direction unless a scroll
                // key is held, which produces the attract-mode sweep up and down.
                if (scrollPosition < 0) {
                    scrollPosition = 0;
                    if (!downPressed && currentState == stateIdle)
                        scrollDirection = 1;
                }
                if (panelY+(scrollPosition >> 12) > 0) {
                    scrollPosition = -panelY << 12;
                    if (!upPressed && currentState == stateIdle)
                        scrollDirection = -1;
                }
            } else {
                // A machine that fits on screen has nothing to scroll, so no target is kept;
                // otherwise the state machine below would wait on it.
                scrollTarget=-1;
            }

            // Flashing: each flag below flips a frame between 0 and 1 once per update, so lit
            // items blink at half the update rate.
            for (int reel = 0; reel < reelCount; reel++) {
                if (reelStopped[reel])
                    reelHighlight[reel] = reelHighlight[reel] ^ 1;
                if (buttonHeld[reel])
                    reelFrames[reel][1] = reelFrames[reel][1] ^ 1;
            }

            for (int i = 0; i < buttonCount; i++)
                if (buttonLit[i])
                    buttonStates[i] = buttonStates[i] ^ 1;

            for (int i = 0; i < trailCount; i++)
                if (trailLit[i])
                    trailLayout[i][3] = trailLayout[i][3] ^ 1;

            if (flashEnabled)
                flashState = flashState ^ 1;

            // Messages taller than the window scroll at rowHeightUnit pixels per second.
            if (messageHeight > lineHeight) {
                reelScrollY = reelScrollY + (reelScrollDir * rowHeightUnit * frameScale);
                // When the sub-line offset crosses a whole line, it is moved back by one line and
                // reelScrollRows counts that line, so sceneBuffer only needs the lines near the
                // window.
                while (reelScrollY > 0 || reelScrollY <= -(settings.fontHeight+settings.lineGap) << 12) {
                    reelScrollY = reelScrollY - (reelScrollDir * (settings.fontHeight+settings.lineGap) << 12);
                    reelScrollRows = reelScrollRows + reelScrollDir;
                    redrawMessage();
                }
                // Once the bottom of the text is above the window bottom, the direction turns
                // down. Once the top would move below the window top, it turns up again.
                if ((messageHeight << 12) + (reelScrollRows * (settings.fontHeight+settings.lineGap) << 12) + reelScrollY < lineHeight << 12)
                    reelScrollDir = 1;
                if ((reelScrollRows * (settings.fontHeight+settings.lineGap) << 12) + reelScrollY > 0)
                    reelScrollDir = -1;
            }

            // After 3000 ms the options label slides by optionsDir at optionsStep pixels per
            // second. Once it has moved its own width it is pinned there, and idleTimer becomes -1
            // so this block stops.
            if (idleTimer>-1) {
                if (idleTimer>3000) {
                    spinOffset+=optionsDir*optionsStep*frameScale;
                    if (Math.abs(spinOffset>>12)>optionsWidth) {
                        spinOffset=optionsDir*optionsWidth<<12;
                        idleTimer=-1;
                    }
                } else {
                    idleTimer+=frameDelta;
                }
            }

            // A timed message holds the whole state machine until it expires. Key flags are still
            // cleared below, so presses made meanwhile are lost.
            if (messageTimer > 0) {
                messageElapsed = messageElapsed + frameDelta;
                if (messageElapsed > messageTimer) {
                    messageTimer = 0;
                    messageElapsed = 0;
                }
            } else if (scrollTarget==-1) {

                // A scheduled scroll also holds the state machine until it arrives. The End state
                // stops the loop only after its own message has timed out.
                if (currentState == stateEnd)
                    running=false;

                // A transition runs the current state's clear step first, then the next state's
                // enter step. nextState may equal currentState, which re-runs the enter step.
                // enterHiloState relies on currentState still being set here to tell a repeat
                // from a first entry.
                if (nextState != -1) {
                    // -1 stops any prompt left from the old state; the enter steps set it back to
                    // 0 to start a new prompt timer.
                    pendingDelay = -1;
                    if (currentState == stateIdle)
                        clearIdleHighlights();
                    if (currentState == stateSpin)
                        clearSpinHighlights();
                    if (currentState == stateHold)
                        clearHoldHighlights();
                    if (currentState == stateNudge)
                        clearNudgeHighlights();
                    if (currentState == stateHilo)
                        clearHiloHighlights();
                    if (currentState == stateTrail)
                        clearTrailHighlights();
                    if (currentState == stateTrailNudge)
                        clearTrailNudgeHighlights();
                    if (currentState == stateTrailHilo)
                        clearTrailHiloHighlights();
                    if (nextState == stateIdle)
                        enterIdle();
                    if (nextState == stateSpin)
                        enterSpinState();
                    if (nextState == stateHold)
                        enterHoldState();
                    if (nextState == stateNudge)
                        enterNudgeState();
                    if (nextState == stateHilo)
                        enterHiloState();
                    if (nextState == stateTrail)
                        enterTrailState();
                    if (nextState == stateTrailNudge)
                        enterTrailNudge();
                    if (nextState == stateTrailHilo)
                        enterTrailHilo();
                    if (nextState == stateEnd)
                        enterEndState();
                    // -1 marks that no transition is due.
                    nextState = -1;
                }

                // After 3000 ms without input, the state's help text replaces the current message.
                // For states other than Idle, the view also scrolls to the message window.
                if (pendingDelay != -1) {
                    pendingDelay += frameDelta;
                    if (pendingDelay > 3000) {
                        if (currentState == stateIdle)
                            setMessage(texts[2], 0);
                        if (currentState == stateSpin)
                            setMessage(texts[3], 0);
                        if (currentState == stateHold)
                            setMessage(texts[4], 0);
                        if (currentState == stateNudge)
                            setMessage(texts[5], 0);
                        if (currentState == stateHilo)
                            setMessage(texts[6], 0);
                        if (currentState == stateTrail)
                            setMessage(texts[7], 0);
                        if (currentState == stateTrailNudge)
                            setMessage(texts[8], 0);
                        if (currentState == stateTrailHilo)
                            setMessage(texts[9], 0);
                        if (currentState != stateIdle)
                            scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                        pendingDelay = -1;
                    }
                }

                // Betting works in any state once no message or scroll is holding the machine; in
                // Idle it also starts the spin state. With bank 100 and minBet 20, five presses
                // move the whole bank into credits.
                if (betPressed && bank >= minBet) {
                    credits = credits + minBet;
                    bank = bank - minBet;
                    setMessage(buildScoreText(), 0);
                    if (currentState == stateIdle)
                        nextState = stateSpin;
                }
                // Only the current state's update runs. A nextState that it sets is entered at a
                // later update, once any message or scroll it started has finished.
                if (currentState == stateIdle)
                    updateIdle();
                if (currentState == stateSpin)
                    updateSpin();
                if (currentState == stateHold)
                    updateHold();
                if (currentState == stateNudge)
                    updateNudge();
                if (currentState == stateHilo)
                    updateHilo();
                if (currentState == stateTrail)
                    updateTrail();
                if (currentState == stateTrailNudge)
                    updateTrailNudge();
                if (currentState == stateTrailHilo)
                    updateTrailHilo();
            }

            // One-shot key flags are cleared after each update pass, so each press is seen by one
            // update at most.
            spinPressed = false;
            collectPressed = false;
            stopPressed = false;
            betPressed = false;
            quitPressed = false;
            for (int i = 0; i < reelCount; i++)
                buttonPressed[i] = false;
            return;
        }

        // Painting starts with a black background, then draws the message window clipped to one
        // line, and only on blink-on frames.
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setClip(panelX + reelPadLeft, panelY + (scrollPosition >> 12) + payMessageY, messageWindowWidth, lineHeight);
        if (flashState == 1)
            g.drawImage(sceneBuffer,
                        panelX + reelPadLeft,
                        panelY + (scrollPosition >> 12) + payMessageY + (reelScrollY >> 12),
                        Graphics.TOP | Graphics.LEFT);
        // Reels are drawn inside the reel-window clip, from row -visibleRows-1 to row visibleRows
        // around each reel's stop index.
        g.setClip(panelX + reelPadX, panelY + (scrollPosition >> 12) + reelAreaY, reelAreaWidth, reelRowHeight);
        for (int reel = 0; reel < reelCount; reel++)
            for (int row = -visibleRows-1; row <= visibleRows; row++) {

                // Row indices before the start of the strip wrap to its end. With totalSymbols 21,
                // stop 0 and row -1, the index is 20.
                int idx = reelStops[reel] + row;
                if (reelStops[reel] + row < 0)
                    idx = totalSymbols+reelStops[reel]+row;
                else if (reelStops[reel] + row >= totalSymbols)
                    idx = row-1;
                else
                    idx = reelStops[reel] + row;

                // The low seven bits pick the symbol image, and the reel's highlight picks the
                // dimmed or normal frame. Row 0 is centered in the window, and reelOffsets shifts
                // the whole column during a spin.
                g.drawImage(reelImages[reelSymbols[reel][idx]
                                       & 127][reelHighlight[reel]],
                            panelX + reelPadX + (reelSpacing+reelGap) * reel,
                            panelY + (scrollPosition >> 12) + reelAreaY + (reelRowHeight >> 1) + (symbolHeight * row) - (symbolHeight >> 1) - (reelOffsets[reel] >> 12),
                            Graphics.TOP | Graphics.LEFT);
                // Bit 128 marks a trail-marker position, drawn as an overlay at the symbol's
                // corner.
                if ((reelSymbols[reel][idx] & 128) > 0) {
                    g.drawImage(trailOverlayImages[reelHighlight[reel]],
                                panelX + reelPadX + (reelSpacing+reelGap) * reel + trailSymbolX,
                                panelY + (scrollPosition >> 12) + reelAreaY + (reelRowHeight >> 1) + (symbolHeight * row) - (symbolHeight >> 1) - (reelOffsets[reel] >> 12) + trailSymbolY,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        // The machine art is drawn after the reels and the message, so it lies on top of them.
        g.setClip(0, 0, canvasWidth, canvasHeight);

        g.drawImage(topImage, panelX, panelY + (scrollPosition >> 12), Graphics.TOP | Graphics.LEFT);
        g.drawImage(bottomImage, panelX, panelY + (scrollPosition >> 12) + topImageHeight, Graphics.TOP | Graphics.LEFT);
        // Reel buttons sit below the reel window, centered vertically in the space left before the
        // bottom of the art.
        for (int reel = 0; reel < reelCount; reel++)
            g.drawImage(buttonImages[reelFrames[reel][0]][reelFrames[reel][1]],
                        panelX + reelPadX + (reelSpacing+reelGap) *
                        reel,
                        panelY + (scrollPosition >> 12) + reelAreaY + reelRowHeight + ((panelHeight2 - reelAreaY - reelRowHeight - buttonRowHeight) / 2),
                        Graphics.TOP | Graphics.LEFT);

        // The three panel buttons stack in the column to the right of the reels: symbolFour, then
        // symbolSix, then symbolFive.
        g.drawImage(buttonImages[symbolFour][buttonStates[symbolFour]],
                    panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - buttonWidth) / 2),
                    panelY + (scrollPosition >> 12) + reelAreaY,
                    Graphics.TOP | Graphics.LEFT);
        g.drawImage(buttonImages[symbolSix][buttonStates[symbolSix]],
                    panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - buttonWidth) / 2),
                    panelY + (scrollPosition >> 12) + reelAreaY + buttonHeight,
                    Graphics.TOP | Graphics.LEFT);
        g.drawImage(buttonImages[symbolFive][buttonStates[symbolFive]],
                    panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - buttonWidth) / 2),
                    panelY + (scrollPosition >> 12) + reelAreaY + buttonHeight * 2,
                    Graphics.TOP | Graphics.LEFT);
        // If the column has room below the three buttons for both arrows and a number face, the
        // arrows are drawn above and below the face. Otherwise only the face is drawn.
        if (panelHeight2-(reelAreaY+buttonHeight*3) > (hiloGap*2)+hiloHeight) {
            g.drawImage(buttonImages[symbolSeven][buttonStates[symbolSeven]],
                        panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - hiloWidthCopy) / 2),
                        panelY + (scrollPosition >> 12) + reelAreaY + buttonHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(hiloImages[hiloCurrent],
                        panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - hiloWidth) / 2),
                        panelY + (scrollPosition >> 12) + reelAreaY + buttonHeight * 3 + hiloGap,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(buttonImages[symbolEight][buttonStates[symbolEight]],
                        panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - hiloWidthCopy) / 2),
                        panelY + (scrollPosition >> 12) + reelAreaY + buttonHeight * 3 + hiloGap + hiloHeight,
                        Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(hiloImages[hiloCurrent],
                        panelX + reelPadX + reelAreaWidth + ((panelX + topImageWidth - (panelX + reelPadX + reelAreaWidth) - hiloWidth) / 2),
                        panelY + (scrollPosition >> 12) + reelAreaY + buttonHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
        }
        // Each trail space uses its type as the image row and its lamp flag as the frame.
        for (int i = 0; i < trailCount; i++)
            g.drawImage(trailImages[trailLayout[i][0]][trailLayout[i][3]],
                        panelX + trailOffsetX + trailLayout[i][1],
                        panelY + (scrollPosition >> 12) + trailOffsetY + trailLayout[i][2],
                        Graphics.TOP | Graphics.LEFT);
        // While paused, a message box is drawn over the game: a red rounded rectangle with a black
        // one a pixel inside it.
        if (paused) {
            String msg = wrapText(texts[10], canvasWidth - 5);
            int textWidth = textWidth(msg);
            int textHeight = textHeight(msg);
            g.setColor(0xff0000);
            g.fillRoundRect((canvasWidth - textWidth) / 2 - 3,
                            (canvasHeight - textHeight) / 2 - 3,
                            textWidth + 6,
                            textHeight + 6,
                            12,
                            12);
            g.setColor(0);
            g.fillRoundRect((canvasWidth - textWidth) / 2 - 2,
                            (canvasHeight - textHeight) / 2 - 2,
                            textWidth + 4,
                            textHeight + 4,
                            12,
                            12);
            drawText(g, msg, settings.font, centerX, (canvasHeight - textHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Options label, shifted by its slide offset.
        g.drawImage(optionsImage,optionsX+(spinOffset>>12),canvasHeight-optionsHeight,Graphics.TOP | Graphics.LEFT);

    }

    /** Determine whether the current reels share a matching symbol or all show the trail marker. */
    public final boolean checkReelMatch() {
        // Reads the center symbol of reel 0 and compares each reel with it; symbol becomes -1 at
        // the first mismatch.
        int symbol = reelSymbols[0][reelStops[0]] & 127;
        boolean full = true;
        for (int reel = 0; reel < reelCount; reel++) {
            reelHighlight[reel] = 0;
            if ((reelSymbols[reel][reelStops[reel]] & 127) != symbol)
                symbol = -1;
            // full stays true only if each center position carries the marker bit.
            if ((reelSymbols[reel][reelStops[reel]] & 128) == 0)
                full = false;
        }
        // A mixed line loses unless all reels show markers and the first trail lamp is off.
        if (symbol == -1 && (!full || trailLayout[0][3] != 0))
            return false;

        // A win makes all reels flash through reelStopped. Highlights were set to 0 above, so the
        // flash starts from the dimmed frame.
        for (int reel = 0; reel < reelCount; reel++)
            reelStopped[reel] = true;
        return true;
    }

    /** Pay out on reel symbol, trail markers, or trigger trail bonus State. */
    public final boolean payWinnings() {
        // Same line test as in checkReelMatch, but without the lamp condition or any highlight
        // changes.
        int symbol = reelSymbols[0][reelStops[0]] & 127;
        boolean full = true;
        for (int reel = 0; reel < reelCount; reel++) {
            if ((reelSymbols[reel][reelStops[reel]] & 127) != symbol)
                symbol = -1;
            if ((reelSymbols[reel][reelStops[reel]] & 128) == 0)
                full = false;
        }

        if (forceAutoWin) {
            full = true;
            forceAutoWin = false;
        }

        // Money goes to the bank, not to credits. Symbol i pays 100 * (i + 1) cents, except that
        // the top symbol pays 1000 cents when there are six symbols. spinCount drops by i + 1.
        if (symbol != -1) {
            bank = bank + reelPayouts[symbol];
            spinCount=spinCount-(symbol+1);
            // The top symbol plays the jackpot sound and shows its own text; both branches scroll
            // to the message.
            if (symbol == symbolCount-1) {
                playSound(sounds[soundIndexJackpot]);
                setMessage(replace(texts[11], texts[0], formatCents(reelPayouts[symbol])), 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
            } else {
				playSound(sounds[soundIndexWon]);
                setMessage(replace(texts[12], texts[0], formatCents(reelPayouts[symbol])), 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
            }
            // A matching line that also carries all markers pays first and then opens the trail.
            if (full)
                nextState = stateTrail;
            return true;
        } else if (full) {
			playSound(sounds[soundIndexWon]);
            setMessage(texts[13], 3000);
            scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
            nextState = stateTrail;
            return true;
        }
        return false;
    }

    /** Add a reel match to the trail winnings. */
    public final boolean awardTrailWin() {
        // Trail nudges pay only for a matching symbol line, and markers are ignored. The prize
        // goes into trailWinnings, where it can still be lost on the trail.
        int symbol = reelSymbols[0][reelStops[0]] & 127;
        for (int reel = 0; reel < reelCount; reel++) {
            if ((reelSymbols[reel][reelStops[reel]] & 127) != symbol)
                symbol = -1;
        }

        if (symbol != -1) {
            trailWinnings = trailWinnings + reelPayouts[symbol];
            if (symbol == symbolCount-1) {
                playSound(sounds[soundIndexJackpot]);
                setMessage(replace(texts[14], texts[0], formatCents(reelPayouts[symbol])), 3000);
            } else {
				playSound(sounds[soundIndexWon]);
                setMessage(replace(texts[15], texts[0], formatCents(reelPayouts[symbol])), 3000);
            }
            scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
            return true;
        }
        return false;
    }

    /** Start scrolling the machine toward a panel offset. */
    public final void scheduleScroll(int targetY) {
        // Converts a y in screen terms at scroll 0 into the scroll position that puts it at the
        // canvas center. With centerY 104, panelY -92 and targetY = panelY + payMessageY + 10 =
        // 47, the goal is (104 - 47) << 12, which is 57 pixels. updateAndDraw clamps targets that
        // fall outside the range.
        scrollTarget = centerY - targetY << 12;
        if (scrollTarget > scrollPosition)
            scrollDirection = 1;
        else
            scrollDirection = -1;
        // Half the art height per second, so any scheduled move takes at most about two seconds.
        scrollSpeed = panelHeight2 / 2;
    }

    /** Reset buttons and reels to the Idle layout. */
    public final void enterIdle() {
        setMessage(buildScoreText(), 0);
        currentState = stateIdle;
        for (int reel = 0; reel < reelCount; reel++) {
            reelHighlight[reel] = 0;
            reelFrames[reel][0] = blankSymbol;
            reelFrames[reel][1] = 0;
        }
        for (int i = 0; i < buttonCount; i++) {
            buttonStates[i] = 0;
            // Every button flashes. symbolSeven starts in the opposite phase, so the two hi-lo
            // arrows alternate.
            buttonLit[i] = true;
        }
        buttonStates[symbolSeven] = 1;
        for (int i = 0; i < trailCount; i++)
            trailLayout[i][3] = 0;
        // Slow attract scroll at an eighth of the art height per second; updateAndDraw reverses it
        // at the ends.
        scrollDirection = 1;
        scrollSpeed = panelHeight2 / 8;
        pendingDelay = 0;
    }

    /** Run the idle light chase over reels and trail, and allow quitting. */
    public final void updateIdle() {
        // quitPressed is read only here, so quitting works only from Idle.
        if (quitPressed)
            nextState = stateEnd;

        // Light chase, one step per update. While reel 0 is lit, the next unlit reel lights, and
        // when all are lit reel 0 goes off. While reel 0 is off, the next lit reel goes off, and
        // when all are off reel 0 lights. With three reels the pattern runs 100, 110, 111, 011,
        // 001, 000, 100. Setting the loop index to reelCount ends the loop after one change.
        for (int reel = 0; reel < reelCount; reel++) {
            if (reelHighlight[0] == 1) {
                if (reelHighlight[reel] == 0) {
                    reelHighlight[reel] = 1;
                    reelFrames[reel][1] = 1;
                    reel = reelCount;
                } else if (reelHighlight[reelCount-1] == 1) {
                    reelHighlight[0] = 0;
                    reelFrames[reel][1] = 0;
                    reel = reelCount;
                }
            } else if (reelHighlight[0] == 0) {
                if (reelHighlight[reel] == 1) {
                    reelHighlight[reel] = 0;
                    reelFrames[reel][1] = 0;
                    reel = reelCount;
                } else if (reelHighlight[reelCount-1] == 0) {
                    reelHighlight[0] = 1;
                    reelFrames[reel][1] = 1;
                    reel = reelCount;
                }
            }
        }
        // The trail lamps run the same chase along trailLayout[i][3].
        for (int i = 0; i < trailCount; i++) {
            if (trailLayout[0][3] == 1) {
                if (trailLayout[i][3] == 0) {
                    trailLayout[i][3] = 1;
                    i = trailCount;
                } else if (trailLayout[trailCount-1][3] == 1) {
                    trailLayout[0][3] = 0;
                    i = trailCount;
                }
            } else if (trailLayout[0][3] == 0) {
                if (trailLayout[i][3] == 1) {
                    trailLayout[i][3] = 0;
                    i = trailCount;
                } else if (trailLayout[trailCount-1][3] == 0) {
                    trailLayout[0][3] = 1;
                    i = trailCount;
                }
            }
        }
    }

    /** Clear the idle highlights before changing State. */
    public final void clearIdleHighlights() {
        // Turns off the flashes and lamps set by the attract mode, and stops the attract scroll.
        for (int i = 0; i < reelCount; i++) {
            reelHighlight[i] = 0;
            reelStopped[i] = false;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        for (int i = 0; i < buttonCount; i++) {
            buttonStates[i] = 0;
            buttonLit[i] = false;
        }
        for (int i = 0; i < trailCount; i++) {
            trailLayout[i][3] = 0;
            trailLit[i] = false;
        }
        scrollDirection = 0;
    }

    /** Prepare the main spin screen. */
    public final void enterSpinState() {
        setMessage(buildScoreText(), 0);
        // Centers the reel window on screen.
        scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
        currentState = stateSpin;
        for (int i = 0; i < reelCount; i++) {
            reelHighlight[i] = 0;
            reelStopped[i] = false;
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        // Only the spin button flashes.
        buttonStates[symbolFour] = 0;
        buttonLit[symbolFour] = true;
        pendingDelay = 0;
    }

    /** Animate reel spins, handle Spin presses, and advance bets. */
    public final void updateSpin() {
        // While reels move, each held reel scrolls at reelTravel. Its stop index steps backwards,
        // wrapping around, each time the reel moves one full symbol.
        if (spinActive) {
            boolean reelsStopped = true;
            boolean firstPass = true;
            for (int reel = 0; reel < reelCount; reel++) {
                if (reelHeld[reel]) {
                    // Only the leftmost reel still held advances its timer, so reels stop one
                    // after another from left to right, each at least one second after the
                    // previous one.
                    if (firstPass)
                        reelTimers[reel] += frameDelta;
                    // A reel keeps moving until its timer has passed 1000 ms and its stop index
                    // equals its target.
                    if (reelTimers[reel] < 1000 ||
                        reelStops[reel] != reelTargets[reel]) {
                        reelsStopped = false;
                        reelOffsets[reel] = reelOffsets[reel] - (reelTravel * frameScale);
                        while (reelOffsets[reel] < -symbolHeight << 12) {
                            if (reelTimers[reel] < 1000 + (1000 * reel) ||
                                reelStops[reel] != reelTargets[reel]) {
                                reelStops[reel]--;
                                if (reelStops[reel] < 0)
                                    reelStops[reel] = totalSymbols - 1;
                            }
                            reelOffsets[reel] = reelOffsets[reel] + (symbolHeight << 12);
                        }
                    } else {
                        // The reel's stop sound and a vibration mark the moment it settles.
                        if (reelHeld[reel]) {
							playSound(sounds[reel]);
                            vibrate(100,300);
                        }
                        reelHeld[reel] = false;
                        reelOffsets[reel] = 0;
                    }
                    firstPass = false;
                }
            }

            // Once all reels have settled, the line is checked at once for the flash and paid 1000
            // ms later.
            if (reelsStopped) {
                if (holdTimer == 0)
                    checkReelMatch();
                holdTimer = holdTimer + frameDelta;
                if (holdTimer > 1000) {
                    holdTimer = 0;
                    // Re-entering stateSpin by default resets the lamps for the next spin;
                    // payWinnings may change this to the trail.
                    nextState = stateSpin;
                    if (!payWinnings()) {
                        // After a loss a feature may start, tried in this order: hold, nudge, then
                        // hi-lo. Each is taken when random(5) returns 0 or its force flag is set.
                        // Hold also needs enough credits to pay its spin.
                        if (!forceHold && random(5)!=0 || credits < minBet) {
                            if (!forceNudge && random(5)!=0) {
                                if (!forceHilo && random(5)!=0) {
                                    setMessage(buildScoreText(), 0);
                                } else {
                                    nextState = stateHilo;
                                    forceHilo = false;
                                }
                            } else {
                                nextState = stateNudge;
                                forceNudge = false;
                            }
                        } else {
                            nextState = stateHold;
                            forceHold = false;
                        }
                    }
                    // Running out of credits ends the round: Idle waits for another bet if the
                    // bank can pay one, and otherwise the game ends. A trail that was just opened
                    // is still played first.
                    if (credits < minBet && nextState != stateTrail) {
                        if (bank >= minBet)
                            nextState = stateIdle;
                        else
                            nextState = stateEnd;
                    }
                    spinActive = false;
                }
            }
        } else {
            // A spin costs minBet from credits and adds one to spinCount.
            if (spinPressed && credits >= minBet) {
				playSound(sounds[soundIndexStart]);
                credits = credits - minBet;
                spinCount++;
                setMessage(buildScoreText(), 0);
                // target -1 gives each reel its own random stop. Any other value sends all reels
                // to the same strip index, which shows a matching line.
                int target = -1;
                if (forceAllWins) {
                    target = random(totalSymbols);
                    // Searches strip 0 for a position holding symbol allWinsSymbol, with the
                    // marker bit masked off.
                    while ((reelSymbols[0][target]&127)!=allWinsSymbol) {
                        target = random(totalSymbols);
                    }
                    // Advancing allWinsSymbol makes each forced spin show the next symbol; after
                    // the top symbol the sequence switches off.
                    allWinsSymbol++;
                    if (allWinsSymbol==symbolCount) {
                        forceAllWins=false;
                        allWinsSymbol=0;
                    }
                } else if (random(cashLimit)<spinCount) {
                    target = random(totalSymbols);
                }
                for (int i = 0; i < reelCount; i++) {
                    reelHeld[i] = true;
                    reelTimers[i] = 0;
                    if (target==-1) {
                        reelTargets[i] = random(totalSymbols);
                    } else {
                        reelTargets[i] = target;
                    }
                    // Symbols are lit while spinning; checkReelMatch dims them again when they
                    // settle.
                    reelHighlight[i] = 1;
                }
                spinActive = true;
                buttonLit[symbolFour] = false;
                buttonStates[symbolFour] = 1;
                scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
                // No help prompt is shown while the spin runs.
                pendingDelay = -1;
            }
        }
    }

    /** Clear the main spin screen highlights. */
    public final void clearSpinHighlights() {
        // Undoes the spin state's lamps so the next enter step starts dark.
        for (int i = 0; i < reelCount; i++) {
            reelHighlight[i] = 0;
            reelStopped[i] = false;
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        buttonStates[symbolFour] = 0;
        buttonLit[symbolFour] = false;
    }

    /** Enter the hold-reels State. */
    public final void enterHoldState() {
        setMessage(texts[36], 0);
        scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
        currentState = stateHold;
        for (int i = 0; i < reelCount; i++) {
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            // Each reel starts marked to spin again, and the marked reel buttons flash.
            buttonHeld[i] = true;
        }
        // The spin button flashes too.
        buttonLit[symbolFour] = true;
        pendingDelay = 0;
    }

    /** Spin the selected reels and return to the main spin State or End. */
    public final void updateHold() {
        // The animation and payout mirror updateSpin, but only reels chosen to respin move, and a
        // loss offers no further feature.
        if (spinActive) {
            boolean allStopped = true;
            boolean firstReel = true;
            for (int reel = 0; reel < reelCount; reel++) {
                if (reelHeld[reel]) {
                    if (firstReel)
                        reelTimers[reel] += frameDelta;
                    if (reelTimers[reel] < 1000 ||
                        reelStops[reel] != reelTargets[reel]) {
                        allStopped = false;
                        reelOffsets[reel] = reelOffsets[reel] - (reelTravel * frameScale);
                        while (reelOffsets[reel] < -symbolHeight << 12) {
                            if (reelTimers[reel] < 1000 + (1000 * reel) ||
                                reelStops[reel] != reelTargets[reel]) {
                                reelStops[reel]--;
                                if (reelStops[reel] < 0)
                                    reelStops[reel] = totalSymbols - 1;
                            }
                            reelOffsets[reel] = reelOffsets[reel] + (symbolHeight << 12);
                        }
                    } else {
                        if (reelHeld[reel]) {
							playSound(sounds[reel]);
                            vibrate(100,300);
                        }
                        reelHeld[reel] = false;
                        reelOffsets[reel] = 0;
                    }
                    firstReel = false;
                }
            }

            if (allStopped) {
                if (pickTimer == 0)
                    checkReelMatch();
                pickTimer = pickTimer + frameDelta;
                if (pickTimer > 1000) {
                    pickTimer = 0;
                    nextState = stateSpin;
                    // Win or lose, the next state is the spin state unless payWinnings has chosen
                    // the trail.
                    payWinnings();
                    if (credits < minBet && nextState != stateTrail) {
                        if (bank >= minBet)
                            nextState = stateIdle;
                        else
                            nextState = stateEnd;
                    }
                    spinActive = false;
                }
            }
        } else {
            for (int reel = 0; reel < reelCount; reel++) {
                // A reel button toggles whether that reel spins again. A reel toggled off stops
                // flashing, and its frame is set to 1 so its button stays lit.
                if (buttonPressed[reel]) {
                    buttonHeld[reel] = !buttonHeld[reel];
                    reelFrames[reel][1] = 1;
                    scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
                    pendingDelay = 0;
                }
            }

            if (spinPressed && credits >= minBet) {
				playSound(sounds[soundIndexStart]);
                credits = credits - minBet;
                spinCount++;
                setMessage(buildScoreText(), 0);
                for (int i = 0; i < reelCount; i++) {
                    // Reels still marked spin to new random targets. The others keep their stop
                    // index as target and take no part, since reelHeld is false for them.
                    reelHeld[i] = buttonHeld[i];
                    buttonHeld[i] = false;
                    reelTimers[i] = 0;
                    if (reelHeld[i]) {
                        reelFrames[i][1] = 0;
                        reelTargets[i] = random(totalSymbols);
                    } else {
                        reelTargets[i] = reelStops[i];
                    }
                    reelHighlight[i] = 1;
                }
                spinActive = true;
                buttonLit[symbolFour] = false;
                buttonStates[symbolFour] = 1;
                scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
                pendingDelay = -1;
            }
        }
    }

    /** Remove Pick highlights before returning to another State. */
    public final void clearHoldHighlights() {
        for (int i = 0; i < reelCount; i++) {
            reelHighlight[i] = 0;
            reelStopped[i] = false;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        buttonStates[symbolFour] = 0;
        buttonLit[symbolFour] = false;
    }

    /** Enter the nudge State and roll the number of nudges. */
    public final void enterNudgeState() {
        // A count is rolled only when none is left, so re-entering the state after each nudge
        // keeps the remaining count. random(6) + 1 gives 1 to 6, and a 6 becomes 10.
        if (gambleCount == 0) {
            gambleCount = 1 + random(6);
            if (gambleCount == 6)
                gambleCount = 10;
            setMessage(buildGambleText(), 0);
        }
        scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
        currentState = stateNudge;
        for (int reel = 0; reel < reelCount; reel++) {
            reelHighlight[reel] = 0;
            reelStopped[reel] = false;
            // Reel buttons show the nudge face and flash.
            reelFrames[reel][0] = buttonNudge;
            reelFrames[reel][1] = 0;
            buttonHeld[reel] = true;
        }
        buttonStates[symbolFour] = 0;
        buttonStates[symbolFive] = 0;
        buttonLit[symbolFive] = true;
        pendingDelay = 0;
    }

    /** Nudge reels on button presses and settle the result. */
    public final void updateNudge() {
        if (spinActive) {
            boolean reelsStopped = true;
            for (int reel = 0; reel < reelCount; reel++) {
                // A nudged reel moves until its stop index reaches the target, with no minimum
                // time.
                if (reelStops[reel] != reelTargets[reel]) {
                    reelsStopped = false;
                    reelOffsets[reel] = reelOffsets[reel] - (reelTravel * frameScale);
                    while (reelOffsets[reel] < -symbolHeight << 12) {
                        if (reelStops[reel] != reelTargets[reel]) {
                            reelStops[reel]--;
                            if (reelStops[reel] < 0)
                                reelStops[reel] = totalSymbols - 1;
                        }
                        reelOffsets[reel] = reelOffsets[reel] + (symbolHeight << 12);
                    }
                } else {
                    if (reelHeld[reel]) {
                        vibrate(100,300);
                    }
                    reelHeld[reel] = false;
                    reelOffsets[reel] = 0;
                }
            }

            if (reelsStopped) {
                // If the nudge made no line and nudges remain, the timer is set to 1000 so the
                // next line passes it in this same frame with no pause. A win or the last nudge
                // waits the full second.
                if (gambleTimer == 0 &&
                    !checkReelMatch() &&
                    gambleCount != 0)
                    gambleTimer = 1000;
                gambleTimer = gambleTimer + frameDelta;
                if (gambleTimer > 1000) {
                    gambleTimer = 0;
                    // Re-entering the nudge state keeps the remaining nudges for the next press.
                    nextState = stateNudge;
                    // With no win and nudges left, play stays here. A win, or running out of
                    // nudges, returns to the spin state, or to Idle or End without credits, unless
                    // payWinnings has opened the trail.
                    if (!payWinnings() && gambleCount !=0) {

                    } else if (nextState != stateTrail) {
                        if (credits < minBet) {
                            if (bank >= minBet)
                                nextState = stateIdle;
                            else
                                nextState = stateEnd;
                        } else {
                            nextState = stateSpin;
                        }
                    }
                    spinActive = false;
                }
            }
        } else {
            for (int reel = 0; reel < reelCount; reel++) {
                // Each press spends one nudge and moves that reel's target back one position, so
                // the reel steps one symbol in the direction a spin turns. At index 0 the target
                // wraps to totalSymbols - 1.
                if (buttonPressed[reel] && gambleCount > 0) {
					playSound(sounds[reel]);
                    gambleCount--;
                    setMessage(buildGambleText(), 0);
                    for (int i = 0; i < reelCount; i++) {
                        reelFrames[i][1] = 0;
                        buttonHeld[i] = false;
                    }
                    reelHighlight[reel] = 1;
                    reelFrames[reel][1] = 1;
                    reelTargets[reel] = reelTargets[reel] - 1;
                    if (reelTargets[reel] < 0)
                        reelTargets[reel] = totalSymbols - 1;
                    // With reelHeld false, the reel gives no stop vibration when the nudge
                    // settles.
                    reelHeld[reel] = false;
                    spinActive = true;
                    scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
                    pendingDelay = -1;
                    buttonStates[symbolFive] = 0;
                    buttonLit[symbolFive] = false;
                }
            }

            // Stop gives up the remaining nudges and returns to the spin state after the message.
            if (stopPressed) {
                setMessage(texts[16], 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                for (int i = 0; i < reelCount; i++) {
                    reelFrames[i][1] = 0;
                    buttonHeld[i] = false;
                }
                gambleCount = 0;
                nextState = stateSpin;
                buttonStates[symbolFive] = 1;
                buttonLit[symbolFive] = false;
            }
        }
    }

    /** Reset nudge highlights before changing States. */
    public final void clearNudgeHighlights() {
        for (int i = 0; i < reelCount; i++) {
            reelHighlight[i] = 0;
            reelStopped[i] = false;
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        buttonStates[symbolFive] = 0;
        buttonLit[symbolFive] = false;
    }

    /** Enter the hi-lo gamble State. */
    public final void enterHiloState() {
        if (currentState != stateHilo) {
            hiloChoice = -1;
            setMessage(texts[17], 0);
        } else
            setMessage(replace(texts[18], texts[0], formatCents(reelPayouts[hiloChoice])), 0);
        // Scrolls to the hi-lo number.
        scheduleScroll(panelY + reelAreaY + (buttonHeight * 3) + hiloGap);
        currentState = stateHilo;
        // The number on show becomes the value to beat.
        hiloReference = hiloCurrent;
        // Both arrows flash in opposite phase, reel button 0 shows lower and the last reel button
        // shows higher, and the collect button flashes.
        buttonStates[symbolSeven] = 1;
        buttonStates[symbolEight] = 0;
        buttonLit[symbolSeven] = true;
        buttonLit[symbolEight] = true;
        reelFrames[0][0] = buttonLower;
        reelFrames[0][1] = 0;
        buttonHeld[0] = true;
        for (int reel = 1; reel < reelCount-1; reel++) {
            reelFrames[reel][0] = blankSymbol;
            reelFrames[reel][1] = 0;
            buttonHeld[reel] = false;
        }
        reelFrames[reelCount-1][0] = buttonHigher;
        reelFrames[reelCount-1][1] = 1;
        buttonHeld[reelCount-1] = true;
        buttonStates[symbolFour] = 0;
        buttonLit[symbolFour] = false;
        buttonLit[symbolSix] = true;
        pendingDelay = 0;
    }

    /** Run the hi-lo gamble: take a guess, spin the number and settle it. */
    public final void updateHilo() {
        if (gambleActive) {
            // For one second the frame steps through 6 to 8. Reaching hiloCount draws random(6),
            // and the next step from a value below 6 jumps back to 6. For example, from 7: 8, then
            // 9 becomes random(6), say 2, then 3 is below 6 and becomes 6.
            if (hiloTimer < 1000) {
                hiloTimer = hiloTimer + frameDelta;
                hiloCurrent++;
                if (hiloCurrent < 6) {
                    hiloCurrent = 6;
                } else if (hiloCurrent == hiloCount) {
                    hiloCurrent = random(6);
                }
            } else {
                // The result is drawn once, when the display timer starts, and then shown for one
                // second.
                if (bonusTimer == 0) {
					playSound(sounds[1]);
                    vibrate(100,300);
                    hiloCurrent = random(6);
                }
                bonusTimer = bonusTimer + frameDelta;
                if (bonusTimer > 1000) {
                    bonusTimer = 0;
                    nextState = stateHilo;
                    // A strictly higher result wins for the higher arrow and a strictly lower one
                    // for the lower arrow. A tie loses unless forceWin is set.
                    if (hiloCurrent > hiloReference &&
                        buttonStates[symbolSeven] == 1 ||
                        hiloCurrent < hiloReference &&
                        buttonStates[symbolEight] == 1 ||
                        forceWin) {

                        // Each win climbs one rung of reelPayouts. Reaching the top rung banks the
                        // top payout and ends the gamble. A lower rung stays in hi-lo, where
                        // enterHiloState shows that rung's value.
                        hiloChoice++;
                        if (hiloChoice == symbolCount-1) {
                            playSound(sounds[soundIndexJackpot]);
                            bank = bank + reelPayouts[hiloChoice];
                            spinCount=spinCount-(hiloChoice+1);
                            setMessage(replace(texts[19], texts[0], formatCents(reelPayouts[hiloChoice])), 3000);
                            nextState = stateSpin;
                            if (credits < minBet)
                                nextState = stateIdle;
                            forceWin = false;
                        } else {
							playSound(sounds[soundIndexWon]);
                            setMessage(texts[20], 3000);
                        }
                        scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                    } else {
						// A loss forfeits the ladder value and returns to the spin state, Idle or
						// End.
						playSound(sounds[soundIndexLost]);
                        setMessage(texts[21], 3000);
                        scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                        nextState = stateSpin;
                        if (credits < minBet) {
                            if (bank >= minBet)
                                nextState = stateIdle;
                            else
                                nextState = stateEnd;
                        }
                    }
                    gambleActive = false;
                    hiloTimer = 0;
                }
            }
        } else {
            // Lower is reel button 0 (the * key) and higher is the last reel button (the # key).
            // The chosen arrow's state is left at 1 for the win test.
            if (buttonPressed[0] || buttonPressed[reelCount-1]) {
                setMessage(texts[17], 0);
                buttonStates[symbolSeven] = 0;
                buttonStates[symbolEight] = 0;
                buttonLit[symbolSeven] = false;
                buttonLit[symbolEight] = false;
                buttonStates[symbolSix] = 0;
                buttonLit[symbolSix] = false;
                reelFrames[0][1] = 0;
                reelFrames[reelCount-1][1] = 0;
                buttonHeld[0] = false;
                buttonHeld[reelCount-1] = false;
                if (buttonPressed[0]) {
					playSound(sounds[soundIndexLower]);
                    buttonStates[symbolEight] = 1;
                    reelFrames[0][1] = 1;
                }
                if (buttonPressed[reelCount-1]) {
					playSound(sounds[soundIndexHigher]);
                    buttonStates[symbolSeven] = 1;
                    reelFrames[reelCount-1][1] = 1;
                }
                gambleActive = true;
                scheduleScroll(panelY + reelAreaY + (buttonHeight * 3) + hiloGap);
                pendingDelay = -1;
            } else if (collectPressed) {
                // Collect banks the current rung, or nothing before the first win.
                if (hiloChoice > -1) {
					playSound(sounds[soundIndexWon]);
                    bank = bank + reelPayouts[hiloChoice];
                    spinCount=spinCount-(hiloChoice+1);
                }
                setMessage(replace(texts[22], texts[0], formatCents(hiloChoice > -1 ? reelPayouts[hiloChoice] : 0)), 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                buttonStates[symbolSeven] = 0;
                buttonStates[symbolEight] = 0;
                buttonLit[symbolSeven] = false;
                buttonLit[symbolEight] = false;
                buttonStates[symbolSix] = 1;
                buttonLit[symbolSix] = false;
                reelFrames[0][1] = 0;
                reelFrames[reelCount-1][1] = 0;
                buttonHeld[0] = false;
                buttonHeld[reelCount-1] = false;
                nextState = stateSpin;
                if (credits < minBet) {
                    if (bank >= minBet)
                        nextState = stateIdle;
                    else
                        nextState = stateEnd;
                }
                pendingDelay = -1;
            }
        }
    }

    /** Clear hi-lo markers prior to advancing to the next State. */
    public final void clearHiloHighlights() {
        buttonStates[symbolSeven] = 0;
        buttonStates[symbolEight] = 0;
        buttonLit[symbolSeven] = false;
        buttonLit[symbolEight] = false;
        for (int reel = 0; reel < reelCount; reel++) {
            reelFrames[reel][0] = blankSymbol;
            reelFrames[reel][1] = 0;
            buttonHeld[reel] = false;
        }
        buttonStates[symbolSix] = 0;
        buttonLit[symbolSix] = false;
    }

    /** Enter the Trail spin and light the spaces reached so far. */
    public final void enterTrailState() {
        setMessage(replace(texts[23], texts[0], formatCents(trailWinnings)), 0);
        // Scrolls to the space the marker is on.
        scheduleScroll(panelY + trailOffsetY + trailLayout[trailIndex][2] + (trailRowHeight >> 1));
        currentState = stateTrail;
        // Lights each space reached so far, including the start.
        for (int i = 0; i <= trailIndex; i++)
            trailLayout[i][3] = 1;
        buttonStates[symbolFour] = 0;
        buttonStates[symbolSix] = 0;
        // On the last space no spin or collect is offered, since updateTrail pays out at once.
        if (trailIndex < trailCount-1) {
            buttonLit[symbolFour] = true;
            buttonLit[symbolSix] = true;
        } else {
            buttonLit[symbolFour] = false;
            buttonLit[symbolSix] = false;
        }
        pendingDelay = 0;
    }

    /** Spin for a step count, move along the trail and apply the landed space. */
    public final void updateTrail() {
        // Step spin: the same frame cycle as the hi-lo number. The result frame plus one gives the
        // number of steps, 1 to 6, or 1 in bonusWinMode.
        if (gambleActive) {
            if (hiloTimer < 1000) {
                hiloTimer = hiloTimer + frameDelta;
                hiloCurrent++;
                if (hiloCurrent < 6) {
                    hiloCurrent = 6;
                } else if (hiloCurrent == hiloCount) {
                    hiloCurrent = random(6);
                }
            } else {
                if (bonusTimerAlt == 0) {
					playSound(sounds[1]);
                    vibrate(100,300);
                    if (bonusWinMode) {
                        hiloCurrent = 0;
                    } else {
                        hiloCurrent = random(6);
                    }
                }
                bonusTimerAlt = bonusTimerAlt + frameDelta;
                if (bonusTimerAlt > 1000) {
                    bonusTimerAlt = 0;
                    trailPendingWin = hiloCurrent + 1;
                    gambleActive = false;
                    hiloTimer = 0;
                    trailActive = true;
                    scheduleScroll(panelY + trailOffsetY + trailLayout[trailIndex][2] + (trailRowHeight >> 1));
                }
            }
        } else if (trailActive) {
            // Moves one space every 500 ms, lighting it and following it with the scroll. Arriving
            // at the last space ends the walk even with steps left.
            if (trailPendingWin > 0) {
                bonusTimerAlt = bonusTimerAlt + frameDelta;
                if (bonusTimerAlt > 500) {
					playSound(sounds[0]);
                    bonusTimerAlt = 0;
                    trailIndex++;
                    trailLayout[trailIndex][3] = 1;
                    scheduleScroll(panelY + trailOffsetY + trailLayout[trailIndex][2] + (trailRowHeight >> 1));
                    if (trailIndex == trailCount-1)
                        trailPendingWin = 0;
                    else
                        trailPendingWin--;
                }
            } else {
                // The landed space flashes for one second, and then its type decides the outcome.
                if (bonusTimerAlt == 0)
                    trailLit[trailIndex] = true;
                bonusTimerAlt = bonusTimerAlt + frameDelta;
                if (bonusTimerAlt > 1000) {
                    bonusTimerAlt = 0;
                    // Returning to the trail state by default relights the path and waits for the
                    // next spin or collect.
                    nextState = stateTrail;
                    trailLayout[trailIndex][3] = 1;
                    trailLit[trailIndex] = false;
                    // A blank space loses everything and returns to the spin state, unless
                    // bonusWinMode is set.
                    if (trailLayout[trailIndex][0] == trailBlank) {
                        playSound(sounds[soundIndexLost]);
                        setMessage(texts[24], 3000);
                        scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                        if (!bonusWinMode) {
                            trailWinnings = 0;
                            trailIndex = 0;
                            nextState = stateSpin;
                            if (credits < minBet) {
                                if (bank >= minBet)
                                    nextState = stateIdle;
                                else
                                    nextState = stateEnd;
                            }
                        }
                    } else if (trailLayout[trailIndex][0] == trailOne) {
                        // Setting currentState to 0 skips clearTrailHighlights during the
                        // transition. enterTrailState relights the trail lamps when play returns.
                        currentState = 0;
                        nextState = stateTrailNudge;
                    } else if (trailLayout[trailIndex][0] == trailTwo) {
						playSound(sounds[soundIndexWon]);
                        trailWinnings = trailWinnings + trailWinBase;
                        setMessage(replace(texts[25], texts[0], formatCents(trailWinBase)), 3000);
                        scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                    } else if (trailLayout[trailIndex][0] == trailThree) {
						playSound(sounds[soundIndexLost]);
                        trailWinnings = 0;
                        setMessage(texts[26], 3000);
                        scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                    } else if (trailLayout[trailIndex][0] == trailFour) {
                        // trailFour opens double-or-nothing on trailWinnings and skips the trail's
                        // clear step.
                        currentState = 0;
                        nextState = stateTrailHilo;
                    }
                    trailActive = false;
                }
            }
        } else {
            // Reaching the last space pays trailWinnings into the bank without a key press.
            // Landing there on a trailFour space plays double-or-nothing first. On other spaces
            // the player may spin again or collect.
            if (trailIndex == trailCount-1) {
				playSound(sounds[soundIndexWon]);
                bank = bank + trailWinnings;
                // spinCount drops by trailWinnings / trailWinBase, for example by 3 for 300 cents.
                spinCount=spinCount-(trailWinnings/trailWinBase);
                setMessage(replace(texts[27], texts[0], formatCents(trailWinnings)), 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                nextState = stateSpin;
                trailWinnings = 0;
                trailIndex = 0;
                if (credits < minBet) {
                    if (bank >= minBet)
                        nextState = stateIdle;
                    else
                        nextState = stateEnd;
                }
                bonusWinMode = false;
            } else if (spinPressed) {
				playSound(sounds[soundIndexStart]);
                setMessage(replace(texts[28], texts[0], formatCents(trailWinnings)), 0);
                scheduleScroll(panelY + reelAreaY + (buttonHeight * 3) + hiloGap);
                buttonLit[symbolFour] = false;
                buttonStates[symbolFour] = 1;
                buttonLit[symbolSix] = false;
                buttonStates[symbolSix] = 0;
                gambleActive = true;
                pendingDelay = -1;
            } else if (collectPressed) {
				playSound(sounds[soundIndexWon]);
                bank = bank + trailWinnings;
                spinCount=spinCount-(trailWinnings/trailWinBase);
                setMessage(replace(texts[22], texts[0], formatCents(trailWinnings)), 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                nextState = stateSpin;
                buttonLit[symbolFour] = false;
                buttonStates[symbolFour] = 0;
                buttonLit[symbolSix] = false;
                buttonStates[symbolSix] = 1;
                trailWinnings = 0;
                trailIndex = 0;
                if (credits < minBet) {
                    if (bank >= minBet)
                        nextState = stateIdle;
                    else
                        nextState = stateEnd;
                }
                bonusWinMode = false;
                pendingDelay = -1;
            }
        }
    }

    /** Reset trail spaces prior to State transitions. */
    public final void clearTrailHighlights() {
        // Turns off the trail lamps when leaving the trail; enterTrailState relights the path
        // later.
        for (int i = 0; i < trailCount; i++)
            trailLayout[i][3] = 0;
        buttonStates[symbolFour] = 0;
        buttonLit[symbolFour] = false;
        buttonStates[symbolSix] = 0;
        buttonLit[symbolSix] = false;
    }

    /** Enter the trail's nudge State. */
    public final void enterTrailNudge() {
        // Shares gambleCount with the main nudge state and uses the same roll of 1 to 6, where 6
        // becomes 10.
        if (gambleCount == 0) {
            gambleCount = 1 + random(6);
            if (gambleCount == 6)
                gambleCount = 10;
            setMessage(buildGambleText(), 0);
        }
        scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
        currentState = stateTrailNudge;
        for (int reel = 0; reel < reelCount; reel++) {
            reelHighlight[reel] = 0;
            reelStopped[reel] = false;
            reelFrames[reel][0] = buttonNudge;
            reelFrames[reel][1] = 0;
            buttonHeld[reel] = true;
        }
        buttonStates[symbolFour] = 0;
        buttonStates[symbolFive] = 0;
        buttonLit[symbolFive] = true;
        pendingDelay = 0;
    }

    /** Nudge reels for trail winnings and return to the trail. */
    public final void updateTrailNudge() {
        if (spinActive) {
            boolean reelsStopped = true;
            for (int reel = 0; reel < reelCount; reel++) {
                if (reelStops[reel] != reelTargets[reel]) {
                    reelsStopped = false;
                    reelOffsets[reel] = reelOffsets[reel] - (reelTravel * frameScale);
                    while (reelOffsets[reel] < -symbolHeight << 12) {
                        if (reelStops[reel] != reelTargets[reel]) {
                            reelStops[reel]--;
                            if (reelStops[reel] < 0)
                                reelStops[reel] = totalSymbols - 1;
                        }
                        reelOffsets[reel] = reelOffsets[reel] + (symbolHeight << 12);
                    }
                } else {
                    if (reelHeld[reel]) {
                        vibrate(100,300);
                    }
                    reelHeld[reel] = false;
                    reelOffsets[reel] = 0;
                }
            }

            if (reelsStopped) {
                // Same settling and timer skip as in updateNudge.
                if (gambleTimer == 0 &&
                    !checkReelMatch() &&
                    gambleCount != 0)
                    gambleTimer = 1000;
                gambleTimer = gambleTimer + frameDelta;
                if (gambleTimer > 1000) {
                    gambleTimer = 0;
                    nextState = stateTrailNudge;
                    // Wins go into trailWinnings through awardTrailWin. A win or the last nudge
                    // returns to the trail; otherwise play stays here.
                    if (!awardTrailWin() &&
                        gambleCount !=0) {
                    } else {
                        nextState = stateTrail;
                    }
                    spinActive = false;
                }
            }
        } else {
            for (int reel = 0; reel < reelCount; reel++) {
                if (buttonPressed[reel] && gambleCount > 0) {
					// The press sound is sounds[reel + 1], one index higher than in updateNudge.
					playSound(sounds[reel+1]);
                    gambleCount--;
                    setMessage(buildGambleText(), 0);
                    for (int j = 0; j < reelCount; j++) {
                        reelFrames[j][1] = 0;
                        buttonHeld[j] = false;
                    }
                    reelHighlight[reel] = 1;
                    reelFrames[reel][1] = 1;
                    reelTargets[reel] = reelTargets[reel] - 1;
                    if (reelTargets[reel] < 0)
                        reelTargets[reel] = totalSymbols - 1;
                    reelHeld[reel] = false;
                    spinActive = true;
                    scheduleScroll(panelY + reelAreaY + (reelRowHeight >> 1));
                    pendingDelay = -1;
                    buttonStates[symbolFive] = 0;
                    buttonLit[symbolFive] = false;
                }
            }

            // Stop returns to the trail instead of the spin state.
            if (stopPressed) {
                setMessage(texts[16], 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                for (int i = 0; i < reelCount; i++) {
                    reelFrames[i][1] = 0;
                    buttonHeld[i] = false;
                }
                gambleCount = 0;
                nextState = stateTrail;
                buttonStates[symbolFive] = 1;
                buttonLit[symbolFive] = false;
            }
        }
    }

    /** Reset the trail's nudge highlights. */
    public final void clearTrailNudgeHighlights() {
        for (int i = 0; i < reelCount; i++) {
            reelHighlight[i] = 0;
            reelStopped[i] = false;
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        buttonStates[symbolFive] = 0;
        buttonLit[symbolFive] = false;
    }

    /** Enter the trail's hi-lo double-or-nothing State. */
    public final void enterTrailHilo() {
        setMessage(texts[29], 0);
        scheduleScroll(panelY + reelAreaY + (buttonHeight * 3) + hiloGap);
        currentState = stateTrailHilo;
        // The current number is the value to beat; the stop button flashes instead of collect.
        hiloReference = hiloCurrent;
        buttonStates[symbolSeven] = 1;
        buttonStates[symbolEight] = 0;
        buttonLit[symbolSeven] = true;
        buttonLit[symbolEight] = true;
        reelFrames[0][0] = buttonLower;
        reelFrames[0][1] = 0;
        buttonHeld[0] = true;
        for (int reel = 1; reel < reelCount-1; reel++) {
            reelFrames[reel][0] = blankSymbol;
            reelFrames[reel][1] = 0;
            buttonHeld[reel] = false;
        }
        reelFrames[reelCount-1][0] = buttonHigher;
        reelFrames[reelCount-1][1] = 1;
        buttonHeld[reelCount-1] = true;
        buttonStates[symbolFour] = 0;
        buttonStates[symbolFive] = 0;
        buttonLit[symbolFive] = true;
        pendingDelay = 0;
    }

    /** Run the trail's hi-lo double-or-nothing gamble. */
    public final void updateTrailHilo() {
        if (gambleActive) {
            if (hiloTimer < 1000) {
                hiloTimer = hiloTimer + frameDelta;
                hiloCurrent++;
                if (hiloCurrent < 6) {
                    hiloCurrent = 6;
                } else if (hiloCurrent == hiloCount) {
                    hiloCurrent = random(6);
                }
            } else {
                if (bonusTimer == 0) {
					playSound(sounds[1]);
                    vibrate(100,300);
                    hiloCurrent = random(6);
                }
                bonusTimer = bonusTimer + frameDelta;
                if (bonusTimer > 1000) {
                    bonusTimer = 0;
                    // Either outcome returns to the trail. A correct guess doubles trailWinnings,
                    // for example from 300 to 600, while a wrong guess or a tie zeroes them.
                    nextState = stateTrail;
                    if (hiloCurrent > hiloReference &&
                        buttonStates[symbolSeven] == 1 ||
                        hiloCurrent < hiloReference &&
                        buttonStates[symbolEight] == 1 ||
                        forceWin) {
                        playSound(sounds[soundIndexWon]);
                        trailWinnings = trailWinnings * 2;
                        setMessage(texts[30], 3000);
                        forceWin = false;
                    } else {
                        playSound(sounds[soundIndexLost]);
                        trailWinnings = 0;
                        setMessage(texts[31], 3000);
                    }
                    scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                    gambleActive = false;
                    hiloTimer = 0;
                }
            }
        } else {
            if (buttonPressed[0] || buttonPressed[reelCount-1]) {
                setMessage(texts[29], 0);
                buttonStates[symbolSeven] = 0;
                buttonStates[symbolEight] = 0;
                buttonLit[symbolSeven] = false;
                buttonLit[symbolEight] = false;
                reelFrames[0][1] = 0;
                reelFrames[reelCount-1][1] = 0;
                buttonHeld[0] = false;
                buttonHeld[reelCount-1] = false;
                buttonStates[symbolFive] = 0;
                buttonLit[symbolFive] = false;
                if (buttonPressed[0]) {
					playSound(sounds[soundIndexLower]);
                    buttonStates[symbolEight] = 1;
                    reelFrames[0][1] = 1;
                }
                if (buttonPressed[reelCount-1]) {
					playSound(sounds[soundIndexHigher]);
                    buttonStates[symbolSeven] = 1;
                    reelFrames[reelCount-1][1] = 1;
                }
                gambleActive = true;
                scheduleScroll(panelY + reelAreaY + (buttonHeight * 3) + hiloGap);
                pendingDelay = -1;
            } else if (stopPressed) {
                setMessage(texts[16], 3000);
                scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
                nextState = stateTrail;
                buttonStates[symbolSeven] = 0;
                buttonStates[symbolEight] = 0;
                buttonLit[symbolSeven] = false;
                buttonLit[symbolEight] = false;
                buttonStates[symbolFive] = 1;
                buttonLit[symbolFive] = false;
                reelFrames[0][1] = 0;
                reelFrames[reelCount-1][1] = 0;
                buttonHeld[0] = false;
                buttonHeld[reelCount-1] = false;
            }
        }
    }

    /** Reset button highlights from the double-or-nothing State. */
    public final void clearTrailHiloHighlights() {
        buttonStates[symbolSeven] = 0;
        buttonStates[symbolEight] = 0;
        buttonLit[symbolSeven] = false;
        buttonLit[symbolEight] = false;
        for (int i = 0; i < reelCount; i++) {
            reelFrames[i][0] = blankSymbol;
            reelFrames[i][1] = 0;
            buttonHeld[i] = false;
        }
        buttonStates[symbolFive] = 0;
        buttonLit[symbolFive] = false;
    }

    /** Play the closing sound and show the final balance. */
    public final void enterEndState() {
        // Plays the win sound if anything is left in the bank. The final balance shows for 5000
        // ms, after which updateAndDraw stops the loop and run() fires exitCommand.
        if (bank>0) {
            playSound(sounds[soundIndexWon]);
        } else {
            playSound(sounds[soundIndexLost]);
        }
        setMessage(replace(texts[32], texts[0], formatCents(bank)), 5000);
        scheduleScroll(panelY + payMessageY + (lineHeight >> 1));
        currentState = stateEnd;
    }

    /** Format the nudge counter string. */
    public final String buildGambleText() {
        // The nudge count is mapped through settings.digitMap before it is put into texts[33].
        return replace(texts[33], texts[0], convertDigits(new StringBuffer().append("").append(gambleCount).toString(), settings.digitMap));
    }

    /** Format the overlay text for Credits/Winnings. */
    public final String buildScoreText() {
        // Credits text and bank text, joined by settings.separator.
        return (new StringBuffer().append(replace(texts[34], texts[0], formatCents(credits)))).append(settings.separator).append(replace(texts[35], texts[0], formatCents(bank))).toString();
    }

    /** Format cents into dollars/cents string. */
    public final String formatCents(int cents) {
        // Whole units and the remainder are formatted separately: 1230 puts 12 into texts[1] and
        // then appends 30, while 1200 appends 00. Digits pass through settings.digitMap.
        String dollars = new StringBuffer().append("").append(cents / 100).toString();
        dollars = convertDigits(dollars, settings.digitMap);
        dollars = replace(texts[1], texts[0], dollars);
        String centsStr =(new StringBuffer().append("").append(cents - (100 * (cents / 100))==0?"00":
          new StringBuffer().append("").append(cents - (100 * (cents / 100))).toString())).toString();
        centsStr = convertDigits(centsStr, settings.digitMap);
        return (new StringBuffer().append(dollars)).append(centsStr).toString();
    }

    /** Wrap and display text while configuring scroll timings. */
    public final void setMessage(String text, int durationMs) {
        // Wrapping to the window width decides whether the message scrolls.
        message = wrapText(text, messageWindowWidth);
        messageHeight = textHeight(message);
        messageTimer = durationMs;
        messageElapsed = 0;
        messageOffsetY = 0;
        reelScrollY = 0;
        reelScrollDir = 0;
        reelScrollRows = 0;
        // flashState 1 makes the message visible at once. Untimed messages stay steady and timed
        // ones blink.
        flashState = 1;
        flashEnabled = false;
        if (messageTimer > 0)
            flashEnabled = true;
        // A short message is centered vertically in the 21-pixel window.
        if (messageHeight < lineHeight) {
            messageOffsetY = (lineHeight - messageHeight) / 2;
        } else {
            reelScrollDir = -1;
            // A timed message that scrolls is kept up long enough for one trip down and back at
            // rowHeightUnit pixels per second. With messageHeight 40, lineGap 2 and rowHeightUnit
            // 13: (40 + 2 - 21) * 1000 / 13 * 2 = 1615 * 2 = 3230 ms, which is longer than 3000.
            if (messageTimer > 0 &&
                (messageHeight+settings.lineGap-lineHeight)*1000/rowHeightUnit*2 > messageTimer)
                messageTimer = (messageHeight+settings.lineGap-lineHeight)*1000/rowHeightUnit*2;
        }
        // Renders the new text into sceneBuffer; paint only copies it.
        redrawMessage();
    }

    /** Redraw scrolling text into the scene buffer. */
    public final void redrawMessage() {
        sceneGraphics.setColor(0);
        // Clears the buffer and draws the text shifted by the whole lines scrolled; paint adds the
        // sub-line part when it places the buffer.
        sceneGraphics.fillRect(0, 0, messageWindowWidth, sceneHeight);
        drawText(sceneGraphics, message, settings.font, messageWindowWidth >> 1, messageOffsetY+reelScrollRows*(settings.fontHeight+settings.lineGap), Graphics.TOP | Graphics.HCENTER);
    }

    /** Request a repaint and wait until it has been drawn. */
    public final void waitFrame() {
        // The flag is set before repaint so that paintGame's clear cannot come first. The game
        // thread then polls every 33 ms until the frame has been painted, which paces the loop to
        // the display.
        frameDrawPending=true;
        repaint();
        try {
            while (frameDrawPending)
                Thread.sleep(33);
        } catch (InterruptedException e) {
        }
    }

    /** Main game loop. */
    public final void run() {
        if (mode!=2) {
            super.run();
        } else {
            try {
                // Waits one second before the first frame. lastFrameTime is taken after the wait,
                // so the first frameDelta does not include it.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
            lastFrameTime = System.currentTimeMillis();
            while (running) {
                // frameDelta covers the previous update plus the wait for its paint.
                frameDelta = (int)(System.currentTimeMillis() - lastFrameTime);
                frameScale = (frameDelta << 12) / 1000;
                lastFrameTime = System.currentTimeMillis();
                updateAndDraw(null);
                waitFrame();
            }
            // A loop ended by the End state hands control to the listener with exitCommand; a loop
            // stopped by hideNotify does not.
            if (currentState == stateEnd)
                listener.commandAction(exitCommand,this);
        }
    }

    /** Load and slice game art; display loading progress. */
    public final void loadImages(Gauge gauge) {
        // Art is loaded once. Later calls from resetState keep the images and the strips built
        // with them.
        if (topImage != null || bottomImage != null)
            return;
        System.gc();
        try {

            byte[] reelsheet = readStream(this.getClass().getResourceAsStream("/reelsymbols.bsi"));
            // Bytes 2-3 and 4-5 of a .bsi buffer are its width and height, high byte first. The
            // reel sheet is one column of square symbols, so its height divided by its width is
            // the symbol count.
            reelSpacing = ((reelsheet[2]&255)<<8) | (reelsheet[3]&255);
            symbolHeight = reelSpacing;
            reelAreaWidth = (reelSpacing + reelGap)*reelCount;
            symbolCount = (((reelsheet[4]&255)<<8) | (reelsheet[5]&255))/reelSpacing;
            totalSymbols = 0;
            reelImages = new Image[symbolCount][0];
            reelPayouts = new int[symbolCount];
            // Symbol i goes into the pool symbolCount - i times, so low symbols are common and
            // the top symbol appears once. With 6 symbols the strip holds 6+5+4+3+2+1 = 21
            // positions.
            Vector symbolPool = new Vector();
            for (int i = 0; i < symbolCount; i++) {
                // Frame 0 of each symbol is shaded 30% darker for unlit reels; frame 1 is the
                // plain crop.
                reelImages[i] = new Image[] {
                    createImage(shadeImage(cropImage(reelsheet, 0, i * symbolHeight, reelSpacing, symbolHeight),-30)),
                    createImage(cropImage(reelsheet, 0, i * symbolHeight, reelSpacing, symbolHeight))};
                // Payout ladder in cents, rising by 100 per index; the top symbol is overwritten
                // below.
                reelPayouts[i] = 100 + 100 * i;
                totalSymbols += symbolCount - i;
                for (int j = 0; j < symbolCount - i; j++)
                    symbolPool.addElement(new Integer(j));
            }
            // Top symbol: 500 + 500 * (6 / 5) = 1000 cents with six symbols.
            reelPayouts[symbolCount-1] = 500 + 500 * (symbolCount/5);
            // Every reel gets the same shuffled symbol order. Only the trail-marker bit added
            // below differs per reel. So one strip index lands the same symbol on all reels, and
            // the forced outcomes in updateSpin depend on that.
            reelSymbols = new int[reelCount][totalSymbols];
            for (int i = 0; i < totalSymbols; i++) {
                // Drawing without replacement from the pool shuffles the symbol counts into strip
                // order.
                int idx = random(symbolPool.size());
                byte symbolId = ((Integer)symbolPool.elementAt(idx)).byteValue();
                symbolPool.removeElementAt(idx);
                for (int reel = 0; reel < reelCount; reel++)
                    reelSymbols[reel][i] = symbolId;
            }
            // mark half of each strip's positions with the trail marker bit
            for (int reel = 0; reel < reelCount; reel++) {
                Vector trailPool = new Vector(totalSymbols);
                for (int i = 0; i < totalSymbols; i++)
                    trailPool.addElement(new Integer(i < totalSymbols / 2 ? 128 : 0));
                for (int i = 0; i < totalSymbols; i++) {
                    int idx = random(trailPool.size());
                    // byteValue of 128 is -128, so marked entries become negative ints. The low
                    // eight bits still hold the symbol and the marker, and those bits are all that
                    // the &127 and &128 tests read.
                    reelSymbols[reel][i] = reelSymbols[reel][i] | ((Integer)trailPool.elementAt(idx)).byteValue();
                    trailPool.removeElementAt(idx);
                }
            }
            gauge.setValue(10);

            // One full strip per second.
            reelTravel = symbolHeight * totalSymbols;
            // With a symbolHeight of 20 this is 53 / 2 / 20 = 1, so rows -2 to 1 are drawn.
            visibleRows = reelRowHeight / 2 / symbolHeight;

            byte[] buttonsheet = readStream(this.getClass().getResourceAsStream("/reelbuttons.bsi"));
            buttonSheetWidth = ((buttonsheet[2]&255)<<8) | (buttonsheet[3]&255);
            // The reel-button sheet holds four faces, stored at indices blankSymbol through
            // buttonLower.
            buttonRowHeight = (((buttonsheet[4]&255)<<8) | (buttonsheet[5]&255))/4;
            buttonImages = new Image[buttonCount][];
            for (int i = 0; i < 4; i++)
                buttonImages[i] = new Image[] {
                    createImage(shadeImage(cropImage(buttonsheet, 0, i * buttonRowHeight, buttonSheetWidth, buttonRowHeight),-50)),
                    createImage(cropImage(buttonsheet, 0, i * buttonRowHeight, buttonSheetWidth, buttonRowHeight))};
            gauge.setValue(20);

            buttonsheet = readStream(this.getClass().getResourceAsStream("/buttons.bsi"));
            buttonWidth = ((buttonsheet[2]&255)<<8) | (buttonsheet[3]&255);
            // The three panel buttons go to indices symbolFour to symbolSix.
            buttonHeight = (((buttonsheet[4]&255)<<8) | (buttonsheet[5]&255))/3;
            for (int i = 0; i < 3; i++)
                buttonImages[symbolFour+i] = new Image[] {
                    createImage(shadeImage(cropImage(buttonsheet, 0, i * buttonHeight, buttonWidth, buttonHeight),-50)),
                    createImage(cropImage(buttonsheet, 0, i * buttonHeight, buttonWidth, buttonHeight))};
            gauge.setValue(30);

            buttonsheet = readStream(this.getClass().getResourceAsStream("/hilo.bsi"));
            hiloWidth = ((buttonsheet[2]&255)<<8) | (buttonsheet[3]&255);
            hiloHeight = hiloWidth;
            hiloWidthCopy = hiloWidth;
            // The hi-lo sheet has two arrow strips of height hiloGap above hiloCount square faces,
            // so hiloGap is what remains after the faces, halved.
            hiloGap = ((((buttonsheet[4]&255)<<8) | (buttonsheet[5]&255))-(hiloHeight*hiloCount))/2;
            for (int i = 0; i < 2; i++)
                buttonImages[symbolSeven+i] = new Image[] {
                    createImage(shadeImage(cropImage(buttonsheet, 0, i * hiloGap, hiloWidthCopy, hiloGap),-50)),
                    createImage(cropImage(buttonsheet, 0, i * hiloGap, hiloWidthCopy, hiloGap))};
            gauge.setValue(40);
            hiloImages = new Image[hiloCount];
            for (int j = 0; j < hiloCount; j++)
                hiloImages[j] = createImage(cropImage(buttonsheet, 0, hiloGap * 2 + j * hiloHeight, hiloWidth, hiloHeight));
            gauge.setValue(50);

            buttonsheet = readStream(this.getClass().getResourceAsStream("/trailsymbols.bsi"));
            trailSheetWidth = ((buttonsheet[2]&255)<<8) | (buttonsheet[3]&255);
            // One trail-space type per row.
            trailRowHeight = (((buttonsheet[4]&255)<<8) | (buttonsheet[5]&255))/trailSymbolCount;
            trailImages = new Image[trailSymbolCount][];
            for (int j = 0; j < trailSymbolCount; j++)
                trailImages[j] = new Image[] {
                    createImage(shadeImage(cropImage(buttonsheet, 0, j * trailRowHeight, trailSheetWidth, trailRowHeight),-50)),
                    createImage(cropImage(buttonsheet, 0, j * trailRowHeight, trailSheetWidth, trailRowHeight))};
            gauge.setValue(60);

            buttonsheet = readStream(this.getClass().getResourceAsStream("/trailsymbol.bsi"));
            // Aligns the marker overlay to the bottom-right corner of a symbol cell.
            trailSymbolX = reelSpacing-(((buttonsheet[2]&255)<<8) | (buttonsheet[3]&255));
            trailSymbolY = symbolHeight-(((buttonsheet[4]&255)<<8) | (buttonsheet[5]&255));
            // The plain frame is created before shadeImage runs, because shadeImage changes the
            // palette of buttonsheet in place; the reverse order would make both frames dark.
            trailOverlayImages = new Image[] {
                null,createImage(buttonsheet)};
            trailOverlayImages[0] = createImage(shadeImage(buttonsheet,-50));
            gauge.setValue(70);

            // Room for three text lines.
            sceneHeight = (settings.fontHeight+settings.lineGap)*3;
            sceneBuffer = Image.createImage(messageWindowWidth, sceneHeight);
            sceneGraphics = sceneBuffer.getGraphics();

            topImage = Image.createImage("/machinetop.png");
            topImageWidth = topImage.getWidth();
            topImageHeight = topImage.getHeight();
            bottomImage = Image.createImage("/machinebottom.png");
            bottomImageHeight = bottomImage.getHeight();
            panelHeight2 = topImageHeight + bottomImageHeight;
            // The art is centered horizontally. When it is taller than the canvas it starts
            // bottom-aligned, with panelY = canvasHeight - panelHeight2, and scrolling reveals the
            // top; otherwise it is centered vertically.
            panelX = (canvasWidth - topImageWidth) / 2;
            panelY = -panelHeight2+canvasHeight;
            if (canvasHeight>panelHeight2)
                panelY=(canvasHeight-panelHeight2)/2;
            gauge.setValue(80);

            optionsImage=Image.createImage("/Options.png");
            optionsWidth=optionsImage.getWidth();
            optionsHeight=optionsImage.getHeight();
            optionsX=0;
            optionsDir=-1;
            // With optionsKey -7 the label sits at the right edge and slides right; otherwise it
            // sits at the left and slides left.
            if (optionsKey==-7) {
                optionsX=canvasWidth-optionsImage.getWidth();
                optionsDir=1;
            }
            optionsStep=optionsWidth;
            gauge.setValue(90);
        } catch (Exception ex) {
        }
        // Reached whether or not loading failed; a failure leaves the later fields unset and is
        // not reported.
        System.gc();
    }

    /** Release large reel/button art to reclaim heap. */
    public final void releaseImages() {
        // Drops the art so it can be collected. topImage null also lets the next loadImages run
        // again, which rebuilds the reel strips.
        topImage = null;
        bottomImage = null;
        for (int i = 0; i < symbolCount; i++)
            reelImages[i] = null;
        reelImages = null;
        for (int i = 0; i < buttonCount; i++) {
            for (int j = 0; j < 2; j++)
                buttonImages[i][j] = null;
            buttonImages[i] = null;
        }
        buttonImages = null;
        for (int i = 0; i < hiloCount; i++)
            hiloImages[i] = null;
        hiloImages = null;
        for (int i = 0; i < trailSymbolCount; i++) {
            for (int j = 0; j < 2; j++)
                trailImages[i][j] = null;
            trailImages[i] = null;
        }
        trailImages = null;
        trailOverlayImages[0] = null;
        trailOverlayImages[1] = null;
        trailOverlayImages = null;
        optionsImage = null;
        sceneBuffer = null;
        System.gc();
    }

    /** Initialize static trail symbols and their screen positions. */
    public final void initReelStrips() {
        // Runs once: the pixel conversion below changes trailLayout in place, so a second pass
        // would scale it again.
        if (trailLayout != null)
            return;
        // Each entry holds {type, column 0-4, row 0-7, lamp}. The path starts at the bottom right
        // and winds across the 5 by 8 grid to the top right.
        trailLayout = new int[][] {
            {trailFive, 4, 7, 0},
            {trailTwo, 3, 7, 0},
            {trailTwo, 2, 7, 0},
            {trailFour, 1, 7, 0},
            {trailThree, 0, 7, 0},
            {trailTwo, 0, 6, 0},
            {trailTwo, 0, 5, 0},
            {trailBlank, 1, 5, 0},
            {trailOne, 2, 5, 0},
            {trailTwo, 3, 5, 0},
            {trailTwo, 4, 5, 0},
            {trailBlank, 4, 4, 0},
            {trailTwo, 4, 3, 0},
            {trailFour, 3, 3, 0},
            {trailTwo, 2, 3, 0},
            {trailThree, 1, 3, 0},
            {trailTwo, 0, 3, 0},
            {trailOne, 0, 2, 0},
            {trailBlank, 0, 1, 0},
            {trailTwo, 0, 0, 0},
            {trailThree, 1, 0, 0},
            {trailTwo, 2, 0, 0},
            {trailTwo, 3, 0, 0},
            {trailFour, 4, 0, 0}
        };
        trailCount = trailLayout.length;
        trailLit = new boolean[trailCount];
        // Margins center the grid. With a trailRowHeight of 12, the rows take 96 of the 100
        // pixels, leaving 2 above.
        int marginY = (trailAreaHeight - (trailRowHeight * 8)) / 2;
        int marginX = (trailAreaWidth - (trailSheetWidth * 5)) / 2;
        for (int i = 0; i < trailCount; i++) {
            trailLayout[i][1] = marginX + (trailLayout[i][1] * trailSheetWidth);
            trailLayout[i][2] = marginY + (trailLayout[i][2] * trailRowHeight);
        }
    }

    /** Report whether the game has not reached its End State. */
    public final boolean isGameActive() {
        // True until enterEndState has run.
        return currentState != stateEnd;
    }

    /** Handle key presses in game mode. */
    public final void keyPressed(int keyCode) {
        // The menu's handler sees the key first; game handling follows only in mode 2.
        super.keyPressed(keyCode);
        if (mode!=2)
            return;
        if (!paused) {
            switch(getGameAction(keyCode)) {
            case Canvas.UP:
                upPressed = true;
                break;
            case Canvas.DOWN:
                downPressed = true;
                break;
            }

            // Keypad map: * 0 # are the three reel buttons, 2 and 8 scroll, 3 spins, 5 bets, 6
            // collects, 7 quits and 9 stops.
            switch(keyCode) {
            case Canvas.KEY_STAR:
                buttonPressed[0] = true;
                break;
            case Canvas.KEY_NUM0:
                buttonPressed[1] = true;
                break;
            case Canvas.KEY_POUND:
                buttonPressed[2] = true;
                break;
            case Canvas.KEY_NUM2:
                upPressed = true;
                break;
            case Canvas.KEY_NUM3:
                spinPressed = true;
                break;
            case Canvas.KEY_NUM5:
                betPressed = true;
                break;
            case Canvas.KEY_NUM6:
                collectPressed = true;
                break;
            case Canvas.KEY_NUM7:
                quitPressed = true;
                break;
            case Canvas.KEY_NUM8:
                downPressed = true;
                break;
            case Canvas.KEY_NUM9:
                stopPressed = true;
                break;
            }
            // Holding a scroll key drives the scroll at half the art height per second; direction
            // 1 moves the view toward the top of the machine.
            if (upPressed) {
                scrollDirection = 1;
                scrollSpeed = panelHeight2 / 2;
            }
            if (downPressed) {
                scrollDirection = -1;
                scrollSpeed = panelHeight2 / 2;
            }
        }
        // Each key in game mode, paused or not, also goes to checkCheat.
        pendingKey=checkCheat(keyCode);
    }

    /** Release the scroll keys in game mode. */
    public final void keyReleased(final int keyCode) {
        if (mode!=2)
            return;
        if (!paused) {
            switch(getGameAction(keyCode)) {
            case Canvas.UP:
                // Releasing a scroll key stops manual scrolling.
                upPressed = false;
                scrollDirection = 0;
                break;
            case Canvas.DOWN:
                downPressed = false;
                scrollDirection = 0;
                break;
            }

            switch(keyCode) {
            case Canvas.KEY_NUM2:
                upPressed = false;
                scrollDirection = 0;
                break;
            case Canvas.KEY_NUM8:
                downPressed = false;
                scrollDirection = 0;
                break;
            }
            // A scheduled scroll still running goes on toward its target.
            if (scrollDirection == 0 && scrollTarget != -1)
                scrollDirection = scrollTarget > scrollPosition ? 1 : -1;
        }
    }

    /** Crop portions of the supplied static images. */
    public static final byte[] cropImage(byte[] source, int x, int y, int width, int height) {
        // The header length is read from the first two bytes plus two. The header, palette
        // included, is copied unchanged except for the new size.
        int headerSize = ((source[0]&255)<<8)|((source[1]&255)+2);
        byte[] bytes = new byte[headerSize+(width*height)];
        System.arraycopy(source,0,bytes,0,headerSize);
        bytes[2]=(byte)(width>>8&255);
        bytes[3]=(byte)(width&255);
        bytes[4]=(byte)(height>>8&255);
        bytes[5]=(byte)(height&255);
        // Pixels are one byte each, in rows of the source width ws. Pixel (sx, sy) of the crop
        // comes from (x + sx, y + sy).
        int ws=(source[2]&255)<<8 | (source[3]&255);
        for (int sy=0;sy<height;sy++) {
            for (int sx=0;sx<width;sx++) {
                bytes[headerSize+(sy*width)+sx]=source[headerSize+((y+sy)*ws+x)+sx];
            }
        }
        return bytes;
    }

    /** Brighten or darken an image's palette by an integer percentage. */
    public static final byte[] shadeImage(byte[] source, int percent) {
        // Byte 7 is the palette entry count as an unsigned byte, and the palette follows from byte
        // 8 with three bytes per entry. Only the palette changes, and source itself is modified
        // and returned.
        int count=source[7];
        if (count<0) {
            count+=256;
        }
        if (percent<0) {
            for (int i=0;i<count*3;i++) {
                int m=source[8+i];
                if (m<0) {
                    m+=256;
                }
                // Each channel moves by percent of its value in 16-bit fixed point. With -50 and
                // 200: (50 << 16) / 100 = 32768, and 32768 * 200 >> 16 = 100, giving 100. With -30
                // and 200 the cut is 59, giving 141.
                m=m-((((-percent) << 16) / 100 * m) >> 16);
                if (m<0) {
                    m=0;
                }
                source[8+i]=(byte)m;
            }
        } else {
            for (int i=0;i<count*3;i++) {
                int m=source[8+i];
                if (m<0) {
                    m+=256;
                }
                // Brightening is capped at 255.
                m=m+(((percent << 16) / 100 * m) >> 16);
                if (m>255) {
                    m=255;
                }
                source[8+i]=(byte)m;
            }
        }
        return source;
    }
}
