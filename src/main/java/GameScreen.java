import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The ending sequence: a short animation followed by the scrolling credits
public final class GameScreen
{
	// 11x11 tile map of the static background
	public static final byte tileMap[]={
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x03, 0x02, 0x05, 0x00, 0x01, 0x02, 0x03, 0x05, 0x07, 0x08, 0x08,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x13, 0x20,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07, 0x21, 0x13, 0x22,
		0x17, 0x18, 0x19, 0x17, 0x18, 0x19, 0x19, 0x1B, 0x12, 0x1D, 0x26, };

	// The screen itself is in a finished state and can be removed once we're done with it
	private boolean finished=false;
	// State of the game on tis screen
	private int state;
	// Topbar currently visible in pixels
	private int topBarHeight=113, offset=0;
	// Waiting for the page animation or not
	private boolean waiting=false, cleared=false;
	private GameCanvas2 canvas;
	private Image buffer=null;
	private Graphics bufferGraphics=null;

	private long t=0L, dt=0L;

	// All animations
	private static final int animations[][]=
	{
		{ 1 },// None
		{ 2, 3, 4, 5 },// Walk right
		{ 17, 18, 19, 18, 17 },// Bounce down
		{ 6, 8, 6, 8, 6, 8, 6, 7, 14, 15, 16, 15, 14, 15, 16, 15, 14, 15, 16, 6, 5, 4, 3, 2, 1, 5, 4, 3, 2, 1, 17, 18, 3, 18, 17, 17, 18, 3, 18, 17, 6 },// Falling
		{ 1, 2, 3 },// Blocks disappear
		{ 0, 0, 5, 0, 10, 0, 16, 0, 0, 5, 0, 10, 0, 16 }// Bounce
	};
	/**
	 * currentFrame is 1-based, so it starts at 1 and is compared with length using greater-than.
	 */
	private int currentFrame=1, currentGfxLevel=0, animatingCol=-1, animatingOffset=0;
	private boolean animating=false;

	// Moving characters across screen
	private int animSteps=0, fallSpeed;
	private int balloonCount=0, balloonHeight=0, level=2;
	private boolean jumping=false;

	// Credit position
	private int creditRow=104, creditLength=0;
	// Timer before we can actually start scrolling
	private long creditTimer=5000L;

	// Game State definitions
	private static final byte INIT=0, FADEOUT=1, SHOWINTRO1=2,
		MOVEPAGE=3, SHOWINTRO2=4,
		SHOWINTRO3=5, FINISH=6, FALL=7;

	public GameScreen(GameCanvas2 t_canvas)
	{
		HudOverlay.setTexts("","");
		canvas=t_canvas;
		// Pausing around resetState keeps the canvas thread from rendering while the buffer and
		// images are rebuilt.
		canvas.setPaused(true);
		resetState();
		canvas.setPaused(false);
		canvas.setInputBlocked(false);
	}

	private void resetState()
	{
		state=INIT;
		fallSpeed=0;

		t=0L;
		dt=0L;

		currentFrame=1;
		currentGfxLevel=0;
		animatingCol=-1;
		animatingOffset=0;

		animating=false;
		topBarHeight=113;
		// Blocks to be disappeared
		balloonCount=0;
		// Character bouncing position
		balloonHeight=0;
		level=2;
		jumping=false;

		// The return value is unused; the call is kept only for its effect on ProgressBar.
		ProgressBar.randomUpTo(3);
		// The page starts 260 pixels away; MOVEPAGE takes 5 pixels per tick until it reaches 16.
		offset=260;

		computeLayout();
		buildBuffer();

		// These images are retained here and released only in unloadResources, so they stay loaded
		// for the whole ending.
		ImageManager.retain(29);
		ImageManager.retain(33);
		ImageManager.loadImages();

		canvas.repaintIfVisible();

		finished=false;
		canvas.setFrameDelay(20);
	}

	// Main thread to pulse
	public final void pulse()
	{
		canvas.pauseThread();
	}

	public static void unloadResources()
	{
		LevelProgress.setStage((byte)1);
		LevelProgress.setWorld((byte)1);
		SaveData.resetGame();

		ImageManager.release(29);
		ImageManager.release(33);
		ImageManager.unloadAndReload();
	}

