/*
 * Holds the hero's progress in static fields that the whole game shares: level, exp, hp and mp,
 * attack and defense, gold, two capped gauges, equipment slots and two item grids. resetProgress
 * has to run before setSlot, removeItem, isSlotFilled or recalcStats, because it allocates the
 * arrays they index without null checks. Stats are derived, not kept: applyLevelStats and
 * recalcMaxStats rebuild hp and mp from level and statBonus. recalcStats rebuilds attack and
 * defense from level, base values and equipment values looked up through GameScreen.table. Item
 * codes map to grid cells through fixed offsets that setSlot, removeItem, toSlotIndex and
 * isSlotFilled share.
 */
package elements;

import abcd.GameConfig;
import ui.game.GameScreen;

public final class PlayerProgress {
	public static int level = 1;

	public static int hp = 20;

	public static int mp = 20;

	public static int attack = 10;

	public static int defense = 10;

	public static int gold = 0;

	public static int maxHp = 20;

	public static int maxMp = 20;

	public static int exp = 0;

	/**
	 * Exp threshold for each level, indexed by level - 1, so its 20 entries cap the level at 20.
	 * addExp never resets exp, so each value is a running total.
	 */
	public static int[] expTable = { 50, 100, 200, 300, 400, 500, 600, 700, 800, 1000, 1200, 1400, 1700, 2000, 2300,
			2700, 3100, 3500, 4000, 4700 };

	/**
	 * Set once when the class loads, giving 50 for level 1; addExp and applyLevelStats keep it in
	 * step after that.
	 */
	public static int nextLevelExp = expTable[level - 1];

	public static int skillGaugeA = 0;

	public static int skillGaugeB = 0;

	public static int stageCounter = 0;

	/**
	 * Mp spent by the last tryCast that returned 0.
	 */
	public static int pendingCost = 0;

	public static int bonusCounter = 0;

	public static int baseAttack = 0;

	public static int baseDefense = 0;

	public static boolean effectActive = false;

	/**
	 * Seven entries after resetProgress, with -1 meaning empty. recalcStats reads entries 0 to 2,
	 * and tryCast reads entries 3 and 4.
	 */
	public static int[] equipSlots = null;

	/**
	 * Bonus points per stat: each point at index 0 adds 5 attack, at 1 adds 5 defense, at 2 adds
	 * 10 max hp and at 3 adds 10 max mp.
	 */
	public static int[] statBonus = { 0, 0, 0, 0 };

	/**
	 * Each cell holds an item code, or -1 when empty; a code's cell is its offset index split by
	 * the row width.
	 */
	public static int[][] bagGrid = null;

	public static int[][] inventoryGrid = null;

	/**
	 * hpAfterHit sets targetMaxHp; resetProgress zeroes all three.
	 */
	public static int targetMaxHp = 0, targetHp = 0, damageDealt = 0;

	/** HP lost in the last hit taken; the HUD draws it as the shrinking trail of the HP bar. */
	public static int damageTaken = 0;

