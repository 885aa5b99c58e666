/*
 * Runs the game as a full-screen canvas driven by a frame loop. keyPressed turns raw key codes
 * into static one-frame flags. step runs about every 50 ms from run: it copies nextState into
 * state, lets the item panel read the flags in the menu state or returns to the menu on OK in the
 * map state, and then clears all seven flags and asks for a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/** 游戏画布: 按键、主循环与各状态 */
public final class GameCanvas extends Canvas implements Runnable {
	/** 本帧的按键, update()看过后清除 */
	static boolean keyPrev, keyNext, keyMenu, keyAlt, keyOk, keyOkAlt, keyBack;
	/**
	 * Shared with GraphicsUtil.wrapText, which measures line widths with it.
	 */
	static Font font = Font.getDefaultFont();
	/** 下一帧的状态: 10菜单, 11地图 */
	static int nextState = 10;

	Party party = new Party();
	/** 主线任务的说明 */
	String helpText = "\u5bfb\u627e\u5931\u8e2a\u7684\u5e08\u7236\uff0c\u5148\u53bb\u6c5f\u5357\u57ce\u6253\u542c\u6d88\u606f";
	/** 剧情设置的任务进度 */
	boolean hasTicket, mapRead, mapDone, hasMap, hasAmulet, hasShield, hasCrystal, hasBow;
	/**
	 * Cleared by GameMIDlet.destroyApp; run checks it once per frame.
	 */
	boolean running = true;
	/**
	 * Only step writes this, by copying nextState, so a change requested during one frame shows
	 * from the next frame on.
	 */
	private int state = 10;
	private ItemPanel itemPanel;
	/** 地图上显示的出战人物 */
	private String mapText = "";

	/**
	 * Any image missing from the jar becomes a null entry, because loadImage logs the error and
	 * returns null instead of throwing. nextState is static and outlives any one canvas, so it is
	 * reset at the end for every new canvas.
	 */
	GameCanvas() {
		setFullScreenMode(true);
		Image[] uiImages = new Image[10];
		for (int i = 0; i < uiImages.length; i++) {
			uiImages[i] = GraphicsUtil.loadImage("/ui/" + i + ".png");
		}
		Image[] iconImages = new Image[16];
		for (int i = 0; i < iconImages.length; i++) {
			iconImages[i] = GraphicsUtil.loadImage("/menu/" + i + ".png");
		}
		itemPanel = new ItemPanel(this, uiImages, iconImages,
				GraphicsUtil.loadImage("/item.png"));
		// 新游戏从菜单开始
		nextState = 10;
	}

	static void playClick() {
		try {
			// Plays note 84 for 40 ms at volume 60. Any exception is swallowed so that a click
			// never breaks key handling.
			Manager.playTone(84, 40, 60);
		} catch (Exception ex) {
			// 设备不能发声时静音
		}
	}

	/** 准备地图: 记下出战的人物 */
	void openMap() {
		// Rebuilt from scratch on each call; formation {0, -1, 2} gives the names of heroes 0 and
		// 2, each followed by a space.
		mapText = "";
		for (int i = 0; i < party.formation.length; i++) {
			if (party.formation[i] != -1) {
				mapText += party.heroNames[party.formation[i]] + " ";
			}
		}
	}

	public void run() {
		while (running) {
			step();
			try {
				// At most about 20 frames a second, since the time step takes adds to the 50 ms
				// pause.
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/** 一帧: 进入nextState, 处理按键, 清除按键, 重画; 其间按下的键留到下一帧 */
	void step() {
		synchronized (this) {
			state = nextState;
			if (state == 10) {
				itemPanel.update();
			} else if (keyOk || keyOkAlt) {
				// The code -6 key counts as OK here too; the return to the menu takes effect at
				// the next step.
				nextState = 10;
			}
			keyPrev = keyNext = keyMenu = keyAlt = keyOk = keyOkAlt = keyBack = false;
		}
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if (state == 10) {
			itemPanel.paint(g);
			return;
		}
		// 地图: 游戏世界不在本代码中, 这里只是替身画面
		g.setColor(16777215);
		g.drawString("\u5730\u56fe", 160, 80, Graphics.TOP | Graphics.HCENTER);
		g.drawString(mapText, 160, 110, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u6309\u786e\u5b9a\u952e\u6253\u5f00\u83dc\u5355", 160, 140, Graphics.TOP | Graphics.HCENTER);
	}

	protected synchronized void keyPressed(int keyCode) {
		// Each test is separate, so one code may raise several flags; -6 and -7 are checked as raw
		// codes without game-action mapping.
		int action = getGameAction(keyCode);
		if (action == UP || keyCode == KEY_NUM2) {
			keyPrev = true;
		}
		if (action == DOWN || keyCode == KEY_NUM8) {
			keyNext = true;
		}
		if (action == LEFT || keyCode == KEY_NUM4) {
			keyMenu = true;
		}
		if (action == RIGHT || keyCode == KEY_NUM6) {
			keyAlt = true;
		}
		if (action == FIRE || keyCode == KEY_NUM5) {
			keyOk = true;
		}
		if (keyCode == -6) {
			keyOkAlt = true;
		}
		if (keyCode == -7) {
			keyBack = true;
		}
	}
}
