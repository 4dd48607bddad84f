/*
 * Collects up to 130 sprites and paints them in the order added, shifted by the layer offset.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SpriteLayer
{
    Sprite[] sprites;
    int count;
    int offsetX = 0;
    int offsetY = 0;
    
    public SpriteLayer()
    {
        sprites = new Sprite[ 130 ];
        count = 0;
    }
    
    // Sprites beyond the layer's capacity are ignored.
    public final void addSprite( Sprite sprite )
    {
        if( count < sprites.length )
        {
            sprites[count++] = sprite;
        }
    }
    
    public final void render( Graphics g, Canvas canvas )
    {
        // The offset is applied as a translation before painting, so later sprites draw over
        // earlier ones.
        g.translate( offsetX, offsetY );
        for( int i = 0; i < count; i++ )
        {
            sprites[i].paint( g );
        }
    }
}
