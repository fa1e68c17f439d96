/*
 * Holds the game's fixed Chinese display text (place names, menu and option labels, hints, tips,
 * help pages, status labels and about-screen lines) plus two loading images, all as static members
 * that other code reads by index.
 */
package tools;

import javax.microedition.lcdui.Image;

public final class GameTexts {

    /**
     * Both images load through TextUtil.loadImage during static initialization, so the first
     * access to any member of this class triggers these loads.
     */
    public static final Image loadImage = TextUtil.loadImage("/load.png");
    public static final Image loadWordImage = TextUtil.loadImage("/loadWord.png");
    /**
     * Not final, so other code can replace this message at run time; its text says saving is not
     * allowed in the current scene.
     */
    public static String saveDisabledMessage = "此场景不能存档";

    public static final String[] placeNames = {
        "阑斯村", "莉莉娅的家", "拉鲁的诊疗所", "杰多的道具店", "长老的家",
        "吉拉的家", "波兹的家", "布罗迪的家", "阿斯塔鲁的家",
        "穆多利亚废墟", "拉斯汀妮废坑", "阑斯村北",
        "拉斯汀妮废坑二层", "拉斯汀妮废坑三层", "吉拉家的地窖", "贝拉甘达",
        "诺鲁提亚冰壁东侧", "诺鲁提亚冰壁西侧", "提阿鲁玛斯",
    };

    public static final String[] optionLabels = {"开", "关", "设   置"};
    public static final String[] menuItems = {"任务日志", "声音", "游戏帮助", "信息", "查看地图", "继续游戏", "返到菜单"};
    /**
     * Ten slots, of which only the first six hold text.
     */
    public static final String[] hintMessages = {
        "无地图", "没有<神界之仗>", "物品不足", "魔法值不足", "非战斗区域",
        "请<激活魔法技能>", "", "", "", ""};
    /**
     * One tip per entry; the later entries name number keys that match the key bindings listed in
     * storyTexts.
     */
    public static final String[] tipMessages = {
        "多准备些药品，你的战斗会更轻松。",
        "站在阳光下可以恢复生命，黑暗中就不能了。",
        "精灵之衣能让你在任何地方都能恢复生命。",
        "share.example破解分享",
        "多跟村子中的村民对话，你能得到更多情报。",
        "游戏的魅力不光是战斗，剧情也是很有趣的。",
        "游戏中有隐藏的密室哦，如果你能够找到。",
        "避免在正面撞击敌人，这样你能受到更小的伤害。",
        "要及时更新武器，以及锻炼自己的等级。",
        "主角「亚特鲁」等级上限为20级",
        "带有叹号的村民会给予任务。",
        "按键 0 能使用攻击魔法",
        "按键 1 能使用补血药剂",
        "按键 3 能使用魔法药剂",
        "按键 7 能隐藏信息提示",
        "按键 9 查看部分场景地图",
        "移动中不能使用技能魔法",
    };
    public static final String[] helpTitles = {"游戏介绍", "游戏规则", "操作介绍", "游戏界面"};
    /**
     * Index 0 is the story introduction and index 1 the rules summary; the remaining entries form
     * the controls page, with each heading and key binding on its own line.
     */
    public static final String[] storyTexts = {
        "      消灭掉法特克的亚特鲁终于完成使命得到了6册伊苏之书，本以为事情就这样结束了，想要回去找菲娜的时候，突然出现的一个神秘的光柱，把他带到了神秘的伊苏王国。哎，勇士怎么可能休息呢，新的挑战正在迎接着我们的红发少年，这次幕后的黑手又是谁呢？菲娜和蕾雅她们还好吗？一切的谜团等待着一一解开。",
        "      由您扮演游戏中的主角「亚特鲁」，突破了重重难关，最终消灭敌人，挽救了世界。",
        "「数字键说明」",
        "0：发射魔法",
        "1：补充生命值",
        "3：补充魔法值",
        "7：显示信息提示",
        "9：地图",
        "「方向键说明」",
        "上/2：向上移动",
        "下/8：向下移动",
        "左/4：向左移动",
        "右/6：向右移动",
        "中键/5：确定",
        "左软键：菜单",
        "右软键：返回",
    };
    public static final String[] statusLabels = {
        "人物头像", "怪物头像", "生命值", "魔法值", "怪物生命值",
        "攻击力", "防御力", "等级", "金币", "经验条"};
    public static final String[] aboutTexts = {
        "关  于", "星河工作室荣誉出品", "客服电话：", "000-00000000", "Email:", "contact@studio.example", "晨光软件制作"};
}
