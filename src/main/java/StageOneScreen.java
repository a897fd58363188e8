import javax.microedition.lcdui.Graphics;

/**
 * Level whose hints, counters and win or fail checks depend on getLevelId.
 */
public final class StageOneScreen extends LevelBase
{
	private SplashScreen board;
	private PlayerActor         ball;
	private Sprite         titleImage;
	private int targetCount;            // Count required to finish level 6
	private int scoreCount;               // Current count shown in the counter
	private int            lastShown;     // Count last written to the digits
	/**
	 * Characters 0 and 1 hold the current count, 3 and 4 the target.
	 */
	private char           digits[]            = new char[] { '0', '0', '-', '0', '0' };     // Counter text   XX-XX

	// Flags of the hints already shown
	private final static boolean achieved[]     = new boolean[7];

	private Enemy  goalA; 
	private Enemy  goalB; 

	protected final int getHelpPage()
	{
		
		// Help text id
		return 570360139;
	}

	/**
	 * Assumes board and ball were created by load step 0.
	 */
	public final void dispose()
	{
		super.dispose();
		board.unload(); 
		board = null;
		this.ball.release();
		ball = null;
		titleImage  = null;
		this.goalA = null;
		this.goalB = null;
	}

	public StageOneScreen(int lvlClass)
	{
		super(lvlClass);
		
	}    

	public final int getExtraLoadSteps(){
		
		return 9;
	}
	public final void onStep(int lvlSubtype)
	{             
		// On the first step 0 of a new instance, board and ball are still null when passed here.
		super.applyCommand(board, ball, lvlSubtype);                

		switch(lvlSubtype){
		case 0:
			board = new SplashScreen(2); 
			ball = new PlayerActor();                
			return;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		case 10:
			break;
		case 11:
			break;
		case 12:
			break;
		case 13:
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 18:
			break;
		case 19:
			break;
		case 20:
			break;
		case 21:
			break;
		case 22:
			break;
		case 23:
			break;
		case 24:
			break;
		case 25:
			break;
		case 26:
			 this.titleImage = new Sprite(ResourceUtil.loadResource(570556849));
			return;
		case 27:
			ball.attachTo(board);          
			return;
		case 28:
			break; 
		case 29:
			this.handleAction(-1);
			return;
		case 30:
			ball.update(this, board, false, 0);
			board.updateCamera(this.ball.getPosX(), this.ball.getPosY());                
			return;
		case 31:
			// The target is the number of kind 6 spawners; each kind 6 prop hidden adds one in
			// onHide.
			this.targetCount = this.board.countSpawners(6);
			this.scoreCount = 0;
			this.lastShown  = -1;   
			writeTwoDigits(digits, 3, targetCount);
			return;
		case 32:
			this.refreshDigits();
			return;
		case 33:
			// Reset the hint flags
			for(int i=0;i<achieved.length;i++)
			{
				// achieved is static and survives between instances, so it is cleared on every
				// load.
				achieved[i]=false; 
			}
			switch(this.getLevelId())  {
			case 1:
				break;
			case 2: 
				// The goals are set here so that step 34's first update can test them on levels 2,
				// 4 and 6.
				this.goalA = this.board.findNearestProp(7);
				break;
			case 3:
				break;
			case 4:
				this.goalA = this.board.findNearestProp(7);
				this.goalB = this.board.findExitProp(9); 
				break;
			case 5:
				break;
			case 6:
				this.goalA = this.board.findExitProp(9); 
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			case 14:
				break;
			}                                                   
			switch(this.getLevelId())  {
			case 1:
				break;
			case 2: 
				break;
			case 3:
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				// Pairs with the 600000 check in onUpdate; the hints at 480000 and 540000 come
				// 120000 and 60000 before it.
				this.setTimeLimit(600000);
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			case 14:
				break;
			}                                                   
			return;                              
		case 34:
			this.onUpdate(0);
			return;
		case 35:
			break;
		case 36:
			break;
		case 37:
			break;
		case 38:
			break;
		case 39:
			break;
		}
	}

	private static void writeTwoDigits(char[] buffer, int off, int v)
	{
		// Only 0 to 99 give digits; 7 gives "07", while 100 would put ':' in the first place.
		buffer[off]     = (char)('0' + (v / 10));
		buffer[off + 1] = (char)('0' + (v % 10));
	}    

