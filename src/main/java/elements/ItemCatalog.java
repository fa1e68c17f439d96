package elements;

/**
 * Names, descriptions, prices and equipment bonuses of every item. Equipment (codes 10..39) is
 * indexed by bag cell (code - 10), items by inventory index (code - 50; codes 40..43 sit at 35..38).
 * The two shops get their own arrays, filled from those through the item codes in their id rows.
 */
public final class ItemCatalog {
    /** Menu shop (ShopScreen), by shop cell: [0] item code (-1 = empty cell, as ShopScreen.slotIds), [1] price. */
    public int[][] table = {
        { 34, 35, 36, 37, 38, 79, -1, -1, -1, -1, 83, 40, 41, 42, 43, -1, -1, -1, -1, -1 },
        { 800, 1500, 1200, 1000, 900, 25, 0, 0, 0, 0, 30, 500, 500, 300, 300, 0, 0, 0, 0, 0 } };
    public String[] names = new String[20];
    public String[] descriptions = new String[20];

    /** NPC shop (ShopPanel), by dense index: [0] item code, [1] price. */
    public int[][] panelTable = {
        { 10, 11, 12, 16, 17, 18, 22, 23, 80 },
        { 60, 300, 1200, 50, 250, 1000, 40, 200, 30 } };
    public String[] labels = new String[9];
    public String[] panelDescriptions = new String[9];

    /** By inventory index 0..39. */
    public String[] itemNames = {
        "", "", "", "", "", "", "长老的信", "神界之仗", "铁钥匙", "银钥匙",
        "地窖钥匙", "草药", "冰晶石", "古代金币", "护身符", "女神像", "旧地图", "火把", "绳索", "蓝宝石",
        "红宝石", "翡翠", "银铃", "石板", "日记", "项链", "花束", "面包", "鱼干", "生命药水",
        "回城卷轴", "矿工的镐", "药箱", "魔法药水", "长老的印章", "力量果实", "坚韧果实", "生命果实", "智慧果实", "" };
    public String[] itemDescriptions = {
        "", "", "", "", "", "",
        "长老托你转交的信。",
        "蕴含神界之力的法杖。持有它才能使用魔法。",
        "一把生锈的铁钥匙。",
        "精致的银钥匙，能打开某扇门。",
        "吉拉家地窖的钥匙。",
        "能治病的草药，诊疗所正需要它。",
        "从冰壁中采到的透明晶石。",
        "在废墟中找到的古老金币。",
        "村民送给你的护身符。",
        "小小的女神雕像，散发着微光。",
        "标着废坑通路的旧地图。",
        "能照亮黑暗的火把。",
        "结实的长绳。",
        "闪着蓝光的宝石。",
        "闪着红光的宝石。",
        "翠绿色的宝石。",
        "摇动时发出清脆的铃声。",
        "刻着古代文字的石板。",
        "某人留下的日记。",
        "莉莉娅丢失的项链。",
        "送给病人的花束。",
        "刚烤好的面包。",
        "晒干的鱼。",
        "恢复全部生命值。游戏中按1键可以直接使用。",
        "使用后立刻回到村子。",
        "在废坑里找到的旧镐。",
        "拉鲁诊疗所的药箱。",
        "恢复全部魔法值。游戏中按3键可以直接使用。",
        "证明身份的印章。",
        "使用后攻击力永久+5。",
        "使用后防御力永久+5。",
        "使用后生命上限永久+10。",
        "使用后魔法上限永久+10。",
        "" };

    /** By bag cell 0..29: row 0 weapons, row 1 armour, row 2 shields, row 3 magic, row 4 accessories. */
    public String[] equipNames = {
        "短剑", "铁剑", "银剑", "骑士之剑", "烈焰之剑", "圣剑",
        "皮甲", "锁子甲", "铁甲", "银甲", "骑士铠甲", "圣铠",
        "木盾", "铁盾", "银盾", "骑士之盾", "巨人之盾", "圣盾",
        "火焰魔法", "雷电魔法", "回城魔法", "魔法书残页", "古代卷轴", "封印之书",
        "精灵之衣", "魔力护符", "力量手镯", "疾风之靴", "贤者之戒", "旧项链" };
    public String[] equipDescriptions = {
        "普通的短剑，轻便易用。",
        "铁匠打造的长剑，结实耐用。",
        "白银锻造的剑，对魔物很有效。",
        "王国骑士使用的宝剑。",
        "剑身燃烧着火焰的魔剑。",
        "传说中勇者使用的圣剑。",
        "兽皮缝制的护甲。",
        "铁环编成的护甲。",
        "厚重的铁制铠甲。",
        "白银打造的轻便铠甲。",
        "王国骑士穿戴的铠甲。",
        "受到女神祝福的铠甲。",
        "木头做的小盾。",
        "铁制的圆盾。",
        "白银打造的盾牌。",
        "刻有王国纹章的盾牌。",
        "巨人族留下的大盾。",
        "受到女神祝福的盾牌。",
        "激活后按0键发射火球。需要神界之仗，消耗魔法值。",
        "激活后按0键发射雷球，威力比火焰魔法更强。需要神界之仗，消耗魔法值。",
        "激活后按0键立刻回到村子。需要神界之仗，消耗魔法值。",
        "记载着失传魔法的残页，无法使用。",
        "写满古代文字的卷轴，看不懂。",
        "被封印的魔法书，无法打开。",
        "精灵织成的衣服，在任何地方都能恢复生命。",
        "魔法攻击的威力加倍。",
        "普通攻击的威力提高一半。",
        "有一成机会躲开敌人的攻击。",
        "使用魔法时只消耗3点魔法值。",
        "一条普通的旧项链，没有特别的力量。" };

    /** Bonus of bag cells 0..17: attack for row 0, defence for rows 1 and 2. */
    private int[] statValues = {
        8, 16, 26, 38, 52, 70,
        4, 9, 15, 22, 30, 40,
        3, 7, 12, 18, 25, 33 };

    public ItemCatalog() {
        String[] numbers = { "一", "二", "三", "四", "五", "六" };
        for (int i = 0; i < 6; i++) {
            itemNames[i] = "古书第" + numbers[i] + "册";
            itemDescriptions[i] = "六册古书之一，记载着古代王国的历史。";
        }
        for (int i = 0; i < statValues.length; i++) {
            equipDescriptions[i] += (i < 6 ? "攻击力+" : "防御力+") + statValues[i];
        }
        for (int i = 0; i < table[0].length; i++) {
            if (table[0][i] != -1) {
                names[i] = nameOf(table[0][i]);
                descriptions[i] = descriptionOf(table[0][i]);
            }
        }
        // ShopScreen sells the potions in cells 5 and 10 five at a time.
        names[5] += "×5";
        names[10] += "×5";
        for (int i = 0; i < panelTable[0].length; i++) {
            labels[i] = nameOf(panelTable[0][i]);
            panelDescriptions[i] = descriptionOf(panelTable[0][i]);
        }
    }

    /**
     * Attack or defence bonus of the equipment in bag cell 0..29; 0 for other cells and for -1
     * (empty slot).
     */
    public int getStatValue(int cell) {
        if (cell < 0 || cell >= statValues.length) {
            return 0;
        }
        return statValues[cell];
    }

    private String nameOf(int code) {
        if (code >= 10 && code <= 39) {
            return equipNames[code - 10];
        }
        return itemNames[code >= 50 ? code - 50 : code - 5];
    }

    private String descriptionOf(int code) {
        if (code >= 10 && code <= 39) {
            return equipDescriptions[code - 10];
        }
        return itemDescriptions[code >= 50 ? code - 50 : code - 5];
    }
}
