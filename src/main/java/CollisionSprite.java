/*
 * Pairs a drawable image with a list of rectangles read from a data file, and uses those
 * rectangles for hit tests. Each constructor loads the image, falling back to a placeholder when
 * the file is missing, then parses the box list once. Box offsets are relative to the sprite's
 * public x and y, which setPosition and move change, so collides and the debug outlines in paint
 * add the current position at call time. The static debugDraw flag turns box outlines on or off
 * for every sprite at once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CollisionSprite {
	/**
	 * Left null when both the requested image and the placeholder fail to load.
	 */
	private Image image 			= null;
	/**
	 * Only the three-argument constructor sets this; after the other constructors it stays null.
	 */
	private Image altImage 			= null;

	public  int 				  x;
	public  int 				  y;

	/**
	 * Each box's corner is an offset from the sprite position, not a screen coordinate.
	 */
	private Box[] 				boxes;
	private int 				boxCount;

	public  static boolean 		debugDraw = false;

	/**
	 * Leaves boxCount at zero, so collides finds no overlap and the debug outline loop draws
	 * nothing.
	 */
	public CollisionSprite(){}

	public CollisionSprite( String imageFileName , String collisionDataFileName )
	{
		try {
			image = Image.createImage( imageFileName );
			Log.print("Load Image '"+imageFileName+"' ^_^!");
		} catch (IOException e) {
			try {
				image = Image.createImage( "/obj/00.png" );
				Log.print("Can not Find Image : "+imageFileName+" -_-!");
				Log.print("Use 00.png instead.");
			} catch (IOException ee) {
				image = null;
				Log.print("Can not Find 00.png! Serious Error Occured!!!");
			}
		}

		// Byte 2 holds the box count, and each box takes four bytes from index 3 on, in the order
		// x, y, width, height; for example, box 1 reads bytes 7 to 10.
		byte[] data = ImageLoader.loadBytes( collisionDataFileName );

		boxCount = data[2];
		System.out.println("collisionAmount=" + boxCount);

		boxes = new Box[boxCount];

		for( int i = 0; i < boxCount; i++ )
		{
			boxes[i] = new Box();
			// (i<<2) is i times four, the length of one box record.
			Box.setBounds( boxes[i],
					       unsigned( data[(i<<2)+3] ),unsigned( data[(i<<2)+4] ),
						   unsigned( data[(i<<2)+5] ),unsigned( data[(i<<2)+6] ));
		}
	}

	public CollisionSprite( String imageNormal , String imageAlt , String collisionDataFileName )
	{
		try {
			image = Image.createImage( imageNormal );
			Log.print("Load Image '"+imageNormal+"' ^_^!");

			altImage = Image.createImage( imageAlt );
			Log.print("Load AltImage '"+imageAlt+"' ^_^!");
		} catch (IOException e) {
			// A failure on either image lands here and replaces both images with the placeholder,
			// even if the first one had loaded.
			try {
				image = Image.createImage( "/obj/00.png" );
				Log.print("Can not Find Image : "+imageNormal+" -_-!");
				Log.print("Use 00.png instead.");

				altImage = Image.createImage( "/obj/00.png" );
				Log.print("Can not Find Image : "+imageAlt+" -_-!");
				Log.print("Use 00.png instead.");

			} catch (IOException ee) {
				image = null;
				Log.print("Can not Find 00.png! Serious Error Occured!!!");

				altImage = null;
				Log.print("Can not Find 00.png! Serious Error Occured!!!");
			}
		}

		byte[] data = ImageLoader.loadBytes( collisionDataFileName );

		boxCount = data[2];
		System.out.println("collisionAmount=" + boxCount);

		boxes = new Box[boxCount];

		for( int i = 0; i < boxCount; i++ )
		{
			boxes[i] = new Box();
			// As in the two-argument constructor, box bytes are read as unsigned, giving 0..255.
			Box.setBounds( boxes[i],
					       unsigned( data[(i<<2)+3] ),unsigned( data[(i<<2)+4] ),
						   unsigned( data[(i<<2)+5] ),unsigned( data[(i<<2)+6] ));

		}
	}

	public final void setPosition( int px , int py )
	{
		x = px;
		y = py;
	}

	public final void move( int dx , int dy )
	{
		x += dx;
		y += dy;
	}

	/**
	 * Compares every box of spriteA with every box of spriteB, shifting each box by its own
	 * sprite's position, and returns at the first overlapping pair; if either sprite has no boxes
	 * it returns false.
	 */
	public static boolean collides( CollisionSprite spriteA, CollisionSprite spriteB )
	{
		for( int i = 0; i < spriteA.boxCount; i++  )
			for( int j = 0; j < spriteB.boxCount; j++ )
			{
				if( Box.overlaps( Box.getX(spriteA.boxes[i]) + spriteA.x , Box.getY(spriteA.boxes[i]) + spriteA.y ,
						          Box.getWidth(spriteA.boxes[i]) , Box.getHeight(spriteA.boxes[i]),
						          Box.getX(spriteB.boxes[j]) + spriteB.x , Box.getY(spriteB.boxes[j]) + spriteB.y ,
						          Box.getWidth(spriteB.boxes[j]) , Box.getHeight(spriteB.boxes[j]) ) )
					 return true;
			}
		return false;
	}

	public final void paint( Graphics g )
	{
		g.drawImage( image , x , y , Graphics.TOP | Graphics.LEFT );

		// The outlines use the same position-shifted boxes that collides tests.
		if( CollisionSprite.debugDraw )
		{
			for( int i = 0; i < boxCount; i++ )
				g.drawRect( x + Box.getX(boxes[i]) , y + Box.getY(boxes[i]),
						    Box.getWidth(boxes[i]) , Box.getHeight(boxes[i]) );
		}
	}

	public final void paintAltImage( Graphics g )
	{
		g.drawImage( altImage , x , y , Graphics.TOP | Graphics.LEFT );

		if( CollisionSprite.debugDraw )
		{
			for( int i = 0; i < boxCount; i++ )
				g.drawRect( x + Box.getX(boxes[i]) , y + Box.getY(boxes[i]),
						    Box.getWidth(boxes[i]) , Box.getHeight(boxes[i]) );
		}
	}

	/**
	 * Maps a signed byte onto 0..255: for example, -1 gives 256 + -1 = 255, while 100 stays 100.
	 */
	private static int unsigned( byte b )
	{
		if( b >= 0 )
			return (b);
		else
			return (256 + b);
	}

	/**
	 * Holds one rectangle; the static accessors let the outer class read and set its private
	 * fields.
	 */
	private static class Box
	{

		private int x, y, width, height;

		private void setBounds( int x, int y, int width, int height )
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * Treats rectangles as half-open, so boxes that only touch do not overlap. With x1 = 0, w1
		 * = 10 and x2 = 10, the first test 10 <= 10 returns false. A single separating side is
		 * enough to rule out overlap.
		 */
		private static boolean overlapsRect(int x1, int y1, int w1, int h1,
				int x2, int y2, int w2, int h2)
		{
			if (x1 + w1 <= x2)
				return false;

			if (x1 >= x2 + w2)
				return false;

			if (y1 + h1 <= y2)
				return false;

			if (y1 >= y2 + h2)
				return false;

			return true;
		}

		public static void setBounds(Box box, int x, int y, int width, int height)
		{
			box.setBounds(x,y,width,height);
		}

		public static int getX( Box box)
		{
			return box.x;
		}

		public static int getY( Box box)
		{
			return box.y;
		}

		public static int getWidth( Box box )
		{
			return box.width;
		}

		public static int getHeight( Box box )
		{
			return box.height;
		}

		public static boolean overlaps( int intUs_x, int intUs_y,int intUs_w,int intUs_h ,
				                        int intThem_x, int intThem_y,int intThem_w,int intThem_h)
		{
			return overlapsRect( intUs_x, intUs_y, intUs_w, intUs_h , intThem_x, intThem_y, intThem_w, intThem_h);
		}      
	}
}