	private final void refreshDigits()
	{
		// lastShown starts at -1, so the first call always writes.
		if (this.scoreCount != lastShown)
		{
			writeTwoDigits(digits, 0, this.scoreCount);
			lastShown = this.scoreCount;
		}
	}
	public final void onHide(Enemy enemy)
	{
		// Screen pixels: (position - camera) >> 10.
		int x   = enemy.getPosX() - this.board.getCamX() >> 10;
		int y = enemy.getPosY() - this.board.getCamY() >> 10;

		switch (enemy.getKind())
		{
		case 0:

			switch (this.getLevelId())
			{
			case 1:
				break;
			case 2:
				if (achieved[3] == false)
				{
					achieved[3] = true;
					LevelBase.goTo(570360321);
				}
				break;
			case 3:
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			case 14:
				break;
			}                                   
			this.ball.spawnPopup(10, 3, x, y);                    // Show the score popup
			break;
		case 1:
			this.ball.spawnPopup(25, 3, x, y);
			break;
		case 2:
			break;
		case 3:
			this.ball.spawnPopup(100, 3, x, y);
			break;  
		case 4:
			break;
		case 5:
			this.ball.spawnPopup(75, 3, x, y);
			break;
		case 6:

			// Kind 6 feeds the counter rather than a score popup.
			this.scoreCount++;
			this.refreshDigits();
			
			break;
		case 7:
			switch (this.getLevelId())
			{
			case 1:
				break;
			case 2:
				if (achieved[4] == false)
				{
					achieved[4] = true;
					LevelBase.goTo(570360275);
				}
				break;                               
			case 3:
				break;
			case 4:
				if (achieved[4] == false)
				{
					achieved[4] = true;
					LevelBase.goTo(570360138);

				}
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			case 14:
				break;
			}
			break;
		case 8:
			break;  
		case 9:       
			break;   
		case 10:
			break;
		case 11:
			break;
		case 12:
			this.ball.spawnPopup(50, 3, x, y);
			break;
		case 13:
			this.ball.spawnPopup(20, 3, x, y);
			break;                                
		}
	}

