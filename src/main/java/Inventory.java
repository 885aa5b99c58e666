/** 背包: 装备、道具与商店的货物 */
public final class Inventory {
	/** 背包里的装备(类别0-3), 没有时为空数组 */
	ItemEntry[] equipment = new ItemEntry[] {
		// id, 种类, 名称, 说明, 类别, 图标, 使用级别, 价格, 数量, 加成
		new ItemEntry(1, 0, "\u9752\u94a2\u5251", "\u950b\u5229\u7684\u957f\u5251\uff0c\u6797\u98ce\u4e13\u7528", 0, 0, 1, 200, 1,
				new int[] { 8, 12, 0, 0, 0, 2, 0 }),
		new ItemEntry(2, 0, "\u7384\u94c1\u5251", "\u7384\u94c1\u94f8\u6210\u7684\u91cd\u5251\uff0c\u516b\u7ea7\u624d\u80fd\u4f7f\u7528", 0, 0, 8, 800, 1,
				new int[] { 20, 30, 0, 0, 0, 5, 0 }),
		new ItemEntry(3, 0, "\u67f3\u53f6\u5200", "\u8f7b\u5de7\u7684\u5f2f\u5200\uff0c\u82cf\u7476\u4e13\u7528", 0, 1, 1, 180, 1,
				new int[] { 6, 10, 0, 0, 0, 3, 1 }),
		new ItemEntry(4, 0, "\u76ae\u7532", "\u725b\u76ae\u5236\u6210\u7684\u62a4\u7532", 1, 2, 1, 120, 2,
				new int[] { 0, 0, 20, 0, 5, 0, 0 }),
		new ItemEntry(5, 1, "\u9501\u5b50\u7532", "\u6c89\u91cd\u7684\u94c1\u7532\uff0c\u4e09\u7ea7\u624d\u80fd\u4f7f\u7528", 1, 2, 3, 300, 1,
				new int[] { 0, 0, 40, 0, 10, 0, -2 }),
		new ItemEntry(6, 0, "\u5e03\u9774", "\u8f7b\u4fbf\u7684\u5e03\u9774", 2, 2, 1, 80, 1,
				new int[] { 0, 0, 0, 0, 2, 0, 3 }),
		new ItemEntry(7, 0, "\u7389\u4f69", "\u6e29\u6da6\u7684\u7389\u4f69\uff0c\u589e\u52a0\u9738\u6c14", 3, 2, 1, 150, 1,
				new int[] { 0, 0, 0, 20, 0, 0, 0 }) };
	/** 道具, 没有时为null */
	ItemEntry[] consumables = new ItemEntry[] {
		// id(与种类相同), 名称, 说明, 类别, 全体, 恢复生命, 复活, 价格, 数量
		consumable(0, "\u91d1\u75ae\u836f", "\u4e3a\u4e00\u4eba\u6062\u590d\u4e94\u5341\u70b9\u751f\u547d", 0, 0, 50, 0, 40, 5),
		consumable(1, "\u8fd8\u9b42\u4e39", "\u590d\u6d3b\u5012\u4e0b\u7684\u4eba\u7269\u5e76\u6062\u590d\u4e09\u5341\u70b9\u751f\u547d", 0, 0, 30, 1, 200, 2),
		consumable(2, "\u56de\u6625\u6563", "\u4e3a\u5168\u961f\u6062\u590d\u56db\u5341\u70b9\u751f\u547d", 1, 1, 40, 0, 120, 3),
		consumable(3, "\u70df\u82b1", "\u53ea\u80fd\u5728\u5730\u56fe\u4e0a\u4f7f\u7528", 3, 0, 0, 0, 20, 1) };
	/** 商店的货物, 没有时为null */
	ItemEntry[] shopItems = new ItemEntry[] {
		goods("\u91d1\u75ae\u836f", 6, 99, "\u516b\u5341\u6587\u4e00\u4efd\uff0c\u4e3a\u4e00\u4eba\u6cbb\u4f24"),
		goods("\u8fd8\u9b42\u4e39", 6, 20, "\u4e09\u767e\u6587\u4e00\u9897\uff0c\u53ef\u4ee5\u590d\u6d3b"),
		goods("\u56de\u6625\u6563", 6, 30, "\u4e8c\u767e\u6587\u4e00\u5305\uff0c\u5168\u961f\u6cbb\u4f24"),
		goods("\u9752\u94a2\u5251", 0, 3, "\u516d\u767e\u6587\u4e00\u628a\uff0c\u6797\u98ce\u4e13\u7528"),
		goods("\u76ae\u7532", 3, 5, "\u4e09\u767e\u6587\u4e00\u4ef6"),
		goods("\u7389\u4f69", 5, 2, "\u56db\u767e\u6587\u4e00\u5757") };

