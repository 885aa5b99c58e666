/*
 * Draws and runs a six-page in-game menu on a 320x240 screen: equipment, status, items, shop, team
 * and quests, picked by mode. paint draws the shared background, tab strip and gold and token
 * counters, then hands off to one page drawer. Several drawers also move animation fields forward
 * (the description scroller, the arrow phase and the growing prompt width), so each paint call is
 * one animation frame. update reads the static key flags on GameCanvas, moves cursors and nested
 * state fields, and calls party and inventory methods to equip, sell, use items or change the
 * formation. Both methods share every field, so the state update leaves behind is what the next
 * paint shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds all menu state between frames. The constructor is package-private and takes
 * the canvas plus three image sets that the drawers index by fixed positions.
 */
public final class ItemPanel {
	/**
	 * panelX, panelY, slotX, slotY and textY below are computed from these two sizes during field
	 * initialization. That runs in textual order, so these declarations must stay above the fields
	 * that use them.
	 */
	private int panelWidth = 164;
	private int panelHeight = 152;
	/**
	 * Subtraction binds tighter than the shift, so this is (320 - 164) >> 1 = 78. In the same way
	 * panelY is (240 - 152) >> 1 = 44, which centres the list panel on the 320x240 screen.
	 */
	private int panelX = 320 - panelWidth >> 1;
	private int panelY = 240 - panelHeight >> 1;

	/** 列表条目的起始位置 */
	private int slotX = panelX + 10;
	/**
	 * With panelX 78 and panelY 44 the first slot starts at (88, 64). Rows are slotSpacing apart,
	 * so the four visible rows start at y 64, 86, 108 and 130.
	 */
	private int slotY = panelY + 20;
	private int slotSpacing = 22;
	/**
	 * Top of the 20-pixel band where descriptions scroll: 44 + 128 = 172 with the default panel
	 * position. Every scroller clips to this band and slides two lines through it.
	 */
	private int textY = panelY + 128;

	/**
	 * Labels for the item action menu. update keeps subCursor inside 0..length-1. Entry 0 leads to
	 * the hero picker and entry 1 to the sell-quantity dialog.
	 */
	private static final String[] actionNames = new String[] {
		"\u88c5\u5907\u4f7f\u7528", "\u6dd8\u6c70\u51fa\u552e" };

	/**
	 * Single-entry label table for the first menu of the equipment page. The cursor over it wraps
	 * within its length, so with one entry subCursor stays 0.
	 */
	private static final String[] skillNames = new String[] {
		"\u67e5\u770b\u6280\u80fd" };

	/** 所选人物是否可以装备该物品 */
	private boolean canEquip = false;
	/** 是否符合使用等级要求 */
	private boolean levelMet = false;
	/**
	 * Row of the cursor inside the visible window of at most four rows. The absolute list index
	 * used to read entries is always cursorRow + scrollOffset.
	 */
	private int cursorRow = 0;
	/**
	 * Index of the first list entry shown. The keyNext handlers keep it at most length - 4 for the
	 * windowed lists, so a four-row window never runs past the end.
	 */
	private int scrollOffset = 0;
	/**
	 * uiImages and iconImages are read by fixed index all through the drawers (uiImages up to 9,
	 * iconImages up to 15). The arrays passed to the constructor must have those entries.
	 */
	private Image[] uiImages = null;
	private Image[] iconImages = null;
	/**
	 * Icon sheet made of 15-pixel-wide cells. The slot drawers show cell n by drawing the whole
	 * sheet shifted left by n * 15 inside a 15x16 clip.
	 */
	private Image itemSheet = null;
	/**
	 * Row that the slot drawers highlight; each of them compares it with its slot argument. On the
	 * equipment pages it is the equipment slot 0..3; in the other lists update keeps it equal to
	 * cursorRow.
	 */
	private int selectedSlot = 0;
	/**
	 * Index into game.party.partyIds, not a hero id. Every stat call and sprite frame uses
	 * partyIds[selectedHero] as the hero id.
	 */
	private int selectedHero = 0;
	/** 动画与文字滚动的帧计数器 */
	private int frameCounter = 0;
	/** 箭头动画偏移 */
	private int animPhase = 0;
	/**
	 * Line of descLines now shown at the top of the scroller. It returns to 0 after the last line,
	 * so the text loops.
	 */
	private int textIndex = 0;
	/**
	 * Vertical pixel shift of the scrolling text. It stays at 0 while waiting, then falls one
	 * pixel per paint down to -21, when the next line takes over.
	 */
	private int textOffsetY = 0;
	/** 物品页子模式: 0分类列表, 1-3物品列表, 4道具列表 */
	private int subMode = 0;
	/** 装备页状态: 0总览, 1菜单, 2更换装备, 3技能列表, 4属性详情 */
	private int menuState = 0;
	/**
	 * State inside the item and consumable lists: 0 browsing, 1 action menu, 2 hero picker, 3 sell
	 * quantity, 4 result or confirmation panel.
	 */
	private int subState = 0;
	/**
	 * Cursor of the small action menus: skillNames on the equipment page and actionNames on the
	 * item page.
	 */
	private int subCursor = 0;
	/**
	 * Which picker row carries the highlight: 0 the top row, 1 the bottom row. drawHeroPicker
	 * shows heroCursor in that row and its neighbour in the other row.
	 */
	private int heroSide = 0;
	/**
	 * Party index picked in the hero picker. The keyPrev and keyNext handlers clamp it to
	 * 0..partyIds.length - 1.
	 */
	private int heroCursor = 0;
	/** 更换装备的步骤: 0选择装备位, 1选择装备, 2属性变化预览, 3执行更换 */
	private int actionState = 0;
	/** 队伍页提示: 0无, 1队伍不能超过三人, 2主角不能离队, 3队伍最少留一人 */
	private int teamState = 0;
	/**
	 * Used by consumables in subState 4. Value 0 waits for a confirm to apply the item. Value 1
	 * shows the outcome and waits for a confirm to go back to the list.
	 */
	private int confirmState = 0;
	/**
	 * offsetY and offsetX are the top-left corner of the background image iconImages[2] centred on
	 * the screen. They are recomputed at the start of every paint and used by all page drawers.
	 */
	private int offsetY = 0;
	private int offsetX = 0;
	/**
	 * Width of the hero picker dialog. drawHeroPicker centres it on x 160, so a width of 150 spans
	 * x 85 to 235.
	 */
	private int dialogWidth = 150;
	/** 页面: 0装备, 1状态, 2物品, 3商店, 4队伍, 5任务 */
	private int mode = 0;
	/**
	 * Filter read by buildItemList: 0 keeps equipment of category 0, 1 keeps categories 1 and 2, 2
	 * keeps category 3.
	 */
	private int listMode = 0;
	/**
	 * On the status page this is true while the equipment-change flow is open. It also turns on
	 * the arrow animation in drawStatusPage.
	 */
	private boolean subMenuOpen = false;
	/**
	 * Units chosen in the sell dialog. The quantity handlers keep it between 1 and the owned
	 * count.
	 */
	private int quantity = 0;
	/**
	 * Wrapped description lines fed to the scroller. A null value means nothing scrolls, and most
	 * drawers check for it before indexing.
	 */
	private String[] descLines = null;
	private GameCanvas game;
	/**
	 * Equipment entries filtered by listMode and rebuilt by buildItemList. It is null when no
	 * inventory entry matches.
	 */
	private ItemEntry[] items = null;

	/**
	 * Only stores references. The three cursor fields are zeroed and every other field keeps its
	 * initializer, so the panel opens on page 0 with no description until update loads one.
	 */
	ItemPanel(GameCanvas game, Image[] uiImgs, Image[] iconStrip,
			Image eqResImg) {
		this.game = game;
		this.cursorRow = 0;
		this.scrollOffset = 0;
		this.selectedSlot = 0;
		uiImages = uiImgs;
		itemSheet = eqResImg;
		iconImages = iconStrip;
	}