	/** To be called in resetState() only
	 */
	private void computeLayout()
	{
		// Cache required buffer height
		creditLength=Texts.credits[canvas.getLanguage()].length+5;
		// The line count plus 5 lines of margin, times the glyph height, plus 312 pixels; 20 lines
		// with 10-pixel glyphs give 562.
		creditLength*=BitmapFont.getGlyphHeight();
		creditLength+=312;
	}

	//-----------------------DRAWING--------------------------------
	public final void render(Graphics g)
	{
		// Draw according to each state
		switch( state )
		{
			// INIT, FADEOUT and SHOWINTRO3 draw no scene, so only the bars painted below show in
			// those states.
			case SHOWINTRO1:
				g.drawImage(buffer,0,0,0);
				drawPlayer(g);
				drawCursor(g);
				// Reset clipping so that we can actually get fill the coverage with color!
				ImageManager.resetClip(g);
				break;
			case MOVEPAGE:
				g.drawImage(buffer,0,0,0);
				drawPlayer(g);
				drawCursor(g);
				break;
			case SHOWINTRO2:
				g.drawImage(buffer,0,0,0);
				drawPlayer(g);
				drawCursor(g);
				// Reset clipping so that we can actually get fill the coverage with color!
				ImageManager.resetClip(g);
				break;
			case FINISH:
				g.drawImage(buffer,0,0,0);
				drawEnding(g);
				break;
			case FALL:
				g.drawImage(buffer,0,0,0);
				drawPlayer(g);
				drawCursor(g);
				break;
		}

		// Draw topbar bars
		g.setColor(20, 28, 74);
		// The bars close from the top and bottom; at 113 pixels each they cover the full 208-pixel
		// height.
		g.fillRect(0, 0, 176, topBarHeight);
		g.fillRect(0, 208-topBarHeight, 176, 208);
	}

	/** Building the static buffer when in game
	 */
	private void buildBuffer()
	{
		ImageManager.retain(16);
		ImageManager.retain(44);
		ImageManager.loadImages();
		// Building buffers already uses as little memory as possible
		buffer=Image.createImage(176,208);
		bufferGraphics=buffer.getGraphics();
		// Clear
		GameCanvas2.drawBackground(bufferGraphics);
		// Draw static bg using images[16]
		TileSet.setTileImage(ImageManager.images[16]);
		for(byte row=0;row<11;row++)
		{
			for(byte col=0;col<11;col++)
			{
				// Cells are drawn with a 32-pixel vertical offset, matching the offset used by
				// AnimEffect.
				TileSet.drawTile(bufferGraphics, tileMap[row*11+col], col, row, 0, 32);
			}
		}

		ImageManager.resetClip(bufferGraphics);

		bufferGraphics.drawImage(ImageManager.images[ 44 ],
			176-ImageManager.images[ 44 ].getWidth(),
			128-(ImageManager.images[ 44 ].getHeight()-16),
			0 );

		ImageManager.release(13);
		ImageManager.release(16);
		ImageManager.release(44);
		// The buffer is finished, so the tile and backdrop images can be freed; only the buffer
		// copy remains.
		ImageManager.unloadAndReload();
	}

