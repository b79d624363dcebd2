/*
 * Holds one sprite's animation data parsed from a binary block and draws it with MIDP Graphics.
 * Drawing goes from a sequence entry to a part, then to each frame entry of that part, then to one
 * frame image. A frame is drawn from a cached Image in frames[palette][frame] when one exists.
 * Otherwise it is decoded into the static pixelBuffer shared by all instances and drawn with
 * drawRGB. buildFrames, loadImages and clearFrames fill and empty that cache, and releaseBuffers
 * drops the run-length data that decoding reads.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimationData
{
    /**
     * Shared scratch for one decoded frame; load grows it to the largest frame area, so it never
     * shrinks below 64*64 ints and each decode overwrites it.
     */
    static int[] pixelBuffer = new int[64 * 64];

    /**
     * Low bits of a pixel byte that pick the palette entry, derived in load from the palette size.
     */
    private int paletteMask;
    private int transparentIndex;

    /**
     * Image cache indexed [palette][frame]; a null entry makes drawImage decode the frame on every
     * draw.
     */
    public Image[][] frames;

    boolean dirty;
    int frameCount;

    /**
     * Per-frame size read back as an unsigned byte, so at most 255; a 0 width or height means the
     * frame is never drawn.
     */
    private byte[] frameWidths;
    private byte[] frameHeights;
    private byte[] partCounts;
    /**
     * Index of each part's first 5-byte entry in partData.
     */
    private short[] partOffsets;
    /**
     * Four bytes per part: signed x, signed y, unsigned width, unsigned height; computeAnchorRect
     * reads these when animSet is 0 and the secondary array otherwise.
     */
    private byte[] anchorsPrimary;
    private byte[] anchorsSecondary;
    /**
     * Five bytes per part entry: frame index low and high byte, signed x offset, signed y offset,
     * transform flags.
     */
    private byte[] partData;
    private int sequenceCount;
    private byte[] sequenceLengths;
    /**
     * Index of each sequence's first 6-byte entry in sequenceData.
     */
    private short[] sequenceStart;
    /**
     * Six bytes per sequence entry: part index low and high byte, delay, signed x offset, signed y
     * offset, transform flags in the low four bits.
     */
    private byte[] sequenceData;
    private int[][] palettes;
    private int paletteCount;
    int currentPalette;
    public byte[] pixelIndices;
    /**
     * frameCount + 1 start offsets into pixelIndices; the last one is the total length.
     */
    private int[] frameOffsets;

    public boolean loaded;
    /** Kept across level loads: releaseUnused leaves it as it is. */
    boolean keepLoaded;
    /**
     * Set once any decoded colour has alpha below 255 and passed on to drawRGB; nothing here
     * clears it again.
     */
    boolean hasAlpha = false;



    boolean isLoaded ()
    {
         return loaded;
    }

    /**
     * The reader walks data forward, so the order of reads below is the format itself. loaded is
     * set first, so it stays true even when parsing throws and the exception is only printed.
     */
    void load ( byte[] data, int offset )
    {
        loaded = true;

        try
        {
            System.gc();

            ByteReader reader = new ByteReader();

            int position = offset;

            reader.setPosition( position );

            // The leading int is read only to move past it.
            reader.readInt( data );

            // Counts are masked with 65535 so values above 32767 stay positive.
            frameCount = reader.readShort( data ) & 65535;
            if ( frameCount > 0 )
            {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];

                for ( int q = 0; q < frameCount; q++ )
                {
                    frameWidths[q] = reader.readByte( data );
                    frameHeights[q] = reader.readByte( data );
                }
            }

            int partCount = reader.readShort( data ) & 65535;

            int partDataCount = reader.readShort( data ) & 65535;
            if ( partDataCount > 0 )
                partData = new byte[partDataCount * 5];

            if ( partCount > 0 )
            {
                partOffsets = new short[partCount];
                partCounts = new byte[partCount];
                anchorsPrimary = new byte[partCount << 2];
                anchorsSecondary = new byte[partCount << 2];

                for ( int i = 0; i < partCount; i++ )
                {
                    partOffsets[i] = reader.readShort( data );
                    partCounts[i] = reader.readByte( data );
                    // Bit 1 means a primary box follows and bit 2 a secondary one; a part without
                    // a box keeps zeros.
                    int flags = reader.readByte( data ) & 255;
                    if ( ( flags & 1 ) != 0 )
                    {
                        for ( int f = 0; f < 4; f++ )
                            anchorsPrimary[( i << 2 ) + f] = reader.readByte( data );
                    }

                    if ( ( flags & 2 ) != 0 )
                    {
                        for ( int f = 0; f < 4; f++ )
                            anchorsSecondary[( i << 2 ) + f] = reader.readByte( data );
                    }

                    for ( int v = 0; v < 5 * partCounts[i]; v++ )
                        partData[partOffsets[i] * 5 + v] = reader.readByte( data );
                }
            }

            sequenceCount = reader.readShort( data ) & 65535;

            int sequenceDataCount = reader.readShort( data ) & 65535;
            if ( sequenceDataCount > 0 )
                sequenceData = new byte[sequenceDataCount * 6];

            if ( sequenceCount > 0 )
            {
                sequenceStart = new short[sequenceCount];
                sequenceLengths = new byte[sequenceCount];

                for ( int i = 0; i < sequenceCount; i++ )
                {
                    sequenceStart[i] = reader.readShort( data );
                    sequenceLengths[i] = reader.readByte( data );

                    for ( int v = 0; v < 6 * sequenceLengths[i]; v++ )
                        sequenceData[6 * sequenceStart[i] + v] = reader.readByte( data );
                }
            }

            int paletteSize = reader.readShort( data ) & 65535;
            transparentIndex = reader.readShort( data );

            paletteCount = reader.readByte( data ) & 255;
            this.frames = new Image[paletteCount][];
            this.palettes = new int[paletteCount][];

            for ( int q = 0; q < paletteCount; q++ )
            {
                palettes[q] = new int[paletteSize];

                for ( int v = 0; v < paletteSize; v++ )
                {
                    int r = reader.readByte( data ) & 255;
                    int g = reader.readByte( data ) & 255;
                    int b = reader.readByte( data ) & 255;

                    // Example: with transparent index 0, entry 0 holding red 255 becomes
                    // 0x00FF0000, while the same colour at any other index becomes 0xFFFF0000.
                    int a = v == transparentIndex ? 0 : 255;
                    palettes[q][v] = ( a << 24 | r << 16 | g << 8 | b );
                }
            }

            // Without frames there is no offset table or pixel data to read, so loading stops here
            // and paletteMask is not computed.
            if ( frameCount <= 0 )
            {
                System.gc();
                return;
            }

            if ( frameCount > 0 )
            {
                for ( int q = 0; q < paletteCount; q++ )
                    frames[q] = new Image[frameCount];

                this.frameOffsets = new int[frameCount + 1];

                for ( int q = 0; q < frameCount + 1; q++ )
                    this.frameOffsets[q] = reader.readInt( data ) & -1;

                int imageDataSize = frameOffsets[frameCount];

                pixelIndices = new byte[imageDataSize];

                // The pixel bytes are copied out so data need not be kept, then the reader is
                // moved past them.
                System.arraycopy( data, reader.getPosition(), this.pixelIndices, 0, imageDataSize );

                reader.setPosition( reader.getPosition() + imageDataSize );
            }

            // The largest frame area decides how big pixelBuffer must be for any frame of this
            // animation.
            int requiredSize = 0;
            for ( int f = 0; f < frameCount; f++ )
            {
                int width = frameWidths[f] & 255;
                int height = frameHeights[f] & 255;

                if ( width > 0 && height > 0 )
                {
                    if ( width * height > requiredSize )
                        requiredSize = width * height;
                }
            }

            if ( requiredSize > pixelBuffer.length )
                pixelBuffer = new int[requiredSize];

            // Rounds the size up to a power of two, minus one: size 10 gives 9, four shifts to 16,
            // mask 15.
            paletteSize--;
            paletteMask = 1;
            while ( paletteSize != 0 )
            {
                paletteSize >>= 1;
                paletteMask <<= 1;
            }
            paletteMask--;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Byte 2 of the sequence entry, raised to at least 1 so a stored 0 still lasts one step.
     */
    int getFrameDelay ( int seq, int frame )
    {
        int i = ( sequenceStart[seq] + frame ) * 6;
        int delay = sequenceData[i + 1 + 1] & 255;
        return delay < 1 ? 1 : delay;
    }

    int getSequenceLength ( int sequence )
    {
        return sequenceLengths[sequence] & 255;
    }

    /**
     * Fills rect with left, top, right, bottom of the box of the part shown by entry num, with the
     * same offset and flag handling as drawSequenceFrame.
     */
    void getSequenceFrameRect ( int[] rect, int sequence, int num, int x, int y, int mirrorFlags, int animSet )
    {
        int dx = 0;
        int dy = 0;
        int i = (sequenceStart[sequence] + num) * 6;
        int partIndex = (sequenceData[i] & 255) | ((sequenceData[i + 1] & 255) << 8);
        // Bit 16 drops the entry's own offsets; bits 1 and 2 flip their sign for horizontal and
        // vertical mirroring.
        if ((mirrorFlags & 16) == 0)
        {
            if ((mirrorFlags & 1) != 0)
                dx += sequenceData[i + 2 + 1];
            else
                dx -= sequenceData[i + 2 + 1];
            if ((mirrorFlags & 2) != 0)
                dy += sequenceData[i + 3 + 1];
            else
                dy -= sequenceData[i + 3 + 1];
        }
        // The entry's transform bits are XORed in, so an entry flagged mirrored inside a mirrored
        // draw ends up unmirrored.
        computeAnchorRect(rect, partIndex, x, y, mirrorFlags ^ (sequenceData[i + 4 + 1] & 0x0F), dx, dy, animSet);
    }

    /**
     * With anchorX -4, width 10 and dx 0, the box spans x-4 to x+6 plain and x-6 to x+4 mirrored,
     * reflected about x.
     */
    void computeAnchorRect ( int[] rect, int part, int x, int y, int mirrorFlags, int dx, int dy, int animSet )
    {

        byte[] anchors;
        if ( 0 == animSet )
            anchors = anchorsPrimary;
        else
            anchors = this.anchorsSecondary;

        int i = part << 2;

        byte anchorX = anchors[i++];
        byte anchorY = anchors[i++];
        int anchorWidth = anchors[i++] & 255;
        int anchorHeight = anchors[i++] & 255;

        int totalX;

        if ( ( mirrorFlags & 1 ) != 0 )
            totalX = dx + ( anchorX + anchorWidth );
        else
            totalX = dx - anchorX;

        int totalY;

        if ( ( mirrorFlags & 2 ) != 0 )
            totalY = dy + ( anchorY + anchorHeight );
        else
            totalY = dy - anchorY;

        rect[0] = x - totalX;
        rect[1] = y - totalY;
        rect[2] = rect[0] + anchorWidth;
        rect[3] = rect[1] + anchorHeight;
    }

    /**
     * offset receives the entry's x and y offsets, negated when the matching mirror bit is set: an
     * x offset of 3 gives 3 plain and -3 mirrored.
     */
    void getAnchorOffset ( int seq, int frame, int mirrorFlags, int[] offset )
    {
        int dx = 0;
        int dy = 0;

        int i = ( sequenceStart[seq] + frame ) * 6;
        int anchorX;

        if ( ( mirrorFlags & 0x01 ) != 0 )
            anchorX = dx + sequenceData[i + 2 + 1];
        else
            anchorX = dx - sequenceData[i + 2 + 1];

        int anchorY;

        if ( ( mirrorFlags & 0x02 ) != 0 )
            anchorY = dy + sequenceData[i + 3 + 1];
        else
            anchorY = dy - sequenceData[i + 3 + 1];

        offset[0] = -anchorX;
        offset[1] = -anchorY;
    }

    /**
     * Subtracting dx adds the entry offset when plain and subtracts it when mirrored, then the
     * part is drawn with the combined flags.
     */
    void drawSequenceFrame ( Graphics g, int sequence, int num, int x, int y, int mirrorFlags )
    {
        int dx = 0;
        int dy = 0;
        int i = ( sequenceStart[sequence] + num ) * 6;

        int partIndex = ( sequenceData[i] & 255 ) | ( ( sequenceData[i + 1] & 255 ) << 8 );

        if ( ( mirrorFlags & 16 ) == 0 )
        {
            if ( ( mirrorFlags & 1 ) != 0 )
                dx += sequenceData[i + 2 + 1];
            else
                dx -= sequenceData[i + 2 + 1];

            if ( ( mirrorFlags & 2 ) != 0 )
                dy += sequenceData[i + 3 + 1];
            else
                dy -= sequenceData[i + 3 + 1];
        }

        drawSequence( g, partIndex, x - dx, y - dy, mirrorFlags ^ ( sequenceData[i + 4 + 1] & 0x0F ) );
    }

    /**
     * Draws every entry of one part in stored order, so later entries paint over earlier ones.
     */
    void drawSequence ( Graphics g, int part, int x, int y, int mirrorFlags )
    {
        int count = partCounts[part] & 255;

        for ( int q = 0; q < count; q++ )
        {
            drawPart( g, part, q, x, y, mirrorFlags );
        }
    }

    void drawPart ( Graphics g, int part, int entry, int x, int y, int mirrorFlags )
    {
        // (n << 2) + n is n * 5, the byte index of entry n in partData.
        int index = ( ( partOffsets[part] + entry ) << 2 ) + ( partOffsets[part] + entry );

        int transform = partData[index + 4] & 255;

        int frame = ( partData[index + 0] & 255 ) | ( ( partData[index + 1] & 255 ) << 8 );

        int xOffset;

        if ( ( mirrorFlags & 1 ) != 0 )
            xOffset = x - partData[index + 2];
        else
            xOffset = x + partData[index + 2];

        int yOffset;

        if ( ( mirrorFlags & 2 ) != 0 )
            yOffset = y - partData[index + 3];
        else
            yOffset = y + partData[index + 3];

        // Mirrored, the frame's far edge lands where its near edge would be: a 12-wide frame at
        // offset 5 covers x-17 to x-5 instead of x+5 to x+17.
        if ( ( mirrorFlags & 1 ) != 0 )
            xOffset -= frameWidths[frame] & 255;

        if ( ( mirrorFlags & 2 ) != 0 )
            yOffset -= frameHeights[frame] & 255;

        drawFrame( g, frame, xOffset, yOffset, mirrorFlags ^ ( transform & 0x0F ) );
    }

    void drawFrame ( Graphics g, int frame, int x, int y, int mirrorFlags )
    {
        drawImage( g, frame, x, y, mirrorFlags, true );
    }

    /**
     * Frames wholly left of or above 0 are always skipped; stayInside also skips those whose
     * top-left is at or beyond viewWidth or viewHeight.
     */
    void drawImage ( Graphics g, int frame, int x, int y, int mirrorFlags, boolean stayInside )
    {
        // The Game offsets are added before every check, so clipping and drawing both use the
        // moved position.
        x = x + Game.effectDx;
        y = y + Game.effectDy;

        if ( frame >= frameCount )
            return;

        int width = frameWidths[frame] & 255;
        int height = frameHeights[frame] & 255;

        if ( width <= 0 || height <= 0 )
            return;

        if ( x + width <= 0 || y + height <= 0 )
        {
            return;
        }

        if ( stayInside )
        {
            if ( x >= Game.viewWidth || y >= Game.viewHeight )
                return;
        }

        Image img = frames[currentPalette][frame];
        // no cached image: decode into the pixel buffer and draw it directly
        if ( img == null )
        {
            // Nothing is cached here, so decoding with the current palette and mirroring in place
            // repeat on each draw of this frame.
            buildImage( frame, currentPalette, false );
   
            flipPixels( pixelBuffer, mirrorFlags, width, height );
           

             // Negative x or y is clipped by starting inside the buffer and shrinking the size:
             // width 20 at x -5 starts at offset 5, draws at 0 and is 15 wide, while the scan
             // length stays 20.
             try
            {
                if ( x >= 0 )
                {
                    if ( y >= 0 )
                    {
                        g.drawRGB( pixelBuffer, 0, width, x, y, width, height, hasAlpha );
                    }
                    else
                    {
                        g.drawRGB( pixelBuffer, -y * width, width, x, 0, width, height + y, hasAlpha );
                    }
                }
                else
                {
                    if ( y >= 0 )
                    {
                        g.drawRGB( pixelBuffer, -x, width, 0, y, width + x, height, hasAlpha );
                    }
                    else
                    {
                        g.drawRGB( pixelBuffer, -x - y * width, width, 0, 0, width + x, height + y, hasAlpha );
                    }
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
       }
        else
        {
            int i = 0;

            // Bit 1 maps to a mirror, bit 2 to a mirror plus 180 degree turn (a vertical flip),
            // and both bits to a 180 degree turn.
            if ( ( mirrorFlags & 0x01 ) != 0 )
            {
                if ( ( mirrorFlags & 0x02 ) != 0 )
                    i = Sprite.TRANS_ROT180;
                else
                    i = Sprite.TRANS_MIRROR;
            }
            else if ( ( mirrorFlags & 0x02 ) != 0 )
                i = Sprite.TRANS_MIRROR_ROT180;

           g.drawRegion( img, 0, 0, width, height, i, x, y, Graphics.TOP | Graphics.LEFT );

        }
    }

    /**
     * Bit 1 swaps pixel pairs moving inward along each row, for width 4 pairs 0-3 then 1-2,
     * jumping to the next row when q meets mirrorIndex; bit 2 swaps whole rows from top and bottom
     * inward.
     */
    void flipPixels ( int[] output, int flipMirrorFlags, int width, int height )
    {
        int area = width * height;
        int prevOffset;

        if ( ( flipMirrorFlags & 0x01 ) != 0 )
        {
            int mirrorIndex = width - 1;
            prevOffset = 0;

            int q = 0;
            while ( q < area )
            {
                int pixel = output[q];
                output[q] = output[mirrorIndex];
                output[mirrorIndex] = pixel;

                mirrorIndex--;

                if ( ++q >= mirrorIndex )
                {
                    q = prevOffset + width;
                    prevOffset = q;

                    mirrorIndex = q + width - 1;
                }
            }
        }

        if ( ( flipMirrorFlags & 0x02 ) != 0 )
        {
            int mirrorIndex = area - width;
            prevOffset = 0;

            int q = 0;
            while ( q < mirrorIndex )
            {
                int pixel = output[q];
                output[q] = output[mirrorIndex];
                output[mirrorIndex] = pixel;

                mirrorIndex++;

                if ( ++q >= prevOffset + width )
                {
                    prevOffset += width;
                    mirrorIndex = area - width - q;
                }
            }
        }
    }

    /**
     * Returns an RGB Image only when returnImage is set; null comes back for an empty frame, a
     * null palette, or returnImage false. Reads pixelIndices and frameOffsets, so it must run
     * before releaseBuffers.
     */
    Image buildImage ( int frame, int animSet, boolean returnImage )
    {
        int width = frameWidths[frame] & 255;
        int height = frameHeights[frame] & 255;

        if ( width <= 0 || height <= 0 )
        	return null;

        int imagePixelIndex = 0;
        int[] imagePixels = pixelBuffer;

        int[] palette = palettes[animSet];
        if ( palette == null )
            return null;

        byte[] src = pixelIndices;
        int frameSrcPosition = frameOffsets[frame];
        int rep;

        int q = 0;
        int area = width * height;

        // paletteShift counts the low set bits of paletteMask, which is where the repeat count
        // starts.
        while ( ( paletteMask & 1 << q ) != 0 )
            q++;
        int paletteShift = q;

        // run-length data: low bits select the palette entry, high bits the repeat count
        while ( imagePixelIndex < area )
        {
            // With mask 15 and shift 4, byte 0x35 picks entry 5 with repeat 3, and the do-while
            // writes repeat + 1 = 4 pixels.
            int paletteIndex = src[frameSrcPosition++] & 255;

            int color = palette[paletteIndex & paletteMask];
            rep = paletteIndex >> paletteShift;

            do
            {
                imagePixels[imagePixelIndex++] = color;
                rep--;
            } while ( rep >= 0 );

            // One check per run is enough because the whole run has one colour.
            if ( ( color & -16777216 ) != -16777216 )
                hasAlpha = true;
        }


        if ( returnImage )
        {
                return Image.createRGBImage( pixelBuffer, width, height, true );

        }
     return null;
    }

    void setPalette ( int palette )
    {
        currentPalette = palette;
    }

    /**
     * A negative start means 0 and a negative end means frameCount.
     */
    void buildFrames ( int animSet, int start, int end )
    {
        if ( start < 0 )
            start = 0;

        if ( end < 0 )
            end = frameCount;

        for ( int q = start; q < end; q++ )
            frames[animSet][q] = buildImage( q, animSet, true );

        dirty = true;
    }

    /**
     * Afterwards a frame with no cached Image cannot be decoded, so every frame to be drawn must
     * already be cached.
     */
    public void releaseBuffers ()
    {
        pixelIndices = null;
        frameOffsets = null;
    }

    void clearFrames ( int animSet, int start, int end )
    {
        if ( start < 0 )
            start = 0;

        if ( end < 0 )
            end = frameCount;

        // -1 clears the range for every palette; cleared frames fall back to decoding, which needs
        // pixelIndices.
        if ( animSet == -1 )
        {
            for ( int q = 0; q < paletteCount; q++ )
            {
                for ( int i = start; i < end; i++ )
                    frames[q][i] = null;
            }
        }
        else
        {
            for ( int i = start; i < end; i++ )
                frames[animSet][i] = null;
        }

        System.gc();
    }

    /**
     * Reads a root class path resource: a 4-byte little-endian length, then a count and per image
     * a frame index, a byte size and data decoded by Image.createImage. Results go into
     * frames[animSet], so load must have created that array first.
     */
    public void loadImages ( String spriteName, int animSet )
    {
        try
        {
            InputStream is = "".getClass().getResourceAsStream( "/" + spriteName );

            byte[] data = new byte[is.read() & 255 | ( ( is.read() & 255 ) << 8 ) | ( ( is.read() & 255 ) << 16 ) | ( ( is.read() & 255 ) << 24 )];
            new DataInputStream( is ).readFully( data );
            is.close();

            ByteReader reader = new ByteReader();

            int count = reader.readShort( data );

            for ( int i = 0; i < count; i++ )
            {
                int frameID = reader.readShort( data ); 

                int size = reader.readInt( data );
                Image newImage = Image.createImage( data, reader.getPosition(), size );
                reader.setPosition( reader.getPosition() + size );
                frames[animSet][frameID] = newImage;
            }

            data = null;

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
