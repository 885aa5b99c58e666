/** 菜单列出的一个条目: 装备、道具、商品、装备位或技能 */
public final class ItemEntry {
	/** -1为空装备位 */
	int id;
	/** 装备的种类, 不为0时以红字列出 */
	int kind;
	String name;
	String description;
	/** 装备: 0武器, 1-3防具与饰品; 道具: 2与3不能在菜单中使用 */
	int category;
	int iconOffset;
	/** 商品的图标 */
	int icon;
	int count;
	int value;
	int requiredLevel;
	/** 技能: 1为尚未学会 */
	int locked;
	/** 道具: 0单人使用, 否则全体使用 */
	int amount;
	int restoreHp;
	/** 大于0时可复活倒下的人物 */
	int revive;
	/** 装备加成: 攻击, 攻击上限, 生命上限, 霸气上限, 防御, 暴击, 闪避 */
	int[] bonus = new int[7];

	/**
	 * Other fields stay 0 and bonus stays all zeros, so this entry adds nothing to stats.
	 */
	ItemEntry(int id, int kind, String name, String description) {
		this.id = id;
		this.kind = kind;
		this.name = name;
		this.description = description;
	}

	/** 装备 */
	ItemEntry(int id, int kind, String name, String description, int category,
			int iconOffset, int requiredLevel, int value, int count, int[] bonus) {
		this(id, kind, name, description);
		this.category = category;
		this.iconOffset = iconOffset;
		this.requiredLevel = requiredLevel;
		this.value = value;
		this.count = count;
		// The given array is stored as is and replaces the default zeros.
		this.bonus = bonus;
	}
}
