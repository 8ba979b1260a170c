/*
 * Drives the game's menu, text and title screens and steps the running level each frame. The byte
 * screenState chooses what render draws, and showChapter, showMainMenu, showAbout and startGame
 * switch it while loading the text, images or level that screen needs. parseText stores its
 * wrapped lines in creditsLines, textLines or helpLines depending on the current screenState, so
 * callers set the state before parsing. updateCamera queues the triggers the player touches, fires
 * the first one, updates objects and moves the camera offsets that render passes to drawMap.
 * Progress and three mute flags are kept in two record stores that initRecords creates and that
 * the load and save methods read and overwrite.
 */
import com.nokia.mid.sound.Sound;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


public class MenuScreen
{
    /**
     * Seeded from the clock, so makeRandomName gives different names on each run.
     */
    public Random random=new Random(System.currentTimeMillis());
	/**
	 * Chapter number used to build the .cin file name and passed to startLevel; showChapter sets
	 * it to -1 in the demo build so that no chapter file is read.
	 */
	public byte chapter;
	
	public LevelMap level;
	
	/**
	 * Camera scroll in map pixels; updateCamera changes it by the player's step size and render
	 * hands it to drawMap.
	 */
	public int offsetX,offsetY;
	
	/**
	 * Screens handled by render: 0 title, 1 level, 2 pause, 3 main menu, 4 completed-level list, 5
	 * chapter text, 6 options, 9/12/13/14 yes/no dialog, 10 help, 11 credits, 15 epilogue scroll,
	 * 16 timed notice.
	 */
	public byte screenState;
	
	public Image titleImage,menuBanner,portraitsImage;
	
	public Font font= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Row spacing for all text layouts; the scrolled text screens show 6 rows of it inside a
	 * 60-pixel clip.
	 */
	public byte lineHeight = 10;
	/**
	 * Highlighted row of the current menu; render places the grey selection bar from it.
	 */
	public byte selectedIndex;
	
	public String[] textLines;
    public String[] creditsLines;
	/**
	 * First line shown in the 6-row text screens. The row index is computed as a byte, so these
	 * texts must stay within 127 lines.
	 */
	public byte scrollIndex;
	
	/**
	 * Screen wipe over the level; render counts wipeStep down by one per frame until it reaches 0.
	 */
	public boolean wiping;
	public byte wipeStep;
	public boolean wipeOpening;
	
	/**
	 * Persisted in the LS_options store as one byte each, where 0 means muted.
	 */
	public boolean soundMuted,musicMuted,vibrationMuted;
	/**
	 * Draws the options screen as a small panel without the banner, music row or reset row, and
	 * adds a black soft-key bar.
	 */
	public boolean compactMenu;
	
	/**
	 * Tone data for the jingle that plays when the epilogue starts; filled in by the constructor.
	 */
	public byte[] jingleData;
	public Sound jingle;
	
	public byte[] clickData=new byte[]{
2,74,58,64,4,0,15,36,-110,-84,50,-61,
-120,81,84,0,0
};
	/**
	 * Created with format 1 from the bytes above when the object is built.
	 */
	public Sound click=new Sound(clickData,1);
	
	/**
	 * Static, so startGame can force a repaint through it; it is skipped while null.
	 */
	public static GameCanvas canvas;
	
	public lemonySnicket midlet;
	
	/**
	 * Both are only ever set to true by showChapter; showMenuLabel swaps the Back label for the
	 * Menu label on the chapter text screen.
	 */
	public boolean backToChapterList;
	public boolean showMenuLabel;
	
	/**
	 * Highest completed chapter read from the save record; 0 greys the first main-menu entry and
	 * also sets how many rows the level list shows.
	 */
	public byte lastLevel;
	
	public String[] helpLines;
	/**
	 * helpFromPause makes the help screen draw as a panel over the level and keeps parseText from
	 * storing help lines.
	 */
	public boolean restarting,helpFromPause,anyKeyCloses;
	/**
	 * Frames left before screen 16 returns to the options screen.
	 */
	public byte noticeTimer;
	/**
	 * Top of the epilogue text; it starts at the canvas height and falls by one pixel each frame.
	 */
	public int scrollY;

	public MenuScreen(lemonySnicket parent)
	{
        jingleData=new byte[]{
					2,74,58,64,4,0,69,32,
					-126,100,52,-109,12,52,-61,108,
					52,-109,12,52,-61,108,52,82,
					104,44,66,-92,44,68,-111,74,
					13,-79,36,88,77,-124,82,-125,
					108,73,22,19,97,18,21,33,
					98,32,-47,0,0
			};
        
        jingle=new Sound(jingleData,1);
		
		midlet=parent;
		
			// If either image fails to load, the error is logged and render skips any image left
			// null on the title screen.
			try {
				titleImage=Image.createImage("/title.png");
				portraitsImage=Image.createImage("/portraits.png");
				screenState=0;
				
			} catch(Exception e) {
				System.out.println("Exception during resource load(Game object):"+e.getMessage());	
			}
	}

