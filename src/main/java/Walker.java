/*
 * Drives a grid-based character that walks, climbs, picks up, drops or swaps pieces and attacks on
 * a board of 16-pixel cells indexed row * 11 + column, drawn 32 pixels below the top. The request
 * methods only record wishes in nextDirection, queuedDirection and blocked, while interact and
 * attack start their animations directly. update, called each tick, turns wishes into a new state
 * or a reversal of the current one and advances frames on elapsed time. advanceFrame commits
 * column and row changes when an animation ends and asks the owning GameScreen2 whether movement
 * may continue.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker {
	/**
	 * Milliseconds per animation frame while walking; climbDelay is used for every other animated
	 * state.
	 */
	private static long walkDelay = 60;
	private static long climbDelay = 80;
	private long stepDelay = climbDelay;
	private GameScreen2 owner;
	
	private byte column = 0;
	private byte row = 0;
	private byte state = 0;	
	private byte blocked = 0;
	private byte direction = 0;
	private byte nextDirection = 0;	
	/**
	 * Horizontal direction to adopt when a climb ends; -1 means none is queued.
	 */
	private byte queuedDirection = -1;
	private Actor occupant = null;
	private boolean exitPending = false;
	/**
	 * Previous tick time, current tick time and milliseconds accumulated toward the next frame.
	 */
	private long[] timers = {0, 0, 0};
	private byte pendingInput = 0;
	private int frameOffset = 0;
	/**
	 * Shifts the frame number by 8 while a piece is carried in the standing and walking states.
	 */
	private int extraFrames = 0;
	
	
	/**
	 * Frame numbers per state, indexed by the state code; a row's length also sets the pixels
	 * moved per frame, 16 / length.
	 */
	private final static byte[][] frames = {
		null,
		{1},							//Standing
		{2, 3, 4, 5},					//Step
		{2, 3, 4, 5},					//Reversed step
		{14, 15, 16, 15},				//Climb step
		{14, 15, 16, 15},				//Reversed climb step
		{17, 18, 19, 18, 17},			//Attack
		{6, 7, 6, 8},					//Take up an item
		{8, 6, 7, 6},					//Drop an item
		{6, 7, 15},			//Start climbing
		{15, 7, 6}			//End climbing
	};
	
	private boolean animating = false;
	private int frameIndex = 0;
	private int pixelX = 0, pixelY = 0;
	private boolean canFlip = true;
	
	public Walker (GameScreen2 game){
		owner = game;
	}
	
	/**
	 * Places the walker standing, facing right when it starts in columns 0 to 5 and left
	 * otherwise.
	 */
	public final void start(byte column, byte row){
		this.column = column;
		this.row = row;
		blocked = 0;
		nextDirection = 0;
		if(column < 6){
			state = 1;
			direction = 7;
		}
		else{
			state = 1;
			direction = 3;
		}
		updateFrame();
	}
	
	/**
	 * Folds a climbing direction back to its facing side, 2 and 4 to left (3) and 6 and 8 to right
	 * (7), and clears pending input so a finished move needs a new request.
	 */
	private void returnToIdle(){
		state = 1;
		
		switch(direction){
		case 2:
		case 4:
			direction = 3;
			break;
		case 6:
		case 8:
			direction = 7;
			break;
		}
		blocked = 0;
		nextDirection = 0;
		
		frameIndex = 0;
		animating = false;
		updateFrame();
	}
	
	/**
	 * Starts an animated state from frame 0 and restarts the frame timer; pixel offsets are not
	 * recomputed until the first frame advance.
	 */
	private void enterState(byte newState){
		frameIndex = 0;
		setStateQuietly(newState);
		
		animating = true;
		switch(state){
		case 1:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			stepDelay = climbDelay;
			break;
		case 2:
		case 3:
			stepDelay = walkDelay;
			break;
		}
		timers[1] = System.currentTimeMillis();
		timers[2] = 0;
		if(state == 9){
			canFlip = true;
		}
	}
	
	/**
	 * Swaps a move for its reversed form mid-animation by mirroring the frame index, e.g. frame 1
	 * of a four-frame step becomes frame 2, so going back plays about as many frames as were
	 * already played.
	 */
	private void enterStateTimed(byte newState){
		state = newState;
		frameIndex = frames[state].length - frameIndex - 1;
		timers[1] = System.currentTimeMillis();
		timers[2] = 0;
		updateFrame();
	}
	
	private void setStateQuietly(byte newState){
		frameIndex = 0;
		state = newState;
	}
	
	/**
	 * Recomputes the offset within the cell from frameIndex; e.g. a four-frame step at frame 3 is
	 * 12 pixels along, and a reversed step at frame 3 is 3 * 4 - 16 = -4.
	 */
	private void updateFrame(){
		switch(state){
		case 0:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			extraFrames = 0;
			pixelX = 0;
			pixelY = 0;
			break;
		case 1:
			if(hasOccupant()){
				extraFrames = 8;
			}
			else{
				extraFrames = 0;
			}
			pixelX = 0;
			pixelY = 0;
			break;
		case 2: //Step
			if(hasOccupant()){
				extraFrames = 8;
			}
			else{
				extraFrames = 0;
			}
			pixelX = frameIndex * (16 / frames[state].length);
			pixelY = 0;
			break;
		case 3: //Reversed step
			if(hasOccupant()){
				extraFrames = 8;
			}
			else{
				extraFrames = 0;
			}
			pixelX = frameIndex * (16 / frames[state].length) - 16;
			pixelY = 0;
			break;
		case 4: //Climb step
			extraFrames = 0;
			pixelX = 0;
			pixelY = frameIndex * (16 / frames[state].length);
			break;
		case 5: //Reversed climb step
			extraFrames = 0;
			pixelX = 0;
			pixelY = frameIndex * (16 / frames[state].length) - 16;
			break;
		}
		if(state == 6 && frameIndex == 2){
			frameOffset = 5;
		}
		else{
			frameOffset = 0;
		}
	}
	
	/**
	 * Cell index on an eleven-column board, e.g. row 2, column 3 gives 25.
	 */
	public final int getTileIndex(){
		return row * 11 + column;
	}
	
	public final byte getDirection(){
		return direction;
	}
	
	public final byte getColumn(){
		return column;
	}
	
	public final byte getRow(){
		return row;
	}
	
	public final int getPixelX(){
		return column * 16 + (direction < 5 ? -pixelX : pixelX);
	}
	
	public final int getPixelY(){
		return row * 16 + 32 + (direction == 2 || direction == 3 || direction == 8 ? -pixelY : pixelY);
	}
	
	public final boolean isIdle(){
		if(state == 1){
			return true;
		}
		return false;
	}
	
	public final boolean hasOccupant(){
		if(occupant != null){
			return true;
		}
		return false;
	}
	
	public final boolean isClimbing(){
		if(state == 4 
				|| state == 9 
				|| state == 5
				|| state == 10){
			return true;
		}
		return false;
	}

	/**
	 * Left-facing frames are counted from the right edge of images[28] and shifted left by
	 * frameOffset so a widened frame grows leftward; right-facing frames are counted from the left
	 * edge of images[29]. A carried piece is drawn first so the walker appears over it.
	 */
	public final void draw(Graphics g){
		switch(direction){
		case 2: //Facing left
		case 3:
			if(occupant != null){
				occupant.drawPartial(g, 
						column * 16 - pixelX - frameOffset, 
						row * 16 + 32 
								- ImageManager.images[28].getHeight() + 16
								- pixelY,
								direction, frameIndex, state, column, row);
			}
			ImageManager.drawImageClipped(g, ImageManager.images[28], 
					ImageManager.images[28].getWidth() - (frames[state][frameIndex] + extraFrames) * 16 - frameOffset,
					0, 16 + frameOffset, 25,
					column * 16 - pixelX - frameOffset + 0, 
					row * 16 + 32
					- ImageManager.images[28].getHeight() + 16 - pixelY, 0);
			break;
		case 4: //Going down, facing left
			if(occupant != null){
				occupant.drawPartial(g, 
						column * 16 - pixelX - frameOffset, 
						row * 16 + 32 
							- ImageManager.images[28].getHeight() + 16
							+ pixelY,
							direction, frameIndex, state, column, row);
			}
			ImageManager.drawImageClipped(g, ImageManager.images[28], 
					ImageManager.images[28].getWidth() - (frames[state][frameIndex] + extraFrames) * 16 - frameOffset,
					0, 16 + frameOffset, 25,
					column * 16 - pixelX - frameOffset + 0, 
					row * 16 + 32
					- ImageManager.images[28].getHeight() + 16 + pixelY, 0);
			break;
		case 6: //Going down, facing right
		case 7: //Facing right
			if(occupant != null){
				occupant.drawPartial(g, 
						column * 16 + pixelX, 
						row * 16 + 32 
								- ImageManager.images[29].getHeight() + 16
								+ pixelY,
								direction, frameIndex, state, column, row);
			}
			// E.g. standing while carrying: frame 1 plus 8 extra gives source x (1 + 8 - 1) * 16 =
			// 128.
			ImageManager.drawImageClipped(g, ImageManager.images[29], 
					(frames[state][frameIndex] + extraFrames -1) * 16, 
					0, 16 + frameOffset, 25,
					column * 16 + pixelX + 0, 
					row * 16 + 32
					- ImageManager.images[29].getHeight() + 16 + pixelY, 0);
			break;
		case 8: //Going up, facing right
			if(occupant != null){
				occupant.drawPartial(g, 
						column * 16 + pixelX, 
						row * 16 + 32 
								- ImageManager.images[29].getHeight() + 16
								- pixelY,
								direction, frameIndex, state, column, row);
			}
			ImageManager.drawImageClipped(g, ImageManager.images[29], 
					(frames[state][frameIndex] + extraFrames -1) * 16, 
					0, 16 + frameOffset, 25,
					column * 16 + pixelX + 0, 
					row * 16 + 32
					- ImageManager.images[29].getHeight() + 16 - pixelY, 0);
			break;		
		}
	}
	
	public final void update(){
		// nextDirection is not cleared here; a step keeps comparing it at each cell boundary to
		// decide whether to keep walking.
		pendingInput = nextDirection;
		
		if(!animating){ //Idle
			if(pendingInput != 0){
				switch(pendingInput){
				case 2: //Up
				case 8: //Up (alt)

					if(owner.canMoveUp()){
						enterState((byte)9);
					}
					else{
						pendingInput = 0;
					}
					break;
				// A press toward the other side only turns the walker: returnToIdle clears
				// nextDirection, then the direction assignment below applies the turn, so walking
				// needs another request.
				case 3: //Left
					if(direction == 3){ //If already facing left	
						if(owner.canMoveLeft()){
							enterState((byte)2);
						}
						else{
							pendingInput = 0;
						}
					}
					else{
						//Rotate before move
						returnToIdle();
					}
					break;
				case 4: //down 
				case 6: //Down (Alt)
					if(owner.canMoveDown()){
						enterState((byte)9);
					}
					else{
						pendingInput = 0;
					}
					break;
				case 7: //Right
					if(direction == 7){	
						if(owner.canMoveRight()){
							enterState((byte)2);
						}
						else{
							pendingInput = 0;
						}
					}
					else{
						//Rotate before move
						returnToIdle();
					}
					break;
				}
				if(pendingInput != 0){
					direction = pendingInput;
					pendingInput = 0;
				}
				
			}
		}
		else{//Something in progress
			// While a move plays, only a press opposite to its direction does anything: it flips
			// direction and swaps the state between its forward and reversed forms.
			if(pendingInput != 0){
				//Reverse the current step
				switch(pendingInput){
				case 2:
				case 8:
					if(direction == 4){//Was going down, facing left
						direction = 2;						
						if(state == 4){
							enterStateTimed((byte)5);
						}
						else{
							enterStateTimed((byte)4);
						}
					}else if(direction == 6){//Was going down, facing right
						direction = 8;
						if(state == 4){
							enterStateTimed((byte)5);
						}
						else{
							enterStateTimed((byte)4);
						}
					}
					break;
				case 3: //Left
					if(direction == 7){ //If were right
						direction = 3;
						if(state == 2){//And walking
							enterStateTimed((byte)3);
						}
						else{//Already reversed
							enterStateTimed((byte)2);
						}
					}
					break;
				case 4:
				case 6:
					if(direction == 2){//Was going up, facing left
						direction = 4;
						if(state == 4){
							enterStateTimed((byte)5);
						}
						else{
							enterStateTimed((byte)4);
						}
					}else if(direction == 8){//Was going up, facing right
						direction = 6;
						if(state == 4){
							enterStateTimed((byte)5);
						}
						else{
							enterStateTimed((byte)4);
						}
					}
					break;
				case 7: //Right
					if(direction == 3){ //If were left
						direction = 7;
						if(state == 2){//And walking
							enterStateTimed((byte)3);
						}
						else{//Already reversed
							enterStateTimed((byte)2);
						}
					}
					break;
				}
				
				
			}
		}
		// Frames advance on accumulated real time: with walkDelay 60 and ticks 25 ms apart the sum
		// reads 25, 50, 75, so the frame advances on the third tick and the 15 ms surplus is
		// dropped.
		if(animating){
			timers[0] = timers[1];
			timers[1] = System.currentTimeMillis();
			timers[2] += timers[1] - timers[0];
			if(timers[2] >= stepDelay){
				advanceFrame();
				updateFrame();
				timers[2] = 0;
			}
		}
	}
	
	private void advanceFrame(){
		frameIndex++;
		
		//Attack reaches its third frame
		if(state == 6 
				&& frameIndex == 2 
				&& exitPending){
			owner.pushNeighbor();
			exitPending = false;
		}
		
		// Every case for states 1 to 10 resets frameIndex, directly or through a state change, so
		// the frames lookup in draw stays in range.
		if(frameIndex == frames[state].length){
			switch(state){
			case 1: //Standing
				returnToIdle();
				break;
			case 2://Step
				// Column only changes once a step completes, so getPixelX adds pixelX (taken away
				// when facing left) for the in-between positions.
				if(direction == 3){
					column--;
				}
				else{
					column++;
				}
				
				// A block request ends the walk once the step already under way is finished.
				if(blocked == 1){
					returnToIdle();
					break;
				}
				if(nextDirection != direction){
					direction = nextDirection;
					frameIndex = 0;
					break;
				}
				else{
					if(direction == 3){ //Going left

						if(owner.canMoveLeft()){
							frameIndex = 0;
						}
						else{
							returnToIdle();
						}
					}
					else{
						if(owner.canMoveRight()){
							frameIndex = 0;
						}
						else{
							returnToIdle();
						}
					}
				}
				break;
			case 3: //Reversed step
				if(blocked == 1){
					returnToIdle();
					break;
				}
				if(nextDirection != direction){
					direction = nextDirection;
					setStateQuietly((byte)2);
					break;
				}
				if(direction == 3){
					if(owner.canMoveLeft()){
						setStateQuietly((byte)2);
					}
					else{
						returnToIdle();
					}
				}
				else{
					if(owner.canMoveRight()){
						setStateQuietly((byte)2);
					}
					else{
						returnToIdle();
					}
				}		
				
				break;
			case 4: //Climb step
				// Row is committed only when a climb step ends; climbing continues while the owner
				// allows the next cell unless isBelowFree and canFlip both hold, otherwise the
				// end-climbing animation plays and a queued horizontal direction takes effect.
				if(direction == 4 || direction == 6){
					row++;
					if(owner.canMoveDown() 
							&& !(owner.isBelowFree() && canFlip)){
						frameIndex = 0;
					}
					else{
						setStateQuietly((byte)10);		
						if(queuedDirection > -1){
							direction = queuedDirection;
							queuedDirection = -1;
						}
					}	
				}
				else{
					row--;
					if(owner.canMoveUp()
							&& !(owner.isBelowFree() && canFlip)){
						frameIndex = 0;
						break;
					}	
					else{
						setStateQuietly((byte)10);
						if(queuedDirection > -1){
							direction = queuedDirection;
							queuedDirection = -1;
						}
					}
				}		
				break;
			case 5: //Reversed climb step
				// The reversed climb returns to the current row, so row is left unchanged before
				// deciding whether to climb on or stop.
				if(direction == 4 || direction == 6){
					if(owner.canMoveDown()
							&& !(owner.isBelowFree() && canFlip)){
						setStateQuietly((byte)4);
					}	
					else{
						setStateQuietly((byte)10);
					}
				}
				else{		
					if(owner.canMoveUp() 
							&& !(owner.isBelowFree() && canFlip)){
						setStateQuietly((byte)4);
					}
					else{
						setStateQuietly((byte)10);
					}
				}
				break;
			case 6: //Attack
				owner.finishKick();
				returnToIdle();
				break;
			case 7: //Picking up a piece
				returnToIdle();
				break;
			case 8: //Dropping a piece
				// Swaps rather than drops when the cell holds a piece, finishing with the take
				// animation.
				if(owner.hasPieceUnderCursor()){
					//Put the carried piece down
					occupant.setPosition(column, row);
					//Take the piece that was here
					occupant = owner.swapNode();
					enterState((byte)7);
				}
				else{
					owner.dropNode();
					occupant.setPosition(column, row);
					occupant = null;
					returnToIdle();
				}
				break;
			case 9: //Start climbing
				setStateQuietly((byte)4);
				break;
			case 10://End climbing
				returnToIdle();
				break;
			default:
				break;
			}		
		}
	}
	
	public final void block(){
		blocked = 1;
	}
	
	/**
	 * During a climb step the direction is queued for the climb's end and also stored in
	 * nextDirection; while a climb starts or ends it is only queued, and attack, take and drop
	 * ignore it.
	 */
	public final void requestLeft(){
		switch(state){
		case 4:
		case 5:			
			canFlip = true;
			queuedDirection = 3;
			break;
		case 9:
		case 10:
			queuedDirection = 3;
			return;
		case 6: //Do not interrupt attack
		case 7: //Take
		case 8:
			return;
		}
		nextDirection = 3;
		blocked = 0;
	}
	
	public final void requestRight(){
		switch(state){
		case 4:
		case 5:	
			canFlip = true;
			queuedDirection = 7;
			break;
		case 9:
		case 10:
			queuedDirection = 7;
			return;
		case 6: //Do not interrupt attack
		case 7: //Take
		case 8:
			return;
		}
		nextDirection = 7;
		blocked = 0;
	}
	
	/**
	 * Picks the upward direction for the current facing side: 2, 3 and 4 give 2, and 6, 7 and 8
	 * give 8; walking, starting or ending a climb, attack, take and drop ignore the request.
	 */
	public final void requestUp(){
		switch(state){
		case 4:
		case 5:						
			canFlip = true;
			break;			
		case 2:
		case 3:
		case 9:
		case 10:
			return;	
		case 6: //Do not interrupt attack
		case 7: //Take
		case 8: //Drop
			return;
		}
		switch(direction){
		case 2:
			nextDirection = 2;
			break;
		case 3:
			nextDirection = 2;
			break;
		case 4:
			nextDirection = 2;
			break;
		case 6:
			nextDirection = 8;
			break;
		case 7:
			nextDirection = 8;
			break;
		case 8:
			nextDirection = 8;
			break;
		}				
		blocked = 0;
	}

	public final void requestDown(){
		switch(state){
		case 4:
		case 5:	
			canFlip = true;
			break;
		case 2:
		case 3:
		case 9:
		case 10:
			return;
		case 6: //Do not interrupt attack
		case 7: //Take
		case 8:	//Drop
			return;
		}
		switch(direction){
		case 2:
			nextDirection = 4;
			break;
		case 3:
			nextDirection = 4;
			break;
		case 4:
			nextDirection = 4;
			break;
		case 6:
			nextDirection = 6;
			break;
		case 7:
			nextDirection = 6;
			break;
		case 8:
			nextDirection = 6;
			break;
		}		
		blocked = 0;
	}
	
	/**
	 * Picks up when empty-handed over a piece; when carrying, the drop animation starts if the
	 * cursor cell is empty or holds a piece, and the drop or swap happens as that animation ends.
	 */
	public final void interact(){
		if(hasOccupant() == false 
				&& owner.hasPieceUnderCursor()){
			enterState((byte)7);
			occupant = owner.pickUpNode();
		}
		else{
			if(hasOccupant()){
				if(owner.isCursorEmpty()
						|| owner.hasPieceUnderCursor()){
					enterState((byte)8);
				}
			}
		}
	}

	
	/**
	 * Only starts from standing; exitPending decides whether the third frame pushes the
	 * neighbouring piece.
	 */
	public final void attack() {
		if(isIdle()){
			if(owner.hasNeighborPiece()){
				exitPending = true;		
			}
			enterState((byte)6);
		}		
	}
	
}
