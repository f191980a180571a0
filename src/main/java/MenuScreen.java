/*
 * Runs the front-end menu as a byte state machine: -1 leaving, 0 sound question, 1 splash, 2
 * intro, 3 language list, 4 frame slide, 5 slide-in. setState is the only way states change. It
 * releases the old state's images, loads the new state's images and texts, then unblocks input.
 * The canvas calls step() each tick to advance the current state, render() to draw it, and onKey()
 * to route keys to it. The splash leads to the language list when no save data exists, otherwise
 * to the intro. The slide-in then reaches -1, where step() asks for screen 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The Menu screen
public final class MenuScreen
{
	// GameCanvas2
	private GameCanvas2 canvas;
	// Sliding step
	private int slideStep=0;
	// State of the MenuScreen
	public byte state=-1;

	// Hides the highlight of the selected language
	private boolean selectionHidden;
	// Set once the blinking has started
	private boolean toggled=false;
	// Confirmation requested, blinking text visible
	private boolean confirmPending=false, blink=false;
	// Splash progress counter
	private int tick=0;
	// All frames
	private Image frames[]=null;
	private int frameIndex=0;

	private boolean textVisible=false;
	private int slideY=0;

	/**
	 * Pauses before the first switch; setState(1) unpauses and unblocks. Because state starts at
	 * -1, nothing is released on this switch.
	 */
	public MenuScreen(GameCanvas2 t_canvas)
	{
		canvas=t_canvas;
		canvas.setPaused(true);
		// Start with state 1
		setState( (byte)1 );
	}

	// Load the splash
	private void loadSplash()
	{
		// Splash
		ImageManager.retain(0);
		// Language picks the splash image: 0 uses image 1, 1 uses 3, 2 uses 2, 3 uses 5, 4 uses 4,
		// 5 uses 6. unloadSplash and the switch below use the same mapping, so all three must
		// change together.
		switch( canvas.getLanguage() )
		{
			case 0:
				ImageManager.retain(1);
				break;
			case 1:
				ImageManager.retain(3);
				break;
			case 2:
				ImageManager.retain(2);
				break;
			case 3:
				ImageManager.retain(5);
				break;
			case 4:
				ImageManager.retain(4);
				break;
			case 5:
				ImageManager.retain(6);
				break;
		}

		// Called after the retains, so the images read from ImageManager.images below come from
		// this reload.
		ImageManager.unloadAndReload();

		// Clear messages
		HudOverlay.clearTexts();

		switch( canvas.getLanguage() )
		{
			case 0:
				ProgressBar.setImage(ImageManager.images[ 1 ]);
				break;
			case 1:
				ProgressBar.setImage(ImageManager.images[ 3 ]);
				break;
			case 2:
				ProgressBar.setImage(ImageManager.images[ 2 ]);
				break;
			case 3:
				ProgressBar.setImage(ImageManager.images[ 5 ]);
				break;
			case 4:
				ProgressBar.setImage(ImageManager.images[ 4 ]);
				break;
			case 5:
				ProgressBar.setImage(ImageManager.images[ 6 ]);
				break;
		}
		ProgressBar.setProgress(0);

		canvas.setFrameDelay(115);
	}

	private void loadSoundQuestion()
	{
		ImageManager.retain(21);
		ImageManager.retain(19);

		ImageManager.unloadAndReload();

		// Window text
		HudOverlay.setTexts(Texts.strings[ canvas.getLanguage() ][ 7 ],
			Texts.strings[ canvas.getLanguage() ][ 8 ]);
	}

	private void loadIntro()
	{
		ImageManager.retain(46);

		ImageManager.unloadAndReload();

		// Clear texts
		HudOverlay.setTexts("", "");

		canvas.setFrameDelay(350);
	}

	private void loadLanguageList()
	{
		ImageManager.unloadAndReload();

		HudOverlay.setTexts("", Texts.strings[ canvas.getLanguage() ][ 12 ]);
	}

	private void startSlide()
	{
		// Releases every image; drawSlide draws from the frames array, not ImageManager.
		ImageManager.unloadAll();

		textVisible=true;
		frameIndex=0;

		HudOverlay.setSuppressed(true);

		canvas.setFrameDelay(100);

		// Makes the first drawSlide take its full-redraw branch, stacking frames 0..frameIndex.
		canvas.requestRepaint();
	}

	private void loadSlideIn()
	{
		ImageManager.retain(46);
		ImageManager.retain(22);

		ImageManager.unloadAndReload();

		frameIndex=0;
		// Starts the panel fully above the screen. For a height of 50, slideY is -50.
		slideY=-ImageManager.images[22].getHeight();

		// Per-step drop. For a height of 50: (50+7)/10+1 = 6.
		slideStep=( ImageManager.images[22].getHeight()+7 )/10+1;

		HudOverlay.setTexts("", "");

		canvas.setFrameDelay(100);
	}

	// Dispose this MenuScreen :D
	public final void dispose()
	{
		// setState(-1) releases the current state's images and leaves input blocked and the canvas
		// paused. It reads canvas, so the reference is dropped only afterwards.
		setState( (byte)(-1) );

		// Drop the canvas reference
		canvas=null;
	}

	// Unload splash here
	private void unloadSplash()
	{
		ImageManager.release(0);
		// Mirrors the language-to-image mapping in loadSplash.
		switch( canvas.getLanguage() )
		{
			case 0:
				ImageManager.release(1);
				break;
			case 1:
				ImageManager.release(3);
				break;
			case 2:
				ImageManager.release(2);
				break;
			case 3:
				ImageManager.release(5);
				break;
			case 4:
				ImageManager.release(4);
				break;
			case 5:
				ImageManager.release(6);
				break;
		}

		ProgressBar.setImage(null);
	}

	private static void unloadSoundQuestion()
	{
		ImageManager.release(21);
	}

	private static void unloadIntro()
	{
		ImageManager.release(46);
	}

	private void disposeFrames()
	{
		// Garbage collect
		for(int i=0;i<frames.length-1;i++)
		{
			frames[i]=null;
		}
		frames=null;

		HudOverlay.setSuppressed(false);
	}

	private void unloadSlideIn()
	{
		ImageManager.release(46);
		ImageManager.release(22);
	}

	private void setState( byte newState )
	{
		// Already equal
		if( state==newState )
		{
			return;
		}

		// Keys and steps are held off while resources are swapped.
		canvas.setInputBlocked(true);
		canvas.setPaused(true);

		// Unload current first!
		switch( state )
		{
			// The old state's images are released before the new ones load; states 3 and -1
			// release nothing here.
			case 0:
				unloadSoundQuestion();
				break;
			case 1:
				unloadSplash();
				break;
			case 2:
				unloadIntro();
				break;
			case 4:
				disposeFrames();
				break;
			case 5:
				unloadSlideIn();
				break;
		}

		// Switch state
		state=newState;

		switch( state )
		{
			case 0:
				loadSoundQuestion();
				break;
			case 1:
				loadSplash();
				break;
			case 2:
				loadIntro();
				break;
			case 3:
				loadLanguageList();
				break;
			case 4:
				startSlide();
				break;
			case 5:
				loadSlideIn();
				break;
		}

		// Unblock unless leaving the menu
		if(state!=-1)
		{
			// A switch to -1 keeps input blocked and the canvas paused; step() then hands off to
			// screen 2.
			canvas.setInputBlocked(false);
			canvas.setPaused(false);
		}

		if(!canvas.isHidden())
		{
			canvas.repaintIfVisible();
			// The thread is resumed only when the canvas is shown and the thread has stopped.
			if(!canvas.isRunning())
			{
				canvas.resumeThread();
			}
		}
	}
	//-----------------------------MENU SCREEN DRAWING----------------------------
	public final void render(Graphics g)
	{
		// Draw according to state
		switch( state )
		{
			case 0:
				drawSoundQuestion( g );
				break;
			case 1:
				drawSplash( g );
				break;
			case 2:
				drawIntro( g );
				break;
			case 3:
				drawLanguageList( g );
				break;
			case 4:
				drawSlide( g );
				break;
			case 5:
				drawSlideIn( g );
				break;
		}
	}

	private static void drawSplash(Graphics g)
	{
		// Clear
		g.setColor(187, 54, 36);
		g.fillRect(0, 0, 176, 208);

		// Draw logo
		g.drawImage(ImageManager.images[ 0 ],
			66,
			32,
			0);
		ProgressBar.drawBar(g);
	}

	// Title drawing
	private void drawSoundQuestion(Graphics g)
	{
		// Cancel clip
		ImageManager.resetClip(g);

		// Draw background here
		GameCanvas2.drawBackground(g);

		HudOverlay.drawTopHint(g, null);

		BitmapFont.drawText(g,Texts.strings[ canvas.getLanguage() ][ 0 ],88,104);

		HudOverlay.drawBanners(g);
	}

	private void drawIntro(Graphics g)
	{
		g.drawImage(ImageManager.images[ 46 ],
			88,
			208,
			Graphics.BOTTOM|Graphics.HCENTER);
		// Blinking text
		if(blink)
		{
			BitmapFont.drawText(g,Texts.strings[ canvas.getLanguage() ][ 2 ],
				88,198);
		}
	}

	// Language selection
	private void drawLanguageList(Graphics g)
	{
		// Clear
		GameCanvas2.drawBackground(g);

		for(byte i=0;i<Texts.languageNames.length;i++)
		{
			if(i==canvas.getLanguage() && !selectionHidden)
			{
				// The selected language uses the lower half of image 19 and the others use the
				// upper half. The column is centred vertically: with 6 names and a height of 20,
				// the first row's top is (208-68-30)/2 = 55, and each next row is 17 px lower.
				ImageManager.drawImageClipped(g,ImageManager.images[ 19 ],0,ImageManager.images[ 19 ].getHeight()/2,
					ImageManager.images[ 19 ].getWidth(), ImageManager.images[ 19 ].getHeight()/2,
					88-ImageManager.images[ 19 ].getWidth()/2,
					(208-(Texts.languageNames.length-2)*17-Texts.languageNames.length*ImageManager.images[ 19 ].getHeight()/4)/2+i*17,
					0 );
			}
			else
			{
				ImageManager.drawImageClipped(g,ImageManager.images[ 19 ],0,0,
					ImageManager.images[ 19 ].getWidth(), ImageManager.images[ 19 ].getHeight()/2,
					88-ImageManager.images[ 19 ].getWidth()/2,
					(208-(Texts.languageNames.length-2)*17-Texts.languageNames.length*ImageManager.images[ 19 ].getHeight()/4)/2+i*17,
					0 );
			}
			// The name sits a quarter of the image height below the row top, minus 2 px.
			BitmapFont.drawText(g,Texts.languageNames[i],
				88,
				(208-(Texts.languageNames.length-2)*17-Texts.languageNames.length*ImageManager.images[ 19 ].getHeight()/4)/2+ImageManager.images[ 19 ].getHeight()/4+i*17-2 );
		}

		HudOverlay.drawBanners(g);
	}

	private void drawSlide(Graphics g)
	{
		// A pending full repaint restacks every frame up to frameIndex and skips the prompt.
		// Otherwise only the newest frame is drawn over what is already shown.
		if(canvas.consumeRepaint())
		{
			for(int i=0;i<=frameIndex;i++)
			{
				g.drawImage(frames[i],
					88,
					208,
					Graphics.BOTTOM|Graphics.HCENTER);
			}
			return;
		}
		else
		{
			if(frameIndex<frames.length-1)
			{
				g.drawImage(frames[frameIndex],
					88,
					208,
					Graphics.BOTTOM|Graphics.HCENTER);
			}
			else if(frameIndex==frames.length-1)
			{
				g.drawImage(frames[frames.length-1],
					88,
					208,
					Graphics.BOTTOM|Graphics.HCENTER);
			}
			else
			{
				// Once past the last frame, the final frame is drawn with the panel from image 22
				// at slideY.
				g.drawImage(frames[frames.length-1],
					88,
					208,
					Graphics.BOTTOM|Graphics.HCENTER);

				g.drawImage(ImageManager.images[ 22 ],
					88,
					slideY,
					Graphics.TOP|Graphics.HCENTER);
			}
		}

		// The prompt shows only on frames 5 to 7.
		if(frameIndex>4&&frameIndex<=7)
		{
			// Draw message if necessary
			if(textVisible)
			{
				BitmapFont.drawText(g,Texts.strings[canvas.getLanguage()][2],
					88,198);
			}
		}
	}

	private void drawSlideIn(Graphics g)
	{
		// At frame 0 only the background is drawn, since slideY has not moved yet.
		if(frameIndex==0)
		{
			g.drawImage(ImageManager.images[ 46 ],
				88,
				208,
				Graphics.BOTTOM|Graphics.HCENTER);
			return;
		}
		g.drawImage(ImageManager.images[ 46 ],
			88,
			208,
			Graphics.BOTTOM|Graphics.HCENTER);

		g.drawImage(ImageManager.images[ 22 ],
			88,
			slideY,
			Graphics.TOP|Graphics.HCENTER);
	}
	//-----------------------------MENU SCREEN DRAWING----------------------------

	//-----------------------------MENU SCREEN STEPS------------------------------
	public final boolean step()
	{
		// Update according to state
		switch( state )
		{
			// The only state that returns false. Every other state returns true.
			case -1:
				ImageManager.unloadAndReload();
				canvas.setRequestedScreen( 2 );
				return false;

			case 0:
				stepIdle( );
				break;

			case 1:
				stepSplash( );
				break;

			case 2:
				stepBlink( );
				break;

			case 3:
				stepHold( );
				break;

			case 4:
				stepSlide( );
				break;

			case 5:
				stepSlideIn( );
				break;
		}

		return true;
	}

	private void stepSplash()
	{
		// Progress rises by 5 per step. The step that sees tick 26 sets 130; tick then becomes 27
		// and the menu leaves the splash.
		ProgressBar.setProgress( 5*tick );
		canvas.repaintIfVisible();

		tick++;
		if(tick>26)
		{
			// With no save data, the language must be chosen first.
			if(canvas.hasNoSaveData())
			{
				setState((byte)3);
			}
			else
			{
				setState((byte)2);
			}
		}
	}

	// Idle tick
	private void stepIdle()
	{
		canvas.repaintIfVisible( );
	}

	private void stepBlink()
	{
		if(!toggled)
		{
			toggled=true;
		}

		// Flips once per step, so the prompt alternates between drawn and hidden.
		blink=!blink;

		canvas.repaintIfVisible();
	}

	// Idle while selecting
	private void stepHold()
	{
		canvas.repaintIfVisible();
	}

	private void stepSlide()
	{
		canvas.repaintIfVisible();

		// While the prompt is on, frames 3 to 7 loop back to 2. A confirm turns the prompt off at
		// the next wrap. Counting then resumes from 3 and runs on to 27, which starts the
		// slide-in.
		frameIndex++;
		if(textVisible)
		{
			if(frameIndex>7)
			{
				if(confirmPending)
				{
					confirmPending=false;
					textVisible=false;
				}
				// A full repaint is requested because the earlier frames must be restacked after
				// the jump back.
				frameIndex=2;
				canvas.requestRepaint();
			}
		}
		else
		{
			// Auto blink
			if(frameIndex==2)
			{
				// Turns the prompt back on when the counter reaches 2 while it is off.
				textVisible=true;
			}
			// Move to the slide-in state
			else if(frameIndex>26)
			{
				setState((byte)5);
			}
		}
	}

	private void stepSlideIn()
	{
		canvas.repaintIfVisible();

		frameIndex++;
		// With slideStep 6 and a start of -50: steps 1-9 add 6 each, giving 4. Steps 10-11
		// subtract 3 each, giving -2. Step 12 holds. Steps 13-15 add 4 each, giving 2, then 6,
		// then 10 capped to 7. Step 16 leaves the menu.
		if(frameIndex<10)
		{
			slideY+=slideStep;
		}
		else if(frameIndex<12)
		{
			slideY-=(slideStep/2);
		}
		// Wait then leave the menu
		else
		{
			if(frameIndex>15)
			{
				setState( (byte)(-1) );
			}
			else if(frameIndex>12)
			{
				// The cap keeps the panel's final top at 7 px.
				slideY+=(slideStep/2+slideStep/5);
				if(slideY>7)
				{
					slideY=7;
				}
			}
		}
	}
	//-----------------------------MENU SCREEN STEPS------------------------------
	public final void resetPressed()
	{
		// Makes the current language's highlight visible again.
		selectionHidden=false;
	}

	public final void onKey(int keycode)
	{
		// Forward the key to the handler of the current state
		switch( state )
		{
			case 0:
				onKeySoundQuestion(keycode);
				break;

			case 1:
				// Do nothing here from the input
				break;

			case 2:
				onKeyIntro(keycode);
				break;

			case 3:
				onKeyLanguageList(keycode);
				break;

			case 4:
				onKeySlide(keycode);
				break;
		}
	}

	private void onKeySoundQuestion(int keycode)
	{
		switch(keycode)
		{
			// Either soft key saves {sound flag, language} and moves to the intro.
			case -7:
			case -6:
				// SaveState
				final byte data[]={ 0x00, 0x00 };
				if(canvas.isSoundOn()){
					data[0]=0x01;
				}
				data[1]=canvas.getLanguage();
				SaveData.saveState(data);

				setState((byte)2);
				break;
		}
	}

	private void onKeyIntro(int keycode)
	{
		if(keycode==53)
		{
			setState((byte)5);
		}
	}

	private void onKeyLanguageList(int keyCode)
	{
		if(keyCode==-6)
		{
			return;
		}

		// getGameAction throws IllegalArgumentException for a key code that is not valid. The
		// action then stays 0, so only the raw key codes below can match.
		int action=0;
		try
		{
			action=canvas.getGameAction(keyCode);
		}
		catch(IllegalArgumentException iae)
		{
			;
		}

		if(keyCode==50||action==Canvas.UP)
		{
			// Up wraps from the first language to the last.
			if(canvas.getLanguage()-1==-1)
			{
				canvas.setLanguage( Texts.languageCount-1 );
			}
			else
			{
				canvas.setLanguage( canvas.getLanguage()-1 );
			}

			HudOverlay.setBottomText(Texts.strings[canvas.getLanguage()][12]);

			canvas.repaintIfVisible();
		}
		else if(keyCode==56||action==Canvas.DOWN)
		{
			// Down wraps from the last language back to 0.
			if(canvas.getLanguage()+1==Texts.languageCount)
			{
				canvas.setLanguage(0);
			}
			else
			{
				canvas.setLanguage(canvas.getLanguage()+1);
			}

			HudOverlay.setBottomText(Texts.strings[canvas.getLanguage()][12]);

			canvas.repaintIfVisible();
		}
		else if(keyCode==-7||keyCode==53||action==Canvas.FIRE)
		{
			selectionHidden=false;

			canvas.repaintIfVisible();
			// SaveState
			final byte data[]={ 0x00, 0x00 };
			data[1]=canvas.getLanguage();
			SaveData.saveState(data);

			setState((byte)2);
		}
	}

	private void onKeySlide(int keycode)
	{
		switch(keycode)
		{
			// Soft keys do nothing during the slide.
			case -6:
			case -7:
				return;
		}

		int action=0;
		try
		{
			action=canvas.getGameAction(keycode);
		}
		catch(IllegalArgumentException iae)
		{
			;
		}

		if(action==Canvas.FIRE||keycode==53)
		{
			// Fire or 5 has an effect only while the prompt is shown.
			if(textVisible)
			{
				// Confirmation is only recorded while the prompt is shown; stepSlide acts on it
				// at the end of the loop.
				confirmPending=true;
			}
		}
	}
}
