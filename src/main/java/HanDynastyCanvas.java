/*
 * Runs a game fixed to a 128×160 screen as a state machine of numbered screens: a thread loop
 * calls handleInput, updateScreen and then repaints, at most one frame every 50 ms, and paint
 * draws whatever screenId selects. setScreen is the only place screenId changes; it records the
 * previous id, zeroes frameCounter and loads that screen's images, wrapped text or save data, so
 * timed steps in updateScreen and animations in paint count frames from the switch. keyPressed
 * only stores a mapped action in pendingKey, which handleInput consumes once per frame. On the
 * battle screen, input and per-frame updates are handed to CampaignMenu, and this class reacts to
 * its result codes. Images come from one packed resource file read on first use, a single shared
 * MIDI Player is rebuilt as tracks change, and public static helpers draw tiled panels and
 * outlined or wrapped text.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HanDynastyCanvas extends Canvas implements Runnable
{
  
    /**
     * Used only for getClass(), to reach getResourceAsStream for the resource file and the MIDI
     * tracks.
     */
    private static String spacer = "   ";
    
    // 定义不同游戏画面 ID
    private short     screenId;
    /**
     * Set by setScreen before screenId changes; setScreen reads it when entering the main menu to
     * decide whether the music player must be rebuilt.
     */
    private short     previousScreenId;
    private Image splashImage;  //启动画面图片
    private Image menuImage;//主菜单背景图
    private Image menuStripImage;//主菜单选项条
    private Image animationImage;//剧情画面图片
    private static Image tileSheet;
    /**
     * 0 starts a new game, 1 loads the save slot under cursorIndex, 2 continues to the next
     * campaign; the loading screen's timed steps branch on it.
     */
    private int campaignMode;       
    /**
     * Four entries, read as pairs: [slot*2] is the saved campaign (-1 for empty) and [slot*2+1]
     * the saved turn, where 0 shows as "Prelude". Created full of -1 on splash frame 11 and filled
     * by loadSaveRecords.
     */
    private int[] saveSlots;
    private static byte soundFlag;
    /**
     * Matched entry by entry against the palette of an indexed image in recolorImage; a colour
     * equal to paletteKeys[k] is replaced by paletteValues[k] at the same index.
     */
    private static final int[] paletteKeys = { 0x001056, 0x00276F, 0x00549A, 0x0C72B1, 0x3DACDD, 0x99DDFF };
    private static final int[] paletteValues = { 0x560000, 0x6F0000, 0x9A0000, 0xB10C0C, 0xDD3D3D, 0x99DDFF };
    /**
     * Pairs of (x, y) points for the credits line: x is scaled by 3 from the left edge, and y by 3
     * upward from row 80. The x of the last pair sets the drawing's full width.
     */
    private static final byte[] creditLinePoints = {7,0,8,1,9,0,11,0,12,-1,13,10,14,-3,15,0,17,0,19,2,21,0,28,0};
    /**
     * Number of wrapped credit lines shown together in each of the credit groups; the groups are
     * shown in order and together cycle every 8 periods.
     */
    private static final byte[] creditGroupSizes = {1,1,3,1,3,1,2,1};
    //下面是游戏菜单的文本描写
    private String[] helpTexts = {
		/* 0 help title */
		 "HELP",
		/* 1 basic operation title */
		 "BASIC OPERATION",
		/* 2 basic operation content */
		 "$Left Soft Key: &Menu / Confirm $Right Soft Key: &Cancel " +
		 "$Number Key 0: &Information &" +
		 "&$^CURSOR OPERATION " +
		 "$*Upper Navigation Key / Number Key 2: &Up " +
		 "$Lower Navigation Key / Number Key 8: &Down " +
		 "$Left Navigation Key / Number Key 4: &Left "	+
		 "$Right Navigation Key / Number Key 6: &Right " +
		 "$Center Key / Number Key 5: &Select / confirm " +
		 "&$^COMBAT OPERATIONS MENU " +
		 "$*Upper Navigation Key / Number Key 2: &Attack " +
		 "$Left Navigation Key / Number Key 4: &Skill " +
		 "$Right Navigation Key / Number Key 6: &Property " +
		 "$Lower Navigation Key / Number Key 8: &Rest ",
		/* 3 battlefield handbook title */
		 "BATTLEFIELD $HANDBOOK", 
		 /* 4 battle effectiveness title */
		"BATTLE $EFFECTIVENESS",	
		/* 5 battle effectiveness content */
		 "$^SOLDIERS' EFFECTIVENESS "+
		 "$*Reflect the offensive and defensive ability of your army. " +
		 "&$#FORCE: " +
		 "$*The number of soldiers in the army. The higher the number, the stronger it is. " +
		 "&$#COMMAND: " +
		 "$*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness. " +
		 "&$#MORALE: " +
		 "$*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated. " +
		 "&$#BATTLEFIELD EXPERIENCE: " +
		 "$*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion. " +
		 "&$^MILITARY OFFICER SKILL " +
		 "$*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. " +
		 "Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ",
		/* 6 experience upgrade title */
		 "EXPERIENCE $UPGRADE", 
		 /* 7 experience upgrade content */
		 "$For every 100 experience points gained a unit will increase a level. ",
		 /* 8 military units title */	
		 "INTRODUCTION OF $MILITARY UNITS ",
		 /* 9 military units content */		
		 "$^INFANTRY: $*Has the advantage over Archers. " +
		"&$^HALBERDIER: $*Has the advantage over cavalry units. "+
		"&$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry. "+
		"&$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry. "+
		"&$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier. "+
		"&$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. " ,
		/* 10 provisions title */
		"PROVISIONS $AND GRANARIES ",
		/* 11 provisions content */
		"$^PROVISIONS: " +
		"$*Dictates the amount of rounds an army can operate, " +
		"when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. " +
		"There are two types of provisions Rolling provisions and Granary provisions. "+                    
		"&$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. " +
		"After the granary is exhausted, rolling provisions can be used. " ,
		
		/* 12 pk title */	
		"PK",
		 /* 13 pk content */
		 "$You can invite an opponent's military officer to a duel. The loser will have to leave the battlefield immediately. " +
		"&$^MILITARY FORCE: " +
		"$*Chance of inflicting damage to opponent. "+
		"&$^PHYSICAL FORCE: " +
		"$*Chance of probability of hit. ",
		/* 14 credits */
		"$#PLANNING: *Robin Marsh "			
		+"$#CODER: *Alex Reed "				
		+"$#ART: *Casey Ford "			
		+"$#ART: *Jordan Blake "				
		+"$#ART: *Morgan Hale "		
		+"$#MUSIC: *Taylor Brooks "   
		+"$#TESTING: *Jamie Cole "		
		+"$#TESTING: *Drew Parker "		
		+"$#TESTING: *Riley Stone "     
		+"$#PRODUCER: *Avery Quinn "		
		+"$#NORTHWIND STUDIO PRESENTS "
		+"$*www.northwind.example ",
	    "ON",
		"OFF",
		
		

	};
    /**
     * Index into helpTexts: 0 is the help home, 1 basic operation, 3 the handbook list, and 4 to
     * 12 (even) the handbook pages. The title is helpTexts[helpPage], and a page's body is
     * helpTexts[helpPage + 1].
     */
    private int helpPage;//多文本中的当前页
	/**
	 * Indexed by the loading screen (0 to 3, chosen by campaign index) and by the ending screen
	 * (4); each is wrapped into pageData before scrolling.
	 */
	private String[] storyTexts = {
		/* 0 opening story */	
		"$A military wizard of his generation - Han Xin, joined Liu Bang after fleeing from Xiang Yu. " +
		"Wanting more recognition he expected he could have great accomplishment, however, he couldn't achieve it. " +
		"Han Xin left with much apathy and hatred but Xiao He - the most important officer of Liu Bang, discovered his betrayal and pursed him himself. " +
		"This became the famous historical event:" +
		"\"The moonlight chase of Han Xin\". " +
		"&$Under the strong suggestion of the Xiao He, Liu Bang appointed Han Xin as commander-in-chief of his armed forces, in order to prepare for the war of central plains. " +
		"The four years of Chu-Han contention was about to being. " ,
		
		/* 1 story before campaign 6 */	
		"$After got the message of the fall of Peng city to the enemy, Xiang Yu was so " +
		"angry, he left Long Qie to settle the situation of Qi. " +
		"Taking 3 million soldiers with him and met with " +
		"Fan Zeng to attack Peng city, since Liu Bang had been turn his brain by victory " +
		"he had no chance to defense, the situation turned against him immediately, the Han army fled. " ,
		
		/* 2 story before campaign 11 */	
		"$Under the suggestion of Zhang Liang, Liu Bang sent Sui He on a diplomatic mission to Jiujiang City," +
		" to meet Ying Bu and to oppose Xiang Yu, in order to shift his national strength. " +
		"&$Sui He caught Ying Bu's animosity and was able to persuade him, the success turned the balance into Liu Bang's favor. " ,	
		
		/* 3 story before campaign 13 */	
		"$Han Xin started the war in the east in Qi, the king of Qi asked for help from Xiang Yu, " +
		"Long Qie took 20 million men to help Qi. " +
		"The Han army could not continue against Long Qie for long " +
		"since they are only 5 million men, the only way to win the war is to use a better strategy. " +
		"Han Xin set a trap at Wei River, the rest of the military force of Long Qie was surrounded and trapped. " ,
		
		/* 4 ending story */	
		"$Liu Bang was proclaimed emperor on February of 202 BC " +
		"and called \"Han Gaozu\", the empire was called " +
		"\"Han\" which the capital was set up in Luoyang. "

		};
        /**
         * Set on the Graphics at the start of every paint call.
         */
        public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        /**
         * Wrapped lines produced by GraphicsHelper.wrapText for the current help page, story or
         * credits; null when the screen has no text.
         */
        private byte[][] pageData;//分行后的文字数据
		private static boolean running = true;
        private boolean paused = false;//是否被挂起
        /**
         * Means different things per screen: the first visible line on help text pages, the first
         * visible title index (4 to 10) on the handbook list, and the selected slot (0 or 1) on
         * the saved-progress screen.
         */
        private int cursorIndex;//光标位置或滚动位置
		/**
		 * Main-menu row 0 to 5 (5 is New Game, 0 is Exit), also reused as the help-home choice (0
		 * or 1) and the handbook entry (0 to 4).
		 */
		private int menuSelection = 5;
        /**
         * Set to 8 on entering help, matching the eight 9-pixel lines that drawLinesInHeight fits
         * into 102 pixels with spacing 4.
         */
        private short pageSize;//多页文字中 每页要显示的行数 
        private static boolean musicOn;
        private CampaignMenu campaignMenu;
        /**
         * True while help was opened from battle, so cancelling the help home returns to screen 5
         * instead of the main menu.
         */
        private boolean helpFromBattle;
        private long frameCounter;//帧计数
        /**
         * All 49 entries of the resource file, loaded together on the first loadResource call;
         * most entries are dropped after their first use.
         */
        public static byte[][] resourceData;//整个资源文件的数据
        /**
         * Last mapped action from keyPressed, or -1; handleInput reads it once per frame, so only
         * the latest key pressed in a frame counts.
         */
        private int pendingKey = -1;
        /**
         * The one shared player; null whenever closeMusic has run or startMusic failed.
         */
        public static Player musicPlayer;      
        /**
         * Resource path of the track startMusic opens: "/0.mid" for the menu, or "/" +
         * categoryOf(campaign) + ".mid" in battle.
         */
        public static String musicPath;	
       
	public static byte getSoundFlag()//获取声音标识        
	{
            return HanDynastyCanvas.soundFlag;		
        }
    /**
     * Draws wrapped lines starting at startIndex while a whole 9-pixel line still fits in height.
     * The colour each drawEncodedText call returns is passed on to the next line.
     */
    private static void drawLinesInHeight(Graphics graphics, byte[][] lines, int x, int y, int height, int spacing, int startIndex, int anchor)//在限定高度内逐行画文字
    {
		int colour = 0;
        // Lines advance by spacing + 9 pixels and stop before a line would cross height; with
        // height 102 and spacing 4, pos takes 0, 13, ..., 91, giving eight lines.
        for (int pos = 0; pos + 9 < height && startIndex < lines.length; pos += spacing + 9) 
        {
			colour = GraphicsHelper.drawEncodedText(graphics, colour, lines[startIndex++], x, y + pos, anchor);
        }           
     }
    /**
     * Fills saveSlots from the record store, which holds six records per saved progress. The
     * campaign is the first byte of the first record, and the turn is the last byte of the sixth.
     * Any other record count leaves saveSlots unchanged, so slots stay -1 (Empty).
     */
    private void loadSaveRecords()//读取存档进度
	{
		try 
		{
            RecordStore store;
			int numRecords;
			byte[] lastRecord;
            // Six records means only progress one exists; its campaign comes from record 1 and its
            // turn from record 6.
            if ((numRecords = (store = RecordStore.openRecordStore("ki", true)).getNumRecords()) == 6) 
			{
                this.saveSlots[0] = store.getRecord(1)[0];
				lastRecord = store.getRecord(6);
                this.saveSlots[1] = lastRecord[lastRecord.length - 1];
            } else if (numRecords == 12) 
			{
                // Twelve records means both slots exist; records 7 and 12 supply the second slot
                // in the same way as records 1 and 6.
                this.saveSlots[0] = store.getRecord(1)[0];
                byte[] secondRecord = store.getRecord(6);
                this.saveSlots[1] = secondRecord[secondRecord.length - 1];
                this.saveSlots[2] = store.getRecord(7)[0];
				lastRecord = store.getRecord(12);
                this.saveSlots[3] = lastRecord[lastRecord.length - 1];
            }
			store.closeRecordStore();
		} catch (RecordStoreException ex) 
		{
			ex.printStackTrace();
		}
	}
    /**
     * Draws wrapped lines in white, one every 9 + spacing pixels, from y down to the screen bottom
     * at 160. Lines that scrolled above the top are skipped rather than drawn off-screen.
     */
    private static void drawLinesToBottom(Graphics graphics, byte[][] lines, int x, int y, int spacing, int startIndex, int anchor)//从某个位置向下逐行画文字直到屏幕底部
	{
		graphics.setColor(16777215);
        int offset = 0;
        if (y < 0) 
        {
			// y / step is negative here, so subtracting it moves startIndex past fully hidden
			// lines. With y = -30 and step 12, two lines are skipped and y becomes -6, leaving the
			// next line partly visible.
			startIndex -= y / (9 + spacing);
			y %= 9 + spacing;
        }
		while (y + offset < 160 && startIndex < lines.length) 
        {
            GraphicsHelper.drawEncodedText(graphics, 0, lines[startIndex++], x, y + offset, anchor);
			offset += spacing + 9;
        }
     }
    /**
     * Draws the text shifted one pixel left, right, up and down in the outline colour, then the
     * fill colour on top, giving a plus-shaped one-pixel border whose diagonals are not covered.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor, int anchor) //画带外围边框的字
	{
		graphics.setColor(outlineColor);
		for (int dx = -1; dx < 2; dx++) 
        {
			graphics.drawString(text, x + dx, y, anchor);
		}
		for (int dy = -1; dy < 2; dy++) 
        {
			graphics.drawString(text, x, y + dy, anchor);
        }
        graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
    }
    /**
     * Only the splash image is loaded here; menu images and the tile sheet are loaded over later
     * splash frames by updateScreen.
     */
    public HanDynastyCanvas()//构造方法
	{
		setFullScreenMode(true);
        this.splashImage = loadImageById(12);
		setScreen((short) 0);
	}

    /**
     * Anchors are Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 33 BOTTOM|HCENTER, 24
     * TOP|RIGHT, and 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    public final void paint(Graphics graphics)
	{
		graphics.setFont(HanDynastyCanvas.titleFont);
        switch (this.screenId) 
        {
		case 0: //启动画面
			// From frame 55 until updateScreen leaves at frame 63, nothing is drawn on this
			// screen.
			if (this.frameCounter < 55L) 
            {
				graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(this.splashImage, 0, 16, 20);
                return;
            }
			break;
		case 1: //关于声音开关
			graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            GraphicsHelper.drawText(graphics, 1, "ENABLE SOUND?", 64, 80, 17);
            GraphicsHelper.drawText(graphics, 0, "YES", 4, 156, 36);
			GraphicsHelper.drawText(graphics, 0, "NO", 124, 156, 40);
			return;
		case 3: //帮助页
			paintMenuPage(graphics);
            return;
		case 4: //加载画面
			graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(7585317);
            // The bar grows one pixel per frame inside an 80-pixel box; the loading steps end at
            // frame 80, when it is about full.
            graphics.fillRect(24, 151, (int) this.frameCounter + 1, 4);
			graphics.setColor(16777215);
            graphics.drawRect(24, 151, 80, 4);
			GraphicsHelper.drawText(graphics, 1, "HAN DYNASTY II", 64, 80, 17);
			return;
		case 5: //战斗画面
			this.campaignMenu.paint(graphics);
				return;
		case 6: //结束剧情
		case 9: //章节切换画面
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if (this.pageData != null) 
            {
				// Text rises half a pixel per frame from y 160. The modulo restarts the scroll
				// after all lines (12 pixels each) plus one screen height have passed, although
				// updateScreen leaves before that.
				drawLinesToBottom(graphics, this.pageData, 8, 160 - (int) (this.frameCounter / 2L) % (this.pageData.length * 12 + 160), 3, 0, 20);
            }
			graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            // The top 86 pixels are blanked after the text, and the picture is drawn on top, so
            // text disappears as it scrolls into this band.
            graphics.fillRect(0, 0, 128, 86);
            if (this.animationImage != null) 
            {
				graphics.drawImage(this.animationImage, 0, 0, 20);
			}
			return;
		case 7: //credits
		{           	
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			// width = 3*28 = 84 pixels and period = 84/5 + 75 = 91 frames. One full cycle covers
			// creditGroupSizes.length groups: 8 * 91 = 728 frames.
			int width = 3 * HanDynastyCanvas.creditLinePoints[HanDynastyCanvas.creditLinePoints.length - 2];
			int period = width / 5 + 75;
			int phase;
			// phase runs 0 to 90 within each 91-frame period; phases 0 to 16 (width / 5) draw the
			// line, and phases 17 to 90 show a credit group.
			if ((phase = (int) (this.frameCounter % (period * HanDynastyCanvas.creditGroupSizes.length) % period)) <= width / 5) 
			{
				graphics.setColor(37119);
				// Centres the 84-pixel drawing: left = (128 - 84) / 2 = 22.
				int left = (128 - width) / 2;
				int lastX = left;
				int lastY = 80;
				// The clip widens 5 pixels per frame, so the line is revealed left to right over
				// 16 frames.
				graphics.setClip(left, 0, phase * 5, 160);
				for (int pointIndex = 0; pointIndex < HanDynastyCanvas.creditLinePoints.length / 2; pointIndex++) 
				{
					// Each point becomes a screen coordinate; for the pair (13, 10), x2 = 22 + 39
					// = 61 and y2 = 80 - 30 = 50.
					int x2 = left + 3 * HanDynastyCanvas.creditLinePoints[pointIndex * 2];
					int y2 = 80 - 3 * HanDynastyCanvas.creditLinePoints[pointIndex * 2 + 1];
					graphics.drawLine(lastX, lastY, x2, y2);
					// A second line one pixel lower makes the stroke two pixels thick.
					graphics.drawLine(lastX, lastY + 1, x2, y2 + 1);
					// Segments beyond the revealed edge are left out because the clip would hide
					// them anyway.
					if (x2 >= phase * 5 + left) {
						return;
					}
					lastX = x2;
					lastY = y2;
				}
			} else {
				int colorValue;
				// n = phase - 16 runs 1 to 74: it fades in by 0x111111 per frame until n = 15
				// gives white, holds white until n = 59, then fades out, reaching 0 at n = 74 (15
				// steps of 0x111111 subtracted).
				if (phase - width / 5 < 16) 
				{
					colorValue = (phase - width / 5) * 1118481;
				}
				else if (phase - width / 5 < 60) 
				{
					colorValue = 16777215;
				}
				else 
                {
					colorValue = 16777215 - (-59 + phase - width / 5) * 1118481;
				}
				graphics.setColor(colorValue);
				int sum = 0;
				for (int j = 0; j < this.frameCounter % (period * HanDynastyCanvas.creditGroupSizes.length) / period; j++) 
                {
					sum += HanDynastyCanvas.creditGroupSizes[j];
				}
				byte count = HanDynastyCanvas.creditGroupSizes[(int) (this.frameCounter % (period * HanDynastyCanvas.creditGroupSizes.length) / period)];
				// Centres the group vertically: three lines take 2 * 13 + 9 = 35 pixels, so y =
				// (160 - 35) / 2 = 62.
				int y = (160 - ((count - 1) * 13 + 9)) / 2;
				for (int row = 0; row < count; row++) 
				{
					GraphicsHelper.drawEncodedText(graphics, 0, this.pageData[row + sum], 64, y + row * 13, 17);
				}
			}
				return;
		}
		
		case 8: //声音开关
			drawPanel(graphics, 0, 0, 128, 160, true, 0);
			GraphicsHelper.drawText(graphics, 1, "MUSIC", 64, 80, 24);
			// helpTexts[15] and [16] are the ON and OFF words drawn to the right of MUSIC.
			if (musicOn) 
            {
				GraphicsHelper.drawText(graphics, 1, this.helpTexts[15], 74, 80, 20);
            } else {
				GraphicsHelper.drawText(graphics, 1, this.helpTexts[16], 74, 80, 20);
			}
				return;
		case 10: //saved progress
			drawPanel(graphics, 0, 0, 128, 160, true, 0);
			// The whole slot list is drawn 8 pixels higher and shifted back after the loop; clips
			// set inside are in translated coordinates.
			graphics.translate(0, -8);
			for (int slot = 0; slot < 2; slot++) 
			{
				graphics.setColor(16777215);
				// Slot y positions step by 160 / 2 = 80 pixels, so progress two is drawn 80 pixels
				// below progress one.
				if (this.saveSlots[slot * 2] == -1) 
				{
					GraphicsHelper.drawText(graphics, 0, "Empty", 64, slot * 160 / 2 + 20 + 9 + 4, 17);
				}
				else 
				{
					// The shown number is derived from the stored value: values above 18 show 3
					// less and others 1 more, so 0 shows 1 and 20 shows 17. It is left-aligned at
					// x 64, just right of "Campaign", which is right-aligned there.
					GraphicsHelper.drawText(graphics, 0, new StringBuffer().append("   ").append(this.saveSlots[slot * 2] > 18 ? this.saveSlots[slot * 2] - 3 : this.saveSlots[slot * 2] + 1).toString(), 64, slot * 160 / 2 + 20 + 9 + 5, 20);
					if (this.saveSlots[slot * 2 + 1] != 0) 
					{
						GraphicsHelper.drawText(graphics, 0, new StringBuffer().append("   ").append(this.saveSlots[slot * 2 + 1]).toString(), 64, slot * 160 / 2 + 20 + 26 + 1, 20);
					}
					GraphicsHelper.drawText(graphics, 0, "Campaign", 64, slot * 160 / 2 + 20 + 9 + 4, 24);
					// Anchor 0x10 | 1 centres "Prelude" when the turn is 0; otherwise 0x10 | 8
					// right-aligns "Turn" so the turn number drawn above sits after it.
					GraphicsHelper.drawText(graphics, 0, this.saveSlots[slot * 2 + 1] == 0 ? "Prelude" : "Turn", 64, slot * 160 / 2 + 20 + 26, 0x10 | (this.saveSlots[slot * 2 + 1] == 0 ? 1 : 8));
				}
				if (slot == this.cursorIndex) 
				{
					// selected slot blinks between two colors
					if (this.frameCounter % 10L < 5L) 
					{
						graphics.setColor(16711680);
					}
					else 
					{
						graphics.setColor(16699249);
					}
				}
				else 
				{
					graphics.setColor(8947848);
				}
				graphics.setClip(0, 0, 128, 160);
				// The first stub runs 16 px leftward from the right side's outer edge. The gap left
				// in the top edge is where the slot title goes.
				graphics.fillRect(104, 24 + slot * 160 / 2, 16, 2);
				graphics.fillRect(118, 24 + slot * 160 / 2, 2, 35);
				graphics.fillRect(10, 59 + slot * 160 / 2, 110, 2);
				graphics.fillRect(10, 24 + slot * 160 / 2, 2, 35);
				graphics.fillRect(10, 24 + slot * 160 / 2, 10, 2);
				// Text style 2 marks the selected slot's title, drawn in the gap left in the
				// frame's top edge.
				GraphicsHelper.drawText(graphics, slot == this.cursorIndex ? 2 : 1, new StringBuffer().append("PROGRESS").append(slot == 0 ? " ONE" : " TWO").toString(), 24, slot * 160 / 2 + 20, 20);
			}
			graphics.translate(0, 8);
			return;
		case 2: //游戏首页
			graphics.drawImage(this.menuImage, 0, 0, 20);
            graphics.setColor(0);
            graphics.drawLine(0, 159, 127, 159);
            graphics.setClip(0, 119, 128, 15);
			// Only a 15-pixel band at y 119 is visible, and the strip is shifted so row (5 -
			// menuSelection) of the strip appears there: menuSelection 5 shows its first row, and
			// 0 places the strip at y 44.
			graphics.drawImage(this.menuStripImage, 64, 119 - (5 - this.menuSelection) * 15, 17);
			return;
		case 12: //游戏结束
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
			if (this.animationImage != null) 
            {
                graphics.drawImage(this.animationImage, 0, 42, 20);
				// The text brightens by 0x111111 every four frames and reaches white at frame 60,
				// the frame after which updateScreen leaves.
				drawOutlinedText(graphics, "GAME OVER", 64, 80, Math.min(16777215, 1118481 * ((int) this.frameCounter / 4)), 0, 17);
			}
			return;
						
		default:
			return;

		}
	}

    /**
     * Draws the help screens on a plain black panel: the home page's two choices, the handbook
     * list, or a paged text body with a page counter.
     */
    private void paintMenuPage(Graphics graphics)
    {
       drawPanel(graphics, 0, 0, 128, 160, false, 0);
       GraphicsHelper.drawMarkupText(graphics, 1, this.helpTexts[this.helpPage], 8, 8, 20);
            //帮助主页
       if (this.helpPage == 0) 
       {
			// Style 2 marks the selected choice: menuSelection 0 highlights basic operation and 1
			// the handbook.
			GraphicsHelper.drawText(graphics, (menuSelection == 0) ? 2 : 1, this.helpTexts[1], 64, 50, 17);//1基本操作
			GraphicsHelper.drawMarkupText(graphics, (menuSelection == 0) ? 1 : 2, this.helpTexts[3], 64, 110, 33);//3战场手册
			return;
       }
       if (this.helpPage == 3)
       {
			// Shows two handbook titles from cursorIndex, at y 53 and 106; title i is highlighted
			// when (i - 4) / 2 equals menuSelection, so entries 0 to 4 map to titles 4 to 12.
			for (int i = this.cursorIndex; i < Math.min(14, this.cursorIndex + 4); i += 2) 
            {
				GraphicsHelper.drawMarkupText(graphics, ((i - 4) / 2 == menuSelection) ? 2 : 1, this.helpTexts[i], 64, ((i - this.cursorIndex) / 2 + 1) * 160 / 3, 17);
            }
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            // The downward arrow appears while titles remain below (cursorIndex < 10), and the
            // upward arrow while titles remain above (cursorIndex > 4).
            if (this.cursorIndex < 10) 
            {
				graphics.fillTriangle(58, 155, 52, 149, 64, 149);
            }
            if (this.cursorIndex > 4) 
            {
				graphics.fillTriangle(70, 149, 64, 155, 76, 155);
			}
			return;
        }
                // Text starts at y 38 under the title and shows pageSize lines from cursorIndex.
                drawLinesInHeight(graphics, this.pageData, 8, 38, 102, 4, this.cursorIndex, 20);
                // The total rounds up: 19 lines with pageSize 8 gives 19 / 8 = 2 plus 1 for the
                // remainder, so "1 / 3".
                GraphicsHelper.drawText(graphics, 0, new StringBuffer().append(this.cursorIndex / pageSize + 1).append(" / ").append(this.pageData.length / pageSize + ((this.pageData.length % pageSize != 0) ? 1:0)).toString(), 64, 156, 33);
    }
   
    /**
     * Framed panel with 16-pixel corners; the flag chooses between a tiled background and a solid
     * fill.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean animated, int fillColor)//画带边框的面板
    {
            drawFramedPanel(graphics, x, y, width, height, 16, animated, fillColor);
	}    
	/**
	 * Fills the area, then tiles the top and bottom edges, then the left and right edges, and
	 * draws corners last so they cover edge overlaps. All pieces come from tileSheet, and the clip
	 * is reset to the full screen afterwards. Sprite transforms are used: 1 flips vertically, 2
	 * mirrors horizontally and 3 rotates by 180 degrees.
	 */
	public static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, int cornerSize, boolean animated, int fillColor) 
    {
		if (animated) 
        {
		    // Each 16×16 cell shows the sheet's texture at x 198, clipped so the last row and
		    // column don't spill past the panel.
		    for (int tileX = x; tileX - x < width; tileX += 16) 
            {
			     for (int tileY = y; tileY - y < height; tileY += 16) 
                 {
			          graphics.setClip(tileX, tileY, Math.min(width - tileX + x, 16), Math.min(height - tileY + y, 16));
			          graphics.drawImage(HanDynastyCanvas.tileSheet, tileX - 198, tileY, 20);
                 }
            }
        } 
        else 
        {
            graphics.setClip(x, y, width, height);
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        // Edge tiles fill the span between corners. With width 128 and cornerSize 16, the span is
        // 96, giving six tiles and no remainder.
        if (width > cornerSize * 2) 
        {
		    final int count = (width - cornerSize * 2) / 16;
		    final int rem = (width - cornerSize * 2) % 16;
			for (int k = 0; k < count; k++) 
			{
			    drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 252, 0, 16, 16, 0, x + cornerSize + 16 * k, y);
			    drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 252, 0, 16, 16, 1, x + cornerSize + 16 * k, y + height - 16);
			}
			// A partial span gets one more tile aligned to the far corner, overlapping the
			// previous one; width 100 gives a span of 68, so four tiles plus one at x + 68.
			if (rem != 0)
            {
				drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 252, 0, 16, 16, 0, x + width - 16 - cornerSize, y);
			    drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 252, 0, 16, 16, 1, x + width - 16 - cornerSize, y + height - 16);
            }
		}
		if (height > cornerSize * 2) 
        {
			 final int count = (height - cornerSize * 2) / 16;
			 final int rem = (height - cornerSize * 2) % 16;
			 for (int k = 0; k < count; k++)
			 {
			     drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 234, 0, 16, 16, 0, x, y + cornerSize + 16 * k);
			     drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 234, 0, 16, 16, 2, x + width - 16, y + cornerSize + 16 * k);
			 }
		    if (rem != 0) 
			{
				drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 234, 0, 16, 16, 0, x, y + height - 16 - cornerSize);
			    drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 234, 0, 16, 16, 2, x + width - 16, y + height - 16 - cornerSize);
			}
		}
		// Corners shrink to the panel height when it is below cornerSize, so short panels still
		// get matching corners.
		final int min = Math.min(height, cornerSize);
		drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 180, 0, min, min, 0, x, y);
		drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 180, 0, min, min, 2, x + width - min, y);
		drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 180, 0, min, min, 1, x, y + height - min);
		drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, 180, 0, min, min, 3, x + width - min, y + height - min);
		graphics.setClip(0, 0, 128, 160);
	}    
	public static void drawImageRegion(Graphics graphics, int regionX, int regionY, int width, int height, int transform, int x, int y) 
	{
		drawImageSubRegion(graphics, HanDynastyCanvas.tileSheet, regionX, regionY, width, height, transform, x, y);
    }
    /**
     * Copies a width×height piece of image from (srcX, srcY) to (x, y). Without a transform, this
     * uses a clip and an offset drawImage; otherwise it uses drawRegion. The clip is left set, and
     * callers reset it.
     */
    public static void drawImageSubRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) 
    {
		graphics.setClip(x, y, width, height);
        if (transform == 0) 
        {
			graphics.drawImage(image, x - srcX, y - srcY, 20);
        }
		else
        {
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
        }

    }    
	/**
	 * Clears a 19-pixel black band starting 9 pixels above y, then centres the encoded text in
	 * white at y - 4; the clip stays on that band.
	 */
	public static void drawTitleBar(Graphics graphics, byte[] data, int y) 
    {
        graphics.setColor(0);
        graphics.setClip(0, y - 4 - 5, 128, 19);
        graphics.fillRect(0, y - 4 - 5, 128, 19);
        graphics.setColor(16777215);
        GraphicsHelper.drawEncodedText(graphics, 0, data, 64, y - 4, 17);
	}                       
	public static void drawTitleText(Graphics graphics, String text, int y)//写一个choice的文字
	{
		graphics.setColor(0);
		graphics.setClip(0, y - 4 - 5, 128, 19);
		graphics.fillRect(0, y - 4 - 5, 128, 19);
		GraphicsHelper.drawText(graphics, 0, text, 64, y - 4, 17);
	}                
	/**
	 * Every screen change goes through here. The old id is recorded and frameCounter is zeroed
	 * before the per-screen setup, so timed steps and fades start from frame 0.
	 */
	private void setScreen(short screen)
	{
		this.previousScreenId = this.screenId;
        this.screenId = screen;
		this.frameCounter = 0L;
		switch (this.screenId) 
        {
		case 2: //游戏首页
			// The menu images are loaded by the splash screen; they are loaded again here only if
			// the strip image is null.
			if (this.menuStripImage == null) 
            {
				this.menuStripImage = loadImageById(13);//主菜单选项条
			    this.menuImage = loadImageById(0);//主菜单背景
			}                     
			musicPath = "/0.mid";//背景音乐               
			// When coming back from battle, the game-over or ending screen, or from the sound prompt,
			// the player is closed and recreated, because musicPath has just changed to the menu track.
			if (this.previousScreenId == 5 || this.previousScreenId == 1 || this.previousScreenId == 12 || this.previousScreenId == 6) 
			{
				pauseMusic();
				closeMusic();//先停再开
				startMusic();
		    }
			// startMusic leaves a prefetched player whether or not music is on, so playback starts
			// only here, when musicOn is set.
			if (musicOn) 
			{
				resumeMusic();
			}
			return;
		case 3: //帮助首页
			// Each visit to help opens on the home page with basic operation selected.
			this.menuSelection = (this.helpPage = 0);
			this.pageSize = 8;
			return;
		case 6: //结束剧情
			this.animationImage = loadImageById(9);
			// The ending story is wrapped to 118 pixels, while the other stories use 112.
			this.pageData = GraphicsHelper.wrapText(0, this.storyTexts[4], 118);
			return;
		case 7: //credits
			this.pageData = GraphicsHelper.wrapText(0,this.helpTexts[14], 128);
			return;
		case 10:
			// Slot selection starts on progress one, and saveSlots is reread so saves made during
			// play are shown.
			this.cursorIndex = 0;
			loadSaveRecords();
			return;
		case 12: //游戏结束
			this.animationImage = loadImageById(48);
			return;
		}

	}
    /**
     * Runs the game on its own thread: one frame of input, update and synchronous repaint, then
     * waits until 50 ms have passed since the last frame started. When running turns false, the
     * loop ends and the application is destroyed.
     */
    public final void run() 
    {
			long frameStart = System.currentTimeMillis();
	        while (true) 
	        {
	            while (HanDynastyCanvas.running) 
	            {
	                // While paused, the loop yields without advancing frameCounter, so timed
	                // screens hold their place.
	                if (this.paused) 
	                {
	                    Thread.yield();
				    }
					else
	                {
	                	this.handleInput();
	                    this.updateScreen();
                        repaint();
                        serviceRepaints();
	                    ++this.frameCounter;
	                // Busy-waits with yield so frames start at most every 50 ms; a slower frame
	                // simply runs late, and the next frame is timed from this point.
	                while (System.currentTimeMillis() - frameStart < 50L) 
	                {
						Thread.yield();
					}
                    frameStart = System.currentTimeMillis();
	                // Leaves the inner loop after each frame so the outer loop checks running,
	                // letting exitGame stop the game at the end of a frame.
	                break;
                }
            }
	            if (!HanDynastyCanvas.running) 
	            {
	                Kiel.instance.destroyApp(true);
	                return;
	            }
        }
    }
	/**
	 * Advances the current screen by frame count. The splash and loading screens do one step on
	 * particular frames, the battle screen polls CampaignMenu, and the story and game-over screens
	 * leave once their timers or a skip end them.
	 */
	private void updateScreen() 
	{
		switch (this.screenId) 
        {
		
		case 0: //启动画面
			// Setup is spread over frames 11 to 44 while the splash shows, and the sound prompt
			// follows at frame 63.
			if (this.frameCounter == 11L) 
            {
				this.saveSlots = new int[] { -1, -1, -1, -1 };//存贮关卡
				return;
            }
			else if (this.frameCounter == 22L) 
            {
				this.menuImage = loadImageById(0);//主菜单背景
				return;       
			}
			else if (this.frameCounter == 33L) 
			{
				this.menuStripImage = loadImageById(13);//主菜单选项条
				return;
			}
			else if (this.frameCounter == 44L) 
			{
				HanDynastyCanvas.tileSheet = loadImageById(40);//面板边框图块
				return;
			}
			else if (this.frameCounter == 63L) 
			{
				// The splash image is dropped before leaving, since only the splash screen draws
				// it.
				this.splashImage = null;
	            this.setScreen((short) 1);//  转向下一个画面         
	            return;
	        }
	        break;
	    
		case 4: //加载画面
			// Frame 11 creates the CampaignMenu on first use and selects the campaign: 0 for a new
			// game, or the saved campaign of the chosen slot. Continuing (mode 2) only
			// re-initializes the current campaign.
			if (this.frameCounter == 11L) 
			{
				if (this.campaignMenu == null) 
				{
					this.campaignMenu = new CampaignMenu();
				}
				int value;
				if (this.campaignMode == 0) 
				{
					value = 0;
				}
				else 
					if (this.campaignMode == 1)
					{
					value = this.saveSlots[this.cursorIndex * 2];
					}
				else
				{
					this.campaignMenu.initialize();
					return;
				}
				this.campaignMenu.selectCampaign(value);
				this.campaignMenu.initialize();
            	return;
            } 
			else if (this.frameCounter == 22L) 
			{
				// Frame 22 prepares loading and then branches on campaignMode; a loaded save reads
				// its slot and whether it was saved mid-campaign (turn not 0).
				this.campaignMenu.prepareLoading();
				if (this.campaignMode == 0)
					{
					this.campaignMenu.startNewGame();
					return;
					}
				else 
					if (this.campaignMode == 1) 
					{
					this.campaignMenu.loadSavedGame(this.cursorIndex, this.saveSlots[this.cursorIndex * 2 + 1]  != 0);
					} 
				else
				    if (this.campaignMode == 2) 
				    {
					this.campaignMenu.startNextCampaign();
	                return;              
					}
					break;
            } 
			else if (this.frameCounter == 33L) 
            {
				// Frames 33, 44 and 55 load campaign data, then images and data shared across
				// campaigns, one heavy step per frame so the loading bar keeps moving.
				this.campaignMenu.loadCampaignData();
                return;
                } 
			else if (this.frameCounter == 44L) 
			{
				CampaignMenu.loadSharedImages();
				return;
                } 
			else if (this.frameCounter == 55L) 
            {
				CampaignMenu.loadSharedData();
                return;
            } 
			else if (this.frameCounter == 66L) 
            {
				// Frame 66 picks the chapter story. A loaded save gets none, and only campaigns 0,
				// 6, 11 and 13 have a picture and wrapped text; for any other, pageData stays
				// null.
				if (this.campaignMode == 1) 
                {
					this.pageData = null;
                                return;
				}
				if (this.campaignMenu.getCampaignIndex() == 0) 
				{
					this.animationImage = loadImageById(10);
					this.pageData = GraphicsHelper.wrapText(0,this.storyTexts[0], 112);
					return;
				}
				else 
					if (this.campaignMenu.getCampaignIndex() == 6) 
					{
					this.animationImage = loadImageById(8);
					this.pageData = GraphicsHelper.wrapText(0,this.storyTexts[1], 112);
					return;
					}
				else 
					if (this.campaignMenu.getCampaignIndex() == 11) 
					{
					this.animationImage = loadImageById(7);
					this.pageData = GraphicsHelper.wrapText(0,this.storyTexts[2], 112);
					return;
					}
				else 
					if (this.campaignMenu.getCampaignIndex() == 13) 
					{
					this.animationImage = loadImageById(6);
					this.pageData = GraphicsHelper.wrapText(0,this.storyTexts[3], 112);
					return;
					}
					this.pageData = null;
                                return;
				}
			else 
					if (this.frameCounter == 80L) 
					{
						// Frame 80 moves to the chapter screen and replaces the player with the
						// campaign's track, which plays only if music is on.
						this.setScreen((short) 9);
						musicPath = new StringBuffer().append("/")
	                    .append(categoryOf(this.campaignMenu.getCampaignIndex())).append(".mid").toString();
				        pauseMusic();
				        closeMusic();
	                    startMusic();
	                    if (musicOn) 
	                    {
	                        resumeMusic();
                    }
                }
	                break;
			
		case 5: //战斗画面触发序列
             int result;
	         // Maps CampaignMenu's result to a screen: 2 is game over, 6 is the main menu on load
	         // progress, 3 is the ending, 1 loads the next campaign, and 5 toggles help. Any other
	         // result lets the battle update for this frame.
	         if ((result = this.campaignMenu.pollResult()) == 2)//defeat
	         {
	        	 this.setScreen((short) 12);
	        	 return;
	         }
		        else 
					if (result == 6) 
					{
	                 this.setScreen((short) 2);
			         // Set after setScreen, because entering the main menu does not reset
			         // menuSelection; 4 is the load progress row.
			         this.menuSelection = 4;
			         return;
	            } 
					else 
						if (result == 3) 
	                      {
	                 this.setScreen((short) 6);
	                 return;
						}
					else 
						if (result == 1) 
						{
							this.campaignMode = 2;
						    this.setScreen((short) 4);
						    return;
					    } 
					else 
						if (result == 5) 
						{
				        // Result 5 arrives once to open help and again after help returns.
				        // helpFromBattle tells the two apart, and on the second arrival the battle
				        // is put into state 19.
				        if (this.helpFromBattle) 
						{                      	
				        	this.campaignMenu.setState(19);
		                this.helpFromBattle = false;
		                return;
		            }
		        this.setScreen((short) 3);
		                    this.helpFromBattle = true;
		                    return;
		            }
		                this.campaignMenu.update();
		                return;
		               
		           
		    
		case 6: //结束剧情
			// The story plays until half the frame count passes 84 plus 12 per line, when the last
			// line has risen into the covered top band. With 10 lines, that is after frame 408. A
			// null picture, set by a skip key, ends it at once and short-circuits before pageData
			// is read.
			if (this.animationImage != null && this.frameCounter / 2L <= 84 + this.pageData.length * 12) 
            {
                break;
            }
	        this.animationImage = null;
	        this.pageData = null;
	        this.setScreen((short) 2);
			    this.menuSelection = 5;
			    return;
				
		case 9: //章节切换画面
			if (this.animationImage != null && this.frameCounter / 2L <= 84 + this.pageData.length * 12) 
            {
                break;
            }
	        this.animationImage = null;
	        this.pageData = null;
	        this.setScreen((short) 5);
			    return;
				
		case 12: //lose
			// Game over lasts 60 frames, about three seconds at 50 ms per frame, matching the text
			// fade to white.
			if (this.animationImage != null && this.frameCounter <= 60L) 
                {
                break;
                }
	        this.animationImage = null;
	        this.pageData = null;
	        this.setScreen((short) 2);
            this.menuSelection = 4;
            return;
	        
	    }
    }
        /**
         * Picks the battle music track number 1 to 4 from the campaign index; campaign 6 gives
         * "/3.mid", and indexes not listed give 4.
         */
        private static int categoryOf(int index) 
        {
		switch (index) 
		{
		case 0:
		case 5:
		case 8:
		case 14:
		case 20:
			return 1;
		case 1:
		case 2:
		case 4:
		case 9:
		case 11:
		case 13:
			return 2;
		case 6:
		case 7:
		case 12:
		case 15:
		case 17:
			return 3;
		default:
			return 4;
        }
	   }
	/**
	 * Decodes a resource entry as an image.
	 */
	public static Image loadImageById(int id) 
	{
		byte[] data;
		return Image.createImage(data = loadResource(id), 0, data.length);
	}
     public static Image createImageFromBytes(byte[] data) 
     {
		   return Image.createImage(data, 0, data.length);
     }
     /**
      * Replaces palette colours of an indexed PNG held in data, changing the array in place, and
      * builds an Image from it. Returns null when byte 25, the header's colour type, is not 3, or
      * when anything throws.
      */
     public static Image recolorImage(byte[] data) //替换调色板颜色
      {
        try 
        {
        	if (data[25] != 3) 
        	{
				return null;
	           }
            int chunkStart = 0;
            // Finds the palette chunk by its four-byte tag. If the tag is missing, chunkStart
            // stays 0, and reading data[-4] below throws, so the catch returns null.
            for (int scan = 25; scan < data.length; scan++) 
                 {
                 if (data[scan] == 80 && data[scan + 1] == 76 && data[scan + 2] == 84 && data[scan + 3] == 69) 
                 {
                    chunkStart = scan;
                    break;
                    }
                 }
            // The chunk length sits in the four bytes before the tag, big-endian; each byte is
            // masked so sign extension can't leak into the higher bits.
            int chunkLength = (data[chunkStart - 4] << 24 & 0xFF000000) | (data[chunkStart - 4 + 1] << 16 & 0xFF0000) | (data[chunkStart - 4 + 2] << 8 & 0xFF00) | (data[chunkStart - 4 + 3] & 0xFF);
            int step = 4;
            int pos;
            // The first pass skips the 4-byte tag to reach the first RGB entry, and later passes
            // step 3 bytes per entry until the end of the chunk data.
            for (int cursor = chunkStart; (pos = cursor + step) < chunkStart + 4 + chunkLength; cursor = pos, step = 3) 
            {
				for (int k = 0; k < HanDynastyCanvas.paletteKeys.length; k++) 
				{
					if (data[pos] == extractColorByte(HanDynastyCanvas.paletteKeys[k], 0) && data[pos + 1] == extractColorByte(HanDynastyCanvas.paletteKeys[k], 1) && data[pos + 2] == extractColorByte(HanDynastyCanvas.paletteKeys[k], 2)) 
					{
						data[pos] = extractColorByte(HanDynastyCanvas.paletteValues[k], 0);
						data[pos + 1] = extractColorByte(HanDynastyCanvas.paletteValues[k], 1);
						data[pos + 2] = extractColorByte(HanDynastyCanvas.paletteValues[k], 2);
						// Ends the key search after one replacement, so a new colour is never
						// matched again against a later key.
						k = HanDynastyCanvas.paletteKeys.length + 1;
					}
				}
            }
            // The chunk's CRC (over its tag and data) is computed again for the new colours.
            int crc = -1;
            // Standard CRC-32, as PNG uses: start from all ones, process bytes least-significant
            // bit first with the reflected polynomial, and invert at the end. It covers the tag
            // and data, which must match what the decoder checks.
            for (int i = chunkStart; i < chunkStart + 4 + chunkLength; i++)
            {
                crc ^= data[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++)
                {
                    // -(crc & 1) is all ones when the low bit is set and 0 otherwise, so the
                    // polynomial is XORed in only for a 1 bit.
                    crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
                }
            }
            // The CRC is written big-endian into the four bytes right after the chunk data.
            for (int i = 0; i < 4; i++)
            {
                data[chunkStart + 4 + chunkLength + i] = (byte) (~crc >> (24 - 8 * i));
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex)
        {
			return null;
        }
    }
	/**
	 * Returns the byte entry for id from the resource file, reading all 49 entries on the first
	 * call. If reading fails, it returns null and leaves resourceData as it stands.
	 */
	public static byte[] loadResource(int id)//从p.dat里面读数据
	{
		final byte[] header = new byte[5];
            if (resourceData == null) 
            {
                resourceData = new byte[49][];
                try 
                {
					DataInputStream resourceAsStream = new DataInputStream(spacer.getClass().getResourceAsStream("/p.dat"));
                    for (int entry = 0; entry < resourceData.length; ++entry)
                    {
                        resourceAsStream.readFully(header);
                        int length;
						// Each entry is preceded by five ASCII digits giving its length; for
						// example, "01234" is followed by 1234 bytes.
						HanDynastyCanvas.resourceData[entry] = new byte[length = Integer.parseInt(new String(header))];
                        resourceAsStream.readFully(HanDynastyCanvas.resourceData[entry]);
                        decryptResource(HanDynastyCanvas.resourceData[entry], length);
                    }
					resourceAsStream.close();
                }
				catch (Exception ex) 
                {
					ex.printStackTrace();
					return null;
                }
            }
            final byte[] array = HanDynastyCanvas.resourceData[id];
            // Ids 6, 7, 8, 9, 10 and 48 are the story and game-over pictures, which are loaded
            // again each time; every other entry is released after its first request, so asking
            // for it again returns null.
            if (id != 6 && id != 7 && id != 8 && id != 9 && id != 10 && id != 48)
            {
                HanDynastyCanvas.resourceData[id] = null;
            }
	        return array;
	}
    /**
     * Rearranges an entry's first and last eight bytes in place; length must be at least 8.
     */
    private static void decryptResource(byte[] data, int length) 
    {
        final byte[] array = new byte[8];
        System.arraycopy(data, 0, array, 0, 8);
        // The first eight bytes become a4, a0, a5, a1, a6, a2, a7, a3, interleaving the original
        // second half with the first half.
        data[0] = array[4];
        data[1] = array[0];
        data[2] = array[5];
        data[3] = array[1];
        data[4] = array[6];
        data[5] = array[2];
        data[6] = array[7];
        data[7] = array[3];
        // Three swaps in sequence: bytes p, q, r, s at length - 8 become q, p, r, s, then q, p, s,
        // r, and finally r, p, s, q.
        final byte b = data[length - 8];
        data[length - 8] = data[length - 8 + 1];
        data[length - 8 + 1] = b;
        final byte b2 = data[length - 8 + 2];
        data[length - 8 + 2] = data[length - 8 + 3];
        data[length - 8 + 3] = b2;
        final byte b3 = data[length - 8];
        data[length - 8] = data[length - 8 + 3];
        data[length - 8 + 3] = b3;
    }
    
        
        /**
         * Maps key codes to actions. Negative codes are navigation and soft keys. Unmapped keys
         * give -1.
         */
        private static int mapKeyToAction(int key) //action 代表游戏中的不同动作
        {
		switch (key) 
		{
		case -1://up
		case KEY_NUM2:
			return 0;
		case -2://down
		case KEY_NUM8:
			return 1;
		case -3://left
		case KEY_NUM4:
			return 2;
		case -4://right
		case KEY_NUM6:
			return 3;
		case -6://left soft key
			return 4;
		case KEY_NUM0:
			return 6;
		case KEY_STAR:
			return 8;
		case -5://action
		case KEY_NUM5:
			return 7;
		case -7://right soft key
			return 5;
		case KEY_POUND:
			return 9;
	    }
		return -1;
	}
    
	/**
	 * Applies pendingKey to the current screen and then clears it to -1. The battle screen is the
	 * exception: CampaignMenu's handleKey returns the value to keep.
	 */
	private void handleInput()
	{
		boolean flag;
		switch (this.screenId)
		{
		case 1: //声音开关
			// The left soft key (4) answers YES and the right soft key (5) answers NO, matching
			// the labels drawn in the bottom corners; other keys are ignored.
			if (this.pendingKey == 4) 
				{
				flag = true;
				} 
			else 
				if(this.pendingKey == 5) 
				{ 
				flag = false;
		            	} 
				else {
					this.pendingKey = -1;
					return;
						 }
				musicOn = flag;
		            this.setScreen((short) 2);
		            this.pendingKey = -1;
		            return;
		case 2://Main menu
			if (this.pendingKey == 2) 
			{
				// Left moves to the next row, and right moves back one, since adding 5 modulo 6 is
				// the same as subtracting 1.
				this.menuSelection = (this.menuSelection + 1) % 6;
			}
			else 
				if (this.pendingKey == 3) 
				{
					this.menuSelection = (this.menuSelection + 5) % 6;
				}
				else 
					if (this.pendingKey == 7) 
					{
						// Each row opens its screen, and setScreen does that screen's loading. Row
						// 5 starts a new game through the loading screen with campaignMode 0.
						switch (this.menuSelection) 
						{
						case 0: //退出
							exitGame();
							break;
						case 5: //新游戏
							this.campaignMode = 0;
		                  this.setScreen((short) 4);
		                 break;
		             case 4: //读取进度
		            	 this.setScreen((short) 10);
		                 break;
		             case 3: //音乐开关菜单
		            	 this.setScreen((short) 8);
		                 break;
		             case 2: //帮助
		            	 this.setScreen((short) 3);
		                 break;
		             case 1: //credits
		            	 this.setScreen((short) 7);
		                 break;
		         }
				}
				this.pendingKey = -1;
		        return;       
		case 3: //帮助页面
			if (this.pendingKey == 0)//up
			{
				// Text pages scroll by one page only while the new top line stays at or above 0.
				if ((this.helpPage == 1 || this.helpPage > 3) && this.cursorIndex - pageSize >= 0) 
				{
					this.cursorIndex -= pageSize;
					}
				else 
					if (this.helpPage == 0) 
                    {
						this.menuSelection = (this.menuSelection + 1) % 2;
						} 
					else
                        if (this.helpPage == 3 && this.menuSelection > 0) 
                        {
						   this.menuSelection--;
                     // Moving the highlight above the first visible title scrolls the list up by
                     // one title (two indexes).
                     if (this.menuSelection < (this.cursorIndex - 4) / 2) 
                     {
						this.cursorIndex -= 2;
					    }
				    }
                }
                   else 
					   if (this.pendingKey == 1) //down
                      {
                  // Scrolling down needs the new top line to exist: with 19 lines, from 8 to 16 is
                  // allowed, but from 16 to 24 is not.
                  if ((this.helpPage == 1 || this.helpPage > 3) && this.cursorIndex + pageSize <= pageData.length - 1)

		               {
			       this.cursorIndex += pageSize;
			       }
                   else 
			           if (this.helpPage == 0) 
		               {
				       this.menuSelection = (this.menuSelection + 1) % 2;

			           } 
                       else if (this.helpPage == 3 && this.menuSelection < 4)
                       {
			          this.menuSelection++;
			          // Moving past the second visible title scrolls the list down by one title.
			          if (this.menuSelection > (this.cursorIndex - 4) / 2 + 1) 
			          {
				      this.cursorIndex += 2;
				      }
			         }
			         }
			        else 
					   if (this.pendingKey == 5) //返回上一级
                       {
					  // If help was opened from battle (helpFromBattle), cancel returns to the
					  // battle. Otherwise it returns to the main menu with Help selected.
					  if (this.helpPage == 0) 
                      {
                    	  if (this.helpFromBattle)
                              {
							    this.setScreen((short) 5);
                              } 
                    	  else 
                    	  {
	                        this.setScreen((short) 2);
		                    this.menuSelection = 2;
	                        }
	                    }
                        else 
					   if (this.helpPage <= 3) //回到帮助主页
                       {
				       // Going back from page 1 or 3 highlights the matching home choice (1 / 2 =
				       // 0, 3 / 2 = 1).
				       this.menuSelection = this.helpPage / 2;
				       this.helpPage = 0;
                 } else //回到战场手册页
                 {
	              this.helpPage = 3;
	              // Returning from a handbook page keeps its entry highlighted; capping at 10
	              // keeps the last two titles on screen, so entry 4 (index 12) stays visible.
	              this.cursorIndex = Math.min(this.menuSelection * 2 + 4, 10);
               }
	                   }
                       else 
					   if (this.pendingKey == 7) 
					   {
				if (this.helpPage == 0) 
				    {
                  // Page 1 shows wrapped text at once, while page 3 lists titles starting from
                  // index 4.
                  this.helpPage = 1 + this.menuSelection * 2;
                  this.menuSelection = 0;
                  if (this.helpPage != 1) 
                  {
					this.cursorIndex = 4;
					} 
                  else
                  {
                	  this.pageData = GraphicsHelper.wrapText(0,this.helpTexts[this.helpPage + 1], 112);
	                this.cursorIndex = 0;
	                }
	                } 
                  else if (this.helpPage == 3)
   		        {
                	  // Handbook entry n opens title 4 + 2n, and its body at the next index is
                	  // wrapped.
                	  this.helpPage = this.menuSelection * 2 + 4;
                      this.pageData = GraphicsHelper.wrapText(0,this.helpTexts[this.helpPage + 1], 112);
			     this.cursorIndex = 0;
				}

		            }
					    this.pendingKey = -1;
					    return;
                        
		case 5: //battle scene
			// CampaignMenu takes the action and returns what stays pending for the next frame.
			this.pendingKey = this.campaignMenu.handleKey(this.pendingKey);
		        return;
		case 6: //结束剧情
		case 9: //章节切换画面
		case 12: //游戏结束
			// Skipping clears the picture, and updateScreen's next check sees it is null and
			// leaves the screen.
			if (this.pendingKey == 5) //退出 动画
			{
				this.animationImage = null;
				this.pageData = null;
			}
			this.pendingKey = -1;
			return;
			
		case 7: //credits
                    if (this.pendingKey == 5) //退出
                {
                    this.setScreen((short) 2);
                            }
			        this.pendingKey = -1;
					return;
		case 8: //声音开关页面
                    if (this.pendingKey == 7) //toggle music
                {
                    toggleMusic();
                            }
                    else if (this.pendingKey == 5) //回到游戏首页
                {
                    this.setScreen((short) 2);
                            }
                            this.pendingKey = -1;
	        return;
		case 10:
                            // Up and down both flip the slot between 0 and 1; select loads only a
                            // slot that is not empty.
                            if (this.pendingKey != 0 && this.pendingKey != 1)
                            {
                            	if (this.pendingKey == 5)
	            {
                            		this.setScreen((short) 2);
	            } 
                                else 
		                    if (this.pendingKey == 7 && this.saveSlots[this.cursorIndex * 2] != -1) 
		                {
			this.campaignMode = 1;               
		                    this.setScreen((short) 4);
				}
	            } 
                        else 
	        {
		this.cursorIndex ^= 1;
                            }
	        this.pendingKey = -1;
	        return;
		}
                // Reached for screens without input handling here, such as the splash and loading
                // screens, so keys pressed there are dropped.
                this.pendingKey = -1;
	}
    /**
     * Stops and closes the player if music is on, then clears running; the run loop finishes its
     * current frame and destroys the app.
     */
    private static void exitGame() 
    {
                if (musicOn) {
			pauseMusic();
                closeMusic();
		}
		HanDynastyCanvas.running = false;//停止运行
	}
        
	        
        /**
         * Only records the action; all handling happens on the game thread in handleInput.
         */
        public final void keyPressed(int keyCode)
        {   
		this.pendingKey = mapKeyToAction(keyCode);
	}
        public final void keyReleased(int keyCode) 
        {
		// The action stays pending until handleInput takes it, so a key released within the
		// same frame still counts.
	}
        
        /**
         * Packs two flags into two bits, with first as the high bit: (true, false) gives 2.
         */
        public static int combineFlags(boolean first, boolean second)
        {
		if (first) 
		{
			if (second)
                        {
				return 3;
			}
			return 2;
		} 
                else
                    if (second) 
                {
			return 1;
		}
		return 0;
	}
	 /**
	  * Reads a 7-bit value from one byte when the top bit is clear, otherwise a 15-bit big-endian
	  * value from two bytes; 0x81 0x02 gives 1 * 256 + 2 = 258.
	  */
	 public static short readVarShort(DataInputStream stream) throws Exception 
	 {
		int firstByte;
		 if (((firstByte = stream.readUnsignedByte()) & 0x80) == 0) 
                 {
			return (short) (firstByte & 0x7F);
         }
		 return (short) (((firstByte & 0x7F) << 8) + readUnsignedByte(stream));
	 }
	 public static int readUnsignedShort(DataInputStream stream) throws Exception 
	 {
		return stream.readUnsignedShort();
	 }
	 public static int readUnsignedByte(DataInputStream stream) throws Exception 
	 {
		return stream.readUnsignedByte();
	 }
	 /**
	  * Channel 0 is red, 1 green and 2 blue; any other channel gives 0.
	  */
	 private static byte extractColorByte(int color, int channel) 
	 {
		 int component;
		switch (channel) 
		{
		case 0:
            component = (color & 0xFF0000) >> 16;
            break;            
		case 1:
            component = (color & 0xFF00) >> 8;
            break;            
		case 2:
            component = (color & 0xFF);
			break;
		default:
			return 0;
		           }
		// The narrowing cast gives the same signed value as a raw data byte, so 0x9A compares
		// equal to a stored byte -102.
		return (byte) component;
	    }
	
	 
        /**
         * Opens the track at musicPath only when no player exists. The player is realized,
         * prefetched and set to loop forever, but not started. On failure the partial player and
         * its stream are closed, leaving musicPlayer null.
         */
        private static void startMusic()
        {
        if (HanDynastyCanvas.musicPlayer == null) 
                {
        InputStream resourceAsStream = null;
        try 
        {
            HanDynastyCanvas.musicPlayer = Manager.createPlayer(resourceAsStream = spacer.getClass().getResourceAsStream(HanDynastyCanvas.musicPath), "audio/midi");
            HanDynastyCanvas.musicPlayer.realize();
            HanDynastyCanvas.musicPlayer.prefetch();
            HanDynastyCanvas.musicPlayer.setLoopCount(-1);//循环  

            resourceAsStream.close();
            System.gc();
             } 
        catch (Exception ex) 
          {
            // A player that failed half way is closed, and so is its stream.
            closeMusic();
            try
            {
                resourceAsStream.close();
            }
            catch (Exception ex2)
            {
            }
	   }
          }
                }
        /**
         * Creates the player if needed and then starts it. A failed creation leaves musicPlayer
         * null, and the resulting exception is swallowed.
         */
        private static void resumeMusic() 
        {
        if (HanDynastyCanvas.musicPlayer == null) 
        {
            startMusic();
        }
        try
        {
            // start is only called from the prefetched state, so a player that is already started
            // is left alone.
            if (HanDynastyCanvas.musicPlayer.getState() == Player.PREFETCHED) 
            {
		           HanDynastyCanvas.musicPlayer.start();
            }
                    }
                catch (Exception ex)
                {
                    }
                }
                /**
                 * stop returns a started player to the prefetched state, so a later resumeMusic
                 * can start it again from there.
                 */
                private static void pauseMusic()
                {
        if (HanDynastyCanvas.musicPlayer != null) 
        {
            try 
            {
                HanDynastyCanvas.musicPlayer.stop();//停止播放
            }
                        catch (Exception ex)
                        {
                        }
        	}
                }
                /**
                 * Releases the player and nulls it, so the next startMusic opens whatever
                 * musicPath names.
                 */
                private static void closeMusic()
                {
        if (HanDynastyCanvas.musicPlayer != null) 
		{
			HanDynastyCanvas.musicPlayer.close();
            HanDynastyCanvas.musicPlayer = null;
                    }
                }
                /**
                 * Turning music off closes the player outright; turning it on opens the track at
                 * musicPath again and starts it.
                 */
                public static void toggleMusic()
                {
        musicOn =(!musicOn);
        if (musicOn) 
        {
            resumeMusic();
        } 
        else 
        {
            pauseMusic();
            closeMusic();
        }
    }
    public static boolean isMusicOn() {
        return musicOn;
    }
    
}
