/*
 * Pools reusable sprites per type and caches the images and animation data they draw with. preload
 * fills a type's pool from createSprite. acquire marks a free sprite inUse and notes it in
 * sleepingSprites. refreshActive rebuilds the priority-sorted activeSprites list that updateAll
 * and paintAll walk. Resources load on first request by index into resourcePaths and stay cached
 * until unloaded; a failed load disables that index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
	/**
	 * One pool per type id, indexed 0 to 199, filled by preload.
	 */
	private Sprite[][] pages = new Sprite[200][];

	public Sprite[] activeSprites = new Sprite[50];
	/**
	 * Holds every acquired sprite until refreshActive finds it no longer inUse.
	 */
	public Sprite[] sleepingSprites = new Sprite[50];

	public int activeCount;
	/**
	 * Indices here are the resource ids used by createSprite and loadImages, so the order must not
	 * change.
	 */
	public static final String[] resourcePaths = { "/Animation/Item_01.png",
	                                               "/Animation/Item_04.png", "/Animation/Act_01.png", "/Animation/Act_01.anim", "/Animation/Act_02.png", "/Animation/Act_02.anim", "/Animation/Act_03.png", "/Animation/Act_03.anim", "/Animation/Act_04.png", "/Animation/Act_04.anim", "/Animation/Act_08.anim", "/Animation/Act_09.anim", "/Image/B_01.png", "/Animation/Item_02.png", "/Animation/Item_03.png", "/Animation/UI.anim", "/Image/biaotidazi.png", "/Image/queding_fanhui.png", "/Image/renwu_xiaozi.png", "/Image/shuzi.png", "/Image/sm_touxiang.png", "/Image/tiaozhan.png", "/Image/load.png", "/Image/renming.png", "/Image/rouxiang_biankuang.png", "/Image/shengbai.png", "/Image/zhucaidan_wenzi.png", "/Animation/Act_05.png", "/Animation/Act_05.anim", "/Animation/Act_06.png", "/Animation/Act_06.anim", "/Animation/Act_07.png", "/Animation/Act_07.anim", "/Image/jushu.png", "/Image/zhandoukaishi.png", "/Animation/Act_08.png", "/Animation/Act_10.anim", "/Image/lianjishuzi.png", "/Image/lianji.png", "/Image/renzhan.png", "/Image/jieju.png", "/Image/youjiancaidan.png", "/Image/fengmian.png", "/Animation/Item_05.png", "/Animation/Act_11.anim", "/Animation/Act_09.png", "/Animation/Act_12.anim", "/Animation/feng_mian.png", "/Animation/fengmian_shanguang.png", "/Animation/feng_mian.anim", "/Image/piantou_touxiang.png", "/Image/touxiang_kuang.png", "/Image/LOGO.png", "/Image/anjiantishi.png", "/Image/huoyan.png", "/Image/huoyanshuzi.png", "/Image/keys.png" };

	public static Object[] cachedResources = new Object[resourcePaths.length];
	/**
	 * All flags start true. A flag turns false only after a load yields null, and that resource is
	 * never retried.
	 */
	public static boolean[] loadedFlags = new boolean[resourcePaths.length];

	static
	{
		for (int i = 0; i < loadedFlags.length; i++)
			loadedFlags[i] = true;
	}

	/**
	 * The loop only ever handles index typeID. It returns if that pool exists; otherwise it builds
	 * count sprites and breaks. If any sprite fails to build, the whole pool is dropped, so
	 * acquire later finds nothing for that type.
	 */
	public final void preload(int typeID, int count) {
		for (int kk = typeID; kk < pages.length; kk++) {
			if (pages[kk] != null) {
				return;
			}
			pages[kk] = new Sprite[count];
			for (int count2 = 0; count2 < pages[kk].length; count2++)
			{
				Sprite s = createSprite(typeID);
				if (s == null) {
					pages[kk] = null;
					return;
				}
				pages[kk][count2] = s;
			}
			break;
		}
	}

	/**
	 * Drops references without unloading sprite images, unlike release.
	 */
	public final void clearAll()
	{
		for (int k = 0; k < 50; k++)
		{
			activeSprites[k] = null;
			sleepingSprites[k] = null;
		}

		pages = null;
		pages = new Sprite[200][];
	}

	/**
	 * Unloads each pooled sprite's images and clears both lists. The rows of pages stay allocated
	 * but hold nulls, so preload will not refill them. Any exception is printed and swallowed.
	 */
	public final void release()
	{
		try {
			for (int i = 0; i < pages.length; i++) {
				for (int j = 0; (pages[i] != null) && (j < pages[i].length); j++) {
					if (pages[i][j] != null) {
						pages[i][j].unload();
						pages[i][j] = null;
					}
				}
			}
			for (int i = 0; i < activeSprites.length; i++) {
				activeSprites[i] = null;
			}
			for (int i = 0; i < sleepingSprites.length; i++) {
				sleepingSprites[i] = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Takes the first pooled sprite of typeID that is not inUse and records it in the first free
	 * sleepingSprites slot. It is then activated and its state cleared. It shows in activeSprites
	 * only after the next refreshActive. Returns null when the pool is missing or fully in use;
	 * typeID must be 0 to 199.
	 */
	public final Sprite acquire(int typeID)
	{
		Sprite found = null;

		for (int i = 0; pages[typeID] != null && i < pages[typeID].length; i++)
		{
			if ((pages[typeID] != null) && (pages[typeID][i] != null) &&
			    (!pages[typeID][i].inUse))
			{
				for (int j = 0; j < sleepingSprites.length; j++)
				{
					if (sleepingSprites[j] == null)
					{
						sleepingSprites[j] = pages[typeID][i];
						break;
					}

					if (i == sleepingSprites.length - 1)
					{
						return null;
					}
				}
				found = pages[typeID][i];

				pages[typeID][i].activate();

				break;
			}
		}
		if (found != null)
		{
			found.clearState();

			return found;
		}

		return null;
	}

	/**
	 * Keeps sprites still inUse in slot order and drops the rest, so deactivate takes effect here.
	 */
	public final void refreshActive()
	{
		for (int k = activeSprites.length - 1; k >= 0; k--)
		{
			activeSprites[k] = null;
		}

		activeCount = 0;

		for (int l = 0; l < sleepingSprites.length; l++)
		{
			if (sleepingSprites[l] == null) {
				continue;
			}
			if (sleepingSprites[l].inUse)
			{
				activeSprites[(activeCount++)] = sleepingSprites[l];
			}
			else {
				sleepingSprites[l] = null;
			}
		}
		sortByPriority(activeSprites);
	}

	/**
	 * Exchange sort into descending priority, in which equal priorities may swap order. [1, 3, 2]
	 * becomes [3, 2, 1].
	 */
	private void sortByPriority(Sprite[] sprites)
	{
		int i = activeCount;
		for (int j = 0; j < i; j++)
		{
			for (int k = j + 1; k < i; k++)
			{
				if (sprites[k].priority <=
				    sprites[j].priority) {
					continue;
				}
				Sprite tmp = sprites[k];
				sprites[k] = sprites[j];
				sprites[j] = tmp;
			}
		}
	}

	public final void updateAll()
	{
		// Skips all updates for this call when GameCanvas.checkChecksum13 returns true.
		if (GameCanvas.checkChecksum13()) {
			return;
		}
		// Each sprite gets physics and animation through advance, then its lateUpdate hook.
		for (int k = activeCount - 1; k >= 0; k--)
		{
			activeSprites[k].advance();
			activeSprites[k].lateUpdate();
		}
	}

	public final void paintAll(SpriteRenderer p, Graphics g)
	{
		// Drawing runs from the end, so the lowest priority is drawn first and the highest ends on
		// top.
		for (int i = activeCount - 1; i >= 0; i--)
		{
			activeSprites[i].paint(p);
		}
	}

	/**
	 * Maps a type id to a class and resource ids, where the last id is the animation table. Types
	 * 0 to 6 make Fighters, and 10 to 27 make SpawnedActors. Types 19 to 25 reuse the ids of 0 to
	 * 6, so {2, 0, 3} serves both 0 and 19. Any other id returns null, and most cases also return
	 * null when loadImages fails.
	 */
	public static Sprite createSprite(int typeID)
	{
		Sprite s = null;

		switch (typeID)
		{
			case 10:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 0, 10 })) { return null; }
				s.type = 10;
				break;
			case 11:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 0, 10 })) { return null; }
				s.type = 11;
				break;
			case 12:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 0, 10 })) { return null; }
				s.type = 12;
				break;
			case 13:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 1, 11 })) { return null; }
				s.type = 13;
				break;
			case 14:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 35, 36 })) { return null; }
				s.type = 14;
				break;
			case 15:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 35, 36 })) { return null; }
				s.type = 15;
				break;
			case 16:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 35, 36 })) { return null; }
				s.type = 16;
				break;
			case 17:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 35, 36 })) { return null; }
				s.type = 17;
				break;
			case 18:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 35, 36 })) { return null; }
				s.type = 18;
				break;
			case 19:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 2, 0, 3 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 19;
				break;
			case 20:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 4, 0, 5 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 20;
				break;
			case 21:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 6, 0, 7 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 21;
				break;
			case 22:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 8, 0, 9 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 22;
				break;
			case 23:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 27, 0, 28 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 23;
				break;
			case 24:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 29, 0, 30 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 24;
				break;
			case 25:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 31, 0, 32 })) { return null; }
				System.out.println("creat type: " + typeID);
				s.type = 25;
				break;
			case 0:
				s = new Fighter();
				if (!s.loadImages(new int[] { 2, 0, 3 })) { return null; }
				s.type = 0;
				break;
			case 1:
				s = new Fighter();
				if (!s.loadImages(new int[] { 4, 0, 5 })) { return null; }
				s.type = 1;
				break;
			case 2:
				s = new Fighter();
				if (!s.loadImages(new int[] { 6, 0, 7 })) { return null; }
				s.type = 2;
				break;
			case 3:
				s = new Fighter();
				if (!s.loadImages(new int[] { 8, 0, 9 })) { return null; }
				s.type = 3;
				break;
			case 4:
				s = new Fighter();
				if (!s.loadImages(new int[] { 27, 0, 28 })) { return null; }
				s.type = 4;
				break;
			case 5:
				s = new Fighter();
				if (!s.loadImages(new int[] { 29, 0, 30 })) { return null; }
				s.type = 5;
				break;
			case 6:
				s = new Fighter();
				if (!s.loadImages(new int[] { 31, 0, 32 })) { return null; }
				s.type = 6;
				break;
			case 26:
				s = new SpawnedActor();
				s.loadImages(new int[] { 43, 44 });
				s.type = 26;
				break;
			case 27:
				s = new SpawnedActor();
				if (!s.loadImages(new int[] { 45, 46 })) { return null; }
				s.type = 27;
				break;
		}

		return s;
	}

	/**
	 * Same as loadResource without the draw-time warning.
	 */
	public static final Object getResource(int idx) {
		return loadResource(idx, false);
	}
	/**
	 * fromDraw only adds a warning. A path ending in png is loaded with GameUtils.loadImage, and
	 * one ending in anim is parsed into a new AnimationData. Any other suffix or a failed load
	 * leaves null and clears loadedFlags, so later calls return null at once.
	 */
	public static final Object loadResource(int idx, boolean fromDraw)
	{


		if (!loadedFlags[idx]) {
			return null;
		}
		String str;
		if (cachedResources[idx] == null)
		{
			if (fromDraw) {
				System.out.println("warnning:should not load int draw!!" +
				                   "ID: " + idx);
			}


			str = resourcePaths[idx];
			if (str.endsWith("png"))
			{
				cachedResources[idx] = GameUtils.loadImage(str);
			}
			else if (str.endsWith("anim"))
			{
				AnimationData anim = new AnimationData();
				// The object is cached before parsing and reset to null if load throws.
				cachedResources[idx] = anim;
				try
				{
					anim.load(str);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					System.out.println("read ani error: " + ex + " " +
					                   str);

					cachedResources[idx] = null;
				}
			}
		}
		if (cachedResources[idx] == null) {
			loadedFlags[idx] = false;
		}
		return cachedResources[idx];
	}

	/**
	 * Clears the cache but not the flag, so the next getResource reloads from the file.
	 */
	public static final void unloadResource(int idx)
	{
		cachedResources[idx] = null;
	}

	/**
	 * Keeps entries 16 (/Image/biaotidazi.png) and 22 (/Image/load.png) cached and drops all
	 * others.
	 */
	public static final void unloadAllResources()
	{
		for (int i = 0; i < cachedResources.length; i++)
			if ((i != 16) && (i != 22))
				unloadResource(i);
	}
}
