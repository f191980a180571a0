import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// FX or Effect in short
public final class AnimEffect
{
	private GameScreen2 owner;
	private int type;
	private byte column, row;
	private int frameWidth, frameHeight;

	// All effect animation use the same image
	private static Image sprite=null;

	private Image image;

	/**
	 * t[0] is the previous tick, t[1] the current tick, and t[2] the milliseconds gathered toward
	 * the next frame.
	 */
	private long t[]={0L, 0L, 0L};
	private byte period, frameCount, frame;

	/** Constructor
	 *	@param t_owner the owning GameScreen2 instance
	 *	@param t_type the type of the effect
	 *	@param t_col the column to draw the effect
	 *	@param t_row the row to draw the effect
	 */
	public AnimEffect(GameScreen2 t_owner, byte t_type, byte t_col, byte t_row)
	{
		type=t_type;
		column=t_col;
		row=t_row;
		owner=t_owner;

		frame=0;

		// Load sprites for this effect
		if(sprite==null)
		{
			try
			{
				// The sheet is loaded once and shared, so a failed load leaves sprite null and
				// init would then fail on getWidth.
				sprite=Image.createImage("/worker_fx.png");
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		// Init specific FX
		init(t_type);

		// Seeding t[1] here makes the first update measure from creation rather than from the
		// epoch.
		t[1]=System.currentTimeMillis();
	}

	/**	Init specific effect
	 */
	private void init(byte t_type)
	{
		switch(t_type)
		{
			// Tile
			case 0:
				period=100;
				// The sheet holds three frames side by side, so a 48-pixel-wide sheet gives
				// 16-pixel frames.
				frameWidth=sprite.getWidth()/3;
				frameHeight=sprite.getHeight();
				frameCount=3;

				image=sprite;
				break;

			// For any other type period and frameCount stay zero, so every update advances a frame
			// and frame never equals frameCount.
			default:
				break;
		}
	}

	/** Update logic
	 *	@return true to finish effect, false to continue anim
	 */
	public final boolean update()
	{
		t[0]=t[1];
		t[1]=System.currentTimeMillis();

		t[2]+=(t[1]-t[0]);
		// Leftover time beyond the period is dropped, so a 130 ms tick with period 100 starts the
		// next frame at zero.
		if( t[2]>=period ){
			frame++;
			t[2]=0L;

			notifyOwner();
			// The last frame index equals frameCount, so with 3 frames the effect ends on the
			// third advance.
			if( frame==frameCount ){
				return true;
			}
		}
		return false;
	}

	/** Notifies the owner that the animation of this effect is in a specific frame
	 */
	private void notifyOwner()
	{
		switch(type)
		{
			// Tile
			case 0:
				// The tile is placed once, on the first frame change, one row below the effect.
				if( frame==1 ){
					owner.placeTile(column, (byte)(row+1));
				}
				break;
		}
	}

	/** Drawing
	 */
	public final void draw( Graphics g )
	{
		Runtime.getRuntime().gc();

		// Config clip rect
		g.setClip(column*16+8-frameWidth/2,
			row*16+32-frameHeight,
			frameWidth, frameHeight );

		// Draw
		g.drawImage(image,
			column*16+8-frame*frameWidth,
			row*16+32,
			Graphics.HCENTER|Graphics.BOTTOM );
	}
}
