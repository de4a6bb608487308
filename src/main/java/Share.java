/*
 * Holds global game settings and shared resources as static state. loadConfig reads the key/value
 * config table and several line-based text files into public fields, builds the task and item
 * tables, reads the save-slot titles, and finally loads the payment flags. The shared images and
 * animation set are built lazily on first request from a packed resource list. Small string
 * helpers parse command-style text such as name(args) and [args] for other code. Payment flags
 * live in a variable store that is written back to the record store after every change, so
 * loadConfig must have finished before any flag is queried or set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.engine.core.sprite.AnimationLoader;
import game.engine.core.app.AppContext;
import game.engine.core.util.ByteUtil;
import game.engine.core.util.ImageDecoder;
import game.engine.core.util.StringTable;
import game.engine.core.util.VariableStore;

public final class Share {
	public static final int[] colorTable = {0, 0x22d903, 0x419fff, 0xff3fc7, 0xfd9c03};
	/**
	 * One entry per save slot, three in all; an entry stays null when its slot's record store
	 * holds no record yet.
	 */
	public static final SaveRecord[] titles = new SaveRecord[3];; // 各存档位置的标题信息

	/**
	 * 以字符串中的方向符号生成方向编号<br/>
	 * @throws IllegalArgumentException 无法识别的方向符号
	 */
	public static int parseDirection(String direction) {
		// Direction codes are the single bits 1, 2, 4 and 8, while "keep" maps to -1 outside that
		// range; matching is case-sensitive.
		if(direction.equals("up")) {
			return 1;
		}
		else if(direction.equals("down")) {
			return 2;
		}
		else if(direction.equals("left")) {
			return 4;
		}
		else if(direction.equals("right")) {
			return 8;
		}
		else if(direction.equals("keep")) {
			return -1;
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	
	public static int[][] smallRockControlArea;
	public static int[][] bigRockControlArea;
	public static String helpText, aboutText;
	public static String rockDropOre;
	public static String lottery;
	public static String systemBoxX, systemBoxY;
	public static String heroBattleX, heroBattleY, enemy1BattleX, enemy1BattleY, enemy2BattleX, enemy2BattleY;
	public static String[] tipsInLoading;
	public static String[] tips;
	public static String[] feeMenu, feeMenuExtra;
	public static String[][] configItems;
	public static String[][] assembleTable;
	public static String[][] mainTaskTable;
	public static String[][] subTaskTable;
	public static String dialogMapNameMarker;
	public static String[] skillNames;
	/**
	 * Any exception in this body stops the rest of the loading and is only logged, so fields after
	 * the failing step keep their previous values. Every numeric key must be present and parse as
	 * a decimal int.
	 */
	public static void loadConfig() {
		try {
			StringTable table;
			table = new StringTable("/config_game.str");
			doubleKeyInterval = Integer.parseInt(table.get("双击按键"));
			distortDelay = Integer.parseInt(table.get("扭曲延迟"));
			Integer.parseInt(table.get("白天时间"));
			Integer.parseInt(table.get("晚上时间"));
			cameraFollowSpeed = Integer.parseInt(table.get("镜头跟随速度"));
			screenBorderColor = Integer.parseInt(table.get("屏幕黑边颜色"));
			screenBorderFadeSpeed = Integer.parseInt(table.get("屏幕黑边渐变速度"));
			Integer.parseInt(table.get("面板背景色"));
			Integer.parseInt(table.get("面板边框色"));
			Integer.parseInt(table.get("容器背景色"));
			systemBoxMinVMargin = Integer.parseInt(table.get("系统框最小上下边距"));
			systemBoxMaxVMargin = Integer.parseInt(table.get("系统框最大上下边距"));
			Integer.parseInt(table.get("系统框最小左右边距"));
			systemBoxMaxHMargin = Integer.parseInt(table.get("系统框最大左右边距"));
			systemBoxBgColor = Integer.parseInt(table.get("系统框背景色"));
			dialogBgColor = Integer.parseInt(table.get("对话框背景色"));
			dialogLineSpacing = Integer.parseInt(table.get("对话框文字行间距"));
			dialogScrollSpeed = Integer.parseInt(table.get("对话框文字滚动速度"));
			heroWalkSpeed = Integer.parseInt(table.get("主角走路速度"));
			heroRunSpeed = Integer.parseInt(table.get("主角跑步速度"));
			heroPushSpeed = Integer.parseInt(table.get("主角推重物移动速度"));
			heroCarrySpeed = Integer.parseInt(table.get("主角举东西移动速度"));
			autoDetourDistance = Integer.parseInt(table.get("主角自动绕路距离"));
			Integer.parseInt(table.get("主角扔出的石头飞行速度"));
			npcCount = Integer.parseInt(table.get("NPC数量"));
			npcMinMoveDistance = Integer.parseInt(table.get("NPC最小移动距离"));
			npcMaxMoveDistance = Integer.parseInt(table.get("NPC最大移动距离"));
			npcMinStandTime = Integer.parseInt(table.get("NPC最短站立时间"));
			npcMaxStandTime = Integer.parseInt(table.get("NPC最长站立时间"));
			birdFlySpeed = Integer.parseInt(table.get("小鸟飞行速度"));
			squirrelFleeSpeed = Integer.parseInt(table.get("松鼠逃跑速度"));
			squirrelAppearChance = Integer.parseInt(table.get("松鼠出现概率"));
			Integer.parseInt(table.get("战地摄像机最大角度"));
			Integer.parseInt(table.get("战地摄像机仰角修正系数"));
			cameraMaxMoveSpeed = Integer.parseInt(table.get("战地摄像机最大移动速度"));
			Integer.parseInt(table.get("敌人种类"));
			hpGhostFadeSpeed = Integer.parseInt(table.get("被攻击方生命残影消逝速度"));
			Integer.parseInt(table.get("生命值最大显示位数"));
			battleValueMaxHSpeed = Integer.parseInt(table.get("战斗数值水平最大速度"));
			battleValueVSpeed = Integer.parseInt(table.get("战斗数值垂直速度"));
			battleValueVAccel = Integer.parseInt(table.get("战斗数值垂直加速度"));
			Integer.parseInt(table.get("伤害数值间距"));
			Integer.parseInt(table.get("爆击数值间距"));
			Integer.parseInt(table.get("恢复数值间距"));
			Integer.parseInt(table.get("技能图标间距"));
			skillQueueLength = Integer.parseInt(table.get("技能列队长度"));
			// A malformed area string leaves null here instead of ending the load, because
			// parseControlAreas catches its own errors.
			smallRockControlArea = parseControlAreas(table.get("小石头控制区域"));
			bigRockControlArea = parseControlAreas(table.get("大石头控制区域"));
			rockDropOre = table.get("砸石头掉落矿石");
			lottery = table.get("抽奖");
			systemBoxX = table.get("系统框X坐标");
			systemBoxY = table.get("系统框Y坐标");
			heroBattleX = table.get("主角战斗X坐标");
			heroBattleY = table.get("主角战斗Y坐标");
			enemy1BattleX = table.get("敌一战斗X坐标");
			enemy1BattleY = table.get("敌一战斗Y坐标");
			enemy2BattleX = table.get("敌二战斗X坐标");
			enemy2BattleY = table.get("敌二战斗Y坐标");
			table.get("按键提示X坐标");
			table.get("按键提示Y坐标");
			table.get("主角战斗属性框X坐标");
			table.get("主角战斗属性框Y坐标");
			table.get("敌一战斗属性框X坐标");
			table.get("敌一战斗属性框Y坐标");
			table.get("敌二战斗属性框X坐标");
			table.get("敌二战斗属性框Y坐标");
			table.get("左战斗属性框X坐标");
			table.get("左战斗属性框Y坐标");
			table.get("右战斗属性框X坐标");
			table.get("右战斗属性框Y坐标");
			table.get("被攻击方生命槽X坐标");
			table.get("被攻击方生命槽Y坐标");
			table.get("技能图标X坐标");
			table.get("技能图标Y坐标");
			helpText = table.get("帮助");
			aboutText = table.get("关于");
			
			dialogMapNameMarker = table.get("对话框中地图名的标记符");
			tips = ImageDecoder.readLines("/tips.str");
			tipsInLoading = ImageDecoder.readLines("/tips_in_loading.str");
			ImageDecoder.readLines("/GotoFee.str");
			
			String[] feeMenuLines = ImageDecoder.readLines("/fee_menu.str");
			feeMenu = new String[11];
			for(int i = 0; i < feeMenu.length; i++) {
				feeMenu[i] = feeMenuLines[i];
			}
			feeMenuExtra = new String[4];
			for(int i = 0; i < 4; i++) {
				feeMenuExtra[i] = feeMenuLines[i + 11];
			}
			ImageDecoder.readLines("/fee.str");
			String[] configItemLines;
			// Each config item line is split on '|' into its own row, so rows may differ in
			// length.
			configItems = new String[(configItemLines = ImageDecoder.readLines("/config_item.str")).length][];
			for(int i = 0; i < configItems.length; i++) {
				configItems[i] = ByteUtil.split(configItemLines[i], "|");
			}
			String[] assembleLines;
			assembleTable = new String[(assembleLines = ImageDecoder.readLines("/assemble.str")).length][];
			for(int i = 0; i < assembleTable.length; i++) {
				assembleTable[i] = ByteUtil.split(assembleLines[i], "|");
			}
			String[] taskLines = ImageDecoder.readLines("/task.str");
			String[] parts;
			int mainLineCount = 0, branchLineCount = 0;
			// A first pass counts the lines whose first '|' field is the main-line tag, so that
			// both tables can be sized before any copying.
			for(int i = 0; i < taskLines.length; i++) {
				parts = ByteUtil.split(taskLines[i], "|");
				if(parts[0].equals("主线")) {
					mainLineCount++;
				}
				else {
					branchLineCount++;
				}
			}
			mainTaskTable = new String[mainLineCount][2];
			subTaskTable = new String[branchLineCount][2];
			// 主线任务排在支线任务之前
			for(int i = 0; i < mainTaskTable.length; i++) {
				// Only fields 1 and 2 are kept, so every task line needs at least three '|'
				// fields.
				parts = ByteUtil.split(taskLines[i], "|");
				mainTaskTable[i][0] = parts[1];
				mainTaskTable[i][1] = parts[2];
			}
			for(int i = 0; i < subTaskTable.length; i++) {
				parts = ByteUtil.split(taskLines[i + mainLineCount], "|");
				subTaskTable[i][0] = parts[1];
				subTaskTable[i][1] = parts[2];
			}

			String[] makeLines = ImageDecoder.readLines("/config_make.str");
			String[] p;
			for(int i = 0; i < makeLines.length; i++) {
				p = ByteUtil.split(makeLines[i], ",");
				if(p[1].equals("强化")) {
				}
				else {
				}
			}

			// One skill name per line of the file, read one at a time by its line index.
			skillNames = new String[ImageDecoder.countLines("/skill.str")];
			for(int i = 0; i < skillNames.length; i++) {
				skillNames[i] = ImageDecoder.readLine("/skill.str", i);
			}
			for(int i = 0; i < titles.length; i++) {
				RecordStore store = null;
				DataInputStream stream = null;
				try {
					store = RecordStore.openRecordStore("/GYKD_TITLE" + i, true); // 打开或创建此存档位置的RecordStore
 
					if(store.getNumRecords() == 0) { // 尚未纪录过此存档位置
						titles[i] = null;
					}
					else {
						// Slot data is always record 1. It holds an int count, that many ints for
						// the thumbnail, a long, and three UTF strings, and they are read in that
						// order into SaveRecord.
						byte[] record = store.getRecord(1);
						stream = ByteUtil.createDataInput(record, 0, record.length);
						int[] thumbnail = new int[stream.readInt()];
						for(int j = 0; j < thumbnail.length; j++) {
							thumbnail[j] = stream.readInt();
						}
						titles[i] = new SaveRecord(i, thumbnail, stream.readLong(), stream.readUTF(), stream.readUTF(), stream.readUTF());
					}
				}
				catch(Exception e) {
					// A failure affects only this slot: it is logged, the slot keeps its previous
					// entry, and the loop moves on to the next slot.
					AppContext.getInstance().logError(e, "Share.initRecord()", 1);
				}
				finally {
					// Stream and store are closed in finally, so each slot's store is released
					// even after a read error.
					if(stream != null) {
						try {
							stream.close();
						}
						catch(IOException e) {
							e.printStackTrace();
						}
					}
					if(store != null) {
						try {
							store.closeRecordStore();
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// This runs last, so the fee table exists only if every step above succeeded.
			// setFeePaid, clearFeePaid and isFeePaid all depend on it.
			loadFeeSymbols();
		}
		catch(Exception e) {
			AppContext.getInstance().logError(e, "loadConfig()", 1);
		}
	}
	/**
	 * Copied once when this class is initialized, so a later reassignment of
	 * AppContext.defaultFont is not seen here.
	 */
	public static Font defaultFont = AppContext.defaultFont;
	public static int doubleKeyInterval, // 双击按键的间隔时间
		distortDelay; // 扭曲延迟
	public static int screenBorderColor, screenBorderFadeSpeed;
	
	/**
	 * Decoded images are kept apart from animSet, so they are not decoded again if building the
	 * animation set has to be retried.
	 */
	private static Image[] images;
	private static DialogScreen animSet;
	public static void initShareAnimation() {
		if(animSet == null) {
			if(images == null) {
				// One entry per line of the share list file; each entry is loaded from the packed
				// share.bin listing and follows any redirect.
				NamedData[] nds = new NamedData[ImageDecoder.countLines("/share.str")];
				for(int i = 0; i < nds.length; i++) {
					nds[i] = loadNamedData("", "share.bin", i);
				}
				images = new Image[nds.length];
				for(int i = 0; i < images.length; i++) {
					// Only names ending in .png or .pix produce an image. Any other entry leaves a
					// null slot, which keeps the indexes aligned with the list.
					if(nds[i].name.endsWith(".png")) {
						images[i] = Image.createImage(nds[i].data, 0, nds[i].data.length);
					}
					else if(nds[i].name.endsWith(".pix")) {
						ImageDecoder r = ImageDecoder.decode(ByteUtil.createDataInput(nds[i].data, 0, nds[i].data.length));
						// The final true makes the RGB image keep its alpha channel.
						images[i] = Image.createRGBImage(r.pixels, r.width, r.height, true);
					}
				}
			}
			try {
				// The cached image array is passed in as is, so the animation set and this class
				// share it.
				animSet = new DialogScreen(images, AnimationLoader.load("/share.ant"));
			}
			catch(IOException e) { // /share.ant缺失或格式错误
				throw new RuntimeException(e.toString());
			}
		}
	}
	/**
	 * Builds the set on the first call. A missing or broken animation file shows up here as a
	 * RuntimeException.
	 */
	public static DialogScreen getShareAnimation() {
		if(animSet == null) {
			initShareAnimation();
		}
		return animSet;
	}

	/**
	 * 对字符串中的多个片断进行分离
	 * @param s 要分离的字符串
	 * @return 分离后的字符串数组
	 */
	public static String[] splitSegments(String s) {
		return ByteUtil.split(s, ";");
	}
	/**
	 * 取出字符串中"."与"("之间的名称
	 * @param s 要处理的字符串
	 * @return 名称
	 */
	public static String getCommandName(String s) {
		// For "hero.move(1,2)" this yields "move". With no '.', the name starts at index 0, and a
		// missing '(' makes substring throw.
		return s.substring(s.indexOf(".") + 1, s.indexOf("("));
	}
	/**
	 * This one array is shared by every empty result, so callers must not write into the arrays
	 * they get back.
	 */
	private static final String[] emptyArray = new String[0];
	/**
	 * 取出字符串中圆括号内以","分隔的参数值
	 * @param s 要处理的字符串
	 * @return 字符串数组参数
	 */
	public static String[] getArgs(String s) {
		// For "go(3,4)", the text between the first '(' and the first ')' is "3,4", which gives
		// {"3","4"}. Both "go()" and "go( )" give the empty array.
		s = s.substring(s.indexOf("(") + 1, s.indexOf(")"));
		if(s.trim().length() > 0) {
			return ByteUtil.split(s, ",");
		}
		else {
			return emptyArray;
		}
	}
	/**
	 * 取出字符串中圆括号内以"|"分隔的参数值
	 * @param s 要处理的字符串
	 * @return 字符串数组参数
	 */
	public static String[] getPipeArgs(String s) {
		// Same steps as getArgs, but splits on '|': "say(a|b)" gives {"a","b"}.
		s = s.substring(s.indexOf("(") + 1, s.indexOf(")"));
		if(s.trim().length() > 0) {
			return ByteUtil.split(s, "|");
		}
		else {
			return emptyArray;
		}
	}
	/**
	 * 取出字符串中方括号内以","分隔的参数值，没有方括号时返回空数组
	 * @param s 要处理的字符串
	 * @return 字符串数组参数
	 */
	public static String[] getBracketArgs(String s) {
		int index = s.indexOf("[");
		if(index == -1) return emptyArray;
		// A '[' with no ']' after it makes substring throw.
		s = s.substring(index + 1, s.indexOf("]"));
		if(s.trim().length() > 0) {
			return ByteUtil.split(s, ",");
		}
		else {
			return emptyArray;
		}
	}
	/**
	 * 将"{a,b,c,d,方向},{...}"形式的字符串解析为二维数组，每组的最后一项为方向符号
	 * @param s 字符串形式的二维数组
	 * @return 二维数据，格式不符或解析失败时为null
	 */
	public static int[][] parseControlAreas(String s) {
		if(s != null && s.startsWith("{") && s.endsWith("}")) {
			// For "{1,2,3,4,up},{5,6,7,8,keep}", stripping the outer braces leaves
			// "1,2,3,4,up},{5,6,7,8,keep". Splitting that on "},{" then gives two groups, parsed
			// into {1,2,3,4,1} and {5,6,7,8,-1}.
			String[] lines = ByteUtil.split(s.substring(1, s.length() - 1), "},{");
			int[][] result = new int[lines.length][];
			try {
				String[] ss;
				for(int i = 0; i < result.length; i++) {
					ss = ByteUtil.split(lines[i], ",");
					// Each group needs five fields, with the fifth going through parseDirection.
					// An unknown word or a short group fails the whole string and returns null.
					result[i] = new int[]{Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), Integer.parseInt(ss[2]), Integer.parseInt(ss[3]), parseDirection(ss[4])};
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}
		return null;
	}
	/**
	 * 判断数组中是否有任一非空元素与指定值相符
	 */
	public static boolean anyMatches(AnimationLoader[] animations, int cursorIndex) {
		for(int i = 0; i < animations.length; i++) {
			if(animations[i] != null) {
				// Null slots are skipped, so an array holding only nulls returns false.
				if(animations[i].hasFrame(cursorIndex)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 付费标记，保存在RecordStore中<br/>
	 * 格式：标记数量(int)，之后每项为标记名(UTF)和标记值(long)<br/>
	 */
	private static VariableStore feeTable;
	/**
	 * Marks the fee as paid in memory and then immediately rewrites the whole persisted table.
	 */
	public static void setFeePaid(int feeId) {
		feeTable.eval("fee" + feeId + "=1");
		saveFeeSymbols();
	}
	public static void clearFeePaid(int feeId) {
		feeTable.eval("fee" + feeId + "=0");
		saveFeeSymbols();
	}
	public static boolean isFeePaid(int feeId) {
		// Only a stored value of exactly 1 counts as paid; 0 or any other value does not.
		if(feeTable.eval("fee" + feeId) == 1) return true;
		return false;
	}
	private static void loadFeeSymbols() {
		// Starts from an empty table, so a missing or unreadable record leaves every fee unpaid.
		feeTable = new VariableStore();
		RecordStore store = null;
		DataInputStream stream = null;
		try {
			store = RecordStore.openRecordStore("/dyd_GYKD", true);
			if(store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				stream = ByteUtil.createDataInput(record, 0, record.length);
				int length = stream.readInt();
				for(int i = 0; i < length; i++) {
					// Each stored pair is replayed as an assignment expression; name fee3 with
					// value 1 becomes "fee3=1".
					feeTable.eval(stream.readUTF() + "=" + stream.readLong());
				}
			}
		}
		catch(Exception e) {
			AppContext.getInstance().logError(e, "Share.initFeeSymbol()", 1);
		}
		finally {
			if(stream != null) {
				try {
					stream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			if(store != null) {
				try {
					store.closeRecordStore();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static void saveFeeSymbols() {
		RecordStore store = null;
		ByteArrayOutputStream stream = null;
		DataOutputStream dos = null;
		try {
			store = RecordStore.openRecordStore("/dyd_GYKD", true);
			stream = new ByteArrayOutputStream();
			dos = new DataOutputStream(stream);
			// Every name now in the table is written, in the same name-then-long order that
			// loadFeeSymbols reads back.
			String[] feeNames = feeTable.names();
			dos.writeInt(feeNames.length);
			for(int i = 0; i < feeNames.length; i++) {
				dos.writeUTF(feeNames[i]);
				dos.writeLong(feeTable.eval(feeNames[i]));
			}
			byte[] data = stream.toByteArray();
			// The first save adds the record, which takes id 1 in a new store. Later saves
			// overwrite record 1, the same id that loadFeeSymbols reads.
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch(Throwable e) {
			// Throwable is caught, so a failed save is logged without propagating into setFeePaid
			// or clearFeePaid.
			AppContext.getInstance().logError(e, "Share.saveFeeSymbol()", 1);
		}
		finally {
			if(dos != null) {
				try {
					dos.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			if(stream != null) {
				try {
					stream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			if(store != null) {
				try {
					store.closeRecordStore();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static int getHeroRunSpeed() {
		// The configured run speed is offset by 3, so a config value of 4 gives 7. This is the
		// only read access to the private field.
		return heroRunSpeed + 3;
	}

	/**
	 * 按索引从.bin对应的.str列表中取出资源并读取；以"#"开头的条目表示"文件名_索引"形式的转向
	 */
	public static NamedData loadNamedData(String path, String hostName, int index) {
		// hostName must contain ".bin"; "share.bin" selects the list file "/share.str". A missing
		// list file or an index past its end becomes a RuntimeException.
		String url = hostName.substring(0, hostName.indexOf(".bin"));
		String name;
		try {
			name = ImageDecoder.readLine("/" + url + ".str", index);
		}
		catch(IOException e) { // 列表文件缺失或索引越界
			throw new RuntimeException(e.toString());
		}
		String loadPath = "/" + name;
		if(name.charAt(0) == '#') {
			String[] ss = ByteUtil.split(name.substring(1), "_");
			return loadNamedData(path, ss[0] + ".bin", Integer.parseInt(ss[1]));
		}
		else {
			// The leading '/' makes the resource path absolute, resolved from the class path root.
			InputStream input = loadPath.getClass().getResourceAsStream(loadPath);
			byte[] data = ByteUtil.readAll(input);
			return new NamedData(name, data);
		}
	}

	public static int heroWalkSpeed, npcCount,
		npcMinMoveDistance, npcMaxMoveDistance, npcMinStandTime, npcMaxStandTime,
		autoDetourDistance,
		birdFlySpeed, squirrelFleeSpeed, squirrelAppearChance,
		cameraMaxMoveSpeed, cameraFollowSpeed,
		hpGhostFadeSpeed,
		battleValueMaxHSpeed, battleValueVSpeed, battleValueVAccel,
		skillQueueLength,
	    heroCarrySpeed,
		heroPushSpeed, // 主角推动重物时的移动速度
		systemBoxMinVMargin, systemBoxMaxVMargin, systemBoxMaxHMargin, systemBoxBgColor, // 系统框的背景色
		dialogBgColor, dialogLineSpacing, dialogScrollSpeed;
	private static int heroRunSpeed; // 跑步速度

}
