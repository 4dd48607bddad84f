/*
 * Holds the position, size and visibility state shared by every sprite kind, with subclasses
 * supplying paint and setting width and height.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    protected int posX = 0;
    protected int posY = 0;
    protected int width = 0;
    protected int height = 0;
    protected boolean visible = true;

    public final int getPosX()
    {
        return posX;
    }

    public final int getPosY()
    {
        return posY;
    }

    /**
     * Moves relative to the current position, whereas setPosition replaces it outright.
     */
    public final void moveBy( int arg_deltaX, int arg_deltaY )
    {
        posX += arg_deltaX;
        posY += arg_deltaY;
    }

    public final int getWidth()    { return width;    }

    public final int getHeight() { return height; }
    
    public abstract void paint( Graphics g );

    public final void setPosition( int arg_x, int arg_y )
    {
        posX = arg_x;
        posY = arg_y;
    }

    public final void setVisible( boolean arg_visible )
    {
        visible = arg_visible;
    }
}