	/**
	 * Called once per frame while a level runs. Triggers are queued before the head of the queue
	 * fires, so a trigger touched this frame can fire in the same frame, and exitLevel runs last,
	 * after the camera has moved.
	 */
	public void updateCamera(int w,int h,int marginLeft,int marginRight,int marginTop,int marginBottom)
	{
	    // Asks for garbage collection when fewer than 15000 bytes are free, before the level work
	    // allocates more.
	    if(Runtime.getRuntime().freeMemory()<15000)
			System.gc();
		
	    if(level!=null)
		{
		    // Each visible trigger the player overlaps is queued by name; the contains check keeps
		    // a name from being queued twice while it is still waiting.
		    if(level.triggers!=null)
				for(int j=0;j<level.triggers.length;j++)
					if(level.triggers[j]!=null&&level.triggers[j].visible&&level.player!=null&&level.overlapsTrigger(level.player,level.triggers[j])&&!level.activeNames.contains(level.triggers[j].name))
						level.activeNames.addElement(level.triggers[j].name);
			
			// Only the head of the queue fires, and only while no notification is showing, so
			// queued triggers fire one at a time.
			if(!level.showingNotification&&level.activeNames!=null&&level.activeNames.size()>0) {
				level.fireTrigger((String)level.activeNames.elementAt(0));
			}
			
			if(level.objects!=null)
				level.updateObjects();
			
			if(level.player!=null)
			{
				// The camera moves by player.stepSize whenever the player comes within the
				// top/bottom or left/right margins. The +20 adds the player's extent on the far
				// edges.
				if(level.player.posY-offsetY<=marginTop)
					offsetY-=level.player.stepSize;
				
				// Example: marginBottom 100, offsetY 0, posY 85 gives 85+20-0=105, which is at
				// least 100, so offsetY grows by stepSize and the view scrolls down.
				if(level.player.posY+20-offsetY>=marginBottom)
					offsetY+=level.player.stepSize;
				
				
				if(level.player.posX+20-offsetX>=marginRight)
					offsetX+=level.player.stepSize;
				if(level.player.posX-offsetX<=marginLeft)
					offsetX-=level.player.stepSize;
			}
			
			if(level.levelChangeRequested)
				level.exitLevel();
		}
	}