	/**
	 * Draws one 75x16 stat cell: a filled background, a white outer border, a black inner border
	 * inset by one pixel, and a 43x11 value area starting 30 pixels in, which leaves room for a
	 * label icon. It is static because it uses only its arguments.
	 */
	private static void drawStatBox(Graphics g, int x, int y) {
		g.setColor(33000);
		g.fillRect(x, y, 75, 16);
		g.setColor(16777215);
		g.drawRect(x, y, 75, 16);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, 73, 14);
		g.setColor(4245752);
		g.fillRect(x + 30, y + 3, 43, 11);
	}

	/**
	 * Draws one frame: the shared background, tabs, counters and frame, then the page chosen by
	 * mode. Some page drawers advance animation counters as they draw, so how often paint is
	 * called sets the speed of scrolling text, arrows and prompts.
	 */
	public final void paint(Graphics g) {
		// Centres the background on the 320x240 screen. For example, a 180x200 image gives offsetX
		// 70 and offsetY 20.
		offsetY = (240 - iconImages[2].getHeight()) / 2;
		offsetX = (320 - iconImages[2].getWidth()) / 2;
		g.drawImage(iconImages[2], offsetX, offsetY, 0);
		// Six page tabs, one per mode value. Each tab is clipped to 29x16 and the tabs are placed
		// width - 1 apart, so neighbours overlap by a pixel. iconImages[0] holds two 16-pixel-high
		// tab states stacked vertically.
		for (int i = 0; i < 6; i++) {
			g.setClip(offsetX + 6 + i * (iconImages[0].getWidth() - 1),
					offsetY + 16, 29, 16);
			// The current page's tab is drawn 16 pixels higher, so the clip shows the lower state
			// of the image; every other tab shows the upper state.
			if (i == mode) {
				g.drawImage(iconImages[0], offsetX + 7 + i
						* (iconImages[0].getWidth() - 1), offsetY + 16 - 16, 0);
			} else {
				g.drawImage(iconImages[0], offsetX + 7 + i
						* (iconImages[0].getWidth() - 1), offsetY + 16, 0);
			}
		}
		GraphicsUtil.resetClip(g);
		// Drawn after the tab loop, at a point inside the tab row.
		g.drawImage(iconImages[3], offsetX + 9, offsetY + 18, 0);
		// 金币
		g.drawImage(uiImages[6], offsetX + 6 - 1, offsetY + 186, 20);
		// Unclipped corner pieces around the counters row near offsetY + 186. They use MIDP anchor
		// codes 20 and 24, TOP|LEFT and TOP|RIGHT, on the two sides.
		g.drawImage(uiImages[7], offsetX + 170 + 1, offsetY + 186, 24);
		g.drawImage(uiImages[8], offsetX + 6 - 1 + uiImages[6].getWidth() + 5,
				offsetY + 186 + 15, 36);
		// Gold is drawn through GraphicsUtil.drawText with iconImages[9], the same image that
		// draws every number in this panel.
		GraphicsUtil.drawText(g, "" + game.party.gold, iconImages[9], offsetX + 6 - 1
				+ uiImages[6].getWidth() + 20, offsetY + 186 + 7, 20);
		// 令牌
		g.setClip(panelX - uiImages[7].getWidth() + 123,
				panelY - 37 + panelHeight + 45, 15, 15);
		// The clip is 15 pixels wide and the sheet is shifted left by 180, which shows the cell at
		// offset 180: cell 12 in the 15-pixel grid used by the slot drawers. The token count is
		// printed 50 pixels to the right of the gold value.
		g.drawImage(itemSheet, panelX - uiImages[7].getWidth() + 123 - 180,
				panelY - 37 + panelHeight + 45, 20);
		GraphicsUtil.drawText(g, "" + game.party.tokens, iconImages[9], offsetX + 6 - 1
				+ uiImages[6].getWidth() + 70, offsetY + 186 + 7, 20);

		// The frame is sized from the background image, so swapping iconImages[2] for an image of
		// another size moves the frame along with it.
		GraphicsUtil.drawFrame(g, uiImages, offsetX, offsetY,
				iconImages[2].getWidth(), iconImages[2].getHeight());
		GraphicsUtil.resetClip(g);
		// Any mode outside 0..5 draws only the shared chrome.
		switch (mode) {
		case 0:
			drawEquipPage(g);
			break;
		case 1:
			drawStatusPage(g);
			break;
		case 2:
			drawItemPage(g);
			break;
		case 3:
			drawShopPage(g);
			break;
		case 4:
			drawTeamPage(g);
			break;
		case 5:
			drawQuestPage(g);
			break;
		}
	}

	/**
	 * Draws the overview for selectedHero: portrait, name sprite, four bars and six stat boxes. It
	 * then draws the overlay for menuState: a menu, the equipment-change view, the skill list or
	 * the stats popup. menuState 0 adds nothing, and every value is read from game.party through
	 * partyIds[selectedHero].
	 */
	private void drawEquipPage(Graphics g) {
		GraphicsUtil.resetClip(g);
		g.setColor(16777215);
		g.drawRect(offsetX + 7, offsetY + 32, 162, 87);
		g.drawLine(offsetX + 78, offsetY + 33, offsetX + 78, offsetY + 119);
		g.drawRect(offsetX + 7, offsetY + 119, 162, 53);
		g.drawLine(offsetX + 7, offsetY + 119 + 19 - 4, offsetX + 162 + 7,
				offsetY + 119 + 19 - 4);
		g.drawLine(offsetX + 7, offsetY + 119 + 38 - 4, offsetX + 162 + 7,
				offsetY + 119 + 38 - 4);
		drawStatBox(g, offsetX + 11, offsetY + 126);
		drawStatBox(g, offsetX + 11, offsetY + 126 + 19);
		drawStatBox(g, offsetX + 11, offsetY + 126 + 19 + 19);
		drawStatBox(g, offsetX + 90, offsetY + 126);
		drawStatBox(g, offsetX + 90, offsetY + 126 + 19);
		drawStatBox(g, offsetX + 90, offsetY + 126 + 19 + 19);
		GraphicsUtil.resetClip(g);
		// The file name is built from the hero id; id 2 loads /head/2.png. The image is loaded on
		// each call and drawn with anchor 36 (BOTTOM|LEFT), so its bottom edge sits on the divider
		// at offsetY + 119.
		g.drawImage(GraphicsUtil.loadImage("/head/"
				+ game.party.partyIds[selectedHero] + ".png"),
				offsetX + 6, offsetY + 119, 36);
		GraphicsUtil.resetClip(g);
		// iconImages[5] is a horizontal strip of four figures. The source x is width * id / 4, so
		// hero id 3 in a 200-pixel strip starts at x 150.
		GraphicsUtil.drawRegion(g, iconImages[5], offsetX + 14 + 55, offsetY + 77,
				iconImages[5].getWidth() * game.party.partyIds[selectedHero] / 4, 0,
				iconImages[5].getWidth() / 4, iconImages[5].getHeight(), 3);
		// The two switch arrows appear only when there is another member to switch to. Each arrow
		// is one half of uiImages[9].
		if (game.party.partyIds.length > 1) {
			GraphicsUtil.drawRegion(g, uiImages[9], offsetX + 8 + 55, offsetY + 105,
					uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth(),
					uiImages[9].getHeight(), 20);
			GraphicsUtil.drawRegion(g, uiImages[9], offsetX + 8 + 55, offsetY + 35,
					0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
		}
		// 等级
		g.drawImage(iconImages[6], panelX + 90 - 5, panelY + 14 - 5, 0);
		GraphicsUtil.drawText(g, "" + game.party.level(game.party.partyIds[selectedHero]),
				iconImages[9], panelX + 145 - 5, panelY + 24 - 5, 24);
		GraphicsUtil.resetClip(g);
		// Four labels taken from the top row of iconImages[7], a grid four cells wide and two
		// high. Each pass clips one cell and shifts the image left by i cells; the rows are half
		// the image height plus 2 pixels apart.
		for (int i = 0; i < 4; i++) {
			g.setClip(offsetX + 80, offsetY + 38 + 20 + i
					* iconImages[7].getHeight() / 2 + (i << 1),
					iconImages[7].getWidth() / 4, iconImages[7].getHeight() / 2);
			g.drawImage(iconImages[7], offsetX + 80 - i
					* iconImages[7].getWidth() / 4, offsetY + 38 + 20 + i
					* iconImages[7].getHeight() / 2 + (i << 1), 0);
		}
		// Same grid, bottom row: the image is raised by half its height. The labels are laid out
		// two per row, with i % 2 picking the column 79 pixels apart and i / 2 the row 19 pixels
		// apart, which matches the stat boxes.
		for (int i = 0; i < 4; i++) {
			g.setClip(offsetX + 15 + i % 2 * 79, offsetY + 128 + i / 2 * 19,
					iconImages[7].getWidth() / 4, iconImages[7].getHeight() / 2);
			g.drawImage(iconImages[7], offsetX + 15 - i
					* iconImages[7].getWidth() / 4 + i % 2 * 79, offsetY + 128
					- iconImages[7].getHeight() / 2 + i / 2 * 19, 0);
		}
		// The two halves of iconImages[13] label the third row of stat boxes, bottom-aligned with
		// the row 51 pixels below offsetY + 128.
		for (int i = 0; i < 2; i++) {
			g.setClip(offsetX + 15 + i % 2 * 79, offsetY + 128 + 51
					- iconImages[13].getHeight(),
					iconImages[13].getWidth() / 2, iconImages[13].getHeight());
			g.drawImage(iconImages[13], offsetX + 15 + i % 2 * 79 - i
					* iconImages[13].getWidth() / 2, offsetY + 128 + 51
					- iconImages[13].getHeight(), 0);
		}
		GraphicsUtil.resetClip(g);
		// 人物属性数值
		GraphicsUtil.drawText(g, game.party.atk(game.party.partyIds[selectedHero]) + "/"
				+ game.party.maxAtk(game.party.partyIds[selectedHero]), iconImages[9],
				offsetX + 79 + 5, offsetY + 131, 24);
		GraphicsUtil.drawText(g, "" + game.party.crit(game.party.partyIds[selectedHero]),
				iconImages[9], offsetX + 157 + 5, offsetY + 131, 24);
		GraphicsUtil.drawText(g, "" + game.party.def(game.party.partyIds[selectedHero]),
				iconImages[9], offsetX + 79 + 5, offsetY + 128 + 22, 24);
		GraphicsUtil.drawText(g, "" + game.party.agi(game.party.partyIds[selectedHero]),
				iconImages[9], offsetX + 157 + 5, offsetY + 128 + 22, 24);
		GraphicsUtil.drawText(g, "" + game.party.skillPoints, iconImages[9],
				offsetX + 79 + 5, offsetY + 128 + 22 + 19, 24);

		// portraitFrames picks a 25x13 cell from iconImages[15], a grid three cells wide. Frame 4
		// gives column 4 % 3 = 1 and row 4 / 3 = 1, so the image is shifted by (-25, -13).
		int frame = game.party.portraitFrames[game.party.partyIds[selectedHero]];
		g.setClip(offsetX + 130, offsetY + 128 + 19 + 19, 25, 13);
		g.drawImage(iconImages[15], offsetX + 130 - frame % 3 * 25, offsetY
				+ 128 + 19 + 19 - frame / 3 * 13, 0);
		GraphicsUtil.resetClip(g);
		// 生命条
		g.setClip(offsetX + 106, offsetY + 60 - 1, iconImages[8].getWidth(),
				iconImages[8].getHeight() / 5);
		// iconImages[8] holds five bar strips stacked vertically, each a fifth of its height.
		// Strip 4 is drawn first at full width as the empty background; strip 0 is then drawn
		// through a clip cut to the filled part.
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 60 - 1 - 4
				* (iconImages[8].getHeight() / 5), 0);
		// The fill width is full width * hp / maxHp in integer maths. A 50-pixel bar with 30 of
		// 120 hp fills 12 pixels. maxHp must be non-zero, or the division throws.
		g.setClip(offsetX + 106, offsetY + 60 - 1, iconImages[8].getWidth()
				* game.party.hp(game.party.partyIds[selectedHero])
				/ game.party.maxHp(game.party.partyIds[selectedHero]),
				iconImages[8].getHeight() / 5);
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 60 - 1, 0);
		// The current value with its slash and the maximum are drawn at the same x with anchor
		// codes 24 and 20, so the two parts meet there.
		GraphicsUtil.drawText(g, game.party.hp(game.party.partyIds[selectedHero]) + "/",
				iconImages[9], offsetX + 108 + 30, offsetY + 61, 24);
		GraphicsUtil.drawText(g, "" + game.party.maxHp(game.party.partyIds[selectedHero]),
				iconImages[9], offsetX + 108 + 30, offsetY + 61, 20);
		// 爆气条
		g.setClip(offsetX + 106, offsetY + 58 + 16, iconImages[8].getWidth(),
				iconImages[8].getHeight() / 5);
		// Second bar: strip 1 fills it, drawn one strip height higher so that strip lands in the
		// clip, and its width comes from mp / maxMp.
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 58 + 16 - 4
				* (iconImages[8].getHeight() / 5), 0);
		g.setClip(offsetX + 106, offsetY + 58 + 16, iconImages[8].getWidth()
				* game.party.mp(game.party.partyIds[selectedHero])
				/ game.party.maxMp(game.party.partyIds[selectedHero]),
				iconImages[8].getHeight() / 5);
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 58 + 16
				- iconImages[8].getHeight() / 5, 0);
		GraphicsUtil.drawText(g, game.party.mp(game.party.partyIds[selectedHero]) + "/",
				iconImages[9], offsetX + 108 + 30, offsetY + 60 + 16, 24);
		GraphicsUtil.drawText(g, "" + game.party.maxMp(game.party.partyIds[selectedHero]),
				iconImages[9], offsetX + 108 + 30, offsetY + 60 + 16, 20);
		// 经验条
		g.setClip(offsetX + 106, offsetY + 57 + 16 + 16, iconImages[8].getWidth(),
				iconImages[8].getHeight() / 5);
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 57 + 16 + 16 - 4
				* (iconImages[8].getHeight() / 5), 0);
		// Experience is scaled against a fixed 100 rather than a per-hero maximum, so exp 40 fills
		// 40 percent of the bar. The label prints a literal 100 to match.
		g.setClip(offsetX + 106, offsetY + 57 + 16 + 16, iconImages[8].getWidth()
				* game.party.exp(game.party.partyIds[selectedHero]) / 100,
				iconImages[8].getHeight() / 5);
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 57 + 16 + 16
				- 2 * iconImages[8].getHeight() / 5, 0);
		GraphicsUtil.drawText(g, game.party.exp(game.party.partyIds[selectedHero]) + "/",
				iconImages[9], offsetX + 108 + 30, offsetY + 60 + 16 + 15, 24);
		GraphicsUtil.drawText(g, "100", iconImages[9], offsetX + 108 + 30,
				offsetY + 60 + 16 + 15, 20);
		// 第四条
		g.setClip(offsetX + 106, offsetY + 63 + 16 + 16 + 9, iconImages[8].getWidth(),
				iconImages[8].getHeight() / 5);
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 63 + 16 + 16 + 9 - 4
				* (iconImages[8].getHeight() / 5), 0);
		// Fourth bar: strip 3, filled by sp / spMax. spMax must be non-zero for the same reason as
		// maxHp.
		g.setClip(offsetX + 106, offsetY + 63 + 16 + 16 + 9, iconImages[8].getWidth()
				* game.party.sp(game.party.partyIds[selectedHero])
				/ game.party.spMax(game.party.partyIds[selectedHero]),
				iconImages[8].getHeight() / 5);
		g.drawImage(iconImages[8], offsetX + 106, offsetY + 63 + 16 + 16 + 9
				- 3 * iconImages[8].getHeight() / 5, 0);
		GraphicsUtil.drawText(g, game.party.sp(game.party.partyIds[selectedHero]) + "/",
				iconImages[9], offsetX + 108 + 30, offsetY + 65 + 16 + 16 + 9, 24);
		GraphicsUtil.drawText(g, "" + game.party.spMax(game.party.partyIds[selectedHero]),
				iconImages[9], offsetX + 108 + 30, offsetY + 65 + 16 + 16 + 9, 20);
		switch (menuState) {
		case 1:
			drawMenuList(g, skillNames.length, subCursor, skillNames);
			return;
		case 2: {
			// Covers the overview with a panel 20 pixels taller than the list panel. It then shows
			// the hero's face and name cells, taken from iconImages[4] and iconImages[10], which
			// hold one row per hero id.
			GraphicsUtil.drawBox(g, panelX - 1, panelY - 20, panelWidth + 2,
					panelHeight + 1 + 20, 8079122, 8079122, 8079122, 0);
			GraphicsUtil.drawRegion(g, iconImages[4], 140, panelY - 10 - 1 + 3, 0,
					iconImages[4].getHeight() * game.party.partyIds[selectedHero] / 4,
					iconImages[4].getWidth(), iconImages[4].getHeight() / 4, 17);
			GraphicsUtil.drawRegion(g, iconImages[10], 188, panelY - 10 + 3, 0,
					iconImages[10].getHeight() * game.party.partyIds[selectedHero] / 4,
					iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 17);
			if (game.party.partyIds.length > 1) {
				// animPhase counts 0..5 and pushes both arrows outward by that many pixels on each
				// paint, which makes them pulse. The counter is shared with the other drawers that
				// animate arrows.
				animPhase++;
				if (animPhase > 5) {
					animPhase = 0;
				}
				GraphicsUtil.drawRegion(g, iconImages[14],
						(320 - iconImages[10].getWidth()) / 2 - 25 - animPhase,
						panelY - 5, 0, 0, iconImages[14].getWidth() / 2,
						iconImages[14].getHeight(), 24);
				GraphicsUtil.drawRegion(g, iconImages[14],
						(320 + iconImages[10].getWidth()) / 2 + 28 + animPhase,
						panelY - 5, iconImages[14].getWidth() / 2, 0,
						iconImages[14].getWidth() / 2, iconImages[14].getHeight(), 20);
			}
			// Background for four rows: a 20x20 icon box and a 79-pixel name box two pixels to its
			// right.
			for (int i = 0; i < 4; i++) {
				GraphicsUtil.drawBox(g, slotX + 25, slotY + i * slotSpacing, 20, 20,
						2627604, 4529943, 16627763, 4529943);
				GraphicsUtil.drawBox(g, slotX + 25 + 16 + 4 + 2, slotY + i * slotSpacing,
						79, 20, 10117927, 4529943, 16627763, 4529943);
			}
			// Slots come from the hero's row of equipSlots, chosen by equipRow. Slot 0 shows icon
			// cell equipBase(hero); slots 1 to 3 show cells 3, 4 and 5 (i + 2). Each row's name is
			// highlighted when it equals selectedSlot.
			for (int i = 0; i < 4; i++) {
				if (game.party.equipSlots != null) {
					if (i == 0) {
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].id != -1) {
							if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].locked != 1) {
								drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing, i,
										game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
										itemSheet, i + game.party.equipBase(game.party.partyIds[selectedHero]), null);
							} else {
								drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing, i,
										game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
										itemSheet, i + game.party.equipBase(game.party.partyIds[selectedHero]), null);
							}
						} else {
							drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing, i,
									game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
									itemSheet, i + game.party.equipBase(game.party.partyIds[selectedHero]), null);
						}
					} else {
						drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing, i,
								game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
								itemSheet, i + 2, null);
					}
				}
			}
			g.setColor(11906737);
			g.drawImage(iconImages[11], offsetX + 8, offsetY + 153, 0);
			if (actionState == 0 && descLines != null) {
				g.setClip(panelX, textY, panelWidth, 20);
				g.setColor(16777215);
				g.drawString(descLines[textIndex], 160, textY + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
				if (textIndex < descLines.length - 1) {
					g.drawString(descLines[textIndex + 1], 160, textY + 20
							+ textOffsetY, Graphics.TOP | Graphics.HCENTER);
				} else if (textIndex == descLines.length - 1) {
					g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
				// For 20 paints the text holds still; then it rises one pixel per paint. Once
				// textOffsetY passes -20 the next line becomes current. Starting from 0, the
				// offset reaches -21 on the 41st paint, so each line lasts 41 paints.
				frameCounter++;
				if (frameCounter > 20) {
					textOffsetY--;
					if (textOffsetY < -20) {
						textIndex++;
						frameCounter = 0;
						textOffsetY = 0;
						if (textIndex > descLines.length - 1) {
							textIndex = 0;
						}
					}
				}
			}
			// Replacement list. Row 0 is the unequip label, and rows 1..n show bag entries from
			// scrollOffset onward, with at most four bag rows.
			if (actionState == 1) {
				try {
					int rows = 0;
					// Bag rows are counted only when targets exists. With targets null the list
					// holds only the unequip row, and the keyNext handler uses the same count.
					if (game.party.targets != null) {
						rows = game.party.bag.length > 4 ? 4 : game.party.bag.length;
					}
					rows++; // 卸下
					GraphicsUtil.resetClip(g);
					// The box is 25 pixels per row plus 15, centred on y 120. Five rows give a
					// height of 140, a top of 50 and the first row's text at 55 + 5.
					int selBoxHeight = rows * 25 + 15;
					int symbolStartY = 120 - selBoxHeight / 2 + 5;
					GraphicsUtil.drawPanel(g, uiImages, 8079122, 85,
							120 - selBoxHeight / 2, 150, selBoxHeight);
					// Highlight bar under the cursor row, moving 25 pixels per row.
					GraphicsUtil.drawBox(g, 115, symbolStartY + 25 * cursorRow, 90, 25,
							8079122, 8079122, 3610932, 3610932);
					for (int row = 0; row < rows; row++) {
						if (row == 0) {
							if (cursorRow != row) {
								g.setColor(0);
								g.drawString("\u5378\u4e0b", 160, symbolStartY + row * 25 + 5,
										Graphics.TOP | Graphics.HCENTER);
							} else {
								GraphicsUtil.drawTextColored(g, "\u5378\u4e0b", 160,
										symbolStartY + row * 25 + 5, 7546642, 16777215, 17);
							}
						} else if (game.party.bag[row - 1 + scrollOffset].locked != 1) {
							if (cursorRow != row) {
								g.setColor(0);
								g.drawString(game.party.bag[row - 1 + scrollOffset].name, 160,
										symbolStartY + row * 25 + 5, Graphics.TOP | Graphics.HCENTER);
							} else {
								GraphicsUtil.drawTextColored(g, game.party.bag[row - 1 + scrollOffset].name,
										160, symbolStartY + row * 25 + 5, 7546642, 16777215, 17);
							}
						} else if (cursorRow != row) {
							g.setColor(0);
							g.drawString(game.party.bag[row - 1 + scrollOffset].name, 160,
									symbolStartY + row * 25 + 5, Graphics.TOP | Graphics.HCENTER);
						} else {
							GraphicsUtil.drawTextColored(g, game.party.bag[row - 1 + scrollOffset].name,
									160, symbolStartY + row * 25 + 5, 7546642, 16777215, 17);
						}
					}
					return;
				} catch (Exception ex) {
					GraphicsUtil.logError("\u5c55\u5f00\u88c5\u5907\u51fa\u9519" + ex);
					return;
				}
			}
			if (actionState == 2) {
				try {
					if (game.party.targets != null) {
						// 更换后的属性与当前属性之差
						int changeInAttack = game.party.previewAtk(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.atk(game.party.partyIds[selectedHero]);
						int changeInMaxAttack = game.party.previewMaxAtk(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.maxAtk(game.party.partyIds[selectedHero]);
						int changeInMaxHp = game.party.previewMaxHp(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.maxHp(game.party.partyIds[selectedHero]);
						int changeInMaxMp = game.party.previewMaxMp(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.maxMp(game.party.partyIds[selectedHero]);
						int changeInDefense = game.party.previewDef(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.def(game.party.partyIds[selectedHero]);
						int changeInCritical = game.party.previewCrit(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.crit(game.party.partyIds[selectedHero]);
						int changeInDodge = game.party.previewAgi(
								game.party.partyIds[selectedHero], selectedSlot,
								game.party.targets[cursorRow + scrollOffset - 1][0],
								game.party.targets[cursorRow + scrollOffset - 1][1])
								- game.party.agi(game.party.partyIds[selectedHero]);
						// The popup gets signed deltas, such as +5/+8 for attack, and shows no
						// switch arrows.
						drawStatPopup(g, game.party.partyIds[selectedHero], false,
								formatSigned(changeInAttack) + "/" + formatSigned(changeInMaxAttack),
								formatSigned(changeInMaxHp), formatSigned(changeInMaxMp),
								formatSigned(changeInDefense), formatSigned(changeInCritical),
								formatSigned(changeInDodge));
					}
					return;
				} catch (Exception ex) {
					GraphicsUtil.logError("\u88c5\u5907\u5c5e\u6027\u53d8\u5316\u51fa\u9519" + ex);
					return;
				}
			}
			return;
		}
		case 3:
			try {
				// Skill list showing at most four rows from scrollOffset. Locked skills show icon
				// cell 10; the rest show iconOffset + 7.
				int length = game.party.skills[game.party.partyIds[selectedHero]].length;
				int rows = length > 4 ? 4 : length;
				GraphicsUtil.drawBox(g, panelX - 1, panelY - 20, panelWidth + 2,
						panelHeight + 1 + 20, 8079122, 8079122, 8079122, 0);
				GraphicsUtil.drawRegion(g, iconImages[4], 140, panelY - 10 - 1 + 3, 0,
						iconImages[4].getHeight() * game.party.partyIds[selectedHero] / 4,
						iconImages[4].getWidth(), iconImages[4].getHeight() / 4, 17);
				GraphicsUtil.drawRegion(g, iconImages[10], 188, panelY - 10 + 3, 0,
						iconImages[10].getHeight() * game.party.partyIds[selectedHero] / 4,
						iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 17);
				if (game.party.partyIds.length > 1) {
					animPhase++;
					if (animPhase > 5) {
						animPhase = 0;
					}
					GraphicsUtil.drawRegion(g, iconImages[14],
							(320 - iconImages[10].getWidth()) / 2 - 25 - animPhase,
							panelY - 5, 0, 0, iconImages[14].getWidth() / 2,
							iconImages[14].getHeight(), 24);
					GraphicsUtil.drawRegion(g, iconImages[14],
							(320 + iconImages[10].getWidth()) / 2 + 28 + animPhase,
							panelY - 5, iconImages[14].getWidth() / 2, 0,
							iconImages[14].getWidth() / 2, iconImages[14].getHeight(), 20);
				}
				for (int i = 0; i < 4; i++) {
					GraphicsUtil.drawBox(g, slotX + 25, slotY + i * slotSpacing, 20, 20,
							2627604, 4529943, 16627763, 4529943);
					GraphicsUtil.drawBox(g, slotX + 25 + 16 + 4 + 2, slotY + i * slotSpacing,
							79, 20, 10117927, 4529943, 16627763, 4529943);
				}
				for (int i = 0; i < rows; i++) {
					if (game.party.skills[game.party.partyIds[selectedHero]][i + scrollOffset].locked == 1) {
						drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing, i,
								game.party.skills[game.party.partyIds[selectedHero]][i + scrollOffset].name,
								itemSheet, 10, null);
					} else {
						drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing, i,
								game.party.skills[game.party.partyIds[selectedHero]][i + scrollOffset].name,
								itemSheet,
								game.party.skills[game.party.partyIds[selectedHero]][i + scrollOffset].iconOffset + 7,
								null);
					}
				}
				g.setColor(11906737);
				g.drawImage(iconImages[11], offsetX + 8, offsetY + 153, 0);
				// Same scroller as the equipment-change view, with black text. It runs whenever a
				// description is loaded.
				if (descLines != null) {
					g.setClip(panelX, textY, panelWidth, 20);
					g.setColor(0);
					g.drawString(descLines[textIndex], 160, textY + textOffsetY,
							Graphics.TOP | Graphics.HCENTER);
					if (textIndex < descLines.length - 1) {
						g.drawString(descLines[textIndex + 1], 160, textY + 20
								+ textOffsetY, Graphics.TOP | Graphics.HCENTER);
					} else if (textIndex == descLines.length - 1) {
						g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
								Graphics.TOP | Graphics.HCENTER);
					}
					frameCounter++;
					if (frameCounter > 20) {
						textOffsetY--;
						if (textOffsetY < -20) {
							textIndex++;
							frameCounter = 0;
							textOffsetY = 0;
							if (textIndex > descLines.length - 1) {
								textIndex = 0;
							}
						}
					}
				}
				return;
			} catch (Exception ex) {
				GraphicsUtil.logError("\u67e5\u770b\u6280\u80fd\u51fa\u9519" + ex);
				break;
			}
		case 4:
			// Stats popup with absolute values and animated arrows for switching heroes.
			drawStatPopup(g, game.party.partyIds[selectedHero], true,
					"" + game.party.atk(game.party.partyIds[selectedHero]) + "/"
							+ game.party.maxAtk(game.party.partyIds[selectedHero]),
					"" + game.party.maxHp(game.party.partyIds[selectedHero]),
					"" + game.party.maxMp(game.party.partyIds[selectedHero]),
					"" + game.party.def(game.party.partyIds[selectedHero]),
					"" + game.party.crit(game.party.partyIds[selectedHero]),
					"" + game.party.agi(game.party.partyIds[selectedHero]));
			return;
		}
	}

	/**
	 * Status page: the same face and name header and the same equipment rows as the
	 * equipment-change view, moved 12 pixels down. It also has the same replacement list and
	 * preview overlays, driven by actionState. The side arrows animate only while subMenuOpen is
	 * true.
	 */
	private void drawStatusPage(Graphics g) {
		GraphicsUtil.resetClip(g);
		g.setColor(16777215);
		g.drawRect(offsetX + 7, offsetY + 32, 162, 25);
		g.drawRect(offsetX + 7, offsetY + 25 + 32, 162, 92);
		g.drawRect(offsetX + 7, offsetY + 26 + 32 + 91, 162, 31);

		GraphicsUtil.drawRegion(g, iconImages[4], 140, offsetY + 35 - 1 + 4, 0,
				iconImages[4].getHeight() * game.party.partyIds[selectedHero] / 4,
				iconImages[4].getWidth(), iconImages[4].getHeight() / 4, 17);
		GraphicsUtil.drawRegion(g, iconImages[10], 188, offsetY + 35 + 4, 0,
				iconImages[10].getHeight() * game.party.partyIds[selectedHero] / 4,
				iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 17);
		if (subMenuOpen) {
			animPhase++;
			if (animPhase > 5) {
				animPhase = 0;
			}
			GraphicsUtil.drawRegion(g, iconImages[14], 107 - animPhase,
					offsetY + 35 - 1 + 6, 0, 0, iconImages[14].getWidth() / 2,
					iconImages[14].getHeight(), 17);
			GraphicsUtil.drawRegion(g, iconImages[14], 213 + animPhase,
					offsetY + 35 - 1 + 6, iconImages[14].getWidth() / 2, 0,
					iconImages[14].getWidth() / 2, iconImages[14].getHeight(), 17);
		}
		// The extra 12 pixels leave room for the taller header box drawn above.
		for (int i = 0; i < 4; i++) {
			GraphicsUtil.drawBox(g, slotX + 25, slotY + i * slotSpacing + 12, 20, 20,
					2627604, 4529943, 16627763, 4529943);
			GraphicsUtil.drawBox(g, slotX + 25 + 16 + 4 + 2, slotY + i * slotSpacing + 12,
					79, 20, 10117927, 4529943, 16627763, 4529943);
		}
		for (int i = 0; i < 4; i++) {
			if (game.party.equipSlots != null) {
				if (i == 0) {
					if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].id != -1) {
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].locked != 1) {
							drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing + 12, i,
									game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
									itemSheet, i + game.party.equipBase(game.party.partyIds[selectedHero]), null);
						} else {
							drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing + 12, i,
									game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
									itemSheet, i + game.party.equipBase(game.party.partyIds[selectedHero]), null);
						}
					} else {
						drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing + 12, i,
								game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
								itemSheet, i + game.party.equipBase(game.party.partyIds[selectedHero]), null);
					}
				} else {
					drawSelectedItemSlot(g, slotX + 25, slotY + i * slotSpacing + 12, i,
							game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][i].name,
							itemSheet, i + 2, null);
				}
			}
		}
		g.setColor(11906737);
		g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);
		// Black scroller, drawn only while actionState is 0, so the list and preview states hide
		// it.
		if (actionState == 0 && descLines != null) {
			g.setClip(panelX, textY, panelWidth, 20);
			g.setColor(0);
			g.drawString(descLines[textIndex], 160, textY + textOffsetY,
					Graphics.TOP | Graphics.HCENTER);
			if (textIndex < descLines.length - 1) {
				g.drawString(descLines[textIndex + 1], 160, textY + 20 + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			} else if (textIndex == descLines.length - 1) {
				g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			}
			frameCounter++;
			if (frameCounter > 20) {
				textOffsetY--;
				if (textOffsetY < -20) {
					textIndex++;
					frameCounter = 0;
					textOffsetY = 0;
					if (textIndex > descLines.length - 1) {
						textIndex = 0;
					}
				}
			}
		}
		// Same replacement list as drawEquipPage, fed by the same party fields and cursor.
		if (actionState == 1) {
			try {
				int rows = 0;
				if (game.party.targets != null) {
					rows = game.party.bag.length > 4 ? 4 : game.party.bag.length;
				}
				rows++; // 卸下
				GraphicsUtil.resetClip(g);
				int selBoxHeight = rows * 25 + 15;
				int symbolStartY = 120 - selBoxHeight / 2 + 5;
				GraphicsUtil.drawPanel(g, uiImages, 8079122, 85,
						120 - selBoxHeight / 2, 150, selBoxHeight);
				GraphicsUtil.drawBox(g, 115, symbolStartY + 25 * cursorRow, 90, 25,
						8079122, 8079122, 3610932, 3610932);
				for (int row = 0; row < rows; row++) {
					if (row == 0) {
						if (cursorRow != row) {
							g.setColor(0);
							g.drawString("\u5378\u4e0b", 160, symbolStartY + row * 25 + 5,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							GraphicsUtil.drawTextColored(g, "\u5378\u4e0b", 160,
									symbolStartY + row * 25 + 5, 7546642, 16777215, 17);
						}
					} else if (game.party.bag[row - 1 + scrollOffset].locked != 1) {
						if (cursorRow != row) {
							g.setColor(0);
							g.drawString(game.party.bag[row - 1 + scrollOffset].name, 160,
									symbolStartY + row * 25 + 5, Graphics.TOP | Graphics.HCENTER);
						} else {
							GraphicsUtil.drawTextColored(g, game.party.bag[row - 1 + scrollOffset].name,
									160, symbolStartY + row * 25 + 5, 7546642, 16777215, 17);
						}
					} else if (cursorRow != row) {
						g.setColor(0);
						g.drawString(game.party.bag[row - 1 + scrollOffset].name, 160,
								symbolStartY + row * 25 + 5, Graphics.TOP | Graphics.HCENTER);
					} else {
						GraphicsUtil.drawTextColored(g, game.party.bag[row - 1 + scrollOffset].name,
								160, symbolStartY + row * 25 + 5, 7546642, 16777215, 17);
					}
				}
				return;
			} catch (Exception ex) {
				GraphicsUtil.logError("\u5c55\u5f00\u88c5\u5907\u51fa\u9519" + ex);
				return;
			}
		}
		// Same stat preview as drawEquipPage. It needs cursorRow + scrollOffset of at least 1,
		// which the confirm handler guarantees by sending row 0 to the unequip path.
		if (actionState == 2) {
			try {
				if (game.party.targets != null) {
					// 更换后的属性与当前属性之差
					int changeInAttack = game.party.previewAtk(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.atk(game.party.partyIds[selectedHero]);
					int changeInMaxAttack = game.party.previewMaxAtk(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.maxAtk(game.party.partyIds[selectedHero]);
					int changeInMaxHp = game.party.previewMaxHp(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.maxHp(game.party.partyIds[selectedHero]);
					int changeInMaxMp = game.party.previewMaxMp(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.maxMp(game.party.partyIds[selectedHero]);
					int changeInDefense = game.party.previewDef(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.def(game.party.partyIds[selectedHero]);
					int changeInCritical = game.party.previewCrit(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.crit(game.party.partyIds[selectedHero]);
					int changeInDodge = game.party.previewAgi(
							game.party.partyIds[selectedHero], selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1])
							- game.party.agi(game.party.partyIds[selectedHero]);
					drawStatPopup(g, game.party.partyIds[selectedHero], false,
							formatSigned(changeInAttack) + "/" + formatSigned(changeInMaxAttack),
							formatSigned(changeInMaxHp), formatSigned(changeInMaxMp),
							formatSigned(changeInDefense), formatSigned(changeInCritical),
							formatSigned(changeInDodge));
				}
				return;
			} catch (Exception ex) {
				GraphicsUtil.logError("\u88c5\u5907\u5c5e\u6027\u53d8\u5316\u51fa\u9519" + ex);
				return;
			}
		}
	}

	/**
	 * Puts an explicit plus sign on zero and positive values: 5 gives "+5", 0 gives "+0", and -3
	 * gives "-3", with the minus coming from the int itself.
	 */
	private static String formatSigned(int value) {
		return value >= 0 ? "+" + value : "" + value;
	}

	/**
	 * Centred panel with the hero's name cell, six label and value rows, and two button labels.
	 * The values arrive as finished strings, so the same popup shows either absolute stats or
	 * signed deltas.
	 */
	private void drawStatPopup(Graphics g, int heroPartyId, boolean showArrows,
			String attackValue, String hpValue, String mpValue,
			String defenseValue, String critValue, String dodgeValue) {
		// The line height is the pixel width of one wide glyph plus 3, treating the font's square
		// glyph width as its height.
		int lineHeight = GameCanvas.font.stringWidth("\u7b11") + 3;
		// Seven line heights plus 35 for the header and buttons. A 12-pixel glyph gives lineHeight
		// 15, infoHeight 140, a panel top of 50, a local panelY of 55 (shadowing the field) and
		// btnY 187.
		int infoHeight = lineHeight * 7 + 35;
		int panelY = 120 - infoHeight / 2 + 5;
		int btnY = 120 + infoHeight / 2 - 3;

		GraphicsUtil.resetClip(g);
		GraphicsUtil.drawPanel(g, uiImages, 8079122, 100, 120 - infoHeight / 2,
				120, infoHeight);
		GraphicsUtil.drawRegion(g, iconImages[10], 160, panelY, 0,
				iconImages[10].getHeight() * heroPartyId / 4,
				iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 17);

		// Here the arrow phase counts 0..10, twice the swing used elsewhere, and the arrows are
		// the two halves of uiImages[9].
		if (showArrows) {
			animPhase++;
			if (animPhase > 10) {
				animPhase = 0;
			}
			GraphicsUtil.drawRegion(g, uiImages[9],
					(320 - iconImages[10].getWidth()) / 2 - 2 - animPhase, panelY + 5,
					0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 24);
			GraphicsUtil.drawRegion(g, uiImages[9],
					(320 + iconImages[10].getWidth()) / 2 + 2 + animPhase, panelY + 5,
					uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2,
					uiImages[9].getHeight(), 20);
		}

		// Each row puts its label at x 110 and its value at x 210, one lineHeight lower per row.
		// The shifts << 1 and << 2 stand for times 2 and times 4.
		GraphicsUtil.drawTextColored(g, "\u653b\u51fb", 110, panelY + 18 + 3,
				7546642, 16777215, 20);
		GraphicsUtil.drawText(g, attackValue, iconImages[9], 210, panelY + 18 + 9, 24);
		GraphicsUtil.drawTextColored(g, "\u751f\u547d", 110, panelY + 18 + 3
				+ lineHeight, 7546642, 16777215, 20);
		GraphicsUtil.drawText(g, hpValue, iconImages[9], 210, panelY + 18 + 9
				+ lineHeight, 24);
		GraphicsUtil.drawTextColored(g, "\u9738\u6c14", 110, panelY + 18 + 3
				+ (lineHeight << 1), 7546642, 16777215, 20);
		GraphicsUtil.drawText(g, mpValue, iconImages[9], 210, panelY + 18 + 9
				+ (lineHeight << 1), 24);
		GraphicsUtil.drawTextColored(g, "\u9632\u5fa1", 110, panelY + 18 + 3
				+ lineHeight * 3, 7546642, 16777215, 20);
		GraphicsUtil.drawText(g, defenseValue, iconImages[9], 210, panelY + 18 + 9
				+ lineHeight * 3, 24);
		GraphicsUtil.drawTextColored(g, "\u66b4\u51fb", 110, panelY + 18 + 3
				+ (lineHeight << 2), 7546642, 16777215, 20);
		GraphicsUtil.drawText(g, critValue, iconImages[9], 210, panelY + 18 + 9
				+ (lineHeight << 2), 24);
		GraphicsUtil.drawTextColored(g, "\u95ea\u907f", 110, panelY + 18 + 3
				+ lineHeight * 5, 7546642, 16777215, 20);
		GraphicsUtil.drawText(g, dodgeValue, iconImages[9], 210, panelY + 18 + 9
				+ lineHeight * 5, 24);

		// The two button labels sit in the panel's bottom corners, both on btnY.
		GraphicsUtil.drawTextColored(g, "\u786e\u5b9a", 110, btnY, 16242696, 7546642, 36);
		GraphicsUtil.drawTextColored(g, "\u53d6\u6d88", 210, btnY, 16242696, 7546642, 40);
	}

	/**
	 * Item page. subMode 0 shows four categories, subModes 1 to 3 show the filtered equipment
	 * list, and subMode 4 shows the consumables. Each list can be covered by the overlays chosen
	 * by subState.
	 */
	private void drawItemPage(Graphics g) {
		GraphicsUtil.resetClip(g);
		g.setColor(16777215);
		g.drawRect(offsetX + 7, offsetY + 32, 162, 117);
		g.drawRect(offsetX + 7, offsetY + 26 + 32 + 91, 162, 31);
		switch (subMode) {
		case 0: {
			// 物品分类
			for (int i = 0; i < 4; i++) {
				GraphicsUtil.drawBox(g, slotX + 20, slotY + i * slotSpacing, 20, 20,
						2627604, 4529943, 16627763, 4529943);
				GraphicsUtil.drawBox(g, slotX + 20 + 16 + 4 + 2, slotY + i * slotSpacing,
						79, 20, 10117927, 4529943, 16627763, 4529943);
			}
			// Four category rows with fixed icon cells 2, 3, 5 and 6 and names from
			// GameText.itemCategories. Row i is highlighted when selectedSlot equals i.
			for (int i = 0; i < 4; i++) {
				int j;
				if (i == 0) {
					j = 2;
				} else if (i == 1) {
					j = 3;
				} else if (i == 2) {
					j = 5;
				} else {
					j = 6;
				}
				drawSelectedItemSlot(g, slotX + 20, slotY + i * slotSpacing, i,
						GameText.itemCategories[i], itemSheet, j, null);
			}
			g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);
			if (descLines != null) {
				g.setClip(panelX, textY, panelWidth, 20);
				g.setColor(0);
				g.drawString(descLines[textIndex], 160, textY + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
				if (textIndex < descLines.length - 1) {
					g.drawString(descLines[textIndex + 1], 160, textY + 20
							+ textOffsetY, Graphics.TOP | Graphics.HCENTER);
				} else if (textIndex == descLines.length - 1) {
					g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			// 循环显示帮助文本
			if (subState == 0) {
				// Scrolling moves forward only while browsing (subState 0), so the text stays
				// still under any overlay.
				frameCounter++;
				if (frameCounter > 20) {
					textOffsetY--;
					if (textOffsetY < -20) {
						textIndex++;
						frameCounter = 0;
						textOffsetY = 0;
						if (textIndex > descLines.length - 1) {
							textIndex = 0;
						}
					}
				}
			}
			break;
		}

		case 1:
		case 2:
		case 3: {
			GraphicsUtil.resetClip(g);
			g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);
			// Each row also gets a 38-pixel count box to the right of the name box.
			for (int i = 0; i < 4; i++) {
				GraphicsUtil.drawBox(g, slotX, slotY + i * slotSpacing + 18 - 18, 20, 20,
						2627604, 4529943, 16627763, 4529943);
				GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2, slotY + i * slotSpacing + 18 - 18,
						79, 20, 10117927, 4529943, 16627763, 4529943);
				// 数量
				GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2 + 75 + 4 + 2, slotY + i
						* slotSpacing + 18 - 18, 38, 20, 10117927, 4529943, 16627763, 4529943);
			}
			if (items != null) {
				// With more than four entries, a window of four starting at scrollOffset is drawn.
				// Shorter lists never scroll, because the keyNext handlers only scroll lists
				// longer than four, so their offset stays 0.
				if (items.length > 4) {
					for (int i = 0; i < 4; i++) {
						// Entries of kind 0 get the normal highlight colours; any other kind is
						// drawn by drawItemSlot in red. The icon cell is category + iconOffset.
						if (items[scrollOffset + i].kind == 0) {
							drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 18 - 18, i,
									items[scrollOffset + i].name, itemSheet,
									items[scrollOffset + i].category + items[scrollOffset + i].iconOffset,
									"" + items[scrollOffset + i].count);
						} else {
							drawItemSlot(g, slotX, slotY + i * slotSpacing + 18 - 18, i,
									items[scrollOffset + i].name, itemSheet,
									items[scrollOffset + i].category + items[scrollOffset + i].iconOffset,
									"" + items[scrollOffset + i].count);
						}
					}
				} else {
					for (int i = 0; i < items.length; i++) {
						if (items[scrollOffset + i].kind == 0) {
							drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 18 - 18, i,
									items[scrollOffset + i].name, itemSheet,
									items[scrollOffset + i].category + items[scrollOffset + i].iconOffset,
									"" + items[scrollOffset + i].count);
						} else {
							drawItemSlot(g, slotX, slotY + i * slotSpacing + 18 - 18, i,
									items[scrollOffset + i].name, itemSheet,
									items[scrollOffset + i].category + items[scrollOffset + i].iconOffset,
									"" + items[scrollOffset + i].count);
						}
					}
				}
				// The up arrow appears only when the list is scrolled; the down arrow is always
				// drawn.
				if (scrollOffset > 0) {
					GraphicsUtil.drawRegion(g, uiImages[9], 155, offsetY + 65 - 18 - 12,
							0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
				}
				GraphicsUtil.drawRegion(g, uiImages[9], 155, offsetY + 154 - 18 + 12,
						uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2,
						uiImages[9].getHeight(), 36);
				// 循环展示物品描述
				g.setClip(panelX, textY, panelWidth, 20);
				// This scroller assumes descLines is set, which buildItemList does whenever items
				// is non-null.
				g.setColor(0);
				g.drawString(descLines[textIndex], 160, textY + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
				if (textIndex < descLines.length - 1) {
					g.drawString(descLines[textIndex + 1], 160, textY + 20
							+ textOffsetY, Graphics.TOP | Graphics.HCENTER);
				} else if (textIndex == descLines.length - 1) {
					g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (subState == 0 && items != null) {
				frameCounter++;
				if (frameCounter > 20) {
					textOffsetY--;
					if (textOffsetY < -20) {
						textIndex++;
						frameCounter = 0;
						textOffsetY = 0;
						if (textIndex > descLines.length - 1) {
							textIndex = 0;
						}
					}
				}
			}
			GraphicsUtil.resetClip(g);
			// Overlays stack in this order: the action menu for states 1, 2 and 4, the quantity
			// dialog for 3, the hero picker on top for 2 and 4, and for state 4 the result prompt
			// above everything.
			if (subState == 1 || subState == 2 || subState == 4) {
				drawMenuList(g, actionNames.length, subCursor, actionNames);
			}
			if (subState == 3) {
				drawConfirmPanel(g);
			}
			if (subState == 2 || subState == 4) {
				drawHeroPicker(g);
			}
			if (subState == 4) {
				// The prompt width grows 10 pixels per paint from frameCounter, which update sets
				// to 0 when it enters state 4. Once the counter is at least 136 it is pinned
				// there, for a final width of 176. canEquip is tested before levelMet, so an item
				// failing both shows the first message.
				if (!canEquip) {
					if (frameCounter >= 136) {
						frameCounter = 136;
					} else {
						frameCounter += 10;
					}
					// The panel is centred on x 160, so a width of 100 spans x 110 to 210.
					int width = frameCounter + 40;
					GraphicsUtil.resetClip(g);
					GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
					g.setColor(16770816);
					g.drawString("\u4e0d\u80fd\u4f7f\u7528", 160, 110,
							Graphics.TOP | Graphics.HCENTER);
					return;
				}
				if (!levelMet) {
					if (frameCounter >= 136) {
						frameCounter = 136;
					} else {
						frameCounter += 10;
					}
					int width = frameCounter + 40;
					GraphicsUtil.resetClip(g);
					GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
					g.setColor(16770816);
					g.drawString("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f", 160, 110,
							Graphics.TOP | Graphics.HCENTER);
					return;
				}
				if (canEquip && levelMet) {
					if (frameCounter >= 136) {
						frameCounter = 136;
					} else {
						frameCounter += 10;
					}
					int width = frameCounter + 40;
					GraphicsUtil.resetClip(g);
					GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
					g.setColor(16770816);
					g.drawString("\u88c5\u5907\u6210\u529f", 160, 110,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			return;
		}

		// Consumables list: the same three-box rows, icon cell 6 for every entry, and counts in
		// the third box.
		case 4: {
			for (int i = 0; i < 4; i++) {
				GraphicsUtil.drawBox(g, slotX, slotY + i * slotSpacing + 7 - 7, 20, 20,
						2627604, 4529943, 16627763, 4529943);
				GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2, slotY + i * slotSpacing + 7 - 7,
						79, 20, 10117927, 4529943, 16627763, 4529943);
				// 数量
				GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2 + 75 + 4 + 2, slotY + i
						* slotSpacing + 7 - 7, 38, 20, 10117927, 4529943, 16627763, 4529943);
			}
			g.setColor(11906737);
			g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);
			// While there are no consumables, only the empty row boxes and the footer image are
			// drawn.
			if (game.party.inventory.consumables == null) {
				return;
			}
			if (game.party.inventory.consumables.length > 4) {
				for (int i = 0; i < 4; i++) {
					drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 7 - 7, i,
							game.party.inventory.consumables[scrollOffset + i].name, itemSheet, 6,
							"" + game.party.inventory.consumables[scrollOffset + i].count);
				}
			} else {
				for (int i = 0; i < game.party.inventory.consumables.length; i++) {
					drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 7 - 7, i,
							game.party.inventory.consumables[scrollOffset + i].name, itemSheet, 6,
							"" + game.party.inventory.consumables[scrollOffset + i].count);
				}
			}
			if (scrollOffset > 0) {
				GraphicsUtil.drawRegion(g, uiImages[9], 155, offsetY + 65 - 18 - 12,
						0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
			}
			GraphicsUtil.drawRegion(g, uiImages[9], 155, offsetY + 154 - 18 + 12,
					uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2,
					uiImages[9].getHeight(), 36);

			// 循环展示物品描述
			if (descLines != null) {
				g.setClip(panelX, textY, panelWidth, 20);
				g.setColor(0);
				g.drawString(descLines[textIndex], 160, textY + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
				if (textIndex < descLines.length - 1) {
					g.drawString(descLines[textIndex + 1], 160, textY + 20
							+ textOffsetY, Graphics.TOP | Graphics.HCENTER);
				} else if (textIndex == descLines.length - 1) {
					g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (subState == 0) {
				frameCounter++;
				if (frameCounter > 20) {
					textOffsetY--;
					if (textOffsetY < -20) {
						textIndex++;
						frameCounter = 0;
						textOffsetY = 0;
						if (textIndex > descLines.length - 1) {
							textIndex = 0;
						}
					}
				}
			}

			// Full-screen clip, so the overlays are not cut by the scroller's 20-pixel clip.
			g.setClip(0, 0, 320, 240);
			if (subState == 1 || subState == 2 || subState == 4) {
				drawMenuList(g, actionNames.length, subCursor, actionNames);
			}
			if (subState == 2 || subState == 4) {
				drawHeroPicker(g);
			}
			if (subState == 3) {
				drawConfirmPanel(g);
			}
			// Categories 2 and 3 skip the status panel and fall through to the prompt below. Other
			// items show hero status: amount 0 means a single target, so only heroCursor is shown;
			// any other amount shows every member.
			if (subState == 4) {
				if (game.party.inventory.consumables[cursorRow + scrollOffset].category != 2
						&& game.party.inventory.consumables[cursorRow + scrollOffset].category != 3) {
					try {
						if (game.party.inventory.consumables[cursorRow + scrollOffset].amount == 0) {
							drawHeroStatusPanel(g, 1, heroCursor);
							return;
						}
						drawHeroStatusPanel(g, game.party.partyIds.length, 0);
						return;
					} catch (Exception ex) {
						// A failure prints the stack trace and leaves the switch, so the prompt is
						// not drawn for that frame.
						ex.printStackTrace();
						break;
					}
				}
				if (frameCounter >= 136) {
					frameCounter = 136;
				} else {
					frameCounter += 10;
				}
				int width = frameCounter + 40;
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
				g.setColor(0);
				g.drawString("\u4e0d\u80fd\u4f7f\u7528", 160, 110,
						Graphics.TOP | Graphics.HCENTER);
				return;
			}
			break;
		}
		}
	}

	/**
	 * Shop page: the shopItems list with each entry's own icon and count, scroll arrows and the
	 * description scroller. update gives this page navigation only, so there are no overlays.
	 */
	private void drawShopPage(Graphics g) {
		g.setColor(16777215);
		g.drawRect(offsetX + 7, offsetY + 32, 162, 117);
		g.drawRect(offsetX + 7, offsetY + 26 + 32 + 91, 162, 31);
		for (int i = 0; i < 4; i++) {
			GraphicsUtil.drawBox(g, slotX, slotY + i * slotSpacing + 7 - 7, 20, 20,
					2627604, 4529943, 16627763, 4529943);
			GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2, slotY + i * slotSpacing + 7 - 7,
					79, 20, 10117927, 4529943, 16627763, 4529943);
			// 数量
			GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2 + 75 + 4 + 2, slotY + i
					* slotSpacing + 7 - 7, 38, 20, 10117927, 4529943, 16627763, 4529943);
		}
		g.setColor(11906737);
		g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);
		if (game.party.inventory.shopItems == null) {
			return;
		}
		if (game.party.inventory.shopItems.length > 4) {
			for (int i = 0; i < 4; i++) {
				drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 7 - 7, i,
						game.party.inventory.shopItems[scrollOffset + i].name, itemSheet,
						game.party.inventory.shopItems[scrollOffset + i].icon,
						"" + game.party.inventory.shopItems[scrollOffset + i].count);
			}
		} else {
			for (int i = 0; i < game.party.inventory.shopItems.length; i++) {
				drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 7 - 7, i,
						game.party.inventory.shopItems[scrollOffset + i].name, itemSheet,
						game.party.inventory.shopItems[scrollOffset + i].icon,
						"" + game.party.inventory.shopItems[scrollOffset + i].count);
			}
		}
		if (scrollOffset > 0) {
			GraphicsUtil.drawRegion(g, uiImages[9], 155, offsetY + 65 - 18 - 12,
					0, 0, uiImages[9].getWidth() / 2, uiImages[9].getHeight(), 20);
		}
		GraphicsUtil.drawRegion(g, uiImages[9], 155, offsetY + 154 - 18 + 12,
				uiImages[9].getWidth() / 2, 0, uiImages[9].getWidth() / 2,
				uiImages[9].getHeight(), 36);

		// 循环展示物品描述
		if (descLines != null) {
			g.setClip(panelX, textY, panelWidth, 20);
			g.setColor(0);
			g.drawString(descLines[textIndex], 160, textY + textOffsetY,
					Graphics.TOP | Graphics.HCENTER);
			if (textIndex < descLines.length - 1) {
				g.drawString(descLines[textIndex + 1], 160, textY + 20 + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			} else if (textIndex == descLines.length - 1) {
				g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		// As on the item page, the scroller moves only while subState is 0.
		if (subState == 0) {
			frameCounter++;
			if (frameCounter > 20) {
				textOffsetY--;
				if (textOffsetY < -20) {
					textIndex++;
					frameCounter = 0;
					textOffsetY = 0;
					if (textIndex > descLines.length - 1) {
						textIndex = 0;
					}
				}
			}
		}
	}

	/**
	 * Quest page with four fixed rows. Names come from GameText.storyBranches starting at
	 * scrollOffset, while each row's done or not-done state is chosen by its position i.
	 */
	private void drawQuestPage(Graphics g) {
		g.setColor(16777215);
		g.drawRect(offsetX + 7, offsetY + 32, 162, 117);
		g.drawRect(offsetX + 7, offsetY + 26 + 32 + 91, 162, 31);
		for (int i = 0; i < 4; i++) {
			GraphicsUtil.drawBox(g, slotX, slotY + i * slotSpacing + 7 - 7, 20, 20,
					2627604, 4529943, 16627763, 4529943);
			GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2, slotY + i * slotSpacing + 7 - 7,
					79, 20, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2 + 75 + 4 + 2, slotY + i
					* slotSpacing + 7 - 7, 38, 20, 10117927, 4529943, 16627763, 4529943);
		}
		// 任务完成状态: 图标16为完成, 17为未完成
		for (int i = 0; i < 4; i++) {
			String progress = "";
			int icon = 0;
			// Row 0 is always shown as not done. Row 1 depends on the ticket and map flags, and
			// rows 2 and 3 depend on hasAmulet and hasCrystal.
			switch (i) {
			case 0:
				progress = "\u672a\u5b8c";
				icon = 17;
				break;
			case 1:
				// With the ticket, row 1 counts as not done only while mapRead is set and mapDone
				// is not; in every other ticket case it counts as done. Without the ticket it is
				// not done.
				if (game.hasTicket) {
					if (game.mapRead && !game.mapDone) {
						if (game.mapDone) {
							progress = "\u5b8c";
							icon = 16;
							break;
						}
						progress = "\u672a\u5b8c";
						icon = 17;
						break;
					}
					progress = "\u5b8c";
					icon = 16;
					break;
				}
				progress = "\u672a\u5b8c";
				icon = 17;
				break;
			case 2:
				if (game.hasAmulet) {
					progress = "\u5b8c";
					icon = 16;
					break;
				}
				progress = "\u672a\u5b8c";
				icon = 17;
				break;
			case 3:
				if (game.hasCrystal) {
					progress = "\u5b8c";
					icon = 16;
					break;
				}
				progress = "\u672a\u5b8c";
				icon = 17;
				break;
			}
			// The status text goes into the count box and the chosen icon into the icon box.
			drawSelectedItemSlot(g, slotX, slotY + i * slotSpacing + 7 - 7, i,
					GameText.storyBranches[scrollOffset + i], itemSheet, icon, progress);
		}
		g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);

		// 循环展示任务描述
		if (descLines != null) {
			g.setClip(panelX, textY, panelWidth, 20);
			g.setColor(0);
			g.drawString(descLines[textIndex], 160, textY + textOffsetY,
					Graphics.TOP | Graphics.HCENTER);
			if (textIndex < descLines.length - 1) {
				g.drawString(descLines[textIndex + 1], 160, textY + 20 + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			} else if (textIndex == descLines.length - 1) {
				g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			}
			frameCounter++;
			if (frameCounter > 20) {
				textOffsetY--;
				if (textOffsetY < -20) {
					textIndex++;
					frameCounter = 0;
					textOffsetY = 0;
					if (textIndex > descLines.length - 1) {
						textIndex = 0;
					}
				}
			}
		}
	}

	/**
	 * Team page: one row per party member with a status label, face and name. Below the list it
	 * shows either the scroller or a prompt chosen by teamState.
	 */
	private void drawTeamPage(Graphics g) {
		GraphicsUtil.resetClip(g);
		g.setColor(16777215);
		g.drawRect(offsetX + 7, offsetY + 32, 162, 117);
		g.drawRect(offsetX + 7, offsetY + 26 + 32 + 91, 162, 31);
		for (int i = 0; i < game.party.partyIds.length; i++) {
			GraphicsUtil.drawBox(g, slotX - 20 + 16 + 4 + 2, slotY + i * slotSpacing,
					99, 20, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawBox(g, slotX + 16 + 4 + 2 + 75 + 4 + 2, slotY + i
					* slotSpacing, 38, 20, 10117927, 4529943, 16627763, 4529943);
		}
		GraphicsUtil.resetClip(g);
		for (int i = 0; i < game.party.partyIds.length; i++) {
			// When partySlotOf returns -1 the hero is not in the formation, and the label box
			// switches between two fixed labels accordingly.
			if (game.party.partySlotOf(game.party.partyIds[i]) != -1) {
				drawSlot(g, slotX - 20 + 16 + 4 + 2, slotY + i * slotSpacing, i,
						"\u6218\u6597");
			} else {
				drawSlot(g, slotX - 20 + 16 + 4 + 2, slotY + i * slotSpacing, i,
						"\u5f85\u547d");
			}
		}
		g.drawImage(iconImages[11], offsetX + 9, offsetY + 153, 0);

		// 人物头像与名字
		for (int i = 0; i < game.party.partyIds.length; i++) {
			// Face cells are a quarter of iconImages[4]'s height. The face uses
			// partyIds[scrollOffset + i] while the name uses partyIds[i].
			g.setClip(offsetX + 21, offsetY + 51 + i * 22, iconImages[4].getWidth(),
					iconImages[4].getHeight() / 4);
			g.drawImage(iconImages[4], offsetX + 21, offsetY + 51 + i * 22
					- game.party.partyIds[scrollOffset + i] * iconImages[4].getHeight() / 4, 0);
			GraphicsUtil.drawRegion(g, iconImages[10], offsetX + 38
					+ iconImages[4].getWidth() + 5, offsetY + 52 + i * 22, 0,
					game.party.partyIds[i] * iconImages[10].getHeight() / 4,
					iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 17);
		}

		// The scroller runs only while no prompt is showing; the prompts use frameCounter for
		// their growing width instead.
		if (teamState == 0) {
			if (descLines != null) {
				g.setClip(panelX, textY, panelWidth, 20);
				g.setColor(0);
				g.drawString(descLines[textIndex], 160, textY + textOffsetY,
						Graphics.TOP | Graphics.HCENTER);
				if (textIndex < descLines.length - 1) {
					g.drawString(descLines[textIndex + 1], 160, textY + 20
							+ textOffsetY, Graphics.TOP | Graphics.HCENTER);
				} else if (textIndex == descLines.length - 1) {
					g.drawString(descLines[0], 160, textY + 20 + textOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			frameCounter++;
			if (frameCounter > 20) {
				textOffsetY--;
				if (textOffsetY < -20) {
					textIndex++;
					frameCounter = 0;
					textOffsetY = 0;
					if (textIndex > descLines.length - 1) {
						textIndex = 0;
					}
				}
			}
		}

		// Prompt panels for codes 1 to 3 returned by toggleFighting. They grow the same way as the
		// item page prompt and use white text.
		if (teamState == 1) {
			if (frameCounter >= 136) {
				frameCounter = 136;
			} else {
				frameCounter += 10;
			}
			int width = frameCounter + 40;
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
			g.setColor(16777215);
			g.drawString("\u961f\u4f0d\u4e0d\u80fd\u8d85\u8fc7\u4e09\u4eba", 160, 110,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (teamState == 2) {
			if (frameCounter >= 136) {
				frameCounter = 136;
			} else {
				frameCounter += 10;
			}
			int width = frameCounter + 40;
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
			g.setColor(16777215);
			g.drawString("\u4e3b\u89d2\u4e0d\u80fd\u79bb\u961f", 160, 110,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (teamState == 3) {
			if (frameCounter >= 136) {
				frameCounter = 136;
			} else {
				frameCounter += 10;
			}
			int width = frameCounter + 40;
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - width / 2, 105, width, 30);
			g.setColor(16777215);
			g.drawString("\u961f\u4f0d\u6700\u5c11\u7559\u4e00\u4eba", 160, 110,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** 人物状态面板: 生命、爆气与经验条 */
	private void drawHeroStatusPanel(Graphics g, int players, int heroIndex) {
		// The row pitch is one name-cell height (a quarter of iconImages[10]) plus 7. The panel is
		// that many rows plus 20 high, centred on y 120.
		int rowSpacing = iconImages[10].getHeight() / 4 + 7;
		int panelHeight = rowSpacing * players + 20;
		int panelY = 120 - panelHeight / 2 + 10;
		GraphicsUtil.drawPanel(g, uiImages, 8079122, 85, 120 - panelHeight / 2,
				150, panelHeight);
		// Single-target form: one row for partyIds[heroIndex], then a return. Otherwise there are
		// rows for the first players entries of partyIds, and heroIndex is ignored.
		if (players == 1) {
			GraphicsUtil.drawRegion(g, iconImages[10], 100, panelY, 0,
					iconImages[10].getHeight() * game.party.partyIds[heroIndex] / 4,
					iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 20);
			g.setColor(0);
			g.drawRect(100 + iconImages[10].getWidth() + 10, panelY, 52, 4);
			g.drawRect(100 + iconImages[10].getWidth() + 10, panelY + 7, 52, 4);
			g.drawRect(100 + iconImages[10].getWidth() + 10, panelY + 14, 52, 4);
			// Three 52x4 outlines hold bars at most 51 pixels wide: red for hp/maxHp, blue for
			// mp/maxMp, and green for exp out of 100. For example, 50 of 200 hp fills 51 * 50 /
			// 200 = 12 pixels.
			g.setColor(16711680);
			g.fillRect(101 + iconImages[10].getWidth() + 10, panelY + 1,
					51 * game.party.hp(game.party.partyIds[heroIndex])
							/ game.party.maxHp(game.party.partyIds[heroIndex]), 3);
			g.setColor(255);
			g.fillRect(101 + iconImages[10].getWidth() + 10, panelY + 1 + 7,
					51 * game.party.mp(game.party.partyIds[heroIndex])
							/ game.party.maxMp(game.party.partyIds[heroIndex]), 3);
			g.setColor(65280);
			g.fillRect(101 + iconImages[10].getWidth() + 10, panelY + 1 + 14,
					51 * game.party.exp(game.party.partyIds[heroIndex]) / 100, 3);
			return;
		}
		// Same three bars per member, each row shifted down by rowSpacing * i.
		for (int i = 0; i < players; i++) {
			GraphicsUtil.drawRegion(g, iconImages[10], 100, panelY + rowSpacing * i, 0,
					iconImages[10].getHeight() * game.party.partyIds[i] / 4,
					iconImages[10].getWidth(), iconImages[10].getHeight() / 4, 20);
			g.setColor(0);
			g.drawRect(100 + iconImages[10].getWidth() + 10, panelY + rowSpacing * i, 52, 4);
			g.drawRect(100 + iconImages[10].getWidth() + 10, panelY + 7 + rowSpacing * i, 52, 4);
			g.drawRect(100 + iconImages[10].getWidth() + 10, panelY + 14 + rowSpacing * i, 52, 4);
			g.setColor(16711680);
			g.fillRect(101 + iconImages[10].getWidth() + 10, panelY + 1 + rowSpacing * i,
					51 * game.party.hp(game.party.partyIds[i])
							/ game.party.maxHp(game.party.partyIds[i]), 3);
			g.setColor(255);
			g.fillRect(101 + iconImages[10].getWidth() + 10, panelY + 1 + 7 + rowSpacing * i,
					51 * game.party.mp(game.party.partyIds[i])
							/ game.party.maxMp(game.party.partyIds[i]), 3);
			g.setColor(65280);
			g.fillRect(101 + iconImages[10].getWidth() + 10, panelY + 1 + 14 + rowSpacing * i,
					51 * game.party.exp(game.party.partyIds[i]) / 100, 3);
		}
	}

	/**
	 * Two-row picker. With heroSide 0 the top row highlights heroCursor and the bottom row shows
	 * heroCursor + 1 unhighlighted, only when there is more than one member. With heroSide 1 the
	 * top row shows heroCursor - 1 and the bottom row highlights heroCursor; update sets heroSide
	 * 1 only right after raising heroCursor, so heroCursor is at least 1 there.
	 */
	private void drawHeroPicker(Graphics g) {
		GraphicsUtil.drawPanel(g, uiImages, 8079122, 160 - dialogWidth / 2, 65,
				dialogWidth, 110);
		g.setColor(0);
		g.drawString("\u9009\u62e9\u4eba\u7269", 160, 70, Graphics.TOP | Graphics.HCENTER);
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which puts the two button labels in
		// the bottom corners at y 170.
		g.drawString("\u786e\u5b9a", 160 - dialogWidth / 2 + 5, 170, 36);
		g.drawString("\u53d6\u6d88", 160 + dialogWidth / 2 - 5, 170, 40);
		// The highlight bar is two thirds of the dialog wide and starts a third of the width left
		// of centre, so a width of 150 spans x 110 to 210.
		int boxX = 160 - dialogWidth / 3;
		if (heroSide == 0) {
			GraphicsUtil.drawBox(g, boxX, 93, (dialogWidth << 1) / 3, 25,
					8079122, 8079122, 3610932, 3610932);
			GraphicsUtil.drawTextColored(g, game.party.heroNames[game.party.partyIds[heroCursor]],
					160, 98, 7546642, 16777215, 17);
			if (game.party.partyIds.length > 1) {
				g.setColor(0);
				g.drawString(game.party.heroNames[game.party.partyIds[heroCursor + 1]],
						160, 125, Graphics.TOP | Graphics.HCENTER);
				return;
			}
		} else if (heroSide == 1) {
			GraphicsUtil.drawBox(g, boxX, 120, (dialogWidth << 1) / 3, 25,
					8079122, 8079122, 3610932, 3610932);
			g.setColor(0);
			g.drawString(game.party.heroNames[game.party.partyIds[heroCursor - 1]], 160,
					98, Graphics.TOP | Graphics.HCENTER);
			GraphicsUtil.drawTextColored(g, game.party.heroNames[game.party.partyIds[heroCursor]],
					160, 125, 7546642, 16777215, 17);
		}
	}

	/** 出售数量确认框 */
	private void drawConfirmPanel(Graphics g) {
		// Sell dialog: item name, quantity over owned count, minus and plus arrows, unit price and
		// total, and confirm and cancel labels. On the item page, subModes 1 to 3 read items and
		// subModes 0 and 4 read consumables. The mode 1 branch reads items the same way.
		GraphicsUtil.resetClip(g);
		GraphicsUtil.drawPanel(g, uiImages, 8079122, 100, 53, 120, 125);
		if (mode == 2) {
			if (subMode != 0 && subMode != 4) {
				GraphicsUtil.drawBox(g, 110, 70, 100, 27, 10117927, 4529943, 16627763, 4529943);
				GraphicsUtil.drawTextColored(g, items[cursorRow + scrollOffset].name, 160, 73,
						7546642, 16777215, 17);
				GraphicsUtil.drawBox(g, 110, 97, 100, 27, 10117927, 4529943, 16627763, 4529943);
				GraphicsUtil.drawTextColored(g, "" + quantity + "/"
						+ findItemCount(cursorRow + scrollOffset), 157, 100,
						7546642, 16777215, 24);
				// The minus arrow, the top half of uiImages[5], appears only while the quantity
				// can still go down. The plus arrow, the bottom half, is always drawn.
				if (quantity > 1) {
					GraphicsUtil.drawRegion(g, uiImages[5], 117, 103, uiImages[5].getWidth() / 2, 0,
							uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);
				}
				GraphicsUtil.drawRegion(g, uiImages[5], 160, 103, uiImages[5].getWidth() / 2,
						uiImages[5].getHeight() >> 1, uiImages[5].getWidth(),
						uiImages[5].getHeight() >> 1, 20);
				GraphicsUtil.drawBox(g, 170, 100, 35, 20, 8079122, 4529943, 16627763, 4529943);
				// The unit price is a quarter of value, rounded down. The total divides value *
				// quantity by 4 once, so value 30 and quantity 3 give a unit price of 7 but a
				// total of 22, not 21.
				GraphicsUtil.drawTextColored(g, "" + items[cursorRow + scrollOffset].value / 4,
						200, 102, 7546642, 16777215, 24);
				GraphicsUtil.drawBox(g, 110, 124, 100, 27, 10117927, 4529943, 16627763, 4529943);
				GraphicsUtil.drawTextColored(g, "\u603b\u4ef7\uff1a", 117, 127, 7546642, 16777215, 20);
				GraphicsUtil.drawTextColored(g, "" + items[cursorRow + scrollOffset].value
						* quantity / 4, 205, 127, 7546642, 16777215, 24);
				GraphicsUtil.drawTextColored(g, "\u786e\u5b9a", 110, 155, 7546642, 16777215, 20);
				GraphicsUtil.drawTextColored(g, "\u53d6\u6d88", 210, 155, 7546642, 16777215, 24);
				return;
			}
			GraphicsUtil.drawBox(g, 110, 70, 100, 27, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawTextColored(g,
					game.party.inventory.consumables[cursorRow + scrollOffset].name, 160, 73,
					7546642, 16777215, 17);
			GraphicsUtil.drawBox(g, 110, 97, 100, 27, 10117927, 4529943, 16627763, 4529943);
			// The owned count comes from findConsumableCount, which matches the first consumable
			// of the same kind.
			GraphicsUtil.drawTextColored(g, "" + quantity + "/"
					+ findConsumableCount(cursorRow + scrollOffset), 157, 100,
					7546642, 16777215, 24);
			if (quantity > 1) {
				GraphicsUtil.drawRegion(g, uiImages[5], 117, 103, uiImages[5].getWidth() / 2, 0,
						uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);
			}
			GraphicsUtil.drawRegion(g, uiImages[5], 160, 103, uiImages[5].getWidth() / 2,
					uiImages[5].getHeight() >> 1, uiImages[5].getWidth(),
					uiImages[5].getHeight() >> 1, 20);
			GraphicsUtil.drawBox(g, 170, 100, 35, 20, 8079122, 4529943, 16627763, 4529943);
			// Same quarter-value pricing as the equipment branch, which matches the gold that
			// update adds when the sale is confirmed.
			GraphicsUtil.drawTextColored(g, ""
					+ game.party.inventory.consumables[cursorRow + scrollOffset].value / 4,
					200, 102, 7546642, 16777215, 24);
			GraphicsUtil.drawBox(g, 110, 124, 100, 27, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawTextColored(g, "\u603b\u4ef7\uff1a", 117, 127, 7546642, 16777215, 20);
			GraphicsUtil.drawTextColored(g, ""
					+ game.party.inventory.consumables[cursorRow + scrollOffset].value
					* quantity / 4, 205, 127, 7546642, 16777215, 24);
			GraphicsUtil.drawTextColored(g, "\u786e\u5b9a", 110, 155, 7546642, 16777215, 20);
			GraphicsUtil.drawTextColored(g, "\u53d6\u6d88", 210, 155, 7546642, 16777215, 24);
			return;
		}
		if (mode == 1) {
			GraphicsUtil.drawBox(g, 110, 70, 100, 27, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawTextColored(g, items[cursorRow + scrollOffset].name, 160, 73,
					7546642, 16777215, 17);
			GraphicsUtil.drawBox(g, 110, 97, 100, 27, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawTextColored(g, "" + quantity + "/"
					+ findItemCount(cursorRow + scrollOffset), 157, 100,
					7546642, 16777215, 24);
			if (quantity > 1) {
				GraphicsUtil.drawRegion(g, uiImages[5], 117, 103, uiImages[5].getWidth() / 2, 0,
						uiImages[5].getWidth(), uiImages[5].getHeight() >> 1, 20);
			}
			GraphicsUtil.drawRegion(g, uiImages[5], 160, 103, uiImages[5].getWidth() / 2,
					uiImages[5].getHeight() >> 1, uiImages[5].getWidth(),
					uiImages[5].getHeight() >> 1, 20);
			GraphicsUtil.drawBox(g, 170, 100, 35, 20, 8079122, 4529943, 16627763, 4529943);
			GraphicsUtil.drawTextColored(g, "" + items[cursorRow + scrollOffset].value / 4,
					200, 102, 7546642, 16777215, 24);
			GraphicsUtil.drawBox(g, 110, 124, 100, 27, 10117927, 4529943, 16627763, 4529943);
			GraphicsUtil.drawTextColored(g, "\u603b\u4ef7\uff1a", 117, 127, 7546642, 16777215, 20);
			GraphicsUtil.drawTextColored(g, "" + items[cursorRow + scrollOffset].value
					* quantity / 4, 205, 127, 7546642, 16777215, 24);
			GraphicsUtil.drawTextColored(g, "\u786e\u5b9a", 110, 155, 7546642, 16777215, 20);
			GraphicsUtil.drawTextColored(g, "\u53d6\u6d88", 210, 155, 7546642, 16777215, 24);
		}
	}

	/**
	 * Returns the count of the first entry in items with the same id and kind as items[index];
	 * with duplicates, that can be an earlier entry's count. Callers must pass an index into a
	 * non-null items array, because items[index] is read first.
	 */
	private int findItemCount(int index) {
		int id = items[index].id;
		int kind = items[index].kind;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].id == id && items[i].kind == kind) {
					return items[i].count;
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Matches on kind alone and returns the count of the first consumable of that kind. It needs a
	 * non-null consumables array, because the entry at index is read first.
	 */
	private int findConsumableCount(int index) {
		int kind = game.party.inventory.consumables[index].kind;
		if (game.party.inventory.consumables != null) {
			for (int i = 0; i < game.party.inventory.consumables.length; i++) {
				if (game.party.inventory.consumables[i].kind == kind) {
					return game.party.inventory.consumables[i].count;
				}
			}
			return 0;
		}
		return 0;
	}

	private void drawSlot(Graphics g, int startX, int startY, int slot,
			String label) {
		// Team page row: a 99-pixel box starting at startX (the +20 and -20 cancel), and with a
		// label, a 38-pixel box at startX + 101 whose text is centred at startX + 121. The
		// selected row swaps the box fill and uses black text. The clip is widened to the full
		// 320x240 screen at the end.
		if (selectedSlot != slot) {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX + 15 + 3 + 2 - 20, startY, 99, 20,
					10117927, 4529943, 16627763, 4529943);
			if (label != null) {
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawBox(g, startX + 15 + 3 + 2 + 95 + 4 + 2 - 20, startY,
						38, 20, 10117927, 4529943, 16627763, 4529943);
				g.setColor(16114458);
				g.drawString(label, startX + 15 + 4 + 2 + 95 + 4 + 2 + 19 - 20,
						startY + 2, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, 320, 240);
				return;
			}
		} else {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX + 15 + 3 + 2 - 20, startY, 99, 20,
					16114458, 4529943, 16627763, 4529943);
			if (label != null) {
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawBox(g, startX + 15 + 3 + 2 + 95 + 4 + 2 - 20, startY,
						38, 20, 16114458, 4529943, 16627763, 4529943);
				g.setColor(0);
				g.drawString(label, startX + 15 + 4 + 2 + 95 + 4 + 2 + 19 - 20,
						startY + 2, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, 320, 240);
			}
		}
	}

	/**
	 * 绘制物品条目（红色文字）
	 */
	private void drawItemSlot(Graphics g, int startX, int startY, int slot,
			String name, Image eqResImg, int iconIndex, String label) {
		// Like drawSelectedItemSlot, but the name and label are always red (0xFF0000); only the
		// box fill changes with selection.
		if (selectedSlot != slot) {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX, startY, 20, 20, 2627604, 4529943,
					16627763, 4529943);
			// Icon: the sheet is shifted left by iconIndex * 15 inside a 15x16 clip, so iconIndex
			// 6 draws the sheet from x startX + 2 - 90.
			g.setClip(startX + 2, startY + 2, 15, 16);
			g.drawImage(eqResImg, startX + 2 - iconIndex * 15, startY + 2, 0);
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX + 15 + 4 + 3, startY, 79, 20,
					10117927, 4529943, 16627763, 4529943);
			g.setColor(16711680);
			// The name is centred at startX + 60 inside the 79-pixel box that starts at startX +
			// 22. The label box starts at startX + 103, with its text centred at startX + 121.
			g.drawString(name, startX + 15 + 4 + 2 + 39, startY + 2,
					Graphics.TOP | Graphics.HCENTER);
			if (label != null) {
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawBox(g, startX + 15 + 4 + 2 + 75 + 4 + 3, startY, 38, 20,
						10117927, 4529943, 16627763, 4529943);
				g.setColor(16711680);
				g.drawString(label, startX + 15 + 4 + 2 + 75 + 4 + 2 + 19,
						startY + 2, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, 320, 240);
				return;
			}
		} else {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX, startY, 20, 20, 2627604, 4529943,
					16627763, 4529943);
			g.setClip(startX + 2, startY + 2, 15, 16);
			g.drawImage(eqResImg, startX + 2 - iconIndex * 15, startY + 2, 0);
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX + 15 + 4 + 3, startY, 79, 20,
					16114458, 4529943, 16627763, 4529943);
			g.setColor(16711680);
			g.drawString(name, startX + 15 + 4 + 2 + 39, startY + 2,
					Graphics.TOP | Graphics.HCENTER);
			if (label != null) {
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawBox(g, startX + 15 + 4 + 2 + 75 + 4 + 3, startY, 38, 20,
						16114458, 4529943, 16627763, 4529943);
				g.setColor(16711680);
				g.drawString(label, startX + 15 + 4 + 2 + 75 + 4 + 2 + 19,
						startY + 2, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, 320, 240);
			}
		}
	}

	/**
	 * 绘制普通条目，选中时高亮
	 */
	private void drawSelectedItemSlot(Graphics g, int startX, int startY, int slot,
			String name, Image eqResImg, int iconIndex, String label) {
		// Shared row drawer for most lists: an icon box, a name box and an optional count box. The
		// selected row (slot == selectedSlot) gets a different box fill and different text
		// colours; both paths draw the same geometry.
		if (selectedSlot != slot) {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX, startY, 20, 20, 2627604, 4529943,
					16627763, 4529943);
			g.setClip(startX + 2, startY + 2, 15, 16);
			g.drawImage(eqResImg, startX + 2 - iconIndex * 15, startY + 2, 0);
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX + 15 + 4 + 3, startY, 79, 20,
					10117927, 4529943, 16627763, 4529943);
			g.setColor(16114458);
			g.drawString(name, startX + 15 + 4 + 2 + 39, startY + 2,
					Graphics.TOP | Graphics.HCENTER);
			if (label != null) {
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawBox(g, startX + 15 + 4 + 2 + 75 + 4 + 3, startY, 38, 20,
						10117927, 4529943, 16627763, 4529943);
				g.setColor(16114458);
				g.drawString(label, startX + 15 + 4 + 2 + 75 + 4 + 2 + 19,
						startY + 2, Graphics.TOP | Graphics.HCENTER);
				// With a label, the clip is widened to the full screen before returning. Without
				// one, the clip stays as resetClip left it after the icon.
				g.setClip(0, 0, 320, 240);
				return;
			}
		} else {
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX, startY, 20, 20, 2627604, 4529943,
					16627763, 4529943);
			g.setClip(startX + 2, startY + 2, 15, 16);
			g.drawImage(eqResImg, startX + 2 - iconIndex * 15, startY + 2, 0);
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawBox(g, startX + 15 + 4 + 3, startY, 79, 20,
					16114458, 4529943, 16627763, 4529943);
			g.setColor(4529943);
			g.drawString(name, startX + 15 + 4 + 2 + 39, startY + 2,
					Graphics.TOP | Graphics.HCENTER);
			if (label != null) {
				GraphicsUtil.resetClip(g);
				GraphicsUtil.drawBox(g, startX + 15 + 4 + 2 + 75 + 4 + 3, startY, 38, 20,
						16114458, 4529943, 16627763, 4529943);
				g.setColor(0);
				g.drawString(label, startX + 15 + 4 + 2 + 75 + 4 + 2 + 19,
						startY + 2, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, 320, 240);
			}
		}
	}

	/**
	 * Centred vertical menu of count labels, 25 pixels per row, with the selected row in a
	 * different colour. Two labels give a box 65 high starting at y 88, with rows starting at y 98
	 * and 123.
	 */
	private void drawMenuList(Graphics g, int count, int selected,
			String[] labels) {
		int selBoxHeight = count * 25 + 15;
		int symbolStartY = 120 - selBoxHeight / 2 + 5;

		// Advances the shared animPhase even though this menu draws no arrows.
		animPhase++;
		if (animPhase > 5) {
			animPhase = 0;
		}
		GraphicsUtil.drawPanel(g, uiImages, 8079122, 85, 120 - selBoxHeight / 2,
				150, selBoxHeight);
		for (int row = 0; row < count; row++) {
			if (selected != row) {
				g.setColor(3150639);
			} else {
				g.setColor(16770816);
			}
			g.drawString(labels[row], 160, symbolStartY + row * 25 + 5,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** 按键处理 */
	public final void update() {
		// Handles one frame of input by reading the static key flags of GameCanvas. On the top
		// level of each page, keyMenu steps to the previous page and keyAlt to the next, wrapping
		// from 0 to 5 and from 5 to 0. keyBack leaves through game.openMap with
		// GameCanvas.nextState set to 11.
		switch (mode) {
		case 0:
			switch (menuState) {
			case 0:
				// Left and right cycle through the members with wrap-around; with three members,
				// stepping back from index 0 gives 2.
				if (GameCanvas.keyPrev) {
					GameCanvas.playClick();
					selectedHero--;
					if (selectedHero < 0) {
						selectedHero = game.party.partyIds.length - 1;
					}
				}
				if (GameCanvas.keyNext) {
					GameCanvas.playClick();
					selectedHero++;
					if (selectedHero > game.party.partyIds.length - 1) {
						selectedHero = 0;
					}
				}
				// Previous page: quests (mode 5), with game.helpText as the description.
				if (GameCanvas.keyMenu) {
					GameCanvas.playClick();
					resetPageState();
					selectedSlot = 0;
					mode = 5;
					descLines = GraphicsUtil.wrapText(game.helpText, 100);
				}
				// Next page: status (mode 1). It loads the description of the hero's slot-0
				// equipment only when that slot holds an item (id != -1).
				if (GameCanvas.keyAlt) {
					GameCanvas.playClick();
					selectedSlot = 0;
					mode = 1;
					resetPageState();
					selectedSlot = 0;
					actionState = 0;
					if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
						descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
					}
				}
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					GameCanvas.playClick();
					menuState = 1;
				}
				// clearInput and resetPageState run before leaving, so the menu reopens with no
				// stale keys and the scroller at rest.
				if (GameCanvas.keyBack) {
					clearInput();
					resetPageState();
					game.openMap();
					GameCanvas.nextState = 11;
					return;
				}
				break;

			case 1:
				if (GameCanvas.keyPrev) {
					GameCanvas.playClick();
					subCursor--;
					if (subCursor < 0) {
						subCursor = skillNames.length - 1;
					}
				}
				if (GameCanvas.keyNext) {
					GameCanvas.playClick();
					subCursor++;
					if (subCursor > skillNames.length - 1) {
						subCursor = 0;
					}
				}
				if (GameCanvas.keyBack) {
					clearInput();
					resetPageState();
					subCursor = 0;
					menuState = 0;
				}
				// From here on only a confirm press matters, and it is consumed before branching
				// on subCursor.
				if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
					break;
				}
				clearInput();
				// subCursor 1 opens equipment change with slot 0 selected; the slot's description
				// is loaded only when the slot is filled.
				if (subCursor == 1) {
					menuState = 2;
					resetPageState();
					selectedSlot = 0;
					actionState = 0;
					if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
						descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						return;
					}
					break;
				}
				// subCursor 0 opens the skill list. resetPageState has just zeroed cursorRow and
				// scrollOffset, so the description read is that of skill 0.
				if (subCursor == 0) {
					menuState = 3;
					resetPageState();
					selectedSlot = 0;
					descLines = null;
					descLines = GraphicsUtil.wrapText(game.party.skills[game.party.partyIds[selectedHero]][cursorRow + scrollOffset].description, 100);
					return;
				}
				if (subCursor == 2) {
					return;
				}
				break;
			case 2:
				switch (actionState) {
				case 0:
					// Here keyMenu and keyAlt switch heroes, because left and right move between
					// the four slots. Each change reloads the slot description after
					// resetPageState has cleared it.
					if (GameCanvas.keyMenu) {
						GameCanvas.playClick();
						selectedHero--;
						if (selectedHero < 0) {
							selectedHero = game.party.partyIds.length - 1;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					if (GameCanvas.keyAlt) {
						GameCanvas.playClick();
						selectedHero++;
						if (selectedHero > game.party.partyIds.length - 1) {
							selectedHero = 0;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					if (GameCanvas.keyPrev) {
						GameCanvas.playClick();
						selectedSlot--;
						if (selectedSlot < 0) {
							selectedSlot = 3;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					if (GameCanvas.keyNext) {
						GameCanvas.playClick();
						selectedSlot++;
						if (selectedSlot > 3) {
							selectedSlot = 0;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					// Calls assignSlot for this slot and hero before the list opens on row 0. The
					// list then reads game.party.bag and game.party.targets.
					if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
						clearInput();
						game.party.assignSlot(selectedSlot,
								game.party.partyIds[selectedHero]);
						cursorRow = 0;
						scrollOffset = 0;
						actionState = 1;
					}
					if (GameCanvas.keyBack) {
						clearInput();
						resetPageState();
						menuState = 1;
						return;
					}
					break;
				case 1:
					// Up moves the cursor, or scrolls when the cursor is already on the top row.
					// At the very top nothing changes.
					if (GameCanvas.keyPrev) {
						clearInput();
						if (cursorRow == 0) {
							if (scrollOffset == 0) {
								cursorRow = 0;
							} else {
								scrollOffset--;
							}
						} else {
							cursorRow--;
						}
					}
					if (GameCanvas.keyNext) {
						clearInput();
						// Down: the last reachable cursor row is i, the number of visible bag
						// rows, because row 0 is the unequip entry. On that row the list scrolls
						// while cursorRow + scrollOffset < targets.length.
						int i = 0;
						if (game.party.targets != null) {
							i = game.party.bag.length > 4 ? 4 : game.party.bag.length;
						}
						if (cursorRow >= i) {
							cursorRow = i;
							if (game.party.targets != null
									&& cursorRow + scrollOffset < game.party.targets.length) {
								scrollOffset++;
							}
						} else {
							cursorRow++;
						}
					}
					if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
						clearInput();
						// Confirming on the unequip row clears the slot with setEquip(..., -1, -1)
						// and goes back to slot 0. Any other row opens the stat preview.
						if (cursorRow == 0 && scrollOffset == 0) {
							// 卸下装备
							actionState = 0;
							game.party.setEquip(game.party.partyIds[selectedHero],
									selectedSlot, -1, -1);
							selectedSlot = 0;
							cursorRow = 0;
							scrollOffset = 0;
							descLines = null;
							if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
								descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
							}
						} else {
							actionState = 2;
						}
					}
					// Back returns to slot selection, keeps selectedSlot and reloads its
					// description.
					if (GameCanvas.keyBack) {
						clearInput();
						actionState = 0;
						descLines = null;
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
							return;
						}
					}
					break;
				case 2:
					// Confirming in the preview only moves to state 3; the swap happens on the
					// next update call without waiting for a key.
					if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
						clearInput();
						actionState = 3;
					}
					if (GameCanvas.keyBack) {
						clearInput();
						actionState = 0;
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
							return;
						}
					}
					break;
				case 3:
					// 执行更换装备
					game.party.setEquip(game.party.partyIds[selectedHero],
							selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1]);
					resetPageState();
					if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
						descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
					}
					actionState = 0;
					break;
				}
				return;
			case 3:
				// Skill list navigation. Any exception, for example from a hero with no skills, is
				// logged and ends the call.
				try {
					if (GameCanvas.keyPrev) {
						clearInput();
						// Up moves or scrolls as in the replacement list. selectedSlot follows
						// cursorRow so the row highlight moves, and the scroller restarts on the
						// new skill's description.
						if (cursorRow == 0) {
							if (scrollOffset == 0) {
								cursorRow = 0;
							} else {
								scrollOffset--;
							}
						} else {
							cursorRow--;
						}
						selectedSlot = cursorRow;
						descLines = null;
						textIndex = 0;
						textOffsetY = 0;
						frameCounter = 0;
						descLines = GraphicsUtil.wrapText(game.party.skills[game.party.partyIds[selectedHero]][cursorRow + scrollOffset].description, 100);
					}
					if (GameCanvas.keyNext) {
						clearInput();
						// Down stops at row min(len, 4) - 1 and then scrolls while entries remain.
						// With 6 skills the cursor stops at row 3 and scrollOffset can reach 2,
						// which shows skill 5.
						int len = game.party.skills[game.party.partyIds[selectedHero]].length;
						int i = len > 4 ? 4 : len;
						if (cursorRow >= i - 1) {
							cursorRow = i - 1;
							if (cursorRow + scrollOffset < len - 1) {
								scrollOffset++;
							}
						} else {
							cursorRow++;
						}
						selectedSlot = cursorRow;
						descLines = null;
						textIndex = 0;
						textOffsetY = 0;
						frameCounter = 0;
						descLines = GraphicsUtil.wrapText(game.party.skills[game.party.partyIds[selectedHero]][cursorRow + scrollOffset].description, 100);
					}
					// Switching hero starts again at that hero's first skill, because
					// resetPageState has zeroed cursorRow and scrollOffset.
					if (GameCanvas.keyMenu) {
						GameCanvas.playClick();
						selectedHero--;
						if (selectedHero < 0) {
							selectedHero = game.party.partyIds.length - 1;
						}
						resetPageState();
						selectedSlot = 0;
						descLines = null;
						descLines = GraphicsUtil.wrapText(game.party.skills[game.party.partyIds[selectedHero]][cursorRow + scrollOffset].description, 100);
					}
					if (GameCanvas.keyAlt) {
						GameCanvas.playClick();
						selectedHero++;
						if (selectedHero > game.party.partyIds.length - 1) {
							selectedHero = 0;
						}
						resetPageState();
						selectedSlot = 0;
						descLines = null;
						descLines = GraphicsUtil.wrapText(game.party.skills[game.party.partyIds[selectedHero]][cursorRow + scrollOffset].description, 100);
					}
					if (GameCanvas.keyBack) {
						clearInput();
						resetPageState();
						menuState = 1;
					}
					return;
				} catch (Exception ex) {
					GraphicsUtil.logError("\u8fd0\u884c\u6280\u80fd\u51fa\u9519" + ex);
					break;
				}

			case 4:
				// In the stats popup the hero can still be switched; confirm or back returns to
				// the first menu.
				if (GameCanvas.keyMenu) {
					GameCanvas.playClick();
					selectedHero--;
					if (selectedHero < 0) {
						selectedHero = game.party.partyIds.length - 1;
					}
				}
				if (GameCanvas.keyAlt) {
					GameCanvas.playClick();
					selectedHero++;
					if (selectedHero > game.party.partyIds.length - 1) {
						selectedHero = 0;
					}
				}
				if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt
						&& !GameCanvas.keyBack) {
					break;
				}
				clearInput();
				subCursor = 0;
				menuState = 1;
				return;
			}
			return;

		case 1:
			// Status page, top level: keyMenu goes to equipment (mode 0), keyAlt goes to items
			// (mode 2, category list), and confirm opens the equipment-change flow.
			if (!subMenuOpen) {
				if (GameCanvas.keyMenu) {
					clearInput();
					resetPageState();
					selectedSlot = 0;
					mode = 0;
					subMenuOpen = false;
					listMode = 0;
				}
				if (GameCanvas.keyAlt) {
					clearInput();
					resetPageState();
					descLines = GraphicsUtil.wrapText(GameText.categoryHelp[0], 100);
					subMode = 0;
					selectedSlot = 0;
					mode = 2;
					subMenuOpen = false;
					listMode = 0;
				}
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					subMenuOpen = true;
					listMode = 0;
					actionState = 0;
				}
				if (GameCanvas.keyBack) {
					clearInput();
					resetPageState();
					game.openMap();
					GameCanvas.nextState = 11;
					subMenuOpen = false;
					return;
				}
			} else {
				// The same equipment-change flow as on the equipment page, except that back from
				// slot selection closes it by clearing subMenuOpen.
				switch (actionState) {
				case 0:
					if (GameCanvas.keyMenu) {
						GameCanvas.playClick();
						selectedHero--;
						if (selectedHero < 0) {
							selectedHero = game.party.partyIds.length - 1;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					if (GameCanvas.keyAlt) {
						GameCanvas.playClick();
						selectedHero++;
						if (selectedHero > game.party.partyIds.length - 1) {
							selectedHero = 0;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					if (GameCanvas.keyPrev) {
						GameCanvas.playClick();
						selectedSlot--;
						if (selectedSlot < 0) {
							selectedSlot = 3;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					if (GameCanvas.keyNext) {
						GameCanvas.playClick();
						selectedSlot++;
						if (selectedSlot > 3) {
							selectedSlot = 0;
						}
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
						}
					}
					// Same assignSlot step as on the equipment page before the replacement list
					// opens on row 0.
					if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
						clearInput();
						game.party.assignSlot(selectedSlot,
								game.party.partyIds[selectedHero]);
						cursorRow = 0;
						scrollOffset = 0;
						actionState = 1;
					}
					if (GameCanvas.keyBack) {
						clearInput();
						resetPageState();
						menuState = 0;
						subMenuOpen = false;
						return;
					}
					break;
				case 1:
					if (GameCanvas.keyPrev) {
						clearInput();
						if (cursorRow == 0) {
							if (scrollOffset == 0) {
								cursorRow = 0;
							} else {
								scrollOffset--;
							}
						} else {
							cursorRow--;
						}
					}
					if (GameCanvas.keyNext) {
						clearInput();
						int i = 0;
						if (game.party.targets != null) {
							i = game.party.bag.length > 4 ? 4 : game.party.bag.length;
						}
						if (cursorRow >= i) {
							cursorRow = i;
							if (game.party.targets != null
									&& cursorRow + scrollOffset < game.party.targets.length) {
								scrollOffset++;
							}
						} else {
							cursorRow++;
						}
					}
					if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
						clearInput();
						if (cursorRow == 0 && scrollOffset == 0) {
							// 卸下装备
							actionState = 0;
							game.party.setEquip(game.party.partyIds[selectedHero],
									selectedSlot, -1, -1);
							selectedSlot = 0;
							cursorRow = 0;
							scrollOffset = 0;
							descLines = null;
							if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
								descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
							}
						} else {
							actionState = 2;
						}
					}
					if (GameCanvas.keyBack) {
						clearInput();
						actionState = 0;
						descLines = null;
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
							return;
						}
					}
					break;
				case 2:
					if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
						clearInput();
						actionState = 3;
					}
					if (GameCanvas.keyBack) {
						clearInput();
						actionState = 0;
						resetPageState();
						if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
							descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
							return;
						}
					}
					break;
				case 3:
					// 执行更换装备
					game.party.setEquip(game.party.partyIds[selectedHero],
							selectedSlot,
							game.party.targets[cursorRow + scrollOffset - 1][0],
							game.party.targets[cursorRow + scrollOffset - 1][1]);
					resetPageState();
					if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
						descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
					}
					actionState = 0;
					break;
				}
			}
			return;

		case 2:
			// The item page has nested states, so its input is handled in updateItemMenu.
			updateItemMenu();
			return;

		case 3:
			// Shop list navigation. The description follows the entry at cursorRow + scrollOffset,
			// and both keys are ignored while shopItems is null.
			if (GameCanvas.keyPrev && game.party.inventory.shopItems != null) {
				clearInput();
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = 0;
					if (scrollOffset > 0) {
						scrollOffset--;
					}
				}
				textIndex = 0;
				textOffsetY = 0;
				frameCounter = 0;
				descLines = GraphicsUtil.wrapText(game.party.inventory.shopItems[cursorRow + scrollOffset].description, 100);
				selectedSlot = cursorRow;
			}
			if (GameCanvas.keyNext && game.party.inventory.shopItems != null) {
				clearInput();
				cursorRow++;
				// The visible rows are min(length, 4). On the last one the list scrolls while
				// scrollOffset < length - 4; with 6 entries the cursor stops at row 3 and
				// scrollOffset at 2.
				int i = 4 >= game.party.inventory.shopItems.length ? game.party.inventory.shopItems.length : 4;
				if (cursorRow > i - 1) {
					cursorRow = i - 1;
					if (game.party.inventory.shopItems.length > 4
							&& scrollOffset < game.party.inventory.shopItems.length - 4) {
						scrollOffset++;
					}
				}
				textIndex = 0;
				textOffsetY = 0;
				frameCounter = 0;
				descLines = GraphicsUtil.wrapText(game.party.inventory.shopItems[cursorRow + scrollOffset].description, 100);
				selectedSlot = cursorRow;
			}
			if (GameCanvas.keyMenu) {
				clearInput();
				GameCanvas.playClick();
				resetPageState();
				selectedSlot = 0;
				mode = 2;
				descLines = GraphicsUtil.wrapText(GameText.categoryHelp[0], 100);
			}
			// Next page: team (mode 4). selectedSlot is set to 0 first, so the intro loaded is the
			// first member's.
			if (GameCanvas.keyAlt) {
				clearInput();
				resetPageState();
				selectedSlot = 0;
				mode = 4;
				descLines = GraphicsUtil.wrapText(HeroText.storyIntros[game.party.partyIds[selectedSlot]], 100);
			}
			if (GameCanvas.keyBack) {
				clearInput();
				resetPageState();
				game.openMap();
				GameCanvas.nextState = 11;
			}
			return;

		case 4:
			switch (teamState) {
			case 0:
				// Unlike the other lists, team selection clamps at both ends instead of wrapping.
				if (GameCanvas.keyPrev) {
					GameCanvas.playClick();
					selectedSlot--;
					if (selectedSlot < 0) {
						selectedSlot = 0;
					}
					resetPageState();
					descLines = GraphicsUtil.wrapText(HeroText.storyIntros[game.party.partyIds[selectedSlot]], 100);
				}
				if (GameCanvas.keyNext) {
					GameCanvas.playClick();
					selectedSlot++;
					if (selectedSlot > game.party.partyIds.length - 1) {
						selectedSlot = game.party.partyIds.length - 1;
					}
					resetPageState();
					descLines = GraphicsUtil.wrapText(HeroText.storyIntros[game.party.partyIds[selectedSlot]], 100);
				}
				if (GameCanvas.keyMenu) {
					GameCanvas.playClick();
					resetPageState();
					if (game.party.inventory.shopItems != null) {
						descLines = GraphicsUtil.wrapText(game.party.inventory.shopItems[0].description, 100);
					}
					selectedSlot = 0;
					mode = 3;
				}
				if (GameCanvas.keyAlt) {
					GameCanvas.playClick();
					resetPageState();
					selectedSlot = 0;
					mode = 5;
					descLines = GraphicsUtil.wrapText(game.helpText, 100);
				}
				// toggleFighting changes the formation and returns a prompt code that becomes
				// teamState. A non-zero code keeps a prompt on screen until confirm.
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					GameCanvas.playClick();
					teamState = toggleFighting(selectedSlot);
				}
				if (GameCanvas.keyBack) {
					clearInput();
					resetPageState();
					game.openMap();
					GameCanvas.nextState = 11;
					return;
				}
				break;
			case 1: // 队伍不能超过三人
				// Each prompt state waits for confirm and then goes back to browsing.
				if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
					break;
				}
				GameCanvas.playClick();
				teamState = 0;
				return;
			case 2: // 主角不能离队
				if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
					break;
				}
				GameCanvas.playClick();
				teamState = 0;
				return;
			case 3: // 队伍最少留一人
				if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
					break;
				}
				GameCanvas.playClick();
				teamState = 0;
				break;
			}
			return;

		case 5:
			// Quest rows wrap around GameText.storyBranches, and loadDescription picks the text
			// from the game's progress flags.
			if (GameCanvas.keyPrev) {
				GameCanvas.playClick();
				selectedSlot--;
				if (selectedSlot < 0) {
					selectedSlot = GameText.storyBranches.length - 1;
				}
				loadDescription(selectedSlot);
			}
			if (GameCanvas.keyNext) {
				GameCanvas.playClick();
				selectedSlot++;
				if (selectedSlot > GameText.storyBranches.length - 1) {
					selectedSlot = 0;
				}
				loadDescription(selectedSlot);
			}
			if (GameCanvas.keyMenu) {
				clearInput();
				resetPageState();
				// Previous page: team, showing the story intro of the first member.
				descLines = GraphicsUtil.wrapText(HeroText.storyIntros[game.party.partyIds[0]], 100);
				selectedSlot = 0;
				mode = 4;
			}
			if (GameCanvas.keyAlt) {
				clearInput();
				resetPageState();
				selectedSlot = 0;
				mode = 0;
			}
			if (GameCanvas.keyBack) {
				clearInput();
				resetPageState();
				game.openMap();
				GameCanvas.nextState = 11;
			}
			break;
		}
	}

	/**
	 * Rebuilds items from game.party.inventory.equipment, keeping, in inventory order, the entries
	 * whose category matches listMode. It then resets the cursor, scroll and scroller and loads
	 * the first entry's description. If nothing matches, items stays null and descLines keeps
	 * whatever it held.
	 */
	private void buildItemList() {
		items = null;
		for (int i = 0; i < game.party.inventory.equipment.length; i++) {
			switch (listMode) {
			case 0:
				if (game.party.inventory.equipment[i].category == 0) {
					appendItem(game.party.inventory.equipment[i]);
				}
				break;
			case 1:
				// listMode 1 keeps both category 1 and category 2.
				if (game.party.inventory.equipment[i].category != 1
						&& game.party.inventory.equipment[i].category != 2) {
					break;
				}
				appendItem(game.party.inventory.equipment[i]);
				break;
			case 2:
				if (game.party.inventory.equipment[i].category == 3) {
					appendItem(game.party.inventory.equipment[i]);
				}
				break;
			}
		}
		textIndex = 0;
		textOffsetY = 0;
		frameCounter = 0;
		cursorRow = 0;
		scrollOffset = 0;
		selectedSlot = 0;
		if (items != null) {
			descLines = GraphicsUtil.wrapText(items[cursorRow + scrollOffset].description, 100);
		}
		// Both assignments leave selectedSlot at 0, because cursorRow was just reset.
		selectedSlot = cursorRow;
	}

	/**
	 * Each call allocates an array one longer, copies the old entries and puts item last, so
	 * building n entries makes n allocations. The first call just wraps item in a one-element
	 * array.
	 */
	private void appendItem(ItemEntry item) {
		if (items == null) {
			items = new ItemEntry[1];
			items[0] = item;
			return;
		}
		ItemEntry[] buffer = new ItemEntry[items.length + 1];
		for (int i = 0; i < buffer.length; i++) {
			if (i != buffer.length - 1) {
				buffer[i] = items[i];
			} else {
				buffer[i] = item;
			}
		}
		items = buffer;
	}

	/**
	 * Resets the scroller and loads the description for quest row branch. Quest texts are wrapped
	 * at 200, where the other pages wrap at 100.
	 */
	private void loadDescription(int branch) {
		descLines = null;
		textIndex = 0;
		textOffsetY = 0;
		frameCounter = 0;
		switch (branch) {
		case 0:
			descLines = GraphicsUtil.wrapText(game.helpText, 100);
			return;
		case 1:
			// Row 1 with the ticket gives questProgress[5] while mapRead is set and mapDone is
			// not, and questProgress[1] otherwise. Without the ticket it gives questProgress[2] if
			// hasMap is set, else questProgress[0].
			if (game.hasTicket) {
				if (game.mapRead && !game.mapDone) {
					if (game.mapRead) {
						descLines = GraphicsUtil.wrapText(GameText.questProgress[5], 200);
						return;
					}
					descLines = GraphicsUtil.wrapText(GameText.questProgress[0], 200);
					return;
				}
				descLines = GraphicsUtil.wrapText(GameText.questProgress[1], 200);
				return;
			}
			if (game.hasMap) {
				descLines = GraphicsUtil.wrapText(GameText.questProgress[2], 200);
				return;
			}
			descLines = GraphicsUtil.wrapText(GameText.questProgress[0], 200);
			return;
		case 2:
			// Rows 2 and 3 follow one pattern. The first flag checked (hasAmulet, hasCrystal)
			// selects questProgress[1], the second (hasShield, hasBow) selects [3] or [4], and
			// neither gives [0].
			if (game.hasAmulet) {
				descLines = GraphicsUtil.wrapText(GameText.questProgress[1], 200);
				return;
			}
			if (game.hasShield) {
				descLines = GraphicsUtil.wrapText(GameText.questProgress[3], 200);
				return;
			}
			descLines = GraphicsUtil.wrapText(GameText.questProgress[0], 200);
			return;
		case 3:
			if (game.hasCrystal) {
				descLines = GraphicsUtil.wrapText(GameText.questProgress[1], 200);
				return;
			}
			if (game.hasBow) {
				descLines = GraphicsUtil.wrapText(GameText.questProgress[4], 200);
				return;
			}
			descLines = GraphicsUtil.wrapText(GameText.questProgress[0], 200);
			break;
		}
	}

	/**
	 * Item page input, by subMode: 0 category list, 1 to 3 equipment lists, 4 consumables. Inside
	 * a list, subState moves through browse, action menu, hero picker or quantity dialog, and
	 * result.
	 */
	private void updateItemMenu() {
		switch (subMode) {
		case 0:
			// The category list has four fixed rows and never scrolls. cursorRow is clamped to
			// 0..3 and picks the matching GameText.categoryHelp text.
			if (GameCanvas.keyPrev) {
				clearInput();
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = 0;
					if (scrollOffset > 0) {
						scrollOffset--;
					}
				}
				textIndex = 0;
				textOffsetY = 0;
				frameCounter = 0;
				descLines = GraphicsUtil.wrapText(GameText.categoryHelp[cursorRow], 100);
				selectedSlot = cursorRow;
			}
			if (GameCanvas.keyNext) {
				clearInput();
				cursorRow++;
				if (cursorRow > 3) {
					cursorRow = 3;
				}
				textIndex = 0;
				textOffsetY = 0;
				frameCounter = 0;
				descLines = GraphicsUtil.wrapText(GameText.categoryHelp[cursorRow], 100);
				selectedSlot = cursorRow;
			}
			// Previous page: status (mode 1), loading the description of the selected hero's
			// slot-0 equipment when that slot is filled.
			if (GameCanvas.keyMenu) {
				GameCanvas.playClick();
				selectedSlot = 0;
				mode = 1;
				resetPageState();
				selectedSlot = 0;
				actionState = 0;
				if (game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].id != -1) {
					descLines = GraphicsUtil.wrapText(game.party.equipSlots[game.party.equipRow(game.party.partyIds[selectedHero])][selectedSlot].description, 100);
				}
			}
			if (GameCanvas.keyAlt) {
				clearInput();
				resetPageState();
				if (game.party.inventory.shopItems != null) {
					descLines = GraphicsUtil.wrapText(game.party.inventory.shopItems[0].description, 100);
				}
				selectedSlot = 0;
				mode = 3;
			}
			if (GameCanvas.keyBack) {
				clearInput();
				resetPageState();
				game.openMap();
				GameCanvas.nextState = 11;
			}
			if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
				break;
			}
			GameCanvas.playClick();
			// Category rows 0 to 2 open the equipment lists with listMode 0 to 2. resetPageState
			// runs before buildItemList, so the list's own description survives. Row 3 opens the
			// consumables.
			switch (cursorRow) {
			case 0:
				subMode = 1;
				resetPageState();
				listMode = 0;
				buildItemList();
				return;
			case 1:
				subMode = 2;
				resetPageState();
				listMode = 1;
				buildItemList();
				return;
			case 2:
				subMode = 3;
				resetPageState();
				listMode = 2;
				buildItemList();
				return;
			case 3:
				subMode = 4;
				resetPageState();
				if (game.party.inventory.consumables != null) {
					descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[0].description, 100);
				}
				selectedSlot = 0;
				break;
			}
			return;
		case 1:
		case 2:
		case 3:
			// An empty equipment list reacts only to back, which returns to the categories. In
			// subState 4 a confirm clears the result and rebuilds the list.
			if (items == null) {
				switch (subState) {
				case 0:
					if (GameCanvas.keyMenu) {
						clearInput();
					}
					if (GameCanvas.keyPrev && items == null) {
						subMenuOpen = false;
					}
					if (GameCanvas.keyAlt) {
						clearInput();
					}
					if (GameCanvas.keyBack) {
						clearInput();
						resetPageState();
						descLines = GraphicsUtil.wrapText(GameText.categoryHelp[0], 100);
						subMode = 0;
						cursorRow = 0;
						scrollOffset = 0;
						selectedSlot = 0;
						textIndex = 0;
						return;
					}
					break;
				case 4:
					if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
						break;
					}
					clearInput();
					resetPageState();
					levelMet = false;
					canEquip = false;
					subState = 0;
					buildItemList();
					break;
				}
				return;
			}
			switch (subState) {
			case 0:
				if (GameCanvas.keyPrev) {
					clearInput();
					// Up on the top row scrolls back; at the very top it clears subMenuOpen
					// instead.
					cursorRow--;
					if (cursorRow < 0) {
						cursorRow = 0;
						if (scrollOffset > 0) {
							scrollOffset--;
						} else {
							subMenuOpen = false;
						}
					}
					if (items == null) {
						subMenuOpen = false;
					}
					textIndex = 0;
					textOffsetY = 0;
					frameCounter = 0;
					descLines = GraphicsUtil.wrapText(items[cursorRow + scrollOffset].description, 100);
					selectedSlot = cursorRow;
				}
				if (GameCanvas.keyNext) {
					clearInput();
					cursorRow++;
					// Same windowing as the shop: min(length, 4) visible rows, scrolling while
					// scrollOffset < length - 4.
					int i = 4 >= items.length ? items.length : 4;
					if (cursorRow > i - 1) {
						cursorRow = i - 1;
						if (items.length > 4 && scrollOffset < items.length - 4) {
							scrollOffset++;
						}
					}
					textIndex = 0;
					textOffsetY = 0;
					frameCounter = 0;
					descLines = GraphicsUtil.wrapText(items[cursorRow + scrollOffset].description, 100);
					selectedSlot = cursorRow;
				}
				// Confirm opens the action menu over the list and resets the scroller timing.
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					if (items != null) {
						subState = 1;
						subCursor = 0;
						textIndex = 0;
						textOffsetY = 0;
						frameCounter = 0;
					}
				}
				if (GameCanvas.keyMenu) {
					clearInput();
				}
				if (GameCanvas.keyAlt) {
					clearInput();
				}
				if (GameCanvas.keyBack) {
					clearInput();
					descLines = GraphicsUtil.wrapText(GameText.categoryHelp[0], 100);
					subMode = 0;
					cursorRow = 0;
					scrollOffset = 0;
					selectedSlot = 0;
					textIndex = 0;
					return;
				}
				break;
			case 1:
				// The action menu cursor is clamped to 0..actionNames.length - 1 and does not
				// wrap.
				if (GameCanvas.keyPrev) {
					clearInput();
					subCursor--;
					if (subCursor <= 0) {
						subCursor = 0;
					}
				}
				if (GameCanvas.keyNext) {
					clearInput();
					subCursor++;
					if (subCursor >= actionNames.length - 1) {
						subCursor = actionNames.length - 1;
					}
				}
				if (GameCanvas.keyBack) {
					clearInput();
					subState = 0;
				}
				// Entry 0 opens the hero picker with the top row highlighted. Entry 1 opens the
				// sell dialog at quantity 1.
				if (subCursor == 0) {
					if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
						break;
					}
					clearInput();
					subState = 2;
					heroSide = 0;
					heroCursor = 0;
					return;
				}
				if (subCursor == 1 && (GameCanvas.keyOk || GameCanvas.keyOkAlt)) {
					clearInput();
					quantity = 1;
					subState = 3;
					return;
				}
				break;
			case 2:
				// Picker movement: up selects the top row and steps back, down moves the highlight
				// to the bottom row and steps forward. Both are clamped to the party size.
				if (GameCanvas.keyPrev) {
					clearInput();
					heroSide = 0;
					heroCursor--;
					if (heroCursor <= 0) {
						heroCursor = 0;
					}
				}
				if (GameCanvas.keyNext) {
					clearInput();
					if (game.party.partyIds.length > 1) {
						heroSide = 1;
						heroCursor++;
						if (heroCursor > game.party.partyIds.length - 1) {
							heroCursor = game.party.partyIds.length - 1;
						}
					}
				}
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					// 等级要求
					if (game.party.level(game.party.partyIds[heroCursor]) >= items[cursorRow + scrollOffset].requiredLevel) {
						levelMet = true;
					}
					// 类别0的物品只能由对应人物装备
					if (items[cursorRow + scrollOffset].category != 0) {
						// Any category other than 0 passes. Category 0 passes only when the hero's
						// equipBase equals the item's iconOffset.
						canEquip = true;
					} else if (game.party.equipBase(game.party.partyIds[heroCursor]) == items[cursorRow + scrollOffset].iconOffset) {
						canEquip = true;
					}
					// Only when both checks pass is the item equipped, with its category used as
					// the equipment slot.
					if (levelMet && canEquip) {
						game.party.setEquip(game.party.partyIds[heroCursor],
								items[cursorRow + scrollOffset].category,
								items[cursorRow + scrollOffset].id,
								items[cursorRow + scrollOffset].kind);
					}
					// The list is rebuilt and subState 4 shows the result prompt. frameCounter is
					// zeroed so the prompt's width animation starts from 50.
					selectedSlot = 0;
					scrollOffset = 0;
					resetPageState();
					if (items != null) {
						descLines = GraphicsUtil.wrapText(items[0].description, 100);
					}
					subState = 4;
					frameCounter = 0;
					buildItemList();
				}
				if (GameCanvas.keyBack) {
					clearInput();
					subState = 0;
					return;
				}
				break;
			// Quantity dialog: up and down step between 1 and the owned count from findItemCount.
			// With 5 owned, further down presses stay at 5; with only one owned, down is ignored.
			case 3:
				if (GameCanvas.keyPrev) {
					quantity--;
					if (quantity <= 1) {
						quantity = 1;
					}
				}
				if (GameCanvas.keyNext && findItemCount(cursorRow + scrollOffset) > 1) {
					quantity++;
					if (quantity > findItemCount(cursorRow + scrollOffset)) {
						quantity = findItemCount(cursorRow + scrollOffset);
					}
				}
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					subState = 0;
					// Gold rises by value * quantity / 4, matching the total in the dialog. The
					// inventory then sells the units by id and kind, and the list is rebuilt.
					game.party.gold += items[cursorRow + scrollOffset].value * quantity / 4;
					game.party.inventory.sellItem(items[cursorRow + scrollOffset].id,
							items[cursorRow + scrollOffset].kind, quantity);
					selectedSlot = 0;
					resetPageState();
					// This reads the list from before the sale. buildItemList then replaces
					// descLines with the first entry's description whenever the rebuilt list is
					// non-empty.
					descLines = GraphicsUtil.wrapText(items[cursorRow + scrollOffset].description, 100);
					buildItemList();
				}
				if (GameCanvas.keyBack) {
					clearInput();
					subState = 0;
					return;
				}
				break;
			case 4:
				// Confirming the result clears both equip flags, loads the first equipment
				// description and rebuilds the list in browse state.
				if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
					break;
				}
				clearInput();
				selectedSlot = 0;
				resetPageState();
				descLines = GraphicsUtil.wrapText(game.party.inventory.equipment[0].description, 100);
				levelMet = false;
				canEquip = false;
				subState = 0;
				buildItemList();
				break;
			}
			return;
		case 4:
			// With no consumables only back works, and a pending result state is simply cleared.
			if (game.party.inventory.consumables == null) {
				switch (subState) {
				case 0:
					if (GameCanvas.keyMenu) {
						clearInput();
					}
					if (GameCanvas.keyAlt) {
						clearInput();
					}
					if (GameCanvas.keyBack) {
						clearInput();
						resetPageState();
						descLines = GraphicsUtil.wrapText(GameText.categoryHelp[0], 100);
						subMode = 0;
						cursorRow = 0;
						scrollOffset = 0;
						selectedSlot = 0;
						textIndex = 0;
						return;
					}
					break;
				case 4:
					resetPageState();
					subState = 0;
					break;
				}
				return;
			}
			switch (subState) {
			case 0:
				// Up moves or scrolls back as in the other windowed lists, and the description
				// follows the consumable under the cursor.
				if (GameCanvas.keyPrev) {
					clearInput();
					cursorRow--;
					if (cursorRow < 0) {
						cursorRow = 0;
						if (scrollOffset > 0) {
							scrollOffset--;
						}
					}
					textIndex = 0;
					textOffsetY = 0;
					frameCounter = 0;
					descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[cursorRow + scrollOffset].description, 100);
					selectedSlot = cursorRow;
				}
				if (GameCanvas.keyNext) {
					clearInput();
					cursorRow++;
					// Same windowing rule as the shop and equipment lists, applied to consumables.
					int i = 4 >= game.party.inventory.consumables.length ? game.party.inventory.consumables.length : 4;
					if (cursorRow > i - 1) {
						cursorRow = i - 1;
						if (game.party.inventory.consumables.length > 4
								&& scrollOffset < game.party.inventory.consumables.length - 4) {
							scrollOffset++;
						}
					}
					textIndex = 0;
					textOffsetY = 0;
					frameCounter = 0;
					descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[cursorRow + scrollOffset].description, 100);
					selectedSlot = cursorRow;
				}
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					subState = 1;
					subCursor = 0;
					textIndex = 0;
					textOffsetY = 0;
					frameCounter = 0;
				}
				if (GameCanvas.keyMenu) {
					clearInput();
				}
				if (GameCanvas.keyBack) {
					clearInput();
					resetPageState();
					descLines = GraphicsUtil.wrapText(GameText.categoryHelp[0], 100);
					subMode = 0;
					cursorRow = 0;
					scrollOffset = 0;
					selectedSlot = 0;
					return;
				}
				break;
			case 1:
				if (GameCanvas.keyPrev) {
					clearInput();
					subCursor--;
					if (subCursor <= 0) {
						subCursor = 0;
					}
				}
				if (GameCanvas.keyNext) {
					clearInput();
					subCursor++;
					if (subCursor >= actionNames.length - 1) {
						subCursor = actionNames.length - 1;
					}
				}
				if (GameCanvas.keyBack) {
					clearInput();
					subState = 0;
				}
				// Use: categories 2 and 3 go straight to state 4 with confirmState 1, so the page
				// shows its prompt and the next confirm returns to the list. Amount 0 opens the
				// hero picker for a single target. Every other item goes to state 4 to be applied
				// to the whole party.
				if (subCursor == 0) {
					if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
						break;
					}
					clearInput();
					if (game.party.inventory.consumables[cursorRow + scrollOffset].category == 3) {
						subState = 4;
						confirmState = 1;
					} else if (game.party.inventory.consumables[cursorRow + scrollOffset].category == 2) {
						subState = 4;
						confirmState = 1;
					} else if (game.party.inventory.consumables[cursorRow + scrollOffset].amount == 0) {
						subState = 2;
					} else {
						subState = 4;
					}
					heroSide = 0;
					heroCursor = 0;
					return;
				}
				if (subCursor == 1 && (GameCanvas.keyOk || GameCanvas.keyOkAlt)) {
					clearInput();
					quantity = 1;
					subState = 3;
					return;
				}
				break;
			case 2:
				if (GameCanvas.keyPrev) {
					clearInput();
					heroSide = 0;
					heroCursor--;
					if (heroCursor <= 0) {
						heroCursor = 0;
					}
				}
				if (GameCanvas.keyNext) {
					clearInput();
					if (game.party.partyIds.length > 1) {
						heroSide = 1;
						heroCursor++;
						if (heroCursor > game.party.partyIds.length - 1) {
							heroCursor = game.party.partyIds.length - 1;
						}
					}
				}
				// Confirming the picked hero moves to state 4 with confirmState 0, which waits for
				// one more confirm before applying the item.
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					confirmState = 0;
					subState = 4;
				}
				if (GameCanvas.keyBack) {
					clearInput();
					subState = 0;
					return;
				}
				break;
			case 3:
				if (GameCanvas.keyPrev) {
					quantity--;
					if (quantity <= 1) {
						quantity = 1;
					}
				}
				// Same clamp as the equipment sell dialog, using the consumable count instead.
				if (GameCanvas.keyNext && findConsumableCount(cursorRow + scrollOffset) > 1) {
					quantity++;
					if (quantity > findConsumableCount(cursorRow + scrollOffset)) {
						quantity = findConsumableCount(cursorRow + scrollOffset);
					}
				}
				if (GameCanvas.keyOk || GameCanvas.keyOkAlt) {
					clearInput();
					subState = 0;
					// The sale adds value * quantity / 4 gold and removes that many units from the
					// entry at cursorRow + scrollOffset. The description reload is skipped when
					// consumables has become null.
					game.party.gold += game.party.inventory.consumables[cursorRow + scrollOffset].value * quantity / 4;
					game.party.inventory.removeItem(cursorRow + scrollOffset, quantity);
					resetPageState();
					selectedSlot = 0;
					if (game.party.inventory.consumables != null) {
						descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[cursorRow + scrollOffset].description, 100);
					}
				}
				if (GameCanvas.keyBack) {
					clearInput();
					subState = 0;
					return;
				}
				break;
			case 4:
				// With confirmState 0, back returns to the picker or the action menu depending on
				// whether the item targets one hero (amount 0); confirm applies the item.
				if (confirmState == 0) {
					if (!GameCanvas.keyOk && !GameCanvas.keyOkAlt) {
						if (GameCanvas.keyBack) {
							clearInput();
							if (game.party.inventory.consumables[cursorRow + scrollOffset].amount == 0) {
								subState = 2;
								return;
							}
							subState = 1;
							return;
						}
						break;
					}
					GameCanvas.playClick();
					if (game.party.inventory.consumables[cursorRow + scrollOffset].amount == 0) {
						// 单人使用: 倒下的人物只能用可复活的道具
						if (game.party.hp(game.party.partyIds[heroCursor]) > 0) {
							game.party.useItem(heroCursor, cursorRow, scrollOffset);
							game.party.inventory.removeItem(cursorRow + scrollOffset, 1);
						} else if (game.party.inventory.consumables[cursorRow + scrollOffset].restoreHp > 0
								&& game.party.inventory.consumables[cursorRow + scrollOffset].revive > 0) {
							game.party.useItem(heroCursor, cursorRow, scrollOffset);
							game.party.inventory.removeItem(cursorRow + scrollOffset, 1);
						}
					} else {
						// 全体使用
						for (int i = 0; i < game.party.partyIds.length; i++) {
							// Party-wide item: useItem runs once for each party index, then a
							// single unit is removed. The index is passed as cursorRow and
							// scrollOffset separately.
							game.party.useItem(i, cursorRow, scrollOffset);
						}
						if (game.party.inventory.removeItem(cursorRow + scrollOffset, 1)) {
							resetPageState();
							if (game.party.inventory.consumables != null) {
								descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[cursorRow + scrollOffset].description, 100);
							}
						}
					}
					// After use, the description returns to the first consumable and confirmState
					// 1 keeps the panel up until the next confirm. buildItemList also rebuilds the
					// equipment list and resets the cursor.
					if (game.party.inventory.consumables != null) {
						descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[0].description, 100);
					}
					confirmState = 1;
					buildItemList();
					return;
				}
				// The second confirm returns to browsing with a fresh cursor and both equip flags
				// cleared.
				if (confirmState == 1 && (GameCanvas.keyOk || GameCanvas.keyOkAlt)) {
					clearInput();
					confirmState = 0;
					resetPageState();
					selectedSlot = 0;
					if (game.party.inventory.consumables != null) {
						descLines = GraphicsUtil.wrapText(game.party.inventory.consumables[0].description, 100);
					}
					levelMet = false;
					canEquip = false;
					subState = 0;
				}
				break;
			}
			break;
		}
	}

	/** 切换人物的出战状态，返回队伍页提示状态 */
	private int toggleFighting(int heroIndex) {
		// The result codes are the teamState prompt values, with 0 meaning the change was made. It
		// returns -1 when there are fewer than three fighters but no empty slot, which matches no
		// prompt state. Formation entries hold hero ids, and a negative entry is an empty slot.
		int result = -1;
		int currentRow = -1;
		if (game.party.partySlotOf(game.party.partyIds[heroIndex]) != -1) {
			currentRow = game.party.partySlotOf(game.party.partyIds[heroIndex]);
		}
		// fighters counts the occupied formation slots; livingPlayers counts the members in the
		// formation with hp above 0.
		int fighters = 0;
		for (int i = 0; i < game.party.formation.length; i++) {
			if (game.party.formation[i] >= 0) {
				fighters++;
			}
		}
		int livingPlayers = 0;
		for (int i = 0; i < game.party.partyIds.length; i++) {
			if (game.party.partySlotOf(game.party.partyIds[i]) != -1
					&& game.party.hp(game.party.partyIds[i]) > 0) {
				livingPlayers++;
			}
		}
		// Joining puts the hero's id into the first empty slot. For example, formation {0, 2, -1}
		// has two fighters, so adding hero id 1 fills index 2 and returns 0.
		if (currentRow == -1) {
			if (fighters < 3) {
				for (int i = 0; i < game.party.formation.length; i++) {
					if (game.party.formation[i] < 0) {
						game.party.formation[i] = game.party.partyIds[heroIndex];
						return 0;
					}
				}
				return result;
			}
			result = 1;
		} else if (currentRow == 0) {
			result = 2;
		} else if (livingPlayers == 1) {
			if (game.party.hp(game.party.partyIds[heroIndex]) > 0) {
				result = 3;
			} else {
				game.party.formation[currentRow] = -1;
				result = 0;
			}
		} else {
			// Otherwise the slot is emptied by writing -1.
			game.party.formation[currentRow] = -1;
			result = 0;
		}
		return result;
	}

	/**
	 * Clears all seven key flags, so later checks in the same update call do not act on the press
	 * again. For example, after the keyMenu handler runs, the keyAlt check that follows sees
	 * false.
	 */
	private static void clearInput() {
		GameCanvas.keyOk = false;
		GameCanvas.keyPrev = false;
		GameCanvas.keyNext = false;
		GameCanvas.keyOkAlt = false;
		GameCanvas.keyBack = false;
		GameCanvas.keyMenu = false;
		GameCanvas.keyAlt = false;
	}

	/**
	 * Resets the scroller and the list window and drops the description. Callers load the new
	 * descLines after calling this, because calling it afterward would erase them.
	 */
	private void resetPageState() {
		textIndex = 0;
		textOffsetY = 0;
		frameCounter = 0;
		cursorRow = 0;
		scrollOffset = 0;
		descLines = null;
	}
}
