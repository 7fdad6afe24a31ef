/*
 * Builds three scaled copies of each module used by one animation and swaps the active drawing
 * tables between them. For each level and palette slot not yet filled, buildRotations walks the
 * animation's frames and their modules. It either keeps the source image, or draws the module onto
 * a magenta background, reads the pixels back and resamples them nearest-neighbour around the
 * centre. selectSet points the active image and offset tables at one level's arrays, which must
 * already exist.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedSpriteSheet extends ImageSet
{
	Image[][][] rotatedImages;
	byte[][] scaledModuleWidths;
	byte[][] scaledModuleHeights;
	byte[][] scaledFrameModuleXs;
	byte[][] scaledFrameModuleYs;
	byte[][] scaledAnimFrameXs;
	byte[][] scaledAnimFrameYs;
	
	static byte[][] sourceTable;
	
	public final void buildRotations(int animationCount, boolean buildRawImages)
	{
		for (int i = 0; i < getFrameCount(animationCount); ++i)
		{
			int k = getAnimFrame(animationCount, i);
			
			for (int j = 0; j < super.frameModuleCounts[k]; ++j)
			{
				int m = getFrameModule(k, j);
				
				// three scaled copies per module; the last level keeps the source image
				for (int level = 0; level < 3; ++level)
				{
					int scale;
					
					// Scales are quarters of toFixed(1): levels 0 to 2 give 1/4, 2/4 and 3/4, or
					// 2/4, 3/4 and 4/4 for Game.sprites[24].
					if (this == Game.sprites[24])
						scale = MainCanvas.toFixed(1)*(level+2)/4;
					else
						scale = MainCanvas.toFixed(1)*(level+1)/4;
					
					for (int palette = 0; palette < paletteCount; ++palette)
					{
						if (rotatedImages[level][palette][m] == null)
						{
							Image source = getModuleImage(m, palette);
							
							if (source != null)
							{
								// When buildRawImages is set, and always at level 2, the source
								// image is stored unscaled.
								if (buildRawImages || level == 2)
								{
									rotatedImages[level][palette][m] = source;
								}
								else
								{
									int imgWidth = source.getWidth();
									int imgHeight = source.getHeight();
									Image tmp = Image.createImage(imgWidth, imgHeight);
									Graphics tmpGfx = tmp.getGraphics();
									// getDisplayColor gives the colour the device actually stores
									// for magenta, so background pixels can still be recognised
									// after readback.
									int transColor = 0xFFFFFF & tmpGfx.getDisplayColor(0xFF00FF);
									tmpGfx.setColor(0xFF00FF);
									tmpGfx.fillRect(0, 0, imgWidth, imgHeight);
									drawModule(tmpGfx, m, 0, 0, 0);
									// rgbBuffer must hold at least imgWidth*imgHeight pixels, and
									// it is overwritten for every module.
									Game.getRGB(tmp, rgbBuffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);
									System.gc();
									int[] rgbData = new int[imgWidth*imgHeight];
									int newWidth = MainCanvas.fromFixed(imgWidth*scale);
									int newHeight = MainCanvas.fromFixed(imgHeight*scale);
									
									if (newWidth < 1) newWidth = 1;
									if (newHeight < 1) newHeight = 1;
									
									for (int y=0; y < newHeight; ++y)
									{
										for (int x=0; x < newWidth; ++x)
										{
											// Maps each target pixel back to the source around
											// both centres. For example, width 20 at scale
											// toFixed(1)/2 gives newWidth 10, and x = 0 reads srcX
											// = -10 + 10 = 0.
											int srcX = MainCanvas.toFixed((x-(newWidth >> 1)))/scale + (imgWidth>>1);
											int srcY = MainCanvas.toFixed((y-(newHeight >> 1)))/scale + (imgHeight>>1);
											
											if (srcX < 0)
												srcX = 0;
											
											if (srcX >= imgWidth)
												srcX = imgWidth - 1;
											
											if (srcY < 0)
												srcY = 0;
											
											if (srcY >= imgHeight)
												srcY = imgHeight - 1;
											
											int color = rgbBuffer[srcX + srcY*imgWidth];
											
											// Matching pixels become 0x00FF00FF, whose zero alpha
											// makes them transparent in createRGBImage with
											// processAlpha true.
											if ((color & 0xFFFFFF) == transColor)
												color = 0xFF00FF;
											
											rgbData[x + y*newWidth] = color;
										}
									}
									
									rotatedImages[level][palette][m] = Image.createRGBImage(rgbData, newWidth, newHeight, true);
									
									System.gc();
								}
							}
						}
					}
				}
			}
		}
	}

	public final void selectSet(int idx)
	{
		// Only array references change, so switching is cheap, and idx selects the same level
		// index that buildRotations filled.
		activeImages = rotatedImages[idx];
		activeModuleWidths = scaledModuleWidths[idx];
		activeModuleHeights = scaledModuleHeights[idx];
		activeFrameModuleXs = scaledFrameModuleXs[idx];
		activeFrameModuleYs = scaledFrameModuleYs[idx];
		activeAnimFrameXs = scaledAnimFrameXs[idx];
		activeAnimFrameYs = scaledAnimFrameYs[idx];
	}
}