	/**
	 * x and y are the canvas centre and x1 and y1 a quarter of its size; on a 128x128 canvas that
	 * gives 64 and 32.
	 */
	public void render(Graphics graphics,int canvasWidth,int canvasHeight,int rowCount,int columnCount)
	{
		int x=canvasWidth >> 1;
		int y=canvasHeight >> 1;
		int x1=canvasWidth >> 2;
		int y1=canvasHeight >> 2;
		// Nothing is drawn while a level loads, which is why startGame sets loading before it
		// forces a repaint.
		if(level!=null&&level.loading)
			return;
		switch(screenState)
		{
		    case 0:
				graphics.setColor(238,221,170);
				graphics.fillRect(0,0,canvasWidth,canvasHeight);
				if(titleImage!=null)
					graphics.drawImage(titleImage,x,2,17);
				if(portraitsImage!=null)
				{
				    // Each clip shows one slice of the portraits strip: the first draw puts the
				    // image 27 pixels left of its clip and shows columns 27 to 53, the second
				    // shows columns 0 to 26, and the third shows columns 54 to 79.
				    graphics.setClip(x1-14,y-3,27,35);
					graphics.drawImage(portraitsImage,x1-41,y-3,20);
				    graphics.setClip(x-14,y-3,27,35);
					graphics.drawImage(portraitsImage,x-14,y-3,20);
				    graphics.setClip(x1*3-14,y-3,26,35);
					graphics.drawImage(portraitsImage,x1*3-68,y-3,20);
				    graphics.setClip(0,0,canvasWidth,canvasHeight);
				}
				graphics.setFont(font);
				graphics.setColor(0,0,0);
				// Anchor 17 is HCENTER|TOP, so each line is centred on x.
				graphics.drawString(lemonySnicket.copyrightLine,x,y+35,17);
				graphics.drawString(lemonySnicket.reservedLine,x,y+35+lineHeight,17);
				graphics.drawString(lemonySnicket.rightsLine,x,y+35+lineHeight*2,17);
				return;

		    case 1:
				if(level!=null)
					level.drawMap(graphics,offsetX,offsetY,columnCount,rowCount,canvasWidth,canvasHeight);
				if(wiping)
				{
					// The wipe runs over one frame per wipeStep count. With wipeOpening false, each
					// side bar is x/wipeStep wide, so the bars widen as wipeStep falls, up to x at
					// 1. With wipeOpening true, x/(6-wipeStep) narrows the bars instead, and no bars
					// are drawn at wipeStep 6 or above to avoid dividing by zero.
					if(wipeStep>0)
					{
						graphics.setColor(0,0,0);
						if(!wipeOpening)
						{
							// Closing example with x=64: wipeStep 4 draws 16-pixel bars, and
							// wipeStep 1 draws 64-pixel bars that cover the whole width.
							graphics.fillRect(0,0,x/wipeStep,canvasHeight);
							graphics.fillRect(canvasWidth-x/wipeStep,0,x/wipeStep,canvasHeight);
						} else
						if(wipeStep<6)
						{
							// Opening example with x=64: wipeStep 5 divides by 1 for 64-pixel
							// bars, and wipeStep 2 divides by 4 for 16-pixel bars.
							graphics.fillRect(0,0,x/(6-wipeStep),canvasHeight);
							graphics.fillRect(canvasWidth-x/(6-wipeStep),0,x,canvasHeight);
						}
						wipeStep--;
					} else
					{
						// When the opening wipe finishes, the level counts as opened.
						wiping=false;
						if(wipeOpening){
							level.opened=true;
						}
					}
				}
				// Black soft-key bar across the bottom, with Menu on the right.
				graphics.setColor(0,0,0);
				graphics.fillRect(0,canvasHeight-lineHeight-2,canvasWidth,lineHeight+3);
				drawLabel(graphics,lemonySnicket.menuLabel,canvasWidth,canvasHeight,true,true,false);
				// Left label: Next or Continue while a notification shows, depending on
				// hasLinkedTrigger; otherwise the change label only when no trigger is queued.
				if(!midlet.canvasHidden)
					if(level.showingNotification)
					{
						if(level.hasLinkedTrigger)
							drawLabel(graphics,lemonySnicket.nextLabel,canvasWidth,canvasHeight,false,true,false);
						else
							drawLabel(graphics,lemonySnicket.continueLabel,canvasWidth,canvasHeight,false,true,false);
					} else
					if(level.activeNames==null||level.activeNames.size()==0)
						drawLabel(graphics,lemonySnicket.changeLabel,canvasWidth,canvasHeight,false,true,false);
				break;
			
		 case 2:
			graphics.setColor(239,226,173);
			// Pause panel with a row of border tiles every 15 pixels at the quarter height and
			// near the bottom.
			graphics.fillRect(0,x1,canvasWidth,80);
			for(int borderX=0;borderX<canvasWidth;borderX+=15)
			{
				graphics.drawImage(LevelMap.borderImage,borderX,y1,20);
				graphics.drawImage(LevelMap.borderImage,borderX,canvasHeight-20,20);
			}

			graphics.setColor(255,0,0);
			graphics.drawString(lemonySnicket.pauseLabel,x,y1+LevelMap.borderHeight+2,17);
			graphics.setFont(font);
			
			graphics.setColor(175,175,175);
			// The bar starts at y-18 for row 0 and the text at y-17, so the highlight extends one
			// pixel above its line.
			graphics.fillRect(0,y+(selectedIndex+1)*lineHeight-18,canvasWidth,lineHeight+1);
			
			graphics.setColor(0,0,0);
			for(int i=0;i<lemonySnicket.pauseMenuItems.length;i++)
				graphics.drawString(lemonySnicket.pauseMenuItems[i],x,y+(i+1)*lineHeight-17,17);

			
			graphics.setColor(0,0,0);
			graphics.fillRect(0,canvasHeight-lineHeight-2,canvasWidth,lineHeight+3);
			drawLabel(graphics,lemonySnicket.backLabel,canvasWidth,canvasHeight,true,true,true);
			drawLabel(graphics,lemonySnicket.selectLabel,canvasWidth,canvasHeight,false,true,true);
			
			break;
		 case 3:
			graphics.setColor(239,226,173);
			graphics.fillRect(0,0,canvasWidth,canvasHeight);
			graphics.drawImage(menuBanner,0,0,20);
			graphics.setFont(font);
			
			graphics.setColor(175,175,175);
			graphics.fillRect(0,(selectedIndex+1)*(lineHeight+2)+menuBanner.getHeight()-14,canvasWidth,lineHeight);
			
				// Main-menu rows are lineHeight+2 apart and start just below the banner image.
				for(int i=0;i<lemonySnicket.mainMenuItems.length;i++) {
					// the first entry is greyed out while no level has been completed
					if(i==0&&lastLevel==0)
						graphics.setColor(150,150,150);
					else
						graphics.setColor(0,0,0);
			graphics.drawString(lemonySnicket.mainMenuItems[i],x,(i+1)*(lineHeight+2)+menuBanner.getHeight()-13,17);

				}

					
			
			drawLabel(graphics,lemonySnicket.exitLabel,canvasWidth,canvasHeight,true,true,true);
			drawLabel(graphics,lemonySnicket.selectLabel,canvasWidth,canvasHeight,false,true,true);
			

			break;

		 case 4:
			graphics.setColor(239,226,173);
			graphics.fillRect(0,0,canvasWidth,canvasHeight);
			graphics.drawImage(menuBanner,0,0,20);
			graphics.setFont(font);
			
			graphics.setColor(175,175,175);
			graphics.fillRect(0,(selectedIndex+1)*lineHeight+menuBanner.getHeight()-14,canvasWidth,lineHeight);
			
			graphics.setColor(0,0,0);
			// One row per completed level, numbered from 1, starting at a quarter of the width.
			for(int i=0;i<lastLevel;i++)
				graphics.drawString(lemonySnicket.gameLabel+" "+(i+1),canvasWidth/4,(i+1)*lineHeight+menuBanner.getHeight()-13,20);
			
			
			
			drawLabel(graphics,lemonySnicket.backLabel,canvasWidth,canvasHeight,true,true,true);
			drawLabel(graphics,lemonySnicket.selectLabel,canvasWidth,canvasHeight,false,true,true);
			
			
			break;

		 case 5:
			graphics.setColor(239,226,173);
			graphics.fillRect(0,0,canvasWidth,canvasHeight);
			graphics.drawImage(menuBanner,0,0,20);
			
			graphics.setColor(0,0,0);
			graphics.setFont(font);
			// A 60-pixel clip from y 50 holds exactly 6 rows of lineHeight 10, matching the loop
			// below.
			graphics.setClip(5,50,canvasWidth-5,60);
			if(textLines!=null)
			{
				for(byte row=0;row<6;row++)
				{
						// A leading "~" centres the line with the marker removed; other lines are
						// left-aligned at x 5.
						byte line = (byte) (row + scrollIndex);
						if(line<textLines.length)
								if(textLines[line].startsWith("~"))
									graphics.drawString(textLines[line].substring(1),x,50+row*lineHeight,17);
								else
									graphics.drawString(textLines[line],5,50+row*lineHeight,20);
				}
				
			}
			graphics.setClip(0,0,canvasWidth,canvasHeight);
			
				
			// Back or Menu on the right, depending on how showChapter was called.
			if(!showMenuLabel)
				drawLabel(graphics,lemonySnicket.backLabel,canvasWidth,canvasHeight,true,true,true);
			else
				drawLabel(graphics,lemonySnicket.menuLabel,canvasWidth,canvasHeight,true,true,true);
			drawLabel(graphics,lemonySnicket.nextLabel,canvasWidth,canvasHeight,false,true,true);
			
			
			// The up arrow appears once scrolled; the down arrow appears while more than 6 lines
			// remain from scrollIndex on.
			if(scrollIndex > 0)
			{
				graphics.setColor(153,102,51);
				graphics.drawLine(x-1,lineHeight+menuBanner.getHeight()-13,x-4,lineHeight+menuBanner.getHeight()-16);
				graphics.drawLine(x-4,lineHeight+menuBanner.getHeight()-16,x-7,lineHeight+menuBanner.getHeight()-13);
				graphics.drawLine(x-2,lineHeight+menuBanner.getHeight()-13,x-6,lineHeight+menuBanner.getHeight()-13);
			}
			if(scrollIndex < textLines.length -6){
				graphics.setColor(153,102,51);
				graphics.drawLine(x-1,canvasHeight-4,x-4,canvasHeight-1);
				graphics.drawLine(x-4,canvasHeight-1,x-7,canvasHeight-4);
				graphics.drawLine(x-2,canvasHeight-4,x-6,canvasHeight-4);
			}
			
			break;

		    case 6:
				graphics.setColor(239,226,173);
				if(!compactMenu)
					graphics.fillRect(0,0,canvasWidth,canvasHeight);
				else
					graphics.fillRect(0,x1+7,canvasWidth,69);
				if(!compactMenu)
					graphics.drawImage(menuBanner,0,0,20);
				
				graphics.setColor(175,175,175);
				// Rows are sound at y-12, vibration at y and music at y+12 (lineHeight 10), so
				// index 0 to 2 maps to (selectedIndex-1) rows; index 3 is the reset row at y+30.
				if(selectedIndex==3)
					graphics.fillRect(0,y+lineHeight*3-1,canvasWidth,lineHeight);
			    else
					graphics.fillRect(0,y-1+(selectedIndex-1)*(lineHeight+2),canvasWidth,lineHeight);
				
				graphics.setColor(0,0,0);
				
				graphics.setFont(font);
				
				graphics.drawString(lemonySnicket.soundLabel,x1,y-(lineHeight+2),20);
				graphics.drawString(lemonySnicket.vibrationLabel,x1,y,20);
				
				if(!compactMenu)
					graphics.drawString(lemonySnicket.musicLabel,x1,y+(lineHeight+2),20);
				
			
				// Anchor 24 right-aligns each on/off value at three quarters of the width.
				if(soundMuted)
					graphics.drawString(lemonySnicket.offLabel,x1*3,y-(lineHeight+2),24);
				else
					graphics.drawString(lemonySnicket.onLabel,x1*3,y-(lineHeight+2),24);
				
				if(vibrationMuted)
					graphics.drawString(lemonySnicket.offLabel,x1*3,y,24);
				else
					graphics.drawString(lemonySnicket.onLabel,x1*3,y,24);
									
				if(!compactMenu)
					if(musicMuted)
						graphics.drawString(lemonySnicket.offLabel,x1*3,y+(lineHeight+2),24);
					else
						graphics.drawString(lemonySnicket.onLabel,x1*3,y+(lineHeight+2),24);
					
				
				if(!compactMenu)
					graphics.drawString(lemonySnicket.resetWord,x1,y+lineHeight*3,20);
				
					
				if(compactMenu)
				{
					graphics.setColor(0,0,0);
					graphics.fillRect(0,canvasHeight-lineHeight-2,canvasWidth,lineHeight+3);
				    
				}
				drawLabel(graphics,lemonySnicket.backLabel,canvasWidth,canvasHeight,true,true,true);
				drawLabel(graphics,lemonySnicket.selectLabel,canvasWidth,canvasHeight,false,true,true);
				
				break;
    	
		 // The four states draw the same yes/no dialog; render does not tell them apart.
		 case 9:
		 case 12:
		 case 13:
		 case 14:

			graphics.setColor(239,226,173);
			graphics.fillRect(x1,y1,x1<<1,y1<<1);
			graphics.setColor(0,0,0);
			graphics.drawRect(x1,y1,canvasWidth >> 2 << 1,y1<<1);

			graphics.drawString(lemonySnicket.resetPrompt,x,y1+2,17);
			graphics.drawString(lemonySnicket.sureQuestion,x,y1+20,17);
			
			

			// Yes and No are drawn as one centred string, so pos1 is its left edge and pos2 shifts
			// right by the width of yes plus the separator, landing on No.
			String menuEntry=lemonySnicket.yesLabel+lemonySnicket.separator+lemonySnicket.noLabel;
			int pos1=x-font.stringWidth(menuEntry)/2;
			int pos2=x-font.stringWidth(menuEntry)/2;
			pos2+=font.stringWidth(lemonySnicket.yesLabel+lemonySnicket.separator);
			graphics.setColor(175,175,175);
			if(selectedIndex==0)
				graphics.fillRect(pos1,76,font.stringWidth(lemonySnicket.yesLabel),lineHeight);
			else
				graphics.fillRect(pos2,76,font.stringWidth(lemonySnicket.noLabel),lineHeight);
			graphics.setFont(font);
			graphics.setColor(0,0,0);
			// Anchor 36 is LEFT|BOTTOM, so the string ends just above three quarters of the
			// height.
			graphics.drawString(menuEntry,x-font.stringWidth(menuEntry)/2,y1*3-lineHeight-1,36);
			

			break;

		case 10:
			// A full-screen 6-row help view unless help was opened from pause, where the d-pad
			// help is wrapped into a panel over the level instead.
			if(!helpFromPause)
			{
				graphics.setColor(239,226,173);
				graphics.fillRect(0,0,canvasWidth,canvasHeight);
				graphics.drawImage(menuBanner,0,0,20);
				graphics.setClip(5,50,canvasWidth-5,60);
				
				graphics.setColor(0,0,0);
				graphics.setFont(font);
				if(helpLines!=null)
				{
					for(byte row=0;row<6;row++)
					{
						byte line = (byte) (row + scrollIndex);
						if(line<helpLines.length)
							if(helpLines[line].startsWith("~"))
								graphics.drawString(helpLines[line].substring(1),x,50+row*lineHeight,17);
							else
								graphics.drawString(helpLines[line],5,50+row*lineHeight,20);
					}
				}
				graphics.setClip(0,0,canvasWidth,canvasHeight);
				
				if(scrollIndex > 0)
				{
					graphics.setColor(153,102,51);
					graphics.drawLine(x-1,lineHeight+menuBanner.getHeight()-13,x-4,lineHeight+menuBanner.getHeight()-16);
					graphics.drawLine(x-4,lineHeight+menuBanner.getHeight()-16,x-7,lineHeight+menuBanner.getHeight()-13);
					graphics.drawLine(x-2,lineHeight+menuBanner.getHeight()-13,x-6,lineHeight+menuBanner.getHeight()-13);
				}
				if(scrollIndex < helpLines.length -6){
					graphics.setColor(153,102,51);
					graphics.drawLine(x-1,canvasHeight-4,x-4,canvasHeight-1);
					graphics.drawLine(x-4,canvasHeight-1,x-7,canvasHeight-4);
					graphics.drawLine(x-2,canvasHeight-4,x-6,canvasHeight-4);
				}
			} else
			{
				graphics.setColor(239,226,173);
				graphics.fillRect(0,y1+LevelMap.borderHeight,canvasWidth,canvasHeight-(y1<<1)-LevelMap.borderHeight);		
				graphics.setColor(0,0,0);
				graphics.setFont(font);
				// Wrapped with a 6-pixel margin on each side.
				drawWrappedText(graphics,lemonySnicket.dpadHelp,6,44,canvasWidth-12,canvasHeight,canvasWidth,canvasHeight);

				graphics.fillRect(0,canvasHeight-lineHeight-2,canvasWidth,lineHeight+3);
			}

			drawLabel(graphics,lemonySnicket.backLabel,canvasWidth,canvasHeight,true,true,true);
			
			break;





		case 11:
			{
				graphics.setColor(239,226,173);
				graphics.fillRect(0,0,canvasWidth,canvasHeight);
				graphics.drawImage(menuBanner,0,0,20);
				graphics.setColor(0,0,0);
				graphics.setFont(font);
				graphics.setClip(5,50,canvasWidth-5,60);
				if(creditsLines!=null)
				{
					for(byte row=0;row<6;row++)
					{
						byte line = (byte) (row + scrollIndex);
						if(line<creditsLines.length)
							if(creditsLines[line].startsWith("~"))
								graphics.drawString(creditsLines[line].substring(1),x,50+row*lineHeight,17);
							else
								graphics.drawString(creditsLines[line],5,50+row*lineHeight,20);
					}
				}
				graphics.setClip(0,0,canvasWidth,canvasHeight);
				
				if(scrollIndex > 0)
				{
					graphics.setColor(153,102,51);
					graphics.drawLine(x-1,lineHeight+menuBanner.getHeight()-13,x-4,lineHeight+menuBanner.getHeight()-16);
					graphics.drawLine(x-4,lineHeight+menuBanner.getHeight()-16,x-7,lineHeight+menuBanner.getHeight()-13);
					graphics.drawLine(x-2,lineHeight+menuBanner.getHeight()-13,x-6,lineHeight+menuBanner.getHeight()-13);
				}
				if(scrollIndex < creditsLines.length -6){
					graphics.setColor(153,102,51);
					graphics.drawLine(x-1,canvasHeight-4,x-4,canvasHeight-1);
					graphics.drawLine(x-4,canvasHeight-1,x-7,canvasHeight-4);
					graphics.drawLine(x-2,canvasHeight-4,x-6,canvasHeight-4);
				}
			}

			drawLabel(graphics,lemonySnicket.backLabel,canvasWidth,canvasHeight,true,true,true);			
			break;

		 case 15:
			graphics.setColor(239,226,173);
			graphics.fillRect(0,0,canvasWidth,canvasHeight);
			
			graphics.setColor(0,0,0);
			graphics.setFont(font);
			// Centred lines are always drawn; left-aligned lines are skipped once they sit more
			// than one line above the top.
			for(int i=0;i< lemonySnicket.epilogueLines.length;i++){
				if(lemonySnicket.epilogueLines[i].startsWith("~"))
					graphics.drawString(lemonySnicket.epilogueLines[i].substring(1),x,scrollY+i*lineHeight,17);
				else
					if(scrollY+i*lineHeight>-lineHeight)
					graphics.drawString(lemonySnicket.epilogueLines[i],5,scrollY+i*lineHeight,20);
			}
			
			// Ends when the scroll passes the text height plus half the width minus 30. Example:
			// 20 lines, lineHeight 10, width 128 ends at |scrollY| 234, so from scrollY 128 it
			// takes 362 frames.
			scrollY--;
			if(Math.abs(scrollY) >= lemonySnicket.epilogueLines.length*lineHeight+x-30) 
				showMainMenu();
			
			break;

		 case 16:
			graphics.setColor(239,226,173);
			// Notice box over the middle third of the screen.
			graphics.fillRect(canvasWidth / 3, canvasHeight / 3,canvasWidth / 3, canvasHeight / 3);
			graphics.setColor(0,0,0);
			graphics.drawRect(canvasWidth / 3, canvasHeight / 3,canvasWidth / 3, canvasHeight / 3);
			graphics.drawString(lemonySnicket.gameLabel,x,y - lineHeight-7,17);
			graphics.drawString(lemonySnicket.resetWord,x,y+2,17);
		
			// The notice stays up for noticeTimer frames and then returns to the options screen
			// (state 6).
			noticeTimer--;
			if(noticeTimer<=0){ 
				selectedIndex=0;
				screenState=6;
			}
			break;
		}
	}

