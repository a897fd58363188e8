import javax.microedition.lcdui.Graphics;

/**
 * Level won by finishing its MiniGame; minigame score and hit points are shown as two bars.
 */
public final class StageTwoScreen extends LevelBase
{
	
	private SplashScreen board;
	private PlayerActor ball;
	private MiniGame minigame;
	private Sprite titleImage;
	private Sprite subtitleImage;
	
	
	protected final int getHelpPage()
	{
	
		// Help text id
		return 570360139;
	}

	/**
	 * Assumes board and ball from step 0 and the minigame from step 29 exist.
	 */
	public final void dispose()
	{
		super.dispose();
		board.unload(); 
		board = null;
		this.ball.release();
		ball = null;               
		minigame.release();
		minigame = null;
		titleImage  = null; 
		subtitleImage  = null; 
	}
	public final int getExtraLoadSteps(){
		
		return 14;
	}
	public StageTwoScreen(int lvlClass)
	{
		super(lvlClass);
	} 

	public final void onStep(int lvlSubtype)
	{             
		
		super.applyCommand(board, ball, lvlSubtype);                

		switch(lvlSubtype){
		case 0:
			board = new SplashScreen(1); 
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
			ball.attachTo(board);          
			return;
		case 27:

			break; 
		case 28:     
			this.board.setShiftY(25);
			return;
		case 29:
			this.minigame = new MiniGame();                    
			return;
		case 30:    
			// Needs the ball attached in step 26, since the minigame starts from the ball's Y.
			this.minigame.initialize(this.board, this.ball.getPosY());
			return;
		case 31:
			this.handleAction(-1);
			return;
		case 32:
			ball.update(this, board, false, 0);
			board.updateCamera(this.ball.getPosX(), this.ball.getPosY());
			return;
		case 33:
			 this.titleImage = new Sprite(ResourceUtil.loadResource(570556838));     
			return;

		case 34:
			 this.subtitleImage = new Sprite(ResourceUtil.loadResource(570556839));     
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
			// Final step; runs one update with zero elapsed time after everything above is built.
			this.onUpdate(0);
			return;
		}
	}

	public final void onUpdate(int diff)
	{ 
		switch (this.getResult())
		{
		case 0: 
			this.ball.update(this, this.board, true, diff);
			this.board.update(this, this.ball, diff);

			this.minigame.update(this, this.board, this.ball, diff);                 

			// Clamped after the minigame update and before the surface and trigger checks, which
			// use the clamped position.
			this.ball.clampToWorld(this.board);
			
			this.ball.checkSurface(this.board);                
			
			this.ball.checkMiniGame(this, minigame);

			this.ball.checkShotHits();
			
			
			this.ball.checkTriggers(this, this.board);
	 
			
			this.board.updateCamera(this.ball.getPosX(), this.ball.getPosY());
			
			
			break;        

		}

		// Result is read again because the update above can change it.
		switch (this.getResult())
		{
		case 0: 
			if(this.ball.isDefeated())
			{
				this.onFail();
			}
			if (this.minigame.isDone())
			{
				this.onWin(this.ball);   
			}                
			break;
		}
	}

	public final void paint(Graphics g)
	{
		switch (this.getResult())
		{
		case 0:                       
			// Board View
			this.board.paintBackground(g);
			this.board.paintOverlay(g);
			this.board.paintProps(g);             
			ball.paint(g, this.board.getViewTileX(), this.board.getViewTileY());                                                 
			this.minigame.paint(g, this.board.getCamX(), this.board.getCamY());
			//sprite final layer paint
			this.board.paintAll(g);

			// Status Bar View                                      
			this.drawBar(g, this.ball.getHitPoints(), 6, true, this.titleImage);
			// The second bar shows the minigame score out of its maximum.
			this.drawBar(g, this.minigame.getScore(), this.minigame.getMaxScore(), false, this.subtitleImage);
			break;

		}
	}
}
