/*
 * Holds the party's state in arrays indexed by hero number, plus an inventory, and derives the
 * numbers the menu shows. Each combat stat is the hero's base value from stats plus the bonus of
 * every occupied equipment slot; a preview works out the same sum with one slot swapped for an
 * inventory item. Equipping moves ItemEntry objects between equipSlots and the inventory.
 * assignSlot fills bag and targets, and the next call overwrites both.
 */
import java.util.Vector;

/** 队伍: 人物的属性、装备与技能, 以及背包 */
public final class Party {
	int gold = 500;
	int tokens = 3;
	int skillPoints = 2;
	Inventory inventory = new Inventory();
	/** 已入队的人物, [0]为主角 */
	int[] partyIds = new int[] { 0, 1, 2, 3 };
	/** 出战的三个位置, -1为空, 位置0为主角 */
	int[] formation = new int[] { 0, 1, 2 };
	int[] portraitFrames = new int[] { 0, 1, 2, 3 };
	String[] heroNames = new String[] { "\u6797\u98ce", "\u82cf\u7476", "\u77f3\u731b", "\u6708\u5f71" };
	/** 以下按人物编号 */
	int[] levels = new int[] { 5, 4, 3, 2 };
	int[] exps = new int[] { 40, 10, 75, 0 };
	int[] hps = new int[] { 100, 90, 60, 0 };
	int[] mps = new int[] { 30, 50, 30, 20 };
	int[] sps = new int[] { 10, 0, 5, 0 };
	int[] spMaxs = new int[] { 20, 20, 20, 20 };
	/** 人物自身属性: 攻击, 攻击上限, 生命上限, 霸气上限, 防御, 暴击, 闪避 */
	int[][] stats = new int[][] { { 12, 10, 15, 9 }, { 18, 15, 22, 14 },
			{ 120, 90, 150, 80 }, { 40, 60, 30, 50 }, { 8, 6, 12, 5 },
			{ 5, 8, 4, 10 }, { 6, 9, 4, 12 } };
	/** 各人物武器在物品图中的图标 */
	private int[] weaponIcons = new int[] { 0, 1, 13, 14 };
	/**
	 * One empty-slot entry shared by every row; slots are tested by id -1, and setEquip never
	 * hands it to the inventory.
	 */
	private static final ItemEntry NONE = new ItemEntry(-1, 0, "\u65e0", "");
	/** 每行对应partyIds中的人物: 0武器, 1-3为类别1-3的装备 */
	ItemEntry[][] equipSlots = new ItemEntry[][] {
		{ new ItemEntry(10, 0, "\u6728\u5251", "\u7ec3\u4e60\u7528\u7684\u6728\u5251", 0, 0, 1, 20, 1, new int[] { 3, 6, 0, 0, 0, 1, 0 }),
			new ItemEntry(11, 0, "\u5e03\u8863", "\u666e\u901a\u7684\u5e03\u8863", 1, 2, 1, 30, 1, new int[] { 0, 0, 10, 0, 2, 0, 0 }),
			NONE, NONE },
		{ new ItemEntry(12, 0, "\u77ed\u5200", "\u9632\u8eab\u7528\u7684\u77ed\u5200", 0, 1, 1, 20, 1, new int[] { 2, 5, 0, 0, 0, 2, 1 }),
			NONE, NONE, NONE },
		{ new ItemEntry(13, 0, "\u94c1\u68cd", "\u6c89\u91cd\u7684\u94c1\u68cd", 0, 13, 1, 40, 1, new int[] { 5, 8, 0, 0, 0, 0, 0 }),
			new ItemEntry(11, 0, "\u5e03\u8863", "\u666e\u901a\u7684\u5e03\u8863", 1, 2, 1, 30, 1, new int[] { 0, 0, 10, 0, 2, 0, 0 }),
			NONE, NONE },
		{ new ItemEntry(14, 0, "\u77ed\u5f13", "\u730e\u6237\u7528\u7684\u77ed\u5f13", 0, 14, 1, 30, 1, new int[] { 4, 7, 0, 0, 0, 3, 2 }),
			NONE, NONE, NONE } };
	/** 按人物编号的技能 */
	ItemEntry[][] skills = new ItemEntry[][] {
		{ skill("\u75be\u98ce\u65a9", "\u5feb\u901f\u65a9\u51fb\u4e00\u540d\u654c\u4eba", 0, 0), skill("\u56de\u65cb\u5251", "\u653b\u51fb\u5168\u4f53\u654c\u4eba", 1, 0),
			skill("\u5929\u5251\u8bc0", "\u5341\u7ea7\u5b66\u4f1a\u7684\u7edd\u62db", 2, 1) },
		{ skill("\u98de\u5200", "\u8fdc\u5904\u653b\u51fb\u4e00\u540d\u654c\u4eba", 0, 0), skill("\u56de\u6625\u672f", "\u4e3a\u4e00\u4eba\u6062\u590d\u751f\u547d", 1, 1) },
		{ skill("\u91cd\u51fb", "\u5168\u529b\u4e00\u51fb", 0, 0), skill("\u94c1\u58c1", "\u63d0\u9ad8\u5168\u961f\u9632\u5fa1", 1, 1) },
		{ skill("\u8fde\u5c04", "\u8fde\u7eed\u5c04\u51fa\u4e09\u7bad", 0, 0), skill("\u7a7f\u4e91\u7bad", "\u8d2f\u7a7f\u4e00\u6392\u654c\u4eba", 2, 1) } };
	/** assignSlot找到的可用装备, 没有时为null */
	ItemEntry[] bag;
	/** bag中每件装备的{id, 种类} */
	int[][] targets;

