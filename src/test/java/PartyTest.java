/*
 * Checks Party and Inventory directly on the starting data, without the phone. It covers slot
 * filtering, stat previews, moving stacked equipment in and out of slots, using items on fallen
 * heroes and removing entries as their counts run out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 队伍与背包的规则 */
public class PartyTest {
	private final Party party = new Party();
	private final Inventory bag = party.inventory;

	@Test
	public void assignSlotOffersOnlyWhatTheHeroMayWear() {
		// 林风五级: 玄铁剑要八级, 柳叶刀是苏瑶的
		party.assignSlot(0, 0);
		assertEquals(1, party.bag.length);
		assertEquals(1, party.targets[0][0]);
		assertEquals(0, party.targets[0][1]);
		// 月影二级: 锁子甲要三级
		party.assignSlot(1, 3);
		assertEquals(1, party.bag.length);
		assertEquals(4, party.bag[0].id);
		// Hero 2's weapon icon is 13, and no inventory weapon has it, so both arrays go back to
		// null.
		party.assignSlot(0, 2);
		assertNull(party.bag);
		assertNull(party.targets);
	}

	@Test
	public void previewsShowTheStatsWithTheItemInTheSlot() {
		// 林风身上: 木剑, 布衣; 锁子甲换下布衣
		assertEquals(120 + 10, party.maxHp(0));
		// Item 5 (+40 life, +10 defence, -2 dodge) replaces item 11 (+10 life, +2 defence): 120 +
		// 40, 8 + 10 and 6 - 2.
		assertEquals(120 + 40, party.previewMaxHp(0, 1, 5, 1));
		assertEquals(8 + 10, party.previewDef(0, 1, 5, 1));
		assertEquals(6 - 2, party.previewAgi(0, 1, 5, 1));
		assertEquals(party.atk(0), party.previewAtk(0, 1, 5, 1));
		assertEquals(12 + 8, party.previewAtk(0, 0, 1, 0));
		assertEquals(18 + 12, party.previewMaxAtk(0, 0, 1, 0));
		assertEquals(5 + 2, party.previewCrit(0, 0, 1, 0));
		// Item 7 in slot 3 adds 20 to a base of 40.
		assertEquals(40 + 20, party.previewMaxMp(0, 3, 7, 0));
	}

	@Test
	public void setEquipMovesOneOfAStackBothWays() {
		// Hero 1 takes one of the two item 4 pieces; hero 3 then takes the last, which removes the
		// entry.
		party.setEquip(1, 1, 4, 0);
		assertEquals(1, bag.equipment[bag.indexOf(4, 0)].count);
		party.setEquip(3, 1, 4, 0);
		assertEquals(-1, bag.indexOf(4, 0));
		assertEquals(4, party.equipSlots[3][1].id);
		// Unequipping hero 1 appends item 4 again as a new stack of 1.
		party.setEquip(1, 1, -1, -1);
		assertEquals(-1, party.equipSlots[1][1].id);
		assertEquals(1, bag.equipment[bag.indexOf(4, 0)].count);
		// 换下的布衣回到背包
		party.setEquip(0, 1, 5, 1);
		assertEquals(5, party.equipSlots[0][1].id);
		assertEquals(-1, bag.indexOf(5, 1));
		assertEquals(1, bag.equipment[bag.indexOf(11, 0)].count);
	}

	@Test
	public void useItemRaisesTheFallenOnlyWithARevive() {
		// 月影(3)已倒下; 道具0金疮药, 1还魂丹
		party.useItem(3, 0, 0);
		assertEquals(0, party.hp(3));
		party.useItem(3, 0, 1);
		assertEquals(30, party.hp(3));
		party.useItem(0, 0, 0);
		// 100 + 50 is capped at hero 0's maximum of 130.
		assertEquals(party.maxHp(0), party.hp(0));
	}

	@Test
	public void removeItemAndSellItemCountDown() {
		// Counts start at 5, 2, 3 and 1. Taking 2 of 5 keeps the entry; each later call empties
		// the first entry until the list becomes null.
		assertFalse(bag.removeItem(0, 2));
		assertEquals(3, bag.consumables[0].count);
		assertTrue(bag.removeItem(3, 1));
		assertEquals(3, bag.consumables.length);
		assertTrue(bag.removeItem(0, 3));
		assertTrue(bag.removeItem(0, 2));
		assertTrue(bag.removeItem(0, 3));
		assertNull(bag.consumables);
		bag.sellItem(4, 0, 1);
		assertEquals(1, bag.equipment[bag.indexOf(4, 0)].count);
		bag.sellItem(4, 0, 1);
		assertEquals(-1, bag.indexOf(4, 0));
	}
}