	/**
	 * continues marks moving on from a finished chapter: the level is dropped, the demo build
	 * shows the buy prompt, and running past the last level starts the epilogue.
	 */
	public void showChapter(boolean continues,boolean backToList,boolean menuLabel)
	{
		String fileName="";
		screenState=5;
		if(backToList)
			backToChapterList=true;
		if(menuLabel)
			 showMenuLabel=true;
		if(continues) {
			level = null;
			System.gc();
			// screenState is already 5, so parseText stores the buy prompt in textLines; chapter
			// -1 then skips loading a .cin file below.
			if (((MIDlet)midlet).getAppProperty("JamDAT-demo").equals("yes")) {
				parseText(lemonySnicket.buyPrompt,GameCanvas.canvasWidth-10);
				chapter=-1; 
			}

			
				
			// Example: with 5 tilesets, chapter 6 gives 6-1>=5, so the epilogue scroll starts at
			// the bottom edge and the jingle plays if it is stopped and music is on.
			if(chapter-1>=LevelMap.tilesetByLevel.length)
			{
				screenState=15;
				scrollY=GameCanvas.canvasHeight;
				if(jingle.getState()==Sound.SOUND_STOPPED&&!musicMuted) {
					jingle.play(1);
				}
				return;
			}
		}
		
		// Chapter 3 reads "/text/3.cin".
		fileName = "/text/" + chapter + ".cin";
		scrollIndex=0;
		// The banner is loaded once and kept for every later menu screen.
		if(menuBanner==null)
			try
			{
				menuBanner=Image.createImage("/menuBanner.png");
			} catch(Exception exception1)
			{
				System.out.println("error during menu banner load: "+exception1.getMessage());
			}
		if(chapter!=-1) {
			try {
				parseText(LevelMap.loadLocalizedString(fileName,0),GameCanvas.canvasWidth-10);
			}	catch(Exception exception)
			{
				System.out.println("problem during .cin file parsing: "+exception.getMessage());
			}
		}	
		System.gc();
	}

