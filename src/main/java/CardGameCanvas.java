/*
 * Runs a three-seat card game on a fixed 128 by 128 canvas as a state machine keyed by the int
 * field state. Plain numbers cover splash, title, help, bidding, dealing and play, and the byte
 * constants above 100 cover the story map, dialogs and results. Three paths share that field:
 * paint draws the current state into frontImage through drawState and then copies it to the
 * screen, keyPressed routes each key to a per-state handler, and the run thread wakes every 500 ms
 * to deal, let seats controlled by the code bid and play, finish setup or exit. Animations set
 * state to 10 so paint only copies frontImage while they draw into it, then restore the previous
 * state. Seats form a ring through next, bidding, play and scoring share the bidder, landlord,
 * stake and trick fields, and story progress is kept between runs as single 4-byte records in the
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class CardGameCanvas extends Canvas implements CommandListener, Runnable {
  /**
   * Story and map states use these byte constants, all above the plain numeric states 0 to 20 that
   * the rest of the code switches on, so the two ranges cannot collide.
   */
  public final byte stateExit = 106;
  public final byte stateMap = 111;
  public final byte stateQuickMatch = 112;
  public final byte stateStoryMatch = 113;
  public final byte stateStoryDialog = 123;
  public final byte stateStoryResult = 125;
  public final byte stateQuickMatchEnd = 126;
  /**
   * 1 while a quick match runs and 2 in story mode; it picks the opponent images in loadHotImages,
   * the round-end rules in handleRoundEndKey and whether state 5 draws the score panel.
   */
  public byte phase;
  public Player audioPlayer;
  /**
   * Story level, starting at 0; it picks the opponents in setupStoryMatch and loadHotImages, is
   * raised by handleRoundEndKey when a level is passed, selects the result text, and once it
   * reaches 6 the saved progress is deleted.
   */
  public int levelIndex;
  /**
   * Selects the dialog that getDialogLines fills and handleStoryKey steps through, 0 to 6; the
   * map's story entry raises it by one after a passed level.
   */
  public int storyIndex;
  /**
   * Line of the current dialog on screen; handleStoryKey increments it and resets it to 0 after
   * the story's last line is confirmed.
   */
  public byte dialogIndex;
  /**
   * Counts confirmed quick-match rounds; the fourth confirm shows the closing screen and resets it
   * to 0.
   */
  public byte quickMatchRounds;
  /**
   * Rounds played at the current story level; reaching 5 without a winning score fails the level.
   */
  public int storyRounds;
  /**
   * When true, choosing the story entry on the map first reloads storyIndex and levelIndex from
   * the record store, then clears this flag.
   */
  public boolean loadPending = false;
  /**
   * Set by the sound prompt in state 20; gates the intro voice and nothing else in this class.
   */
  public static boolean soundEnabled;
  /**
   * Lets the intro voice play once: the title case of drawState clears it after starting the
   * player.
   */
  public static boolean introSoundPending;
  /**
   * Raised by finishTurn and cleared by drawSeatScores after it adds the round's wins, so repeated
   * paints of the score screen count each round once.
   */
  public boolean scoreChanged = false;
  /**
   * True when the last story level was passed. It makes the map's story entry move on to the next
   * dialog, lets the result screen save progress, and selects the success text instead of the
   * failure line.
   */
  public boolean canAdvance = true;
  /**
   * Cycles 0, 1, 2, 3 on each paint of a code-controlled seat's bidding turn to add zero to three
   * dots after its label.
   */
  public int callDotFrame;
  /**
   * Seven slots because the longest dialog, story 6, has seven lines.
   */
  private String[] dialogText = new String[7];
  /**
   * In-game menu rows are drawn at menuStartY - 20 + row * menuLineGap, so rows 0 to 3 sit at y
   * 30, 46, 62 and 78.
   */
  private int menuStartY = 50;
  private int menuLineGap = 16;
  public int labelGap = 10;
  public int labelOffset = 50;
  /**
   * When true, the deal in state 7 animates each card flying from the deck to its seat before
   * adding it to the hand.
   */
  public boolean landlordTurn;
  /**
   * The run loop keeps going until isQuit reports this as true.
   */
  public boolean finished;
  public Midlet midlet;
  /**
   * Seat whose turn it is during bidding; the deal starts it at columns[1] and each bid or pass
   * moves it to next.
   */
  public Column currentSeat;
  public int state;
  public int trickCount;
  /**
   * The three cards left after dealing, as deck numbers 0 to 53; they are shown during bidding,
   * added to code-controlled seats' bidding estimates and moved into the landlord's hand by
   * confirmLandlord.
   */
  public int [] landlordCards;
  /**
   * Three seats built once in setup: index 0 on the left, 1 at the bottom and driven by the keys,
   * 2 on the right; setup links them so columns[i].next is columns[(i + 1) % 3].
   */
  public Column [] columns;
  public int choiceIndex;
  public int choice;
  /**
   * Paints counted in state 6 before the deal starts; updateCountdown moves on after ten.
   */
  public int countdown;
  /**
   * Set in setup to 128 - 20 - 100 - 28 - 60, which is -80.
   */
  public int tableY;
  public int gameTicks;
  public int pendingBid;
  public int selectedIndex;
  /**
   * Highest bid so far, 0 to 3; a bid of 3 ends bidding at once in confirmLandlord.
   */
  public int bidLevel;
  /**
   * Base payout: set to the winning bid by confirmLandlord and doubled by doubleStake when a seat
   * goes out while both others still hold 17 cards.
   */
  public int stake;
  /**
   * True when help was opened from the in-game menu, so cancelling help returns there instead of
   * to the title.
   */
  public boolean helpMode;
  /**
   * First help line shown; seven lines fit, so it ranges from 0 to ruleLines.length - 7, which is
   * 3.
   */
  public byte ruleScroll;
  public Column landlord;
  /**
   * Seat holding the highest bid, or null before anyone bids; bidding ends when the turn comes
   * back to it.
   */
  public Column bidder;
  /**
   * cardDecks[i] is the same object as columns[i].renderer, filled in setup; the deal adds cards
   * through it.
   */
  public TileHand[] cardDecks;
  /**
   * Shared play state: current names the seat to act, and its ends hold the cards each seat last
   * put down.
   */
  public ChunkQueue trick;
  public int screenWidth, screenHeight;
  /**
   * frontImage is what paint copies to the screen; during animations backImage holds the still
   * board so each frame can copy it to the front and draw only the moving card over it.
   */
  public Graphics frontGraphics, backGraphics;
  public Image frontImage, backImage, menuCharImage, titleImage, backgroundImage,
      fontImage, outImage, menuBarImage, yellowBackImage, logoImage;
  /**
   * Selection index shared by the title menu (0 to 4), the map (0 to 2) and the in-game menu (0 to
   * 3); screens reset it as they hand over.
   */
  private byte menuIndex;
  /**
   * Starts at 50 and grows by 5 per splash paint: paints at 50 to 95 stay blank, the logo shows
   * from 100, and the paint at 125 switches to the sound prompt.
   */
  public int logoTimer;
  public boolean redraw;
  public boolean running;
  public Image chipImage, valueImage, flowerImage, defaultCharImage;
  public Image[] characterImages;
  public int[][] seatRanges = { 
      { 0, 3 }, { 0, 3 }, { 0, 3 }, { 0, 3 } };
  /**
   * Title entries in menuIndex order; handleTitleKey maps them to new story, load, help, about and
   * exit.
   */
  public String[] menuItems = { "新游戏", "旧回忆", "帮助", "关于", "退出" };
  /**
   * commandAction turns this command into key -6 and any other command into key -7.
   */
  public Command okCommand;
  /**
   * Per map entry 0 and 1: x, y, width and height of the highlight, then the x and y offset into
   * fontImage, as passed to drawClippedImage.
   */
  private byte[][] frameRects = { { 14, 37, 25, 29, 00, 0 },
      { (14 + 4 * 13), 11, 32, 29, 25, 0 } };
  /**
   * Help text; drawHelpScreen centers index 0 and draws the other lines left-aligned at x 12.
   */
  public static String[] ruleLines = { "按键说明", "上键／键２ 向上",
      "下键／键８ 向下", "左键／键４ 向左", "右键／键６ 向右",
      "左软键\u3000\u3000 取消", "右软键\u3000\u3000 确定",
      "数字键１\u3000 过牌", "数字键２\u3000 出牌", "数字键５\u3000 选牌" };
  /**
   * Index 0 labels the key-controlled seat; 5 and 6 are the quick-match opponents, and 7 to 14 and
   * 1 to 4 are paired per story level in setupStoryMatch, matching the numbers of the image files
   * loadHotImages picks for the same seats.
   */
  public static String[] playerNames = { "小旋风", "颓废男", "哈伯", "黎叔",
      "拯救火星", "穷神", "梦遗大师", "红三", "赌场１", "赌场２", "蓝女",
      "霉妹", "王财", "傻大", "傻二" };

  /**
   * Draws into fixed 128 by 128 buffers whatever the real screen size, and starts at state 0 so
   * the first paints show the splash; seats and card faces are built later, in state 18.
   */
  public CardGameCanvas(Midlet c) {
    setFullScreenMode(true);
    menuIndex = 0;
    selectedIndex = -1;
    logoTimer = 50;
    running = true;
    introSoundPending = true;
    midlet = c;
    state = 0;
    screenWidth = 128;
    screenHeight = 128;
    logoImage = loadImage("/logoImage/monlernet.png");
    try {
      frontImage = (Image.createImage(screenWidth, screenHeight));
      backImage = (Image.createImage(screenWidth, screenHeight));
      backGraphics = backImage.getGraphics();
      frontGraphics = frontImage.getGraphics();
      // Only the front buffer gets the small bold font; drawHelpScreen takes its line height from
      // it.
      frontGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_BOLD, Font.SIZE_SMALL));
    } catch (Exception _ex) {
    }
  }

  /**
   * Starts the run loop here and the midlet's own Runnable on a second thread; both run alongside
   * the UI thread that calls paint and keyPressed.
   */
  public void startThreads() {
    new Thread(this).start();
    new Thread(midlet).start();
  }

  /**
   * Shifting left by one doubles the stake, e.g. 3 becomes 6.
   */
  public void doubleStake() {
    stake = (stake << 1);
  }

  /**
   * Hiding the canvas during play moves it to the in-game menu through pauseGame.
   */
  public void hideNotify() {
    pauseGame();
  }

  public void showNotify() {
  }

  public boolean isQuit() {
    return finished;
  }

  /**
   * Play (state 2) goes to the in-game menu (state 3); during the deal (state 7) only running is
   * cleared, and other states are left alone.
   */
  public void pauseGame() {
    if (state == 2) {
      state = 3;
      return;
    }
    if (state == 7) {
      running = false;

    }
  }
  

  
  /**
   * States 7, 9, 10 and 18 belong to code that draws straight into frontImage, so paint skips
   * drawState and only copies the buffer. Anchor 20 is TOP | LEFT.
   */
  public void paint(Graphics dc) {
    if ((state != 10) && (state != 7) && (state != 9) && (state != 18)) { 
      drawState(state);
    }
    dc.drawImage(frontImage, 0, 0, 20);
    // Round-end label anchored 36, BOTTOM | LEFT, at x 83 and y 118, drawn over the copied buffer.
    if (state == 5) {
      dc.drawString("下一局", screenWidth - 45, screenHeight - 10,
          36);
    }
    dc.setColor(0, 0, 0);
    dc.setClip(0, 0, 128, 128);
  }

  /**
   * Renders the given state into frontGraphics. Some cases also move state on: the splash to 20,
   * the quick and story setups to 6 and the countdown to 7, so each paint can change what the next
   * one shows.
   */
  public void drawState(int m) {
    switch (m) {
    case 0:
      drawSplash(frontGraphics);
      return;
    case 2:
      drawGameBoard(frontGraphics);
      drawHandHint(frontGraphics);
      return;
    case 3:
      drawInGameMenu(frontGraphics);
      return;
    case 4:
      drawLandlordCards(frontGraphics, false);
      drawGameBoard(frontGraphics);
      drawBidStatus(frontGraphics);
      return;
    case 5:
      // Only story mode draws the score panel; in a quick match the front buffer keeps the last
      // board under the label paint adds.
      if (phase == 1) {
        m = 112;
      }
      if (phase == 2) {
        drawSeatScores(frontGraphics);
        m = 113;
      }
      return;
    case 6:
      drawGameBoard(frontGraphics);
      updateCountdown(frontGraphics);
      return;
    case 7:
    case 10:
      return;
    case 8:
      drawGameBoard(frontGraphics);
      drawLandlordCards(frontGraphics, true);
      return;
    case 9:
      drawGameBoard(frontGraphics);
      drawRevealedCards(frontGraphics);
      return;
    case 11:
      break;
    case 12:
      // Any previous player is stopped and closed before the intro voice is created, and a loop
      // count of 1 plays it once; media and I/O errors are ignored so the title still draws.
      if ((soundEnabled) && (introSoundPending)) {
        try {
          if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.close();
            audioPlayer = null;
          }
          audioPlayer = Manager.createPlayer(getClass()
              .getResourceAsStream("/zhenren.amr"), "audio/amr");
          audioPlayer.setLoopCount(1);
          audioPlayer.prefetch();
          audioPlayer.realize();
          audioPlayer.start();
        } catch (IOException _ex) {
        } catch (MediaException _ex) {
        }
        introSoundPending = false;
      }
      drawTitleMenu(frontGraphics);
      return;
    case 14:
      drawCompanyInfo(frontGraphics);
      return;
    case 15:
      break;
    case 16:
      break;
    case 17:
      drawHelpScreen(frontGraphics);
      return;
    case 20:
      // Sound prompt: keyPressed case 20 maps -21 to sound off and -22 to sound on, both leading
      // to setup in state 18.
      frontGraphics.setColor(0);
      frontGraphics.fillRect(0, 0, 128, 128 - 10);
      frontGraphics.setColor(0xFF0000);
      frontGraphics.drawString("是否开启语音？", 64, 59,
          Graphics.HCENTER | Graphics.TOP);

      frontGraphics.setColor(0xFFFFFF);
      frontGraphics.drawString("否", 0, 128 - 10, Graphics.LEFT
          | Graphics.BOTTOM);
      frontGraphics.drawString("是", 128, 128 - 10, Graphics.RIGHT
          | Graphics.BOTTOM);
      return;
    case stateExit:
      drawBackground(frontGraphics);
      return;

    case stateMap:
      drawMap(frontGraphics);
      return;

    // Painting this state sets up the round once and switches to state 6, so the following paints
    // show the countdown.
    case stateQuickMatch:
      phase = 1;
      setupQuickMatch(frontGraphics);
      return;

    case stateStoryMatch:
      phase = 2;
      setupStoryMatch(frontGraphics);
      return;

    // Refills the dialog lines on each paint and shows only the one at dialogIndex.
    case stateStoryDialog:
      frontGraphics.setColor(0);
      frontGraphics.fillRect(0, 0, 128, 128);
      frontGraphics.drawImage(yellowBackImage, 0, 20, 0);
      frontGraphics.setColor(0xFFFFFF);
      dialogText = getDialogLines(storyIndex);
      frontGraphics.drawString(dialogText[dialogIndex], 5, 3, 0);
      return;

    // handleRoundEndKey raises levelIndex before this screen, so the text for levelIndex 1 follows
    // a win at level 0; canAdvance false shows the failure line instead.
    case stateStoryResult:
      frontGraphics.setClip(0, 0, 128, 128);
      frontGraphics.setColor(0);
      frontGraphics.fillRect(0, 0, 128, 128);
      frontGraphics.setColor(0xFFFF00);
      if (canAdvance) {
        if (levelIndex == 1) {
          frontGraphics.drawString("小宝：鳌拜，皇上", 3, 20, 0);
          frontGraphics.drawString("说你偷了他的内裤", 3, 40, 0);
          frontGraphics.drawString("鳌拜：冤枉啊", 3, 60, 0);
          frontGraphics.drawString("小宝：拖出去斩了", 3, 80, 0);
        } else if (levelIndex == 2) {
          frontGraphics.drawString("小宝：以后，你就", 3, 20, 0);
          frontGraphics.drawString("跟我韦小宝混吧？", 3, 40, 0);
          frontGraphics.drawString("司徒伯雷：真是", 3, 60, 0);
          frontGraphics.drawString("虎落平阳被犬欺。", 3, 80, 0);
          frontGraphics.drawString("小宝：哈哈", 3, 100, 0);
        } else if (levelIndex == 3) {
          frontGraphics.drawString("小宝：皇帝说云南", 3, 5, 0);
          frontGraphics.drawString("美女多，要你进贡", 3, 23, 0);
          frontGraphics.drawString("五万名。", 3, 41, 0);
          frontGraphics.drawString("吴三桂：怎么可能", 3, 59, 0);
          frontGraphics.drawString("小宝：你想欺君吗", 3, 77, 0);
          frontGraphics.drawString("吴三桂：爵爷饶命", 3, 95, 0);
        } else if (levelIndex == 4) {
          frontGraphics.drawString("小宝：服了没，跟", 3, 20, 0);
          frontGraphics.drawString("我去京城走一趟吧", 3, 40, 0);
          frontGraphics.drawString("教主：我不要坐牢", 3, 60, 0);
          frontGraphics.drawString("我还有老婆呀！", 3, 80, 0);
        } else if (levelIndex == 5) {
          frontGraphics.drawString("小宝：嘿嘿！", 3, 20, 0);
          frontGraphics.drawString("郑克爽：韦爵爷别", 3, 40, 0);
          frontGraphics.drawString("乱来呀，阿珂我就", 3, 60, 0);
          frontGraphics.drawString("送给你吧。", 3, 80, 0);
          frontGraphics.drawString("小宝: 算你识相", 3, 100, 0);
        } else if (levelIndex == 6) {
          frontGraphics.drawString("小宝：承让,承让", 3, 20, 0);
          frontGraphics.drawString("小皇帝：算你命大", 3, 40, 0);
          frontGraphics.drawString("我可以不杀你,", 3, 60, 0);
          frontGraphics.drawString("但你要退隐江湖", 3, 80, 0);
          frontGraphics.drawString("小宝:谢主隆恩!", 3, 100, 0);
        }
      } else {
        frontGraphics.drawString("任务失败了", 10, 40, 0);
      }
      return;

    case stateQuickMatchEnd:
      frontGraphics.setClip(0, 0, 128, 128);
      frontGraphics.setColor(0);
      frontGraphics.fillRect(0, 0, 128, 128);
      frontGraphics.setColor(0xFFFF00);
      frontGraphics.drawString("赌棍1: 恕不奉陪了!", 3, 20, 0);
      frontGraphics.drawString("赌棍2: 不玩了!", 3, 40, 0);
      return;
    
    default:
      break;
      
    }
  
  }

  /**
   * Clears the round, then names and ranks the seats for the current level: the key-controlled
   * seat gets rank 0, the left seat rank 1 and the right seat rank 2, which index
   * characterImages[rank - 1]. For levelIndex 6 or higher no branch matches and the side seats
   * keep the empty labels resetRound gave them.
   */
  private void setupStoryMatch(Graphics g) {
    resetRound();
    refreshScreen();
    columns[1].label = playerNames[0];
    columns[1].rank = 0;
    if (levelIndex == 0) {
      columns[0].label = playerNames[7];
      columns[0].rank = 1;
      columns[2].label = playerNames[8];
      columns[2].rank = 2;
    } else if (levelIndex == 1) {
      columns[0].label = playerNames[9];
      columns[0].rank = 1;
      columns[2].label = playerNames[1];
      columns[2].rank = 2;
    } else if (levelIndex == 2) {
      columns[0].label = playerNames[10];
      columns[0].rank = 1;
      columns[2].label = playerNames[11];
      columns[2].rank = 2;
    } else if (levelIndex == 3) {
      columns[0].label = playerNames[12];
      columns[0].rank = 1;
      columns[2].label = playerNames[3];
      columns[2].rank = 2;
    } else if (levelIndex == 4) {
      columns[0].label = playerNames[13];
      columns[0].rank = 1;
      columns[2].label = playerNames[4];
      columns[2].rank = 2;
    } else if (levelIndex == 5) {
      columns[0].label = playerNames[14];
      columns[0].rank = 1;
      columns[2].label = playerNames[2];
      columns[2].rank = 2;
    }
    // State 6 counts paints down before the deal.
    state = 6;
  }
  /**
   * Same as the story setup but with fixed quick-match opponents, playerNames 5 and 6.
   */
  private void setupQuickMatch(Graphics g) {
    resetRound();
    refreshScreen();
    columns[1].label = playerNames[0];
    columns[1].rank = 0;
    columns[0].label = playerNames[5];
    columns[0].rank = 1;
    columns[2].label = playerNames[6];
    columns[2].rank = 2;
    state = 6;
  }

  /**
   * Fills through frontGraphics whatever Graphics is passed.
   */
  public void drawBackground(Graphics g) {
    frontGraphics.setColor(0x8296c8);
    frontGraphics.fillRect(0, 0, getWidth(), getHeight());
  }
  /**
   * Map entries 0 and 1 are highlighted by a cut-out of fontImage described by frameRects; entry 2
   * by outImage.
   */
  public void drawMap(Graphics g) {
    g.setColor(0xffff00);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(backgroundImage, 0, 0, 0);
    if (menuIndex < 2) {
      drawClippedImage(g, fontImage, frameRects[menuIndex][0],
          frameRects[menuIndex][1], frameRects[menuIndex][2],
          frameRects[menuIndex][3], frameRects[menuIndex][4],
          frameRects[menuIndex][5]);

    } else if (menuIndex == 2) {
      g.drawImage(outImage, 43, 95, 0);
    }
  }
 

  /**
   * Clips to (x, y - 9, width, height) and draws the sheet moved left by roffset and up by yoffset
   * + 9, so the sheet region starting at (roffset, yoffset) fills the clip. For frameRects row 1,
   * x 66 and y 11: the clip is (66, 2, 32, 29) and the sheet is drawn at (41, 2), showing sheet
   * columns 25 to 56.
   */
  public void drawClippedImage(Graphics g, Image image, int x, int y, int width,
      int height, int roffset, int yoffset) {
    g.setClip(x, y - 9, width, height);
    g.drawImage(image, x - roffset, (y - yoffset) - 9, 0);
    // Restores the clip to the area above the 10-pixel bottom strip.
    g.setClip(0, 0, 128, 118);
  }
  public static void noOp() {
  }
  
  
  /**
   * Load and unload pairs: each screen loads its images on entry and the leaving screen nulls its
   * own, so images of screens not shown can be released.
   */
  public void loadMenuImages() {
    menuCharImage = loadImage("/menuImage/weixiaobao.png");
    titleImage = loadImage("/menuImage/doudizhu.png");
    menuBarImage = loadImage("/menuImage/menubar.png");
  }

  public void unloadMenuImages() {
    menuCharImage = null;
    titleImage = null;
    menuBarImage = null;
  }
  public void loadBackImages() {
    backgroundImage = loadImage("/gmaeBackImage/mapback.png");
    fontImage = loadImage("/gmaeBackImage/font.png");
    outImage = loadImage("/gmaeBackImage/out.png");
  }
  public void unloadBackImages() {
    backgroundImage = null;
    fontImage = null;
    outImage = null;
  }
  public void loadTableImage() {
    yellowBackImage = loadImage("/gmaeBackImage/huang.png");
  }

  public void unloadTableImage() {
    yellowBackImage = null;
  }
  public void prepareExit() {
    for (int i = 0; i < 3; i++) {
   
    }
  }


  /**
   * Loads the chip, the player's sheet and two opponent sheets for the current phase;
   * characterImages[0] belongs to the left seat (rank 1) and [1] to the right (rank 2). In story
   * mode levelIndex picks the pair, and an unmatched level leaves both slots null.
   */
  public void loadHotImages() {
    chipImage = loadImage("/gmaeBackImage/yb.png");
    defaultCharImage = loadImage("/hot0Image/hot0.png");
    characterImages = new Image[2];
    if (phase == 1) {
      characterImages[0] = loadImage("/hotImage/hot5.png");
      characterImages[1] = loadImage("/hotImage/hot6.png");
    } else if (phase == 2) {
      switch (levelIndex) {
      case 0:
        characterImages[0] = loadImage("/hotImage/hot7.png");
        characterImages[1] = loadImage("/hotImage/hot8.png");
        break;
      case 1:
        characterImages[0] = loadImage("/hotImage/hot9.png");
        characterImages[1] = loadImage("/hotImage/hot1.png");
        break;
      case 2:
        characterImages[0] = loadImage("/hotImage/hot10.png");
        characterImages[1] = loadImage("/hotImage/hot11.png");
        break;
      case 3:
        characterImages[0] = loadImage("/hotImage/hot12.png");
        characterImages[1] = loadImage("/hotImage/hot3.png");
        break;
      case 4:
        characterImages[0] = loadImage("/hotImage/hot13.png");
        characterImages[1] = loadImage("/hotImage/hot4.png");
        break;
      case 5:
        characterImages[0] = loadImage("/hotImage/hot14.png");
        characterImages[1] = loadImage("/hotImage/hot2.png");
        break;

      }

    }
  }

  public void unloadHotImages() {
    chipImage = null;
    defaultCharImage = null;
    characterImages = null;
  }
  /**
   * Background loop; each pass handles the current state and then sleeps 500 ms, so one pass takes
   * about half a second plus the work done.
   */
  public void run() {
    while (!isQuit()) {
      // Exit is performed here, so a key handler only needs to set state to stateExit.
      if (state == stateExit) {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();

      } else if ((state != 13) && (state != stateStoryDialog)) {
        // During play the loop advances the trick first; a seat played by the code moves and
        // ends the turn.
        if (state == 2) {
          // advanceTrick runs first so a finished trick is cleared and the lead handed on before
          // the seat to act is read.
          advanceTrick();
          Column col;
          // A code-controlled seat moves at once, finishTurn checks whether anyone has gone out,
          // and its wait counter is cleared.
          if ((col = trick.current).isComputer()) {
            col.tryMove(trick);
            finishTurn();
            col.waitTicks = 0;
            trick.flush();
          } else {
            // The key-controlled seat counts passes while it waits; every 500 passes, about 250
            // seconds, showBidFlash may play a short board animation.
            col.waitTicks += 1;
            if (((col.waitTicks % 500) == 0) && (col == columns[1])) {
              showBidFlash();
            }
          }
        } else
        if (state == 4) {
          // Only a seat played by the code acts on its turn. A landlord may already be decided at
          // the top of each pass, in which case the state has moved on and the loop continues.
          if (currentSeat.isComputer()) {
            if (confirmLandlord()) {
              continue;
            }
            // Works on a copy of the seat's counts with the three leftover cards added, so the
            // estimate is of the hand it would hold as landlord. Deck number c maps to suit c % 4
            // and face faceIndex[1 + c / 4].
            byte[][] flags = currentSeat.renderer.copyCounts();
            for (int j = 0; j < landlordCards.length; j++) {
              TileHand.incCount(flags, landlordCards[j] % 4,
                  TileHand.faceIndex[1 + landlordCards[j] / 4]);
            }
            // Strength is the number of cards of ranks 15, 16 and 17. Four or more bids 3; three
            // bids 2 unless a bid of 2 or more exists; otherwise the seat raises by one only when
            // scoreHandAt is below 9 and the bid is under 2. Example: ranks 16, 17 and one 15 with
            // bidLevel 0 count 3, so it bids 2.
            if ((TileHand.countRankIn(flags, 16) + TileHand
                .countRankIn(flags, 17) + TileHand
                .countRankIn(flags, 15)) >= 4) {
              bidLevel = 3;
              bidder = currentSeat;
              currentSeat = currentSeat.next;
            } else if (((TileHand.countRankIn(flags, 16) + TileHand
                .countRankIn(flags, 17)) + TileHand
                .countRankIn(flags, 15)) >= 3 && (bidLevel < 2)) {
              bidLevel = 2;
              bidder = currentSeat;
              currentSeat = currentSeat.next;
            } else {
              if ((TileHand.scoreHandAt(flags, new byte[15][4][16], 0) >= 9)
                  || (bidLevel >= 2)) {
              } else {
                bidLevel += 1;
                bidder = currentSeat;
              }
              // The turn moves on in both sub-cases, whether the seat bid or not.
              currentSeat = currentSeat.next;
            }
            // Checked again after the turn moves, so a bid of 3 or a turn returning to the bidder
            // ends bidding in the same pass.
            confirmLandlord();
          }
        } else if (state == 18) {
          // Setup after the sound prompt. Seats and trick are created only while columns is null;
          // the ring, layout and card faces are then set up.
          gameTicks = 196;
          refreshScreen();
          resetRound();
          logoImage = null;
          int nextState;
          if (columns == null) {
            columns = new Column[3];
            cardDecks = new TileHand[3];
            trick = new ChunkQueue();
            columns[0] = new Column("", 1, this, -1);
            cardDecks[0] = columns[0].renderer;
            columns[1] = new Column("", 0, this, 0);
            cardDecks[1] = columns[1].renderer;
            columns[2] = new Column("", 1, this, 1);
            cardDecks[2] = columns[2].renderer;
            nextState = 12;
          } else {
            nextState = 12;
          }
          // Links seat 0 to 1 to 2 and back to 0; bidding turns, partner marking and scoring all
          // follow next.
          for (int idx = 0; idx < columns.length; idx++) {
            columns[idx].next = columns[(idx + 1) % columns.length];
          }
          // With screenHeight 128, seatY = 128 - 100 - 35 = -7, so seat 1 gets bounds (26, 64, 76,
          // 29) and played-card area (28, 27, 72, 33); seat 0's area starts at y -2 and seat 2's
          // at y -31.
          int marginX = 20;
          int cardH = 25;
          int seatY = screenHeight - 4 * cardH - 35;
          columns[0].setBounds(1, 40, marginX + 4, 80);
          columns[0].setSource(marginX + 6 + 2, seatY + 2 + cardH + 8
              - 25 - 5, screenWidth - 2 * (6 + marginX) - 4, cardH + 8);
          columns[1].setBounds(marginX + 6, screenHeight - (cardH + 4)
              - 25 - 10, screenWidth - 2 * (marginX + 6),
              cardH + 4);
          columns[1].setSource(marginX + 6 + 2, seatY + 3 + 2
              * (cardH + 8) - 25 - 10, screenWidth - 2
              * (marginX + 6) - 4, cardH + 8);
          columns[2].setBounds(screenWidth - marginX - 5, 20,
              marginX + 4, 80);
          columns[2].setSource(marginX + 6 + 2, seatY + 1 - 25,
              screenWidth - 2 * (marginX + 6) - 4, cardH + 8);
          // Three faces come from files; every face in rank slots 0 to 12 that is still null is
          // then drawn from the value and suit sheets.
          TileHand.tileImages[0][13] = loadImage("/pukeImage/013.png");
          TileHand.tileImages[0][14] = loadImage("/pukeImage/014.png");
          TileHand.tileImages[3][14] = loadImage("/pukeImage/314.png");
          valueImage = loadImage("/pukeImage/value.png");
          flowerImage = loadImage("/pukeImage/flower.png");
          // compose the missing card faces from the value and suit sheets
          for (int si = 0; si <= 3; si++) {
            for (int ri = 0; ri <= 12; ri++) {
              if (TileHand.tileImages[si][ri] == null) {
                // Each composed face gets a 19 by 24 outline and a 7 by 8 value glyph at (2, 2)
                // cut from valueImage column ri * 7, the upper row for suits 0 and 3 and the lower
                // row, shifted up 8, for suits 1 and 2. Example: ri 4 draws the sheet at x -26,
                // putting its columns 28 to 34 in the clip.
                TileHand.tileImages[si][ri] = Image.createImage(TileHand.TILE_W, TileHand.TILE_H);
                Graphics g = TileHand.tileImages[si][ri].getGraphics();
                g.drawRect(0, 0, 7 + 7 + 5, 10 + 10 + 4);
                g.setClip(2, 2, 7, 8);
                if ((si == 0) || (si == 3)) {
                  g.drawImage(valueImage, 2 - ri * 7, 2, 20);
                } else {
                  g.drawImage(valueImage, 2 - ri * 7, 2 - 8, 20);
                }

                // Slots 10 and up get a second glyph at (2, 12) from sheet column 91 (suits 0 and
                // 1) or 98 (suits 2 and 3), and a 10-pixel-wide strip from flowerImage starting at
                // x 25 or 35.
                if (ri >= 10) {
                  int ox = 4 - 2;
                  int oy = 12;
                  g.setClip(ox, oy, 7, 8);
                  switch (si) {
                  case 0:
                    g.drawImage(valueImage, ox - 91, oy, 20);
                    g.setClip(9, 2, 10, 20);
                    g.drawImage(flowerImage, -16, 2, 20);
                    break;
                  case 1:
                    g.drawImage(valueImage, ox - 91, oy - 8, 20);
                    g.setClip(9, 2, 10, 20);
                    g.drawImage(flowerImage, -26, 2, 20);
                    break;
                  case 2:
                    g.drawImage(valueImage, (ox - 7) - 91, oy - 8, 20);
                    g.setClip(9, 2, 10, 20);
                    g.drawImage(flowerImage, -26, 2, 20);
                    break;
                  case 3:
                    g.drawImage(valueImage, (ox - 7) - 91, oy, 20);
                    g.setClip(9, 2, 10, 20);
                    g.drawImage(flowerImage, -16, 2, 20);
                  }
                } else {
                  // Lower slots get a 12 by 12 suit icon at (4, 10), one cell of a 2 by 2 grid in
                  // flowerImage: suit 0 top left, 1 bottom left, 2 bottom right, 3 top right.
                  int ox = 4;
                  int oy = 10;
                  g.setClip(ox, oy, 10 + 2, 10 + 2);
                  switch (si) {
                  case 0:
                    g.drawImage(flowerImage, ox, oy, 20);
                    break;
                  case 1:
                    g.drawImage(flowerImage, ox, oy - 12, 20);
                    break;
                  case 2:
                    g.drawImage(flowerImage, ox - 12, oy - 12, 20);
                    break;
                  case 3:
                    g.drawImage(flowerImage, ox - 12, oy, 20);
                  }
                }
              }
            }
          }
          tableY = screenHeight - 20 - 100 - 28 - 60;
          // The title's images are loaded before state 12 so its first paint can draw them.
          loadMenuImages();
          state = nextState;
          redraw = true;

        } else if (state == 7) {
          // Deals from deck numbers 0 to 53. Each pick takes a random index below n and fills the
          // hole with the last live card, so no card is dealt twice; seats 0, 1, 2 take turns
          // until three remain, 17 cards each.
          running = true;
          int[] deck = new int[54];
          for (int k = 0; k < deck.length; k++) {
            deck[k] = k % 54;
          }
          TileHand.tileStep = 2;
          Random rand = new Random();
          int n = deck.length;
          int seatIndex = 0;
          int[] nodePt = new int[2];
          while (n > 3) {
            TileHand.fromX = TileHand.centerX;
            TileHand.fromY = TileHand.baseY;
            if (landlordTurn) {
              cardDecks[seatIndex].node.getCenter(nodePt);
              TileHand.toX = nodePt[0];
              TileHand.toY = nodePt[1];
              TileHand.animX = TileHand.centerX;
              TileHand.animY = TileHand.baseY;
              drawGameBoard(backGraphics);
              drawLandlordCards(backGraphics, false);
              if (Math.abs(TileHand.toX - TileHand.fromX) > Math
                  .abs(TileHand.toY - TileHand.fromY)) {
                // Steps along the longer axis until the card reaches its seat; the result of stepX
                // or stepY is stored as the other coordinate.
                while (TileHand.toX != TileHand.animX) {
                  TileHand.animY = TileHand.stepX();
                  frontGraphics.drawImage(backImage, 0, 0, 20);
                  drawDealtCard(frontGraphics);
                  repaint();
                  serviceRepaints();
                }
              } else {
                while (TileHand.toY != TileHand.animY) {
                  TileHand.animX = TileHand.stepY();
                  frontGraphics.drawImage(backImage, 0, 0, 20);
                  drawDealtCard(frontGraphics);
                  repaint();
                  serviceRepaints();
                }
              }
            }
            // nextInt can be negative and Java's % keeps the sign, so a negative result is shifted
            // up, e.g. -7 with n 54 becomes 47.
            int t = rand.nextInt() % n;
            if (t < 0) {
              t += n;
            }
            // Deck numbers 53 and 52 become ranks 17 and 16 with suit 0; the rest map as in the
            // bidding estimate.
            if (deck[t] == 53) {
              cardDecks[seatIndex].addTile(0, 17);
            } else if (deck[t] == 52) {
              cardDecks[seatIndex].addTile(0, 16);
            } else {
              cardDecks[seatIndex].addTile(deck[t] % 4,
                  TileHand.faceIndex[1 + deck[t] / 4]);
            }
            n--;
            deck[t] = deck[n];
            seatIndex += 1;
            seatIndex %= cardDecks.length;
          }
          drawGameBoard(frontGraphics);
          TileHand.slotSpacing = 0;
          drawGameBoard(backGraphics);
          // Spreads the dealt hand: slot spacing grows from 0 to 35, then tileStep from 2 to 9,
          // one repaint per step.
          while (TileHand.slotSpacing < 35) {
            TileHand.slotSpacing += 1;
            frontGraphics.drawImage(backImage, 0, 0, 20);
            drawLandlordCards(frontGraphics, false);
            repaint();
            serviceRepaints();
          }
          for (; TileHand.tileStep < 9; repaint(), serviceRepaints()) {
            TileHand.tileStep += 1;
            drawGameBoard(frontGraphics);
            drawLandlordCards(frontGraphics, false);
          }
          // After the loop n is 3, and live cards always occupy deck[0] to deck[n - 1], so the
          // undealt cards are these three.
          landlordCards = new int[3];
          landlordCards[0] = deck[0];
          landlordCards[1] = deck[1];
          landlordCards[2] = deck[2];
          // The key-controlled seat bids first.
          currentSeat = columns[1];
          state = 4;
        }
      }
      try {
        Thread.sleep(500L);
      } catch (Exception _ex) {
      }
      noOp();
    }
  }
  public void refreshScreen() {
    int currentState = state;
    state = 10;

   
    state = currentState;
  }

  /**
   * Clears bidding, stake, hands, labels and partner links and sets positions -1, 0, 1; next links
   * stay, so the ring survives. Also works before setup, when trick and columns are still null.
   */
  public void resetRound() {
    if (trick != null) {
      trick.current = null;
      trick.clear();
    }

    bidLevel = 0;
    stake = 0;
    countdown = 0;
    trickCount = 0;
    currentSeat = null;
    bidder = null;

    if (columns != null) {
      for (int i = 0; i < columns.length; i++) {
        columns[i].partner = null;
        columns[i].renderer.reset();
        cardDecks[i].cursor = 0;
        columns[i].label = "";
        columns[i].alignment = 0;
        columns[i].position = i - 1;
      }
    }
    landlordCards = null;
    TileHand.slotSpacing = 0;
    TileHand.selectedIndex = TileHand.tileOffset = 0;
  }

  /**
   * Paints the seat to act only while TileHand.anyEmpty finds no empty hand.
   */
  public void drawHandHint(Graphics g) {
    if (!TileHand.anyEmpty(columns)) {
      trick.current.paint(g);
    }
  }

  public void drawTitleMenu(Graphics g) {
    g.setColor(0x8080ff);
    g.fillRect(0, 0, 128, 128 - 10);
    g.setColor(0x0fffff);
    for (int i = 0; i < 14; i++) {
      g.drawLine(i * 10, 0, i * 10, 128);
    }
    g.drawImage(menuCharImage, 8 + 4, 15, 0);
    g.drawImage(menuBarImage, getWidth() / 2, 108, Graphics.HCENTER
        | Graphics.VCENTER);
    g.setColor(0);
    g.drawString(menuItems[menuIndex], getWidth() / 2, 100,
        Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Face-up draws the three leftover cards through the bottom seat's renderer (state 8); otherwise
   * the renderer's markers.
   */
  public void drawLandlordCards(Graphics g, boolean faceUp) {
    if (faceUp) {
      columns[1].renderer.drawNeighbors(g, landlordCards);

    } else {
      columns[1].renderer.drawMarkers(g);
    }
  }

  public void drawDealtCard(Graphics g) {
    columns[1].renderer.drawMarker(g);
  }

  public void drawGameBoard(Graphics g) {
    drawAllSeats(g, 0, 0, 0);

  }

  /**
   * l and r pick the 27-pixel frame of the left and right seat sprites, which hold three frames
   * side by side; 0 gives the first frame. Requires characterImages loaded and seats 0 and 2
   * ranked 1 and 2. Played cards are left out while state is 3.
   */
  public void drawAllSeats(Graphics g, int l, int o, int r) {
    drawTableBackground(g);
    for (int i = 0; i < columns.length; i++) {
      columns[i].drawBorder(g);
    }
    if (state != 3) {
      drawPlayedCards(g);
    }
    g.setClip(columns[0].x, columns[0].y - 3 - 15, 27, 29);
    g.drawImage(characterImages[columns[0].rank - 1], columns[0].x - l
        * 27, columns[0].y - 3 - 15, 20);

    g.setClip(screenWidth
        - characterImages[columns[2].rank - 1].getWidth() / 3, columns[2].y - 3
        - 15, 27, 29);
    g.drawImage(characterImages[columns[2].rank - 1], screenWidth
        - characterImages[columns[2].rank - 1].getWidth() / 3 - r * 27, columns[2].y
        - 3 - 15, 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public void drawTableBackground(Graphics g) {
    g.setColor(0x2d8f34);
    g.fillRect(0, 0, 128, 128 - 10);
    g.setColor(0);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
 
  }

  /**
   * Each trick end that holds cards is drawn by the seat that owns it.
   */
  public void drawPlayedCards(Graphics g) {
    ChunkNode[] ends = trick.getEnds();
    for (int i = 0; i < ends.length; i++) {
      if ((ends[i] != null) && (ends[i].data != null)) {
        ends[i].owner.drawCards(g, ends[i].data);
      }
    }
  }

  public void drawSplash(Graphics g) {
    g.setColor(0xffffff);
    int cx = (getWidth() - logoImage.getWidth()) / 2;
    int cy = (getHeight() - logoImage.getHeight()) / 2;
    if (logoTimer >= 100) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(logoImage, cx, cy, 20);
    }
    if (logoTimer > 100 + 20) {
      state = 20;
    }
    logoTimer += 5;
  }

  /**
   * Draws all four entries in white, then redraws the selected one in yellow over it.
   */
  public void drawInGameMenu(Graphics g) {
    g.setColor(0x8296c8);
    g.fillRect(0, 0, getWidth(), getHeight());
  
    g.setColor(0xffffff);
    g.drawString("继续游戏", getWidth() / 2, menuStartY - 20, Graphics.HCENTER
        | Graphics.TOP);
    g.drawString("游戏说明", getWidth() / 2, menuStartY - 20 + menuLineGap,
        Graphics.HCENTER | Graphics.TOP);
    g.drawString("返回菜单", getWidth() / 2, menuStartY - 20 + menuLineGap
        * 2, Graphics.HCENTER | Graphics.TOP);
    g.drawString("退出游戏", getWidth() / 2, menuStartY - 20 + menuLineGap
        * 3, Graphics.HCENTER | Graphics.TOP);
    if (menuIndex == 0) {
      g.setColor(0xffff00);
      g.drawString("继续游戏", getWidth() / 2, menuStartY - 20,
          Graphics.HCENTER | Graphics.TOP);
    } else if (menuIndex == 1) {
      g.setColor(0xffff00);
      g.drawString("游戏说明", getWidth() / 2, menuStartY - 20 + menuLineGap,
          Graphics.HCENTER | Graphics.TOP);

    } else if (menuIndex == 2) {
      g.setColor(0xffff00);
      g.drawString("返回菜单", getWidth() / 2, menuStartY - 20 + menuLineGap
          * 2, Graphics.HCENTER | Graphics.TOP);

    } else if (menuIndex == 3) {
      g.setColor(0xffff00);
      g.drawString("退出游戏", getWidth() / 2, menuStartY - 20 + menuLineGap
          * 3, Graphics.HCENTER | Graphics.TOP);
    }
  }
  /**
   * Chips are centered in a 43 by 26 box at the bidder's corner; with a chip 10 wide and bidLevel
   * 2 at the left seat, bx = 32 + (43 - 20) / 2 = 43.
   */
  public void drawBidStatus(Graphics g) {
    Image img = chipImage;
    if (img == null) {
      img = chipImage = loadImage("/gmaeBackImage/yb.png");
    }
    g.setColor(0x000000);
    if (bidder != null) {
      if (bidder == columns[0]) {
        int bx = 32;
        int by = 32;
        bx += (43 - img.getWidth() * bidLevel) / 2;
        by += (26 - img.getHeight()) / 2;
        for (int a = 0; a < bidLevel; a++) {
          g.drawImage(img, bx + a * img.getWidth(), by, 20);
        }
      } else if (bidder == columns[1]) {
        int bx = 41;
        int by = 65;
        bx += (43 - img.getWidth() * bidLevel) / 2;
        by += (26 - img.getHeight()) / 2;
        for (int a = 0; a < bidLevel; a++) {
          g.drawImage(img, bx + a * img.getWidth(), by, 20);
        }
      } else {
        int bx = 50;
        int by = 7;
        bx += (43 - img.getWidth() * bidLevel) / 2;
        by += (26 - img.getHeight()) / 2;
        for (int a = 0; a < bidLevel; a++) {
          g.drawImage(img, bx + a * img.getWidth(), by, 20);
        }
      }
    }
    g.setColor(0xffff00);
    // Bidding is decided once someone bid 3 or the turn came back to the bidder; otherwise the
    // key-controlled seat sees its instructions and other seats an animated waiting label.
    if ((bidLevel == 3) || (bidder == currentSeat)) {
      g.drawString(bidder.label + "  做地主", screenWidth / 2 - 60, 3, 20);
    } else if (currentSeat == columns[1]) {
      String s = "1/2/3键叫分";
      String s1 = "左软键放弃";
      g.drawString(s, screenWidth / 2 - 83 + 48, 3, 20);
      g.drawString(s1, screenWidth / 2 - 83 + 48, 18, 20);
    } else {
      if (callDotFrame == 0) {
        g.drawString(currentSeat.label + "  叫分", screenWidth / 2 - 60, 3,
            20);
      } else if (callDotFrame == 1) {
        g.drawString(currentSeat.label + "  叫分 .", screenWidth / 2 - 60,
            3, 20);
      } else if (callDotFrame == 2) {
        g.drawString(currentSeat.label + "  叫分 . .", screenWidth / 2 - 60,
            3, 20);
      } else if (callDotFrame == 3) {
        g.drawString(currentSeat.label + "  叫分 . . .",
            screenWidth / 2 - 60, 3, 20);
      }
      // Pre-increment then modulo keeps the frame within 0 to 3.
      callDotFrame = ++callDotFrame % 4;
    }
  }

  /**
   * Row spacing comes from the font: s is eight line heights and x the leftover space per gap.
   * With a 12-pixel font, s = 96 and x = 32 / 9 - 3 = 0, so left-aligned rows are 14 pixels apart
   * and centered ones 12.
   */
  public void drawHelpScreen(Graphics g) {
    g.setColor(0x2d8f34);
    g.fillRect(0, 0, 128, 128 - 10);
  
    g.setColor(0xffff00);
    int s = g.getFont().getHeight() << 3;
    int x = (screenHeight - s) / 9 - 3;
    for (int i = ruleScroll; i < ruleScroll + 7; i++) {
      if ((i >= 1) && (i <= 11)) {
        g.drawString(ruleLines[i], 12, x + 3 + (x + g.getFont().getHeight() + 2)
            * (i - ruleScroll) + 3, 20);
      } else {
        g.drawString(ruleLines[i], screenWidth / 2, x + 3 + 2
            + (x + g.getFont().getHeight()) * (i - ruleScroll),
            Graphics.HCENTER | Graphics.TOP);
      }
    }

  }
  /**
   * Returns null and prints the path when the image cannot be created.
   */
  public Image loadImage(String filename) {
    Image image = null;
    try {
      if (image == null) {
        image = Image.createImage(filename);
      }
    } catch (Exception _ex) {
      System.out.println(filename);
    }
    return image;
  }
  private static final String[] companyInfo = { "示例-", "中国地区发行商",
      "www.publisher.example", "010-00000000-000", "support@publisher.", "example" };

  /**
   * Draws each companyInfo line centered, 18 pixels apart from y 2.
   */
  private void drawCompanyInfo(Graphics g) {
    g.setColor(0x2d8f34);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.setColor(0xff0000);
    for (int i = 0; i < companyInfo.length; i++) {
      g.drawString(companyInfo[i], screenWidth >>> 1, 2 + i * 18,
          Graphics.HCENTER | Graphics.TOP);
    }

  }

  /**
   * After ten paints sets the deal origin to the screen center, baseY = (128 - 25) / 2 = 51, and
   * hands over to the deal in the run loop.
   */
  public void updateCountdown(Graphics g) {
    if (countdown < 10) {
      countdown += 1;
    } else {
      TileHand.centerX = (screenWidth - TileHand.TILE_W) / 2;
      TileHand.baseY = (screenHeight - 25) / 2;
      state = 7;
    }
  }

  /**
   * Shows the three leftover cards at the landlord's seat while state 9 is set.
   */
  public void drawRevealedCards(Graphics g) {
    landlord.renderer.drawNeighbors(g, landlordCards);
  }

  public void finishTurn() {
    // The winner is the first seat in column order whose hand is empty.
    if (TileHand.anyEmpty(columns)) {
      Column winner = null;
      for (int i = 0; i < columns.length; i++) {
        if (columns[i].isEmpty()) {
          winner = columns[i];
          break;
        }
      }
      // A seat going out while both others still hold exactly 17 cards doubles the stake, e.g. 3
      // to 6.
      if ((winner.next.renderer.totalTiles() == 17)
          && (winner.next.next.renderer.totalTiles() == 17)) {
        doubleStake();
      }
      // The landlord wins double the base. For example, with stake 2, a winning landlord gets 4
      // and a winning farmer gets 2.
      int win = winner != landlord ? stake : stake << 1;

      // A seat that is the winner's partner (winner.partner) shares the win. Otherwise it loses the
      // base, or double the base if it is the landlord.
      int leftWin = winner.next == winner.partner ? stake
          : (winner.next != landlord ? -stake : -stake << 1);
      int rightWin = winner.next.next == winner.partner ? stake
          : (winner.next.next != landlord ? -stake : -stake << 1);
      // State 5 stops the run loop's play branch; scoreChanged makes the score panel add this
      // round's wins once.
      state = 5;
      scoreChanged = true;
    }
  }

  /**
   * When TileHand reports the trick finished it is cleared; if the seat due to lead has no cards
   * left, the lead moves to its partner.
   */
  public void advanceTrick() {
    if (TileHand.isTrickOver(trick)) {
      trick.clear();
      Column col;
      if ((col = trick.current).isEmpty()) {
        trick.current = col.partner;
      }
    }
  }
  /**
   * Adds one win to every seat that went out or whose partner did, then draws each seat's sprite
   * and score in rows 40 pixels apart. Winners show sprite frame 1 and others frame 2: with a
   * sheet 81 wide, frames are 27 wide, the clip starts at x (80 - 27) / 2 - 21 = 5, and a winner's
   * sheet is drawn at 5 - 27 = -22.
   */
  public void drawSeatScores(Graphics g) {
    g.setColor(0x2d8f34);
    g.fillRect(0, 0, 128, 128 - 10);
    if (this.scoreChanged) {
      for (int j = 0; j < this.columns.length; j++) {
        if (((this.columns[j].partner != null) && 
          (this.columns[j].partner.isEmpty())) || 
          (this.columns[j].isEmpty())) {
          roundScores[j] += 1;
        }
      }
      this.scoreChanged = false;
    }
    for (int i = 0; i < this.columns.length; i++) {
      Column partner = this.columns[i].partner;
      if (this.columns[i].rank == 0) {
        if (this.defaultCharImage == null) {
          this.defaultCharImage = loadImage("/hot0.png");
        }
        g.setClip((80 - this.defaultCharImage.getWidth() / 3) / 2 + 34 - 28 - 27, 
          i * 40 + (39 - this.defaultCharImage.getHeight()) / 2 + 24 - 24, 
          this.defaultCharImage.getWidth() / 3, this.defaultCharImage.getHeight());
        
        g.drawImage(this.defaultCharImage, (80 - this.defaultCharImage.getWidth() / 3) / 2 - 
          ((this.columns[i].isEmpty()) || ((partner != null) && (partner.isEmpty())) ? 1 : 2) * 
          this.defaultCharImage.getWidth() / 3 + 34 - 28 - 27, 
          i * 40 + (39 - this.defaultCharImage.getHeight()) / 2 + 24 - 24, 20);

        drawScore(g, i);
      } else {
        // Side seats use their characterImages slot, reloading it by rank if it was released.
        if (this.characterImages[(this.columns[i].rank - 1)] == null) {
          this.characterImages[(this.columns[i].rank - 1)] = loadImage("/char" + this.columns[i].rank + ".png");
        }
        Image image = this.characterImages[(this.columns[i].rank - 1)];
        g.setClip((80 - image.getWidth() / 3) / 2 + 34 - 28 - 27, 
          i * 40 + (39 - image.getHeight()) / 2 + 3 - 4, image.getWidth() / 3, image.getHeight());
        g.drawImage(image, (80 - image.getWidth() / 3) / 2 - 
          ((this.columns[i].isEmpty()) || ((partner != null) && (partner.isEmpty())) ? 1 : 2) * image.getWidth() / 3 + 
          34 - 28 - 27, 
          i * 40 + (39 - image.getHeight()) / 2 + 3 - 4, 0);

        drawScore(g, i);
      }
    }
  }
  /**
   * Score text at (45, 11 + 40 * i), clipped to 50 by 30.
   */
  private void drawScore(Graphics g, int i) {
    g.setColor(0x000000);
    g.setClip(45, 15 + 40 * i - 4, 50, 30);
    g.drawString("得" + roundScores[i] + "分", 45, 15 + 40 * i - 4, 0);
  }
/**
 * Wins per seat; story mode reads index 1 to decide progress and resets all three when a level
 * ends.
 */
public int [] roundScores = new int[3];

  /**
   * Forces count synchronous repaints of the current state, which holds it on screen for that many
   * frames.
   */
  public void repaintFrames(int count) {
    for (int i = 0; i < count; i++) {
      repaint();
      serviceRepaints();
    }
  }

  public boolean confirmLandlord() {
    // Ten repaints run on every call, so each check during bidding holds the bidding screen for
    // ten frames.
    repaintFrames(1 + 9);
    // Bidding ends once someone bid 3 or the turn has come back around to the highest bidder.
    if ((bidder == currentSeat) || (bidLevel == 3)) {
      landlord = bidder;
      // The bid becomes the base stake, doubled later by doubleStake.
      stake = bidLevel;
      // The landlord leads the first trick.
      trick.current = landlord;
      // The two other seats point at each other through partner, marking them as partners. The
      // landlord gets partner null. finishTurn and drawSeatScores rely on these links.
      landlord.next.partner = landlord.next.next;
      landlord.next.next.partner = landlord.next;
      landlord.partner = null;
      // Shows the landlord's sprite, then state 8 shows the leftover cards face up for ten frames,
      // state 9 covers moving them into the landlord's hand, and state 2 starts play.
      animateLandlordCard();
      state = 8;
      repaintFrames(1 + 9);
      state = 9;
      landlord.renderer.moveTile(landlordCards);
      state = 2;
      return true;
    }
    return false;
  }
 /**
  * Each story advances one line per confirm key. It ends when dialogIndex reaches that story's
  * line count (5, 3, 5, 4, 4, 4, 7, as set in getDialogLines), then resets the index and frees the
  * lines.
  */
 public void handleStoryKey(int k) {
    // Keys -22, -20 and 53 (KEY_NUM5) confirm, as on the title and map screens.
    if ((k == -22) || (k == -20) || (k == 53)) {
      // Story 0 ends on the map with the story entry selected; later stories go straight into that
      // level's match with its opponent images loaded.
      if (storyIndex == 0) {
        dialogIndex++;
        if (dialogIndex >= 5) {
          menuIndex = 2;
          unloadTableImage();
          loadBackImages();
          menuIndex = 1;
          state = stateMap;
          dialogIndex = 0;
          clearDialogLines();
        }
      } else if (storyIndex == 1) {
        dialogIndex++;
        if (dialogIndex >= 3) {
          unloadTableImage();
          loadHotImages();
          state = stateStoryMatch;
          dialogIndex = 0;
          clearDialogLines();
        }
      } else if (storyIndex == 2) {
        dialogIndex++;
        if (dialogIndex >= 5) {
          unloadTableImage();
          loadHotImages();
          state = stateStoryMatch;
          dialogIndex = 0;
          clearDialogLines();
        }
      } else if (storyIndex == 3) {
        dialogIndex++;
        if (dialogIndex >= 4) {
          unloadTableImage();
          loadHotImages();
          state = stateStoryMatch;
          dialogIndex = 0;
          clearDialogLines();
        }
      } else if (storyIndex == 4) {
        dialogIndex++;
        if (dialogIndex >= 4) {
          unloadTableImage();
          loadHotImages();
          state = stateStoryMatch;
          dialogIndex = 0;
          clearDialogLines();
        }
      } else if (storyIndex == 5) {
        dialogIndex++;
        if (dialogIndex >= 4) {
          unloadTableImage();
          loadHotImages();
          state = stateStoryMatch;
          dialogIndex = 0;
          clearDialogLines();
        }
      } else if (storyIndex == 6) {
        dialogIndex++;
        if (dialogIndex >= 7) {
          unloadTableImage();
          loadHotImages();
          state = stateStoryMatch;
          dialogIndex = 0;
          clearDialogLines();
        }
      }
    }
  }

  /**
   * Routes each key by state; states with no case ignore keys.
   */
  public void keyPressed(int k) {
    switch (state) {
    case 2:
      handlePlayKey(k, null);
      return;
    case 3:
      handleInGameMenuKey(k, null);
      return;
    case 4:
      handleBidKey(k, null);
      return;
    case 5:
      handleRoundEndKey(k, null);
      return;
    // State 11 leaves for the title on any key.
    case 11:
      logoImage = null;
      loadMenuImages();
      state = 12;
      return;
    case 12:
      handleTitleKey(k, null);
      return;
    case 14:
      handleAboutKey(k, null);
      return;
    case 17:
      handleHelpKey(k, null);
      return;
    case stateStoryResult:
      // Only key -22 leaves the result screen.
      if (k == -22) {
        menuIndex = 2;
        loadBackImages();
        state = stateMap;
        // The last level wipes the saved progress, any other passed level saves it.
        if (levelIndex >= 6) {
          unloadBackImages();
          loadMenuImages();
          menuIndex = 0;
          state = 12;
          levelIndex = 0;
          storyIndex = 0;
          deleteRecord("GuShiTalkIndex");
          deleteRecord("LevelIndex");
        } else {
          if (canAdvance) {
            saveInt("GuShiTalkIndex", storyIndex);
            saveInt("LevelIndex", levelIndex);
          }
        }
      }
      return;
    case stateQuickMatchEnd:
      if (k == -22) {
        menuIndex = 2;
        loadBackImages();
        state = stateMap;
      }
      return;
    case stateMap:
      handleMapKey(k);
      return;
    case 20:
      if (k == -22) {
        soundEnabled = true;
        state = 18;
      }
      if (k == -21) {
        soundEnabled = false;
        state = 18;
      }
      return;
    case stateStoryDialog:
      handleStoryKey(k);
      return;
      
    default:
      return;
    }
  }

  /**
   * Keys -1, -2, 50 (KEY_NUM2) and 52 (KEY_NUM4) move back, and -6, -5, 56 (KEY_NUM8) and 54
   * (KEY_NUM6) move forward, wrapping over entries 0 to 2.
   */
  private void handleMapKey(int k) {
    if ((k == -1) || (k == -2) || (k == 50) || (k == 52)) {
      menuIndex -= 1;
      if (menuIndex < 0) {
        menuIndex = 2;
      }
    } else if ((k == -6) || (k == -5) || (k == 56) || (k == 54)) {
      menuIndex += 1;
      if (menuIndex > 2) {
        menuIndex = 0;
      }
    } else if ((k == -22) || (k == -20) || (k == 53)) {
      if (menuIndex == 0) {
        phase = 1;
        unloadBackImages();
        loadHotImages();
        state = stateQuickMatch;
      } else if (menuIndex == 1) {
        // Saved progress is read once, when loadPending is set.
        if (loadPending) {
          storyIndex = loadInt("GuShiTalkIndex");
          levelIndex = loadInt("LevelIndex");
          loadPending = false;
        }
        // After a passed level the next dialog is shown, after a failure the same one again. A new
        // game reaches the map with storyIndex 0, so the first story entry leads to dialog 1 and
        // the level 0 match.
        if (canAdvance) {
          storyIndex += 1;
        }
        phase = 2;
        unloadBackImages();
        loadTableImage();
        state = stateStoryDialog;
      } else if (menuIndex == 2) {
        refreshScreen();
        menuIndex = 0;
        loadMenuImages();
        state = 12;
      }
    }
  }
  /**
   * Commands feed into the key path: okCommand as -6, anything else as -7.
   */
  public void commandAction(Command c, Displayable s) {
    if (c == okCommand) {
      keyPressed(-6);
      return;
    }
    keyPressed(-7);
  }

  /**
   * Plays 20 frames of the landlord's sprite centered on the board, frame column 1 for frames 0 to
   * 14 and column 2 for 15 to 19, while state 10 keeps paint from redrawing.
   */
  public void animateLandlordCard() {
    int currentState = state;
    state = 10;
    Image img;
    if (landlord.rank == 0) {
      if (defaultCharImage == null) {
        defaultCharImage = loadImage("/hot0.png");
      }
      img = defaultCharImage;
    } else {
      if (characterImages[landlord.rank - 1] == null) {
        characterImages[landlord.rank - 1] = loadImage("/"
            + "hot" + landlord.rank + ".png");
      }
      img = characterImages[landlord.rank - 1];
      
    }
    for (int i = 0; i < 10 * 2; i++) {
      drawTableBackground(frontGraphics);
      drawGameBoard(frontGraphics);
      frontGraphics.setClip((screenWidth - img.getWidth() / 3) / 2,
          screenHeight / 2 - 10, img.getWidth() / 3, img.getHeight());
      frontGraphics.drawImage(img, (screenWidth - img.getWidth() / 3) / 2 - img.getWidth()
          / 3 * (1 + i / 15), screenHeight / 2 - 10 + 1, 20);
      repaint();
      serviceRepaints();
    }
  }
  /**
   * Moves each card marked in flags from the seat's sprite corner (ex, ey) to the next slot of its
   * played row, highest rank first and suits 0 to 3 within a rank; cards already placed are
   * redrawn on the back buffer each time. Seat 0's row starts at sourceX, the others end at the
   * right edge of their source area.
   */
  public void animatePlay(Column col, byte[][] flags) {
    int fg = state;
    state = 10;
    byte[] ranks = new byte[col.renderer.flags.length];
    byte[] suits = new byte[col.renderer.flags.length];
    byte ec = 0;
    int ey = col.y
        + characterImages[col.rank - 1].getHeight();
    int ex = col.x + 3;
    int sy = col.sourceY
        + (col.sourceHeight - 25) / 2;
    int left;
    if (col == columns[0]) {
      left = col.sourceX;
    } else {
      left = col.sourceX + col.sourceWidth
          - (TileHand.totalTilesOf(flags) - 1) * TileHand.tileStep
          - TileHand.TILE_W;
    }
    int sx = left;
    for (int ki = 17; ki >= 3; ki--) {
      for (int x = 0; x < 4; x++) {
        int r = TileHand.rankIndex[ki];
        if (flags[x][r] > 0) {
          col.renderer.removeTile(x, ki);
          // Drawing uses the rank index one below the flag index.
          r--;
          int cx = ex;
          int cy = ey;
          drawGameBoard(backGraphics);
          for (int i = 0; i < ec; i++) {
            col.renderer.drawTile(backGraphics, sx + i * TileHand.tileStep, sy + 10, suits[i],
                ranks[i]);
          }
          // slide the card in steps of 5 along the line to its slot
          if (Math.abs(ex - left) > Math.abs(ey - sy)) {
            while (cx != left) {
              int incr = ex - left >= 0 ? -5 : 5;
              frontGraphics.drawImage(backImage, 0, 0, 20);
              col.renderer.drawTile(frontGraphics, cx, (ey * cx - ey * left - cx * sy + ex
                  * sy)
                  / (ex - left) + 10, x, r);
              repaint();
              serviceRepaints();
              // Steps of 5 may pass the target, so a step that reaches or passes it snaps to it:
              // from ex 4 to left 30, cx goes 4, 9 ... 29, then 34 snaps to 30.
              if (((cx += incr) - left) * incr >= 0) {
                cx = left;
              }
            }
            frontGraphics.drawImage(backImage, 0, 0, 20);
            col.renderer.drawTile(frontGraphics, cx, (ey * cx - ey * left - cx * sy + ex
                * sy)
                / (ex - left) + 10, x, r);
            repaint();
            serviceRepaints();
          } else {
            while (cy != sy) {
              int incr = ey - sy >= 0 ? -5 : 5;
              frontGraphics.drawImage(backImage, 0, 0, 20);
              col.renderer.drawTile(frontGraphics, (ex * cy - ex * sy - cy * left + ey
                  * left)
                  / (ey - sy), cy + 10, x, r);
              repaint();
              serviceRepaints();
              if (((cy += incr) - sy) * incr >= 0) {
                cy = sy;
              }
            }
            frontGraphics.drawImage(backImage, 0, 0, 20);
            col.renderer.drawTile(frontGraphics, (ex * cy - ex * sy - cy * left + ey
                * left)
                / (ey - sy), cy + 10, x, r);
            repaint();
            serviceRepaints();
          }
          suits[ec] = (byte) x;
          ranks[ec] = (byte) r;

          ec += 1;
          // Each placed card moves the next slot right by tileStep.
          left += TileHand.tileStep;
        }
      }
    }

    state = fg;

  }

  /**
   * The frame offset chooses the sprite column for the acting seat: column 2 for level 1, column
   * 1 otherwise. The other seats stay at column 0.
   */
  public void animateCharacter(Column col, int level) {
    int currentState = state;
    state = 10;
    int left;
    int top;
    int tx;
    int ty;
    int i;
    if (col == columns[0]) {
      left = 22;
      top = 63;
      tx = 16;
      ty = 6;
      i = 0;
    } else if (col == columns[1]) {
      left = 32;
      top = 109;
      tx = 6;
      ty = 6;
      i = 1;
    } else {
      left = 40;
      top = 39;
      tx = 6;
      ty = 6;
      i = 2;
    }
    // Ten frames are drawn while state 10 is set so paint only copies them; the saved state is
    // restored afterwards.
    for (int j = 0; j < 10; j++) {
      if (level == 1) {
        drawAllSeats(frontGraphics, columns[0] != col ? 0 : 2,
            columns[1] != col ? 0 : 2, columns[2] != col ? 0 : 2);
      } else {
        drawAllSeats(frontGraphics, columns[0] != col ? 0 : 1,
            columns[1] != col ? 0 : 1, columns[2] != col ? 0 : 1);
      }
      repaint();
      serviceRepaints();
    }

    state = currentState;
  }

  /**
   * Reads the seat to act; with about a one-in-ten chance, and failing that another one-in-ten
   * chance, draws 20 frames of the board and its hint while state 10 is held. nextInt() % 10 lies
   * in -9 to 9, so 0 comes up about one time in ten.
   */
  public void showBidFlash() {
    int fg = state;
    state = 10;
    Column col = trick.current;
    Random rand = new Random();
    if (rand.nextInt() % 10 == 0) {
      for (int x = 0; x < 10 * 2; x++) {
        drawGameBoard(frontGraphics);
        drawHandHint(frontGraphics);
        if (col.next == columns[0]) {
        }
        repaint();
        serviceRepaints();
      }
    } else if (rand.nextInt() % 10 == 0) {
      for (int x = 0; x < 10 * 2; x++) {
        drawGameBoard(frontGraphics);
        drawHandHint(frontGraphics);
        if (col.next.next == columns[0]) {
        }
        repaint();
        serviceRepaints();
      }
    }
    state = fg;
  }

  /**
   * flags marks cards by their position in the hand as the loops walk it: ranks 17 down to 3,
   * suits 0 to 3, then each copy. A marked card is removed, the later flags shift down one place
   * and x0 steps back, so positions keep matching the shrinking hand. Each card slides from its
   * hand position to the next slot of the right-aligned played row, as in animatePlay.
   */
  public void animateMarkedPlay(Column col, boolean[] flags, int count) {
    int i = state;
    state = 10;
    byte[] ranks = new byte[flags.length];
    byte[] suits = new byte[flags.length];
    byte ec = 0;
    int x0 = -1;
    // cx here is the starting y of each card, the seat's top edge.
    int cx = col.y + 3 - 3;
    int tx;
    int sx = tx = col.sourceX + col.sourceWidth
        - (count - 1) * TileHand.tileStep - TileHand.TILE_W;
    int sy = col.sourceY + (col.sourceHeight - 25) / 2;
    for (int ki = 17; ki >= 3; ki--) {
      for (int x = 0; x < 4; x++) {
        for (int c = 0; c < col.renderer.countTile(x, ki); c++) {
          x0 += 1;
          if (flags[x0]) {
            flags[x0] = false;
            // Start x is the hand's aligned left edge plus the card's position times tileStep.
            int currentX = col.positionFor(col.alignment) + x0 * TileHand.tileStep;
            int currentRank = TileHand.rankIndex[ki];
            currentRank--;
            col.renderer.removeTile(x, ki);
            for (int j = x0; j < flags.length - 1; j++) {
              flags[j] = flags[j + 1];
            }
            x0--;
            drawGameBoard(backGraphics);
            for (int b = 0; b < ec; b++) {
              col.renderer.drawTile(backGraphics, sx + b * TileHand.tileStep, sy + 10,
                  suits[b], ranks[b]);
            }
            int cx1 = currentX;
            int cy = cx;
            if (Math.abs(currentX - tx) > Math.abs(cx - sy)) {
              while (cx1 != tx) {
                int incr = currentX - tx >= 0 ? -5 : 5;
                frontGraphics.drawImage(backImage, 0, 0, 20);
                col.renderer.drawTile(frontGraphics, cx1,
                    (cx * cx1 - cx * tx - cx1 * sy + currentX
                        * sy) / (currentX - tx) + 10, x, currentRank);
                repaint();
                serviceRepaints();
                if (((cx1 += incr) - tx) * incr >= 0) {
                  cx1 = tx;
                }
              }
              frontGraphics.drawImage(backImage, 0, 0, 20);
              col.renderer.drawTile(frontGraphics, cx1,
                  (cx * cx1 - cx * tx - cx1 * sy + currentX * sy)
                      / (currentX - tx) + 10, x, currentRank);
              repaint();
              serviceRepaints();
            } else {
              while (cy != sy) {
                int incr = cx - sy >= 0 ? -5 : 5;
                frontGraphics.drawImage(backImage, 0, 0, 20);
                col.renderer.drawTile(frontGraphics, (currentX * cy - currentX
                    * sy - cy * tx + cx * tx)
                    / (cx - sy), cy + 10, x, currentRank);
                repaint();
                serviceRepaints();
                if (((cy += incr) - sy) * incr >= 0) {
                  cy = sy;
                }
              }
              frontGraphics.drawImage(backImage, 0, 0, 20);
              col.renderer.drawTile(frontGraphics, (currentX * cy - currentX * sy
                  - cy * tx + cx * tx)
                  / (cx - sy), cy + 10, x, currentRank);
              repaint();
              serviceRepaints();
            }
            tx += TileHand.tileStep;
            ranks[ec] = (byte) currentRank;
            suits[ec] = (byte) x;
            ec += 1;
          }
        }
      }
    }

    state = i;
  }

  /**
   * Shows the pass label for five frames, then about one time in ten plays animateCharacter with
   * level 1.
   */
  public void animatePass(Column col) {
    int fg = state;
    state = 10;
    for (int i = 0; i < 5; i++) {
      drawTableBackground(frontGraphics);
      drawGameBoard(frontGraphics);
      col.drawLabel(frontGraphics, "过牌");
      repaint();
      serviceRepaints();
    }

    state = fg;
    Random rand = new Random();
    if (rand.nextInt() % 10 == 0) {
      animateCharacter(col, 1);
    }
  }
  /**
   * Only -21 leaves, back to the title with its images reloaded.
   */
  public void handleAboutKey(int k, Command c) {
    if (k == -21) {
      menuIndex = 0;
      loadMenuImages();
      state = 12;
    }
  }

  /**
   * -21 leaves to the title or, when help came from the in-game menu, back to that menu; -6 and 56
   * (KEY_NUM8) scroll down and -1 and 50 (KEY_NUM2) up, within 0 to ruleLines.length - 7.
   */
  public void handleHelpKey(int k, Command c) {
    switch (k) {
    default:
      break;
    case -21:
      if (!helpMode) {
        menuIndex = 0;
        ruleScroll = 0;
        loadMenuImages();
        state = 12;
      } else {
        ruleScroll = 0;
        state = 3;
      }
      break;
    case -6:
    case 56:
      if (ruleScroll < ruleLines.length - 7) {
        ruleScroll += 1;
      }
      break;
    case -1:
    case 50:
      if (ruleScroll > 0) {
        ruleScroll -= 1;
      }
      break;
    }
  }

  public void handleTitleKey(int k, Command c) {
    switch (k) {
    case -2:
    case 52:
      // Java's % keeps the sign, so from 0 the index goes to -1 and is lifted to 4.
      menuIndex -= 1;
      menuIndex %= 5;
      if (menuIndex < 0) {
        menuIndex += 5;
      }
      break;
    case -5:
    case 54:
      menuIndex += 1;
      menuIndex %= 5;
      break;
    case -22:
    case -20:
    case 53:
      switch (menuIndex) {
      // A new story starts at dialog 0 and level 0.
      case 0:
        choiceIndex = 0;
        unloadMenuImages();
        levelIndex = 0;
        storyIndex = 0;
        loadTableImage();
        state = stateStoryDialog;
        menuIndex = 0;
        break;
      case 1:
        // loadInt gives 0 when a store is missing, so loading with no save starts at the
        // beginning.
        storyIndex = loadInt("GuShiTalkIndex");
        levelIndex = loadInt("LevelIndex");
        loadBackImages();
        state = stateMap;
        break;
      case 2:
        helpMode = false;
        unloadMenuImages();
        state = 17;
        break;
      case 3:
        unloadMenuImages();
        state = 14;
        break;
      case 4:
        unloadMenuImages();
        prepareExit();
        state = stateExit;
        break;
      }
      break;
    }
  }

  /**
   * Keys act on columns[1] only.
   */
  public void handlePlayKey(int k, Command c) {
    Column col = columns[1];
    switch (k) {
    case -22:
      state = 3;
      break;
    case -20:
    case 53:
      // 53 (KEY_NUM5) and -20 toggle the card under the cursor.
      col.renderer.toggleFlag();
      break;
    case -2:
    case 52:
      col.forcedAlignment = 0;
      col.renderer.prevCursor();
      break;
    case -5:
    case 54:
      col.forcedAlignment = 0;
      col.renderer.nextCursor();
      break;
    // 50 (KEY_NUM2) plays the marked cards only on this seat's turn, when at least one is marked
    // and TileHand.canPlay accepts them against the trick.
    case 50: {
      byte[][] copy = col.renderer.flaggedTiles();
      if ((col == trick.current) && (TileHand.totalTilesOf(copy) != 0)
          && TileHand.canPlay(trick, copy)) {
        col.applyMove(trick, copy);
        finishTurn();
        col.waitTicks = 0;
        trick.flush();
      }
    }
      break;
    // 49 (KEY_NUM1) passes only on this seat's turn and only when trick.findLastData() is not
    // null.
    case 49:
      if ((col == trick.current) && (trick.findLastData() != null)) {
        col.pass(trick);
        trick.flush();
      }
      break;
    }
  }

  /**
   * Both phases resume play in state 2; returning to the title also releases the seat images.
   */
  public void handleInGameMenuKey(int k, Command c) {
    switch (k) {
    case -6:
    case 56:
      menuIndex += 1;
      menuIndex %= 4;
      break;
    case -22:
    case -20:
    case 53:
      if (menuIndex == 0) {
        if (phase == 1) {
          state = 2;
        }
        if (phase == 2) {
          state = 2;
        }
      } else if (menuIndex == 1) {
        helpMode = true;
        state = 17;
      } else if (menuIndex == 2) {
        refreshScreen();
        choice = 0;
        gameTicks = pendingBid;
        menuIndex = 0;
        unloadHotImages();
        loadMenuImages();
        state = 12;
      } else if (menuIndex == 3) {
        prepareExit();
        state = stateExit;
      }
      break;
    case -1:
    case 50:
      menuIndex -= 1;
      if (menuIndex < 0) {
        menuIndex += 4;
      }
      break;
    case -21:
      if (phase == 1) {
        state = 2;
      }
      if (phase == 2) {
        state = 2;
      }
      break;
    }
  }

  /**
   * In phase 1 a fourth confirm after a round ends the run with the gamblers leaving. In phase 2 a
   * bottom-seat score that is a nonzero multiple of 3 advances the level.
   */
  public void handleRoundEndKey(int k, Command c) {
    if (k == -22) {
      if (phase == 1) {
        quickMatchRounds++;
        if (quickMatchRounds == 4) {
          state = stateQuickMatchEnd;
          quickMatchRounds = 0;
        } else {
          loadHotImages();
          state = stateQuickMatch;
        }
      } else if (phase == 2) {
        // State is set to the next story match first, so a round that neither wins nor fails the
        // level simply starts another.
        storyRounds++;
        loadHotImages();
        state = stateStoryMatch;
        // A bottom-seat score of 3, 6 and so on wins the level; 0 is excluded even though 0 % 3 is
        // 0.
        if ((roundScores[1] % 3 == 0) && (roundScores[1] != 0)) {
          levelIndex++;
          canAdvance = true;
          roundScores[2] = (roundScores[1] = roundScores[0] = 0);
          storyRounds = 0;
          // The result screen's key returns to the map and saves, or after level 6 wipes, the
          // progress.
          state = stateStoryResult;
        } else if (storyRounds >= 5) {
          // Five rounds without a winning score fail the level: a voice clip plays, scores reset,
          // and canAdvance false makes the result screen show failure and skip saving.
          try {
            if (audioPlayer != null) {
              audioPlayer.stop();
              audioPlayer.close();
              audioPlayer = null;
            }
            audioPlayer = Manager.createPlayer(getClass()
                .getResourceAsStream("/jiayou.amr"), "audio/amr");
            audioPlayer.setLoopCount(1);
            audioPlayer.prefetch();
            audioPlayer.realize();
            audioPlayer.start();
          } catch (IOException _ex) {
          } catch (MediaException _ex) {
          }
          canAdvance = false;
          roundScores[2] = (roundScores[1] = roundScores[0] = 0);
          storyRounds = 0;
          state = stateStoryResult;
        }
      }
    }
  }

  
  public void handleBidKey(int k, Command c) {
    Column col = columns[1];
    // Only acts on the key-controlled seat's turn; the run loop handles the other seats.
    if (currentSeat == col) {
      int bid = 0;
      switch (k) {
      case -5:
      case 54:
        col.forcedAlignment = 0;
        col.renderer.nextCursor();
        break;
      case -2:
      case 52:
        col.forcedAlignment = 0;
        col.renderer.prevCursor();
        break;
      // 49, 50 and 51 (KEY_NUM1 to KEY_NUM3) bid 1, 2 or 3, each with its own voice clip; -21
      // passes and moves the turn on.
      case 49:
        try {
          if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.close();
            audioPlayer = null;
          }
          audioPlayer = Manager.createPlayer(getClass()
              .getResourceAsStream("/1.amr"), "audio/amr");
          audioPlayer.setLoopCount(1);
          audioPlayer.prefetch();
          audioPlayer.realize();
          audioPlayer.start();
        } catch (IOException _ex) {
        } catch (MediaException _ex) {
        }
        bid = 1;
        break;
      case 50:
        try {
          if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.close();
            audioPlayer = null;
          }
          audioPlayer = Manager.createPlayer(getClass()
              .getResourceAsStream("/2.amr"), "audio/amr");
          audioPlayer.setLoopCount(1);
          audioPlayer.prefetch();
          audioPlayer.realize();
          audioPlayer.start();
        } catch (IOException _ex) {
        } catch (MediaException _ex) {
        }
        bid = 2;
        break;
      case 51:
        try {
          if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.close();
            audioPlayer = null;
          }
          audioPlayer = Manager.createPlayer(getClass()
              .getResourceAsStream("/3.amr"), "audio/amr");
          audioPlayer.setLoopCount(1);
          audioPlayer.prefetch();
          audioPlayer.realize();
          audioPlayer.start();
        } catch (IOException _ex) {
        } catch (MediaException _ex) {
        }
        bid = 3;
        break;
      case -21:
        try {
          if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.close();
            audioPlayer = null;
          }
          audioPlayer = Manager.createPlayer(getClass()
              .getResourceAsStream("/4.amr"), "audio/amr");
          audioPlayer.setLoopCount(1);
          audioPlayer.prefetch();
          audioPlayer.realize();
          audioPlayer.start();
        } catch (IOException _ex) {
        } catch (MediaException _ex) {
        }
        currentSeat = currentSeat.next;
      }
      // A bid counts only if it beats bidLevel; otherwise the turn stays here, e.g. pressing 1
      // when the bid is already 2 changes nothing but the sound.
      if (bid > bidLevel) {
        bidLevel = bid;
        bidder = col;
        currentSeat = currentSeat.next;
      }
    }
  }

  /**
   * Fills as many slots as the story has lines, 3 to 7; handleStoryKey's per-story counts keep
   * dialogIndex inside the filled slots.
   */
  private String[] getDialogLines(int storyNum) {
    switch (storyNum) {
    case 0:
      dialogText[0] = "社长:虽然你很强了";
      dialogText[1] = "但是我觉得你需要";
      dialogText[2] = "些锻炼,有没有胆";
      dialogText[3] = "量去玩下.";
      dialogText[4] = "小旋风：没问题！";
      break;
    case 1:
      dialogText[0] = "社长:这是给你的钱,快";
      dialogText[1] = "去和蓝女,霉妹练下吧。";
      dialogText[2] = "小旋风：好耶！";
      break;
    case 2:
      dialogText[0] = "社长:搞的不丑,奖你";
      dialogText[1] = "做个社团小干部,";
      dialogText[2] = "最近王财有些动静,";
      dialogText[3] = "你去把他们给解决了.";
      dialogText[4] = "小旋风：知道了";
      break;
    case 3:
      dialogText[0] = "社长:不错啊,小旋风";
      dialogText[1] = "傻大和傻二最近有";
      dialogText[2] = "点问题,你该怎么做?";
      dialogText[3] = "小旋风:他们不会得逞的";
      break;
    case 4:
      dialogText[0] = "社长:很好,湖上出了个";
      dialogText[1] = "秃头教,在我的地盘上胡";
      dialogText[2] = "搞,你去给我摆平他们";
      dialogText[3] = "小旋风：马上去。";
      break;
    case 5:
      dialogText[0] = "社长:不错,不过台湾";
      dialogText[1] = "又出了个叫杨李飞杨的";
      dialogText[2] = "知道该怎么做了吗？";
      dialogText[3] = "小旋风：了解!";
      break;
    case 6:
      dialogText[0] = "社长:江湖太平了.";
      dialogText[1] = "最近我听说你和";
      dialogText[2] = "某某党的人有关系？";
      dialogText[3] = "小旋风:大哥,我有天大";
      dialogText[4] = "有天大的胆子也不敢啊";
      dialogText[5] = "社长:我知道你很吊";
      dialogText[6] = "我们两个就来赌一盘吧";
      break;
    }
    return dialogText;
  }
  /**
   * Drops the line references and asks the VM to collect garbage.
   */
  private void clearDialogLines() {
    dialogText[0] = (dialogText[1] = dialogText[2] = dialogText[3] = dialogText[4] = dialogText[5] = dialogText[6] = 
      null);
    System.gc();
  }
  
  /**
   * Stores value as four big-endian bytes in a store of its own; deleting the store first leaves
   * one record after a successful add. Example: 258 is written as 0, 0, 1, 2. Errors are printed
   * and the store is closed in finally.
   */
  public static void saveInt(String recordStore, int value)
  {
    byte[] b = new byte[4];

    b[0] = (byte)(0xFF & value >> 24);
    b[1] = (byte)(0xFF & value >> 16);
    b[2] = (byte)(0xFF & value >> 8);
    b[3] = (byte)(0xFF & value >> 0);

   RecordStore rs = null;
    try {
      RecordStore.deleteRecordStore(recordStore);
    } catch (Exception _ex) {
    }
    try {
      rs = RecordStore.openRecordStore(recordStore, true);
      rs.addRecord(b, 0, 4);
    } catch (Exception ex) {
      System.err.println(ex);
    } finally {
      if (rs != null)
        try {
          rs.closeRecordStore();
        }
        catch (Exception _ex) {
        }
    }
  }

  /**
   * Reads the first record into four bytes and rebuilds the int big-endian: 0, 0, 1, 2 gives 258.
   * A missing store, an empty store or a shorter record leaves the unread bytes 0, so a missing
   * save reads as 0.
   */
  public static int loadInt(String recordStore)
  {
   RecordStore rs = null;

    byte[] b = new byte[4];
    try {
      rs = RecordStore.openRecordStore(recordStore, false);

      RecordEnumeration re = rs.enumerateRecords(null, null, false);

      if (re.hasNextElement()) {
        ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
        bais.read(b, 0, b.length);
        bais.close();
      }
      re.destroy();
      rs.closeRecordStore();
    } catch (RecordStoreNotFoundException _ex) {
    } catch (Exception ex) {
      System.err.println(ex);
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception _ex) {
        }
      }
    }
    int rv = b[0] & 0xFF;
    rv = (rv << 8) + (b[1] & 0xFF);
    rv = (rv << 8) + (b[2] & 0xFF);
    rv = (rv << 8) + (b[3] & 0xFF);
    return rv;
  }

  
  /**
   * Errors, including a missing store, are ignored.
   */
  public static void deleteRecord(String recordStore) {
   try {
      RecordStore.deleteRecordStore(recordStore); 
    }
    catch (Exception _ex)
    {
    }
  }
}
