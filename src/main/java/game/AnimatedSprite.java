/*
 * Draws a sprite that steps through a set of same-sized frame images, holding one current frame
 * index that paint uses to choose which image to draw at the inherited position. Frames come from
 * an array or a single image, and nextFrame cycles through them. Two box tests compare position
 * and size with another sprite, one of them shrinking the box by inset bounds.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
    private Image[]    frames;
    private int        frameCount;
    private int        frameIndex;

    /**
     * Insets in pixels from each edge, read from the sprite passed as b to collidesWith to shrink
     * the tested box.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    
    public AnimatedSprite( Image[] arg_frames, int arg_frameWidth, int arg_frameHeight )
    {
        setFrames( arg_frames, arg_frameWidth, arg_frameHeight );
    }
    
    public AnimatedSprite( Image arg_image, int arg_frameWidth, int arg_frameHeight )
    {
        setFrames( arg_image, arg_frameWidth, arg_frameHeight );
    }
    
    /**
     * The array is kept by reference, and every frame is taken to have the given size. An index
     * past the new frames starts again at 0.
     */
    public final void setFrames( Image[] arg_frames, int arg_frameWidth, int arg_frameHeight )
    {
        frames = arg_frames;
        width = arg_frameWidth;
        height = arg_frameHeight;
        frameCount = frames.length;
        if( frameIndex >= frameCount )
            frameIndex = 0;
    }
    
    public final void setFrames( Image arg_image, int arg_frameWidth, int arg_frameHeight )
    {
        frames = new Image[1];
        frames[0] = arg_image;
        width = arg_frameWidth;
        height = arg_frameHeight;
        // With one image only index 0 exists, so the index is always reset here.
        frameCount = 1;
        frameIndex = 0;
    }
    
    /**
     * Paint indexes the frame array directly, so the value must lie from 0 to frameCount minus 1.
     */
    public final void setFrameIndex( int arg_frameIndex )
    {
        frameIndex = arg_frameIndex;
    }

    public final int getFrameIndex()
    {
        return frameIndex;
    }

    public final void nextFrame()
    {
        ++frameIndex;
        // Wraps after the last frame: with frameCount 3 the index runs 0, 1, 2, 0.
        if( frameIndex == frameCount )
            frameIndex = 0;
    }
    
    public final void setBounds( int arg_left, int arg_top, int arg_right, int arg_bottom )
    {
        boundLeft = arg_left;
        boundTop = arg_top;
        boundRight = arg_right;
        boundBottom = arg_bottom;
    }
    
    // Tests this sprite against a, with this sprite's box shrunk by b's bound insets.
    public final boolean collidesWith( AnimatedSprite a, AnimatedSprite b )
    {   
        // Example: this at posY 0, height 20 and b.boundBottom 5 gives a bottom edge of 15, so a
        // at posY 16 fails the first test and there is no collision.
        if( ( (this.posY + this.height - b.boundBottom) < a.posY ) || ( (this.posY + b.boundTop) > (a.posY + a.height) )
            || ( (this.posX + this.width - b.boundRight) < a.posX) || ( (this.posX + b.boundLeft) > (a.posX + a.width))){
            return false;
        }
        System.out.println(b.boundBottom);
        return true;
    }
    public final boolean overlaps(AnimatedSprite b){
        // Comparisons are strict, so boxes whose edges just touch count as overlapping: this at
        // posX 0, width 10 against b at posX 10 gives 10 < 10, false.
        if( (this.posY + this.height) < (b.posY) ||(this.posY > (b.posY + b.height)) 
                || ((this.posX + this.width) < (b.posX)) || (this.posX > (b.posX + b.width))){
            return false;
        }
        return true;
    }
    public final void paint( Graphics g )
    {
        if( visible ){
            // An anchor of 0 is treated by MIDP as top-left, so the position is the image's
            // upper-left corner.
            g.drawImage( frames[frameIndex],
		getPosX(), getPosY(),
		0 );
        }
                
    }
}