	/**
	 * The order matters: chapter text is released first, then the new level is flagged as loading
	 * and a repaint is forced so render draws nothing during the load, and only after startLevel
	 * does the level screen become active.
	 */
	public void startGame()
	{
		textLines=null;
		System.gc();
		level=new LevelMap(this);
		level.loading=true;
		if(canvas!=null) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		
		if(jingle.getState()==Sound.SOUND_PLAYING)
			jingle.stop();
		level.startLevel(chapter);
		
		screenState=1;
	}
	
	// '%' forces a line break, a leading '~' centres the line
	public void drawWrappedText(Graphics graphics,String text,int x1,int y1,int maxWidth,int maxHeight,int screenWidth,int screenHeight)
	{
		// Null or empty text draws nothing.
		if(text==null||text.compareTo("")==0)
			return;
		
		// The trailing space lets the last word end at a space like all the others, so the final
		// line is emitted when no further space is found.
		String textToCheck=text+" ";
		String textOnLine="";
		
		int checkPos1=0,checkPos2=0;
		
		int lines=0;
		
		int start, newline;
		do
		{
			
			start=checkPos2;
			newline=textToCheck.indexOf('%',checkPos2);
			checkPos2=textToCheck.indexOf(' ',checkPos2+1);
			// A '%' before the next space ends the line just after the '%', which is removed
			// before drawing.
			if(newline<=checkPos2&&newline>=0) {
				checkPos2=newline+1;
				start=checkPos2;
			} else
			if(checkPos2<0) {
				checkPos2=textToCheck.length();
			} else
			if(font.stringWidth(textToCheck.substring(checkPos1,checkPos2))<maxWidth){
				continue;
			}
			// Skips the space left at the start of a line after a wrap.
			if(textToCheck.charAt(checkPos1)==' ')
				checkPos1++;
			textOnLine=textToCheck.substring(checkPos1,start);
			
			// Lines outside the vertical window are skipped but still counted, so the lines after
			// them keep their positions.
			if(y1+lines*lineHeight>=0&&(y1<=0||y1+lines*lineHeight<=y1+maxHeight)) {
			
			if(!textOnLine.startsWith("~"))
				if(!textOnLine.endsWith("%"))
					graphics.drawString(textOnLine, x1,y1+lines*lineHeight,20);
				else
					graphics.drawString(textOnLine.substring(0,textOnLine.length()-1), x1,y1+lines*lineHeight,20);
			else
				if(!textOnLine.endsWith("%"))
					graphics.drawString(textOnLine.substring(1),screenWidth / 2,y1+lines*lineHeight,17);
				else
					graphics.drawString(textOnLine.substring(1,textOnLine.length()-1),screenWidth / 2,y1+lines*lineHeight,17);
		
			}
			
			
			lines++;
			checkPos1=start;
			
			if(checkPos2>=textToCheck.length())
					break;
			
				
		} while(true);

	}