	/**
	 * hp, mp, their maxima, attack and defense are left as they are; applyLevelStats derives them
	 * again from the reset level and statBonus.
	 */
	public static void resetProgress() {
		level = 1;
		exp = 0;
		skillGaugeA = 0;
		skillGaugeB = 0;
		gold = 0;
		stageCounter = 0;
		targetMaxHp = 0;
		targetHp = 0;
		damageDealt = 0;
		equipSlots = new int[] { -1, -1, -1, -1, -1, -1, 0 };
		bagGrid = new int[][] { // 5×6 格子 = 30 个副包位
				{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1 } };
		inventoryGrid = new int[][] { // 4×10 格子 = 主包格子
				{ 0, 1, 2, 3, 4, 5, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
		statBonus = new int[] { 0, 0, 0, 0 };
	}

	/**
	 * Example: level 4 with statBonus[2] = 1 gives maxHp 20 + 15 + 10 = 45, and hp is refilled to
	 * that value.
	 */
	public static void applyLevelStats() {
		maxHp = 20 + (level - 1) * 5;
		maxHp += statBonus[2] * 10;
		hp = maxHp;
		maxMp = 20 + (level - 1) * 5;
		maxMp += statBonus[3] * 10;
		mp = maxMp;
		nextLevelExp = expTable[level - 1];
		recalcStats();
	}

	/**
	 * Codes 0 and 1 treat duration as an exp or gold amount; other codes are written into a grid
	 * cell. Codes 10-39 go to bagGrid index code - 10 (code 17 gives index 7, so row 1, col 1).
	 * Codes 40-43 go to inventoryGrid indexes 35-38. Codes 50-84 go to inventoryGrid index code -
	 * 50 (code 79 gives row 2, col 9). Codes 79 and 83 also add duration to gauge A or B. Any
	 * other code changes nothing.
	 */
	public static void setSlot(int code, int duration) {
		if (code == 0) {
			addExp(duration);
			return;
		}
		if (code == 1) {
			addGold(duration);
			return;
		}
		int idx;
		if (code >= 10 && code <= 39) {
			idx = code - 0x0A;
			bagGrid[idx / bagGrid[0].length][idx % bagGrid[0].length] = code;
		} else if (code >= 40 && code <= 43) {
			idx = code + 0x2D - 0x32;
			inventoryGrid[idx / inventoryGrid[0].length][idx % inventoryGrid[0].length] = code;
		} else if (code >= 50 && code <= 84) {
			if (code == 79) {
				addGaugeA(duration);
			} else if (code == 83) {
				addGaugeB(duration);
			}
			idx = code - 0x32;
			inventoryGrid[idx / inventoryGrid[0].length][idx % inventoryGrid[0].length] = code;
		}
	}

	/**
	 * Clears the cell that setSlot fills for the code. For codes 79 and 83 the cell is cleared
	 * only when the gauge reaches exactly zero; otherwise duration is subtracted and the item
	 * stays, so gauge 5 with duration 2 leaves 3. Returns false for an empty gauge or a code
	 * outside the three ranges.
	 */
	public static boolean removeItem(int code, int duration) {
		int idx;
		if (code >= 10 && code <= 39) {
			idx = code - 0x0A;
			bagGrid[idx / bagGrid[0].length][idx % bagGrid[0].length] = -1;
			return true;
		} else if (code >= 40 && code <= 43) {
			idx = code - 5;
			inventoryGrid[idx / inventoryGrid[0].length][idx % inventoryGrid[0].length] = -1;
			return true;
		} else if (code >= 50 && code <= 84) {
			if (code == 79) {
				if (skillGaugeA <= 0) {
					skillGaugeA = 0;
					return false;
				}
				if (skillGaugeA - duration == 0) {
					idx = code - 50;
					skillGaugeA = 0;
					inventoryGrid[idx / 10][idx % 10] = -1;
				} else {
					skillGaugeA -= duration;
				}
				return true;
			} else if (code == 83) {
				if (skillGaugeB <= 0) {
					skillGaugeB = 0;
					return false;
				}
				if (skillGaugeB - duration == 0) {
					idx = code - 0x32;
					skillGaugeB = 0;
					inventoryGrid[idx / 10][idx % 10] = -1;
				} else {
					skillGaugeB -= duration;
				}
				return true;
			} else {
				idx = code - 0x32;
				inventoryGrid[idx / inventoryGrid[0].length][idx % inventoryGrid[0].length] = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * row acts as a flat slot index and col picks the grid by its width: 6 reads bagGrid and 10
	 * reads inventoryGrid. For example, getItem(13, 10) reads row 1, col 3.
	 */
	public static int getItem(int row, int col) {
		if (col == 6)
			return bagGrid[row / col][row % col];
		if (col == 10)
			return inventoryGrid[row / col][row % col];
		return -1;
	}

	/**
	 * Uses the same offsets as setSlot; codes 40-43 and every other code give -1.
	 */
	public static int toSlotIndex(int itemCode) {
		if (itemCode >= 10 && itemCode <= 39) {
			return itemCode - 0x0A;
		} else if (itemCode >= 50 && itemCode <= 84) {
			return itemCode - 50;
		}
		return -1;
	}

	/**
	 * Raises at most one level per call, even when exp passes several thresholds. Past level 20
	 * the level stays at 20 and exp is pinned to the last threshold. The +3 to attack and defense
	 * is replaced at once by recalcStats, which derives both from level.
	 */
	public static final void addExp(int amount) {
		exp += amount;
		if (exp >= nextLevelExp) {
			++level;
			if (level > 20) {
				level = 20;
				nextLevelExp = expTable[level - 1];
				exp = nextLevelExp;
			} else {
				nextLevelExp = expTable[level - 1];
				maxHp += 5;
				hp = maxHp;
				maxMp += 5;
				mp = maxMp;
				attack += 3;
				defense += 3;
				recalcStats();
				effectActive = true;
			}
		}
	}

	/**
	 * Needs equipSlots to be allocated. Example: level 3, baseAttack 0, a weapon value of 0 and
	 * statBonus[0] = 2 give attack 10 + 6 + 0 + 10 = 26.
	 */
	public static final void recalcStats() {
		attack = baseAttack + 10 + (level - 1) * 3 + GameScreen.table.getStatValue(equipSlots[0]);
		defense = baseDefense + 10 + (level - 1) * 3 + GameScreen.table.getStatValue(equipSlots[1])
				+ GameScreen.table.getStatValue(equipSlots[2]);
		attack += statBonus[0] * 5;
		defense += statBonus[1] * 5;
	}

	public static final void addGold(int amount) {
		gold += amount;
		if (gold >= 9999999) {
			gold = 9999999;
		}
	}

	private static void addGaugeA(int amount) {
		skillGaugeA += amount;
		if (skillGaugeA >= 999) {
			skillGaugeA = 999;
		}
	}

	private static void addGaugeB(int amount) {
		skillGaugeB += amount;
		if (skillGaugeB >= 999) {
			skillGaugeB = 999;
		}
	}

	public static final void healHp(int amount) {
		hp += amount;
		if (hp >= maxHp) {
			hp = maxHp;
		}
	}

	public static final void restoreMp(int amount) {
		mp += amount;
		if (mp >= maxMp) {
			mp = maxMp;
		}
	}

	/**
	 * Does the same as applyLevelStats for hp and mp, but leaves nextLevelExp, attack and defense
	 * alone.
	 */
	public static final void recalcMaxStats() {
		maxHp = 20 + (level - 1) * 5;
		maxHp += statBonus[2] * 10;
		hp = maxHp;
		maxMp = 20 + (level - 1) * 5;
		maxMp += statBonus[3] * 10;
		mp = maxMp;
	}

	// Returns 0 on success, 1 when the mode is 8 or lower, 2 when mp is short,
	// 6 when slot 3 holds neither item 18 nor item 19.
	public static int tryCast() {
		if (GameConfig.mode <= 8) {
			return 1;
		}

		// The base cost is 5 mp, lowered to 3 when equipSlots[4] holds 28. The checks run in order
		// (mode, then mp, then slot 3), so mp is deducted only when all three pass.
		int cost = 5;
		if (equipSlots[4] == 28) {
			cost = 3;
		}

		if (mp < cost) {
			return 2;
		}

		if (equipSlots[3] == 18 || equipSlots[3] == 19) {
			pendingCost = cost;
			mp -= pendingCost;
			return 0;
		}

		return 6;
	}

	/**
	 * With unitLevel 3 and exp 10, hero levels 0..2 give 10, 3..5 give 5, 6..7 give 2, and
	 * anything later gives 1.
	 */
	public static int scaleExp(int exp, int heroLevel, int unitLevel) {
		// Uses integer division, so exp 3 at the same level gives 1; the last branch returns 1
		// even when exp is 0.
		if (heroLevel < unitLevel) {
			return exp;
		} else if (heroLevel == unitLevel || heroLevel == unitLevel + 1 || heroLevel == unitLevel + 2) {
			return exp / 2;
		} else if (heroLevel == unitLevel + 3 || heroLevel == unitLevel + 4) {
			return exp / 4;
		} else {
			return 1;
		}
	}

	/**
	 * Codes 40-43 are not checked here and report false.
	 */
	public static boolean isSlotFilled(int slotIdx) {
		if (slotIdx >= 10 && slotIdx <= 39) {
			if (bagGrid[(slotIdx - 10) / bagGrid[0].length][(slotIdx - 10) % bagGrid[0].length] != -1) {
				return true;
			}
		} else if (slotIdx >= 50 && slotIdx <= 84) {
			if (inventoryGrid[(slotIdx - 50) / inventoryGrid[0].length][(slotIdx - 50) % inventoryGrid[0].length] != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The result is not clamped, so a hit larger than hp gives a negative value; hp and damage are
	 * not stored.
	 */
	public static int hpAfterHit(int maxHp, int hp, int damage) {
		targetMaxHp = maxHp;
		return hp - damage;
	}
}
