/*
 * Plain holder of width, height and depth values, each starting at zero.
 */
package unnamed;

final class ImageHeader
{
	
	public int width = 0;
	public int height = 0;
	public int depth = 0;

	public ImageHeader(ArrayUtil imageDecoder)
	{
	}
	
}
