/*
 * Drives the menu end to end through the test phone, pressing keys as a player would, one frame
 * per key. Each test starts from a fresh canvas and the starting data in Party and Inventory, so
 * the key sequences depend on that data and on the menu's page and cursor layout. Results are
 * checked in Party, in Inventory, in the static GameCanvas.nextState, and in panel fields that
 * Phone reads by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 菜单各页的操作, 像玩家一样按键 */
public class MenuTest {
	/**
	 * A new canvas for each test; its constructor resets the static nextState left over from
	 * earlier tests.
	 */
	private final GameCanvas game = Phone.start();
	private final Party party = game.party;
	private final Inventory bag = party.inventory;

	private void press(int... keys) {
		Phone.press(game, keys);
	}

	@Test
	public void sixPagesGoRoundAndRightSoftKeyClosesToMap() {
		for (int i = 0; i < 6; i++) {
			press(Phone.RIGHT);
		}
		press(Phone.LEFT, Phone.SOFT_RIGHT);
		// The left soft key sends code -6, which step treats as OK in the map state, so the menu
		// (10) comes back.
		assertEquals(11, GameCanvas.nextState);
		press(Phone.SOFT_LEFT);
		assertEquals(10, GameCanvas.nextState);
	}

	@Test
	public void equipmentPageListsEachHerosSkills() throws Exception {
		press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(party.skills[1][0].description, Phone.text(game));
		press(Phone.DOWN);
		assertEquals(party.skills[1][1].description, Phone.text(game));
		press(Phone.RIGHT);
		assertEquals(party.skills[2][0].description, Phone.text(game));
		press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(11, GameCanvas.nextState);
	}

	@Test
	public void statusPageEquipsAndRemoves() {
		ItemEntry sword = bag.equipment[0];
		int atk = party.atk(0);
		// 武器位: 卸下, 青钢剑
		press(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		Phone.frame(game);
		assertSame(sword, party.equipSlots[0][0]);
		// Hero 0 trades item 10 (+3 attack) for item 1 (+8), so 15 becomes 20.
		assertEquals(atk - 3 + 8, party.atk(0));
		assertEquals(-1, bag.indexOf(1, 0));
		// The removed item 10 is back in the inventory as a new stack of 1.
		assertEquals(1, bag.equipment[bag.indexOf(10, 0)].count);
		press(Phone.FIRE, Phone.FIRE);
		assertEquals(-1, party.equipSlots[0][0].id);
		assertEquals(1, bag.equipment[bag.indexOf(1, 0)].count);
		// 五件可穿的防具: 列表滚动到第五件
		bag.equipment = new ItemEntry[5];
		for (int i = 0; i < 5; i++) {
			bag.equipment[i] = new ItemEntry(20 + i, 0, "\u7532" + i, "", 1, 2, 1, 10, 1, new int[7]);
		}
		press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN,
				Phone.FIRE, Phone.FIRE);
		Phone.frame(game);
		assertEquals(24, party.equipSlots[0][1].id);
	}

	@Test
	public void itemPageEquipsOnlyWhatTheHeroMayUseAndSells() throws Exception {
		// 武器: 青钢剑, 玄铁剑, 柳叶刀
		press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// Item 1 has hero 0's weapon icon and needs only level 1, so both panel flags hold.
		assertEquals("\u88c5\u5907\u6210\u529f", message());
		assertEquals(1, party.equipSlots[0][0].id);
		assertEquals(-1, bag.indexOf(1, 0));
		press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals("\u4e0d\u80fd\u4f7f\u7528", message());
		press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f", message());
		// Neither refused weapon replaced item 1 or left the inventory: item 2 needs level 8, and
		// item 3 carries hero 1's icon.
		assertEquals(1, party.equipSlots[0][0].id);
		assertEquals(1, bag.equipment[bag.indexOf(2, 0)].count);
		assertEquals(1, bag.equipment[bag.indexOf(3, 0)].count);
		// 防具: 皮甲两件全部出售
		press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE,
				Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Both pieces of item 4, value 120, sell for a quarter of their value each: 500 + 60 =
		// 560.
		assertEquals(500 + 120 * 2 / 4, party.gold);
		assertEquals(-1, bag.indexOf(4, 0));
	}

	/** 物品页装备后的提示 */
	private String message() throws Exception {
		// canEquip is tested first, so a weapon that is both another hero's and above the hero's
		// level reports the first message.
		if (!((Boolean) Phone.panel(game, "canEquip")).booleanValue()) {
			return "\u4e0d\u80fd\u4f7f\u7528";
		}
		return ((Boolean) Phone.panel(game, "levelMet")).booleanValue()
				? "\u88c5\u5907\u6210\u529f" : "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f";
	}