	public final void onUpdate(int diff)
	{ 
		// Simulation runs only while the result is 0.
		switch (this.getResult())
		{
		case 0: 
			// When playing, check the hint conditions.
			switch(this.getLevelId()){
			case 1:
				break;
			case 2:
				if (achieved[0] == false && this.ball.getState() == 0){
					LevelBase.goTo(570360217);
					achieved[0] = true;
				}
				if (achieved[2] == false && this.goalA.isOnScreen(this.board.getCamX(), this.board.getCamY())){
					LevelBase.goTo(570360153);
					achieved[2] = true;
				}
				break;
			case 3:
				break;
			case 4:
				// Hints fire as the ball passes 25, 50 and 75 percent of the board width, each
				// only once.
				if (achieved[0] == false && this.ball.getPosX() > 25 * this.board.getWidth() / 100)
				{
					LevelBase.goTo(570360365);
					achieved[0] = true;
				}
				if (achieved[1] == false && this.ball.getPosX() > 50 * this.board.getWidth() / 100)
				{
					LevelBase.goTo(570360364);
					achieved[1] = true;
				}
				if (achieved[2] == false && this.ball.getPosX() > 75 * this.board.getWidth() / 100)
				{
					LevelBase.goTo(570360342);
					achieved[2] = true;
				}
				if (achieved[3] == false && this.goalA.isOnScreen(this.board.getCamX(), this.board.getCamY()))
				{
					LevelBase.goTo(570360261);
					achieved[3] = true;
				}
				if (achieved[5] == false && this.board.hasSpriteDirty())
				{
					LevelBase.goTo(570360359);
					achieved[5] = true;
				}
				if (achieved[6] == false && this.goalB.isOnScreen(this.board.getCamX(), this.board.getCamY()))
				{
					LevelBase.goTo(570360096);
					achieved[6] = true;
				}
				break;
			case 5:
				break;
			case 6:
				if (achieved[0] == false && this.scoreCount >= 3)
				{
					LevelBase.goTo(570360175);
					achieved[0] = true;
				}
				if (achieved[1] == false && this.scoreCount >= 5)
				{
					LevelBase.goTo(570360226);
					achieved[1] = true;
				}
				if (achieved[2] == false && this.scoreCount >= 7)
				{
					LevelBase.goTo(570360187);
					achieved[2] = true;
				}
				if (achieved[3] == false && this.scoreCount >= 9)
				{
					LevelBase.goTo(570360254);
					achieved[3] = true;
				}
				if (achieved[4] == false && this.goalA.isOnScreen(this.board.getCamX(), this.board.getCamY()))
				{
					LevelBase.goTo(570360202);
					achieved[4] = true;
				}
				if (achieved[5] == false && this.getTicks() >= 480000)
				{
					LevelBase.goTo(570360349);
					achieved[5] = true;
				}
				if (achieved[6] == false && this.getTicks() >= 540000)
				{
					LevelBase.goTo(570360133);
					achieved[6] = true;
				}
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				if (achieved[0] == false && this.ball.getPosX() > 20 * this.board.getWidth() / 100)
				{
					LevelBase.goTo(570360269);
					achieved[0] = true;
				}
				if (achieved[1] == false && this.ball.getPosX() > 40 * this.board.getWidth() / 100)
				{
					LevelBase.goTo(570360274);
					achieved[1] = true;
				}
				if (achieved[2] == false)
				{
					// Set on the first frame, so the next check waits only for no dialog marker;
					// until then paint hides the ball on this level.
					achieved[2] = true;
				}
				if (achieved[3] == false && achieved[2] == true && !DialogPlayer.hasMarker())
				{
					LevelBase.goTo(570360105);
					achieved[3] = true;
				}
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			case 14:
				break;
			}
			
			// Run operations.
			this.ball.update(this, this.board, !this.board.isScrolling(), diff);
			this.board.update(this, this.ball, diff);              

			this.ball.checkSurface(this.board);        
			this.ball.collectPickups(this.board);
			this.ball.checkTriggers(this, this.board);
			this.ball.checkShotHits();
			this.ball.applyContactOffset();
			this.ball.updateConstraints(this.board, 0);
			this.board.updateCamera(this.ball.getPosX(), this.ball.getPosY());

			break;        
		}

		// Result is read again because the steps above can change it.
		switch (this.getResult())
		{
		case 0: 
			if (this.ball.getPosY() >= this.board.getHeight())
			{
				this.onFail();
			}
			if(this.ball.isDefeated())
			{
				this.onFail();
			}

			if(this.ball.getPosX() >= this.board.getWidth())
			{
				this.onWin(this.ball);
			}
			switch(this.getLevelId())
			{
			case 1:
				break;
			case 2:    // ending condition for mission2
				// Ends the level once the kind 7 hint has been raised and no dialog marker is
				// active.
				if (this.achieved[4] && !DialogPlayer.hasMarker())
				{
					this.onWin(this.ball);
				} 
				break;
			case 3:
				break;
			case 4:
				if (this.achieved[4] && !DialogPlayer.hasMarker())
				{       
					this.onWin(this.ball);
				} 
				break;
			case 5:
				break;
			case 6:
				if (this.scoreCount >= targetCount && !DialogPlayer.hasMarker())
				{
					this.onWin(this.ball);
				}  
				// Fails once the 600000 limit is used up and no dialog marker is active.
				if ((600000 - this.getTicks()) <= 0 && !DialogPlayer.hasMarker())
				{       // Time is up
					this.onFail();
				} 
				break;                                    
			case 7:
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				break;
			case 14:
				break;
			}
			break;
		}
	}    

	public final void paint(Graphics g)
	{
		switch (this.getResult())
		{
		case 0:             // Board View (Map Level Paint and Player Paint)            
			this.board.paintBackground(g);
			this.board.paintOverlay(g);
			this.board.paintProps(g);
			switch (this.getLevelId())
			{
			// On level 9 the ball stays hidden until achieved[3] is set.
			case 9:
				if(achieved[3] == true)
				{
					 ball.paint(g, this.board.getViewTileX(), this.board.getViewTileY());
				}
				break;
			default: 
				 ball.paint(g, this.board.getViewTileX(), this.board.getViewTileY());
				break;

			}
			// sprite final layer paint
			this.board.paintAll(g);

			// Status Bar View               
			this.drawDots(g, this.ball.getHitPoints(), 0);
			this.drawHud(g, this.ball, 0, this.titleImage); 

			switch(this.getLevelId())
			{
			case 6:
			{
				// Anchor 17 is TOP | HCENTER, centring the counter on the screen; the timer goes
				// one font height below.
				GameStateManager.font.drawChars(g, this.digits, GameEngine.halfWidth, 0, 17);
				this.drawTimer(g, GameStateManager.font.getHeight());
				break;               
			}
			default: 
				break;
			}
			break; 
		}
	}
}