	// Drawing player
	private void drawPlayer(Graphics g)
	{
		// With balloonCount zero the single player image is used; otherwise a strip is chosen by
		// count, one player width per step.
		if(balloonCount==0)
		{
			ImageManager.drawImageClipped(g,ImageManager.images[ 33 ],0,0,
				ImageManager.images[ 33 ].getWidth(), ImageManager.images[ 33 ].getHeight(),
				level*16+animations[5][balloonHeight],
				128-(ImageManager.images[33].getHeight()-16)+animations[5][balloonHeight+1],
				Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			ImageManager.drawImageClipped(g,ImageManager.images[ 41 ],( balloonCount-1 )*ImageManager.images[33].getWidth(),0,
				ImageManager.images[33].getWidth(), ImageManager.images[33].getHeight(),
				level*16+animations[5][balloonHeight],
				128-(ImageManager.images[33].getHeight()-16)+animations[5][balloonHeight+1],
				Graphics.TOP|Graphics.LEFT);
		}
	}

	// Drawing cursor
	private void drawCursor(Graphics g)
	{
		// Each cursor frame is a 16 by 25 cell, chosen by the 1-based frame number of the current
		// animation.
		ImageManager.drawImageClipped(g,ImageManager.images[29],(animations[currentGfxLevel][currentFrame-1]-1)*16,0,
			16, 25,
			animatingCol*16+animatingOffset,
			128-(ImageManager.images[29].getHeight()-16),
			Graphics.TOP|Graphics.LEFT);
		// Cancel clip
		ImageManager.resetClip(g);
	}

	// Drawing credits
	private void drawEnding(Graphics g)
	{
		if(creditTimer>0L)
		{
			BitmapFont.drawText(g,"THE END",88,104);
		}
		else
		{
			// At most five credit lines are shown, starting at creditRow and stopping at the end
			// of the list.
			for(int i=creditRow;i<Texts.credits[ canvas.getLanguage() ].length&&i<creditRow+5;i++)
			{
				BitmapFont.drawText(g,Texts.credits[ canvas.getLanguage() ][i],88,76+(i-creditRow)*(BitmapFont.getGlyphHeight()+1-3));
			}
		}
	}
	//-----------------------DRAWING--------------------------------

	//---------------------GAME LOGIC------------------------------
	public final boolean update()
	{
		if(canvas.isHidden())
		{
			return true;
		}

		// Accumulate the time passed since the last update
		if(t!=0L)
		{
			dt+=(System.currentTimeMillis()-t);
		}
		// Cache current TIME in Milliseconds
		t=System.currentTimeMillis( );
		switch( state )
		{
			case INIT:
				if(dt>=2000L)
				{
					dt=0L;
					state=SHOWINTRO1;
				}
				break;

			case FADEOUT:
				if(dt>=1000L)
				{
					dt=0L;
					state=SHOWINTRO3;
				}
				break;

			// Shrink the bars
			case SHOWINTRO1:
				// The bars shrink one pixel per update, so starting from 113 it takes 114 updates
				// to leave SHOWINTRO1.
				if(topBarHeight<0)
				{
					state=SHOWINTRO2;
					break;
				}
				topBarHeight--;
				break;

			// First hill
			case MOVEPAGE:
				// Start the page flipping
				if(offset<=16 && !waiting && !cleared)
				{
					offset=16;
					waiting=true;

					currentFrame=1;
					animating=true;
					currentGfxLevel=3;
				}

				// After the page animation has run, the offset keeps shrinking until it reaches
				// zero, then the screen fades out.
				if(offset<=0 && !waiting)
				{
					state=FADEOUT;
				}
				// Animation is over
				else if(!waiting)
				{
					offset-=5;
				}
				// Continues with the walking phases below

			case SHOWINTRO2:
				// Walking phases advance at most once every 125 ms.
				if(dt>125L)
				{
					dt=0L;
					// Walking phases
					switch(fallSpeed)
					{
						// Phase 0 walks two columns, then waits in FALL before the bounce.
						case 0:
							if(!animating)
							{
								animSteps=2;
								currentGfxLevel=1;
								animating=true;
							}
							if(!animateStep())
							{
								animating=false;
								dt=0L;
								// Allow some time to wait before going on
								state=FALL;
							}
							break;

						case 2:
							if(!animating)
							{
								currentGfxLevel=2;
								animating=true;
							}
							// Animation is over
							if(!animateStep()&!bounceStep())
							{
								animating=false;
								fallSpeed=3;
							}
							break;

						case 3:
							if(!animating)
							{
								// New walking only starts in SHOWINTRO2; during MOVEPAGE phase 3
								// just finishes the steps already begun.
								if(state==SHOWINTRO2)
								{
									animSteps=4;
									currentGfxLevel=1;
									animating=true;
								}
							}
							if(!animateStep())
							{
								animating=false;
							}
							// Once all four steps are done the page starts moving; MOVEPAGE keeps
							// returning here with animSteps at zero.
							if(animSteps==0)
							{
								state=MOVEPAGE;
							}
							break;
					}
				}
				break;

			// Do scrolling only every 100 milliseconds
			case FINISH:
				if(dt>100L)
				{
					scrollCredits();
					dt=0L;
				}
				break;

			// Wait a second before bouncing
			case FALL:
				// FALL also counts one per update, so the one-second wait can finish a little
				// early.
				dt+=1L;
				if(dt>=1000L)
				{
					dt=0L;
					// Always idle
					currentFrame=1;
					state=SHOWINTRO2;
					fallSpeed=2;
				}
				break;

			// Prepare the credits
			case SHOWINTRO3:
				// The buffer is wiped to the bar colour so the credits are drawn over a plain
				// background.
				bufferGraphics.setClip(0, 0, 176, 208);
				bufferGraphics.setColor(20, 28, 74);
				bufferGraphics.fillRect(0, 0, 176, 208);
				creditRow=0;
				topBarHeight=0;
				state=FINISH;
				break;
		}

		canvas.repaintIfVisible();

		// Returns true while the ending runs and false once it has finished.
		if(!finished)
		{
			return true;
		}
		return false;
	}

	private void scrollCredits()
	{
		if(creditTimer>0L)
		{
			// dt holds roughly 100 ms here, so the 5000 ms delay lasts about 50 scroll ticks.
			creditTimer-=dt;
		}
		// Scrolling
		else
		{
			// Scroll
			canvas.resumeThread();
			canvas.repaintIfVisible();
			// Each page of five lines stays for three seconds before the next is shown.
			GameCanvas2.sleepMillis(3000L);
			// Pages move by five lines; once fewer than five lines remain after creditRow, the
			// ending hands over to screen 2.
			if(creditRow<Texts.credits[ canvas.getLanguage() ].length-5)
			{
				creditRow+=5;
				return;
			}
			canvas.setRequestedScreen(2);
			finished=true;
		}
	}

	public final void onKey(int keyCode)
	{
		// Skip the credits if the user wants to
		if(state==FINISH)
		{
			// Key 53 skips straight to screen 2 and blocks further input while the screen is
			// replaced.
			if(keyCode==53)
			{
				canvas.setRequestedScreen(2);
				canvas.setInputBlocked(true);
				finished=true;
			}
		}
	}

	private boolean bounceStep()
	{
		if(!jumping)
		{
			return false;
		}

		// Walk a step
		balloonHeight+=2;
		if( balloonHeight==8 )
		{
			level++;
		}
		// Baloon has reached the ground
		if( balloonHeight==animations[5].length)
		{
			balloonHeight-=2;
			jumping=false;
			return false;
		}
		return true;
	}

	private boolean animateStep()
	{
		if(!animating)
		{
			return false;
		}

		switch(currentGfxLevel)
		{
			// Idle w/o animation
			case 0:
				return false;

			// Walking right
			case 1:
				// Completed the whole anim steps
				if(animSteps==0)
				{
					// Idle w/o animation
					currentGfxLevel=0;
					currentFrame=1;
					animatingOffset=0;
					return false;
				}

				// Animate
				currentFrame++;
				if(currentFrame>animations[ currentGfxLevel ].length)
				{
					// Reloop the frame for next step
					currentFrame=1;
					animSteps--;
					animatingCol++;
				}
				// The offset spreads 16 pixels across the frames; with 4 frames it is 0, 4, 8 and
				// 12.
				animatingOffset=(16/animations[ currentGfxLevel ].length)*(currentFrame-1);
				break;

			// Bounce down
			case 2:
				currentFrame++;
				// The bounce of the player starts on the third frame of the bounce-down animation.
				if(currentFrame==3)
				{
					jumping=true;
				}

				// Animation is over
				if(currentFrame>animations[ currentGfxLevel ].length)
				{
					currentGfxLevel=0;
					currentFrame=1;
					return false;
				}
				break;

			// Move page
			case 3:
				currentFrame++;
				if(currentFrame>animations[ currentGfxLevel ].length)
				{
					// Animation is over and cleared
					waiting=false;
					cleared=true;

					currentGfxLevel=0;
					currentFrame=1;
					return false;
				}
				break;

			default:
				return false;
		}
		return true;
	}
}