	@Test
	public void anotherHerosWeaponIsRefusedAfterTheLastAccessoryIsEquipped() {
		// 饰品只有玉佩, 装备后列表为空
		press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// Item 7 is the only category 3 item in the inventory.
		assertEquals(7, party.equipSlots[0][3].id);
		// 柳叶刀是苏瑶的
		press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN,
				Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(10, party.equipSlots[0][0].id);
	}

	@Test
	public void itemPageUsesAndSellsConsumables() {
		// 道具: 金疮药, 还魂丹, 回春散, 烟花; 月影(3)已倒下
		press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The 50-point item takes hero 2 from 60 to 110, and its stack drops from 5 to 4.
		assertEquals(60 + 50, party.hp(2));
		assertEquals(4, bag.consumables[0].count);
		press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// An item without revive leaves fallen hero 3 at 0 and is not used up.
		assertEquals(0, party.hp(3));
		assertEquals(4, bag.consumables[0].count);
		press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The revive item raises hero 3 from 0 to 30 and leaves 1 of its 2.
		assertEquals(30, party.hp(3));
		assertEquals(1, bag.consumables[1].count);
		// 全体: 生命加四十, 不超过上限
		press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The party-wide item adds 40 to each hero; hero 0's 140 is capped at 130.
		assertEquals(party.maxHp(0), party.hp(0));
		assertEquals(110 + 40, party.hp(2));
		assertEquals(30 + 40, party.hp(3));
		assertEquals(2, bag.consumables[2].count);
		// 整组出售
		press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// The remaining 2 of that item, value 120, sell for 60 together; removing index 2 moves
		// the kind 3 entry into its place.
		assertEquals(500 + 120 * 2 / 4, party.gold);
		assertEquals(3, bag.consumables.length);
		assertEquals(3, bag.consumables[2].kind);
	}

	@Test
	public void shopPageScrollsPastFour() throws Exception {
		press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(bag.shopItems[0].description, Phone.text(game));
		press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(bag.shopItems[5].description, Phone.text(game));
		// Index 5 with scrollOffset 2 leaves the cursor on visible row 3.
		assertEquals(2, ((Integer) Phone.panel(game, "scrollOffset")).intValue());
		// 商店没有货物
		bag.shopItems = null;
		press(Phone.LEFT, Phone.RIGHT, Phone.DOWN, Phone.UP, Phone.SOFT_RIGHT);
		assertEquals(11, GameCanvas.nextState);
	}

	@Test
	public void teamPageMovesHeroesByTheRules() throws Exception {
		press(Phone.LEFT, Phone.LEFT);
		press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, teamMessage());
		press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(2, teamMessage());
		press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		// Hero 1 leaves the formation.
		assertEquals(-1, party.partySlotOf(1));
		press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Hero 3 takes position 1.
		assertEquals(1, party.partySlotOf(3));
		assertEquals(0, teamMessage());
		// 只剩石猛(2)活着
		party.hps[0] = 0;
		press(Phone.UP, Phone.FIRE);
		assertEquals(3, teamMessage());
		assertEquals(2, party.partySlotOf(2));
		// 倒下的人物可以离队
		press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(-1, party.partySlotOf(3));
	}

	private int teamMessage() throws Exception {
		return ((Integer) Phone.panel(game, "teamState")).intValue();
	}

	@Test
	public void questPageFollowsTheFlags() throws Exception {
		press(Phone.LEFT);
		// The first entry shows helpText. Setting hasMap selects questProgress[2], and with
		// hasTicket also set the text becomes questProgress[1].
		assertEquals(game.helpText, Phone.text(game));
		press(Phone.DOWN);
		assertEquals(GameText.questProgress[0], Phone.text(game));
		game.hasMap = true;
		press(Phone.UP, Phone.DOWN);
		assertEquals(GameText.questProgress[2], Phone.text(game));
		game.hasTicket = true;
		press(Phone.DOWN, Phone.UP);
		assertEquals(GameText.questProgress[1], Phone.text(game));
	}

	@Test
	public void lastConsumableCannotBeUsedButSells() {
		// 只剩烟花: 不能在菜单中使用
		bag.consumables = new ItemEntry[] { bag.consumables[3] };
		press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The only item left has category 3, so trying to use it keeps the count at 1.
		assertEquals(1, bag.consumables[0].count);
		press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertNull(bag.consumables);
		// Selling the last one empties the list, which becomes null, and adds 20 / 4 = 5 gold.
		assertEquals(500 + 20 / 4, party.gold);
		press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(11, GameCanvas.nextState);
	}
}