	private static ItemEntry consumable(int id, String name, String description,
			int category, int amount, int restoreHp, int revive, int value, int count) {
		// Consumables use id as kind as well; the other fields keep their defaults unless set
		// below.
		ItemEntry item = new ItemEntry(id, id, name, description);
		item.category = category;
		item.amount = amount;
		item.restoreHp = restoreHp;
		item.revive = revive;
		item.value = value;
		item.count = count;
		return item;
	}

	private static ItemEntry goods(String name, int icon, int count, String description) {
		// Goods carry id -1 and kind 0 and leave value at 0; only icon, count and the two texts
		// are set.
		ItemEntry item = new ItemEntry(-1, 0, name, description);
		item.icon = icon;
		item.count = count;
		return item;
	}

	/** 装备在背包中的位置, 没有时为-1 */
	int indexOf(int id, int kind) {
		// Matches on both id and kind, so the same id with a different kind is a different entry.
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i].id == id && equipment[i].kind == kind) {
				return i;
			}
		}
		return -1;
	}

	/** 放回一件装备 */
	void addItem(ItemEntry item) {
		// An existing stack only gains one in count and the passed object is not stored; with item
		// 4 at count 2, adding item 4 gives 3. A new entry is appended with its count forced to 1.
		int index = indexOf(item.id, item.kind);
		if (index != -1) {
			equipment[index].count++;
			return;
		}
		item.count = 1;
		// The array is replaced rather than resized, so any reference kept to the old equipment
		// array stops seeing changes.
		ItemEntry[] list = new ItemEntry[equipment.length + 1];
		System.arraycopy(equipment, 0, list, 0, equipment.length);
		list[equipment.length] = item;
		equipment = list;
	}

	/** 取走qty件装备, 数量为0的条目移除 */
	void sellItem(int id, int kind, int qty) {
		// The item must be present; a -1 from indexOf would throw ArrayIndexOutOfBoundsException.
		int index = indexOf(id, kind);
		equipment[index].count -= qty;
		// Taking the whole count or more removes the entry; count 2 with qty 2 leaves 0 and drops
		// it.
		if (equipment[index].count <= 0) {
			equipment = remove(equipment, index);
		}
	}

	/** 取走qty个道具, 条目移除时返回true */
	boolean removeItem(int index, int qty) {
		// index is a position in consumables, which must be non-null here.
		consumables[index].count -= qty;
		if (consumables[index].count > 0) {
			return false;
		}
		consumables = remove(consumables, index);
		// An emptied list becomes null rather than a zero-length array, so code that reads
		// consumables has to check for null first.
		if (consumables.length == 0) {
			consumables = null;
		}
		return true;
	}

	private static ItemEntry[] remove(ItemEntry[] list, int index) {
		// Copies the entries before index, then the ones after it moved down by one; removing
		// index 1 from [a, b, c] gives [a, c]. list must not be empty.
		ItemEntry[] rest = new ItemEntry[list.length - 1];
		System.arraycopy(list, 0, rest, 0, index);
		System.arraycopy(list, index + 1, rest, index, rest.length - index);
		return rest;
	}
}