	/**
	 * Reads the first byte of record 1; a missing store or record is logged and leaves lastLevel
	 * at 0.
	 */
	public void loadProgress()
	{
		RecordStore savedata;
		byte[] record;
		byte savedLevel;
		
		savedLevel=0;
		
		try
		{
			savedata=RecordStore.openRecordStore("LS_saveGame",false);
			record=savedata.getRecord(1);
			savedLevel=record[0];
			savedata.closeRecordStore();
		} catch(Exception exception)
		{
			System.out.println("error during last completed level check: "+exception.getMessage());
		}
	
		lastLevel=savedLevel;
		
	}

	/**
	 * lastLevel is updated before the store is opened, so it changes even when the write fails;
	 * the store must already exist because it is opened without creation.
	 */
	public void saveProgress()
	{
		RecordStore savedata;
		
		try{
			lastLevel=chapter;
			savedata=RecordStore.openRecordStore("LS_saveGame",false);
			byte[] newdata=new byte[]{chapter};
			savedata.setRecord(1,newdata,0,newdata.length);
			savedata.closeRecordStore();
		} catch(Exception exception)
		{
			System.out.println("error during game save: "+exception.getMessage());
		}
	}

	/**
	 * Builds an upper-case letter, an optional vowel pair, an ending, then "! (from)". Example:
	 * index 1 'B', pair "ea" and ending "ki" give "Beaki! (from)".
	 */
	public String makeRandomName(String from)
	{
		StringBuffer sb=new StringBuffer();
		char[] letters= new char[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
		String[] vowels= new String[]{"ee","ou","ea","ia","ei","eo","oo","uo","ai","oi","io","ye","ya","yo","yu","yi"};
		String[] rearpart = new String[]{"ki","rm","pa","ga","yo","rd","po","ka","rg","rf","na","ni","nu","ko","pu","do"};
		
		// Math.abs of the remainder keeps each index in 0 to n-1, since nextInt may be negative.
		int firstpart=Math.abs(random.nextInt()%letters.length);
		
		sb.append(letters[firstpart]);
		byte vw=(byte)Math.abs(random.nextInt()%vowels.length);
		// names starting with a vowel only get a "y" pair, and only half of the time
		if(firstpart==0||firstpart==4||firstpart==8||firstpart==14||firstpart==20){
			while(vw<11)vw=(byte)Math.abs(random.nextInt()%vowels.length);
			if(random.nextInt()<0)
				sb.append(vowels[vw]);
		} else
			sb.append(vowels[vw]);
		
		sb.append(rearpart[Math.abs(random.nextInt()%rearpart.length)]);
		sb.append("! ("+from+")");
		return sb.toString();
	}

	/**
	 * Soft-key label box with the width of the text plus 2 and the height lineHeight+1. A right
	 * label ends 3 pixels from the right edge with its text 2 pixels inside; bottom false puts it
	 * at the top.
	 */
	public void drawLabel(Graphics graphics,String label,int canvasWidth,int canvasHeight,boolean right,boolean bottom,boolean highlighted)
	{
		int labelWidth=font.stringWidth(label)+2,labelHeight=lineHeight+1;
		int labelX=0;
		int labelY=0;
		
		
		if(right)
			labelX=canvasWidth-font.stringWidth(label)-3;
		
		if(bottom)
			labelY=canvasHeight-lineHeight-2;
		
		// highlighted only chooses the lighter fill colour.
		if(highlighted) {
			graphics.setColor(238,238,170);
		} else
			graphics.setColor(239,226,173);
		
		graphics.fillRect(labelX,labelY,labelWidth,labelHeight);
		
		graphics.setColor(153,102,51);
		graphics.drawRect(labelX,labelY,labelWidth,labelHeight);
		
		graphics.setColor(0,0,0);
		graphics.setFont(font);
		
		// Anchor 20 is LEFT|TOP.
		if(!right)
			graphics.drawString(label,2,labelY+2,20);
		else
			graphics.drawString(label,canvasWidth-font.stringWidth(label)-1,labelY+2,20);
	}
	
	/**
	 * Loads the banner if needed and opens the main menu.
	 */
	public void showMainMenu(){
		if(menuBanner==null)
			try
			{
				menuBanner=Image.createImage("/menuBanner.png");
			} catch(Exception exception)
			{
				System.out.println("error during menu banner load: "+exception.getMessage());
			}
		screenState=3;
		// Starts on the second entry when no level is completed, since the first is greyed out
		// then.
		if(lastLevel==0)
			selectedIndex=1;
		else
			selectedIndex=0;
	}


	
	/**
	 * screenState is set to 11 before parsing so that parseText stores the lines in creditsLines.
	 */
	public void showAbout(){
		 String fileName="/text/about.lgl";
		        screenState=11;
		        scrollIndex=0;
		        try {
		            String creditString = LevelMap.loadLocalizedString(fileName,0);
		            StringBuffer creditBuffer=new StringBuffer(creditString);
		            // '|' marks where the version number goes
		            int vpos=creditString.indexOf('|');
		            // Example: "Game |" with version "1.0" becomes "Game v1.0". A text without '|'
		            // makes setCharAt throw, which is caught and logged, leaving creditsLines as
		            // before.
		            creditBuffer.insert(vpos+1,midlet.getAppProperty("MIDlet-Version"));
		            creditBuffer.setCharAt(vpos,'v');
		            parseText(creditBuffer.toString(),GameCanvas.canvasWidth-5);
		        } catch(Exception exception)
		        {
		            System.out.println("problem during .lgl file parsing: "+exception.getMessage());
		        }
		        System.gc();
	}

	/**
	 * Creates both stores and adds one record to each; RMS record ids start at 1, so these are the
	 * records the load and save methods use. Options start at 1, meaning nothing is muted.
	 */
	public void initRecords()
	{
		try{
			RecordStore rs;
			rs = RecordStore.openRecordStore("LS_saveGame",true);
			rs.addRecord(new byte[]{0},0,1);
			rs.closeRecordStore();
			
			
			rs = RecordStore.openRecordStore("LS_options",true);
			rs.addRecord(new byte[]{1,1,1},0,3);
			rs.closeRecordStore();
			
		} catch(Exception ex){ 
        	System.out.println("error during game data init: "+ex.getMessage());
		}
		
	}
	
	public void loadOptions()
	{
		RecordStore rs;
		byte[] options;
		
		// Defaults are set before reading so that any failure leaves everything unmuted.
		soundMuted=false;
		musicMuted=false;
		vibrationMuted=false;
		
		try {
			rs = RecordStore.openRecordStore("LS_options",false);
			options = rs.getRecord(1);
			// In the options record, 0 means muted: sound, music or vibration, in that order.
			// A missing store leaves all three false.
			if(options[0]==0)
				soundMuted=true;
			else
				soundMuted=false;
			if(options[1]==0)
				musicMuted=true;
			else
				musicMuted=false;
			if(options[2]==0)
				vibrationMuted=true;
			else
				vibrationMuted=false;
			rs.closeRecordStore();
			
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Mirrors loadOptions: 1 is stored for enabled and 0 for muted, in sound, music, vibration
	 * order.
	 */
	public void saveOptions()
	{
		RecordStore rs;
		byte[] options;
		try {
			rs = RecordStore.openRecordStore("LS_options",false);
			options=new byte[3];
			if(soundMuted)
				options[0]=0;
			else
				options[0]=1;
			if(musicMuted)
				options[1]=0;
			else
				options[1]=1;
			if(vibrationMuted)
				options[2]=0;
			else
				options[2]=1;
			rs.setRecord(1,options,0,options.length);
			rs.closeRecordStore();
		} catch(Exception ex){ 
        	System.out.println("error during options save: "+ex.getMessage());
		}
	}

	// splits the text into lines for the screen that is currently shown
	public void parseText(String entire,int maxWidth){
        // Uses the same wrap rules as drawWrappedText. Example with room only for "ab": "ab cd"
        // gives "ab" and "cd", and "ab%cd" gives "ab" and "cd" with the '%' removed. Null or empty
        // text returns without touching any line array.
        String line=""; 	
        int checkPos1=0,checkPos2=0,start=0,newline=0;
        
		Vector lines=new Vector();			
		
		if(entire==null||entire.compareTo("")==0)
            return;

        StringBuffer sb= new StringBuffer(entire+" ");

		do
		{
			
			start=checkPos2;
			newline=sb.toString().indexOf('%',checkPos2);
			checkPos2=sb.toString().indexOf(' ',checkPos2+1);
			if(newline<=checkPos2&&newline>=0) {
				checkPos2=newline+1;
				start=checkPos2;
			} else
			if(checkPos2<0) {
				checkPos2=sb.length();
			} else
				if(font.stringWidth(sb.toString().substring(checkPos1,checkPos2))<maxWidth){
					continue;
				}
			if(sb.charAt(checkPos1)==' ')
				checkPos1++;

			line=sb.toString().substring(checkPos1,start);
			                     
			if(!line.endsWith("%")) {
				lines.addElement(line);
				
			} else
				lines.addElement(line.substring(0,line.length()-1));
			
			checkPos1=start;
			
			if(checkPos2>=sb.toString().length())
				break;
			
			
		} while(true);
		
		// Lines parsed in any other state are dropped.
		if(screenState==11) {
			creditsLines=new String[lines.size()];
			lines.copyInto(creditsLines);
		}
		if(screenState==5) {
			textLines=new String[lines.size()];
			lines.copyInto(textLines);
		}
		
		if(screenState==10&&!helpFromPause) {
			helpLines=new String[lines.size()];
			lines.copyInto(helpLines);
		}
	}	

}
