/*
 * Draws 16-pixel tiles from one sheet image and classifies tile codes; codeMap pairs each code in
 * its first half with the replacement at the same position in its second half.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet {
	private static Image tileImage;
	private static final byte[] bonusIds =new byte[]{11, 12, 14, 15};
	private static final byte[] codeMap = new byte[]{1, 2, 3, 4, 5, 7, 8, 9 , 10, 13, 
			16, 32, 33, 37, 21, 11, 11, 11, 22, 14, 12, 12, 15, 13, 26, 39, 40, 36};
	private static final byte[] ladderIds = new byte[]{6, 16, 26, 36, 37};
	
	public static void setTileImage(Image img){
		tileImage = img;
	}
	
	/**
	 * Codes 1 to 40 select a cell of a ten-column sheet; the clip limits drawing to one cell while
	 * the whole sheet is shifted so that cell lands there, e.g. tile 23 is index 22, sheet cell
	 * (2, 2), so the image is drawn 32 pixels left and up.
	 */
	public static void drawTile(Graphics g, byte tile, int x, int y, int deltax, int deltay){
		if(tileImage != null && tile != 0 && tile <= 40){
			tile--;
			int offsetx = tile % 10;
			int offsety = tile / 10;

			g.setClip(x * 16 + deltax, y * 16 + deltay, 16, 16);
			g.drawImage(tileImage, x * 16 - offsetx * 16 + deltax, 
							y * 16 - offsety * 16 + deltay, 
							Graphics.LEFT | Graphics.TOP);
		}
	}
	

	public static boolean isBonusId(int tile){
		int i = 0;
		for(i = 0; i < bonusIds.length; i++){
			if(bonusIds[i] == tile)
				return true;
		}
		return false;
	}
	
	public static boolean isMappedId(int tile){
		int i = 0;
		for(i = 0; i < codeMap.length / 2; i++){
			if(codeMap[i] == tile)
				return true;
		}
		return false;
	}
	
	public static boolean isLadderId(int tile){
		int i = 0;
		for(i = 0; i < ladderIds.length; i++){
			if(ladderIds[i] == tile)
				return true;
		}
		return false;
	}
	
	public static boolean isPlainId(int tile) {
		if(isMappedId(tile))
			return false;
		if(isBonusId(tile))
			return false;
		return true;
	}
	
	/**
	 * Returns -1 for unmapped codes; e.g. code 16 sits at index 10, so it maps to codeMap[24],
	 * which is 26.
	 */
	public static byte mapCode(byte code) {
		byte mapped = -1;
		int i = 0;
		for(i = 0; i < codeMap.length / 2; i++){
			if(codeMap[i] == code){
				mapped = codeMap[i + codeMap.length / 2];
				break;
			}
		}
		return mapped;
	}
}