	private static ItemEntry skill(String name, String description, int iconOffset, int locked) {
		ItemEntry item = new ItemEntry(-1, 0, name, description);
		item.iconOffset = iconOffset;
		item.locked = locked;
		return item;
	}

	private static int indexOf(int[] list, int hero) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == hero) {
				return i;
			}
		}
		return -1;
	}

	/** 人物在出战位置中的序号, 待命为-1 */
	int partySlotOf(int hero) {
		return indexOf(formation, hero);
	}

	int equipRow(int hero) {
		// The row is the hero's position in partyIds, not the hero number.
		return indexOf(partyIds, hero);
	}

	int equipBase(int hero) {
		return weaponIcons[hero];
	}

	int level(int hero) {
		return levels[hero];
	}

	int exp(int hero) {
		return exps[hero];
	}

	int hp(int hero) {
		// The stored value can be above the current maximum, so reads are capped; hero 0 stores
		// 100 against a maximum of 120 + 10 = 130.
		return Math.min(hps[hero], maxHp(hero));
	}

	int mp(int hero) {
		return Math.min(mps[hero], maxMp(hero));
	}

	int sp(int hero) {
		return sps[hero];
	}

	int spMax(int hero) {
		return spMaxs[hero];
	}

	/** 人物自身属性加上装备加成, slot换成item后的值; slot为-1时即当前值 */
	private int stat(int hero, int index, int slot, ItemEntry item) {
		// stats is indexed stat first: stats[index][hero]. Attack for hero 0 is 12 base + 3 from
		// item 10 in slot 0 = 15; previewing item 1 in slot 0 gives 12 + 8 = 20.
		int value = stats[index][hero];
		ItemEntry[] row = equipSlots[equipRow(hero)];
		for (int i = 0; i < 4; i++) {
			// A slot of -1 matches no i, so the current equipment is summed; any entry with id -1
			// counts as empty.
			ItemEntry equip = i == slot ? item : row[i];
			if (equip.id != -1) {
				value += equip.bonus[index];
			}
		}
		return value;
	}

	private int preview(int hero, int index, int slot, int id, int kind) {
		// The item must be in the inventory; it is looked up again by (id, kind).
		return stat(hero, index, slot, inventory.equipment[inventory.indexOf(id, kind)]);
	}

	int atk(int hero) {
		return stat(hero, 0, -1, null);
	}

	int maxAtk(int hero) {
		return stat(hero, 1, -1, null);
	}

	int maxHp(int hero) {
		return stat(hero, 2, -1, null);
	}

	int maxMp(int hero) {
		return stat(hero, 3, -1, null);
	}

	int def(int hero) {
		return stat(hero, 4, -1, null);
	}

	int crit(int hero) {
		return stat(hero, 5, -1, null);
	}

	int agi(int hero) {
		return stat(hero, 6, -1, null);
	}

	int previewAtk(int hero, int slot, int id, int kind) {
		return preview(hero, 0, slot, id, kind);
	}

	int previewMaxAtk(int hero, int slot, int id, int kind) {
		return preview(hero, 1, slot, id, kind);
	}

	int previewMaxHp(int hero, int slot, int id, int kind) {
		return preview(hero, 2, slot, id, kind);
	}

	int previewMaxMp(int hero, int slot, int id, int kind) {
		return preview(hero, 3, slot, id, kind);
	}

	int previewDef(int hero, int slot, int id, int kind) {
		return preview(hero, 4, slot, id, kind);
	}

	int previewCrit(int hero, int slot, int id, int kind) {
		return preview(hero, 5, slot, id, kind);
	}

	int previewAgi(int hero, int slot, int id, int kind) {
		return preview(hero, 6, slot, id, kind);
	}

	/** 找出人物可以装在该位置的装备: 类别相符, 武器须是本人的, 等级足够 */
	void assignSlot(int slot, int hero) {
		Vector found = new Vector();
		for (int i = 0; i < inventory.equipment.length; i++) {
			ItemEntry item = inventory.equipment[i];
			// Slot numbers double as item categories. Weapons must also have iconOffset equal to
			// the hero's weapon icon. Hero 0 at level 5 gets only item 1: item 2 needs level 8,
			// and item 3 has icon 1.
			if (item.category == slot && (slot != 0 || item.iconOffset == equipBase(hero))
					&& item.requiredLevel <= level(hero)) {
				found.addElement(item);
			}
		}
		// Both are cleared before the empty check, so a search that finds nothing leaves null
		// rather than the last results.
		bag = null;
		targets = null;
		if (found.size() == 0) {
			return;
		}
		bag = new ItemEntry[found.size()];
		found.copyInto(bag);
		targets = new int[bag.length][];
		for (int i = 0; i < bag.length; i++) {
			targets[i] = new int[] { bag[i].id, bag[i].kind };
		}
	}

	/** 把背包中的一件装备(id, kind)换到该位置, 原装备放回背包; id为-1时只卸下 */
	void setEquip(int hero, int slot, int id, int kind) {
		ItemEntry[] row = equipSlots[equipRow(hero)];
		// The old item goes back to the inventory before the new one is taken, and unequipping
		// alone (id -1) leaves NONE in the slot.
		if (row[slot].id != -1) {
			inventory.addItem(row[slot]);
		}
		row[slot] = NONE;
		if (id != -1) {
			// The slot gets the inventory's own entry object, which then loses one from its count.
			// With a stack of 2, the slot and the inventory share one object whose count is now 1.
			row[slot] = inventory.equipment[inventory.indexOf(id, kind)];
			inventory.sellItem(id, kind, 1);
		}
	}

	/** 对partyIds[heroIndex]使用道具; 倒下的人物只能用可复活的道具 */
	void useItem(int heroIndex, int cursorRow, int scrollOffset) {
		// The list position is cursorRow + scrollOffset, and heroIndex is a position in partyIds,
		// not a hero number.
		ItemEntry item = inventory.consumables[cursorRow + scrollOffset];
		int hero = partyIds[heroIndex];
		if (hp(hero) > 0 || item.revive > 0) {
			// hp caps the current value before the restore is added; hero 2 at 60 of 160 with
			// restoreHp 50 ends at 110.
			hps[hero] = Math.min(hp(hero) + item.restoreHp, maxHp(hero));
		}
	}
}
